package com.sydalio.android;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks the settings archive into the cache folder.
 *
 * Format: the settings archive (res/raw/sydalio_settings, or the asset sydalio_settings.sydalio)
 * is a plain zip file. Its entry "app.sydalio" at the root holds the settings JSON that
 * SettingsCache reads. It also carries a folder entry named after the settings "_id" (e.g.
 * "5f1c.../"), the folder in which SettingsCache keeps the language databases and which it doesn't
 * create itself. Any other entries are unpacked too, keeping their relative paths; entries whose
 * path would leave the cache folder are skipped. An archive without app.sydalio fails with
 * ERROR_FILE_MISSING.
 */
final class Archive {

    static final String SETTINGS_FILE = "app.sydalio";

    enum Status {
        OK,
        /** No archive stream, or no app.sydalio in it. */
        ERROR_FILE_MISSING,
        /** Writing stopped part-way, e.g. the disk or memory ran out. */
        ERROR_EXTRACTION_ABORTED,
        /** The archive is not a readable zip file. */
        ERROR_CORRUPT_ARCHIVE
    }

    /** Result of the last extract call. */
    static volatile Status lastStatus = Status.OK;

    private Archive() {
    }

    /**
     * Unpacks the zip read from archive into dir, replacing files of the same name, and closes the
     * stream. Each file is written to a temporary file first and renamed when complete, so a failed
     * extraction never leaves a half-written app.sydalio. firstLoad is false for the reloads after
     * a version change or a cache wipe; it only changes what is logged.
     */
    static boolean extract(String dir, InputStream archive, boolean firstLoad) {
        if (archive == null) {
            lastStatus = Status.ERROR_FILE_MISSING;
            return false;
        }
        Logger.debug("Extracting settings archive into %s (%s)", dir, firstLoad ? "first load" : "reload");

        File base = new File(dir);
        boolean settingsFound = false;
        byte[] buffer = new byte[8192];
        ZipInputStream zip = new ZipInputStream(archive);
        try {
            String basePath = base.getCanonicalPath() + File.separator;
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File target = new File(base, entry.getName());
                if (!target.getCanonicalPath().startsWith(basePath)) {
                    Logger.warn("Skipping archive entry outside the cache folder: %s", entry.getName());
                    continue;
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                if (!write(zip, target, buffer))
                    return false;
                if (SETTINGS_FILE.equals(entry.getName()))
                    settingsFound = true;
            }
        } catch (IOException e) {
            Logger.error("Settings archive could not be read. %s", e.getLocalizedMessage(), e);
            lastStatus = Status.ERROR_CORRUPT_ARCHIVE;
            return false;
        } finally {
            try {
                zip.close();
            } catch (IOException e) {
                // nothing left to do with the stream
            }
        }

        if (!settingsFound) {
            Logger.error("Settings archive holds no %s", SETTINGS_FILE);
            lastStatus = Status.ERROR_FILE_MISSING;
            return false;
        }
        lastStatus = Status.OK;
        return true;
    }

    /**
     * Copies the current zip entry into target through a temporary file. A failure while writing
     * sets ERROR_EXTRACTION_ABORTED and returns false; a failure while reading the zip is thrown.
     */
    private static boolean write(ZipInputStream zip, File target, byte[] buffer) throws IOException {
        File parent = target.getParentFile();
        if (parent != null && !parent.exists())
            parent.mkdirs();
        File temp = new File(target.getPath() + ".tmp");
        OutputStream out = null;
        try {
            try {
                out = new FileOutputStream(temp);
            } catch (IOException e) {
                return aborted(temp, e);
            }
            int n;
            while ((n = zip.read(buffer)) > 0) {
                try {
                    out.write(buffer, 0, n);
                } catch (IOException e) {
                    return aborted(temp, e);
                }
            }
            try {
                out.close();
                out = null;
            } catch (IOException e) {
                return aborted(temp, e);
            }
            if (target.exists() && !target.delete() || !temp.renameTo(target))
                return aborted(temp, new IOException("Could not replace " + target));
            return true;
        } catch (OutOfMemoryError e) {
            return aborted(temp, e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // the file is removed anyway
                }
                temp.delete();
            }
        }
    }

    private static boolean aborted(File temp, Throwable cause) {
        Logger.error("Settings extraction aborted. %s", cause.getLocalizedMessage(), cause);
        temp.delete();
        lastStatus = Status.ERROR_EXTRACTION_ABORTED;
        return false;
    }

    /**
     * Removes what extract wrote into dir. With all true the whole content of dir goes, the
     * language databases included; otherwise only app.sydalio. dir itself stays.
     */
    static void clear(String dir, boolean all) {
        File base = new File(dir);
        if (!all) {
            new File(base, SETTINGS_FILE).delete();
            return;
        }
        File[] files = base.listFiles();
        if (files == null)
            return;
        for (File f : files)
            delete(f);
    }

    private static void delete(File f) {
        File[] children = f.isDirectory() ? f.listFiles() : null;
        if (children != null) {
            for (File child : children)
                delete(child);
        }
        if (!f.delete())
            Logger.warn("Could not delete %s", f.getPath());
    }
}
