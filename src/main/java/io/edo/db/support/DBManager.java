/*
 * Sets up the default Realm database with a fixed file name, schema version and a migration chain,
 * and runs caller code against it. Reads go through sync/async with a Transaction and writes
 * through writeSync/writeAsync with a WriteTransaction. The async forms queue work on the global
 * ThreadQueue and then call the sync forms. The sync forms are static synchronized, so they share
 * one class lock and never run at the same time. Each sync call gets its own instance from
 * getDBInstance, which initializes lazily and retries failed opens, and closes it afterwards. The
 * file also has JSON helpers that serialize detached copies of managed objects, the step-by-step
 * schema migration, and RealmList helpers.
 */
package io.edo.db.support;

import androidx.annotation.NonNull;

import com.google.gson.JsonElement;

import io.edo.db.ECalendarDAO;
import io.edo.db.EEventDAO;
import io.edo.edomobile.App;
import io.edo.ui.utils.eLog;
import io.edo.utils.JsonParser;
import io.edo.utils.Preferences;
import io.edo.utils.ThreadQueue;
import io.realm.DynamicRealm;
import io.realm.DynamicRealmObject;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmList;
import io.realm.RealmMigration;
import io.realm.RealmObject;
import io.realm.RealmObjectSchema;
import io.realm.RealmResults;
import io.realm.RealmSchema;
import io.realm.exceptions.RealmError;
import io.realm.exceptions.RealmFileException;

import java.util.ArrayList;
import java.util.List;

/**
 * Manager Class that handles DB operations for Realm DB
 */
public class DBManager
{
    public static final String TAG = "E_D_O_DB";

    /**
     * Set to true by init. getDBInstance checks it so that a first call made before init still
     * initializes, using the App singleton.
     */
    public static boolean isInitialized;

    public static final String DB_NAME = "edo.realm";
    /**
     * Realm compares this with the version stored in the file and runs the migration when the file
     * is older.
     */
    public static final int DB_VERSION = 20;

    /**
     * Realm.init has to run before the configuration is built. Making the configuration the
     * default lets every later Realm.getDefaultInstance call open this file with this migration.
     */
    public static void init(App app)
    {
        Realm.init(app.getApplicationContext());
        RealmConfiguration configuration = new RealmConfiguration.Builder()
                .name(DB_NAME)
                .schemaVersion(DB_VERSION)
                .migration(migration).build();
        Realm.setDefaultConfiguration(configuration);
        isInitialized = true;
    }

    /**
     * Returns a fresh instance that the caller must close. On RealmError or RealmFileException it
     * logs, sleeps one second and calls itself again, so it keeps retrying with no limit while
     * opening fails. An InterruptedException during the sleep is printed and the retry still
     * happens.
     */
    public static final Realm getDBInstance()
    {
        if(!isInitialized)
        {
            DBManager.init(App.getInstance());
        }

        try
        {
            return Realm.getDefaultInstance();

        }catch (RealmError error)
        {
            eLog.e("REALM", error.getMessage());

            // wait a moment and retry
            try
            {
                Thread.sleep(1000);
            }catch(InterruptedException e)
            {
                e.printStackTrace();
            }

            return getDBInstance();
        }
        catch (RealmFileException error)
        {
            eLog.e("REALM", error.getMessage());

            // wait a moment and retry
            try
            {
                Thread.sleep(1000);
            }catch(InterruptedException e)
            {
                e.printStackTrace();
            }

            return getDBInstance();
        }
    }

    /**
     * Resets the checked days first, then deletes every object in one write transaction on the
     * calling thread. It always returns true. A failure inside writeSync surfaces as a thrown
     * exception, not as false.
     */
    public static boolean dropDB()
    {
        EEventDAO.resetCheckedDays(true);

        DBManager.writeSync(new DBManager.WriteTransaction()
        {
            @Override
            public void execute(Realm db)
            {
                db.deleteAll();
            }
        });

        return true;
    }

    /**
     * Returns at once. The transaction runs later on the global queue's thread, and because it
     * goes through sync it is serialized with every other DBManager call.
     */
    public static void async(final Transaction transaction)
    {
        ThreadQueue.global().async(new Runnable() {
            @Override
            public void run() {

                DBManager.sync(transaction);
            }
        });
    }

    /**
     * Runs the caller's code on an instance with no write transaction opened for it, so this path
     * is meant for reads. Any writes the code makes must manage their own transaction.
     */
    public static synchronized void sync(Transaction transaction)
    {
        Realm db = DBManager.getDBInstance();
        {
            if(db != null)
            {
                // Moves the instance to the latest committed data before the caller reads. This is
                // skipped while a write transaction is already open on this thread.
                if(!db.isInTransaction())
                    db.refresh();

                try
                {
                    transaction.execute(db);
                }
                finally
                {
                    // The close sits in finally, so the instance is released even when execute
                    // throws.
                    db.close();
                }
            }
            else
            {
                // If no instance was obtained, the transaction still runs, but it receives null
                // and must handle that case itself.
                transaction.execute(null);
            }
        }
    }

    /**
     * Queues writeSync on the global ThreadQueue, so the write and its onComplete run later on
     * that queue's thread, not on the caller's.
     */
    public static void writeAsync(final WriteTransaction t)
    {
        ThreadQueue.global().async(new Runnable() {
            @Override
            public void run() {

                DBManager.writeSync(t);
            }
        });
    }

    /**
     * Runs t.execute inside a write transaction, then calls onComplete. If this thread is already
     * inside a transaction, for example a writeSync nested in another write's execute, the code
     * joins that transaction. The outer caller then decides whether to commit or cancel. Otherwise
     * this method begins, commits or cancels its own transaction.
     */
    public static synchronized void writeSync(final WriteTransaction t)
    {
        Realm db = DBManager.getDBInstance();
        {
            if(db != null)
            {
                if(!db.isInTransaction())
                    db.refresh();

                try
                {
                    // join an already running transaction, otherwise open a new one
                    if(db.isInTransaction())
                    {
                        t.execute(db);
                    }
                    else
                    {
                        // Any Throwable from execute cancels the transaction, which discards the
                        // partial changes, and is then rethrown. Commit only happens after execute
                        // returns normally.
                        db.beginTransaction();
                        try
                        {
                            t.execute(db);
                        }
                        catch (Throwable e)
                        {
                            db.cancelTransaction();
                            throw e;
                        }
                        db.commitTransaction();
                    }
                }
                finally
                {
                    // The instance is closed before onComplete, and both run in finally. So
                    // onComplete runs even when execute or commit throws, and it must not use the
                    // Realm it was given in execute. When the transaction was joined, onComplete
                    // runs before the outer transaction commits.
                    db.close();
                    t.onComplete();
                }
            }
            else
            {
                t.execute(null);
                t.onComplete();
            }

        }
    }

    /**
     * Transform RealmList to RealmResults
     * It improve performances for Realm on  managed collection of elements
     * @param list
     * @return
     */
    public static RealmResults toRealmResults(RealmList list)
    {
        // Null in, null out. Otherwise it runs an unfiltered query over the list and returns the
        // matching elements as RealmResults.
        return list == null ? null : list.where().findAll();
    }

    /**
     * A valid object attached to a Realm is serialized through a copyFromRealm copy, so the
     * serializer sees plain in-memory values. Anything else, such as an unmanaged or invalid
     * object, is serialized as is. The object's own Realm is used for the copy and is not closed
     * here.
     */
    public static String toJson(RealmObject object)
    {
        if(object.isValid() && object.getRealm() != null)
        {
            Realm db = object.getRealm();
            {
                return JsonParser.getInstance().serialize(db.copyFromRealm(object));
            }
        }

        return JsonParser.getInstance().serialize(object);
    }

    /**
     * Follows the same path as toJson, but returns a JsonElement tree instead of a string.
     */
    public static JsonElement toJSONObject(RealmObject object)
    {
        if(object.isValid() && object.getRealm() != null)
        {
            Realm db = object.getRealm();
            {
                return JsonParser.getInstance().serializeToJSONObject(db.copyFromRealm(object));
            }
        }

        return JsonParser.getInstance().serializeToJSONObject(object);
    }

    /**
     * Builds one JSON array from the entities. Valid managed RealmObjects are replaced by detached
     * copies made through a locally opened instance, and everything else is added unchanged. For
     * example, a managed A and a plain B become [copy of A, B]. A null or empty source still opens
     * and closes the instance, then returns null.
     */
    public static JsonElement toJSONArray(List<EEntity> source)
    {

        List<Object> list = new ArrayList<Object>();
        Realm db = DBManager.getDBInstance();

        if(io.edo.utils.Lists.size(source) > 0)
        {
            for(EEntity e : source)
            {
                if(e instanceof RealmObject)
                {
                    RealmObject object = (RealmObject)e;

                    if(object.isValid() && object.isManaged())
                    {
                        list.add(db.copyFromRealm(object));
                    }
                    else
                    {
                        list.add(e);
                    }
                }
                else
                {
                    list.add(e);
                }
            }
        }

        if(list.size() > 0)
        {
            try
            {
                return JsonParser.getInstance().serializeToJSONObject(list);
            }
            finally
            {
                // The close sits in finally so the instance is released even if serialization
                // throws. The empty case closes it separately below.
                db.close();
            }
        }

        db.close();
        return null;
    }

    /**
     * A wrapper interface function that gives you a Realm instance and expects implementation of
     * database operation.
     *
     * @see #async(Transaction)
     */
    public interface Transaction {
        /**
         * The implementation of this method is expected to contain database operations that needs to be
         * performed on a database instance.
         *
         * @param realm
         */
        void execute(Realm realm);
    }

    /**
     * This is the unit of work for writeSync and writeAsync. execute runs inside a write
     * transaction, or with null when there is no instance. onComplete does nothing by default and
     * is called after the instance is closed, whether or not execute succeeded.
     */
    abstract public static class WriteTransaction {
        /**
         * The implementation of this method is expected to contain database operations that needs to be
         * performed on a database instance.
         *
         * @param realm
         */
        public abstract void execute(Realm realm);

        /**
         * The implementation of this method is expected to contain operations that needs to be
         * performed on a transaction success.
         *
         */
        public void onComplete()
        {

        }
    }

    /**
     * Every block tests for one exact oldVersion and then increments it, so a file at version N
     * runs every later block in order within one migrate call. Example: oldVersion 15 adds format,
     * recipient and customColors, moves to 16, adds projects and destinationId and sets the resync
     * flags, moves to 17, adds triggerDate, moves to 18, creates EResourceContact, moves to 19,
     * and adds routines. The hasField checks skip fields that are already present. The resync and
     * fix helpers only write preference flags and do not change data here.
     */
    static RealmMigration migration = new RealmMigration() {

        @Override
        public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
            // DynamicRealm exposes an editable schema
            RealmSchema schema = realm.getSchema();

            // Migrate to version 1;

            if (oldVersion == 1)
            {
                RealmObjectSchema EResource = schema.get("EResource");

                // if pinned attribute is not already in db
                if (!EResource.hasField("pinned"))
                    EResource.addField("pinned", Boolean.class);

                if (!EResource.hasField("archived"))
                    EResource.addField("archived", Boolean.class);

                // Moving to the next version lets the following block run in this same migrate
                // call.
                oldVersion++;
            }

            // Migrate to version 2
            //  Added EPreference
            //      timeFormat
            //      dateFormat
            //      syncCalendar
            //
            if (oldVersion == 2)
            {
                // create EPreference Object
                RealmObjectSchema EPreference = schema.create("EPreference")
                        .addField("syncCalendar", Boolean.class)
                        .addField("timeFormat", String.class)
                        .addField("dateFormat", String.class);

                // Links each contact to the EPreference class that was just created.
                RealmObjectSchema EContact = schema.get("EContact");

                // add preferences to EContact
                if(!EContact.hasField("preferences"))
                    EContact.addRealmObjectField("preferences", schema.get("EPreference"));

                RealmObjectSchema EResource = schema.get("EResource");

                // add web link connection to EResource
                if(!EResource.hasField("webLink"))
                    EResource.addField("webLink", String.class);

                // calendar related fields
                if (!EResource.hasField("calendarName"))
                    EResource.addField("calendarName", String.class);

                if (!EResource.hasField("foregroundColor"))
                    EResource.addField("foregroundColor", String.class);

                if (!EResource.hasField("location"))
                    EResource.addField("location", String.class);

                if (!EResource.hasField("allDay"))
                    EResource.addField("allDay", Boolean.class);

                // add tasks and notes to EContainer
                RealmObjectSchema EContainer = schema.get("EContainer");

                if(!EContainer.hasField("tasks"))
                    EContainer.addRealmListField("tasks", schema.get("EResource"));

                if(!EContainer.hasField("notes"))
                    EContainer.addRealmListField("notes", schema.get("EResource"));

                oldVersion++;
            }

            // Migrate to version 3
            //  Added file fields to EResource, EOperationParams and EStorage objects
            //
            if (oldVersion == 3)
            {
                RealmObjectSchema EResource = schema.get("EResource");

                if (!EResource.hasField("cloudId"))
                    EResource.addField("cloudId", String.class);

                if (!EResource.hasField("thumbnail"))
                    EResource.addField("thumbnail", String.class);

                if (!EResource.hasField("path"))
                    EResource.addField("path", String.class);

                if (!EResource.hasField("imgWidth"))
                    EResource.addField("imgWidth", Integer.class);

                if (!EResource.hasField("imgHeight"))
                    EResource.addField("imgHeight", Integer.class);

                if (!EResource.hasField("size"))
                    EResource.addField("size", Long.class);

                if (!EResource.hasField("mimeType"))
                    EResource.addField("mimeType", String.class);

                if (!EResource.hasField("downloadUrl"))
                    EResource.addField("downloadUrl", String.class);

                if (!EResource.hasField("uploadUrl"))
                    EResource.addField("uploadUrl", String.class);

                // Removing viewType also discards the values stored in it.
                if (EResource.hasField("viewType"))
                    EResource.removeField("viewType");


                // Adds the pLoc string to EPosition. EPosition is linked as source and destination
                // by the EOperationParams class created below.
                RealmObjectSchema EPosition = schema.get("EPosition");

                if (!EPosition.hasField("pLoc"))
                    EPosition.addField("pLoc", String.class);


                RealmObjectSchema EActivity = schema.get("EActivity");

                // Renaming keeps the stored values under the new name clientStatus.
                if(EActivity.hasField("status"))
                    EActivity.renameField("status", "clientStatus");

                // EOperationParams is created first so that EActivity.params can link to it. Its
                // source and destination both link to EPosition.
                RealmObjectSchema EOperationParams = schema.create("EOperationParams")
                        .addRealmObjectField("source", schema.get("EPosition"))
                        .addRealmObjectField("destination", schema.get("EPosition"))
                        .addField("destinationPageDate", Long.class)
                        .addField("destinationStartDate", Long.class)
                        .addField("date", Long.class)
                        .addField("offset", Integer.class)
                        .addField("limit", Integer.class)
                        .addField("inHome", Boolean.class);

                if(!EActivity.hasField("params"))
                    EActivity.addRealmObjectField("params", schema.get("EOperationParams"));

                // EPreference entity change
                RealmObjectSchema EPreference = schema.get("EPreference");
                // timeFormat and dateFormat are dropped here and added back at step 6, so any
                // values they held before step 3 are gone by then.
                if(EPreference.hasField("timeFormat"))
                    EPreference.removeField("timeFormat");

                if(EPreference.hasField("dateFormat"))
                    EPreference.removeField("dateFormat");


                // EContact receives two changes in this step: a link to the newly created EStorage
                // and an emailVerified flag.
                RealmObjectSchema EContact = schema.get("EContact");

                // EStorage object creation
                RealmObjectSchema EStorage = schema.create("EStorage")
                        .addField("filesStored", Long.class)
                        .addField("quotaTotal", Long.class)
                        .addField("quotaUsed", Long.class);


                if(!EContact.hasField("storage"))
                    EContact.addRealmObjectField("storage", schema.get("EStorage"));

                // EContact entity change
                if(!EContact.hasField("emailVerified"))
                    EContact.addField("emailVerified", Boolean.class);

                oldVersion++;
            }

            // Migrate to version 4
            //  Added Fields to EResource
            //      enable optional properties
            //      alarms

            if(oldVersion == 4)
            {
                // EResource optionals
                RealmObjectSchema EResource = schema.get("EResource");

                // Each date field is rebuilt as a nullable Long through makeOptional, which keeps
                // the existing values.
                if(EResource.hasField("cDate"))
                    makeOptional(EResource,"cDate", Long.class);

                if(EResource.hasField("mDate"))
                    makeOptional(EResource,"mDate", Long.class);

                if(EResource.hasField("date"))
                    makeOptional(EResource,"date", Long.class);

                if(EResource.hasField("startDate"))
                    makeOptional(EResource, "startDate", Long.class);

                if(EResource.hasField("endDate"))
                    makeOptional(EResource,"endDate", Long.class);

                // ---------
                // alarms
                if(!EResource.hasField("alarms"))
                    EResource.addRealmListField("alarms", schema.get("EResource"));

                if(!EResource.hasField("advance"))
                    EResource.addField("advance", Long.class);

                // ---------
                // recurrenceId
                if(!EResource.hasField("recurrenceId"))
                    EResource.addField("recurrenceId", String.class);

                // The recurrence sets are added as strings on the operation parameters.
                RealmObjectSchema EOperationParams = schema.get("EOperationParams");

                // recurrenceSet and excludedSet
                if(!EOperationParams.hasField("recurrenceSet"))
                    EOperationParams.addField("recurrenceSet", String.class);

                if(!EOperationParams.hasField("excludedSet"))
                    EOperationParams.addField("excludedSet", String.class);

                oldVersion++;
            }

            // no schema changes
            if(oldVersion == 5)
            {
                // Version 5 has no schema change; it only advances the step.
                oldVersion++;
            }

            // Migrate to version 7
            if(oldVersion == 6)
            {
                // add EOperationParams
                // - timezone : used for createResource or serializeResource operation.
                RealmObjectSchema EOperationParams = schema.get("EOperationParams");

                // Adds the timezone string to EOperationParams for this step.
                if(!EOperationParams.hasField("timezone"))
                    EOperationParams.addField("timezone", String.class);


                // EPreferences timeformat, dateformat and weekStartsOnMonday
                // nullable
                RealmObjectSchema EPreference = schema.get("EPreference");

                // The format fields come back here as nullable strings, together with
                // weekStartsOnMonday and timezone.
                if(!EPreference.hasField("timeFormat"))
                    EPreference.addField("timeFormat", String.class);

                if(!EPreference.hasField("dateFormat"))
                    EPreference.addField("dateFormat", String.class);

                if(!EPreference.hasField("weekStartsOnMonday"))
                    EPreference.addField("weekStartsOnMonday", Boolean.class);

                if(!EPreference.hasField("timezone"))
                    EPreference.addField("timezone", String.class);


                // Drops the contact's localPreferences link before the ELocalPreferences class
                // itself is removed below.
                RealmObjectSchema EContact = schema.get("EContact");

                // localPreferences not used anymore
                if(EContact.hasField("localPreferences"))
                    EContact.removeField("localPreferences");

                // removing old ELocalPreferences from DB
                schema.remove("ELocalPreferences");


                // added on supporting separated task container and note container.
                // EResource: calendars, accountId, accountName and number of Occurrences
                RealmObjectSchema EResource = schema.get("EResource");

                // collections is a list of EResource inside EResource, the same self-referencing
                // kind of list as alarms.
                if(!EResource.hasField("collections"))
                    EResource.addRealmListField("collections", schema.get("EResource"));

                if(!EResource.hasField("accountId"))
                    EResource.addField("accountId", String.class);

                if(!EResource.hasField("accountName"))
                    EResource.addField("accountName", String.class);

                if(!EResource.hasField("occurrences"))
                    EResource.addField("occurrences", Integer.class);

                // EContainer: tasksCollections and notesCollections
                RealmObjectSchema EContainer = schema.get("EContainer");

                // Adds the separate task and note collection lists to EContainer, next to the
                // tasks and notes lists added at step 2.
                if(!EContainer.hasField("tasksCollections"))
                    EContainer.addRealmListField("tasksCollections", schema.get("EResource"));

                if(!EContainer.hasField("notesCollections"))
                    EContainer.addRealmListField("notesCollections", schema.get("EResource"));

                // Only stores a resyncData flag in Preferences; no records are touched during
                // migration.
                resyncData();

                oldVersion++;
            }

            // no schema changes
            if(oldVersion == 7)
            {
                // Version 7 has no schema change; it only advances the step.
                oldVersion++;
            }

            /**
             * add analysis for operation params; add analysis field to resource
             * add plan and planExp to contact
             */
            if(oldVersion == 8)
            {
                // Adds the analysis string to EOperationParams.
                RealmObjectSchema EOperationParams = schema.get("EOperationParams");

                if(!EOperationParams.hasField("analysis"))
                    EOperationParams.addField("analysis", String.class);

                // Adds plan as a string and planExp as a Long to EContact.
                RealmObjectSchema EContact = schema.get("EContact");

                // adding plan and planExp Field
                if(!EContact.hasField("plan"))
                    EContact.addField("plan", String.class);

                if(!EContact.hasField("planExp"))
                    EContact.addField("planExp", Long.class);

                RealmObjectSchema EResource = schema.get("EResource");

                if(!EResource.hasField("analysis"))
                    EResource.addField("analysis", String.class);

                oldVersion++;

            }

            /**
             * add rrule for a resource; add outsource for a resource
             */
            if(oldVersion == 9)
            {
                // recurrence and outsource are added as nullable boxed types, so existing rows get
                // null.
                RealmObjectSchema EResource = schema.get("EResource");

                if(!EResource.hasField("recurrence"))
                    EResource.addField("recurrence", String.class);

                if(!EResource.hasField("outsource"))
                    EResource.addField("outsource", Boolean.class);

                oldVersion++;
            }

            /**
             * add priority to resource.
             * added plan info to contact
             */
            if(oldVersion == 10)
            {
                // Adds priority as a nullable Integer on EResource.
                RealmObjectSchema EResource = schema.get("EResource");

                if(!EResource.hasField("priority"))
                    EResource.addField("priority", Integer.class);

                // EPlanInfo object creation
                RealmObjectSchema EPlanInfo = schema.create("EPlanInfo")
                        .addField("paymentMethod", String.class)
                        .addField("status", String.class);

                // added in contact planInfo
                RealmObjectSchema EContact = schema.get("EContact");

                if(!EContact.hasField("planInfo"))
                    EContact.addRealmObjectField("planInfo", schema.get("EPlanInfo"));

                RealmObjectSchema EPreference = schema.get("EPreference");

                // Adds autoMoveUnfinished to EPreference, then sets the resyncData flag.
                if(!EPreference.hasField("autoMoveUnfinished"))
                    EPreference.addField("autoMoveUnfinished", Boolean.class);

                resyncData();

                oldVersion++;
            }


            /**
             * added EPlanInfo.productId field
             */
            if(oldVersion == 11)
            {
                // Adds productId to the EPlanInfo class created at step 10.
                RealmObjectSchema EPlanInfo = schema.get("EPlanInfo");

                if(!EPlanInfo.hasField("productId"))
                    EPlanInfo.addField("productId", String.class);

                oldVersion++;
            }

            /**
             * added task lists containers
             */
            if(oldVersion == 12)
            {
                // taskLists and taskListsCollections follow the same pairing of items and their
                // collections used for tasks and notes.
                RealmObjectSchema EContainer = schema.get("EContainer");

                if(!EContainer.hasField("taskLists"))
                    EContainer.addRealmListField("taskLists", schema.get("EResource"));

                if(!EContainer.hasField("taskListsCollections"))
                    EContainer.addRealmListField("taskListsCollections", schema.get("EResource"));

                oldVersion++;
            }

            /**
             * no schema changes
             */
            if(oldVersion == 13)
            {
                // Version 13 has no schema change; it only advances the step.
                oldVersion++;
            }

            /**
             * add desc to resource and flag the error fix for this version
             */
            if(oldVersion == 14)
            {
                // desc
                RealmObjectSchema EResource = schema.get("EResource");

                if(!EResource.hasField("desc"))
                    EResource.addField("desc", String.class);

                // Called before the increment, so the flag is stored under the key fixError14.
                fixError(oldVersion);
                oldVersion++;
            }

            /**
             * - format for operation params
             * - recipient for resource
             * - customColors preference
             */
            if(oldVersion == 15)
            {
                // Adds format to EOperationParams.
                RealmObjectSchema EOperationParams = schema.get("EOperationParams");

                if(!EOperationParams.hasField("format"))
                    EOperationParams.addField("format", String.class);


                // Adds recipient to EResource.
                RealmObjectSchema EResource = schema.get("EResource");

                if(!EResource.hasField("recipient"))
                    EResource.addField("recipient", String.class);

                // Adds customColors to EPreference.
                RealmObjectSchema EPreference = schema.get("EPreference");

                if(!EPreference.hasField("customColors"))
                    EPreference.addField("customColors", String.class);

                oldVersion++;
            }

            /**
             * - project containers
             * - destinationId for operation params
             */
            if(oldVersion == 16)
            {
                // projects and projectsCollections follow the same item and collection pairing as
                // the other containers.
                RealmObjectSchema EContainer = schema.get("EContainer");

                if(!EContainer.hasField("projects"))
                    EContainer.addRealmListField("projects", schema.get("EResource"));

                if(!EContainer.hasField("projectsCollections"))
                    EContainer.addRealmListField("projectsCollections", schema.get("EResource"));


                // Adds destinationId to EOperationParams.
                RealmObjectSchema EOperationParams = schema.get("EOperationParams");

                if(!EOperationParams.hasField("destinationId"))
                    EOperationParams.addField("destinationId", String.class);


                // Auto-hide mode is switched on before the resyncData flag is set.
                ECalendarDAO.setAutoHideMode(true);
                resyncData();

                oldVersion++;
            }

            /**
             * triggerDate for resource
             */
            if(oldVersion == 17)
            {
                // Adds triggerDate as a nullable Long on EResource.
                RealmObjectSchema EResource = schema.get("EResource");

                if(!EResource.hasField("triggerDate"))
                    EResource.addField("triggerDate", Long.class);
                oldVersion++;
            }

            /**
             * EResourceContact object creation
             * add meeting attendees, timezone and role to resource
             */
            if(oldVersion == 18)
            {
                // The _id field must exist before addPrimaryKey can mark it, which is why the
                // chain adds it first.
                RealmObjectSchema EResourceContact = schema.create("EResourceContact")
                        .addField("_id", String.class)
                        .addPrimaryKey("_id")
                        .addField("email", String.class)
                        .addField("displayName", String.class)
                        .addField("organizer", Boolean.class)
                        .addField("currentUser", Boolean.class)
                        .addField("optional", Boolean.class)
                        .addField("responseStatus", String.class)
                        .addField("comment", String.class)
                        .addField("additionalGuests", Integer.class)
                        .addField("thumbnail", String.class);


                // attendees links resources to the new EResourceContact class. timezone and role
                // are plain strings.
                RealmObjectSchema EResource = schema.get("EResource");

                if(!EResource.hasField("timezone"))
                    EResource.addField("timezone", String.class);

                if(!EResource.hasField("role"))
                    EResource.addField("role", String.class);

                if(!EResource.hasField("attendees"))
                    EResource.addRealmListField("attendees", schema.get("EResourceContact"));

                // Sets only the resyncCalendars flag; unlike steps 6, 10 and 16 it does not set
                // resyncData.
                resyncCalendars();
                oldVersion++;
            }

            /**
             * routines container
             */
            if(oldVersion == 19)
            {


                // Adds the routines list of EResource to EContainer.
                RealmObjectSchema EContainer = schema.get("EContainer");

                if(!EContainer.hasField("routines"))
                    EContainer.addRealmListField("routines", schema.get("EResource"));


            }
        }
    };

    /**
     * Rebuilds a field as nullable by adding a temporary field of the boxed class, copying each
     * object's value into it, removing the original and renaming the temporary field back. For
     * example, cDate is copied into cDate_temp, cDate is removed, and cDate_temp becomes cDate.
     * Values are copied only when optional is Long.class; for any other class the new field starts
     * without the old values.
     */
    public static void makeOptional(RealmObjectSchema schema, String fieldName, final Class<?> optional)
    {
        final String tempName = fieldName + "_temp";
        schema.addField(tempName, optional)
                .transform(new RealmObjectSchema.Function() {
                    @Override
                    public void apply(DynamicRealmObject obj) {
                        if(optional.equals(Long.class))
                            obj.setLong(tempName, obj.getLong(fieldName));
                    }
                })
                .removeField(fieldName)
                .renameField(tempName, fieldName);
    }

    /**
     * Stores the resyncData flag as true in Preferences. The flag is only set here.
     */
    public static void resyncData()
    {
        Preferences pref = new Preferences();

        pref.put("resyncData", true);
    }

    /**
     * Stores the resyncCalendars flag as true in Preferences.
     */
    public static void resyncCalendars()
    {
        Preferences pref = new Preferences();

        pref.put("resyncCalendars", true);
    }

    /**
     * The key includes the version, so each version has its own flag. For example, version 14
     * gives fixError14.
     */
    public static void fixError(long version)
    {
        Preferences pref = new Preferences();

        pref.put("fixError" + version, true);
    }

    public static class Lists
    {
        /**
         * A pos of -1 selects replace mode: an object already present is replaced at its own
         * index, and a new one is appended.
         */
        public static <T extends RealmObject> void insertOrReplace(@NonNull RealmList<T> list, T obj)
        {
            insertOrReplace(list, obj, -1);
        }

        /**
         * The list check in contains goes by id for managed lists of entities, but indexOf goes by
         * equality. That is why a found object can still give i = -1, and then it is treated like
         * a new one. Example with [A,B,C]: B and pos -1 replaces index 1. B and pos 0 removes B,
         * then inserts it at 0, giving [B,A,C]. D and pos 5 appends, giving [A,B,C,D].
         */
        public static <T extends RealmObject> void insertOrReplace(@NonNull RealmList<T> list, T obj, int pos)
        {
            if(obj == null)
                return;

            boolean replace = false;

            if(contains(list, obj))
            {
                int i = list.indexOf(obj);

                if(i >= 0) // just for safe
                {
                    T temp = list.get(i);

                    // Replace mode applies when no position was asked for, or when the object
                    // already sits at the requested index.
                    replace = (i == pos || pos == -1); // replace mode

                    if(!replace)
                    {
                        list.remove(i);

                        // When obj is unmanaged, the moved-out entry is deleted from Realm, not just
                        // unlinked; pos then indexes the shortened list.
                        if(temp.isManaged() && !obj.isManaged())
                            temp.deleteFromRealm();
                    }
                    // A negative pos takes the found index, so the object is written back at the
                    // place it came from.
                    if(pos < 0)
                        pos = i;
                }
            }

            // if index is a valid index
            if(list.size() > pos && pos > -1)
            {
                // if replace mode on
                if(replace)
                    io.edo.utils.Lists.set(list, pos, obj);
                else // or insert mode on
                    io.edo.utils.Lists.add(list, pos, obj);
            }
            else // append at the end of list
            {
                // Reached when obj was absent and pos is negative or too large. It is also reached
                // when removing the old entry shortened the list below pos. Example: [A,B,C] with
                // B and pos 2 gives [A,C], then appends, giving [A,C,B].
                io.edo.utils.Lists.add(list, obj);
            }
        }

        /**
         * In a valid managed list, an EEntity counts as present when any element has the same _id,
         * even if it is a different object. All other cases use the list's equality check.
         */
        public static <T extends RealmObject> boolean contains(RealmList<T> list, T object) {

            boolean res = false;

            // managed lists of entities are checked by id, others by equality
            if(object instanceof EEntity && list.isValid() && list.isManaged())
            {
                res = list.where().equalTo("_id", ((EEntity) object).getId()).count() > 0;
            }
            else
            {
                res = list.contains(object);
            }

            return res;
        }

        /**
         * Delegates the lookup of index 0 to the general Lists helper and casts the result to the
         * element type.
         */
        public static <T extends RealmObject> T getFirst(RealmList<T> list)
        {
            return (T) io.edo.utils.Lists.get(list, 0);
        }

        /**
         * Replaces the whole content: clears first, then adds the new elements in order. A null
         * newElements leaves the list empty, and a null source is ignored.
         */
        public static <T extends RealmObject> void set(@NonNull RealmList<T> source, @NonNull  List<T> newElements)
        {
            if(source == null)
                return;

            source.clear();

            if(newElements != null)
                source.addAll(newElements);
        }

        /**
         * Delegates the removal to the general Lists helper.
         */
        public static <T extends RealmObject> void remove(RealmList<T> list, T obj)
        {
            io.edo.utils.Lists.remove(list, obj);
        }
    }
}
