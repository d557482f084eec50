/*
 * Schedules one-off notifications as exact alarms that broadcast back to this receiver. schedule
 * packs every notification field into the alarm Intent as extras. onReceive unpacks them: on
 * ACTION_SHOW it shows the notification with a snooze action and an optional done action, and on
 * ACTION_SNOOZE it cancels the notification and calls schedule again five minutes later. Each
 * alarm's request code is kept in a comma-separated preference string, which remove and
 * removeAllPending use to cancel alarms that are still pending.
 */
package io.edo.edomobile;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.edo.ui.utils.PushNotifications;
import io.edo.ui.utils.eLog;
import io.edo.utils.AndroidOS;
import io.edo.utils.Preferences;
import io.edo.utils.Strings;
import io.edo.utils.Types;

import java.util.Date;
import java.util.Random;

public class ScheduledNotificationManager extends BroadcastReceiver {

	public static final String ACTION_SHOW = "io.edo.edomobile.ScheduledNotificationManager.ACTION_SHOW";
	public static final String ACTION_SNOOZE = "io.edo.edomobile.ScheduledNotificationManager.ACTION_SNOOZE";

	public static final String EXTRA_REQUEST_ID = "EXTRA_REQUEST_ID";
	public static final String PREF_SCEDULED_REQUEST_ID = "PREF_SCEDULED_REQUEST_ID";

	public static final String EXTRA_SHOW_INTERVAL = "EXTRA_SHOW_INTERVAL";

	public static final String EXTRA_CATEGORY_DISPLAY_NAME = "CATEGORY_DISPLAY_NAME";
	public static final String EXTRA_NOTIFICATION_ID = "EXTRA_NOTIFICATION_ID";
	public static final String EXTRA_NOTIFICATION_ICON = "EXTRA_NOTIFICATION_ICON";
	public static final String EXTRA_TITLE = "EXTRA_TITLE";
	public static final String EXTRA_BODY = "EXTRA_BODY";
	public static final String EXTRA_SOUND = "EXTRA_SOUND";
	public static final String EXTRA_CLICK_INTENT = "EXTRA_CLICK_INTENT";
	public static final String EXTRA_DONE_INTENT = "EXTRA_DONE_INTENT";

	/**
	 * 5 * 60 * 1000 = 300000 ms.
	 */
	public static final long SNOOZE_DELAY = 5 * 60 * 1000L;

	@Override
	public void onReceive(Context context, Intent intent) {
		int requestId = intent.getIntExtra(EXTRA_REQUEST_ID, 0);
		int notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0);
		String categoryDisplayName = intent.getStringExtra(EXTRA_CATEGORY_DISPLAY_NAME);
		int icon = intent.getIntExtra(EXTRA_NOTIFICATION_ICON, R.mipmap.no_image);

		String title = intent.getStringExtra(EXTRA_TITLE);
		String body = intent.getStringExtra(EXTRA_BODY);
		String sound = intent.getStringExtra(EXTRA_SOUND);

		Intent clickIntent = intent.getParcelableExtra(EXTRA_CLICK_INTENT);
		Intent doneIntent = intent.getParcelableExtra(EXTRA_DONE_INTENT);

		eLog.v("SCHEDULE", "RECEIVER: " + intent.getAction());

		if (ACTION_SHOW.equals(intent.getAction())) {
			// The alarm has fired, so its code leaves the pending list.
			removeRequestId(requestId);

			// Reuses the received Intent, with all its extras, as the snooze broadcast and changes
			// only the action, so a snooze tap reaches the ACTION_SNOOZE branch with the same
			// data.
			intent.setAction(ACTION_SNOOZE);
			PendingIntent snoozeIntent = PendingIntent.getBroadcast(context, requestId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			String doneText = null;
			PendingIntent doneAction = null;
			// The done button appears only when schedule was given a done Intent. Because it is a
			// different Intent, it yields a separate PendingIntent even though it shares the
			// request code.
			if (doneIntent != null) {
				doneText = Strings.get(R.string.done);
				doneAction = PendingIntent.getBroadcast(context, requestId, doneIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			}
			PushNotifications.show(notificationId, categoryDisplayName, icon, title, body, clickIntent, null, sound != null, sound, Strings.get(R.string.snooze), snoozeIntent, doneText, doneAction);
		} else if (ACTION_SNOOZE.equals(intent.getAction())) {
			PushNotifications.cancel(notificationId);
			// Sets a fresh alarm with a new random request code 300000 ms from now, keeping the
			// notification id and content.
			ScheduledNotificationManager.schedule(System.currentTimeMillis() + SNOOZE_DELAY, notificationId, categoryDisplayName, icon, title, body, sound, clickIntent, doneIntent);
		}
	}

	/**
	 * @param timeToFire   must be in millis
	 */
	public static int schedule(long timeToFire, int notificationId, String categoryDisplayName, int iconRes, String title, String body, String sound, Intent clickIntent, Intent doneIntent) {
		final App app = App.getInstance();
		// A random code from 0 to Integer.MAX_VALUE - 1, used as the PendingIntent request code
		// and returned to the caller for use with remove.
		int requestId = new Random().nextInt(Integer.MAX_VALUE);

		Intent intent = new Intent(app, ScheduledNotificationManager.class);
		intent.setAction(ACTION_SHOW);
		intent.putExtra(EXTRA_REQUEST_ID, requestId);

		intent.putExtra(EXTRA_CATEGORY_DISPLAY_NAME, categoryDisplayName);
		intent.putExtra(EXTRA_NOTIFICATION_ID, notificationId);
		intent.putExtra(EXTRA_NOTIFICATION_ICON, iconRes);
		intent.putExtra(EXTRA_TITLE, title);
		intent.putExtra(EXTRA_BODY, body);
		intent.putExtra(EXTRA_SOUND, sound);
		intent.putExtra(EXTRA_CLICK_INTENT, clickIntent);
		intent.putExtra(EXTRA_DONE_INTENT, doneIntent);

		// The component, ACTION_SHOW and the request code identify this PendingIntent. Extras play
		// no part in that match, which lets remove rebuild it without them.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(app, requestId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		AndroidOS.setExactAlarm(app, timeToFire, true, pendingIntent);

		eLog.i("SCHEDULE", body + " AT: " + new Date(timeToFire).toString());
		saveRequestId(requestId);
		return requestId;
	}

	/**
	 * Cancels by matching rather than by holding the original PendingIntent: AlarmManager.cancel
	 * drops any alarm whose PendingIntent equals this one, and the code then leaves the stored
	 * list.
	 */
	public static void remove(int requestId) {
		App app = App.getInstance();
		Intent intent = new Intent(app, ScheduledNotificationManager.class);
		intent.setAction(ACTION_SHOW);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(app, requestId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);

		removeRequestId(requestId);
	}

	/**
	 * Each remove call also strips its code from the stored string.
	 */
	public static void removeAllPending() {
		int[] requestIds = getAllRequestIds();
		if (requestIds.length > 0) {
			for (int requestId : requestIds) {
				remove(requestId);
			}
		}
	}

	/**
	 * Appends the code and a comma: "" becomes "123,", then "123,456,".
	 */
	private static void saveRequestId(int requestId) {
		Preferences preferences = new Preferences();
		String allRequestIds = preferences.getString(PREF_SCEDULED_REQUEST_ID, "") + requestId + ",";
		preferences.put(PREF_SCEDULED_REQUEST_ID, allRequestIds);
	}

	/**
	 * Removing 123 from "123,456," leaves "456,".
	 */
	private static void removeRequestId(int requestId) {
		Preferences preferences = new Preferences();
		String oldItems = preferences.getString(PREF_SCEDULED_REQUEST_ID, "");
		String newItems = oldItems.replace(requestId + ",", "");
		preferences.put(PREF_SCEDULED_REQUEST_ID, newItems);
	}

	private static int[] getAllRequestIds() {
		Preferences preferences = new Preferences();
		String allRequestIds = preferences.getString(PREF_SCEDULED_REQUEST_ID, "");
		// A string without a comma holds no entry, so an empty array is returned. split drops the
		// trailing empty piece, so "123,456," yields two codes.
		if (allRequestIds.contains(",")) {
			String[] requestIds = allRequestIds.split(",");
			if (requestIds.length > 0) {
				final int[] $return = new int[requestIds.length];
				for (int i = 0; i < requestIds.length; i++) {
					// An entry that does not parse is read with 0 as the fallback.
					$return[i] = Types.intValueOf(requestIds[i], Integer.valueOf(0));
				}
				return $return;
			}
		}

		return new int[0];
	}

}
