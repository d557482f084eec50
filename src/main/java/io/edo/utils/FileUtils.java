/*
 * Static helpers for files on an Android device: deleting and inspecting files, copying the
 * content behind a Uri into a local file, reading asset and app-private files, listing media-store
 * entries and choosing storage directories. The main path is createFileFromUri. It builds an
 * output name from the Uri's display name plus a base name, then branches on the MIME type. Images
 * are decoded through getBitmapFromUri and re-encoded, plain text is copied through
 * readTextFromUri, and anything else is streamed byte for byte. The directory getters try a public
 * external folder first and fall back to getDiskCacheDir, which prefers the external cache over
 * the internal one and nests results under the EDO_FOLDER_NAME folder.
 */
package io.edo.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.commons.io.FilenameUtils;

public class FileUtils {
    /**
     * Folder inserted by getDiskCacheDir between the cache root and the caller's subfolder name.
     */
    public static final String EDO_FOLDER_NAME = "edo";

    /**
     * Returns true only when the file existed and was deleted; a missing file or any exception,
     * such as one from a null name, gives false.
     */
    public static boolean removeFile(String filename) {
        try {
            File file = new File(filename);
            if (file.exists()) {
                return file.delete();
            }
        } catch (Exception e) {
        }
        return false;
    }

    public static FileInfo getFileInfo(String filePath) {
        // Size starts at 0, so a null or missing path still yields a FileInfo, just without size,
        // view type or pixel dimensions.
        FileInfo fileInfo = new FileInfo(filePath, 0L);
        if (filePath != null) {
            File file = new File(filePath);
            if (file.exists()) {
                fileInfo.size = file.length();
                fileInfo.viewType = FileInfo.getViewType(filePath);
                // Dimensions are read only for the "image" view type; if ImageUtils returns null,
                // width and height keep their defaults.
                if ("image".equals(fileInfo.viewType)) {
                    MathUtils.Size imageSize = ImageUtils.getImageDimensions(filePath);
                    if (imageSize != null) {
                        fileInfo.pixelWidth = imageSize.width;
                        fileInfo.pixelHeight = imageSize.height;
                    }
                }
            }
        }
        return fileInfo;
    }

    /**
     * Unlike the path overload, this returns null rather than an empty FileInfo when the Uri
     * cannot be resolved to a filesystem path.
     */
    public static FileInfo getFileInfo(Context context, Uri fileUri) {
        String filePath = FileInfo.getRealPathFromURI(context, fileUri);
        if (filePath != null) {
            return getFileInfo(filePath);
        }
        return null;
    }

    public static Bitmap getBitmapFromUri(Context context, Uri uri) throws IOException {
        Bitmap image = null;
        ParcelFileDescriptor parcelFileDescriptor = null;
        // Any failure while opening or decoding is swallowed, so callers get null instead of an
        // exception; the finally block closes the descriptor in every case.
        try {
            parcelFileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
            image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
        } catch (Exception ex) {

        } finally {
            if (parcelFileDescriptor != null) {
                try {
                    parcelFileDescriptor.close();
                } catch (IOException ignored) {
                }
            }
        }

        return image;
    }

    /**
     * Decodes with the platform default charset. The result ends with "\n" whenever at least one
     * line was read, even if the source had no trailing newline, and closing the reader also
     * closes the resolver's stream.
     */
    public static String readTextFromUri(Context context, Uri uri) throws IOException {
        ContentResolver contentResolver = context.getContentResolver();
        InputStream inputStream = contentResolver.openInputStream(uri);
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder stringBuilder = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                // readLine strips line terminators, so each line is given its "\n" back.
                stringBuilder.append(line).append('\n');
            }
        } finally {
            reader.close();
        }
        String s = stringBuilder.toString();
        return s;
    }

    public static String createFileFromUri(Context context, Uri uri) {
        // Saves into the Downloads directory, or its cache fallback, using a new ObjectId's string
        // as the base name.
        return createFileFromUri(context, uri, getDownloadsDir(context), new ObjectId().toString());
    }

    public static String createFileFromUri(Context context, Uri uri, String directory, String baseFileName) {
        // "temp" survives only if the display-name lookup throws; a lookup that returns null or
        // empty leads to the "file_" branch instead.
        String displayFileName = "temp";
        try {
            displayFileName = FileInfo.getContentNameFromURI(context.getContentResolver(), uri);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            String fileName = baseFileName;
            if (Strings.isNotEmpty(displayFileName)) {
                // The base name goes between the display name's stem and extension. For example,
                // display name "photo.png" with base "abc" gives "photoabc.png", and an empty
                // display name gives "file_abc" with no extension.
                fileName = FilenameUtils.getBaseName(displayFileName) + fileName
                        + "." + FilenameUtils.getExtension(displayFileName);
            } else {
                fileName = "file_" + fileName;
            }

            // A null directory skips all work and falls through to the final return null.
            if (directory != null) {
                File dirFile = new File(directory);
                dirFile.mkdirs();
                // mkdirs returns false when the folder already exists, so the code checks
                // existence afterwards rather than trusting its result.
                if (!dirFile.exists()) {
                    return null;
                }
                String filePath = directory + File.separator + fileName;
                // With no MIME type, nothing is written and null is returned.
                String mimeType = FileInfo.getMimeFromURI(context.getContentResolver(), uri);
                if (mimeType != null) {
                    // Images are re-encoded rather than copied. Names ending ".png" keep PNG,
                    // ".jpg" and ".jpeg" keep JPEG, and any other name is written as JPEG with
                    // ".jpg" appended, e.g. "scanabc.gif" becomes "scanabc.gif.jpg".
                    if (mimeType.contains("image")) {
                        Bitmap bitmap = FileUtils.getBitmapFromUri(context, uri);
                        Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
                        if (filePath.endsWith(".png")) {
                            compressFormat = Bitmap.CompressFormat.PNG;
                        } else if (filePath.endsWith(".jpg") || filePath.endsWith(".jpeg")) {
                        } else {
                            // Only fileName changes here; saveBitmapToFile builds the final path
                            // from directory and fileName, and filePath is replaced by whatever it
                            // returns.
                            fileName = fileName + ".jpg";
                        }
                        filePath = ImageUtils.saveBitmapToFile(bitmap, compressFormat, directory, fileName);
                    } else if (mimeType.contains("text/plain")) {
                        // Going through readTextFromUri means every line in the copy ends with
                        // "\n".
                        String textContent = FileUtils.readTextFromUri(context, uri);
                        boolean result = StringFile.writeExternal(textContent, filePath);
                        if (!result) {
                            filePath = null;
                        }
                    } else {
                        // input stream
                        InputStream in = context.getContentResolver().openInputStream(uri);
                        // destination
                        if (in != null) {
                            // Other types are copied raw in 1 KB chunks.
                            try {
                                OutputStream out = new FileOutputStream(filePath);
                                try {
                                    byte[] buf = new byte[1024];
                                    int len;
                                    // read returns -1 at end of stream, so stopping on any count
                                    // that is not positive ends the copy there.
                                    while ((len = in.read(buf)) > 0) {
                                        out.write(buf, 0, len);
                                    }
                                } finally {
                                    // Both streams are closed even if a write throws: out first,
                                    // then in through the outer finally.
                                    out.close();
                                }
                            } finally {
                                in.close();
                            }
                        }
                    }
                } else {
                    filePath = null;
                }
                return filePath;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the asset named filename plus ".json" through StringFile.
     */
    public static String readJsonInternal(String filename) {
        return readJsonInternal(filename, "json");
    }

    public static String readJsonInternal(String filename, String ext) {
        // For example, ("config", "txt") reads the asset "config.txt".
        return StringFile.readFromAssets(filename + "." + ext);
    }

    public static boolean internalFileExists(Context context, String filename) {
        // getFileStreamPath resolves the name inside the app's private files directory.
        File fileStream = context.getFileStreamPath(filename);
        return fileStream.exists();
    }

    public static boolean deleteInternalFile(Context context, String filename) {
        File fileStream = context.getFileStreamPath(filename);
        if (fileStream.exists()) {
            return fileStream.delete();
        }
        return false;
    }

    /**
     * Queries external images, then videos, then audio, and appends a File for each row's DATA
     * path in that order. One projection serves all three because these column constants come from
     * the shared MediaStore.MediaColumns. The cursors come from managedQuery, which ties them to
     * the activity's lifecycle, so they are not closed here.
     */
    public static ArrayList<File> getAllMediaFiles(Activity a) {
        Uri contentUri;
        String[] projection = { MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DISPLAY_NAME };

        ArrayList<File> mediaFiles = new ArrayList<>();

        contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = a.managedQuery(contentUri, projection, null, null, null);
        int dataColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        int displayNameColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
        String dataPath, displayName;
        int startIndex, stopIndex;
        while (cursor.moveToNext()) {
            dataPath = cursor.getString(dataColumnIndex);
            displayName = cursor.getString(displayNameColumnIndex);
            // Rows missing either the path or the display name are skipped.
            if (dataPath != null && displayName != null) {
                startIndex = dataPath.lastIndexOf(displayName);
                stopIndex = displayName.length();
                if (startIndex < 0) {
                    stopIndex = 0;
                }
                if (dataPath != null) {
                    mediaFiles.add(new File(dataPath));
                }
            }
        }

        contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        cursor = a.managedQuery(contentUri, projection, null, null, null);
        dataColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
        displayNameColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME);
        while (cursor.moveToNext()) {
            dataPath = cursor.getString(dataColumnIndex);
            displayName = cursor.getString(displayNameColumnIndex);
            if (dataPath != null && displayName != null) {
                startIndex = dataPath.lastIndexOf(displayName);
                stopIndex = displayName.length();
                if (startIndex < 0) {
                    stopIndex = 0;
                }
                if (dataPath != null) {
                    mediaFiles.add(new File(dataPath));
                }
            }
        }

        contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        cursor = a.managedQuery(contentUri, projection, null, null, null);
        dataColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
        displayNameColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME);
        while (cursor.moveToNext()) {
            // For audio, the null checks are replaced by this try. A null path or name throws in
            // lastIndexOf or length, and only that row is skipped.
            try {
                dataPath = cursor.getString(dataColumnIndex);
                displayName = cursor.getString(displayNameColumnIndex);
                startIndex = dataPath.lastIndexOf(displayName);
                stopIndex = displayName.length();
                if (startIndex < 0) {
                    stopIndex = 0;
                }
                if (dataPath != null) {
                    mediaFiles.add(new File(dataPath));
                }
            } catch (Exception ex) {
                // skip this file
            }
        }

        return mediaFiles;
    }

    /**
     * Overwrites the file using the platform default charset. A null content, a missing parent
     * folder or any write error prints the trace and yields null.
     */
    public static File saveStringToFile(String fullPath, String content) {
        File file = new File(fullPath);
        try {
            FileOutputStream fos = new FileOutputStream(file);
            try {
                fos.write(content.getBytes());
            } finally {
                fos.close();
            }
            return file;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public static String getDiskCacheDir(Context context) {
        return getDiskCacheDir(context, FileUtils.EDO_FOLDER_NAME);
    }

    // Creates a unique subdirectory of the designated app cache directory. Tries to use external
    // but if not mounted, falls back on internal storage.
    public static String getDiskCacheDir(Context context, String uniqueName) {
        // Check if media is mounted or storage is built-in, if so, try and use external cache dir
        // otherwise use internal cache dir
        final String cachePath =
                Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !isExternalStorageRemovable() ?
                        getExternalCacheDir(context).getPath() : context.getCacheDir().getPath();

        // For example, cache root "/x/cache" with "Music" gives "/x/cache/edo/Music", and the
        // one-argument overload gives ".../edo/edo". The path is returned even when mkdirs fails.
        File cacheDir = new File(cachePath + File.separator + FileUtils.EDO_FOLDER_NAME + File.separator + uniqueName);
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        return cacheDir.getPath();
    }

    /**
     * Get the external app cache directory.
     */
    @TargetApi(Build.VERSION_CODES.FROYO)
    public static File getExternalCacheDir(Context context) {
        // Uses the app-specific external cache when AndroidOS.hasFroyo() holds and the platform
        // returns one. getExternalCacheDir gives null when external storage is unavailable, which
        // leads to the storage-root fallback.
        if (AndroidOS.hasFroyo()) {
            File cacheDir = context.getExternalCacheDir();
            if (cacheDir != null) {
                return cacheDir;
            }
        }
        // Otherwise fall back on the external storage root
        File cacheDir = Environment.getExternalStorageDirectory();
        if (cacheDir != null) {
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
        }
        return cacheDir;
    }

    /**
     * Check if external storage is built-in or removable.
     *
     * @return True if external storage is removable (like an SD card), false
     *         otherwise.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static boolean isExternalStorageRemovable() {
        // When hasGingerbread is false, storage is treated as removable, so getDiskCacheDir uses
        // the external cache only when media is mounted.
        if (AndroidOS.hasGingerbread()) {
            return Environment.isExternalStorageRemovable();
        }
        return true;
    }

    /**
     * Tries the public Downloads folder, creating it if needed. If it still does not exist, the
     * files go to "Downloads" under the disk cache's edo folder.
     */
    public static String getDownloadsDir(Context context) {
        File dirFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
        if (dirFile.exists()) {
            return dirFile.getPath();
        } else {
            return getDiskCacheDir(context, "Downloads");
        }
    }

    /**
     * Same pattern as getDownloadsDir, using a "Camera" folder inside public DCIM and falling back
     * to a "Camera" cache subfolder.
     */
    public static String getCameraDir(Context context) {
        String cameraPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath()
                + File.separator + "Camera";
        File dirFile = new File(cameraPath);
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
        if (dirFile.exists()) {
            return dirFile.getPath();
        } else {
            return FileUtils.getDiskCacheDir(context, "Camera");
        }
    }

    /**
     * Same pattern as getDownloadsDir for the public Music folder, falling back to a "Music" cache
     * subfolder.
     */
    public static String getMusicDir(Context context) {
        File dirFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
        if (dirFile.exists()) {
            return dirFile.getPath();
        } else {
            return FileUtils.getDiskCacheDir(context, "Music");
        }
    }

    /**
     * Unlike the other getters, this never tries a public folder; recordings always go to the
     * "AudioRecordings" cache subfolder.
     */
    public static String getEdoAudioRecDir(Context context) {
        return FileUtils.getDiskCacheDir(context, "AudioRecordings");
    }
}
