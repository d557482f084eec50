/*
 * Binds and releases the four @BindView fields of WidgetMonthlyConfigureActivity, looking each one
 * up from a root view.
 */
package io.edo.agenda.widgets.configurators;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import io.edo.agenda.R;

public class WidgetMonthlyConfigureActivity_ViewBinding implements Unbinder {
    private WidgetMonthlyConfigureActivity target;

    @UiThread
    public WidgetMonthlyConfigureActivity_ViewBinding(WidgetMonthlyConfigureActivity target) {
        // Uses the window's decor view as the root for the lookups.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public WidgetMonthlyConfigureActivity_ViewBinding(WidgetMonthlyConfigureActivity target, View source) {
        this.target = target;

        // Each lookup throws an error naming the field if the id is absent or the view has a
        // different type.
        target.configHolder = Utils.findRequiredViewAsType(source, R.id.config_holder, "field 'configHolder'", LinearLayout.class);
        target.calendarViewContainer = Utils.findRequiredViewAsType(source, R.id.config_calendar_view_container, "field 'calendarViewContainer'", LinearLayout.class);
        target.seekBar = Utils.findRequiredViewAsType(source, R.id.config_bg_seekbar, "field 'seekBar'", SeekBar.class);
        target.save = Utils.findRequiredViewAsType(source, R.id.config_save, "field 'save'", Button.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        WidgetMonthlyConfigureActivity target = this.target;
        // A second unbind throws, because the first one already set target to null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Nulls the fields so the activity keeps no references to its views after unbinding.
        target.configHolder = null;
        target.calendarViewContainer = null;
        target.seekBar = null;
        target.save = null;
    }
}
