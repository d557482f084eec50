package io.edo.agenda;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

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

    /** A fresh start: the app wipes its local data as on logout (database, preferences, cached user). */
    public static void freshStart() {
        EAuthManager.clearLocalData(false);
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
