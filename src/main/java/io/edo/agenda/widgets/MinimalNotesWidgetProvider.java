/*
 * Drives a transparent list widget for "edo#text" content. onCreate builds it via
 * JournalWidgetProvider.createWidget with scroll-to-today and refresh broadcasts back to this
 * receiver, plus a TextEditorActivity intent whose arguments are all null. onReceive sends each
 * broadcast through an instance debouncer to JournalWidgetProvider.processOnReceive, whose
 * callback refreshes R.id.items. syncEventsDebouncer is static and shared by all instances of this
 * class.
 */
package io.edo.agenda.widgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import io.edo.agenda.R;
import io.edo.agenda.app.content_editors.TextEditorActivity;
import io.edo.utils.Debouncer;

public class MinimalNotesWidgetProvider extends BaseWidgetProvider {

	static Debouncer syncEventsDebouncer = new Debouncer(1000);
	Debouncer updateWidgetDebouncer = new Debouncer(1000);

	public static void updateWidget(Context ctx) {
		updateWidget(ctx, MinimalNotesWidgetProvider.class, R.xml.minimal_notes_widget_info);
	}

	@Override
	public Class<?> getCls() {
		return MinimalNotesWidgetProvider.class;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {

		updateWidgetDebouncer.asyncCall(new Runnable() {
			@Override
			public void run() {
				// processOnReceive receives the class-wide sync debouncer and a callback, and the
				// list reload depends on that callback being invoked.
				JournalWidgetProvider.processOnReceive(context, intent, syncEventsDebouncer, new Runnable() {
					@Override
					public void run() {
						updateListView(context, R.id.items);
					}
				});
			}
		});

		// Base-class handling happens for every broadcast, separately from the debounced
		// forwarding above.
		super.onReceive(context, intent);
	}

	@Override
	public void onCreate(Context ctx, AppWidgetManager appWidgetManager, int appWidgetId) {

		// Both broadcast intents target this receiver through getReceiverIntent, so their actions
		// come back to onReceive above.
		JournalWidgetProvider.createWidget(ctx, "edo#text", MinimalNotesWidgetProvider.class,
				appWidgetManager, appWidgetId, getBackgroundColor(), 1,
				getReceiverIntent(ctx, appWidgetId, "io.edo.agenda.widget.JournalWidgetProvider.SCROLL_TO_TODAY_ACTION"),
				getReceiverIntent(ctx, appWidgetId, "io.edo.agenda.widget.JournalWidgetProvider.REFRESH_ACTION"),
				TextEditorActivity.getIntent(ctx, null, null, null, null));
	}

	private boolean isMinimalTheme() {
		return true;
	}

	public int getBackgroundColor() {
		return Color.TRANSPARENT;
	}

	@Override
	public int getXMLResourceId() {
		return R.xml.minimal_notes_widget_info;
	}
}
