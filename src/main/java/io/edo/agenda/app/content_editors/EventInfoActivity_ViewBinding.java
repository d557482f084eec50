/*
 * Binds the activity's view fields. The constructor looks up each one by id in the given root,
 * which defaults to the window's decor view, and fails if a view is missing or has the wrong type.
 * unbind clears the same fields; a second call throws because the first call drops the target
 * reference.
 */
package io.edo.agenda.app.content_editors;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import io.edo.agenda.R;

public class EventInfoActivity_ViewBinding implements Unbinder {
  private EventInfoActivity target;

  @UiThread
  public EventInfoActivity_ViewBinding(EventInfoActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public EventInfoActivity_ViewBinding(EventInfoActivity target, View source) {
    this.target = target;

    target.llTitleContainer = Utils.findRequiredViewAsType(source, R.id.ll_title_container, "field 'llTitleContainer'", LinearLayout.class);
    target.ibClose = Utils.findRequiredViewAsType(source, R.id.bt_close, "field 'ibClose'", ImageButton.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
    target.fab = Utils.findRequiredViewAsType(source, R.id.fab, "field 'fab'", FloatingActionButton.class);
    // No type check here, since the field is a plain View.
    target.colorView = Utils.findRequiredView(source, R.id.colorView, "field 'colorView'");
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.my_recycler_view, "field 'mRecyclerView'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    EventInfoActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.llTitleContainer = null;
    target.ibClose = null;
    target.tvTitle = null;
    target.fab = null;
    target.colorView = null;
    target.mRecyclerView = null;
  }
}
