/*
 * Drives a transparent list widget for "edo#project" content. onCreate builds it through
 * JournalWidgetProvider.createWidget with scroll-to-today and refresh broadcasts and a
 * ProjectEditorActivity intent with null arguments. onReceive hands each broadcast, through a
 * per-instance debouncer, to JournalWidgetProvider.processOnReceive, which reloads R.id.items via
 * its callback. The static sync debouncer is shared across instances of this class only.
 */
package io.edo.agenda.widgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import io.edo.agenda.R;
import io.edo.agenda.app.content_editors.ProjectEditorActivity;
import io.edo.utils.Debouncer;

public class MinimalProjectsWidgetProvider extends BaseWidgetProvider {

	/**
	 * Static, so one sync debouncer serves every instance of this provider class.
	 */
	static Debouncer syncEventsDebouncer = new Debouncer(1000);
	Debouncer updateWidgetDebouncer = new Debouncer(1000);

	public static void updateWidget(Context ctx) {
		updateWidget(ctx, MinimalProjectsWidgetProvider.class, R.xml.minimal_projects_widget_info);
	}

	@Override
	public Class<?> getCls() {
		return MinimalProjectsWidgetProvider.class;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		updateWidgetDebouncer.asyncCall(new Runnable() {
			@Override
			public void run() {
				// The R.id.items reload is deferred to this callback, which processOnReceive
				// decides when to run.
				JournalWidgetProvider.processOnReceive(context, intent, syncEventsDebouncer, new Runnable() {
					@Override
					public void run() {
						updateListView(context, R.id.items);
					}
				});
			}
		});

		// Runs for every broadcast, after the forwarding has been given to updateWidgetDebouncer.
		super.onReceive(context, intent);
	}

	@Override
	public void onCreate(Context ctx, AppWidgetManager appWidgetManager, int appWidgetId) {

		// getReceiverIntent makes both broadcasts return to this receiver, where onReceive
		// forwards them.
		JournalWidgetProvider.createWidget(ctx, "edo#project", MinimalProjectsWidgetProvider.class,
				appWidgetManager, appWidgetId, getBackgroundColor(), 1,
				getReceiverIntent(ctx, appWidgetId, "io.edo.agenda.widget.JournalWidgetProvider.SCROLL_TO_TODAY_ACTION"),
				getReceiverIntent(ctx, appWidgetId, "io.edo.agenda.widget.JournalWidgetProvider.REFRESH_ACTION"),
				ProjectEditorActivity.getIntent(ctx, null, null));
	}

	private boolean isMinimalTheme() {
		return true;
	}

	public int getBackgroundColor() {
		return Color.TRANSPARENT;
	}

	@Override
	public int getXMLResourceId() {
		return R.xml.minimal_projects_widget_info;
	}
}
