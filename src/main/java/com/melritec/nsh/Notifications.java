package com.melritec.nsh;

import android.app.Activity;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Local notifications: the notification permission, showing and cancelling
 * notifications, and delivering presses on them.
 *
 * <p>The runtime permission is requested through an invisible
 * {@link android.app.Fragment} on the activity. Presses that arrive before a
 * mounter listens are kept until it does.
 */
final class Notifications {

	/**
	 * Every notification shares this id; the payload tag tells them apart, so posting the same
	 * payload again replaces the earlier one.
	 */
	private static final int NOTIFICATION_ID = 1;

	/** The notification channel. */
	private static final String CHANNEL = "com.melritec.nsh.notifications";

	/** The {@code SharedPreferences} recalling whether the permission was asked. */
	private static final String PREFERENCES = "com.melritec.nsh.notifications";

	/** Whether the permission was asked before. */
	private static final String ASKED = "asked";

	/** The intent extra carrying the tag of a pressed notification. */
	private static final String EXTRA = "com.melritec.nsh.NOTIFICATION";

	/** The group of notifications that alert silently. */
	private static final String SILENT_GROUP = "com.melritec.nsh.silent";

	private static final String TAG = "nsh";

	/** The tag of the permission result fragment. */
	private static final String TAG_RESULTS = "com.melritec.nsh.Notifications";

	/** The listening mounter; presses reaching earlier are kept back. */
	private static Mounter listener;

	/** Presses kept back until a mounter listens. */
	private static final List<String> presses = new ArrayList<>();

	/** The number shown on posted notifications ({@code 0} = none). */
	private static int badge;

	private Notifications() {
	}

	/** Processes one {@code Notifications} command. */
	static void command(Mounter mounter, ByteBuffer in, Object[] strings) {
		var context = mounter.context;
		// The first int selects the command; strings are passed as indices into strings.
		switch (in.getInt()) {
			case 0 -> {
				// Answer the permission state as is unless it can still be
				// asked, otherwise ask through an invisible fragment.
				var id = in.getInt();
				var always = in.getInt() != 0;
				// Without always, or once the state is no longer "default", the state is only
				// reported, never asked.
				if (!always || !permission(context).equals("default")) {
					answerPermission(mounter, id);
					break;
				}
				// With no activity to host the request, the current state is answered.
				var owner = SystemUi.activity(context);
				if (owner == null) {
					answerPermission(mounter, id);
					break;
				}
				results(owner).ask(mounter, id);
			}
			case 1 -> {
				// Show a notification and answer whether it was posted.
				var id = in.getInt();
				var payload = (String) strings[in.getInt()];
				var title = (String) strings[in.getInt()];
				var body = (String) strings[in.getInt()];
				var silent = in.getInt() != 0;
				mounter.eventMap(
					1,
					Native.NOTIFICATION,
					new String[] { "id", "shown" },
					new Object[] { (double) id, show(context, payload, title, body, silent) }
				);
			}
			case 2 -> {
				// Cancel the notification with the given tag.
				manager(context).cancel((String) strings[in.getInt()], NOTIFICATION_ID);
			}
			case 3 -> {
				// Start listening; deliver held-back presses first.
				listener = mounter;
				// Copied and cleared first; with listener set, pressed delivers each value rather
				// than keeping it.
				var held = new ArrayList<>(presses);
				presses.clear();
				for (var value : held) {
					pressed(value);
				}
			}
			case 4 -> badge = in.getInt();
			default -> { }
		}
	}

	/** Forgets the mounter at its release. */
	static void forget(Mounter mounter) {
		// Only the current listener is cleared; a newer mounter stays listening.
		if (listener == mounter) {
			listener = null;
		}
	}

	/** Takes the press of a notification from the launching intent. */
	static void handleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		var value = intent.getStringExtra(EXTRA);
		if (value == null) {
			return;
		}
		// A second call with the same intent finds no extra and reports nothing.
		intent.removeExtra(EXTRA);
		pressed(value);
	}

	private static void pressed(String value) {
		if (listener == null) {
			presses.add(value);
			return;
		}
		listener.eventMap(
			1,
			Native.NOTIFICATION,
			new String[] { "pressed" },
			new Object[] { value }
		);
	}

	private static void answerPermission(Mounter mounter, int id) {
		mounter.eventMap(
			1,
			Native.NOTIFICATION,
			new String[] { "id", "permission" },
			new Object[] { (double) id, permission(mounter.context) }
		);
	}

	private static NotificationManager manager(Context context) {
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static String permission(Context context) {
		// Below API 33 there is no runtime permission, and the answer comes from whether
		// notifications are enabled.
		if (Build.VERSION.SDK_INT >= 33
			&& context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
				!= PackageManager.PERMISSION_GRANTED) {
			// Not yet granted: "denied" once asked or when the manifest lacks the permission, else
			// "default".
			return preferences(context).getBoolean(ASKED, false) || !declared(context)
				? "denied"
				: "default";
		}
		return manager(context).areNotificationsEnabled() ? "granted" : "denied";
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	/** Whether the app declared the runtime permission at all. */
	private static boolean declared(Context context) {
		try {
			var info = context.getPackageManager().getPackageInfo(
				context.getPackageName(), PackageManager.GET_PERMISSIONS
			);
			// Null when the app declares no permissions.
			if (info.requestedPermissions != null) {
				for (var permission : info.requestedPermissions) {
					if (android.Manifest.permission.POST_NOTIFICATIONS.equals(permission)) {
						return true;
					}
				}
			}
		} catch (PackageManager.NameNotFoundException exception) {
			Log.w(TAG, "cannot read the app's permissions", exception);
		}
		return false;
	}

	/** Shows one notification; whether it was posted. */
	private static boolean show(
		Context context, String payload, String title, String body, boolean silent
	) {
		if (!permission(context).equals("granted")) {
			return false;
		}
		var manager = manager(context);
		// Created once; an existing channel keeps its settings.
		if (manager.getNotificationChannel(CHANNEL) == null) {
			var channel = new NotificationChannel(
				CHANNEL, "Notifications", NotificationManager.IMPORTANCE_HIGH
			);
			channel.setShowBadge(true);
			manager.createNotificationChannel(channel);
		}
		var notification = new Notification.Builder(context, CHANNEL);
		if (silent) {
			// With GROUP_ALERT_SUMMARY only a group summary alerts; none is posted here, so these
			// notifications stay quiet.
			notification
				.setGroup(SILENT_GROUP)
				.setGroupAlertBehavior(Notification.GROUP_ALERT_SUMMARY);
		}
		// An application without an icon uses a system icon instead.
		int icon = context.getApplicationInfo().icon;
		notification
			.setSmallIcon(icon != 0 ? icon : android.R.drawable.ic_dialog_info)
			.setContentTitle(title)
			.setAutoCancel(true)
			.setShowWhen(true);
		if (!body.isEmpty()) {
			notification.setContentText(body);
		}
		// A zero or negative badge adds no number.
		if (badge > 0) {
			notification.setNumber(badge);
		}

		var launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (launch != null) {
			// SINGLE_TOP lets an activity already on top receive the press as a new intent.
			launch.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			launch.putExtra(EXTRA, payload);
			notification.setContentIntent(
				PendingIntent.getActivity(
					context, payload.hashCode(),
					launch,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
				)
			);
		}
		try {
			// The tag allows cancelling the notification later.
			manager.notify(payload, NOTIFICATION_ID, notification.build());
			return true;
		} catch (RuntimeException exception) {
			Log.w(TAG, "cannot show a notification", exception);
			return false;
		}
	}

	private static Results results(Activity activity) {
		var manager = activity.getFragmentManager();
		var found = (Results) manager.findFragmentByTag(TAG_RESULTS);
		if (found == null) {
			found = new Results();
			// Committed at once, so the fragment is attached before ask requests the permission.
			manager.beginTransaction().add(found, TAG_RESULTS).commitNow();
		}
		return found;
	}

	/** The receiver of permission request results. */
	public static final class Results extends Fragment {

		private static final int CODE = 0x4f00;

		private final List<Object[]> waiting = new ArrayList<>();

		@Override
		public void onCreate(Bundle bundle) {
			super.onCreate(bundle);
			// Retained across configuration changes, so waiting requests survive.
			setRetainInstance(true);
		}

		void ask(Mounter mounter, int id) {
			waiting.add(new Object[] { mounter, id });
			// Only the first waiter opens the system request; later ones share its result.
			if (waiting.size() == 1) {
				requestPermissions(
					new String[] { android.Manifest.permission.POST_NOTIFICATIONS },
					CODE
				);
			}
		}

		@Override
		public void onRequestPermissionsResult(int code, String[] permissions, int[] grants) {
			if (code != CODE) {
				super.onRequestPermissionsResult(code, permissions, grants);
				return;
			}
			// Empty grants mean the request was interrupted; ASKED is not recorded and the state
			// stays "default".
			if (grants.length > 0) {
				preferences(getActivity()).edit().putBoolean(ASKED, true).apply();
			}
			var held = new ArrayList<>(waiting);
			waiting.clear();
			for (var pair : held) {
				// Each waiter gets the permission state read again now.
				answerPermission((Mounter) pair[0], (Integer) pair[1]);
			}
		}
	}
}
