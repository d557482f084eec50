/*
 * Base for gallery pages that each show one file: onCreate reads the file id from the arguments,
 * loads the resource, and registers for transfer progress on that id. onCreateView wraps the
 * page's root view in a progress holder so onProgress can show state on it. The fragment lifecycle
 * runs onCreate before onCreateView, so subclasses can use file there, and onDestroy removes the
 * listener under the key onCreate used.
 */
package io.edo.edomobile.gallery;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import io.edo.db.EResource;
import io.edo.db.EResourceDAO;
import io.edo.edomobile.BaseFragment;
import io.edo.ui.adapters.viewholders.ProgressViewHolderBase;
import io.edo.ui.utils.Transfers;

public abstract class FilePageBaseFragment extends BaseFragment implements Transfers.TransferListener {

    public static final String EXTRA_SELECTED_FILE_ID = "SELECTED_FILE_ID";

    public EResource file;
    public String fileId;

    ProgressViewHolderBase selectionVH;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            fileId = getArguments().getString(EXTRA_SELECTED_FILE_ID);
        } else fileId = null;

        if (fileId != null) {
            file = new EResourceDAO().find(getDB(), fileId);
            // The key is "FVBVC" plus the id, so each page has its own entry and onDestroy can
            // remove exactly that one.
            Transfers.addTransferListener("FVBVC" + fileId, this);
        }
    }

    @Override
    public View onCreateView(final View view,@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The holder wraps the whole page root, so showProgress acts on the page itself.
        selectionVH = new ProgressViewHolderBase(view) {
            @Override
            public View getSwipeableContainerView() {
                return null;
            }
        };
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Transfers.removeTransferListener("FVBVC" + fileId);
    }

    @Override
    public void onProgress(final String fileId, final Transfers.Info info) {
        c.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Events for any other file are ignored.
                if (fileId.equals(FilePageBaseFragment.this.fileId))
                    selectionVH.showProgress(info);
            }
        });

    }
}
