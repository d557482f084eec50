package com.sydalio.android;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import io.edo.agenda.R;

/** Every screen's text goes through Sydalio: the app's resources, or a settings archive for the chosen language. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SydalioTest {
    private static final int ARCHIVE_ID = 0x7f990001;
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Sydalio.init(app);
        Sydalio.setLanguage(null);
    }

    @Test
    public void answersFromTheAppsResourcesWithoutAnArchive() {
        assertEquals("Cancel", Sydalio.getStringNoDefaultValue(app, R.string.cancel));
        assertEquals("Do you want to remove 3 files from local storage?",
                Sydalio.getStringNoDefaultValue(app, R.string.doYouWantToRemoveLocalFiles, 3));
        assertEquals("Text", Sydalio.getStringArray(app.getResources(), R.array.openAsList)[0]);
        TextView view = new TextView(app);
        Sydalio.setText(view, R.string.cancel);
        assertEquals("Cancel", view.getText().toString());
    }

    @Test
    public void theArchiveWinsForTheChosenLanguage() throws Exception {
        Sydalio.init(withArchive(archive("{\"_id\":\"s1\",\"__v\":1,\"apiSecret\":\"x\",\"baseLanguage\":\"en\","
                + "\"collectMissingEnabled\":false,\"draftModeEnabled\":false,\"languages\":[{\"name\":\"it\",\"entrys\":["
                + "{\"key\":\"cancel\",\"value\":\"Annulla\"},{\"key\":\"openAsList[0]\",\"value\":\"Testo\"}]}]}")));
        Sydalio.setLanguage("it");
        assertEquals("Annulla", Sydalio.getStringNoDefaultValue(app, R.string.cancel));
        assertEquals("Testo", Sydalio.getStringArray(app.getResources(), R.array.openAsList)[0]);

        Sydalio.setLanguage("en");
        assertEquals("Cancel", Sydalio.getStringNoDefaultValue(app, R.string.cancel));
    }

    /** The settings archive: a zip with the settings folder and app.sydalio. */
    private static byte[] archive(String json) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("s1/"));
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry("app.sydalio"));
            zip.write(json.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    /** The app as if it shipped the archive as res/raw/sydalio_settings. */
    private Context withArchive(final byte[] archive) {
        Resources base = app.getResources();
        final Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public int getIdentifier(String name, String type, String pkg) {
                return "sydalio_settings".equals(name) && "raw".equals(type) ? ARCHIVE_ID : super.getIdentifier(name, type, pkg);
            }

            @Override
            public InputStream openRawResource(int id) {
                return id == ARCHIVE_ID ? new ByteArrayInputStream(archive) : super.openRawResource(id);
            }
        };
        return new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
    }
}
