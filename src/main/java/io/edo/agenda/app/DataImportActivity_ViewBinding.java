/*
 * Binds the nine view fields of DataImportActivity to views looked up by id under a layout root,
 * and clears them again in unbind. The one-argument constructor uses the activity window's decor
 * view as that root. unbind nulls every field and may run only once; after it, the binding holds
 * no reference to the activity.
 */
package io.edo.agenda.app;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import io.edo.agenda.R;

public class DataImportActivity_ViewBinding implements Unbinder {
  private DataImportActivity target;

  @UiThread
  public DataImportActivity_ViewBinding(DataImportActivity target) {
    // The decor view is the window's top view, so every id in the activity's content view can be
    // found under it; the content view must be set before this runs.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public DataImportActivity_ViewBinding(DataImportActivity target, View source) {
    this.target = target;

    // Each lookup throws IllegalStateException naming the quoted field if the id is missing or the
    // view has another type. A layout that drops one of these ids therefore fails here, not later.
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
    target.btDayPicker = Utils.findRequiredViewAsType(source, R.id.bt_dayPicker, "field 'btDayPicker'", Button.class);
    target.btProjectPicker = Utils.findRequiredViewAsType(source, R.id.bt_projectPicker, "field 'btProjectPicker'", Button.class);
    target.tvSubtitle = Utils.findRequiredViewAsType(source, R.id.tv_subtitle, "field 'tvSubtitle'", TextView.class);
    target.llDayPicker = Utils.findRequiredViewAsType(source, R.id.ll_dayPicker, "field 'llDayPicker'", LinearLayout.class);
    target.datePicker = Utils.findRequiredViewAsType(source, R.id.datePicker, "field 'datePicker'", MaterialCalendarView.class);
    target.btDone = Utils.findRequiredViewAsType(source, R.id.bt_done, "field 'btDone'", Button.class);
    target.llProjectPicker = Utils.findRequiredViewAsType(source, R.id.ll_projectPicker, "field 'llProjectPicker'", LinearLayout.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.my_recycler_view, "field 'recyclerView'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DataImportActivity target = this.target;
    // A second call throws, because the first call already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvTitle = null;
    target.btDayPicker = null;
    target.btProjectPicker = null;
    target.tvSubtitle = null;
    target.llDayPicker = null;
    target.datePicker = null;
    target.btDone = null;
    target.llProjectPicker = null;
    target.recyclerView = null;
  }
}
