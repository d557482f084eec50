/*
 * Tracks upload and download progress per file id in two concurrent maps and passes each update on
 * to registered listeners. Callers report progress through updateProgress or setProgressError,
 * which first checks and updates a shared list of completed ids under a lock. It then stores the
 * Info in the map chosen by its type and queues listener notification on the global ThreadQueue,
 * so listeners run asynchronously. Once an id is marked complete, later non-forced updates for it
 * are ignored until a forced update clears the mark. stopAndRemoveTransfer halts a transfer
 * through its controller and drops it from both maps.
 */
package io.edo.ui.utils;

import io.edo.utils.HttpRequests;
import io.edo.utils.ThreadQueue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class Transfers {

    /**
     * Ids whose accepted update carried PROGRESS_COMPLETE; an ArrayList is not thread-safe, so
     * every access goes through synchronized(transfersComplete).
     */
    private static List<String> transfersComplete = new ArrayList<>();
    private static ConcurrentHashMap<String, Info> uploadsInProgress = new ConcurrentHashMap<>();
    private static ConcurrentHashMap<String, Info> downloadsInProgress = new ConcurrentHashMap<>();
    private static ConcurrentHashMap<String, TransferListener> transferListeners = new ConcurrentHashMap<>();

    /**
     * Uploads are checked first, so an id present in both maps resolves to its upload; returns
     * null when the id is in neither map.
     */
    public static Info getTransferInfo(String fileId) {
        if (uploadsInProgress.containsKey(fileId)) {
            return uploadsInProgress.get(fileId);
        } else {
            return downloadsInProgress.get(fileId);
        }
    }

    private static void putTransferInfo(String fileId, Info transferInfo) {
        if (transferInfo.isUpload()) {
            uploadsInProgress.put(fileId, transferInfo);
        } else {
            downloadsInProgress.put(fileId, transferInfo);
        }
    }

    /**
     * Clears the id from both maps but not from transfersComplete, so a completed id still ignores
     * non-forced updates afterwards.
     */
    public static void removeTransferInfo(String fileId) {
        uploadsInProgress.remove(fileId);
        downloadsInProgress.remove(fileId);
    }

    /**
     * Returns whichever key the map's enumeration yields first; ConcurrentHashMap keeps no
     * insertion order, so this is not first-in-first-out. Returns null when no download is
     * tracked.
     */
    public static String nextDownloadId() {
        if (downloadsInProgress.size() > 0) {
            return downloadsInProgress.keys().nextElement();
        }
        return null;
    }

    public static void updateProgress(String fileId, Info progress) {
        updateProgress(fileId, progress, false);
    }

    public static void updateProgress(String fileId, Info transferInfo, boolean force) {
        synchronized (transfersComplete) {
            // A forced update clears any completion mark, so a finished id can be reported again,
            // for example restarted after completing.
            if (force) {
                transfersComplete.remove(fileId);
            } else if (transfersComplete.contains(fileId)) {
                // This File has been already set to complete so stop updating it's status
                return;
            }

            if (transferInfo.progress == Info.PROGRESS_COMPLETE) {
                transfersComplete.add(fileId);
            }
        }

        // The map store and the notification run outside the lock, so a listener may see updates
        // for different ids in any order.
        putTransferInfo(fileId, transferInfo);

        ThreadQueue.global().async(new Runnable() {
            @Override
            public void run() {
                sendProgress(fileId, transferInfo);
            }
        });
    }

    /**
     * Synchronized on the class so that callbacks queued from different threads never interleave;
     * iterating a ConcurrentHashMap's values tolerates listeners being added or removed meanwhile.
     */
    public synchronized static void sendProgress(final String fileId, Info progress) {
        if (transferListeners.size() > 0) {
            for (TransferListener listener : transferListeners.values()) {
                listener.onProgress(fileId, progress);
            }
        }
    }

    /**
     * Builds a fresh Info with its own new controller, so the stored entry for this id replaces
     * the earlier controller.
     */
    public static void setProgressError(String fileId, int type, int errorCode) {
        Info info = new Info(Info.PROGRESS_ERROR, type);
        info.errorCode = errorCode;
        updateProgress(fileId, info);
    }

    public static boolean areTransferInProgress() {
        return uploadsInProgress.size() > 0 || downloadsInProgress.size() > 0;
    }

    public static boolean areUploadsInProgress() {
        return uploadsInProgress.size() > 0;
    }

    public static boolean areDownloadsInProgress() {
        return downloadsInProgress.size() > 0;
    }

    public static void stopAndRemoveTransfer(String fileId) {
        // When nothing is tracked for the id, nothing is stopped and removal does nothing.
        Info transferInfo = getTransferInfo(fileId);
        if (transferInfo != null)
            transferInfo.transferController.stop();
        removeTransferInfo(fileId);
    }

    /**
     * Listeners are keyed, so registering again under the same key replaces the previous listener
     * instead of adding a second one.
     */
    public static void addTransferListener(String key, TransferListener listener) {
        transferListeners.put(key, listener);
    }

    public static void removeTransferListener(String key) {
        transferListeners.remove(key);
    }

    public interface TransferListener {
        void onProgress(String fileId, Info info);
    }

    public static class Info {

        /**
         * Status codes are negative to stay apart from ordinary progress values, which Info(int
         * type) starts at 0.
         */
        public static final int PROGRESS_ERROR = -1;
        public static final int PROGRESS_COMPLETE = -2;
        public static final int PROGRESS_SCAN = -3;
        public static final int TYPE_UPLOAD = 0;
        public static final int TYPE_DOWNLOAD = 1;

        public int progress;
        public int type;
        /**
         * Boxed so that "no error" is null; in this class only setProgressError sets it.
         */
        public Integer errorCode;
        public HttpRequests.TransferController transferController;

        public Info(int progress, int type, HttpRequests.TransferController transferController) {
            this.progress = progress;
            this.type = type;
            this.transferController = transferController;
        }

        public Info(int progress, int type) {
            this.progress = progress;
            this.type = type;
            this.transferController = new HttpRequests.TransferController();
        }

        public Info(int type) {
            this.progress = 0;
            this.type = type;
            this.transferController = new HttpRequests.TransferController();
        }

        /**
         * Any type other than TYPE_UPLOAD is stored as a download by putTransferInfo.
         */
        public boolean isUpload() {
            return type == TYPE_UPLOAD;
        }

        public boolean isDownload() {
            return TYPE_DOWNLOAD == type;
        }
    }

}
