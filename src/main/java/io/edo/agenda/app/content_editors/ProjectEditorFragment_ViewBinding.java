/*
 * Binds ProjectEditorFragment's title-area views. The constructor first lets the parent binding
 * set its fields, then looks up each view in source by id and casts it into the matching fragment
 * field. unbind clears these fields and then the parent's, and it can run only once.
 */
package io.edo.agenda.app.content_editors;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.UiThread;

import butterknife.internal.Utils;

import io.edo.agenda.R;

public class ProjectEditorFragment_ViewBinding extends PageEditorFragment_ViewBinding {
  private ProjectEditorFragment target;

  @UiThread
  public ProjectEditorFragment_ViewBinding(ProjectEditorFragment target, View source) {
    super(target, source);

    this.target = target;

    // Each lookup is required: a missing view or one of a different type fails here, and the
    // quoted field name goes into the error.
    target.llTitleContainer = Utils.findRequiredViewAsType(source, R.id.ll_title_container, "field 'llTitleContainer'", LinearLayout.class);
    target.btClose = Utils.findRequiredViewAsType(source, R.id.bt_close, "field 'btClose'", ImageButton.class);
    target.etName = Utils.findRequiredViewAsType(source, R.id.et_name, "field 'etName'", EditText.class);
    target.btSave = Utils.findRequiredViewAsType(source, R.id.bt_save, "field 'btSave'", Button.class);
    target.colorView = Utils.findRequiredViewAsType(source, R.id.colorView, "field 'colorView'", ImageView.class);
  }

  @Override
  public void unbind() {
    ProjectEditorFragment target = this.target;
    // target is nulled on the first unbind, so any second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.llTitleContainer = null;
    target.btClose = null;
    target.etName = null;
    target.btSave = null;
    target.colorView = null;

    // The parent's fields are cleared last, after this class's own.
    super.unbind();
  }
}
