/*
 * Adapts WidgetPlannerMonthlyProviderBase into a monthly planner widget by supplying event
 * loading, click intents, colours and week settings. Events for a requested range are read from
 * the local database via PlannerEventDAO inside a DBManager transaction. A broadcast carrying
 * EXTRA_TASK_STATUS, such as the sync intent built here, shows a loading toast and asks EEventDAO
 * for today's page, then refreshes unless the response code is 303. Without a premium plan, each
 * refresh instead replaces every placed instance with a trial-over layout linking to
 * SubscriptionActivity.
 */
package io.edo.agenda.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;

import io.edo.agenda.R;
import io.edo.agenda.app.MainActivity;
import io.edo.agenda.app.subscriptions.SubscriptionActivity;
import io.edo.agenda.db.PlannerEventDAO;
import io.edo.api.edo.support.BaseServerDAO;
import io.edo.api.edo.support.EResponse;
import io.edo.db.EEventDAO;
import io.edo.db.EResource;
import io.edo.db.support.CurrentUser;
import io.edo.db.support.DBManager;
import io.edo.ui.utils.Toasts;
import io.edo.ui.views.calendar.planner.helpers.PlannerEventsHelper;
import io.edo.ui.views.calendar.planner.helpers.PlannerFormatter;
import io.edo.ui.views.calendar.planner.widgets.WidgetPlannerMonthlyProviderBase;
import io.edo.utils.Preferences;
import io.edo.utils.Strings;
import io.edo.utils.ThreadQueue;
import io.edo.utils.Widgets;
import io.realm.Realm;

import org.jetbrains.annotations.NotNull;

public class MonthlyWidgetProvider extends WidgetPlannerMonthlyProviderBase {

	public static final String PREF_BG_COLOR = "WidgetPlannerMonthlyBGColor";

	/**
	 * Set at construction, then overwritten with the midpoint of each range eventsHelper is asked
	 * for.
	 */
	long plannerLastDateToCheck = System.currentTimeMillis();

	private PlannerEventsHelper eventsHelper = new PlannerEventsHelper() {
		@Override
		public void getEvents(long from, final long to, @NonNull OnEventsResultsListener callback) {

			// Midpoint of the requested range, e.g. from 1000 and to 3000 give 2000.
			plannerLastDateToCheck = (from + to) / 2;

			// Results reach the caller only through callback, from inside the DBManager
			// transaction, not as a return value.
			DBManager.async(new DBManager.Transaction() {
				@Override
				public void execute(Realm realm) {
					PlannerEventDAO.getEventsSync(realm, from, to, null, 2, callback);
				}
			});
		}
	};

	@Override
	public PlannerEventsHelper getPlannerEventsHelper() {
		return eventsHelper;
	}

	@Override
	public Class<?> getWidgetClass() {
		return MonthlyWidgetProvider.class;
	}

	@Override
	public Intent getOpenAppIntent(Context context, RemoteViews remoteViews, int appWidgetId, String stringCode) {
		return MainActivity.getIntent(context, null);
	}

	@Override
	public Intent getOpenDayIntent(Context context, RemoteViews remoteViews, int appWidgetId, String stringCode) {
		// stringCode is parsed by PlannerFormatter into a date, and its millis become the page
		// date the app opens on.
		long pageDate = EResource
				.convertToPageDate(PlannerFormatter.INSTANCE.getDateTimeFromCode(stringCode).getMillis());
		return MainActivity.getIntent(context, pageDate);
	}

	@Override
	public Intent getSyncIntent(Context context, RemoteViews remoteViews, int appWidgetId) {
		Intent i = new Intent(context, MonthlyWidgetProvider.class);
		i.setAction("io.edo.agenda.widget.JournalWidgetProvider.REFRESH_ACTION");
		// onReceive tests only for this key's presence, not its value, to start a sync.
		i.putExtra("io.edo.agenda.widget.JournalWidgetProvider.EXTRA_TASK_STATUS", true);
		return i;
	}

	@Override
	public void startAddNewEventActivity(Context context) {

	}

	@Override
	public void onReceive(@NotNull final Context context, @NotNull final Intent intent) {
		// The base class handles every broadcast first; the steps below run only for intents
		// carrying EXTRA_TASK_STATUS.
		super.onReceive(context, intent);

		if (intent.getExtras() != null
				&& intent.getExtras().containsKey("io.edo.agenda.widget.JournalWidgetProvider.EXTRA_TASK_STATUS")) {

			ThreadQueue.main().sync(new Runnable() {
				@Override
				public void run() {
					Toasts.show(Strings.get(R.string.loadingEvents), Toasts.Duration.LONG);
				}
			});

			DBManager.async(new DBManager.Transaction() {
				@Override
				public void execute(Realm realm) {
					if (realm != null) {
						new EEventDAO().getNearPageDate(realm, EResource.convertToPageDate(System.currentTimeMillis()), true,
								new BaseServerDAO.WebTransaction() {
									@Override
									public void onComplete(EResponse response) {
										// Any code except 303 refreshes the widgets; a 303 leaves
										// them as they are.
										if (response.code != 303) {
											notifyDataSetChanged(context);
										}
									}
								});
					}
				}
			});
		}
	}

	@Override
	public int getWidgetBgColor() {
		// Transparent is the fallback when nothing is saved under PREF_BG_COLOR.
		return new Preferences().getInt(PREF_BG_COLOR, Color.TRANSPARENT);
	}

	@Override
	public boolean isSundayFirst() {
		return CurrentUser.getPreferences().isSundayFirst();
	}

	public static void updateWidget(Context ctx) {
		Widgets.updateWidget(ctx, MonthlyWidgetProvider.class, R.xml.widget_monthly_info);
	}

	@Override
	public boolean dimPastEvents() {
		return false;
	}

	@Override
	public int getTextColor() {
		return Color.WHITE;
	}

	@Override
	public boolean showWeekNumbers() {
		return false;
	}

	@Override
	public void notifyDataSetChanged(Context ctx) {

		// Premium users get the normal base refresh; otherwise every placed instance is
		// overwritten with the trial-over layout.
		if (CurrentUser.hasPremiumPlan()) {
			super.notifyDataSetChanged(ctx);
		} else {

			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctx);
			int[] ids = appWidgetManager.getAppWidgetIds(getComponentName(ctx));
			for (int appWidgetId : ids) {

				RemoteViews rv = new RemoteViews(ctx.getPackageName(), R.layout.widget_trial_over);
				rv.setTextViewText(R.id.tv_trialOver, Strings.get(R.string.trialOverPremiumFeatureAlert));
				// Request code 10 and an equal intent for each id mean all instances share one
				// PendingIntent, which FLAG_UPDATE_CURRENT updates in place.
				rv.setOnClickPendingIntent(R.id.bt_premium, PendingIntent.getActivity(ctx, 10,
						SubscriptionActivity.getIntent(ctx), PendingIntent.FLAG_UPDATE_CURRENT));

				// Caught per id, so one failed update does not stop the loop over the remaining
				// widgets.
				try {
					appWidgetManager.updateAppWidget(appWidgetId, rv);
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
