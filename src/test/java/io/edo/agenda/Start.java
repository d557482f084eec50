/*
 * Walks the app's first run as a new user: launch, sign up, accept the tour, reach the main
 * screen, and print each screen's texts to standard output. The name, email and password come from
 * system properties, with defaults when they are unset. Each later activity is built from the
 * intent the previous one asked to start.
 */
package io.edo.agenda;

import static io.edo.agenda.TestHost.screen;
import static io.edo.agenda.TestHost.waitFor;
import static io.edo.agenda.TestHost.waitForStart;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import io.edo.agenda.app.MainActivity;
import io.edo.agenda.app.login.LoginActivity;
import io.edo.agenda.app.login.tour.TourActivity;

/**
 * The start command (README): the app under Robolectric from its manifest, as a new user on a device would
 * meet it, against the backend replacement; prints what each screen shows.
 * Run: mvn -B test -Dtest=Start [-Dstart.email=... -Dstart.name=... -Dstart.password=...]
 */
public class Start extends AppTestCase {

    @Test
    public void start() {
        TestHost.launch();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, waitForStart(LoginActivity.class)).setup().get();
        show("Launcher: sign-in screen", login);

        // Jumps the login pager straight to page 2 without animation, then waits for that page to
        // be found before typing into it.
        login.mViewPager.setCurrentItem(2, false);
        waitFor("the sign-up page", () -> AppStartTest.page(login) != null);
        AppStartTest.type(login, R.id.et_fullname, System.getProperty("start.name", "New User"));
        AppStartTest.type(login, R.id.et_email, System.getProperty("start.email", "new.user@example.com"));
        AppStartTest.type(login, R.id.et_password, System.getProperty("start.password", "a-password"));
        show("Sign-up page, filled in", login);
        AppStartTest.page(login).findViewById(R.id.bt_login).performClick();

        TourActivity tour = Robolectric.buildActivity(TourActivity.class, waitForStart(TourActivity.class)).setup().get();
        View accept = tour.findViewById(R.id.ib_back);
        // Waits until the tour's accept button shows, which is taken as the sign that the first
        // data has arrived.
        waitFor("the first data to arrive", accept::isShown);
        show("Tour, after the first data arrived", tour);
        accept.performClick();

        MainActivity main = Robolectric.buildActivity(MainActivity.class, waitForStart(MainActivity.class)).setup().get();
        // The main screen counts as ready once it shows any text.
        waitFor("the main screen", () -> !screen(main).isEmpty());
        show("Main screen", main);
    }

    private static void show(String title, Activity activity) {
        System.out.println("\n=== " + title + " (" + activity.getClass().getSimpleName() + ")");
        for (String text : screen(activity)) {
            // Newlines are replaced so each text prints on one indented line.
            System.out.println("  " + text.replace('\n', ' '));
        }
    }
}
