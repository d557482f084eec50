/*
 * Presents stored file resources to the user and acts on them: opening in the gallery or in
 * another app, a file-type chooser, an app-store search, a text summary of file details, starting
 * downloads, and confirmation dialogs that delete resources or free their local copies. Each
 * dialog is built on the UI thread. The delete and remove-local flows gather ids and local paths
 * first, then hand them to a DBManager.async transaction that updates the database, deletes the
 * files and shows a toast. openTPA falls back to openFileAs, and openFileAs can in turn call
 * downloadApp when the user picks the download entry.
 */
package io.edo.ui.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.sydalio.android.Sydalio;

import io.edo.db.EFileDAO;
import io.edo.db.EFiles;
import io.edo.db.EResource;
import io.edo.db.EResourceDAO;
import io.edo.db.support.DBManager;
import io.edo.edomobile.BaseActivity;
import io.edo.edomobile.R;
import io.edo.edomobile.TransferService;
import io.edo.edomobile.gallery.GalleryActivity;
import io.edo.ui.dialogs.EdoDialog;
import io.edo.ui.dialogs.EdoDialogCheckBox;
import io.edo.ui.dialogs.EdoDialogListView;
import io.edo.utils.EFileProvider;
import io.edo.utils.ExternalApps;
import io.edo.utils.FileInfo;
import io.edo.utils.FileUtils;
import io.edo.utils.Lists;
import io.edo.utils.MSDate;
import io.edo.utils.Strings;
import io.realm.Realm;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class EFileUtils {

    /**
     * Whatever type EFiles reports, the resource id and the desired local URI are passed to
     * GalleryActivity.start.
     */
    public static void open(Context context, View view, EResource resource, String desiredLocalUri) {
        String type = EFiles.getType(resource);
        if("image".equals(type)) {
            GalleryActivity.start(context, view, resource.getId(), desiredLocalUri);
        } else {
            GalleryActivity.start(context, view, resource.getId(), desiredLocalUri);
        }
    }

    // to open through a Third Party App
    public static boolean openTPA(Activity activity, EResource resource) {
        // Returns true whenever the resource is stored, even if the external app could not open it
        // and the type chooser was shown. Returns false for a resource that is not stored, without
        // opening anything.
        String mime = resource.getMimeType();
        if(resource.isStored()) {
            // open local
            boolean localOpened = ExternalApps.openFile(activity, mime, resource.getLocalUri());
            // If no installed app accepted the file under its own MIME type, the user is asked to
            // choose a type to open it as.
            if (!localOpened)
            {
                openFileAs(activity, resource);
            }
        } else {
            resource.getWebLink();
            return false;
        }
        return true;
    }

    /**
     * Does nothing unless the resource is stored, and shows no dialog if the file at its local URI
     * no longer exists on disk.
     */
    public static void openFileAs(final Activity activity, final EResource efile) {
        if(!efile.isStored()) {
            return;
        }
        // Dialogs must be created and shown on the UI thread, and callers may be on a background
        // thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final File file = new File(efile.getLocalUri());
                if(file.exists()) {
                    // The labels and values are two parallel arrays read by the same position, so
                    // the item the user taps maps to the MIME type at that index.
                    final String[] openAsList = Sydalio.getStringArray(activity.getResources(), R.array.openAsList);
                    final String[] openAsListValues = Sydalio.getStringArray(activity.getResources(), R.array.openAsListValues);
                    final EdoDialogListView dialog = new EdoDialogListView(activity, openAsList);
                    dialog.setTitle(R.string.openAs);
                    dialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                            // The "downloadApp" value is handled as a command rather than a MIME
                            // type: it opens an app-store search with no extra prompt.
                            if (!openAsListValues[position].equalsIgnoreCase("downloadApp")) {
                                Intent filei = new Intent(Intent.ACTION_VIEW);
                                // The URI comes from EFileProvider, so the receiving app needs
                                // this read grant to open it.
                                filei.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                filei.setDataAndType(EFileProvider.fromFile(file), openAsListValues[position]);
                                filei.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                try {
                                    activity.startActivity(filei);
                                } catch (ActivityNotFoundException e) {
                                    // no app can handle the chosen type
                                }
                            } else {
                                EFileUtils.downloadApp(activity, efile, false);
                            }
                            // The chooser closes after any choice, including one where no app
                            // could handle the chosen type.
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
            }
        });

    }



    /**
     * When show is true the user confirms in a dialog before the store opens, and when false the
     * store search starts at once.
     */
    public static void downloadApp(final Activity activity, final EResource file, final boolean show) {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                String type = (file.getExtension()!=null)?file.getExtension():file.getType();
                final Intent intentDownloadApp = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://search?q=" + type));
                if (show) {
                    final EdoDialog dialog = new EdoDialog(activity, false);
                    dialog.setTitle(file.getName());
                    dialog.setMessage(R.string.noAppCanOpenThisTypeOfFile);
                    dialog.setPositiveButtonText(R.string.downloadApp);
                    dialog.setOnPositiveClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            activity.startActivity(intentDownloadApp);
                            dialog.cancel();
                        }
                    });
                    dialog.setNegativeButtonText(R.string.cancel);
                    dialog.setOnNegativeClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.cancel();
                        }
                    });
                    dialog.show();
                } else {
                    activity.startActivity(intentDownloadApp);
                }

            }
        });
    }

    /**
     * Returns an empty string for a null or invalid resource. Otherwise it builds
     * newline-separated "label: value" lines for type, size, creation and modification dates,
     * raster image size, and ends with the storage location.
     */
    public static String getInfo(Context context, EResource resource) {
        String info = "";
        if(resource != null) {
            if(resource.isValid()) {
                String extension = "";
                // The extension is upper-cased for display, so "pdf" shows as "PDF", and it stays
                // empty when the resource has none.
                if(resource.getExtension() != null) {
                    extension = resource.getExtension().toUpperCase();
                }
                // With a display type the line reads like "Type: Document PDF"; without one only
                // the extension follows the label.
                String tkey = EFiles.getTypeForTextView(resource);
                if(tkey != null) {
                    info = info + Sydalio.getStringNoDefaultValue(context, R.string.type)+": "+tkey + " "+ extension + "\n";
                } else {
                    info = info + Sydalio.getStringNoDefaultValue(context, R.string.type)+": " + extension + "\n";
                }
                info = info + Sydalio.getStringNoDefaultValue(context, R.string.size)+": " + FileInfo.humanReadableByteCount(resource.getSize()) + "\n";
                info = info + Sydalio.getStringNoDefaultValue(context, R.string.creationDate)+": " + new MSDate(resource.getcDate()).toString(true) + "\n";
                info = info + Sydalio.getStringNoDefaultValue(context, R.string.modificationDate)+": " + new MSDate(resource.getmDate()).toString(true) + "\n";
                // Pixel dimensions are added only for raster images, e.g. "Image size: 1920x1080".
                if(EFiles.isImageRaster(resource)) {
                    info = info + Sydalio.getStringNoDefaultValue(context, R.string.imageSize)+": "+resource.getImgWidth()+"x"+resource.getImgHeight() + "\n";
                }
                // A local copy takes precedence over the cloud label, and a resource that is
                // neither stored nor uploaded gets no storage line.
                if(resource.isStored()) {
                    info = info + Sydalio.getStringNoDefaultValue(context, R.string.storedInLocalStorage);
                } else {
                    if(resource.isUploaded()) {
                        info = info + Sydalio.getStringNoDefaultValue(context, R.string.storedInCloud);
                    }
                }
            }
        }
        return info;
    }

    /**
     * Checks for external storage and connectivity before downloading the whole list.
     */
    public static void downloadAndCheckInternet(final Activity activity, final List<EResource> files) {
        // With no external cache directory there is nowhere to put downloads, so only a toast is
        // shown.
        if(FileUtils.getExternalCacheDir(activity)==null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(activity, R.string.noExternalMemoryfound, Toast.LENGTH_LONG).show();
                }
            });
            return;
        }
        // The retry action re-enters this method, so the storage and connection checks both run
        // again before any download starts.
        Runnable onInternetOffAction = new Runnable() {
            @Override
            public void run() {
                downloadAndCheckInternet(activity, files);
            }
        };
        // Downloads start only when this reports the connection is not off; otherwise the offline
        // dialog from EUIUtils handles the retry.
        boolean internetOff = EUIUtils.isInternetOffDialog(activity, onInternetOffAction, null);
        if (!internetOff) {
            download(files);
        }
    }

    /**
     * Queues one transfer per resource, in list order.
     */
    public static void download(List<EResource> files) {
        for(EResource file : files) {
            download(file);
        }
    }

    /**
     * Only the resource id is handed to TransferService, which performs the download.
     */
    public static void download(EResource resource) {
        TransferService.startDownload(resource.getId());
    }



    /**
     * Wraps the single resource in a one-element list so the shared multi-file dialog is reused.
     */
    public static void deleteFileDialog(final BaseActivity activityContext, final EResource file) {
        List<EResource> files = new ArrayList<>(); files.add(file);
        deleteFilesDialog(activityContext, files);
    }

    /**
     * Confirms deletion, then removes every listed resource from the database and, if the user
     * ticks the option, also deletes the local copies.
     */
    public static void deleteFilesDialog(final BaseActivity activityContext, final List<EResource> fileList) {
        // An empty list returns at once and no dialog is shown.
        if(Lists.size(fileList) <= 0)
            return;
        String title = "";
        if(fileList.size() == 1) {
            title = Sydalio.getStringNoDefaultValue(activityContext.getResources(), R.string.doYouWantToDelete)+" "+fileList.get(0).getName()+"?";
        } else {
            // One file is named in the question, while several are summarised by their count.
            title = Strings.get(R.string.doYouWantToDeleteFiles, fileList.size());
        }
        final ArrayList<String> fileIds = new ArrayList<String>();
        final ArrayList<String> filePaths = new ArrayList<String>();
        // Every id is deleted, but only stored resources contribute a local path to remove.
        for (EResource f : fileList) {
            fileIds.add(f.getId());
            if (f.isStored()) {
                filePaths.add(f.getLocalUri());
            }
        }
        String[] checkboxText = new String[0];
        boolean[] checkboxDefaultStates = new boolean[0];
        // The remove-from-local checkbox appears only when at least one file has a local copy, so
        // the dialog can have no checkboxes at all.
        if(filePaths.size() > 0) {
            checkboxText = new String[]{Sydalio.getStringNoDefaultValue(activityContext.getResources(), R.string.removeFromLocal)};
            checkboxDefaultStates = new boolean[]{false};
        }
        final EdoDialogCheckBox dialog = new EdoDialogCheckBox(activityContext, checkboxText, checkboxDefaultStates);
        dialog.setTitle(title);
        dialog.setPositiveButtonText(R.string.ok);
        dialog.setOnPositiveClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean[] states = dialog.getCheckedItems();
                // With no checkbox the states array is empty and local files are kept.
                boolean removeFromLocal = states.length > 0 ? states[0] : false;
                activityContext.loading.show(R.string.loading, R.string.removingFile);
                final boolean finalRemoveFromLocal = removeFromLocal;
                // The deletion runs inside an asynchronous database transaction, and the ids and
                // paths were copied into final lists beforehand so the callback does not depend on
                // the resource objects.
                DBManager.async(new DBManager.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        EResourceDAO dao = new EResourceDAO();
                        for (String id : fileIds) {
                            dao.delete(realm, id);
                        }
                        // The toast picks the singular or plural message from the number of local
                        // paths, e.g. one path gives the single-file message.
                        if (finalRemoveFromLocal) {
                            for (String f : filePaths) {
                                FileUtils.removeFile(f);
                            }
                            activityContext.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(activityContext, filePaths.size() == 1 ? R.string.fileRemovedFromLocal : R.string.filesRemovedFromLocal, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                        activityContext.loading.dismiss();
                    }
                });
                dialog.dismiss();
            }
        });
        dialog.setNegativeButtonText(R.string.cancel);
        dialog.setOnNegativeClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Offers to delete the local copies of the given resources while keeping their database
     * records, clearing the stored local URI for each one.
     */
    public static void removeLocalFileDialog(final BaseActivity activityContext, final List<EResource> fileList) {
        if(fileList != null && fileList.size() > 0) {
            final ArrayList<String> fileIds = new ArrayList<String>();
            final ArrayList<String> filePaths = new ArrayList<String>();
            String storedName = null;
            // storedName ends up as the name of the last stored resource, which is only used when
            // exactly one file is stored.
            for(EResource f : fileList) {
                fileIds.add(f.getId());
                if(f.isStored()) {
                    filePaths.add(f.getLocalUri());
                    storedName = f.getName();
                }
            }
            // With no local copies there is nothing to remove, so no dialog is shown.
            if(filePaths.size() == 0) {
                return;
            }
            String msg = "";
            if(filePaths.size() == 1) {
                msg = Strings.get(R.string.doYouWantToRemoveLocalFile, storedName);
            } else {
                msg = Sydalio.getStringNoDefaultValue(activityContext.getResources(), R.string.doYouWantToRemoveLocalFiles, filePaths.size());
            }
            final EdoDialog dialog = new EdoDialog(activityContext, false);
            dialog.setTitle(null);
            dialog.setMessage(msg);
            dialog.setOnPositiveClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activityContext.loading.show(R.string.loading, R.string.removingFile);
                    DBManager.async(new DBManager.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            EFileDAO dao = new EFileDAO();
                            for (String id : fileIds) {
                                // The local URI is cleared for every id in the list, including
                                // resources that had no local copy.
                                dao.updateLocalUri(realm, id, null);
                            }
                            // The success toast is shown only if every file removal reports
                            // success; a single failure suppresses it.
                            boolean removedAll = true;
                            for (String f : filePaths) {
                                boolean removed = FileUtils.removeFile(f);
                                if (!removed) {
                                    removedAll = false;
                                }
                            }
                            if (removedAll) {
                                activityContext.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(activityContext, filePaths.size() == 1 ? R.string.fileRemovedFromLocal : R.string.filesRemovedFromLocal, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                            activityContext.loading.dismiss();
                        }
                    });
                }
            });
            dialog.show();
        }
    }

}
