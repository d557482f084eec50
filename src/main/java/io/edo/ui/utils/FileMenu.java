/*
 * Builds and runs a per-file popup menu. show picks the entries that fit the file's uploaded and
 * stored flags, and each entry calls the public action method of the same name; these methods can
 * also be called directly. Every action first returns quietly if the file is no longer valid, then
 * hands the work to EFileUtils or EResourceUtils. After that it reports the action and file id on
 * the UI thread to the single optional OnCompletedListener.
 */
package io.edo.ui.utils;

import android.view.View;

import io.edo.db.EResource;
import io.edo.edomobile.BaseActivity;
import io.edo.edomobile.R;
import io.edo.ui.dialogs.EdoDialog;
import io.edo.utils.Lists;

import java.util.ArrayList;
import java.util.List;

public class FileMenu {

    BaseActivity activity;
    /**
     * Holds the menu from the latest show call; each call replaces it with a new menu.
     */
    CustomPopupMenu customPopupMenu;

    public enum Actions {info, download, share, openWith, delete, removeFromLocal }

    public interface OnCompletedListener {
        public void onCompleted(Actions action, String fileId);
    }
    /**
     * Only one listener is held. Setting another replaces it, and null turns reporting off.
     */
    OnCompletedListener mOnCompletedListener;

    //<editor-fold desc="Constructors">
    public FileMenu(BaseActivity activity) {
        this.activity = activity;
    }
    //</editor-fold>


    //<editor-fold desc="Public methods">

    public void setCompletedListener(OnCompletedListener onCompletedListener) {
        mOnCompletedListener = onCompletedListener;
    }


    public void show(View anchorView, final EResource file) {
        // Null or invalid files get no menu at all.
        if (file == null || !file.isValid()) return;
        // Entries are added in a fixed order and depend on two flags. Uploaded but not stored
        // gives Info, Download, Share, Delete. Stored but not uploaded gives Info, Share, Open
        // with, Delete. Both give Info, Share, Open with, Delete, Remove from local. Neither gives
        // only Info and Delete.
        List<CustomPopupMenu.Item> items = new ArrayList<>();
        items.add(new CustomPopupMenu.Item(R.string.info, new Runnable() {
            @Override
            public void run() {
                info(file);
            }
        }));
        if (file.isUploaded() && !file.isStored()) {
            items.add(new CustomPopupMenu.Item(R.string.download, new Runnable() {
                @Override
                public void run() {
                    download(file);
                }
            }));
        }
        if (file.isUploaded() || file.isStored()) {
            items.add(new CustomPopupMenu.Item(R.string.share, new Runnable() {
                @Override
                public void run() {
                    share(file);
                }
            }));
        }
        if (file.isStored()) {
            items.add(new CustomPopupMenu.Item(R.string.openWith, new Runnable() {
                @Override
                public void run() {
                    openWith(file);
                }
            }));
        }
        items.add(new CustomPopupMenu.Item(R.string.delete, new Runnable() {
            @Override
            public void run() {
                delete(file);
            }
        }));
        if (file.isStored() && file.isUploaded()) {
            items.add(new CustomPopupMenu.Item(R.string.removeFromLocal, new Runnable() {
                @Override
                public void run() {
                    removeFromLocal(file);
                }
            }));
        }
        customPopupMenu = new CustomPopupMenu();
        customPopupMenu.show(activity, anchorView, items);
    }


    /**
     * The name and info text are read on the calling thread, while the dialog is built and shown
     * on the UI thread. The listener is told as soon as the dialog is shown, not when it is
     * closed.
     */
    public void info(final EResource file) {
        if (!file.isValid()) return;
        final String name = file.getFileName();
        final String info = EFileUtils.getInfo(activity, file);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final EdoDialog dialog = new EdoDialog(activity, true);
                dialog.setTitle(name);
                dialog.setMessage(info);
                dialog.show();
                if (mOnCompletedListener != null) {
                    mOnCompletedListener.onCompleted(Actions.info, file.getId());
                }
            }
        });
    }

    public void download(final EResource file) {
        if (!file.isValid()) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                EFileUtils.downloadAndCheckInternet(activity, Lists.newList(file));
                if (mOnCompletedListener != null) {
                    mOnCompletedListener.onCompleted(Actions.download, file.getId());
                }
            }
        });
    }

    public void share(final EResource file) {
        if (!file.isValid()) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                EResourceUtils.shareTPA(activity, Lists.newList(file), null);
                if (mOnCompletedListener != null) {
                    mOnCompletedListener.onCompleted(Actions.share, file.getId());
                }
            }
        });
    }

    public void openWith(final EResource file) {
        if (!file.isValid()) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                EFileUtils.openTPA(activity, file);
                if (mOnCompletedListener != null) {
                    mOnCompletedListener.onCompleted(Actions.openWith, file.getId());
                }
            }
        });
    }


    /**
     * The id is read before the confirmation dialog call. The listener is then posted without any
     * result from deleteFileDialog, so onCompleted does not tell whether the user confirmed.
     */
    public void delete(EResource resource) {
        if (!resource.isValid()) return;
        final String fileId = resource.getId();
        EFileUtils.deleteFileDialog(activity, resource);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mOnCompletedListener != null) {
                    mOnCompletedListener.onCompleted(Actions.delete, fileId);
                }
            }
        });
    }

    public void removeFromLocal(final EResource resource) {
        if (!resource.isValid()) return;
        final String fileId = resource.getId();
        // Follows the same pattern as delete, passing a one-element list to removeLocalFileDialog.
        EFileUtils.removeLocalFileDialog(activity, Lists.newList(resource));
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mOnCompletedListener != null) {
                    mOnCompletedListener.onCompleted(Actions.removeFromLocal, fileId);
                }
            }
        });
    }


    //</editor-fold>

}
