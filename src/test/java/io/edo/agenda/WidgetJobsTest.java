package io.edo.agenda;

import static io.edo.agenda.BackgroundJobsTest.app;
import static io.edo.agenda.TestHost.backend;
import static io.edo.agenda.TestHost.signIn;
import static io.edo.agenda.TestHost.waitFor;
import static io.edo.agenda.TestHost.waitForStart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import androidx.appcompat.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;

import io.edo.agenda.app.DataImportActivity;
import io.edo.agenda.app.MainActivity;
import io.edo.agenda.app.VoiceReceiverActivity;
import io.edo.agenda.app.content_editors.InputBoxActivity;
import io.edo.agenda.app.content_editors.TextEditorActivity;
import io.edo.agenda.app.subscriptions.SubscriptionActivity;
import io.edo.agenda.db.EPageDAO;
import io.edo.agenda.widgets.JournalWidgetProvider;
import io.edo.agenda.widgets.ListViewRemoteService;
import io.edo.agenda.widgets.MonthlyWidgetProvider;
import io.edo.agenda.widgets.NotesWidgetProvider;
import io.edo.agenda.widgets.configurators.WidgetMonthlyConfigureActivity;
import io.edo.db.EContainerDAO;
import io.edo.db.EProjects;
import io.edo.db.EResource;
import io.edo.db.ETextContents;
import io.edo.db.support.DBManager;
import io.edo.utils.Preferences;

/** Entry points from other apps (share, voice) and the home-screen widgets. */
public class WidgetJobsTest extends AppTestCase {

    static ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(app()));
    }

    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static DataImportActivity share(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return Robolectric.buildActivity(DataImportActivity.class, intent).setup().get();
    }

    static void confirm(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    static boolean backendHolds(String email, String part) {
        return backend().state(email).toString().contains(part);
    }

    static EResource localText(String part) {
        return DBManager.getDBInstance().where(EResource.class).contains("text", part).findFirst();
    }

    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    @Test
    public void sharedTextGoesToTheChosenDay() {
        signIn("f1@example.com");
        DataImportActivity importer = share(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Ideas for the garden"));
        importer.btDone.performClick();
        idle();
        confirm(latestDialog());
        waitFor("the text on the backend", () -> backendHolds("f1@example.com", "Ideas for the garden"));
        waitFor("the added-to message", () -> ((TextView) latestDialog().findViewById(android.R.id.message)) != null
                && String.valueOf(((TextView) latestDialog().findViewById(android.R.id.message)).getText()).contains("Today"));
        EResource page = new EPageDAO().findPage(DBManager.getDBInstance(), EResource.convertToPageDate(System.currentTimeMillis())).findFirst();
        assertNotNull(page);
        assertTrue(page.getContents().contains(localText("Ideas for the garden")));
    }

    @Test
    public void aSharedLinkGoesToTheChosenProject() {
        signIn("f1p@example.com");
        DBManager.sync(db -> new EContainerDAO().addContentToHome(db, EProjects.create(null, "Holiday", null), null));
        waitFor("the project on the backend", () -> backendHolds("f1p@example.com", "Holiday"));
        DataImportActivity importer = share(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Flights https://example.org/flights"));
        importer.btProjectPicker.performClick();
        importer.recyclerView.measure(0, 0);
        importer.recyclerView.layout(0, 0, 1000, 2000);
        importer.recyclerView.getChildAt(0).performClick();
        idle();
        confirm(latestDialog());
        waitFor("the link on the backend", () -> backendHolds("f1p@example.com", "https://example.org/flights"));
        EResource project = DBManager.getDBInstance().where(EResource.class).equalTo("name", "Holiday").findFirst();
        assertEquals(1, project.getContents().size());
        assertEquals("edo#link", project.getContents().get(0).getKind());
    }

    @Test
    public void theVoiceCreateNoteIntentAddsANoteToToday() {
        signIn("f2@example.com");
        VoiceReceiverActivity voice = Robolectric.buildActivity(VoiceReceiverActivity.class,
                new Intent("com.google.android.gms.actions.CREATE_NOTE").setType("text/plain")
                        .putExtra("com.google.android.gms.actions.extra.NAME", "Shopping")
                        .putExtra(Intent.EXTRA_TEXT, "milk and eggs")).setup().get();
        waitFor("the note on the backend", () -> backendHolds("f2@example.com", "Shopping\\n\\nmilk and eggs"));
        waitForStart(MainActivity.class);
        assertTrue(voice.isFinishing());
    }

    @Test
    public void theMonthlyWidgetOfAFreeAccountShowsTrialOverWithThePremiumButton() {
        signIn("f4@example.com");
        int id = widgets().createWidget(MonthlyWidgetProvider.class, R.layout.widget_trial_over);
        waitFor("the trial-over layout", () -> widgets().getViewFor(id).findViewById(R.id.bt_premium) != null);
        View view = widgets().getViewFor(id);
        assertTrue(texts(view), ((TextView) view.findViewById(R.id.tv_trialOver)).getText().length() > 0);
        view.findViewById(R.id.bt_premium).performClick();
        waitForStart(SubscriptionActivity.class);
    }

    @Test
    public void theMonthlyWidgetsConfigureScreenSavesTheBackground() {
        signIn("f5@example.com");
        int id = widgets().createWidget(MonthlyWidgetProvider.class, R.layout.widget_trial_over);
        ActivityController<WidgetMonthlyConfigureActivity> controller = Robolectric.buildActivity(WidgetMonthlyConfigureActivity.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup();
        WidgetMonthlyConfigureActivity configure = controller.get();
        ((SeekBar) configure.findViewById(R.id.config_bg_seekbar)).setProgress(80);
        configure.findViewById(R.id.config_save).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
        assertEquals(id, shadowOf(configure).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(configure.isFinishing());
        int saved = new Preferences().getInt(MonthlyWidgetProvider.PREF_BG_COLOR, 0);
        assertEquals(204, android.graphics.Color.alpha(saved));
    }

    /** The rows the widget's list shows, as the launcher gets them from the widget's service. */
    static List<RemoteViews> rows(int widgetId, String kind, int theme) {
        Intent intent = new Intent(app(), ListViewRemoteService.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId).putExtra("kind", kind).putExtra("theme", theme);
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(ListViewRemoteService.class, intent)
                .create().get().onGetViewFactory(intent);
        factory.onDataSetChanged();
        List<RemoteViews> rows = new ArrayList<>();
        for (int i = 0; i < factory.getCount(); i++) {
            rows.add(factory.getViewAt(i));
        }
        return rows;
    }

    static String rowText(RemoteViews row) {
        return texts(row.apply(app(), new FrameLayout(app())));
    }

    @Test
    public void theNotesWidgetListsTheNotesAndItsAddButtonOpensTheEditor() {
        signIn("f3n@example.com");
        DBManager.sync(db -> new EContainerDAO().addContentToHome(db, ETextContents.create(null, "Recipe for bread", null, null), null));
        int id = widgets().createWidget(NotesWidgetProvider.class, R.layout.widget_journal);
        List<RemoteViews> rows = rows(id, "edo#text", 0);
        StringBuilder all = new StringBuilder();
        for (RemoteViews row : rows) {
            all.append(rowText(row));
        }
        assertTrue(all.toString(), all.toString().contains("Recipe for bread"));

        widgets().getViewFor(id).findViewById(R.id.bt_add).performClick();
        waitForStart(TextEditorActivity.class);
    }
}
