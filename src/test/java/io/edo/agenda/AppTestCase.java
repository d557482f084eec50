package io.edo.agenda;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A test of the app as it runs: the backend replacement up, and no local data left from another test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    @BeforeClass
    public static void startBackend() {
        TestHost.backend();
    }

    @Before
    @After
    public void freshStart() {
        TestHost.freshStart();
    }
}
