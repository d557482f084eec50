/*
 * Turns content shared from another app into a list of EResource objects and reports it through
 * onResourcesFound, or calls onResourcesNotFound when nothing usable arrives. A subclass supplies
 * its layout through getLayoutRes and calls processExtras, which branches on the Intent action and
 * MIME type. Plain text becomes a link or text resource, and an EXTRA_EMAIL extra becomes a text
 * resource. One or more stream Uris go through a storage permission check and then a UriTask that
 * resolves each Uri into a file resource. Text is handled synchronously, while email and file
 * results arrive later from background work.
 */
package io.edo.edomobile;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;

import com.sydalio.android.Sydalio;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import io.edo.db.EFiles;
import io.edo.db.ELinks;
import io.edo.db.EResource;
import io.edo.db.ETextContents;
import io.edo.utils.FileInfo;
import io.edo.utils.FileUtils;
import io.edo.utils.Lists;
import io.edo.utils.Strings;
import io.edo.utils.ThreadQueue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Base Activity to extend if you want to receive data from another application.
 *
 * {public abstract void onResourcesFound(List<EResource> contents)}
 * is called to return data .
 *
 * {public abstract void onResourcesNotFound()}
 * is called if there is an error.
 *
 */
public abstract class DataImportBaseActivity extends BaseActivity {

    /**
     * Shared by all instances; UriTask runs here instead of on AsyncTask's default serial
     * executor, so several imports can resolve at the same time.
     */
    private static Executor EXECUTOR = Executors.newFixedThreadPool(100);


    // LIFECYCLE
    // *********************************************************************************************

    /*
     * life cycle
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // layout
        setContentView(getLayoutRes());

    }

    /**
     * Read from onCreate to set the content view, so it must return a valid layout before any
     * other setup runs.
     */
    @LayoutRes public abstract int getLayoutRes();


    // process extras
    // *********************************************************************************************

    /**
     * Call processExtras() in your Activity to process data receive from other apps
     */
    public void processExtras() {
        if (getIntent() == null) {
            onResourcesNotFound();
            return;
        }

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // ACTION_SEND with type text/plain goes to processText even if it also carries
        // EXTRA_EMAIL; any other typed ACTION_SEND goes to processEmail when EXTRA_EMAIL is
        // present, else to processFile. ACTION_SEND_MULTIPLE needs a non-null type, and every
        // other action, or ACTION_SEND without a type, reports not found.
        if (Intent.ACTION_SEND.equals(action)) {
            if (type != null) {
                if ("text/plain".equals(type)) {
                    processText(intent);
                } else if(intent.hasExtra(Intent.EXTRA_EMAIL)) {
                    processEmail(intent);
                } else {
                    processFile(intent);
                }
            } else {
                onResourcesNotFound();
            }
        }
        else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            processFiles(intent);
        }
        else {
            onResourcesNotFound();
        }

    }



    void processText(Intent intent) {

        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);

        // Shared text takes precedence over an attached stream; a text/plain share carrying only
        // EXTRA_STREAM is handled as a file.
        if (text != null) {
            processPlainText(subject, text);
        }
        else {
            // check if there is a file extra
            if(intent.hasExtra(Intent.EXTRA_STREAM)) {
                processFile(intent);
            }
            else {
                onResourcesNotFound();
            }
        }
    }


    void processPlainText(String subject, String text) {

        ArrayList<EResource> content = new ArrayList<>();

        // Null or empty text reports not found, though processText only passes non-null text here.
        if (Strings.isNotEmpty(text)) {

            // A text that is itself a web URL becomes a single link resource with no extra text.
            if (Strings.isWebUrl(text)) {
                // it's a url
                EResource link = ELinks.create(null, text);
                content.add(link);
                onResourcesFound(content);
            }
            else if (text.length() < 1000) {
                // it may be a text that contains links
                List<String> links = Strings.extractWebUrls(text);
                // Only texts under 1000 characters are scanned for URLs; longer ones become plain
                // text unscanned. When several URLs are found, only the first becomes the link.
                if (Lists.size(links) > 0) {
                    // TODO: for now the behavior is to get only the first link
                    String link = links.get(0);
                    EResource resource = ELinks.create(null, link);
                    // add the text without the link
                    resource.setText(text.replace(link, ""));
                    content.add(resource);
                    onResourcesFound(content);
                } else {
                    // just Text
                    EResource textContents = ETextContents.create(null, text, null, null);
                    content.add(textContents);
                    onResourcesFound(content);
                }
            } else {
                // just Text
                EResource textContents = ETextContents.create(null, text, null, null);
                content.add(textContents);
                onResourcesFound(content);
            }
        } else {
            onResourcesNotFound();
        }
    }


    void processFile(Intent intent) {
        Uri fileUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (fileUri != null) {
            // A single Uri is wrapped in a one-element list so single and multiple shares both go
            // through processUris.
            ArrayList<Uri> data = new ArrayList<Uri>();
            data.add(fileUri);
            // process it
            processUris(c, intent, data);
        } else {
            onResourcesNotFound();
        }
    }



    void processFiles(Intent intent) {
        ArrayList<Uri> fileUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (fileUris != null) {
            processUris(c, intent, fileUris);
        } else {
            onResourcesNotFound();
        }
    }


    /**
     * Resolves shared Uris into file resources off the UI thread while the loading indicator is
     * shown; results are delivered from onPostExecute.
     */
    class UriTask extends AsyncTask<String, String, ArrayList<EResource>> {

        Context context;
        Intent intent;
        ArrayList<Uri> uris;

        public UriTask(Context context, Intent intent, ArrayList<Uri> uris) {
            this.context = context;
            this.intent = intent;
            this.uris = uris;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loading.show(R.string.loading, R.string.loading);
        }

        @Override
        protected ArrayList<EResource> doInBackground(String... strings) {

            ArrayList<EResource> content = new ArrayList<EResource>();

            if (uris != null && uris.size() > 0) {
                for (int i = 0; i < uris.size(); i++) {
                    // First asks for the Uri's file info directly. If that yields null, the
                    // content is copied to a file via createFileFromUri and the info is read from
                    // that path. Uris that still give no info are skipped, so 3 Uris with one
                    // unreadable produce 2 resources.
                    FileInfo fileInfo = FileUtils.getFileInfo(context, uris.get(i));
                    if (fileInfo == null) {
                        String path = FileUtils.createFileFromUri(context, uris.get(i));
                        if (path != null) {
                            fileInfo = FileUtils.getFileInfo(path);
                        }
                    }

                    if (fileInfo != null) {
                        EResource file = EFiles.create(null, fileInfo);
                        content.add(file);
                    }
                }
            }
            return content;
        }

        @Override
        protected void onPostExecute(ArrayList<EResource> eResources) {
            super.onPostExecute(eResources);

            loading.dismiss();

            // An empty result, including one from a null or empty Uri list, reports not found.
            if (Lists.size(eResources) > 0) {
                onResourcesFound(eResources);
            } else {
                onResourcesNotFound();
            }

        }
    }

    /**
     * Storage read and write permissions are requested through Dexter before any file is read.
     */
    void processUris(final Context context, final Intent intent, final ArrayList<Uri> uris) {

        Dexter.withActivity(this)
                .withPermissions(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE )
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        // async task to read the files
                        UriTask task = new UriTask(context, intent, uris);
                        // The report is not inspected here; the task starts once the permission
                        // check completes.
                        task.executeOnExecutor(EXECUTOR);
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        // When a rationale would be shown, the request is cancelled and the import
                        // reports not found instead of prompting.
                        token.cancelPermissionRequest();
                        onResourcesNotFound();
                    }
                }).check();

    }




    void processEmail(final Intent intent) {
        if(intent.hasExtra(Intent.EXTRA_EMAIL)) {
            ThreadQueue.global().async(new Runnable() {
                @Override
                public void run() {

                    // EXTRA_EMAIL may arrive as a String array or a single String. For an array
                    // only the first address is used; an empty array or any other type leaves
                    // email null and reports not found.
                    Object emailObject = intent.getExtras().get(Intent.EXTRA_EMAIL);

                    String email = null;
                    if (emailObject instanceof String[] && ((String[]) emailObject).length > 0) {
                        email = ((String[]) emailObject)[0];
                    }
                    else if (emailObject instanceof  String) {
                        email = (String) emailObject;
                    }

                    if(email!=null) {
                        EResource resource = ETextContents.create(null, email, null, null);
                        // Both outcomes are reported from inside the runnable handed to
                        // ThreadQueue.global(), so implementations receive them on whatever thread
                        // that queue runs it on.
                        onResourcesFound( Lists.newList(resource) );
                    } else {
                        onResourcesNotFound();
                    }
                }
            });
        }
    }

    // process result
    // *********************************************************************************************
    public abstract void onResourcesFound(List<EResource> contents);
    /**
     * Called for a missing Intent, an unsupported action, empty text, a null stream extra, a
     * declined rationale or when no Uri could be read.
     */
    public abstract void onResourcesNotFound();


    @Override protected void attachBaseContext(Context base) {
        super.attachBaseContext(Sydalio.wrap(base));
    }
}
