/*
 * Connects CustomColorPickerActivity's three view fields to the views found by id under a root
 * view, and clears them again in unbind.
 */
package io.edo.edomobile;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.rarepebble.colorpicker.ColorPickerView;

public class CustomColorPickerActivity_ViewBinding implements Unbinder {
  private CustomColorPickerActivity target;

  @UiThread
  public CustomColorPickerActivity_ViewBinding(CustomColorPickerActivity target) {
    // Without an explicit root, the window's decor view is searched.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public CustomColorPickerActivity_ViewBinding(CustomColorPickerActivity target, View source) {
    this.target = target;

    target.colorPicker = Utils.findRequiredViewAsType(source, R.id.colorPicker, "field 'colorPicker'", ColorPickerView.class);
    target.etColor = Utils.findRequiredViewAsType(source, R.id.et_color, "field 'etColor'", EditText.class);
    target.btDone = Utils.findRequiredViewAsType(source, R.id.bt_done, "field 'btDone'", ImageButton.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CustomColorPickerActivity target = this.target;
    // A second unbind throws, since target is set to null by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.colorPicker = null;
    target.etColor = null;
    target.btDone = null;
  }
}
