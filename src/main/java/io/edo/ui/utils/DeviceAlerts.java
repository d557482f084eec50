/*
 * Decides whether to show a manufacturer-specific warning dialog. showAlerts reads the
 * "securityApps" preference. While that is false, it matches the lowercased device manufacturer
 * against the keys, and on a match shows an EdoDialogShowAgain bound to the same preference key
 * and returns true. With no match or no manufacturer, it sets the preference to true so later
 * calls return false at once.
 */
package io.edo.ui.utils;

import android.app.Activity;
import android.view.View;

import com.sydalio.android.Sydalio;

import io.edo.edomobile.R;
import io.edo.ui.dialogs.EdoDialogShowAgain;
import io.edo.utils.AndroidOS;
import io.edo.utils.Preferences;
import io.edo.utils.Strings;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DeviceAlerts {
    public final static String KEY_HUAWEI = "huawei";
    public final static String KEY_MIUI = "miui";
    public final static String KEY_XIAOMI = "xiaomi";
    /**
     * Maps two of the keys to fully qualified activity class names.
     */
    public final static Map<String, String> activityMap = new HashMap<String, String>() {{
        put(KEY_HUAWEI, "com.huawei.systemmanager.optimize.process.ProtectActivity");
        put(KEY_MIUI, "com.miui.securityscan.MainActivity");
    }};

    public static boolean showAlerts(Activity activity) {
        Preferences p = new Preferences();
        if (!p.getBoolean("securityApps", false)) {
            String m = AndroidOS.getDeviceManufacturer();
            String message = null;
            if (m != null) {
                // Locale.ROOT keeps the lowercasing independent of the device language, so the
                // manufacturer string matches the keys in any locale.
                switch (m.toLowerCase(Locale.ROOT)) {
                    // Two keys share one message. Each message is formatted with the app name.
                    case KEY_XIAOMI:
                    case KEY_MIUI:
                        message = Strings.get(R.string.xiaomiMessage, Sydalio.getStringNoDefaultValue(activity, R.string.app_name));
                        break;
                    case KEY_HUAWEI:
                        message = Strings.get(R.string.huaweiAppMessage,
                                Sydalio.getStringNoDefaultValue(activity, R.string.app_name),
                                Sydalio.getStringNoDefaultValue(activity, R.string.app_name)
                        );
                        break;
                }

                if (message != null) {
                    // The preference is not written on this path; the dialog gets the key instead,
                    // and this is the only case that returns true.
                    EdoDialogShowAgain warning = new EdoDialogShowAgain(activity, "securityApps");
                    warning.setTitle(m);

                    warning.setMessage(message);
                    warning.setOnPositiveClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });

                    warning.setPositiveButtonText(android.R.string.ok);
                    warning.setNegativeButtonText(android.R.string.cancel);

                    warning.show();
                    return true;
                } else {
                    p.put("securityApps", true);
                    return false;
                }
            } else {
                p.put("securityApps", true);
                return false;
            }
        }
        return false;
    }
}
