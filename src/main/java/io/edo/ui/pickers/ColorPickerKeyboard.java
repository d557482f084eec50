/*
 * Shows the colour picker as a keyboard-style overlay using the same layout as the standalone
 * picker. onViewCreated creates the ColorPicker and has its dismiss callback close the overlay.
 * show reloads the picker into the kept root view before each display, which rebuilds the grid.
 * setColorPickerListener forwards to that ColorPicker, so it can only be called after
 * onViewCreated.
 */
package io.edo.ui.pickers;

import android.app.Activity;
import android.view.View;

import androidx.annotation.NonNull;

import io.edo.edomobile.R;
import io.edo.ui.utils.ETheme;
import io.edo.ui.views.KeyboardOverlayBase;

public class ColorPickerKeyboard extends KeyboardOverlayBase {
    ColorPicker colorPicker;
    View rootView;

    public ColorPickerKeyboard(Activity activity) {
        super(activity);
    }

    @NonNull @Override public int getLayoutRes() {
        return R.layout.layout_color_picker;
    }

    @Override public void onViewCreated(View contentView) {
        contentView.setBackgroundColor(ETheme.isLight() ? ETheme.backgroundColor : ETheme.widgetBackgroundColor);
        rootView = contentView;

        colorPicker = new ColorPicker(c);
        colorPicker.setColorPickerDismissListener(new ColorPicker.ColorPickerDismissListener() {
            @Override public void onDismiss() {
                dismiss();
            }
        });
    }

    /**
     * load is passed the existing root, so nothing is inflated again; only the sizing and grid are
     * redone.
     */
    @Override public void show(View anchor) {
        colorPicker.load(rootView);
        super.show(anchor);
    }

    public void setColorPickerListener(ColorPicker.ColorPickerListener colorPickerListener) {
        colorPicker.setColorPickerListener(colorPickerListener);
    }
}
