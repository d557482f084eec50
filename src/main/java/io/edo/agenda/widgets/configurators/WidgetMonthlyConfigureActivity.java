/*
 * Lets the user pick the background transparency of a monthly calendar widget and shows a live
 * preview over the wallpaper. onCreate reads the widget id, builds the preview through
 * initVariables and asks for storage access so the wallpaper can be drawn behind it. The seek bar
 * drives mBgAlpha, and updateBgColor merges it with the fixed RGB to get mBgColor. The preview
 * month arrives through the PlannerMonthlyCalendar callback, which fills the day cells and the
 * month title. Saving writes mBgColor to preferences, asks the widget provider to refresh and
 * returns the widget id with RESULT_OK.
 */
package io.edo.agenda.widgets.configurators;

import android.Manifest;
import android.app.Activity;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import butterknife.BindView;

import com.sydalio.android.Sydalio;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import io.edo.agenda.R;
import io.edo.agenda.widgets.MonthlyWidgetProvider;
import io.edo.edomobile.BaseActivity;
import io.edo.ui.utils.Views;
import io.edo.ui.views.calendar.planner.helpers.PlannerDayMonthly;
import io.edo.ui.views.calendar.planner.helpers.PlannerEventsHelper;
import io.edo.ui.views.calendar.planner.helpers.PlannerMonthlyCalendar;
import io.edo.ui.views.calendar.planner.helpers.PlannerMonthlyImpl;
import io.edo.utils.Colors;
import io.edo.utils.Preferences;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class WidgetMonthlyConfigureActivity extends BaseActivity implements PlannerMonthlyCalendar {

    private String mPackageName;
    private List<PlannerDayMonthly> mDays = new ArrayList<>();
    @BindView(R.id.config_holder)
    LinearLayout configHolder;
    @BindView(R.id.config_calendar_view_container)
    LinearLayout calendarViewContainer;
    @BindView(R.id.config_bg_seekbar)
    SeekBar seekBar;
    @BindView(R.id.config_save)
    Button save;
    Resources mRes;
    /**
     * Opacity as a fraction from 0 to 1, which the seek bar shows as 0 to 100.
     */
    private float mBgAlpha = 0.0f;
    /**
     * Stays invalid when the launching intent carries no widget id, and then onCreate finishes the
     * activity.
     */
    private int mWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * Opaque RGB part of the starting color, which gets the alpha applied again on every seek bar
     * change.
     */
    private int mBgColorWithoutTransparency = 0;
    private int mBgColor = 0;
    private int tintColor = Color.WHITE;

    public WidgetMonthlyConfigureActivity() {
        mPackageName = "";
        mDays = new ArrayList<>();
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first so that leaving by any path other than saveConfig reports the configuration as
        // cancelled to the widget host.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.activity_widget_monthly_configurator);
        initVariables();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        if (mWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveConfig();
            }
        });
        // Reading the wallpaper needs storage access. If access is granted, the wallpaper becomes
        // the preview backdrop; if it is denied, or loading the wallpaper fails, the backdrop
        // falls back to light gray.
        Dexter.withActivity(c)
                .withPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        if (report.areAllPermissionsGranted()) {
                            try {
                                Drawable wallpaper = WallpaperManager.getInstance(c).getDrawable();
                                configHolder.setBackground(wallpaper);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                configHolder.setBackgroundColor(Color.LTGRAY);
                            }
                        } else {
                            configHolder.setBackgroundColor(Color.LTGRAY);
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(java.util.List<PermissionRequest> permissions, PermissionToken token) {
                        // Cancels instead of explaining, so no rationale is ever shown to the
                        // user.
                        token.cancelPermissionRequest();
                    }
                }).check();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the window background so that only configHolder's backdrop shows behind the
        // preview.
        getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
    }

    private void initVariables() {
        mPackageName = c.getPackageName();
        mRes = c.getResources();
        mBgColor = Colors.get(R.color.edo_black_50_transparent);
        // Example: an alpha byte of 128 gives 128 / 255 ≈ 0.502 here, and setProgress then
        // receives 50.
        mBgAlpha = Color
                .alpha(mBgColor) / 255.0f;
        mBgColorWithoutTransparency = Color.rgb(Color.red(mBgColor), Color.green(mBgColor),
                Color.blue(mBgColor));
        // The listener is attached before setProgress, so that call fires onProgressChanged and
        // rounds mBgAlpha to the bar's step, turning 0.502 into 0.50.
        seekBar.setOnSeekBarChangeListener(bgSeekbarChangeListener);
        seekBar.setProgress((int) (mBgAlpha * 100.0f));
        // Called explicitly because setProgress notifies the listener only when the value changes,
        // which does not happen when the starting alpha gives 0.
        updateBgColor();
        try {
            // Preview only: render the current month without any events
            new PlannerMonthlyImpl(c, this, new PlannerEventsHelper() {
                @Override
                public void getEvents(long fromTs, long toTs, @NonNull OnEventsResultsListener listener) {
                    listener.onEvents(new ArrayList<>());
                }
            }).updateMonthlyCalendar(DateTime.now().withDayOfMonth(1));
            // Runs after the preview request, so an exception while building the preview also
            // skips the labels.
            updateLabels();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    SeekBar.OnSeekBarChangeListener bgSeekbarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
            // Progress 0 to 100 becomes opacity 0 to 1; for example, 75 gives 0.75.
            mBgAlpha = progress / 100.0f;
            updateBgColor();
        }

        @Override
        public void onStartTrackingTouch(final SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(final SeekBar seekBar) {

        }
    };

    private void updateBgColor() {
        // The color computed here is the one storeWidgetColors saves.
        mBgColor = Colors.adjustAlpha(mBgColorWithoutTransparency, mBgAlpha);
        calendarViewContainer.setBackgroundColor(mBgColor);
    }

    private void saveConfig() {
        storeWidgetColors();
        requestWidgetUpdate();
        // Reuses the launching intent and puts the widget id on it for the OK result the host
        // receives.
        Intent resultValue = getIntent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mWidgetId);
        setResult(Activity.RESULT_OK, resultValue);
        finish();
    }

    private void storeWidgetColors() {
        // Only the ARGB color is stored; the seek bar position itself is not kept.
        new Preferences().put("WidgetPlannerMonthlyBGColor", mBgColor);
    }

    private void requestWidgetUpdate() {
        MonthlyWidgetProvider.updateWidget(c);
    }

    private void updateDays() {
        try {
            int count = mDays.size();
            for (int i = 0; i < count; i++) {
                PlannerDayMonthly day = mDays.get(i);
                // Day cells are looked up by their generated ids day_0, day_1, ...
                int dayId = mRes.getIdentifier("day_" + i, "id", mPackageName);
                // An unknown name makes getIdentifier return 0, so findViewById yields null and
                // that day is skipped. Days beyond the layout's cells are therefore ignored.
                LinearLayout day_holder = c.findViewById(dayId);
                if (day_holder != null) {
                    day_holder.setGravity(Gravity.CENTER);
                    // Cleared first so that a repeated callback replaces the number instead of
                    // adding a second one.
                    day_holder.removeAllViews();

                    TextView dtv = (TextView) Views.load(R.layout.widget_day_monthly_number_view);
                    dtv.setTextColor(tintColor);
                    dtv.setTextSize(15f);
                    Sydalio.setText(dtv, day.getValue() + "");
                    day_holder.addView(dtv);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateLabels() {
        findViewById(R.id.week_num).setVisibility(View.GONE);
        // Covers seven weekday labels, label_0 through label_6, and skips any that are missing.
        for (int i = 0; i <= 6; i++) {
            final int monthlyLabelId = mRes.getIdentifier("label_" + i, "id", mPackageName);
            final TextView monthlyDayLabel = c.findViewById(monthlyLabelId);
            if (monthlyDayLabel != null) {
                monthlyDayLabel.setTextColor(tintColor);
                monthlyDayLabel.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void updateMonthlyCalendar(@NonNull final Context context, @NonNull final String month, @NonNull final List<PlannerDayMonthly> days, boolean refreshing, @NonNull DateTime startDateTime) {
        // Posted so that the mDays swap and all view changes happen on the UI thread, whichever
        // thread the planner calls from.
        c.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDays = days;
                Sydalio.setText(c.<TextView>findViewById(R.id.top_value), month);
                updateDays();
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the context before attaching it, so resources resolve through Sydalio.
        super.attachBaseContext(Sydalio.wrap(newBase));
    }
}
