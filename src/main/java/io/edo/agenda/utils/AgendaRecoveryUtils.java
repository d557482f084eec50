/*
 * Uploads the locally stored agenda to the server while recovery mode is on, then turns that mode
 * off. doRecovery gathers the home container's four collection lists, their items and all pages
 * into one list. It also records a kind tag for each collection id, so each insert request can
 * carry it as the parent. Each resource is sent in turn, and every rejected one is appended to a
 * text report in the disk cache, which sendRecoveryFile later passes on. fixErrors is a separate
 * one-shot resend of task lists, guarded by a preference flag.
 */
package io.edo.agenda.utils;

import android.app.Activity;

import io.edo.agenda.db.EPageDAO;
import io.edo.api.edo.EAuthManager;
import io.edo.api.edo.support.ERequest;
import io.edo.api.edo.support.EResponse;
import io.edo.db.EActivity;
import io.edo.db.EContainer;
import io.edo.db.EContainerDAO;
import io.edo.db.EResource;
import io.edo.db.support.CurrentUser;
import io.edo.db.support.DBManager;
import io.edo.edomobile.App;
import io.edo.ui.utils.ERecoveryUtils;
import io.edo.ui.utils.eLog;
import io.edo.utils.AndroidOS;
import io.edo.utils.CompletionListener;
import io.edo.utils.FileUtils;
import io.edo.utils.Lists;
import io.edo.utils.Preferences;
import io.edo.utils.Strings;
import io.realm.Realm;
import io.realm.RealmResults;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AgendaRecoveryUtils {
    /**
     * Name of the report in the disk cache; doRecovery writes it and sendRecoveryFile reads the
     * same path, so both must keep using this constant.
     */
    public static final String RECOVERY_FILE_NAME = "EdoAgendaRecoveyFile.ei";

    /**
     * Returns false only when recovery mode is off; otherwise it returns true at once, whether the
     * upload was skipped for lack of a connection or started on a background transaction.
     * completion fires with true only after the loop ends without an exception; the offline and
     * exception paths never call it.
     */
    public static boolean doRecovery(final CompletionListener<Boolean> completion) {
        if (EAuthManager.isRecoveryModeEnabled()) {
            // With no connection nothing is read or sent, and the caller still gets true.
            if (!AndroidOS.isInternetOn(App.getInstance())) {
                EAuthManager.recoveryLogout();
                return true;
            }
            DBManager.async(new DBManager.Transaction() {
                @Override
                public void execute(Realm realm) {
                    try {
                        List<EResource> all = new ArrayList<>();
                        // Maps a collection's id to the tag of its kind; items that are not
                        // collections have no entry, so their lookup below yields null.
                        HashMap<String, String> parentIds = new HashMap<>();

                        // If there is no home container, no collections or items are added and
                        // only pages are uploaded.
                        EContainer container = new EContainerDAO().homeQuery(realm).findFirst();
                        if (container != null) {
                            AgendaRecoveryUtils.addCollectionsToAllResources(container.getTasksCollections(), "tasks_collection", parentIds, all);
                            AgendaRecoveryUtils.addCollectionsToAllResources(container.getNotesCollections(), "notes_collection", parentIds, all);
                            AgendaRecoveryUtils.addCollectionsToAllResources(container.getTaskListsCollections(), "tasklists_collection", parentIds, all);
                            AgendaRecoveryUtils.addCollectionsToAllResources(container.getProjectsCollections(), "projects_collection", parentIds, all);

                            all.addAll(container.getTasks());
                            all.addAll(container.getNotes());
                            all.addAll(container.getTaskLists());
                            all.addAll(container.getProjects());
                        }

                        // Pages are read through EPageDAO whether or not a home container exists.
                        RealmResults<EResource> events = new EPageDAO().query(realm).findAll();
                        if (events != null) {
                            all.addAll(events);
                        }

                        boolean correctAllElements = true;
                        // The report starts with the user's identity, device and session details
                        // and the resource count; each failed resource is appended after it.
                        String loadedData = "***********\n" +
                                "User: \n\n" + CurrentUser.getEmailAddress() + "\n\n" +
                                "***********\n\n" +
                                "***********\n" +
                                "Id: \n\n" + CurrentUser.getId() + "\n\n" +
                                "***********\n\n" +
                                "***********\n" +
                                "Device ID: \n\n" + AndroidOS.getDeviceId(App.getInstance()) + "\n\n" +
                                "***********\n\n" +
                                "***********\n" +
                                "AccessToken: \n\n" + EAuthManager.getAccessToken() + "\n\n" +
                                "***********\n\n" +
                                "***********\n" +
                                "Refresh Token: \n\n" + EAuthManager.getRefreshToken() + "\n\n" +
                                "***********\n\n" +
                                "***********\n" +
                                "Resources (" + all.size() + "): \n\n";

                        if (Lists.size(all) > 0) {
                            for (EResource resource : all) {
                                // Each resource becomes an insert activity, with its kind tag as
                                // parent when it is a collection, and is sent with
                                // ERequest.execute one at a time in list order.
                                String json = EActivity.insertActivity(resource, parentIds.get(resource.getId())).toJson();
                                // A resource whose activity serializes to an empty string is
                                // skipped and counts as neither a success nor a failure.
                                if (Strings.isNotEmpty(json)) {
                                    EResponse response = ERequest.execute(json);
                                    // A failure does not stop the loop: the resource's JSON goes
                                    // into the report, and its kind and the status code are
                                    // logged, or null when there was no response.
                                    if (!isCorrectResponse(response)) {
                                        correctAllElements = false;
                                        loadedData += "\n" + resource.toJson();
                                        eLog.i("RECOVERY RESPONSE ERROR", resource.getKind() + "," + (response != null ? String.valueOf(response.code) : "null"));
                                    }
                                }
                            }
                        }

                        // The report is written only when at least one resource failed; when all
                        // succeed, a file left by an earlier run is not touched.
                        if (!correctAllElements) {
                            FileUtils.saveStringToFile(new File(FileUtils.getDiskCacheDir(App.getInstance()), RECOVERY_FILE_NAME).getPath(), loadedData);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // As when offline: the local home and recovery mode stay, and the upload
                        // runs again after the next sign-in.
                        EAuthManager.recoveryLogout();
                        return;
                    }
                    // Reached whenever the loop completes, even if some resources failed, so
                    // recovery mode goes off and rejected items remain only in the report.
                    EAuthManager.setRecoveryModeEnabled(false);
                    completion.onComplete(true);
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Tags every collection with collectionId in parentIds, then appends them all to the list. A
     * null or empty list changes nothing; an id that is already mapped gets the later call's tag.
     */
    public static void addCollectionsToAllResources(List<EResource> collections, String collectionId, HashMap<String, String> parentIds, List<EResource> all) {
        if (Lists.size(collections) > 0) {
            for (EResource collection : collections) {
                parentIds.put(collection.getId(), collectionId);
            }
            all.addAll(collections);
        }
    }

    /**
     * Treats 200 and also 409 (conflict) as success; for example a code of 500, or a null
     * response, returns false and marks that resource as failed.
     */
    public static boolean isCorrectResponse(EResponse response) {
        if (response == null) return false;
        return response.code == HttpURLConnection.HTTP_OK ||
                response.code == HttpURLConnection.HTTP_CONFLICT;
    }


    public static boolean sendRecoveryFile(Activity activity) {
        // Hands the report at the same disk-cache path to ERecoveryUtils and returns its result.
        return ERecoveryUtils.sendRecoveryFile(activity, new File(FileUtils.getDiskCacheDir(App.getInstance()), RECOVERY_FILE_NAME), null);
    }

    public static void fixErrors() {
        // When offline, nothing runs and the flag stays set, so the resend happens on a later call
        // made with a connection.
        if (!AndroidOS.isInternetOn(App.getInstance())) return;
        DBManager.async(new DBManager.Transaction() {
            @Override
            public void execute(Realm realm) {
                Preferences preferences = new Preferences();

                String fixError14 = "fixError" + 14;
                if (preferences.getBoolean(fixError14, false)) {
                    // The flag is cleared before any request is made, so the resend runs at most
                    // once each time the flag is set, even if the requests fail.
                    preferences.put(fixError14, false);

                    EContainer container = new EContainerDAO().homeQuery(realm).findFirst();
                    if (container != null) {
                        List<EResource> taskLists = container.getTaskLists();
                        if (Lists.size(taskLists) > 0) {
                            for (EResource tasklist : taskLists) {
                                // Each task list is sent again as an insert with no parent,
                                // without waiting for or checking the response.
                                ERequest.asyncExecute(EActivity.insertActivity(tasklist, null), null);
                            }
                        }
                    }
                }
            }
        });
    }

}
