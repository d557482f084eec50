/*
 * Drives a list widget for "edo#taskList" content using the theme background colour. onCreate
 * builds it through JournalWidgetProvider.createWidget with scroll-to-today and refresh broadcasts
 * plus a TaskListEditorActivity intent with null arguments. onReceive sends each broadcast through
 * an instance debouncer to JournalWidgetProvider.processOnReceive, which refreshes R.id.items via
 * its callback. The sync debouncer is static and shared by all instances of this class.
 */
package io.edo.agenda.widgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

import io.edo.agenda.R;
import io.edo.agenda.app.content_editors.TaskListEditorActivity;
import io.edo.ui.utils.ETheme;
import io.edo.utils.Debouncer;

public class TaskListsWidgetProvider extends BaseWidgetProvider {

	static Debouncer syncEventsDebouncer = new Debouncer(1000);
	Debouncer updateWidgetDebouncer = new Debouncer(1000);

	public int getBackgroundColor() {
		// Read on each call, so the colour is whatever ETheme holds when onCreate builds the
		// widget.
		return ETheme.backgroundColor;
	}

	public static void updateWidget(Context ctx) {
		updateWidget(ctx, TaskListsWidgetProvider.class, R.xml.tasklists_widget_info);
	}

	@Override
	public Class<?> getCls() {
		return TaskListsWidgetProvider.class;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		updateWidgetDebouncer.asyncCall(new Runnable() {
			@Override
			public void run() {
				// The list refresh waits for processOnReceive to call back; it does not follow
				// directly from the broadcast.
				JournalWidgetProvider.processOnReceive(context, intent, syncEventsDebouncer, new Runnable() {
					@Override
					public void run() {
						updateListView(context, R.id.items);
					}
				});
			}
		});

		// The base class still handles every broadcast, independent of the debounced forwarding.
		super.onReceive(context, intent);
	}

	@Override
	public void onCreate(Context ctx, AppWidgetManager appWidgetManager, int appWidgetId) {

		JournalWidgetProvider.createWidget(ctx, "edo#taskList", TaskListsWidgetProvider.class,
				appWidgetManager, appWidgetId, getBackgroundColor(), 0,
				getReceiverIntent(ctx, appWidgetId, "io.edo.agenda.widget.JournalWidgetProvider.SCROLL_TO_TODAY_ACTION"),
				getReceiverIntent(ctx, appWidgetId, "io.edo.agenda.widget.JournalWidgetProvider.REFRESH_ACTION"),
				TaskListEditorActivity.getIntent(ctx, null, null, null));
	}

	private boolean isMinimalTheme() {
		return true;
	}

	@Override
	public int getXMLResourceId() {
		return R.xml.tasklists_widget_info;
	}
}
