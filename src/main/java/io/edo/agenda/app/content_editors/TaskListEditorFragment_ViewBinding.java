/*
 * Binds the task list editor's views after the superclass has bound its own, and clears them again
 * in unbind. The two classes form a pair: construction sets each field, and unbind sets each one
 * back to null before calling the superclass.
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
import io.edo.agenda.app.main.content_sections.TasksFragment_ViewBinding;

public class TaskListEditorFragment_ViewBinding extends TasksFragment_ViewBinding {
    private TaskListEditorFragment target;

    @UiThread
    public TaskListEditorFragment_ViewBinding(TaskListEditorFragment target, View source) {
        // The superclass binding runs first, so the views bound by TasksFragment are set before
        // this fragment's own views.
        super(target, source);

        this.target = target;

        // findRequiredViewAsType fails straight away if a required id is missing from the layout
        // or has the wrong view type.
        target.llToolbar = Utils.findRequiredViewAsType(source, R.id.ll_toolbar, "field 'llToolbar'", LinearLayout.class);
        target.llBackground = Utils.findRequiredViewAsType(source, R.id.ll_background, "field 'llBackground'", LinearLayout.class);
        target.colorView = Utils.findRequiredViewAsType(source, R.id.colorView, "field 'colorView'", ImageView.class);
        target.btClose = Utils.findRequiredViewAsType(source, R.id.bt_close, "field 'btClose'", ImageButton.class);
        target.llTitleContainer = Utils.findRequiredViewAsType(source, R.id.ll_title_container, "field 'llTitleContainer'", LinearLayout.class);
        target.etName = Utils.findRequiredViewAsType(source, R.id.et_name, "field 'etName'", EditText.class);
        target.btSave = Utils.findRequiredViewAsType(source, R.id.bt_save, "field 'btSave'", Button.class);
        target.ibMenu = Utils.findRequiredViewAsType(source, R.id.iv_menu_button, "field 'ibMenu'", ImageButton.class);
    }

    @Override
    public void unbind() {
        TaskListEditorFragment target = this.target;

        // A second call to unbind throws, because target was set to null by the first call.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        this.target = null;

        target.llToolbar = null;
        target.llBackground = null;
        target.colorView = null;
        target.btClose = null;
        target.llTitleContainer = null;
        target.etName = null;
        target.btSave = null;
        target.ibMenu = null;

        super.unbind();

    }
}
