/*
 * Drives a transparent list widget for "edo#taskList" content. onCreate builds it with
 * JournalWidgetProvider.createWidget, passing scroll-to-today and refresh broadcasts and a
 * TaskListEditorActivity intent whose arguments are all null. onReceive routes each broadcast
 * through an instance debouncer into JournalWidgetProvider.processOnReceive, whose callback
 * refreshes the R.id.items list. A static debouncer handles sync work for all instances of this
 * class.
 */
package io.edo.agenda.widgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import io.edo.agenda.R;
import io.edo.agenda.app.content_editors.TaskListEditorActivity;
import io.edo.utils.Debouncer;

public class MinimalTaskListsWidgetProvider extends BaseWidgetProvider {

	/**
	 * Static, shared by every instance of this class and handed to processOnReceive for sync.
	 */
	static Debouncer syncEventsDebouncer = new Debouncer(1000);
	Debouncer updateWidgetDebouncer = new Debouncer(1000);

	public static void updateWidget(Context ctx) {
		updateWidget(ctx, MinimalTaskListsWidgetProvider.class, R.xml.minimal_tasklists_widget_info);
	}

	@Override
	public Class<?> getCls() {
		return MinimalTaskListsWidgetProvider.class;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		updateWidgetDebouncer.asyncCall(new Runnable() {
			@Override
			public void run() {
				// processOnReceive gets both debouncer and reload callback, so the list refresh
				// timing is decided there.
				JournalWidgetProvider.processOnReceive(context, intent, syncEventsDebouncer, new Runnable() {
					@Override
					public void run() {
						updateListView(context, R.id.items);
					}
				});
			}
		});

		// The base class handles every broadcast regardless of the debounced forwarding above.
		super.onReceive(context, intent);
	}

	@Override
	public void onCreate(Context ctx, AppWidgetManager appWidgetManager, int appWidgetId) {

		// Both broadcasts created by getReceiverIntent are aimed at this receiver and end up in
		// onReceive.
		JournalWidgetProvider.createWidget(ctx, "edo#taskList", MinimalTaskListsWidgetProvider.class,
				appWidgetManager, appWidgetId, getBackgroundColor(), 1,
				getReceiverIntent(ctx, appWidgetId, "io.edo.agenda.widget.JournalWidgetProvider.SCROLL_TO_TODAY_ACTION"),
				getReceiverIntent(ctx, appWidgetId, "io.edo.agenda.widget.JournalWidgetProvider.REFRESH_ACTION"),
				TaskListEditorActivity.getIntent(ctx, null, null, null));
	}

	private boolean isMinimalTheme() {
		return true;
	}

	public int getBackgroundColor() {
		return Color.TRANSPARENT;
	}

	@Override
	public int getXMLResourceId() {
		return R.xml.minimal_tasklists_widget_info;
	}
}
