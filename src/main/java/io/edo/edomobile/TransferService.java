/*
 * Works through pending uploads and queued downloads, one file per step. startUpload and
 * startDownload either start this service, whose onStartCommand routes by action, or, when
 * AndroidOS.hasOreo() is true, call the async entry points directly. Each entry point checks
 * connectivity and an in-progress flag, then opens an async database transaction. Its worker
 * handles one file and calls itself again from the transfer's completion callback until no file
 * remains.
 */
package io.edo.edomobile;

import android.content.Intent;

import io.edo.api.edo.support.BaseServerDAO;
import io.edo.api.edo.support.EResponse;
import io.edo.db.EFileDAO;
import io.edo.db.EFiles;
import io.edo.db.EResource;
import io.edo.db.EResourceDAO;
import io.edo.db.support.DBManager;
import io.edo.ui.utils.PermanentService;
import io.edo.ui.utils.Transfers;
import io.edo.ui.utils.eLog;
import io.edo.utils.AndroidOS;
import io.realm.Realm;
import io.realm.RealmResults;

public class TransferService extends PermanentService {

	private static final String EXTRA_FILE_ID = "fileId";
	private static final String ACTION_START_UPLOAD = "startUpload";
	private static final String ACTION_START_DOWNLOAD = "startDownload";

	private Realm db;
	static boolean isUploadInProgress;
	static boolean isDownloadInProgress;

	/**
	 * Opens a new Realm instance when none is held or the held one has been closed.
	 */
	public Realm getDB() {
		if (db == null || db.isClosed()) {
			db = DBManager.getDBInstance();
		}
		return db;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = null;
		String fileId = null;
		// A null Intent leaves the action null, which execute treats as an upload request.
		if (intent != null) {
			action = intent.getAction();
			fileId = intent.getStringExtra(EXTRA_FILE_ID);
		}

		execute(action, fileId);
		return super.onStartCommand(intent, flags, startId);
	}

	private void execute(String action, String fileId) {
		if (ACTION_START_DOWNLOAD.equals(action)) {
			executeDownloadAsync(fileId);
		} else {
			executeUploadAsync();
		}
	}

	/**
	 * Being static synchronized, this shares the class lock with executeDownload, so no two of
	 * these method bodies run at once. It uploads the first pending file that has no recorded
	 * transfer error, skipping files that have one. isUploadInProgress is true only while this
	 * method body runs.
	 */
	private static synchronized void executeUpload(final Realm db) {
		isUploadInProgress = true;
		if (AndroidOS.isInternetOn(App.getInstance())) {
			RealmResults<EResource> pendingFiles = new EFileDAO().findAllPendingUploads(db);
			if (pendingFiles.size() > 0) {
				EResource file = null;
				for (EResource resource : pendingFiles) {
					if (!EFiles.hasTransferError(resource.getId())) {
						file = resource;
						break;
					}
				}
				if (file != null) {
					new EFileDAO().upload(db, file, new BaseServerDAO.WebTransaction() {
						@Override
						public void onComplete(EResponse response) {
							// Chains the next upload from the completion callback, reusing the
							// same Realm.
							executeUpload(db);
						}
					});
				}
			}
		}
		isUploadInProgress = false;
	}

	private static void executeUploadAsync() {
		if (!AndroidOS.isInternetOn(App.getInstance())) {
			return;
		}
		if (isUploadInProgress) {
			return;
		}
		DBManager.async(new DBManager.Transaction() {
			@Override
			public void execute(Realm db) {
				executeUpload(db);
			}
		});
	}

	private static synchronized void executeDownload(final Realm db) {
		isDownloadInProgress = true;
		if (AndroidOS.isInternetOn(App.getInstance())) {
			// The next file to fetch comes from Transfers, not from the fileId passed to
			// startDownload.
			String toBeDownloadId = Transfers.nextDownloadId();
			if (toBeDownloadId != null) {
				EResource currentFile = new EResourceDAO().find(db, toBeDownloadId);
				if (currentFile != null) {
					new EFileDAO().download(db, currentFile, new BaseServerDAO.WebTransaction() {
						@Override
						public void onComplete(EResponse response) {
							executeDownload(db);
						}
					});
				}
			}
		}
		isDownloadInProgress = false;
	}

	private static void executeDownloadAsync(final String fileId) {
		if (!AndroidOS.isInternetOn(App.getInstance())) {
			return;
		}

		// Registers the file with Transfers before the in-progress check, so it is recorded even
		// when a download worker is already running.
		Transfers.updateProgress(fileId, new Transfers.Info(1), true);

		if (isDownloadInProgress) {
			return;
		}

		DBManager.async(new DBManager.Transaction() {
			@Override
			public void execute(Realm db) {
				executeDownload(db);
			}
		});
	}

	@Override
	public Intent getRestartIntent() {
		eLog.i("WebSocketManager", "*************** RESTART MAIN SOCKET SERVICE ***************");
		return new Intent(c, TransferService.class);
	}

	public static void startUpload() {
		startUpload(null);
	}

	public static void startUpload(String fileId) {
		Intent intent = new Intent(App.getInstance(), TransferService.class);
		intent.setAction(ACTION_START_UPLOAD);
		intent.putExtra(EXTRA_FILE_ID, fileId);
		// When this check is true no service is started, and the work runs through the async entry
		// point directly.
		if (AndroidOS.hasOreo()) {
			executeUploadAsync();
		} else {
			App.getInstance().startService(intent);
		}
	}

	public static void startDownload(String fileId) {
		Intent intent = new Intent(App.getInstance(), TransferService.class);
		intent.setAction(ACTION_START_DOWNLOAD);
		intent.putExtra(EXTRA_FILE_ID, fileId);
		if (AndroidOS.hasOreo()) {
			executeDownloadAsync(fileId);
		} else {
			App.getInstance().startService(intent);
		}
	}
}
