/*
 * Binds and clears the two required views of ContainerContentsBaseFragment: the constructor finds
 * them in the source view by id and type, and unbind nulls them.
 */
package io.edo.agenda.app.main.content_sections;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import io.edo.agenda.R;

public class ContainerContentsBaseFragment_ViewBinding implements Unbinder {
  private ContainerContentsBaseFragment target;

  @UiThread public ContainerContentsBaseFragment_ViewBinding(ContainerContentsBaseFragment target, View source) {
    this.target = target;

    // A required lookup, so a missing view or a wrong type fails here instead of leaving the field
    // null.
    target.mFab = Utils.findRequiredViewAsType(source, R.id.fab, "field 'mFab'", FloatingActionButton.class);
    target.tvFilterTitle = Utils.findRequiredViewAsType(source, R.id.tv_filterTitle, "field 'tvFilterTitle'", TextView.class);
  }

  @Override @CallSuper public void unbind() {
    ContainerContentsBaseFragment target = this.target;
    // A second unbind throws, because the target is cleared on the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mFab = null;
    target.tvFilterTitle = null;
  }
}
