package io.edo.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Intents that hand links, files, places, dates and shares to other apps.
 */
public class ExternalApps {

    /**
     * A link without a scheme, such as "www.example.com", is opened as http; other links as they
     * are.
     */
    public static void openWebLink(Context context, String link) {
        String url = Strings.validateWebLink(link);
        openURL(context, url != null ? url : link);
    }

    public static void openURL(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Offers the local file to the apps that view this MIME type. Returns false when there is
     * none.
     */
    public static boolean openFile(Activity activity, String mime, String filePath) {
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(EFileProvider.fromFile(new File(filePath)), mime)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    public static void openMapsByAddress(Context context, String address) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(address))));
    }

    /**
     * The device calendar's event with this id.
     */
    public static void openCalendarByEventId(Context context, long eventId) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId)));
    }

    /**
     * The calendar app at the day of this time in milliseconds.
     */
    public static void openCalendarDate(Context context, long timeInMillis) {
        Uri.Builder uri = CalendarContract.CONTENT_URI.buildUpon().appendPath("time");
        ContentUris.appendId(uri, timeInMillis);
        context.startActivity(new Intent(Intent.ACTION_VIEW, uri.build()));
    }

    /**
     * A chooser, titled title, of the apps that take plain text.
     */
    public static Intent getSharePlainTextIntent(String text, String title) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        return Intent.createChooser(intent, title);
    }

    public static void sharePlainText(Activity activity, String text, String title) {
        activity.startActivity(getSharePlainTextIntent(text, title));
    }

    public static void share(Activity activity, Uri uri, String text, String mime) {
        share(activity, new ArrayList<>(Collections.singletonList(uri)), Collections.singletonList(mime), text);
    }

    /**
     * Shares the content URIs, read permission granted, and the text when not empty. The type is
     * the MIME type they all share, any type when they differ, and plain text without URIs.
     */
    public static void share(Activity activity, ArrayList<Uri> uris, List<String> mimes, String text) {
        Intent intent = new Intent(uris.size() > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
        if (uris.size() > 1) {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        } else if (uris.size() == 1) {
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        }
        if (Strings.isNotEmpty(text)) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }
        Set<String> types = new HashSet<>(mimes);
        intent.setType(uris.isEmpty() ? "text/plain" : (types.size() == 1 && !types.contains(null) ? mimes.get(0) : "*/*"));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, null));
    }

    /**
     * Offers an e-mail with the HTML body (and its text) to the e-mail apps, in a chooser titled
     * chooserTitle; to may be null.
     */
    public static void sendEmail(Activity activity, String subject, String[] to, String html, String chooserTitle) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("message/rfc822")
                .putExtra(Intent.EXTRA_EMAIL, to)
                .putExtra(Intent.EXTRA_SUBJECT, subject)
                .putExtra(Intent.EXTRA_TEXT, Strings.string2Spanned(html))
                .putExtra(Intent.EXTRA_HTML_TEXT, html);
        activity.startActivity(Intent.createChooser(intent, chooserTitle));
    }
}
