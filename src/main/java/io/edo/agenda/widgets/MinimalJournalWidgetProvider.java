/*
 * Drives a transparent list widget for "edo#page" content. onCreate builds it through
 * JournalWidgetProvider.createWidget with a scroll-to-today broadcast, a refresh broadcast and an
 * InputBoxActivity intent. onReceive passes each broadcast through a per-instance debouncer to
 * JournalWidgetProvider.processOnReceive, whose callback reloads the R.id.items list. The sync
 * debouncer is static, so every instance of this class shares it.
 */
package io.edo.agenda.widgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import io.edo.agenda.R;
import io.edo.agenda.app.content_editors.InputBoxActivity;
import io.edo.utils.Debouncer;

public class MinimalJournalWidgetProvider extends BaseWidgetProvider {


	/**
	 * Static, so one debouncer handles sync for all instances of this provider; it is passed to
	 * processOnReceive and not used directly here.
	 */
	static Debouncer syncEventsDebouncer = new Debouncer(1000);
	Debouncer updateWidgetDebouncer = new Debouncer(1000);

	public static void updateWidget(Context ctx) {
		updateWidget(ctx, MinimalJournalWidgetProvider.class, R.xml.minimal_journal_widget_info);
	}

	@Override
	public Class<?> getCls() {
		return MinimalJournalWidgetProvider.class;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {

		updateWidgetDebouncer.asyncCall(new Runnable() {
			@Override
			public void run() {
				// The list reload runs only when processOnReceive invokes this callback, not as a
				// direct result of the broadcast.
				JournalWidgetProvider.processOnReceive(context, intent, syncEventsDebouncer, new Runnable() {
					@Override
					public void run() {
						updateListView(context, R.id.items);
					}
				});
			}
		});

		// The base handling runs for every broadcast after the forwarded work has been handed to
		// the debouncer, whatever the debouncer then does with it.
		super.onReceive(context, intent);
	}

	@Override
	public void onCreate(Context ctx, AppWidgetManager appWidgetManager, int appWidgetId) {

		Intent refreshIntent = getReceiverIntent(ctx, appWidgetId,
				"io.edo.agenda.widget.JournalWidgetProvider.REFRESH_ACTION");
		// Unlike the other list widgets' refresh intents, this one carries EXTRA_TASK_STATUS set
		// to true.
		refreshIntent.putExtra("io.edo.agenda.widget.JournalWidgetProvider.EXTRA_TASK_STATUS", true);
		JournalWidgetProvider.createWidget(ctx, "edo#page", MinimalJournalWidgetProvider.class,
				appWidgetManager, appWidgetId, getBackgroundColor(), 1,
				getReceiverIntent(ctx, appWidgetId, "io.edo.agenda.widget.JournalWidgetProvider.SCROLL_TO_TODAY_ACTION"),
				refreshIntent, InputBoxActivity.getIntentForWidget(ctx));
	}

	private boolean isMinimalTheme() {
		return true;
	}

	public int getBackgroundColor() {
		return Color.TRANSPARENT;
	}

	@Override
	public int getXMLResourceId() {
		return R.xml.minimal_journal_widget_info;
	}
}
