/*
 * Builds a diagnostic backup of the local database and helps the user email it to support. After a
 * warning dialog and a storage-permission check, a background database transaction writes the
 * current user's email, id, device id and the JSON of every resource into one text file in the
 * downloads directory, updating a progress bar as it goes. sendRecoveryFile then shows an
 * instructions dialog and opens a chooser with a send intent that carries the file as an
 * attachment, a preset recipient, a subject and the caller's body text.
 */
package io.edo.ui.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;


import io.edo.db.EResource;
import io.edo.db.EResourceDAO;
import io.edo.db.support.CurrentUser;
import io.edo.db.support.DBManager;
import io.edo.edomobile.BaseActivity;
import io.edo.ui.dialogs.EdoDialog;
import io.edo.utils.AndroidOS;
import io.edo.utils.EFileProvider;
import io.edo.utils.FileUtils;
import io.realm.Realm;

import java.io.File;
import java.util.List;

public class ERecoveryUtils {
    public static final String HIDDEN_PHRASE = "eabkp";
    // Backup Database
    public static void backupDBAndSendViaMail(final BaseActivity activityContext, final String emailBodyText) {
        // The flow begins only once the user confirms this warning.
        final EdoDialog dialog = new EdoDialog(activityContext, false);
        dialog.setTitle("WARNING");
        dialog.setMessage(
                "This procedure creates a backup file that helps solve problems with the app.\n\n" +
                        "This file must be sent to support@vendor.example.\n\n" +
                        "Make sure you have a good internet connection.");
        dialog.setPositiveButtonText("OK");

        dialog.setOnPositiveClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onPermissionsChecked builds the backup without reading the report, and when a
                // rationale would be shown the request is cancelled instead.
                MultiplePermissionsListener permissionlistener = new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        activityContext.loading.show("Wait", "Creating backup file...");
                        // The export runs in a DBManager.async transaction, so every UI change
                        // from inside it goes through runOnUiThread.
                        DBManager.async(new DBManager.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                EResourceDAO dao = new EResourceDAO();
                                // Every resource row is exported, and the count also appears in
                                // the section header.
                                List<EResource> resources = dao.query(realm).findAll();
                                int count = resources.size();
                                String recovery = "";
                                recovery += "***********\nUser: \n\n" + CurrentUser.getEmailAddress() + "\n\n***********\n\n";
                                recovery += "***********\nId: \n\n" + CurrentUser.getId() + "\n\n***********\n\n";
                                recovery += "***********\nDevice ID: \n\n" + AndroidOS.getDeviceId(activityContext) + "\n\n***********\n\n";

                                recovery += "***********\nResources (" + count + "): \n\n";
                                if (count > 0) {
                                    int perc = 0;
                                    for (int i = 0; i < count; i++) {
                                        EResource resource = resources.get(i);
                                        // A resource whose toJson throws is skipped after its
                                        // stack trace is printed, so one bad record does not stop
                                        // the export.
                                        try {
                                            recovery += "\n" + resource.toJson();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        // Progress is i out of count as a whole percent, posted
                                        // only when it changes: with 200 resources, i=1 gives 0
                                        // and is not posted, and i=2 gives 1. It tops out at 99
                                        // because i never reaches count.
                                        int currentPerc = (int) ((i / ((float) count)) * 100);
                                        if (currentPerc != perc) {
                                            final int p = currentPerc;
                                            activityContext.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    activityContext.loading.setBarProgress(p);
                                                }
                                            });
                                            perc = currentPerc;
                                        }
                                    }
                                }

                                // The backup is written to a fixed file name in the downloads
                                // directory, so each run replaces the previous file at that path.
                                String recoveryFilePath = new File(FileUtils.getDownloadsDir(activityContext), "ABKP.ei").getPath();
                                File recoveryFile = FileUtils.saveStringToFile(recoveryFilePath, recovery);

                                // Setting progress to -1 resets the bar before the loading
                                // indicator is dismissed.
                                activityContext.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        activityContext.loading.setBarProgress(-1);
                                        activityContext.loading.dismiss();
                                    }
                                });

                                // Called from the background transaction; sendRecoveryFile posts
                                // its own dialog to the UI thread.
                                sendRecoveryFile(activityContext, recoveryFile, emailBodyText);
                            }
                        });
                    }
                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        token.cancelPermissionRequest();
                    }
                };

                // Asks for write access to external storage, which the backup file in the
                // downloads directory needs, and the listener above runs once the check is done.
                Dexter.withActivity(activityContext)
                        .withPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .withListener(permissionlistener)
                        .check();
            }
        });
        dialog.show();
    }

    /**
     * Returns true when the file exists and the instructions dialog has been scheduled, and false
     * after scheduling an error toast when the file is null or missing.
     */
    public static boolean sendRecoveryFile(final Activity activity, final File recoveryFile, final String emailBodyText) {
        if(recoveryFile != null && recoveryFile.exists()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final EdoDialog dialog = new EdoDialog(activity, true);
                    dialog.setTitle("BEFORE PRESS OK");
                    dialog.setMessage(
                            "In the next screen select a mail client (GMAIL recommended)\n\n" +
                            "Send the attachment to \"support@vendor.example\" " +
                            "(this recipient should already be entered so you can simply click \"Send\")" +
                            "\n\n" +
                            "Do not change the content of the email or remove attachments.");
                    dialog.setOnPositiveClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                            // The file's existence is checked again when OK is pressed, because it
                            // may have been removed while the dialog was open.
                            final File files = new File(recoveryFile.getPath());
                            final Uri attachment;
                            if(files.exists()) {
                                // The wildcard MIME type lets any app that handles send intents
                                // appear in the chooser, and the attachment URI comes from
                                // EFileProvider.
                                emailIntent.setType("*/*");
                                attachment = EFileProvider.fromFile(recoveryFile);
                                emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, attachment);
                                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});
                                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "APP DB EXPORT");
                                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, (emailBodyText != null ? emailBodyText : "") + "\n\nCheck the attached file...");
                                activity.startActivity(Intent.createChooser(emailIntent, "Select the email client and send to support@vendor.example"));
                            }
                        }
                    });
                    dialog.show();
                }
            });
            return true;
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toasts.show("ERROR: CAN'T FIND RECOVERY FILE", Toasts.Duration.LONG);
                }
            });
        }
        return false;
    }

}
