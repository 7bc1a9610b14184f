package com.melritec.nsh;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.Button;

import java.io.File;

/** Imperative system-UI primitives: dialogs, status bar, URL/file opening and
 *  the clipboard. The clipboard helpers fail soft; dialogs answer
 *  asynchronously. */
final class SystemUi {

  private SystemUi() {}

  /** The `Activity` behind a possibly wrapped context, or null. */
  static Activity activity(Context ctx) {
    // An Activity is itself a ContextWrapper, so it is checked before unwrapping. A chain that
    // ends in a non-wrapper base gives null.
    while (ctx instanceof ContextWrapper) {
      if (ctx instanceof Activity) return (Activity) ctx;
      ctx = ((ContextWrapper) ctx).getBaseContext();
    }
    return null;
  }

  /** Paints the activity's status bar `content` (mode 0=auto/1=light/2=dark;
   *  decides whether the glyphs render dark) and `hidden`. */
  static void statusBar(Context ctx, int content, boolean hidden, boolean dark) {
    Activity a = activity(ctx);
    if (a == null) return;
    statusBar(a.getWindow(), content, hidden, dark);
  }

  /** Window-level form of [statusBar(Context)]. */
  static void statusBar(Window win, int content, boolean hidden, boolean dark) {
    if (win == null) return;
    // The light-bar flag means dark glyphs. Mode 2 always sets it, mode 0 sets it only when not
    // dark, and 1 or any other value clears it.
    boolean light = content == 2 || (content == 0 && !dark);
    if (Build.VERSION.SDK_INT >= 30) {
      WindowInsetsController c = win.getInsetsController();
      if (c == null) return;
      // The mask limits the change to the light-status-bar bit, so other appearance bits keep
      // their state.
      c.setSystemBarsAppearance(
          light ? WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS : 0,
          WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
      if (hidden) {
        c.setSystemBarsBehavior(
            WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        c.hide(WindowInsets.Type.statusBars());
      } else {
        c.show(WindowInsets.Type.statusBars());
      }
    } else {
      View decor = win.getDecorView();
      // Read-modify-write keeps every other system-UI flag already set on the decor.
      int flags = decor.getSystemUiVisibility();
      flags = light
          ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
          : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
      flags = hidden
          ? flags | View.SYSTEM_UI_FLAG_FULLSCREEN
          : flags & ~View.SYSTEM_UI_FLAG_FULLSCREEN;
      decor.setSystemUiVisibility(flags);
    }
  }

  /**
   * Presents an alert (buttons) or an action sheet (list) and answers exactly
   * once with ([id], index); -1 = dismissed. In the list, entries with role 1
   * are left out; role 2 takes the destructive color when one is set. Without
   * a usable activity the answer is -1 right away.
   */
  static void dialog(Mounter mounter, int id, String title, String message,
                     boolean cancelable, boolean actionSheet,
                     String[] labels, int[] roles) {
    Context ctx = mounter.context;
    Activity a = activity(ctx);
    if (a == null || a.isFinishing()) {
      answer(mounter, id, -1);
      return;
    }
    // The dismiss listener also runs after a button or item click, so this flag is what limits the
    // dialog to exactly one answer.
    final boolean[] answered = {false};
    AlertDialog.Builder b = new AlertDialog.Builder(a, mounter.night()
        ? android.R.style.Theme_DeviceDefault_Dialog_Alert
        : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
    int[] dc = mounter.dialogColors;
    int k = mounter.night() ? 1 : 0;
    // dialogColors holds day/night pairs for background, title, message, button and destructive
    // colors, so it needs at least 10 entries. A 0 in any slot keeps the theme's color.
    int bg = dc[k], titleFg = dc[k + 2], msgFg = dc[k + 4], buttonFg = dc[k + 6], destFg = dc[k + 8];
    if (title != null && !title.isEmpty()) b.setTitle(colored(title, titleFg));
    b.setCancelable(cancelable);
    if (actionSheet) {
      int kept = 0;
      // labels and roles are parallel, and roles must be at least as long as labels.
      for (int r : roles) if (r != 1) kept++;
      CharSequence[] items = new CharSequence[kept];
      int[] indexMap = new int[items.length];
      for (int j = 0, i = 0; i < labels.length; i++) {
        if (roles[i] == 1) continue;
        items[j] = colored(labels[i], roles[i] == 2 && destFg != 0 ? destFg : titleFg);
        // Maps a shown row back to the caller's index. With roles {0,1,2}, the two rows answer 0
        // and 2.
        indexMap[j] = i;
        j++;
      }
      // Without a title, the message becomes the list's title.
      if (title == null || title.isEmpty()) {
        if (message != null) b.setTitle(colored(message, titleFg));
      }
      b.setItems(items, (d, which) -> {
        answered[0] = true;
        answer(mounter, id, indexMap[which]);
      });
      // An action sheet is always cancelable, which overrides the flag set above.
      b.setCancelable(true);
    } else {
      if (message != null) b.setMessage(colored(message, msgFg));
      final int n = labels.length;
      // Buttons fill from the end. With labels {A,B,C}, C is positive (answers 2), B is negative
      // (1) and A is neutral (0). Labels before the last three are not shown.
      if (n >= 1) b.setPositiveButton(labels[n - 1], (d, which) -> {
        answered[0] = true;
        answer(mounter, id, n - 1);
      });
      if (n >= 2) b.setNegativeButton(labels[n - 2], (d, which) -> {
        answered[0] = true;
        answer(mounter, id, n - 2);
      });
      if (n >= 3) b.setNeutralButton(labels[n - 3], (d, which) -> {
        answered[0] = true;
        answer(mounter, id, n - 3);
      });
    }
    b.setOnDismissListener(d -> {
      if (TestAgent.shownDialog == d) TestAgent.shownDialog = null;
      // Any dismissal that was not answered through a button or item
      // answers as canceled.
      if (!answered[0]) {
        answered[0] = true;
        answer(mounter, id, -1);
      }
    });
    // Buttons and the window decor exist only once the dialog is shown, so all painting follows
    // show().
    AlertDialog dialog = b.show();
    // Paint the dialog's own surface: background tint and button label colors.
    TestAgent.shownDialog = dialog;
    if (bg != 0 && dialog.getWindow() != null) {
      Drawable dlgBg = dialog.getWindow().getDecorView().getBackground();
      // mutate() keeps the tint from reaching other drawables that share the same state.
      if (dlgBg != null) dlgBg.mutate().setTint(bg);
    }
    if (!actionSheet) {
      final int[] ids = {
          AlertDialog.BUTTON_POSITIVE,
          AlertDialog.BUTTON_NEGATIVE,
          AlertDialog.BUTTON_NEUTRAL
      };
      for (int i = 0; i < Math.min(labels.length, 3); i++) {
        Button button = dialog.getButton(ids[i]);
        // Button i shows label n-1-i, which matches the assignment order above.
        int fg = roles[labels.length - 1 - i] == 2 && destFg != 0 ? destFg : buttonFg;
        if (button != null && fg != 0) button.setTextColor(fg);
      }
    }
  }

  private static CharSequence colored(String s, int color) {
    // 0 means no override, so fully transparent black cannot be requested.
    if (color == 0) return s;
    SpannableString ss = new SpannableString(s);
    ss.setSpan(new ForegroundColorSpan(color),
        0, ss.length(), 0);
    return ss;
  }

  /** One answer point so the result map always has the same form. */
  private static void answer(Mounter mounter, int id, int index) {
    mounter.eventMap(1, Native.DIALOG, new String[] { "id", "index" },
        new Object[] { (double) id, (double) index });
  }

  /** Opens a URL in the platform's handler; returns false when nothing
   *  handles it. */
  static boolean openUrl(Context ctx, String url) {
    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    Context host = activity(ctx);
    // Starting an activity from a non-activity context requires a new task.
    if (host == null) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    try {
      (host != null ? host : ctx).startActivity(i);
      return true;
    } catch (ActivityNotFoundException | SecurityException e) {
      return false;
    }
  }

  /** Opens a local file in the platform's handler through the FilesProvider.
   *  True only after the handler was started; false when the path is not a
   *  file, the provider gives no URI, or no handler can be started. */
  static boolean openPath(Context ctx, String path) {
    File f = new File(path);
    Uri uri = FilesProvider.uriFor(ctx, f);
    if (uri == null || !f.isFile()) return false;
    Intent i = new Intent(Intent.ACTION_VIEW);
    i.setDataAndType(uri, FilesProvider.typeOf(ctx, f));
    // Lets the handler read the content URI it is given.
    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    Context host = activity(ctx);
    if (host == null) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    try {
      (host != null ? host : ctx).startActivity(i);
      return true;
    } catch (ActivityNotFoundException | SecurityException e) {
      return false;
    }
  }

  static void setClipboard(Context ctx, String text) {
    ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
    if (cm != null) cm.setPrimaryClip(ClipData.newPlainText(null, text));
  }

  /** Returns the primary clip as text, or null. probeOnly: "" when the clip
   *  declares "text/plain" or "text/html", else null, without touching the
   *  item payload. */
  static String readClipboard(Context ctx, boolean probeOnly) {
    ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
    if (cm == null || !cm.hasPrimaryClip()) return null;
    // Only the description is read, so the clip's items are never touched.
    if (probeOnly) {
      ClipDescription d = cm.getPrimaryClipDescription();
      boolean hasText = d != null
          && (d.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)
              || d.hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML));
      return hasText ? "" : null;
    }
    ClipData cd = cm.getPrimaryClip();
    if (cd == null || cd.getItemCount() == 0) return null;
    // Only the first item counts, and coerceToText turns non-text items into text where it can.
    // Empty text returns null, so "" only ever comes from a probe.
    CharSequence cs = cd.getItemAt(0).coerceToText(ctx);
    return cs != null && cs.length() > 0 ? cs.toString() : null;
  }
}
