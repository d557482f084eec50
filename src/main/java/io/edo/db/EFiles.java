/*
 * Helpers for file resources: factories that build a new or copied edo#file entity, type tests,
 * display strings and colors, image URLs and transfer-state lookups. Most type tests and display
 * helpers get their type from getType, which uses the stored type first, then one derived from the
 * extension, then one from the MIME type, and otherwise falls back to unknown. The transfer
 * helpers read the state that Transfers holds and create an initial entry for files still waiting
 * to upload. The FIELD_ constants are the Realm field names used in queries such as those of
 * EFileDAO.
 */
package io.edo.db;

import android.content.res.Resources;

import com.sydalio.android.Sydalio;

import io.edo.edomobile.App;
import io.edo.edomobile.R;
import io.edo.ui.utils.Transfers;
import io.edo.utils.FileInfo;
import io.edo.utils.FileUtils;
import io.edo.utils.Strings;

import org.apache.commons.io.FilenameUtils;

import java.util.Locale;

public class EFiles {

    public static final String FIELD_EXT = "ext";
    public static final String FIELD_MIME_TYPE = "mimeType";
    public static final String FIELD_LOCAL_URI = "localUri";
    public static final String FIELD_DOWNLOAD_URL = "downloadUrl";
    public static final String FIELD_UPLOAD_URL = "uploadUrl";
    public static final String MIME_EDO_RECORDING = "audio/edoaudiorec";

    public static EResource create(EPosition position, String filePath) {
        // The path is turned into a FileInfo by FileUtils, and the overload below builds the
        // entity from it.
        return create(position, FileUtils.getFileInfo(filePath));
    }

    public static EResource create(EPosition position, FileInfo fileInfo) {
        String filePath = fileInfo.filePath;
        EResource file = new EResource();
        file.setKind("edo#file");
        file.setLocalUri(filePath);
        // FilenameUtils splits the path, so /x/report.pdf gives the name report and the extension
        // pdf; the MIME type is also derived from the path.
        file.setName(FilenameUtils.getBaseName(filePath));
        file.setExtension(FilenameUtils.getExtension(filePath));
        file.setMimeType(FileInfo.getMime(filePath));
        // Optional metadata is copied only when present, so missing values keep the entity's
        // defaults.
        if (fileInfo.pixelWidth != null) {
            file.setImgWidth(fileInfo.pixelWidth);
        }
        if (fileInfo.pixelHeight != null) {
            file.setImgHeight(fileInfo.pixelHeight);
        }
        if (fileInfo.size != null) {
            file.setSize(fileInfo.size);
        }
        file.addPosition(position);
        if (fileInfo.analysis != null) {
            // The analysis value is what EFileDAO.upload later checks for handwritten.
            file.realmSet$analysis(fileInfo.analysis);
        }
        file.setcDate(System.currentTimeMillis());
        file.setmDate(System.currentTimeMillis());
        return file;
    }

    /**
     * Copies local data, metadata, a copy of the positions and the original timestamps. The id,
     * type, thumbnail and server URLs are not copied, so the clone is a new local entity.
     */
    public static EResource copy(EResource entity) {
        EResource clone = new EResource();
        clone.setKind("edo#file");
        clone.setLocalUri(entity.getLocalUri());
        clone.setName(entity.getName());
        clone.setExtension(entity.getExtension());
        clone.setMimeType(entity.getMimeType());
        clone.setImgWidth(entity.getImgWidth());
        clone.setImgHeight(entity.getImgHeight());
        clone.setSize(entity.getSize());
        clone.setPositions(entity.getPositionsCopy());
        clone.realmSet$analysis(entity.realmGet$analysis());
        clone.setcDate(entity.getcDate());
        clone.setmDate(entity.getmDate());
        return clone;
    }

    public static boolean isFolder(EResource entity) {
        // Each type test returns false for null. For other entities it compares getType, which
        // returns unknown for invalid entities.
        if (entity == null) return false;
        return "folderFilled".equals(EFiles.getType(entity));
    }

    public static boolean isGoogleFile(EResource entity) {
        if (entity == null) return false;
        return FileInfo.isGoogleFile(entity.getType());
    }

    public static boolean isPdf(EResource entity) {
        if (entity == null) return false;
        return "pdf".equals(EFiles.getType(entity));
    }

    public static boolean isImageRaster(EResource entity) {
        if (entity == null) return false;
        return "image".equals(EFiles.getType(entity));
    }

    public static boolean isVideo(EResource entity) {
        if (entity == null) return false;
        return "video".equals(EFiles.getType(entity));
    }

    public static boolean isAudio(EResource entity) {
        if (entity == null) return false;
        return "audio".equals(EFiles.getType(entity));
    }

    public static boolean isVCard(EResource entity) {
        if (entity == null) return false;
        return "contact".equals(EFiles.getType(entity));
    }

    public static String getTypeForTextView(EResource entity) {
        Resources resources = App.getInstance().getResources();
        if (entity != null) {
            // The resource name comes from the type upper-cased in the root locale: type pdf looks
            // up the string FILE_TYPE_PDF. A missing resource or an empty string gives null.
            int resourceIdentifier = resources.getIdentifier("FILE_TYPE_" + getType(entity).toUpperCase(Locale.ROOT), "string", App.getInstance().getPackageName());
            if (resourceIdentifier != 0) {
                String type = Sydalio.getStringNoDefaultValue(resources, resourceIdentifier);
                if (Strings.isNotEmpty(type)) {
                    return type;
                }
            }
        }
        return null;
    }

    public static String getExtForTextView(EResource entity) {
        if (entity != null) {
            String ext = entity.getExtension();
            // Only a null extension falls back to the unknown label; an empty extension is
            // returned as is.
            if (ext == null) {
                ext = Sydalio.getStringNoDefaultValue(App.getInstance().getResources(), R.string.FILE_TYPE_UNKNOWN);
            }
            return ext;
        }
        return Sydalio.getStringNoDefaultValue(App.getInstance().getResources(), R.string.FILE_TYPE_UNKNOWN);
    }

    public static String getType(EResource entity) {
        // Invalid Realm objects are not read and give unknown.
        if (entity != null && entity.isValid()) {
            if (entity.getType() != null) {
                return entity.getType();
            }
            // The extension wins over the MIME type; when both are empty the result is unknown.
            if (Strings.isNotEmpty(entity.getExtension())) {
                return FileInfo.getViewTypeByExt(entity.getExtension());
            } else if (Strings.isNotEmpty(entity.getMimeType())) {
                return FileInfo.getViewTypeByMime(entity.getMimeType());
            }
        }
        return "unknown";
    }

    public static int getColorRes(EResource entity) {
        if (entity != null) {
            // Ignores the stored type and uses only the extension's view type, upper-cased into a
            // TYPE_ color name. When no such color exists, TYPE_MISC is used.
            String elementName = "TYPE_" + FileInfo.getViewTypeByExt(entity.getExtension()).toUpperCase(Locale.ROOT);
            int res = App.findResourceId("color", elementName);
            if (res != 0) {
                return res;
            }
        }
        return R.color.TYPE_MISC;
    }

    public static String getImageUrl(EResource entity) {
        if (entity == null) {
            return null;
        }
        // Prefers the local file of a stored raster image and otherwise uses the thumbnail;
        // getThumbnailUrl below checks them in the reverse order.
        if (entity.isStored() && EFiles.isImageRaster(entity)) {
            return entity.getLocalUri();
        }
        return entity.getThumbnail();
    }

    public static String getThumbnailUrl(EResource entity) {
        if (entity == null) {
            return null;
        }
        if (entity.getThumbnail() != null) {
            return entity.getThumbnail();
        }
        if (entity.isStored() && EFiles.isImageRaster(entity)) {
            return entity.getLocalUri();
        }
        return null;
    }

    public static Transfers.Info getTransferInfo(EResource entity) {
        if (entity == null) return null;
        // A live entry from Transfers wins. A file that is pending upload or partial gets a new
        // Info(0, 0), the values upload starts with, which is not registered in Transfers.
        Transfers.Info transferInfo = EFiles.getTransferInfo(entity.getId());
        if (transferInfo != null) {
            return transferInfo;
        } else if (entity.isPendingUpload() || entity.isPartial()) {
            return new Transfers.Info(0, 0);
        }
        return null;
    }

    public static Transfers.Info getTransferInfo(String id) {
        return Transfers.getTransferInfo(id);
    }

    public static boolean hasTransferError(String id) {
        Transfers.Info info = EFiles.getTransferInfo(id);
        // Only entries of type 0, the type upload registers, count as errors.
        return info != null && info.type == 0 && info.errorCode != null;
    }
}
