/*
 * Placeholder row for content that cannot be shown as an editor item. It keeps the base views
 * found by the constructor and binds nothing.
 */
package io.edo.agenda.ui.adapters.viewholders.editor;

import android.view.View;

import androidx.annotation.Nullable;

import io.edo.db.EResource;
import io.edo.edomobile.BaseActivity;

public class EditorInvalidObjectItemViewHolder extends ContentBaseViewHolder {

    public EditorInvalidObjectItemViewHolder(BaseActivity activity, View itemView) {
        super(activity, itemView);

    }

    @Override
    public void setContent(EResource parent, EResource item, @Nullable EResource ref) {
        //Do nothing
    }


}
