/*
 * Binds the calendar picker's recycler view, close button and floating action button into the
 * activity's fields, and clears them again. The ButterKnife helpers throw if a view id is missing
 * or has the wrong type. Binding happens in the constructor; unbind nulls the fields and may be
 * called once.
 */
package io.edo.agenda.app.section_settings;

import android.view.View;
import android.widget.ImageButton;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import io.edo.agenda.R;

public class CalendarsPickerActivity_ViewBinding implements Unbinder {
  private CalendarsPickerActivity target;

  @UiThread
  public CalendarsPickerActivity_ViewBinding(CalendarsPickerActivity target) {
    // Uses the window's decor view as the source, so views are searched across the whole activity
    // layout.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public CalendarsPickerActivity_ViewBinding(CalendarsPickerActivity target, View source) {
    this.target = target;

    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.my_recycler_view, "field 'mRecyclerView'", RecyclerView.class);
    target.mButtonClose = Utils.findRequiredViewAsType(source, R.id.bt_close, "field 'mButtonClose'", ImageButton.class);
    target.mFab = Utils.findRequiredViewAsType(source, R.id.fab, "field 'mFab'", FloatingActionButton.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CalendarsPickerActivity target = this.target;
    // A second unbind finds target already null and throws rather than clearing the fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;
    target.mButtonClose = null;
    target.mFab = null;
  }
}
