/*
 * Data access for file resources and for the transfers that move their bytes to and from the
 * server. Queries are narrowed to edo#file, and a delete also stops and removes any transfer for
 * that id. upload gets an upload URL, either by asking an existing one how much it already holds
 * or by sending an upload activity, and then streams the file. download asks the server for the
 * file to get a download URL, writes the file into the downloads directory and records the local
 * path. Both report progress and errors to Transfers by file id and, when a callback is given,
 * call it on every path.
 */
package io.edo.db;

import io.edo.api.edo.EAuthManager;
import io.edo.api.edo.support.BaseServerDAO;
import io.edo.api.edo.support.ERequest;
import io.edo.api.edo.support.EResponse;
import io.edo.db.support.EOperationParams;
import io.edo.edomobile.App;
import io.edo.ui.utils.Transfers;
import io.edo.utils.FileUtils;
import io.edo.utils.HttpRequests;
import io.edo.utils.Lists;
import io.edo.utils.Strings;
import io.edo.utils.Types;
import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.io.File;
import java.net.HttpURLConnection;

public class EFileDAO extends BaseDAO<EResource> {

    public EFileDAO() {
    }

    public EFileDAO(boolean async) {
        super(async);
    }

    @Override
    public Class<EResource> getModelClass() {
        return EResource.class;
    }

    @Override
    public synchronized RealmQuery<EResource> query(Realm realm) {
        // Every query built through this override is limited to kind edo#file, including
        // findAllPendingUploads.
        return super.query(realm).equalTo("kind", "edo#file");
    }

    @Override
    public synchronized void delete(Realm realm, String id) {
        // The record is removed first; then the transfer for the same id is stopped and its entry
        // dropped, so deleting a file also cancels its transfer.
        super.delete(realm, id);
        Transfers.stopAndRemoveTransfer(id);
    }

    public synchronized RealmResults<EResource> findAllPendingUploads(Realm realm) {
        // Matches a non-empty local URI and a download URL that is null or empty. The group keeps
        // the or limited to the download URL. Results are sorted by ascending cDate, oldest first.
        return query(realm).isNotNull(EFiles.FIELD_LOCAL_URI).isNotEmpty(EFiles.FIELD_LOCAL_URI)
                .beginGroup().isNull(EFiles.FIELD_DOWNLOAD_URL).or().isEmpty(EFiles.FIELD_DOWNLOAD_URL).endGroup().findAll()
                .sort("cDate");// local files without a download url
    }

    public synchronized void updateLocalUri(Realm realm, String id, final String localUri) {
        updateValues(realm, id, new UpdateTransaction<EResource>() {
            @Override
            public void update(EResource entity1) {
                // The entity is null when no record has this id, and then nothing is written.
                if (entity1 != null) {
                    entity1.setLocalUri(localUri);
                }
            }

            @Override
            public void onUpdateCompleted(EResource entity1) {
                // nothing
            }
        });
    }

    public void upload(Realm realm, final EResource fileResource, BaseServerDAO.WebTransaction transaction) {
        // A resource that is not stored is deleted, and the callback gets HTTP 500.
        if (fileResource.isStored()) {
            String localUri = fileResource.getLocalUri();
            final File file = new File(localUri);
            // If the file is missing on disk, no request is made and the method falls through to
            // the HTTP 500 callback.
            if (file.exists()) {
                final String fileId = fileResource.getId();
                // Registers the upload at progress 0 with transfer type 0; download uses type 1
                // for the same field.
                Transfers.updateProgress(fileId, new Transfers.Info(0, 0), true);
                // Stays 0 unless the server reports a byte range, which means the upload starts
                // from the beginning.
                int chunkSize = 0;
                String uploadUrl = fileResource.getUploadUrl();
                // Captured in a final local so the progress listener can test for handwritten
                // without reading the entity again.
                final String analysis = fileResource.realmGet$analysis();// used for handwritten
                EResponse r;
                // With an existing upload URL, an empty PUT asks the server how much of the file
                // it already has.
                if (uploadUrl != null) { // if not null check for existing uploadUrl
                    r = ERequest.execute(new ERequest.RequestTask() {
                        @Override
                        public HttpRequests.Response execute() {
                            return HttpRequests.execute().put(fileResource.getUploadUrl(), null, EAuthManager.getHeaders(), null);
                        }
                    });
                    if (r.headers != null && r.headers.size() > 0) {
                        String range = r.headers.get("range");
                        if (Strings.isNotEmpty(range) && range.contains("-")) {
                            // Only the part after the first dash is used: a range of 0-4095 gives
                            // 4095. A value that does not parse gives 0.
                            String[] s = range.split("-");
                            int i = Types.intValueOf(s[1], 0);
                            // An offset past the file's length cannot belong to this file, so the
                            // upload restarts from zero.
                            if (i > file.length()) {// range beyond the file => start over
                                i = 0;
                            }
                            chunkSize = i;
                        }
                    }
                    if (!r.isOK()) {
                        // A conflict is processed into the database and treated as finished:
                        // progress is set to -2, the entry is removed and the callback gets HTTP
                        // 200.
                        if (r.hasConflictError()) {
                            processResponse(realm, r);
                            Transfers.updateProgress(fileId, new Transfers.Info(-2, 0));
                            Transfers.removeTransferInfo(fileId);
                            if (transaction != null) {
                                transaction.onComplete(new EResponse(HttpURLConnection.HTTP_OK));
                            }
                            return;
                        } else if (!r.hasRetryError()) {
                            Transfers.setProgressError(fileId, 0, r.code);
                            uploadUrl = null;// if has a fatal error stop the transfer
                        }
                    }
                } else {
                    // The parent location of the first position becomes the parent, and attachment
                    // is the default when there are no positions or the location is null.
                    String parentUid = "attachment";// default
                    if (Lists.size(fileResource.getPositions()) > 0) {
                        String parentType = fileResource.getPositions().get(0).getParentLocation();
                        if (parentType != null) {
                            parentUid = parentType;
                        }
                    }
                    // upload file
                    EActivity activity = EActivity.uploadActivity(fileResource, parentUid);
                    if ("attachment".equals(parentUid)) {
                        // Only attachment uploads are placed at index 0.
                        activity.setIndex(0);// insert on the first position
                    }
                    // The analysis parameter is sent only for handwritten files.
                    if ("handwritten".equals(fileResource.realmGet$analysis())) {
                        EOperationParams params = new EOperationParams();
                        params.analysis = fileResource.realmGet$analysis();
                        activity.setParams(params);
                    }
                    r = ERequest.execute(activity.toJson());
                    if (r.activitiesCount() > 0) {
                        // The first returned entity that has an upload URL supplies it and is
                        // upserted locally; the later ones are ignored.
                        for (EActivity a : r.activities) {
                            if (a.getEntity() != null) {
                                EResource eFile = EResource.fromJson(a.getEntity());
                                if (eFile != null && eFile.getUploadUrl() != null) {
                                    uploadUrl = eFile.getUploadUrl();
                                    upsert(realm, a.getEntity());
                                    break;
                                }
                            }
                        }
                    }
                    // Same conflict and fatal-error handling as the existing-URL branch above.
                    if (!r.isOK()) {
                        if (r.hasConflictError()) {
                            processResponse(realm, r);
                            Transfers.updateProgress(fileId, new Transfers.Info(-2, 0));
                            Transfers.removeTransferInfo(fileId);
                            if (transaction != null) {
                                transaction.onComplete(new EResponse(HttpURLConnection.HTTP_OK));
                            }
                            return;
                        } else if (!r.hasRetryError()) {
                            Transfers.setProgressError(fileId, 0, r.code);
                            uploadUrl = null;// if has a fatal error stop the transfer
                        }
                    }
                }

                if (Strings.isNotEmpty(uploadUrl)) {
                    // upload data
                    final String finalUploadUrl = uploadUrl;
                    // Resumes one byte after the last one the server reported: a reported 4095
                    // sends from 4096, while 0 uploads the whole file.
                    final int finalChunkSize = chunkSize > 0 ? chunkSize + 1 : 0;// continue after the last received byte
                    r = processResponse(realm, ERequest.execute(new ERequest.RequestTask() {
                        @Override
                        public HttpRequests.Response execute() {
                            return HttpRequests.execute().upload(file, finalUploadUrl, EAuthManager.getHeaders(), null, finalChunkSize,
                                    new HttpRequests.ProgressListener() {
                                        @Override
                                        public void onProgress(int progressPercent, long bytes, HttpRequests.TransferController controller) {
                                            int progress = progressPercent;
                                            // For handwritten files, reaching 100 percent is
                                            // reported as -3 instead of 100.
                                            if (progressPercent == 100 && "handwritten".equals(analysis)) {
                                                progress = -3;
                                            }
                                            Transfers.updateProgress(fileId, new Transfers.Info(progress, 0, controller));
                                        }
                                    }
                            );
                        }
                    }));
                    // On success the entry is set to -2 and removed. A retryable error leaves the
                    // entry in place, and any other error is recorded and removed. In every case
                    // the callback receives the real response.
                    if (r.isOK()) {
                        Transfers.updateProgress(fileId, new Transfers.Info(-2, 0));
                        Transfers.removeTransferInfo(fileId);
                    } else if (!r.hasRetryError()) {
                        Transfers.setProgressError(fileId, 0, r.code);
                        Transfers.removeTransferInfo(fileId);
                    }
                    if (transaction != null) {
                        transaction.onComplete(r);
                    }
                    return;
                }
            }
        } else {
            delete(realm, fileResource.getId());
        }
        if (transaction != null) {
            // Reached when the file is missing on disk or no usable upload URL was obtained.
            transaction.onComplete(new EResponse(HttpURLConnection.HTTP_INTERNAL_ERROR));
        }
    }

    public void download(Realm realm, final EResource fileResource, BaseServerDAO.WebTransaction transaction) {
        // A file that is not uploaded is deleted, and the callback then gets null, not an error
        // response.
        if (fileResource.isUploaded()) {
            String fileName = fileResource.getUniqueFileName();
            // With no unique file name, no request is made and the callback gets null.
            if (Strings.isNotEmpty(fileName)) {
                String directoryPath = FileUtils.getDownloadsDir(App.getInstance());
                final File file = new File(directoryPath, fileName);
                final String fileId = fileResource.getId();
                String downloadUrl = null;
                Transfers.updateProgress(fileId, new Transfers.Info(0, 1));
                // A find activity fetches the server's current copy. The first returned entity
                // with a download URL supplies it and is upserted.
                EResponse r = ERequest.execute(EActivity.findActivity(fileResource.getId(), fileResource.getKind()).toJson());
                if (r.activitiesCount() > 0) {
                    for (EActivity a : r.activities) {
                        if (a.getEntity() != null) {
                            EResource eFile = EResource.fromJson(a.getEntity());
                            if (eFile != null && eFile.getDownloadUrl() != null) {
                                downloadUrl = eFile.getDownloadUrl();
                                upsert(realm, a.getEntity());
                                break;
                            }
                        }
                    }
                }
                if (!r.isOK()) {
                    // A non-retryable failure records the error under type 1 and removes the
                    // entry. The download below still runs if a URL was found anyway.
                    if (!r.hasRetryError()) {
                        Transfers.setProgressError(fileId, 1, r.code);
                        Transfers.removeTransferInfo(fileId);// for downloads
                    }
                }
                if (Strings.isNotEmpty(downloadUrl)) {
                    final String finalDownloadUrl = downloadUrl;
                    r = processResponse(realm, ERequest.execute(new ERequest.RequestTask() {
                        @Override
                        public HttpRequests.Response execute() {
                            // This request is sent without the auth headers that upload passes.
                            return HttpRequests.execute()
                                    .download(finalDownloadUrl, null, null, file,
                                            new HttpRequests.ProgressListener() {
                                                @Override
                                                public void onProgress(int progressPercent, long bytes, HttpRequests.TransferController controller) {
                                                    Transfers.updateProgress(fileId, new Transfers.Info(progressPercent, 1, controller));
                                                }
                                            }
                                    );
                        }
                    }));
                    if (r.isOK()) {// save LOCAL_URI
                        // Saving the path gives the entity a local URI, so later calls see it as
                        // stored locally.
                        updateLocalUri(realm, fileId, file.getPath());
                        Transfers.updateProgress(fileId, new Transfers.Info(-2, 1));// for downloads
                        Transfers.removeTransferInfo(fileId);// for downloads
                    } else if (!r.hasRetryError()) {
                        Transfers.setProgressError(fileId, 1, r.code);
                        Transfers.removeTransferInfo(fileId);
                    }
                    if (transaction != null) {
                        transaction.onComplete(r);
                    }
                    return;
                }
            }
        } else {
            delete(realm, fileResource.getId());// not uploaded => delete
        }
        if (transaction != null) {
            // Reached when there is no file name or no download URL; the callback gets null.
            transaction.onComplete(null);
        }
    }

    /**
     * Does nothing for invalid entities or when there is no transfer entry. A pending or partial
     * upload with no live entry still gets the type 0 entry made by EFiles.getTransferInfo, so it
     * is deleted.
     */
    public static void stopTransfer(Realm realm, EResource entity) {
        if (entity.isValid()) {
            Transfers.Info transferInfo = EFiles.getTransferInfo(entity);
            if (transferInfo != null) {
                String id = entity.getId();
                // Any error is cleared and progress set to -2, and both are published before the
                // transfer is acted on.
                if (transferInfo.errorCode != null) {// clear error
                    transferInfo.errorCode = null;
                }
                transferInfo.progress = -2;
                Transfers.updateProgress(id, transferInfo);
                if (transferInfo.type == 0) {
                    // Type 0 is the type that upload registers. Deleting the entity also calls
                    // Transfers.stopAndRemoveTransfer through the delete override.
                    new EFileDAO().delete(realm, id); // on upload cancel => delete
                } else if (transferInfo.type == 1) {
                    // Type 1 is the type that download registers, and its controller is stopped.
                    transferInfo.transferController.stop();
                }
                // The entry is removed whatever the type was.
                Transfers.removeTransferInfo(id);
            }
        }
    }
}
