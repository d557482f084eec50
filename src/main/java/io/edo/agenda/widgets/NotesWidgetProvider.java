/*
 * Drives a list widget for "edo#text" content using the current theme background. onCreate builds
 * it through JournalWidgetProvider.createWidget with scroll-to-today and refresh broadcasts back
 * to this receiver and a TextEditorActivity intent with null arguments. onReceive forwards every
 * broadcast through an instance debouncer to JournalWidgetProvider.processOnReceive, which reloads
 * R.id.items via its callback. The sync debouncer is static and shared by all instances of this
 * class.
 */
package io.edo.agenda.widgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

import io.edo.agenda.R;
import io.edo.agenda.app.content_editors.TextEditorActivity;
import io.edo.ui.utils.ETheme;
import io.edo.utils.Debouncer;

public class NotesWidgetProvider extends BaseWidgetProvider {

	static Debouncer syncEventsDebouncer = new Debouncer(1000);
	Debouncer updateWidgetDebouncer = new Debouncer(1000);

	public int getBackgroundColor() {
		// Read on each call, so onCreate uses whatever colour ETheme holds when the widget is
		// built.
		return ETheme.backgroundColor;
	}

	public static void updateWidget(Context ctx) {
		updateWidget(ctx, NotesWidgetProvider.class, R.xml.notes_widget_info);
	}

	@Override
	public Class<?> getCls() {
		return NotesWidgetProvider.class;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {

		updateWidgetDebouncer.asyncCall(new Runnable() {
			@Override
			public void run() {
				// The reload of R.id.items happens only when processOnReceive invokes this
				// callback.
				JournalWidgetProvider.processOnReceive(context, intent, syncEventsDebouncer, new Runnable() {
					@Override
					public void run() {
						updateListView(context, R.id.items);
					}
				});
			}
		});

		// Base handling runs for every broadcast, apart from the debounced forwarding.
		super.onReceive(context, intent);
	}

	@Override
	public void onCreate(Context ctx, AppWidgetManager appWidgetManager, int appWidgetId) {

		JournalWidgetProvider.createWidget(ctx, "edo#text", NotesWidgetProvider.class,
				appWidgetManager, appWidgetId, getBackgroundColor(), 0,
				getReceiverIntent(ctx, appWidgetId, "io.edo.agenda.widget.JournalWidgetProvider.SCROLL_TO_TODAY_ACTION"),
				getReceiverIntent(ctx, appWidgetId, "io.edo.agenda.widget.JournalWidgetProvider.REFRESH_ACTION"),
				TextEditorActivity.getIntent(ctx, null, null, null, null));
	}

	private boolean isMinimalTheme() {
		return true;
	}

	@Override
	public int getXMLResourceId() {
		return R.xml.notes_widget_info;
	}
}
