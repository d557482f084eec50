/*
 * Handles the done action for a task notification. getDoneIntent builds a broadcast carrying the
 * notification id and the resource id, and onReceive marks that resource done in the database and
 * cancels the notification.
 */
package io.edo.edomobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.edo.db.EContentDAO;
import io.edo.db.support.DBManager;
import io.edo.ui.utils.PushNotifications;
import io.realm.Realm;

public class TaskEventsReceiver extends BroadcastReceiver {

	public static final String ACTION_DONE = "io.edo.edomobile.TaskEventsReceiver.ACTION_DONE";

	public static final String EXTRA_NOTY_ID = "EXTRA_NOTY_ID";
	public static final String EXTRA_RES_ID = "EXTRA_RES_ID";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (ACTION_DONE.equals(intent.getAction())) {
			final String taskId = intent.getStringExtra(EXTRA_RES_ID);
			// Without a resource id no status is changed, but the notification can still be
			// cancelled.
			if (taskId != null) {
				DBManager.sync(new DBManager.Transaction() {
					@Override
					public void execute(Realm db) {
						new EContentDAO().updateStatus(db, taskId, "done", null);
					}
				});
			}

			// -1 is the default, meaning no notification id was supplied. The task update above
			// runs whether or not an id is present.
			int notyId = intent.getIntExtra(EXTRA_NOTY_ID, -1);
			if (notyId != -1){
				PushNotifications.cancel(notyId);
			}
		}
	}

	public static Intent getDoneIntent(int notyId, String resId){
		Intent broadcastIntent = new Intent(App.getInstance(), TaskEventsReceiver.class);
		broadcastIntent.setAction(ACTION_DONE);

		broadcastIntent.putExtra(EXTRA_NOTY_ID, notyId);
		broadcastIntent.putExtra(EXTRA_RES_ID, resId);
		return broadcastIntent;
	}
}
