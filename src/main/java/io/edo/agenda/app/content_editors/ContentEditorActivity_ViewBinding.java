/*
 * Fills the activity's optional toolbar field from the view tree and clears it again on unbind.
 */
package io.edo.agenda.app.content_editors;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import io.edo.agenda.R;

public class ContentEditorActivity_ViewBinding implements Unbinder {
  private ContentEditorActivity target;

  @UiThread
  public ContentEditorActivity_ViewBinding(ContentEditorActivity target) {
    // Uses the window's decor view as the root for the lookup.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ContentEditorActivity_ViewBinding(ContentEditorActivity target, View source) {
    this.target = target;

    // The toolbar is optional, so a layout without ll_toolbar leaves the field null.
    target.llToolBar = Utils.findOptionalViewAsType(source, R.id.ll_toolbar, "field 'llToolBar'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ContentEditorActivity target = this.target;
    // A second unbind throws, because target is cleared on the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.llToolBar = null;
  }
}
