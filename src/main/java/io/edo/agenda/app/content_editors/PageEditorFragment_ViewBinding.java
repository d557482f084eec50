/*
 * Binds the fragment's annotated view fields to views in the inflated layout and clears them again
 * on unbind. Missing required views make the lookup fail, while the toolbar, date bar and day
 * label are optional and may stay null.
 */
package io.edo.agenda.app.content_editors;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import io.edo.agenda.R;

public class PageEditorFragment_ViewBinding implements Unbinder {
  private PageEditorFragment target;

  @UiThread
  public PageEditorFragment_ViewBinding(PageEditorFragment target, View source) {
    this.target = target;

    target.llContent = Utils.findRequiredView(source, R.id.layout_content, "field 'llContent'");
    target.containerLayout = Utils.findRequiredViewAsType(source, R.id.ll_container, "field 'containerLayout'", LinearLayout.class);
    target.mToolBar = Utils.findOptionalViewAsType(source, R.id.diary_editor_toolbar, "field 'mToolBar'", Toolbar.class);
    target.btDone = Utils.findRequiredViewAsType(source, R.id.tv_edit, "field 'btDone'", TextView.class);
    target.ibMenu = Utils.findRequiredViewAsType(source, R.id.ib_menu, "field 'ibMenu'", ImageButton.class);
    target.llBarDate = Utils.findOptionalViewAsType(source, R.id.ll_barDate, "field 'llBarDate'", LinearLayout.class);
    target.tvDay = Utils.findOptionalViewAsType(source, R.id.tv_day, "field 'tvDay'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PageEditorFragment target = this.target;
    // A second unbind throws, because the first one clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling each field drops the fragment's references to views from the unbound layout.
    target.llContent = null;
    target.containerLayout = null;
    target.mToolBar = null;
    target.btDone = null;
    target.ibMenu = null;
    target.llBarDate = null;
    target.tvDay = null;
  }
}
