/*
 * Builds a bottom tab bar from host props and reports taps back to the host. setProp routes the
 * items list, selected index and tint. setItems rebuilds one Item view per entry, and paint and
 * select recolor the items from the shared selected, tint and night state. A tap updates selected,
 * reselects every item and emits "change" with its index. Bar repaints when the night state flips,
 * and pads its bottom and grows its reported height to clear the navigation bar.
 */
package com.melritec.nsh;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BooleanSupplier;

final class TabBarComponent implements NshComponent {

  static final String NAME = "nsh/tab-bar";

  // One warning per missing drawable name; later lookups stay quiet.
  private static final Set<String> logged = Collections.synchronizedSet(new HashSet<>());

  private static final float BAR_DP = 80f;
  private static final float ICON_DP = 24f;
  private static final float INDICATOR_W_DP = 64f;
  private static final float INDICATOR_H_DP = 32f;
  private static final float LABEL_SP = 12f;

  private final Context context;
  private final NshComponentContext events;
  private final BooleanSupplier night;
  private final float density;
  private final Bar bar;
  private final List<Item> items = new ArrayList<>();
  private int selected;
  private Integer tint;
  private int inset;

  TabBarComponent(Context context, NshComponentContext events,
      BooleanSupplier night) {
    this.context = context;
    this.events = events;
    this.night = night;
    this.density = context.getResources().getDisplayMetrics().density;
    this.bar = new Bar(context);
    // Reports the bare 80 dp height up front; onLayout adds the navigation inset later, once the
    // window position is known.
    events.setSize(0, BAR_DP);
  }

  @Override
  public View view() {
    return bar;
  }

  @Override
  public void setProp(String key, Object value) {
    // A leading "$" is stripped, so "$tint" and "tint" act the same; unknown keys are ignored.
    switch (key.startsWith("$") ? key.substring(1) : key) {
      case "items":
        setItems(value instanceof List ? (List<?>) value : null);
        break;
      case "selectedIndex":
        // Only whole numbers are accepted: 2 or 2.0 select index 2, while 1.5, a string or a value
        // beyond int range fall back to 0.
        selected = value instanceof Number && ((Number) value).doubleValue() == ((Number) value).intValue()
            ? ((Number) value).intValue() : 0;
        select();
        break;
      case "tint":
        // A non-string or malformed tint becomes null, which restores the default palette colors.
        setTint(value instanceof String ? argb((String) value) : null);
        break;
    }
  }

  private void setTint(Integer argb) {
    // Skips the repaint when the parsed color is unchanged, including null to null.
    if (Objects.equals(argb, tint)) return;
    tint = argb;
    paint();
  }

  private static Integer argb(String v) {
    String hex = v.startsWith("#") ? v.substring(1) : v;
    // Accepts six or eight hex digits with an optional "#". Six digits get an opaque "ff" alpha
    // appended, so "#6750a4" parses as 0x6750a4ff and returns 0xff6750a4.
    if (hex.length() != 6 && hex.length() != 8) return null;
    long n;
    try {
      n = Long.parseLong(hex.length() == 6 ? hex + "ff" : hex, 16);
    } catch (NumberFormatException e) {
      return null;
    }
    // CSS #RRGGBBAA → the Android ARGB32 the ColorStateList carries.
    return (int) ((n & 0xFF) << 24 | (n >>> 8));
  }

  private void setItems(List<?> source) {
    // Every items update rebuilds all views, so per-item state lives only in the selected index
    // and tint fields.
    bar.removeAllViews();
    items.clear();
    if (source != null) {
      for (int i = 0; i < source.size(); i++) {
        Object raw = source.get(i);
        // A non-map entry still gets a view, with an empty title and no icon, so view indexes stay
        // aligned with source indexes.
        Map<?, ?> json = raw instanceof Map ? (Map<?, ?>) raw : Collections.emptyMap();
        Item item = new Item(context, i, string(json.get("title")), string(json.get("icon")));
        items.add(item);
        // Zero width with weight 1 splits the bar's width equally among items.
        bar.addView(item, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
      }
    }
    // paint colors the new items first; select then marks the current one, and setSelected
    // repaints it.
    paint();
    select();
  }

  private static String string(Object value) {
    return value instanceof String ? (String) value : "";
  }

  private void select() {
    for (Item item : items) item.setSelected(item.index == selected);
  }

  private void paint() {
    boolean night = this.night.getAsBoolean();
    // On API 31+ the system palette resource wins; below that the literal ARGB is used.
    bar.setBackgroundColor(color(night ? 0xff211f26 : 0xfff3edf7, night
        ? android.R.color.system_neutral1_900 : android.R.color.system_neutral1_50));
    for (Item item : items) item.paint(night);
  }

  private int color(int literal, int resource) {
    return Build.VERSION.SDK_INT >= 31 ? context.getColor(resource) : literal;
  }

  private int px(float dp) {
    // Rounds to the nearest pixel, e.g. 24 dp at density 2.625 is 62.999… px, which rounds to 63.
    return Math.round(dp * density);
  }

  private static int navigationInset(WindowInsets insets) {
    // API 30+ reads the navigation-bar type inset; older releases fall back to the system-window
    // bottom inset.
    return Build.VERSION.SDK_INT >= 30
        ? insets.getInsets(WindowInsets.Type.navigationBars()).bottom
        : insets.getSystemWindowInsetBottom();
  }

  void appearanceChanged() {
    bar.appearanceChanged();
  }

  private final class Item extends LinearLayout {
    final int index;
    final FrameLayout indicator;
    final ImageView icon;
    final TextView label;
    final GradientDrawable pill = new GradientDrawable();

    Item(Context context, int index, String title, String symbol) {
      super(context);
      this.index = index;
      setOrientation(VERTICAL);
      setGravity(Gravity.CENTER_HORIZONTAL);
      setPadding(0, px(12f), 0, px(16f));
      setClickable(true);
      setFocusable(true);
      setContentDescription(title);
      setOnClickListener(v -> {
        // Selection changes locally before the event is emitted, so the bar updates without
        // waiting for the host to echo selectedIndex.
        selected = this.index;
        select();
        events.emit("change", this.index);
      });
      pill.setCornerRadius(px(16f));
      indicator = new FrameLayout(context);
      icon = new ImageView(context);
      icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
      Drawable image = drawable(context, symbol);
      if (image != null) icon.setImageDrawable(image);
      indicator.addView(icon, new FrameLayout.LayoutParams(px(ICON_DP), px(ICON_DP), Gravity.CENTER));
      addView(indicator, new LinearLayout.LayoutParams(px(INDICATOR_W_DP), px(INDICATOR_H_DP)));
      label = new TextView(context);
      label.setText(title);
      label.setSingleLine(true);
      label.setEllipsize(TextUtils.TruncateAt.END);
      label.setGravity(Gravity.CENTER);
      label.setTextSize(TypedValue.COMPLEX_UNIT_SP, LABEL_SP);
      label.setTypeface(TextLayouts.weighted(Typeface.DEFAULT, 400, false, 500, false));
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      params.topMargin = px(4f);
      addView(label, params);
    }

    @Override
    public void setSelected(boolean value) {
      super.setSelected(value);
      // Only the selected item shows the pill background; the pill drawable is shared with its
      // ripple mask copy.
      indicator.setBackground(value ? pill : null);
      paint(night.getAsBoolean());
    }

    void paint(boolean night) {
      boolean selected = isSelected();
      // With a tint, the pill keeps the tint's RGB and scales its alpha to 31/255, e.g. 0xff6750a4
      // gives 0x1f6750a4.
      pill.setColor(tint != null
          ? (tint & 0x00ffffff) | ((tint >>> 24) * 31 / 255 << 24)
          : color(night ? 0xff4a4458 : 0xffe8def8,
              night ? android.R.color.system_accent2_700 : android.R.color.system_accent2_100));
      int iconColor = selected
          ? tint != null ? tint : color(night ? 0xffe8def8 : 0xff1d192b,
              night ? android.R.color.system_accent2_100 : android.R.color.system_accent2_900)
          : color(night ? 0xffcac4d0 : 0xff49454f,
              night ? android.R.color.system_neutral2_200 : android.R.color.system_neutral2_700);
      int textColor = selected
          ? tint != null ? tint : color(night ? 0xffe6e0e9 : 0xff1d1b20,
              night ? android.R.color.system_neutral1_100 : android.R.color.system_neutral1_900)
          : iconColor;
      icon.setImageTintList(ColorStateList.valueOf(iconColor));
      label.setTextColor(textColor);
      // The ripple uses the icon color at alpha 0x1f, clipped by a fresh copy of the pill so the
      // pill's color changes don't alter the mask.
      indicator.setForeground(new RippleDrawable(
          ColorStateList.valueOf((iconColor & 0x00ffffff) | 0x1f000000),
          null, pill.getConstantState().newDrawable()));
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
      super.onInitializeAccessibilityNodeInfo(info);
      info.setClassName("android.widget.TabWidget");
      // Describes the item as column `index` in a single-row collection, matching the 1 ×
      // items.size() grid the Bar declares.
      info.setCollectionItemInfo(AccessibilityNodeInfo.CollectionItemInfo.obtain(
          0, 1, index, 1, false, isSelected()));
      info.setSelected(isSelected());
    }
  }

  private final class Bar extends LinearLayout {
    private boolean wasNight;

    Bar(Context context) {
      super(context);
      setOrientation(HORIZONTAL);
      setGravity(Gravity.TOP);
      wasNight = night.getAsBoolean();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
      super.onLayout(changed, left, top, right, bottom);
      // The inset applies only when the bar's bottom edge reaches into the navigation area, e.g. a
      // bar docked at the window bottom; a bar higher up keeps inset 0.
      int inset = 0;
      WindowInsets insets = getRootWindowInsets();
      if (insets != null && getRootView() != null) {
        int[] location = new int[2];
        getLocationInWindow(location);
        int bottomY = location[1] + getHeight();
        int rootHeight = getRootView().getHeight();
        int navigation = navigationInset(insets);
        if (navigation > 0 && bottomY >= rootHeight - navigation) inset = navigation;
      }
      // Returning on an unchanged inset stops setPadding and setSize from triggering a new layout
      // pass on every onLayout.
      if (inset == TabBarComponent.this.inset) return;
      TabBarComponent.this.inset = inset;
      setPadding(0, 0, 0, inset);
      // The inset is converted back to dp: 132 px at density 2.75 is 48 dp, so the reported height
      // becomes 128 dp.
      events.setSize(0, BAR_DP + inset / density);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
      appearanceChanged();
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
      super.onInitializeAccessibilityNodeInfo(info);
      info.setCollectionInfo(AccessibilityNodeInfo.CollectionInfo.obtain(1, items.size(), false));
    }

    void appearanceChanged() {
      boolean night = TabBarComponent.this.night.getAsBoolean();
      // wasNight starts at the construction-time value, so only an actual light/dark flip causes a
      // repaint.
      if (night == wasNight) return;
      wasNight = night;
      paint();
    }
  }

  private static Drawable drawable(Context context, String name) {
    if (name.isEmpty()) return null;
    String packageName = context.getPackageName();
    // An "android:" prefix looks the name up among the platform's drawables instead of the app's
    // own.
    if (name.startsWith("android:")) {
      name = name.substring("android:".length());
      packageName = "android";
    }
    int resource = context.getResources().getIdentifier(name, "drawable", packageName);
    if (resource == 0) {
      // The set is static and synchronized, so each missing name warns once across all tab bars
      // and threads.
      if (logged.add(name)) Log.w("nsh", "TabBar: no drawable is named `" + name + "`");
      return null;
    }
    try {
      return context.getDrawable(resource);
    } catch (RuntimeException e) {
      return null;
    }
  }
}
