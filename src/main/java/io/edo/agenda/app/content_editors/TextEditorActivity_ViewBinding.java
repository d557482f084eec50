/*
 * Binds the text editor's toolbar after the superclass has bound its own views, and clears that
 * field again in unbind.
 */
package io.edo.agenda.app.content_editors;

import android.view.View;

import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;

import butterknife.internal.Utils;

import io.edo.agenda.R;

public class TextEditorActivity_ViewBinding extends ContentEditorActivity_ViewBinding {
    private TextEditorActivity target;

    @UiThread
    public TextEditorActivity_ViewBinding(TextEditorActivity target) {
        // For an activity, the views are found under the window's decor view.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public TextEditorActivity_ViewBinding(TextEditorActivity target, View source) {
        super(target, source);

        this.target = target;

        target.mToolBar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolBar'", Toolbar.class);
    }

    @Override
    public void unbind() {
        TextEditorActivity target = this.target;

        // A second call to unbind throws, because target is already null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        this.target = null;

        target.mToolBar = null;

        super.unbind();

    }
}
