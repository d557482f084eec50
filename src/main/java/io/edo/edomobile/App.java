/*
 * Application class: keeps a static reference to itself for global access and, in onCreate, runs
 * one-time setup of localization, foreground tracking, file types, colors, theme, fonts, drawer
 * and icon fonts. The main socket service is opened from onCreate, after login and each time the
 * app returns to the foreground, always only for an authenticated user. Several callbacks are
 * empty hooks.
 */
package io.edo.edomobile;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;

import androidx.multidex.MultiDexApplication;

import com.sydalio.android.Sydalio;
import com.sydalio.android.SydalioCallback;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.EntypoModule;
import com.joanzapata.iconify.fonts.FontAwesomeModule;
import com.joanzapata.iconify.fonts.IoniconsModule;
import com.joanzapata.iconify.fonts.TypiconsModule;

import io.edo.db.support.CurrentUser;
import io.edo.ui.support.DrawerUtils;
import io.edo.ui.utils.ETheme;
import io.edo.utils.AndroidOS;
import io.edo.utils.Colors;
import io.edo.utils.FileInfo;
import io.edo.utils.Foreground;
import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

public class App extends MultiDexApplication implements Foreground.Listener, SydalioCallback{

    /**
     * Set at the start of onCreate; null before that, so the static helpers below need onCreate to
     * have run.
     */
    private static App instance;

    public static App getInstance() {
        return instance;
    }

    /**
     * Resolves a resource id by type and name within this package, for example type "drawable";
     * getIdentifier returns 0 when nothing matches.
     */
    public static int findResourceId(String type, String name) {
        return getInstance().getResources().getIdentifier(name, type, getInstance().getPackageName());
    }

    public static String getApplicationName() {
        Context context = getInstance();
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        // labelRes is 0 when the manifest label is a literal string, which is read from
        // nonLocalizedLabel. Otherwise the resource is resolved through Sydalio.
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : Sydalio.getStringNoDefaultValue(context, stringId);
    }

    @Override
    public void onCreate() {
        // Assigned before super.onCreate so that anything running during startup can already call
        // getInstance.
        App.instance = this;
        super.onCreate();

        Sydalio.init(this);
        Sydalio.update(this);

        // Foreground is initialized before this listener is added; the listener is what reopens
        // the socket on return to the foreground.
        Foreground.init(this);
        Foreground.get().addListener(this);

        FileInfo.loadFileTypes();
        Colors.load();
        ETheme.loadTheme();

        // Default-font injection is set up only on Marshmallow and later; older versions keep the
        // system fonts.
        if(AndroidOS.hasMarshmallow()) {
            ViewPump.init(ViewPump.builder()
                    .addInterceptor(new CalligraphyInterceptor(
                            new CalligraphyConfig.Builder()
                                    .setDefaultFontPath("fonts/OpenSans-Regular.ttf")
                                    .setFontAttrId(R.attr.fontPath)
                                    .build()))
                    .build());
        }

        DrawerUtils.initDrawer();

        Iconify.with(new FontAwesomeModule())
                .with(new EntypoModule())
                .with(new TypiconsModule())
                .with(new IoniconsModule());

        // Opens only if a user is already authenticated; otherwise onLoginComplete opens it after
        // sign-in.
        openSocket();
    }

    public void sendCrashLog(String fileName, String crashData) {
    }

    public void onLoginComplete() {
        if(CurrentUser.isAuthenticated()) {
            openSocket();
        }
    }

    public void startLoginActivity() {
    }

    @Override
    public void onLocalizeFinished(boolean updated) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Keeps Sydalio's locale in step with the new configuration, for example after a language
        // change.
        Sydalio.updateLocaleSettings();
    }

    @Override
    public void onBecameForeground() {
        openSocket();
    }

    @Override
    public void onBecameBackground() {
    }

    public int getNotificationIconResource() {
        return R.mipmap.edo_logo_white;
    }

    /**
     * Shared entry for startup, login and foreground; the check keeps the socket service from
     * starting while no user is authenticated.
     */
    public void openSocket() {
        if(CurrentUser.isAuthenticated()) {
            MainSocketService.openSocket(this);
        }
    }

    public void onSocketEndWork() {

    }

    public String getGoogleServerClientId() {
        return "GOOGLE_SERVER_CLIENT_ID.apps.googleusercontent.com";
    }

}
