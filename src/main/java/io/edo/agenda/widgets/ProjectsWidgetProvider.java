/*
 * Drives a list widget for "edo#project" content using the theme background colour. onCreate
 * builds it via JournalWidgetProvider.createWidget with scroll-to-today and refresh broadcasts and
 * a ProjectEditorActivity intent with null arguments. onReceive passes each broadcast through a
 * per-instance debouncer to JournalWidgetProvider.processOnReceive, whose callback refreshes
 * R.id.items. The static sync debouncer is shared by every instance of this class.
 */
package io.edo.agenda.widgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

import io.edo.agenda.R;
import io.edo.agenda.app.content_editors.ProjectEditorActivity;
import io.edo.ui.utils.ETheme;
import io.edo.utils.Debouncer;

public class ProjectsWidgetProvider extends BaseWidgetProvider {

	static Debouncer syncEventsDebouncer = new Debouncer(1000);
	Debouncer updateWidgetDebouncer = new Debouncer(1000);

	public int getBackgroundColor() {
		// ETheme.backgroundColor is read at call time, so the widget takes the theme colour
		// current when onCreate runs.
		return ETheme.backgroundColor;
	}

	public static void updateWidget(Context ctx) {
		updateWidget(ctx, ProjectsWidgetProvider.class, R.xml.projects_widget_info);
	}

	@Override
	public Class<?> getCls() {
		return ProjectsWidgetProvider.class;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		updateWidgetDebouncer.asyncCall(new Runnable() {
			@Override
			public void run() {
				// processOnReceive controls when this reload callback runs, using the class-wide
				// sync debouncer.
				JournalWidgetProvider.processOnReceive(context, intent, syncEventsDebouncer, new Runnable() {
					@Override
					public void run() {
						updateListView(context, R.id.items);
					}
				});
			}
		});

		// Runs for every broadcast once the forwarding is handed to updateWidgetDebouncer.
		super.onReceive(context, intent);
	}

	@Override
	public void onCreate(Context ctx, AppWidgetManager appWidgetManager, int appWidgetId) {

		JournalWidgetProvider.createWidget(ctx, "edo#project", ProjectsWidgetProvider.class,
				appWidgetManager, appWidgetId, getBackgroundColor(), 0,
				getReceiverIntent(ctx, appWidgetId, "io.edo.agenda.widget.JournalWidgetProvider.SCROLL_TO_TODAY_ACTION"),
				getReceiverIntent(ctx, appWidgetId, "io.edo.agenda.widget.JournalWidgetProvider.REFRESH_ACTION"),
				ProjectEditorActivity.getIntent(ctx, null, null));
	}

	private boolean isMinimalTheme() {
		return true;
	}

	@Override
	public int getXMLResourceId() {
		return R.xml.projects_widget_info;
	}
}
