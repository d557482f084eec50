package io.edo.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import org.apache.commons.io.FilenameUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A picked or local file (path, size, pixel size, view type, analysis to ask for) and the file
 * type tables: extension to MIME type, and MIME type to view type. View types are "image",
 * "video", "audio", "pdf", "contact", "text", "document", "spreadsheet", "presentation",
 * "archive", "google" (Google Docs editors files) and "unknown".
 */
public class FileInfo {

    /** Rows of extension, MIME type and view type. */
    private static final String[][] FILE_TYPES = {
            {"jpg", "image/jpeg", "image"}, {"jpeg", "image/jpeg", "image"}, {"png", "image/png", "image"},
            {"gif", "image/gif", "image"}, {"bmp", "image/bmp", "image"}, {"webp", "image/webp", "image"},
            {"heic", "image/heic", "image"},
            {"mp4", "video/mp4", "video"}, {"3gp", "video/3gpp", "video"}, {"mkv", "video/x-matroska", "video"},
            {"webm", "video/webm", "video"}, {"mov", "video/quicktime", "video"},
            {"mp3", "audio/mpeg", "audio"}, {"m4a", "audio/mp4", "audio"}, {"aac", "audio/aac", "audio"},
            {"wav", "audio/x-wav", "audio"}, {"ogg", "audio/ogg", "audio"}, {"amr", "audio/amr", "audio"},
            {"pdf", "application/pdf", "pdf"},
            {"vcf", "text/x-vcard", "contact"}, {"vcard", "text/vcard", "contact"},
            {"txt", "text/plain", "text"},
            {"doc", "application/msword", "document"},
            {"docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document", "document"},
            {"odt", "application/vnd.oasis.opendocument.text", "document"},
            {"xls", "application/vnd.ms-excel", "spreadsheet"},
            {"xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "spreadsheet"},
            {"ods", "application/vnd.oasis.opendocument.spreadsheet", "spreadsheet"},
            {"ppt", "application/vnd.ms-powerpoint", "presentation"},
            {"pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation", "presentation"},
            {"odp", "application/vnd.oasis.opendocument.presentation", "presentation"},
            {"zip", "application/zip", "archive"}, {"rar", "application/x-rar-compressed", "archive"},
            {"gdoc", "application/vnd.google-apps.document", "google"},
            {"gsheet", "application/vnd.google-apps.spreadsheet", "google"},
            {"gslides", "application/vnd.google-apps.presentation", "google"},
    };

    private static final Map<String, String> mimeByExt = new HashMap<>();
    private static final Map<String, String> viewTypeByMime = new HashMap<>();

    public String filePath;
    public Long size;
    public Integer pixelWidth;
    public Integer pixelHeight;
    public String viewType;
    public String analysis;

    public FileInfo(String filePath, long size) {
        this.filePath = filePath;
        this.size = size;
    }

    /**
     * Builds the lookup tables, once. The lookups call it too, so they work before it is called.
     */
    public static synchronized void loadFileTypes() {
        if (mimeByExt.isEmpty()) {
            for (String[] type : FILE_TYPES) {
                mimeByExt.put(type[0], type[1]);
                viewTypeByMime.put(type[1], type[2]);
            }
        }
    }

    /**
     * The MIME type for the extension of a path or file name; null when it has none or an
     * unknown one.
     */
    public static String getMime(String path) {
        return getMimeByExt(FilenameUtils.getExtension(path));
    }

    public static String getViewType(String path) {
        return getViewTypeByExt(FilenameUtils.getExtension(path));
    }

    /**
     * "unknown" for a null or unknown extension.
     */
    public static String getViewTypeByExt(String ext) {
        return getViewTypeByMime(getMimeByExt(ext));
    }

    /**
     * Known types from the table, other image/, video/ and audio/ types by their prefix, and
     * "unknown" for the rest.
     */
    public static String getViewTypeByMime(String mime) {
        loadFileTypes();
        if (mime == null) {
            return "unknown";
        }
        mime = mime.toLowerCase(Locale.US);
        String viewType = viewTypeByMime.get(mime);
        if (viewType != null) {
            return viewType;
        }
        for (String prefixType : new String[]{"image", "video", "audio"}) {
            if (mime.startsWith(prefixType + "/")) {
                return prefixType;
            }
        }
        return "unknown";
    }

    /**
     * From the table, else from the platform's table.
     */
    private static String getMimeByExt(String ext) {
        if (ext == null) {
            return null;
        }
        loadFileTypes();
        ext = ext.toLowerCase(Locale.US);
        String mime = mimeByExt.get(ext);
        return mime != null ? mime : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
    }

    public static boolean isGoogleFile(String viewType) {
        return "google".equals(viewType);
    }

    /**
     * 1023 gives "1023 B", 1536 "1.5 KB", 1048576 "1.0 MB" (units of 1024).
     */
    public static String humanReadableByteCount(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        int exp = (int) (Math.log(bytes) / Math.log(1024));
        return String.format(Locale.getDefault(), "%.1f %sB", bytes / Math.pow(1024, exp), "KMGTPE".charAt(exp - 1));
    }

    /**
     * The display name the provider gives the content, or null when it gives none.
     */
    public static String getContentNameFromURI(ContentResolver resolver, Uri uri) {
        return queryString(resolver, uri, OpenableColumns.DISPLAY_NAME);
    }

    /**
     * The provider's type for the content, else the type of the URI's file extension.
     */
    public static String getMimeFromURI(ContentResolver resolver, Uri uri) {
        String mime = resolver.getType(uri);
        return mime != null ? mime : getMime(uri.getPath());
    }

    /**
     * The file path of a file: URI, or the media store's path of a content: URI; null when the
     * content has no readable path.
     */
    public static String getRealPathFromURI(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        return queryString(context.getContentResolver(), uri, MediaStore.MediaColumns.DATA);
    }

    private static String queryString(ContentResolver resolver, Uri uri, String column) {
        try (Cursor cursor = resolver.query(uri, new String[]{column}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(column);
                return index >= 0 ? cursor.getString(index) : null;
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return null;
    }
}
