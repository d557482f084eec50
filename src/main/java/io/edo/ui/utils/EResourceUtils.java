/*
 * Offers share, export and info actions for EResource items. The dialog overload of exportAndShare
 * turns a picked row into a format string and calls the string overload. That overload checks
 * connectivity, shows a loading indicator and calls export, which does the network work on the
 * global ThreadQueue and reports back on that worker thread. The caller then switches to the UI
 * thread to share a file, share text or send an email, or to offer a retry. shareTPA sends a
 * single page, task list, note or project down that path; otherwise it bulk-shares locally stored
 * files plus text built from non-file resources, and first asks about files that have no local
 * copy.
 */
package io.edo.ui.utils;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;

import com.sydalio.android.Sydalio;

import io.edo.api.edo.support.ERequest;
import io.edo.api.edo.support.EResponse;
import io.edo.db.EResource;
import io.edo.edomobile.App;
import io.edo.edomobile.BaseActivity;
import io.edo.edomobile.R;
import io.edo.ui.dialogs.EdoDialog;
import io.edo.ui.dialogs.EdoDialogListView;
import io.edo.utils.EFileProvider;
import io.edo.utils.ExternalApps;
import io.edo.utils.FileInfo;
import io.edo.utils.FileUtils;
import io.edo.utils.Lists;
import io.edo.utils.MSDate;
import io.edo.utils.Strings;
import io.edo.utils.ThreadQueue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class EResourceUtils {

    /**
     * Lets the caller gate the PDF export: it receives a Runnable that starts the export and
     * decides whether and when to run it.
     */
    public interface ExportPDFClickListener {
        void onClick(Runnable onClick);
    }

    /**
     * Row index maps to a format: 0 gives "txt" (plain text share), 1 gives "pdf" through the
     * listener, and any other index gives "html" (email).
     */
    public static void exportAndShare(BaseActivity activity, EResource resource, ExportPDFClickListener exportPDFClickListener) {

        Integer[] items = {R.string.shareAsText, R.string.shareAsPDF, R.string.sendByEmail};

        EdoDialogListView dialog = new EdoDialogListView(activity, items);
        dialog.setTitle(Strings.get(R.string.share));
        dialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long id) {

                switch (i) {
                    case 0:
                        EResourceUtils.exportAndShare(activity, resource, "txt");
                        break;
                    case 1:
                        // With no listener the PDF row does nothing at all.
                        if (exportPDFClickListener != null) {
                            exportPDFClickListener.onClick(new Runnable() {
                                @Override
                                public void run() {
                                    EResourceUtils.exportAndShare(activity, resource, "pdf");
                                }
                            });
                        }
                        break;
                    default:
                        EResourceUtils.exportAndShare(activity, resource, "html");
                        break;
                }
            }
        });
        dialog.show();
    }

    public static void exportAndShare(BaseActivity activity, EResource resource, String format) {

        // When isInternetOffDialog returns true this call ends here; the Runnable handed to it
        // re-enters this method with the same arguments.
        if (EUIUtils.isInternetOffDialog(activity, new Runnable() {
            @Override
            public void run() {
                exportAndShare(activity, resource, format);
            }
        }, null)) return;

        activity.loading.show(R.string.loading, R.string.loading);

        String title = resource.getTitle();

        // "html" is requested from the server as "txt"; the original format is still checked in
        // the callback, so format "html" leads to export(..., "txt"), then content, then sendEmail
        // instead of a plain share.
        export(resource, "html".equals(format) ? "txt" : format, new ExportListener() {
            @Override
            public void onResult(final File file, final String content) {

                // onResult runs on the ThreadQueue worker, so dismissing the loader and starting
                // other apps go through runOnUiThread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.loading.dismiss();
                        if (file != null) {// pdf
                            // A file result only acts when the requested format is "pdf"; the file
                            // goes out as a content Uri from EFileProvider, with its MIME type
                            // taken from the path.
                            if ("pdf".equals(format)) {
                                Uri uri = EFileProvider.fromFile(file);
                                String type = FileInfo.getMime(file.getPath());
                                ExternalApps.share(activity, uri, null, type);
                            }
                        } else if (content != null) { // txt
                            if ("html".equals(format)) {
                                ExternalApps.sendEmail(activity, title, null, content, Strings.get(R.string.sendByEmail));
                            } else {
                                ExternalApps.sharePlainText(activity, content, Strings.get(R.string.share));
                            }
                        } else {
                            // Both values are null when the request failed or a PDF had no file
                            // name; retry re-runs the whole method, including the connectivity
                            // check.
                            EUIUtils.dialogRetry(activity, new Runnable() {
                                @Override
                                public void run() {
                                    exportAndShare(activity, resource, format);
                                }
                            }, null);
                        }
                    }
                });

            }
        });

    }

    /**
     * Gets a file for a successful PDF, content for a successful text request, or two nulls on any
     * failure; it is called on a background thread.
     */
    public interface ExportListener {
        void onResult(File file, String content);
    }

    /**
     * The URL and file name are read on the caller's thread; the download or GET then runs
     * asynchronously, and export returns at once.
     */
    public static void export(EResource resource, String format, ExportListener listener) {

        String url = resource.getExportURL(format);
        String fileName = resource.getFileName();

        ThreadQueue.global().async(
                new Runnable() {
                    @Override
                    public void run() {

                        if ("pdf".equals(format)) {

                            // A PDF needs a name for the downloaded file; an empty name reports
                            // failure without any request.
                            if (Strings.isNotEmpty(fileName)) {

                                // For example, fileName "Report" is saved as "Report.pdf" in the
                                // app's downloads directory.
                                String _fileName = "pdf".equals(format) ? fileName + ".pdf" : fileName + ".txt";

                                String downloadDir = FileUtils.getDownloadsDir(App.getInstance());
                                File file = new File(downloadDir, _fileName);
                                if (ERequest.download(url, null, file, null).isOK()) {
                                    listener.onResult(file, null);
                                } else {
                                    listener.onResult(null, null);
                                }
                            } else {
                                listener.onResult(null, null);
                            }

                        } else {

                            // Any format other than "pdf" is fetched as a response body and passed
                            // on as the content string.
                            EResponse response = ERequest.get(url, null);
                            if (response.isOK()) {
                                listener.onResult(null, response.content);
                            } else {
                                listener.onResult(null, null);
                            }
                        }

                    }
                }
        );
    }

    /*--------------------------------------- share tpa ---------------------------------------*/

    public static void shareTPA(BaseActivity activity, List<EResource> resources, ExportPDFClickListener exportPDFClickListener) {

        // A single page, task list, note or project opens the share-format dialog instead of a
        // bulk share.
        if (Lists.size(resources) == 1) {
            EResource resource = resources.get(0);
            if (resource.isPage() || resource.isTaskList() || resource.isNote() || resource.isProject()) {
                exportAndShare(activity, resource, exportPDFClickListener);
                return;
            }
        }

        // uris and mimes are parallel lists: the same index refers to the same file in both.
        ArrayList<Uri> uris = new ArrayList<>();
        ArrayList<String> mimes = new ArrayList<>();

        String shareText = "";

        ArrayList<EResource> filesNotReady = new ArrayList<>();

        // With null or empty input nothing is collected, and the final else branch still calls
        // ExternalApps.share with empty lists.
        if (resources != null && resources.size() > 0) {

            for (EResource resource : resources) {

                if (resource.isFile()) {

                    // Only files with a local copy can be shared by Uri; the others are set aside
                    // so the user can download them.
                    if (resource.isStored()) {

                        Uri uri = EFileProvider.fromFile(new File(resource.getLocalUri()));
                        uris.add(uri);
                        mimes.add(resource.getMimeType());
                    } else {
                        filesNotReady.add(resource);
                    }
                } else { // task list , project, note

                    // A non-file resource adds its name and a blank line, then each child's share
                    // string, then its own share string, all joined by Strings.addLine.
                    if (Strings.isNotBlank(resource.getName())) {
                        shareText = Strings.addLine(shareText, resource.getName() + "\n\n");
                    }

                    if (Lists.size(resource.getContents()) > 0) {
                        for (EResource item : resource.getContents()) {
                            shareText = Strings.addLine(shareText, item.toShareString());
                        }
                    }

                    shareText = Strings.addLine(shareText, resource.toShareString());
                }
            }
        }

        final String finalShareText = shareText;

        // Decides whether the dialog below can still share the ready items once the missing files
        // are skipped.
        final boolean canShare = uris.size() > 0 || Strings.isNotEmpty(finalShareText);

        if (filesNotReady.size() > 0) {

            final EdoDialog dialog = new EdoDialog(activity, false);

            String filesNames = "";
            for (EResource f : filesNotReady) filesNames += f.getFileName() + "\n";

            dialog.setTitle(null);

            // One missing file gets a short message; several get a message followed by their file
            // names, one per line.
            dialog.setMessage(filesNotReady.size() == 1 ?
                    Sydalio.getStringNoDefaultValue(activity.getResources(), R.string.thisFileCantBeShared) :
                    Sydalio.getStringNoDefaultValue(activity.getResources(), R.string.theFollowingFilesCantBeShared) + ": \n\n" + filesNames);

            dialog.setPositiveButtonText(R.string.download);

            dialog.setOnPositiveClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                    EFileUtils.downloadAndCheckInternet(activity, filesNotReady);
                }
            });

            // The negative button reads "continue" and shares the ready items when there are any;
            // otherwise it reads "cancel" and only closes the dialog.
            dialog.setNegativeButtonText(canShare ? R.string.continue_ : R.string.cancel);
            dialog.setOnNegativeClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                    if (canShare)
                        ExternalApps.share(activity, uris, mimes, finalShareText);
                }
            });

            dialog.show();

        } else {
            ExternalApps.share(activity, uris, mimes, finalShareText);
        }

    }

    /*--------------------------------------- Alarms text ---------------------------------------*/

    public static String getAlarmsText(Context context, List<EResource> resourceList, boolean shortNotification) {

        // Resources with no advance value are skipped, so the list may be shorter than the input
        // or empty.
        ArrayList<Long> advanceList = new ArrayList<>();

        for (EResource resource : resourceList) {
            if (resource.getAdvance() != null) {
                advanceList.add(resource.getAdvance());
            }
        }

        return DateUIUtils.getAdvanceText(context, advanceList, shortNotification);
    }

    /*--------------------------------------- infoDialog ---------------------------------------*/

    public static String getInfo(Context context, EResource resource) {
        // A null or invalid resource gives an empty string; otherwise the creation date and the
        // modification date each follow a label, with a blank line between them.
        String info = "";

        if (resource != null && resource.isValid()) {
            info = Sydalio.getStringNoDefaultValue(context, R.string.creationDate) + ":\n" + new MSDate(resource.getcDate().longValue()).toString(true) + "\n\n";
            info += Sydalio.getStringNoDefaultValue(context, R.string.modificationDate) + ":\n" + new MSDate(resource.getmDate().longValue()).toString(true);
        }

        return info;
    }

    /**
     * The resource must not be null, since isValid is called on it directly; an invalid one shows
     * nothing. The text is built on the calling thread and the dialog is shown on the UI thread,
     * so a background caller is allowed.
     */
    public static void infoDialog(final Activity activity, final EResource resource) {
        if (resource.isValid()) {
            final String name = resource.getTitle();
            final String info = getInfo(activity, resource);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    EdoDialog dialog = new EdoDialog(activity, true);
                    dialog.setTitle(name);
                    dialog.setMessage(info);
                    dialog.show();
                }
            });
        }
    }
}
