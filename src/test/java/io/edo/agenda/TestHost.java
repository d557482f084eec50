package io.edo.agenda;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;
import io.edo.agenda.app.App;
import io.edo.agenda.app.MainActivity;
import io.edo.api.edo.support.EResponse;
import io.edo.api.edo.support.BaseServerDAO;
import io.edo.db.support.DBManager;
import io.edo.api.edo.EAuthManager;

/**
 * What the tests share: the backend replacement (started once, before the app is created, so that
 * App.onCreate points the app at it), waiting for the app's background work, and reading the screen.
 */
public final class TestHost {
    private static Backend backend;

    private TestHost() {
    }

    /** Starts the backend replacement once; call it from @BeforeClass. */
    public static Backend backend() {
        if (backend == null) {
            try {
                backend = Backend.launch();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return backend;
    }

    /**
     * A signed-in user, as after the sign-in screen: the account exists on the backend replacement, the app's
     * own login stores it, and the app's first data load (App.initializeData) has finished.
     */
    public static void signIn(String email) {
        backend().createAccount(email, email.split("@")[0], "password1");
        int[] code = new int[1];
        DBManager.sync(db -> code[0] = EAuthManager.login(RuntimeEnvironment.getApplication(), db, email, "password1"));
        assertTrue("login answered " + code[0], code[0] == 200);
        boolean[] loaded = new boolean[1];
        App.initializeData(new BaseServerDAO.WebTransaction() {
            @Override
            public void onComplete(EResponse response) {
                loaded[0] = true;
            }
        });
        waitFor("the first data load", () -> loaded[0]);
    }

    /**
     * A fresh start: the app's background work of the test before is let end (at most 10 s: work left running would
     * meet the next test's app), then the app wipes its local data as on logout (database, preferences, cached user).
     */
    public static void freshStart() {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end && appWorking()) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        EAuthManager.clearLocalData(false);
    }

    /** Whether a task runs or waits on the app's thread pools. */
    public static boolean appWorking() {
        for (String pool : new String[]{"backgroundExecutor", "utilityExecutor", "userInitiatedExecutor",
                "userInteractiveExecutor", "unspecifiedExecutor"}) {
            java.util.concurrent.ThreadPoolExecutor executor = org.robolectric.util.ReflectionHelpers.getStaticField(
                    io.edo.utils.ThreadQueue.class, pool);
            if (executor.getActiveCount() > 0 || !executor.getQueue().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /** Runs the main looper and lets background threads work until the condition holds (at most 20 s). */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    /** The next activity the app asked to start, or null. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Whether the app asked to start an activity of the class since the last look (all asked are looked at). */
    public static boolean started(Class<? extends Activity> cls) {
        shadowOf(Looper.getMainLooper()).idle();
        boolean found = false;
        for (Intent next = nextStarted(); next != null; next = nextStarted()) {
            found |= next.getComponent() != null && cls.getName().equals(next.getComponent().getClassName());
        }
        return found;
    }

    /** Waits for the app to start an activity of the given class and returns its intent. */
    public static Intent waitForStart(Class<? extends Activity> cls) {
        final Intent[] found = new Intent[1];
        waitFor(cls.getSimpleName() + " to start", () -> {
            Intent next;
            while ((next = nextStarted()) != null) {
                if (next.getComponent() != null && cls.getName().equals(next.getComponent().getClassName())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Launches the app as the launcher does. */
    public static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
    }

    /** The texts the activity shows, in view order. */
    public static List<String> screen(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    /** The whole screen as one string, for contains-checks. */
    public static String screenText(Activity activity) {
        return String.join("\n", screen(activity));
    }

    /** Like waitFor, but the main looper's clock moves on too, for the app's delayed posts. */
    public static void settle(String what, BooleanSupplier condition) {
        waitFor(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    /** The first shown text view under the root with exactly this text (trimmed), or null. */
    public static TextView find(View view, String text) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()).trim())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first view of the given class under the root, or null. */
    public static <T> T find(View view, Class<T> kind) {
        if (kind.isInstance(view)) {
            return kind.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), kind);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Waits for a view showing the text and clicks it, or its nearest clickable parent, as a tap would. */
    public static void click(View root, String text) {
        settle("a view showing " + text, () -> find(root, text) != null);
        View hit = find(root, text);
        while (!hit.isClickable() && hit.getParent() instanceof View) {
            hit = (View) hit.getParent();
        }
        hit.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void click(Activity activity, String text) {
        click(activity.getWindow().getDecorView(), text);
    }

    /** Every text under the view, shown or not, in view order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) {
            out.add(String.valueOf(((TextView) view).getText()));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    /** The dialog the app shows last, once it is showing. */
    public static Dialog dialog() {
        settle("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Presses the positive button of the question or message the app shows last. */
    public static void confirm() {
        settle("a dialog to confirm", () -> {
            Dialog shown = ShadowDialog.getLatestDialog();
            return shown != null && shown.isShowing() && shown.findViewById(android.R.id.button1) != null
                    && shown.findViewById(android.R.id.button1).getVisibility() == View.VISIBLE;
        });
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether the backend replacement's copy of the account holds the text anywhere. */
    public static boolean backendHas(String email, String text) {
        return backend().state(email).toString().contains(text);
    }

    /** What each drawn frame does to sliding views (drawers, sheets): they move on. */
    public static void frame(View view) {
        view.computeScroll();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                frame(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** Lays the list out again as the next frame would, at its size or, left at none, a phone's. */
    public static void layOut(RecyclerView list) {
        list.requestLayout();
        if (list.getHeight() == 0 && list.getAdapter() != null && list.getAdapter().getItemCount() > 0) {
            list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 320, 400);
        }
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
