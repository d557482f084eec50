/*
 * Binds TasksFragment's four task input views by their ids onto its fields after the base class's
 * bindings, and clears them again on unbind.
 */
package io.edo.agenda.app.main.content_sections;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.UiThread;

import butterknife.internal.Utils;

import io.edo.agenda.R;

public class TasksFragment_ViewBinding extends ContainerContentsBaseFragment_ViewBinding {
  private TasksFragment target;

  @UiThread
  public TasksFragment_ViewBinding(TasksFragment target, View source) {
    super(target, source);

    this.target = target;

    // Each lookup fails if the id is missing or the view has another type; the quoted field name
    // is used in that error.
    target.taskBoxContainer = Utils.findRequiredViewAsType(source, R.id.ll_task_box_container, "field 'taskBoxContainer'", LinearLayout.class);
    target.llTextInput = Utils.findRequiredViewAsType(source, R.id.ll_chat_footer, "field 'llTextInput'", LinearLayout.class);
    target.editText = Utils.findRequiredViewAsType(source, R.id.et_text, "field 'editText'", EditText.class);
    target.ivPlus = Utils.findRequiredViewAsType(source, R.id.iv_plus, "field 'ivPlus'", ImageView.class);
  }

  @Override
  public void unbind() {
    TasksFragment target = this.target;
    // A second unbind throws, because the first one sets target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.taskBoxContainer = null;
    target.llTextInput = null;
    target.editText = null;
    target.ivPlus = null;

    // This class clears its own fields before the base class clears its bindings.
    super.unbind();
  }
}
