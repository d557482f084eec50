/*
 * Base activity that screens extend: before the framework's onCreate it fixes orientation, applies
 * a theme picked from the style type and light/dark overrides, and builds a shared progress
 * dialog; after it, it creates the media pickers and may finish at once if launched with a web URL
 * extra. While resumed it listens for network changes and shows a no-internet snackbar at most
 * once, with the "already shown" flag kept in preferences. Every picking flow shares one pending
 * FilePickedListener: a pick method stores the listener, checks permissions with Dexter and
 * launches a picker, then onActivityResult routes the result to the matching picker, whose
 * callback turns chosen paths into FileInfo objects for that listener. Location picking follows
 * the same pattern with a LocationPickedListener, and the class also holds a lazily reopened
 * Realm, snackbar helpers and login/logout helpers.
 */
package io.edo.edomobile;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.ColorInt;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;

import butterknife.ButterKnife;

import com.sydalio.android.Sydalio;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.material.snackbar.Snackbar;
import com.jaeger.library.StatusBarUtil;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.kbeanie.multipicker.api.AudioPicker;
import com.kbeanie.multipicker.api.CameraImagePicker;
import com.kbeanie.multipicker.api.CameraVideoPicker;
import com.kbeanie.multipicker.api.FilePicker;
import com.kbeanie.multipicker.api.ImagePicker;
import com.kbeanie.multipicker.api.MediaPicker;
import com.kbeanie.multipicker.api.callbacks.AudioPickerCallback;
import com.kbeanie.multipicker.api.callbacks.FilePickerCallback;
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;
import com.kbeanie.multipicker.api.callbacks.MediaPickerCallback;
import com.kbeanie.multipicker.api.callbacks.VideoPickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenAudio;
import com.kbeanie.multipicker.api.entity.ChosenFile;
import com.kbeanie.multipicker.api.entity.ChosenImage;
import com.kbeanie.multipicker.api.entity.ChosenVideo;

import io.edo.api.edo.EAuthManager;
import io.edo.db.support.CurrentUser;
import io.edo.db.support.DBManager;
import io.edo.edomobile.camerascanner.ImageProcessingActivity;
import io.edo.ui.dialogs.EdoProgressDialog;
import io.edo.ui.dialogs.ImagePickersDialog;
import io.edo.ui.utils.ETheme;
import io.edo.ui.utils.EUIUtils;
import io.edo.ui.utils.Toasts;
import io.edo.ui.utils.UIUtils;
import io.edo.ui.utils.Views;
import io.edo.ui.utils.eLog;
import io.edo.utils.AndroidOS;
import io.edo.utils.Colors;
import io.edo.utils.ExternalApps;
import io.edo.utils.FileInfo;
import io.edo.utils.FileUtils;
import io.edo.utils.Locations;
import io.edo.utils.Preferences;
import io.edo.utils.Strings;
import io.edo.utils.ThreadQueue;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;
import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseActivity extends AppCompatActivity implements NetworkStateListener.NetworkStateReceiverListener {

    /**
     * Request code whose result carries an "imagePath" extra, which onActivityResult forwards to
     * ImageProcessingActivity.
     */
    public final static int PICK_PICTURE_FOR_SCAN = 1711;
    /**
     * Request code whose result carries the processed "imagePath" and an "ocrEnabled" flag;
     * onActivityResult delivers that path to the file listener.
     */
    public final static int PICK_PROCESSED_PICTURE = 1712;
    /**
     * Used by pickLocation to start the place picker and matched in onActivityResult to call
     * processLocation.
     */
    public final static int LOCATION_REQUEST_CODE = 65111;
    /**
     * Preference key for the "no internet banner was shown" flag; the static helpers read and
     * write it, so the flag is shared by every activity and kept across launches.
     */
    public final static String PREF_KEY_NETWORK_UNAVAILABLE_ALREADY_SHOWN = "networkUnavailableAlreadyShown";
    /**
     * Static, so one banner is shared by all instances; it is cleared only by its own dismiss
     * callback or when the connection returns.
     */
    static Snackbar noInternetBanner;
    /**
     * Self reference set first in onCreate; the anonymous Runnables and listeners below use it,
     * and loadStyle passes it to the progress dialog.
     */
    public BaseActivity c;
    /**
     * Created in loadStyle during onCreate; onResume and onPause call resume and pause on it, so
     * it must exist before the first onResume.
     */
    public EdoProgressDialog loading;
    /**
     * False from the start of onResume until the start of onPause.
     */
    public boolean isPaused;
    private CameraImagePicker cameraImagePicker;
    private CameraVideoPicker cameraVideoPicker;
    private AudioPicker audioPicker;
    private FilePicker filePicker;
    private ImagePicker imagePicker;
    private MediaPicker mediaPicker;
    /**
     * Single pending listener: each pick method overwrites it, so whichever pick started last
     * receives every result that arrives later, from any picker.
     */
    private FilePickedListener mFilePickedListener;
    private LocationPickedListener mLocationPickedListener;
    /**
     * Opened lazily by getDB and closed in onDestroy; read it through getDB, never directly.
     */
    private Realm db;
    public boolean mTwoPane = false;
    /**
     * Per-instance key for the network listener registry; onResume registers and onPause removes
     * it under the same key, so instances do not remove each other's listeners.
     */
    private String INTERNET_STATUS_TAG = "BaseActivity" + System.currentTimeMillis();
    /**
     * Output file path returned by a camera picker; it survives recreation through
     * onSaveInstanceState under "picker_path" and is handed to the picker's reinitialize when the
     * capture result arrives.
     */
    String lastMediaOutputPath = null;


    @Override
    public void onCreate(@Nullable Bundle bundle) {
        // Must be set before loadStyle, which builds the progress dialog with c.
        c = this;
        // Tablets get SCREEN_ORIENTATION_UNSPECIFIED and other devices are locked to portrait; see
        // setRequestedOrientation for API 26.
        setRequestedOrientation(supportedOrientation());
        // The theme is applied before super.onCreate so the window is created with it.
        loadStyle();
        super.onCreate(bundle);
        // Pickers are built after super.onCreate, once the activity is initialised, and before any
        // subclass code can start a pick.
        initPickers();
        // May finish this activity right away; onCreate still returns normally and subclass code
        // after super.onCreate still runs.
        processPushNotificationData();
    }

    /**
     * Check if intent is empty: if not => probably a notification open event.
     */
    public void processPushNotificationData() {
        Intent intent = getIntent();
        // An activity started with no extras skips the check entirely.
        if (intent != null && intent.getExtras() != null) {
            String openUrl = intent.getExtras().getString("openUrl");
            // If Strings.isWebUrl rejects the value, including a missing one, the activity opens
            // as usual.
            if (Strings.isWebUrl(openUrl)) {
                ExternalApps.openWebLink(c, openUrl);
                finish();
            }
        }
    }

    /**
     * Check if landscape mode is supported for this device or not.
     *
     * @return true if tablet.
     */
    public boolean isAutorotationEnabled() {
        return AndroidOS.isTablet(this);
    }

    /**
     * Tablet: UNSPECIFIED, so orientation follows the system; anything else: PORTRAIT.
     */
    public int supportedOrientation() {
        int orientation;
        if (isAutorotationEnabled())
            orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        else
            orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        return orientation;
    }

    @Override
    public void setRequestedOrientation(int newOrientation) {
        // On API level 26 exactly every request is dropped, including the one from onCreate, so
        // the activity keeps its current orientation there.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O)
            return;
        super.setRequestedOrientation(newOrientation);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        // Binding runs after the content is set so the annotated views can be found; all three
        // overloads do this, so subclasses get binding whichever one they call.
        ButterKnife.bind(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        ButterKnife.bind(this);
    }

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        super.setContentView(layoutResID);
        ButterKnife.bind(this);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Picks whether the ViewPump wrapper is included, based on AndroidOS.hasMarshmallow.
        if (AndroidOS.hasMarshmallow()) {
            // The ViewPump wrapper is only added on Marshmallow and later. Sydalio wraps the
            // context on every version and is always the outermost wrapper.
            super.attachBaseContext(Sydalio.wrap(ViewPumpContextWrapper.wrap(newBase)));
        } else {
            super.attachBaseContext(Sydalio.wrap(newBase));
        }
    }

    // Add listeneres here
    @Override
    protected void onResume() {
        // Cleared before super.onResume so code run during resume already sees the activity as
        // active.
        isPaused = false;

        super.onResume();
        // Network callbacks arrive only between this call and the removal in onPause.
        NetworkStateListener.addListener(this, INTERNET_STATUS_TAG, this, true);

        // Resumes the dialog paused in onPause.
        loading.resume();
        // Changes that happened while paused were not delivered, so the banner is synced with the
        // current connection state here.
        showInternetBanner(AndroidOS.isInternetOn(this));

        // Subclass hook, called after the base registrations.
        addResultsListeners();

    }

    // Remove listeners here
    @Override
    protected void onPause() {
        isPaused = true;
        super.onPause();
        // Removal uses the same per-instance tag that onResume registered.
        NetworkStateListener.removeListener(INTERNET_STATUS_TAG);

        loading.pause();

        removeResultsListeners();
    }

    /**
     * Empty hook for subclasses; it runs at the end of onResume.
     */
    public void addResultsListeners() {
    }

    /**
     * Empty hook for subclasses; it runs at the end of onPause, after the network listener is
     * removed.
     */
    public void removeResultsListeners() {
    }

    /**
     * Reopens the Realm when it was never opened or was closed, for example by onDestroy, so
     * callers should fetch it again rather than keep an old reference.
     */
    public Realm getDB() {
        if (db == null || db.isClosed())
            db = DBManager.getDBInstance();

        return db;
    }

    public void refreshDB() {
        // A Realm instance is bound to the thread that opened it, so the refresh is posted to the
        // UI thread; any instance getDB opens there is also opened on that thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getDB().refresh();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The Realm is closed whenever the activity is destroyed, including a destroy for
        // recreation.
        if (db != null) {
            db.close();
        }
    }

    /**
     * The new instance is started with a fresh Intent of the same runtime class, so the extras of
     * the original intent are not carried over.
     */
    public void restartActivity() {
        c.finish();
        startActivity(new Intent(c, c.getClass()));
    }

    public void setBackgroundColor(@ColorInt int color) {
        // Colors both the decor view and the content root, so neither shows another color behind
        // the other.
        getWindow().getDecorView().setBackgroundColor(color);

        View rootView = Views.getRootViewFrom(this);
        if (rootView != null)
            rootView.setBackgroundColor(color);

    }

    public void setStatusBarColor(@ColorInt int color) {
        // Does nothing when AndroidOS.hasOreo is false.
        if (!AndroidOS.hasOreo())
            return;

        StatusBarUtil.setColor(this, color, 0);
    }

    public void setStatusBarLightMode(boolean lightTint) {
        if (!AndroidOS.hasOreo())
            return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (lightTint) {
                // OR adds the light-status-bar flag and keeps every other visibility flag already
                // set.
                int option = getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                getWindow().getDecorView().setSystemUiVisibility(option);
            } else {
                // AND with the inverted mask clears only the light-status-bar flag.
                int option = getWindow().getDecorView().getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                getWindow().getDecorView().setSystemUiVisibility(option);
            }
        }
    }

    public void setBarsVisibleTintByBackgroundColor(@ColorInt int color) {
        if (!AndroidOS.hasOreo())
            return;

        // A light background gets light-mode bars, so the bar icons contrast with it; the light
        // test is left to Colors.isLight.
        if (Colors.isLight(color))
            UIUtils.setBarsLightMode(getWindow(), true);
        else
            UIUtils.setBarsLightMode(getWindow(), false);
    }

    public void setTransparentStatusBarColorOnly() {
        if (!AndroidOS.hasOreo())
            return;

        // The decor flags let content draw under the status bar, and from API 21 the bar itself is
        // made fully transparent.
        Window window = getWindow();
        if (Build.VERSION.SDK_INT >= 19 && Build.VERSION.SDK_INT < 21) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        if (Build.VERSION.SDK_INT >= 19) {
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        if (Build.VERSION.SDK_INT >= 21) {
            // The translucent flag is cleared so setStatusBarColor takes effect with full
            // transparency instead of a translucent overlay.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    public void setTransparentBarsColor() {
        // FLAG_LAYOUT_NO_LIMITS lets the window extend past the screen decorations, so content can
        // draw behind the system bars.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    public void showSnackbar(@StringRes int text, int duration) {
        showSnackbar(null, text, duration);
    }

    public void showSnackbar(@NonNull CharSequence text, int duration) {
        // Uses the window's root view when the caller gives no view.
        View view = getWindow().getDecorView().getRootView();
        showSnackbar(view, text, duration);
    }

    public void showSnackbar(View view, @StringRes int text, int duration) {

        // The string is resolved through Sydalio so translated text is shown.
        String value = Sydalio.getStringNoDefaultValue(this, text);
        showSnackbar(view, value, duration);
    }

    public void showSnackbar(View view, @NonNull CharSequence text, int duration) {
        // No action label or Runnable, so the snackbar has no action button.
        showSnackbar(view, text.toString(), null, null, duration);
    }

    public void showSnackbar(View view, @NonNull String text, final String actionLabel, final Runnable actionRunnable, int duration) {
        final Toasts.Duration lenght;
        // Maps Snackbar duration constants to Toasts durations; any other value, such as a custom
        // 5000 ms, falls back to SHORT.
        if (duration == Snackbar.LENGTH_SHORT)
            lenght = Toasts.Duration.SHORT;
        else if (duration == Snackbar.LENGTH_LONG)
            lenght = Toasts.Duration.LONG;
        else if (duration == Snackbar.LENGTH_INDEFINITE)
            lenght = Toasts.Duration.FOREVER;
        else
            lenght = Toasts.Duration.SHORT;

        // Posted to the UI thread so the helpers can be called from background threads.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toasts.showSnackbar(c, text, lenght, actionLabel, actionRunnable);
            }
        });
    }

    @Override
    public void networkAvailable() {
        // Called by NetworkStateListener while this activity is registered.
        showInternetBanner(true);
    }

    @Override
    public void networkUnavailable() {
        showInternetBanner(false);
    }

    public void showInternetBanner(boolean connected) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The warning appears only while offline and only if the persistent flag is unset;
                // reconnecting does not clear the flag, so it stays hidden until
                // resetInternetBanner runs.
                if (!connected && !isInternetBannerAlreadyShown()) {
                    noInternetBanner = Toasts.showSnackbar(c, Toasts.Theme.WARNING, Strings.get(R.string.noInternetConnectionMessage), Toasts.Duration.LONG, null, null);
                    if (noInternetBanner != null)
                        noInternetBanner.addCallback(new Snackbar.Callback() {
                            @Override
                            public void onDismissed(Snackbar snackbar, int event) {
                                // Identity check, so dismissing an older banner does not clear the
                                // reference to a newer one.
                                if (noInternetBanner == snackbar)
                                    noInternetBanner = null;
                            }
                        });
                    // The flag is set even when Toasts.showSnackbar returned null and nothing was
                    // shown.
                    setInternetBannerShown();

                } else if (connected) {

                    if (noInternetBanner != null)
                        noInternetBanner.dismiss();

                    // Cleared even when no banner existed, so the next disconnect starts from a
                    // clean reference.
                    noInternetBanner = null;

                }
            }
        });
    }


    /**
     * The only method here that clears the flag and lets the warning show again.
     */
    public static void resetInternetBanner() {
        Preferences prefs = new Preferences();
        prefs.put(PREF_KEY_NETWORK_UNAVAILABLE_ALREADY_SHOWN, false);
    }

    public static void setInternetBannerShown() {
        Preferences prefs = new Preferences();
        prefs.put(PREF_KEY_NETWORK_UNAVAILABLE_ALREADY_SHOWN, true);
    }

    public static boolean isInternetBannerAlreadyShown() {
        Preferences prefs = new Preferences();
        return prefs.getBoolean(PREF_KEY_NETWORK_UNAVAILABLE_ALREADY_SHOWN, false);
    }

    /**
     * Shared by the gallery and camera image pickers: each original path is parsed as a Uri and
     * resolved with FileUtils.getFileInfo, unresolvable entries are dropped, and the listener may
     * get an empty list.
     */
    ImagePickerCallback imagePickerCallback = new ImagePickerCallback() {
        @Override
        public void onImagesChosen(List<ChosenImage> images) {

            ArrayList<FileInfo> selectedFiles = new ArrayList<>();

            for (ChosenImage cImage : images) {
                FileInfo fileInfo = FileUtils.getFileInfo(App.getInstance(), Uri.parse(cImage.getOriginalPath()));
                if (fileInfo != null)
                    selectedFiles.add(fileInfo);
            }

            onFilePicked(selectedFiles);
        }

        @Override
        public void onError(String message) {
        }
    };

    /**
     * Camera video results, converted the same way as images.
     */
    VideoPickerCallback videoPickerCallback = new VideoPickerCallback() {
        @Override
        public void onVideosChosen(List<ChosenVideo> videos) {

            ArrayList<FileInfo> selectedFiles = new ArrayList<>();

            for (ChosenVideo cVideo : videos) {
                FileInfo fileInfo = FileUtils.getFileInfo(App.getInstance(), Uri.parse(cVideo.getOriginalPath()));
                if (fileInfo != null)
                    selectedFiles.add(fileInfo);
            }

            onFilePicked(selectedFiles);

        }

        @Override
        public void onError(String message) {
        }
    };

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saved before super so a pending capture path survives process death.
        outState.putString("picker_path", lastMediaOutputPath);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Any saved non-null path is delivered at once as a picked file, whether or not a capture
        // finished; mFilePickedListener is not saved, so it reaches a listener only if one was set
        // again before this runs.
        if (savedInstanceState != null && savedInstanceState.containsKey("picker_path")) {
            lastMediaOutputPath = savedInstanceState.getString("picker_path");
            if (lastMediaOutputPath != null) {
                List<FileInfo> list = new ArrayList<>();
                // Built straight from the path with 0L as its second argument instead of going
                // through FileUtils.getFileInfo.
                list.add(new FileInfo(lastMediaOutputPath, 0L));

                onFilePicked(list);
            }
        }

        super.onRestoreInstanceState(savedInstanceState);

    }

    /**
     * Called from onCreate; all pickers are bound to this activity, and the gallery and camera
     * image pickers share imagePickerCallback.
     */
    public void initPickers() {

        cameraImagePicker = new CameraImagePicker(this);
        cameraImagePicker.setImagePickerCallback(imagePickerCallback);

        cameraVideoPicker = new CameraVideoPicker(this);
        cameraVideoPicker.setVideoPickerCallback(videoPickerCallback);

        mediaPicker = new MediaPicker(this);
        mediaPicker.setMediaPickerCallback(new MediaPickerCallback() {
            @Override
            public void onMediaChosen(List<ChosenImage> images, List<ChosenVideo> videos) {

                ArrayList<FileInfo> selectedFiles = new ArrayList<>();

                // Either list may be null or empty, so both are checked; images come before videos
                // in the combined list.
                if (images != null && images.size() > 0)
                    for (ChosenImage cImage : images) {
                        FileInfo fileInfo = FileUtils.getFileInfo(App.getInstance(), Uri.parse(cImage.getOriginalPath()));
                        if (fileInfo != null)
                            selectedFiles.add(fileInfo);
                    }

                if (videos != null && videos.size() > 0)
                    for (ChosenVideo cVideo : videos) {
                        FileInfo fileInfo = FileUtils.getFileInfo(App.getInstance(), Uri.parse(cVideo.getOriginalPath()));
                        if (fileInfo != null)
                            selectedFiles.add(fileInfo);
                    }

                onFilePicked(selectedFiles);
            }

            @Override
            public void onError(String message) {

            }
        });

        imagePicker = new ImagePicker(this);
        imagePicker.setImagePickerCallback(imagePickerCallback);

        audioPicker = new AudioPicker(this);
        audioPicker.setAudioPickerCallback(new AudioPickerCallback() {
            @Override
            public void onAudiosChosen(List<ChosenAudio> audios) {

                ArrayList<FileInfo> selectedFiles = new ArrayList<>();

                // Audio results follow the same path to FileInfo conversion.
                for (ChosenAudio cAudio : audios) {
                    FileInfo fileInfo = FileUtils.getFileInfo(App.getInstance(), Uri.parse(cAudio.getOriginalPath()));
                    if (fileInfo != null)
                        selectedFiles.add(fileInfo);
                }

                onFilePicked(selectedFiles);

            }

            @Override
            public void onError(String message) {
            }
        });

        filePicker = new FilePicker(this);
        filePicker.setFilePickerCallback(new FilePickerCallback() {
            @Override
            public void onFilesChosen(List<ChosenFile> files) {

                ArrayList<FileInfo> selectedFiles = new ArrayList<>();

                // Chosen files follow the same path to FileInfo conversion.
                for (ChosenFile cFile : files) {
                    FileInfo fileInfo = FileUtils.getFileInfo(App.getInstance(), Uri.parse(cFile.getOriginalPath()));
                    if (fileInfo != null)
                        selectedFiles.add(fileInfo);
                }

                onFilePicked(selectedFiles);
            }

            @Override
            public void onError(String s) {
            }
        });
    }

    // Request codes 3111..10888 are the picker library's own request codes
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Super runs first, so fragments get their results before the switch below.
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, so the pending listener is never called for
        // them.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 3111:
                    // fixData may deliver the file itself and pass null on to the picker.
                    imagePicker.submit(fixData(data));
                    break;
                case 4222:
                    // Recreated if missing so the result can still be processed.
                    if (cameraImagePicker == null) {
                        cameraImagePicker = new CameraImagePicker(c);
                        cameraImagePicker.setImagePickerCallback(imagePickerCallback);
                    }
                    // reinitialize gives the picker the output path it chose before launch, which
                    // matters after recreation, when the new picker no longer knows it.
                    cameraImagePicker.reinitialize(lastMediaOutputPath);
                    cameraImagePicker.submit(fixData(data));
                    break;
                case 9777:
                    audioPicker.submit(fixData(data));
                    break;

                case 6444:
                    if (cameraVideoPicker == null) {
                        cameraVideoPicker = new CameraVideoPicker(c);
                        cameraVideoPicker.setVideoPickerCallback(videoPickerCallback);
                    }
                    // Same recovery as the camera image case, using the saved video output path.
                    cameraVideoPicker.reinitialize(lastMediaOutputPath);
                    cameraVideoPicker.submit(fixData(data));
                    break;
                case 7555:
                    filePicker.submit(fixData(data));
                    break;

                case 10888:
                    mediaPicker.submit(fixData(data));
                    break;
                case PICK_PICTURE_FOR_SCAN:
                    // A result without an "imagePath" extra ends the scan flow with no callback.
                    String picturePath = data.getStringExtra("imagePath");
                    if (picturePath != null)
                        ImageProcessingActivity.startActivityForResult(c, picturePath);
                    break;
                case PICK_PROCESSED_PICTURE:
                    String processedImagePath = data.getStringExtra("imagePath");
                    // ocrEnabled defaults to true, which tags the file with the "handwritten"
                    // analysis; false leaves the analysis null.
                    boolean ocrEnabled = data.getBooleanExtra("ocrEnabled", true);
                    if (processedImagePath != null)
                        onFilePicked(processedImagePath, ocrEnabled ? "handwritten" : null);
                    break;
                case LOCATION_REQUEST_CODE:
                    processLocation(data);
                    break;
                default:
                    break;
            }
        }
    }

    private boolean isDownloadsDocument(Uri uri) {
        // The authority of the system Downloads documents provider; other providers are passed
        // through by fixData unchanged.
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    /**
     * For a Downloads document whose ID is not a number and starts with "raw:", the rest of the ID
     * is treated as a file path, delivered straight to onFilePicked, and null is returned; every
     * other intent is returned unchanged.
     */
    private Intent fixData(Intent data) {
        if (data != null)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Uri uri = data.getData();
                if (uri != null)
                    if (isDownloadsDocument(uri)) {
                        final String id = DocumentsContract.getDocumentId(data.getData());
                        if (id != null) {
                            try {
                                // Parsing is only a test: a numeric ID such as "1234" passes and
                                // the intent is kept as is.
                                Long.valueOf(id);
                            } catch (NumberFormatException e) {
                                if (!Strings.isEmpty(id) && id.startsWith("raw:")) {
                                    // Example: an ID of "raw:/sdcard/Download/a.pdf" gives the
                                    // path "/sdcard/Download/a.pdf".
                                    String filePath = id.replaceFirst("raw:", "");
                                    onFilePicked(filePath);
                                    return null;
                                }
                            }
                        }
                    }
            }

        return data;
    }

    public void pickImageFromCameraOrDevice(FilePickedListener listener) {
        // The dialog receives the listener directly and lets the user choose a source.
        new ImagePickersDialog(this, listener).show();
    }

    public void takePhoto(FilePickedListener listener) {
        // Cleared so a state saved before this capture starts does not carry an earlier capture's
        // path.
        lastMediaOutputPath = null;
        setFilePickedListener(listener);
        Dexter.withActivity(c).withPermissions(
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        ).withListener(new MultiplePermissionsListener() {
            @Override
            public void onPermissionsChecked(MultiplePermissionsReport report) {
                if (report.areAllPermissionsGranted()) {
                    // Keeps the picker's output path for reinitialize in onActivityResult; if any
                    // permission is denied nothing launches and the listener is not called.
                    lastMediaOutputPath = cameraImagePicker.pickImage();
                }
            }

            @Override
            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                // No rationale is shown; cancelling ends the request, which then reports the
                // permissions as not granted.
                token.cancelPermissionRequest();
            }
        }).check();
    }

    public void takeVideo(FilePickedListener listener) {
        // Same flow as takePhoto, but only CAMERA and WRITE_EXTERNAL_STORAGE are requested.
        lastMediaOutputPath = null;
        setFilePickedListener(listener);
        Dexter.withActivity(c).withPermissions(
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        ).withListener(new MultiplePermissionsListener() {
            @Override
            public void onPermissionsChecked(MultiplePermissionsReport report) {
                if (report.areAllPermissionsGranted()) {
                    lastMediaOutputPath = cameraVideoPicker.pickVideo();
                }
            }

            @Override
            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                token.cancelPermissionRequest();
            }
        }).check();
    }

    public void pickImageFromGallery(FilePickedListener listener) {

        // The listener is stored before the permission check, so it stays pending even when
        // permission is denied.
        setFilePickedListener(listener);
        Dexter.withActivity(c).withPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        ).withListener(new MultiplePermissionsListener() {
            @Override
            public void onPermissionsChecked(MultiplePermissionsReport report) {
                if (report.areAllPermissionsGranted()) {
                    imagePicker.pickImage();
                }
            }

            @Override
            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                token.cancelPermissionRequest();
            }
        }).check();
    }

    public void pickMediaFromGallery(FilePickedListener listener) {
        setFilePickedListener(listener);
        Dexter.withActivity(c).withPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        ).withListener(new MultiplePermissionsListener() {
            @Override
            public void onPermissionsChecked(MultiplePermissionsReport report) {
                if (report.areAllPermissionsGranted()) {
                    // The media picker can return both images and videos, combined into one list
                    // by its callback.
                    mediaPicker.pickMedia();
                }
            }

            @Override
            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                token.cancelPermissionRequest();
            }
        }).check();
    }

    public void pickAudio(FilePickedListener listener) {
        setFilePickedListener(listener);
        Dexter.withActivity(c).withPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        ).withListener(new MultiplePermissionsListener() {
            @Override
            public void onPermissionsChecked(MultiplePermissionsReport report) {
                if (report.areAllPermissionsGranted()) {
                    // Results arrive through the audio callback set in initPickers.
                    audioPicker.pickAudio();
                }
            }

            @Override
            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                token.cancelPermissionRequest();
            }
        }).check();
    }

    public enum FileType {
        PDF, ALL
    }

    public void pickFiles(FilePickedListener listener) {
        // With no type given, every MIME type is allowed.
        pickFiles(FileType.ALL, listener);
    }

    public void pickFiles(final FileType fileType, FilePickedListener listener) {
        switch (fileType) {
            case PDF:
                filePicker.setMimeType("application/pdf");
                break;
            default:
                filePicker.setMimeType("*/*");
                break;
        }

        setFilePickedListener(listener);
        Dexter.withActivity(c).withPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        ).withListener(new MultiplePermissionsListener() {
            @Override
            public void onPermissionsChecked(MultiplePermissionsReport report) {
                // If launching the picker throws, for example when no app can handle the request,
                // a toast is shown instead and the listener is not called.
                try {
                    if (report.areAllPermissionsGranted()) {
                        filePicker.pickFile();
                    }
                } catch (Exception e) {
                    Toasts.show("There's no application that can open " + (fileType == FileType.PDF ? "pdf" : "") + " files. Download it from Playstore :)", Toasts.Duration.LONG);
                }
            }

            @Override
            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                token.cancelPermissionRequest();
            }
        }).check();
    }

    public void onFilePicked(String filePath) {
        // No analysis type is attached.
        onFilePicked(filePath, null);
    }

    public void onFilePicked(String filePath, String analyzerType) {
        ArrayList<FileInfo> list = new ArrayList<>();
        // A path that FileUtils.getFileInfo cannot resolve gives the listener an empty list, not
        // no call.
        FileInfo fInfo = FileUtils.getFileInfo(filePath);
        if (fInfo != null) {
            fInfo.analysis = analyzerType;
            list.add(fInfo);
        }
        onFilePicked(list);
    }

    public void onFilePicked(List<FileInfo> files) {
        // With no listener set the results are dropped.
        if (mFilePickedListener != null) {
            mFilePickedListener.onFilePicked(files);
        }
    }

    public void setFilePickedListener(FilePickedListener filePickedListener) {
        // Replaces any pending listener; the pick methods call this themselves.
        mFilePickedListener = filePickedListener;
    }

    public void pickLocation(LocationPickedListener listener) {
        // Stored before launch so processLocation can reach it when the result arrives.
        mLocationPickedListener = listener;

        PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();

        try {
            // If Play Services is missing or needs repair, the error is only printed and the
            // listener is never called.
            startActivityForResult(builder.build(BaseActivity.this), BaseActivity.LOCATION_REQUEST_CODE);
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        }
    }

    public void processLocation(Intent data) {
        Place place = PlacePicker.getPlace(data, BaseActivity.this);
        // A null place ends the flow with no callback.
        if (place != null) {
            eLog.i("PLACE PICKED", "NAME: " + place.getName());
            eLog.d("PLACE PICKED", "ADDRESS: " + place.getAddress());
            // Latitude, longitude and address come from the place; the name is added only when
            // present.
            Locations.Location loc = new Locations.Location(place.getLatLng().latitude, place.getLatLng().longitude, place.getAddress());
            if (place.getName() != null)
                loc.setName(place.getName().toString());
            onLocationPicked(loc);
        }

    }

    public void onLocationPicked(Locations.Location location) {
        // With no listener set the location is dropped.
        if (mLocationPickedListener != null) {
            mLocationPickedListener.onLocationPicked(location);
        }
    }

    public void setLocationPickedListener(LocationPickedListener locationPickedListener) {
        mLocationPickedListener = locationPickedListener;
    }

    public interface LocationPickedListener {
        void onLocationPicked(Locations.Location loc);
    }

    public interface FilePickedListener {
        void onFilePicked(List<FileInfo> result);
    }

    // Login/Logout methods

    public boolean isLogged(final boolean loginIfNeeded) {

        // When loginIfNeeded is true, an unauthenticated user is sent to login and this activity
        // finishes; false is returned in both cases.
        if (!CurrentUser.isAuthenticated()) {
            if (loginIfNeeded) {
                App.getInstance().startLoginActivity();
                finish();
            }

            return false;
        }

        return true;
    }

    public void logout(final String pushId) {
        // When EUIUtils.isInternetOffDialog returns true, logout stops here; the Runnable it is
        // given calls logout again with the same pushId.
        if (EUIUtils.isInternetOffDialog(this, new Runnable() {
            @Override
            public void run() {
                logout(pushId);
            }
        }, null))
            return;

        loading.show(R.string.logout, R.string.loading);
        // The logout call runs on the global background queue; the dialog is dismissed on both
        // outcomes, and only success finishes this activity and opens login.
        ThreadQueue.global().async(new Runnable() {
            @Override
            public void run() {
                if (EAuthManager.logout(c, pushId)) {
                    loading.dismiss();
                    BaseActivity.this.finish();
                    App.getInstance().startLoginActivity();
                } else
                    loading.dismiss();
            }
        });
    }

    // UI - Theming methods


    public void loadUITheme() {
        // Applies the background color from the current ETheme.
        setBackgroundColor(ETheme.backgroundColor);
    }

    /**
     * Subclasses override this to force dark styling; forceLightTheme is checked first, so it wins
     * when both return true.
     */
    public boolean forceDarkTheme() {
        return false;
    }

    public boolean forceLightTheme() {
        return false;
    }

    /**
     * Default style type; subclasses override this to choose one of the styles mapped in
     * getActivityStyleResource.
     */
    public ActivityStyle getActivityStyleType() {
        return ActivityStyle.noActionBar;
    }

    public enum ActivityStyle {
        base,
        transparent,
        noActionBar,
        fullscreen,
        editor,
        gallery,
        activityDialog
    }

    /**
     * Example: a light ETheme with the editor type gives Base_Light_Activity_Editor, while gallery
     * is always dark and noActionBar keeps the default set before the switch.
     */
    private int getActivityStyleResource() {
        boolean isLight = ETheme.isLight();

        if (forceLightTheme())
            isLight = true;
        else if (forceDarkTheme())
            isLight = false;

        int res = isLight ? R.style.Base_Light_Activity_NoActionBar : R.style.Base_Dark_Activity_NoActionBar;
        switch (getActivityStyleType()) {
            case base:
                res = isLight ? R.style.Base_Light : R.style.Base_Dark;
                break;
            case transparent:
                res = isLight ? R.style.Base_Light_Activity_Transparent : R.style.Base_Dark_Activity_Transparent;
                break;
            case fullscreen:
                res = isLight ? R.style.Base_Light_Activity_FullScreen : R.style.Base_Dark_Activity_FullScreen;
                break;
            case editor:
                res = isLight ? R.style.Base_Light_Activity_Editor : R.style.Base_Dark_Activity_Editor;
                break;
            case gallery:
                res = R.style.Base_Dark_Activity_Gallery;
                break;
            case activityDialog:
                res = isLight ? R.style.Base_Light_ActionSheet : R.style.Base_Dark_ActionSheet;
                break;
        }

        return res;
    }

    // Style

    private void loadStyle() {

        // Called from onCreate before super.onCreate, so the style applies to the window being
        // created.
        setTheme(getActivityStyleResource());

        setTransparentStatusBarColorOnly();
        int backgroundColor = ETheme.backgroundColor;
        // The forced themes use pure white or black, so the bar tint matches the forced theme
        // rather than ETheme.
        if (forceLightTheme())
            backgroundColor = Color.WHITE;
        else if (forceDarkTheme())
            backgroundColor = Color.BLACK;

        setBarsVisibleTintByBackgroundColor(backgroundColor);

        // Created here so loading exists before onResume first calls loading.resume.
        loading = new EdoProgressDialog(c, R.string.loading, R.string.loading);

    }


}
