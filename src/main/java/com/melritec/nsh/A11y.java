/*
 * Bridges a mounted NSH node's accessibility properties onto an Android view and back. apply
 * pushes the view-level settings once the fields are filled in. onInitializeAccessibilityNodeInfo
 * builds the node each time the platform asks for it, turning the role index, the state bit flags,
 * the value fields and the action names into class name, role and state descriptions, range info
 * and actions. performAccessibilityAction maps the chosen action back to a name or press event,
 * sending it to the mounter under this node's id.
 */
package com.melritec.nsh;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

/**
 * Accessibility delegate for a mounted NSH node.
 *
 *   accessible    : -1 unset (auto), 0 = exclude, 1 = include (screen-reader focusable)
 *   hidden        : true to set IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
 *   liveRegion    : 0 none, 1 polite, 2 assertive
 *   label, hint   : content description, hint text
 *   testId        : view resource-id
 *   valueText     : accessibility value (takes precedence over now/min/max)
 *   now/min/max   : numeric range
 *   role          : index into CLASS_NAMES and ROLE_DESCRIPTIONS
 *   actions       : parallel actionNames / actionLabels for custom and standard actions
 */
final class A11y extends View.AccessibilityDelegate {
    // Custom actions use ids CUSTOM_ACTION_BASE + index into actionNames.
    private static final int CUSTOM_ACTION_BASE = 0x3f000000;
    /**
     * Role indices into the parallel tables below: 8 selects the SeekBar class and 9 the plain
     * View class.
     */
    private static final int ROLE_ADJUSTABLE = 8;
    private static final int ROLE_HEADER = 9;
    /**
     * Indexed by role, with 45 entries matching ROLE_DESCRIPTIONS one to one; a null entry leaves
     * the class name set by the superclass in place.
     */
    private static final String[] CLASS_NAMES = new String[] {
        null,
        "android.widget.Button",
        "android.widget.Button", // link: Button class + roleDescription
        "android.widget.EditText",
        "android.widget.ImageView",
        "android.widget.ImageButton",
        "android.inputmethodservice.Keyboard$Key",
        "android.widget.TextView",
        "android.widget.SeekBar",
        "android.view.View",
        "android.view.View", // summary
        "android.view.View", // alert
        "android.widget.CheckBox",
        "android.widget.Spinner",
        "android.view.View", // menu
        "android.view.View", // menubar
        "android.view.View", // MENUITEM
        "android.widget.ProgressBar",
        "android.widget.RadioButton",
        "android.widget.RadioGroup",
        "android.view.View", // scrollbar
        "android.widget.SpinButton",
        "android.widget.Switch",
        "android.view.View", // TAB
        "android.widget.TabWidget",
        "android.view.View", // timer
        "android.widget.Toolbar",
        "android.widget.AbsListView",
        "android.widget.GridView",
        "android.widget.GridView",
        "android.view.View",
        "android.view.View",
        "android.view.View",
        "android.view.View",
        "android.widget.ListView",
        "android.view.View",
        "android.view.View",
        "android.view.View",
        "android.view.View", // NAVIGATION
        "android.view.View",
        "android.view.View",
        "android.view.View",
        "android.view.View",
        "android.view.View", // dialog
        "android.view.View", // alert dialog
    };
    private static final String[] ROLE_DESCRIPTIONS = new String[] {
        null, null, "link", null, null, null, null, null, null,
        null, "summary", "alert", null, null, "menu",
        "menu bar", "menu item", null, null, null,
        "scroll bar", null, null, "tab", "tab list",
        "timer", null, null, null, null,
        "row", "cell", "column header", "row group", null,
        "option", null, "region", "navigation", "tree",
        "tree item", "menu item", "menu item", "dialog", "alert dialog",
    };
    /**
     * Indexed by the 3-bit field in bits 11 to 13 of state; with 7 entries, a field value of 7
     * adds no text.
     */
    private static final String[] CURRENT_DESCRIPTIONS = new String[] {
        null, "current", "current page", "current step", "current location",
        "current date", "current time",
    };

    /**
     * The mounter and id route every reported action and press back to this node.
     */
    final Mounter mounter;
    final int id;

    int accessible = -1;
    boolean hidden;
    int liveRegion;
    String label;
    String hint;
    String testId;
    String valueText;
    /**
     * NaN means unset; range info is only built when all three are set.
     */
    float min = Float.NaN;
    float max = Float.NaN;
    float now = Float.NaN;
    /**
     * Gates both valueText and the numeric range; with it false, neither is exposed.
     */
    boolean hasValue;
    /**
     * Bit flags: 1 disabled, 2 selected, 8 checkable, 0x10 checked, 0x20 mixed, 0x40 expandable,
     * 0x80 expanded, 0x100 toggle, 0x200 toggled on, 0x400 toggle mixed, bits 11 to 13 current
     * kind, 0x4000 invalid.
     */
    int state;
    int role;
    /**
     * actionLabels must be at least as long as actionNames, and every name must be non-null, since
     * has, isStandard and the custom-action loop read them without checks.
     */
    String[] actionNames = new String[0];
    String[] actionLabels = new String[0];

    A11y(Mounter mounter, int id) {
        this.mounter = mounter;
        this.id = id;
    }

    /**
     * The importance checks run in priority order: hidden beats an explicit exclude, which beats
     * include or a label. For example, accessible -1 with label "OK" gives YES, while the same
     * with no label falls back to AUTO.
     */
    void apply(View view) {
        view.setAccessibilityDelegate(this);
        if (hidden) {
            view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        } else if (accessible == 0) {
            view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        } else if (accessible == 1 || label != null) {
            view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        } else {
            view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        }
        // This setter exists only from API 28; below it, focusability follows the importance
        // setting alone.
        if (Build.VERSION.SDK_INT >= 28) {
            view.setScreenReaderFocusable(accessible == 1);
        }
        // A null label clears any earlier content description.
        view.setContentDescription(label);
        // Values other than 1 and 2 map to no live region.
        view.setAccessibilityLiveRegion(liveRegion == 2 ? View.ACCESSIBILITY_LIVE_REGION_ASSERTIVE
            : liveRegion == 1 ? View.ACCESSIBILITY_LIVE_REGION_POLITE
                : View.ACCESSIBILITY_LIVE_REGION_NONE);
        if (Build.VERSION.SDK_INT >= 28) {
            view.setAccessibilityHeading(role == ROLE_HEADER);
        }
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(View view, AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(view, info);
        // An out-of-range role yields no override; role must not be negative or the array read
        // throws.
        String className = role < CLASS_NAMES.length ? CLASS_NAMES[role] : null;
        if (className != null) info.setClassName(className);
        String roleDescription = role < ROLE_DESCRIPTIONS.length
            ? ROLE_DESCRIPTIONS[role] : null;
        // The role description is passed through the extras bundle under this key, and only on API
        // 30 and above.
        if (roleDescription != null && Build.VERSION.SDK_INT >= 30) {
            info.getExtras().putCharSequence(
                "AccessibilityNodeInfo.roleDescription", roleDescription);
        }
        if (hint != null) info.setHintText(hint);
        if (testId != null) info.setViewIdResourceName(testId);
        if ((state & 1) != 0) info.setEnabled(false);
        if ((state & 2) != 0) info.setSelected(true);
        if ((state & 0x4000) != 0) info.setContentInvalid(true);
        // The parts are joined with ", "; for example, checkable and mixed, expandable but
        // collapsed, and current kind 2 give "mixed, collapsed, current page".
        StringBuilder stateDescription = new StringBuilder();
        if ((state & 8) != 0) {
            info.setCheckable(true);
            info.setChecked((state & 0x10) != 0);
            if ((state & 0x20) != 0) stateDescription.append("mixed");
        }
        if ((state & 0x100) != 0) {
            // Setting the toggle bit replaces any class name chosen from role.
            info.setClassName("android.widget.ToggleButton");
            info.setCheckable(true);
            info.setChecked((state & 0x200) != 0);
            if ((state & 0x400) != 0) {
                if (stateDescription.length() > 0) stateDescription.append(", ");
                stateDescription.append("mixed");
            }
        }
        if ((state & 0x40) != 0) {
            if (stateDescription.length() > 0) stateDescription.append(", ");
            stateDescription.append((state & 0x80) != 0 ? "expanded" : "collapsed");
            // The action offered is the opposite of the current state: collapse when expanded,
            // expand when collapsed.
            info.addAction((state & 0x80) != 0
                ? AccessibilityNodeInfo.AccessibilityAction.ACTION_COLLAPSE
                : AccessibilityNodeInfo.AccessibilityAction.ACTION_EXPAND);
        }
        // For example, state 0x1000 shifts to 2, giving "current page".
        int cur = (state >> 11) & 7;
        if (cur != 0 && cur < CURRENT_DESCRIPTIONS.length) {
            if (stateDescription.length() > 0) stateDescription.append(", ");
            stateDescription.append(CURRENT_DESCRIPTIONS[cur]);
        }
        if (hasValue) {
            // Text takes precedence, so a range is exposed only when valueText is null.
            if (valueText != null) {
                if (stateDescription.length() > 0) stateDescription.append(", ");
                stateDescription.append(valueText);
            } else if (!Float.isNaN(now) && !Float.isNaN(min) && !Float.isNaN(max)) {
                info.setRangeInfo(AccessibilityNodeInfo.RangeInfo.obtain(
                    AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_FLOAT, min, max, now));
            }
        }
        if ((state & 0x4000) != 0) {
            if (stateDescription.length() > 0) stateDescription.append(", ");
            stateDescription.append("invalid data");
        }
        // On older APIs the assembled description is dropped.
        if (stateDescription.length() > 0 && Build.VERSION.SDK_INT >= 30) {
            info.setStateDescription(stateDescription);
        }
        // The adjustable role advertises both scroll actions even without increment or decrement
        // names; performing them then falls through to super.
        if (role == ROLE_ADJUSTABLE || has("increment")) {
            info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD);
        }
        if (role == ROLE_ADJUSTABLE || has("decrement")) {
            info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD);
        }
        // Click is advertised when the action list names it or the mounter listens for presses.
        if (has("activate") || mounter.wants(id, Native.PRESS)) {
            info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK);
            info.setClickable(true);
        }
        if (has("longpress") || mounter.wants(id, Native.LONG_PRESS)) {
            info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_LONG_CLICK);
            info.setLongClickable(true);
        }
        // Standard names are skipped, but the index still counts, so each custom id is
        // CUSTOM_ACTION_BASE plus the index into actionNames; with names ["activate", "share"],
        // share gets 0x3f000001.
        for (int i = 0; i < actionNames.length; i++) {
            if (isStandard(actionNames[i])) continue;
            String actionLabel = actionLabels[i] != null ? actionLabels[i] : actionNames[i];
            info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                CUSTOM_ACTION_BASE + i, actionLabel));
        }
    }

    @Override
    public boolean performAccessibilityAction(View view, int action, Bundle args) {
        // This range covers every index, standard names included, so such an id reports the name
        // at that index.
        if (action >= CUSTOM_ACTION_BASE && action < CUSTOM_ACTION_BASE + actionNames.length) {
            report(actionNames[action - CUSTOM_ACTION_BASE]);
            return true;
        }
        // A named "activate" action wins over a PRESS listener; the press event is only sent when
        // no such name exists.
        if (action == AccessibilityNodeInfo.ACTION_CLICK && has("activate")) {
            report("activate");
            return true;
        }
        if (action == AccessibilityNodeInfo.ACTION_CLICK && mounter.wants(id, Native.PRESS)) {
            mounter.event(id, Native.PRESS);
            return true;
        }
        if (action == AccessibilityNodeInfo.ACTION_LONG_CLICK) {
            if (has("longpress")) {
                report("longpress");
                return true;
            }
            if (mounter.wants(id, Native.LONG_PRESS)) {
                mounter.event(id, Native.LONG_PRESS);
                return true;
            }
        }
        if (action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD && has("increment")) {
            report("increment");
            return true;
        }
        if (action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD && has("decrement")) {
            report("decrement");
            return true;
        }
        if (action == AccessibilityNodeInfo.AccessibilityAction.ACTION_EXPAND.getId()
            || action == AccessibilityNodeInfo.AccessibilityAction.ACTION_COLLAPSE.getId()) {
            String name = action == AccessibilityNodeInfo.AccessibilityAction.ACTION_EXPAND.getId()
                ? "expand" : "collapse";
            if (has(name)) {
                report(name);
                return true;
            }
        }
        // Actions not handled above get the platform's default handling.
        return super.performAccessibilityAction(view, action, args);
    }

    private boolean has(String action) {
        for (String name : actionNames) {
            if (name.equals(action)) return true;
        }
        return false;
    }

    /**
     * These names map to platform actions or are kept out of the custom list; "magicTap" and
     * "escape" are excluded here but have no platform mapping in this class.
     */
    private static boolean isStandard(String action) {
        switch (action) {
            case "activate":
            case "increment":
            case "decrement":
            case "longpress":
            case "expand":
            case "collapse":
            case "magicTap":
            case "escape":
                return true;
            default:
                return false;
        }
    }

    // Reports a named accessibility action to the mounter as an ACCESSIBILITY_ACTION event.
    private void report(String action) {
        mounter.event(id, Native.ACCESSIBILITY_ACTION, action, 0, 0f, 0f);
    }
}
