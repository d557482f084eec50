package io.edo.agenda.ui.adapters.viewholders.editor;

import android.view.View;

import androidx.annotation.Nullable;

import io.edo.agenda.R;
import io.edo.agenda.ui.utils.ContentMenu;
import io.edo.db.EResource;
import io.edo.edomobile.BaseActivity;
import io.edo.ui.utils.Icons;

/**
 * Row for a resource of a kind the editor cannot show. Nothing of the resource is displayed; the
 * row can still be moved, and its delete button removes it.
 */
public class EditorUnknownResourceItemViewHolder extends ContentBaseViewHolder {

    public EditorUnknownResourceItemViewHolder(BaseActivity activity, View itemView) {
        super(activity, itemView);
    }

    @Override
    public void setContent(final EResource parent, final EResource item, @Nullable final EResource ref) {
        if (ibDelete == null) {
            return;
        }

        // For a reference, the delete button only removes the link to the resource, so it shows
        // the unlink icon. Otherwise it deletes the resource and shows the trash icon.
        if (ref != null) {
            ibDelete.setImageDrawable(Icons.unlink(-1, 20));
        } else {
            ibDelete.setImageResource(R.mipmap.ic_option_trash);
        }
        ibDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeButtons();
                if (ref != null) {
                    ContentMenu.removeReference(ref.getId(), item.getId(), null);
                } else {
                    new ContentMenu(mActivity, parent, item).delete(false);
                }
            }
        });
    }
}
