/*
 * Keeps localized text entries and their drafts in one SQLite database per language, filled first
 * from a bundled settings archive and later from server responses. At startup, loadSettings
 * extracts the archive into the app's private Sydalio directory, reads app.sydalio as JSON, and
 * parseSettings writes each language's entries into a store obtained from getOrCreateStore. Server
 * updates arrive either as a JSONObject through parseData or as a token stream through
 * parseResponse. Both write a group only when its version is greater than the stored one, and each
 * group is written inside one write transaction. Readers call getValue, getEntry and
 * getGroupVersion, which lock the store and, on a corrupt database, wipe and reload everything
 * through clearCacheAndRetry. The stores map, availableLanguages and the settings fields are state
 * shared by all these paths, and clearCacheAndRetry rebuilds them.
 */
package com.sydalio.android;

import static com.sydalio.android.StreamingJson.Token.BEGIN_OBJECT;
import static com.sydalio.android.StreamingJson.Token.END_OBJECT;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every reader and parser here shares the stores map, the settings fields and availableLanguages.
 * The constructor must have run with a non-null context before any other method is usable, because
 * those fields stay null otherwise.
 */
final class SettingsCache
{
    /**
     * Contract for one language's key/value store. Readers return null or -1 when nothing is found
     * and throw CorruptCacheException only for a corrupt database. In SqliteEntryStore the put
     * methods depend on statements compiled by beginWriteTransaction, so they belong between it
     * and commitWriteTransaction.
     */
    private interface EntryStore
    {
        public Entry getEntry(String key) throws CorruptCacheException;
        public String getValue(String key) throws CorruptCacheException;
        public int getGroupVersion(String key) throws CorruptCacheException;

        public void putEntry(String key, String data, String draft);
        public void putGroupVersion(String key, int version);

        public void open2();
        public void close2();
        public void flush();
        public boolean isClosed();

        public void beginWriteTransaction();
        public void commitWriteTransaction();
    }

    /**
     * Inner class backing one language with a database file that holds the tables entries(key,
     * value, draft) and groups(name, version). It works only while database is non-null, which is
     * what isClosed reports.
     */
    private final class SqliteEntryStore implements EntryStore
    {
        /**
         * Set once in the constructor and reused by log and open2; it stays null when the
         * constructor received a null path.
         */
        String 						path;
        /**
         * Both statements are compiled by beginWriteTransaction and closed and cleared by
         * commitWriteTransaction or abortWriteTransaction, so they are non-null only while a write
         * transaction is open.
         */
        SQLiteStatement 			groupStatement;
        SQLiteStatement				entryStatement;
        SQLiteDatabase				database;

        /**
         * Gates every log call. Callers still build their message strings before the check runs.
         */
        boolean loggingEnabled	= false;

        /**
         * Opens or creates the database file at the given path and makes sure both tables exist.
         * On a null path or an open failure it only logs and leaves database null. isClosed then
         * returns true, which lets the SettingsCache constructor detect an unusable cache.
         */
        SqliteEntryStore(String databasePath)
        {
            if ( databasePath == null )
            {
                Logger.error("Error 133 - Database path not initalized!");
                return;
            }
            this.path = databasePath;

            log( "ALDBSqlite.ALDBSqlite('" + path + "')" );
            // Because database starts from null, the check below always falls through to
            // openDatabase, the same steps that open2 performs.
            database = null;

            // open database
            log( "ALDBSqlite.open( false )" );
            if (database != null)
            {
                Logger.error("Error 155 - Database already open!");
            }
            else
            {
                try {
                    // CREATE_IF_NECESSARY creates a missing file. NO_LOCALIZED_COLLATORS opens the
                    // database without localized collator support.
                    database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.CREATE_IF_NECESSARY|SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                } catch (SQLiteException e) {
                    Logger.error("Error 156 - Failed to open/create database. Error: %s", e.getLocalizedMessage(), e);
                    database = null;
                }
                if (database == null)
                    Logger.error("Error 157 - Database not open (open).");
            }

            if (database != null)
            {
                try
                {
                    // IF NOT EXISTS keeps existing rows when a file is reopened. key is the
                    // primary key, so INSERT OR REPLACE in putEntry overwrites a key's row instead
                    // of adding a second one.
                    database.execSQL("CREATE TABLE IF NOT EXISTS entries (key TEXT PRIMARY KEY, value TEXT, draft TEXT)");
                }
                catch (Exception e)
                {
                    Logger.error("Error 134 - Failed to create entries table. Error: %s", e.getLocalizedMessage(), e);
                }

                try
                {
                    // name is the primary key, so each group has at most one stored version, and
                    // putGroupVersion replaces it.
                    database.execSQL("CREATE TABLE IF NOT EXISTS groups (name TEXT PRIMARY KEY, version INTEGER)");
                }
                catch (Exception e)
                {
                    Logger.error("Error 135 - Failed to create groups table. Error: %s", e.getLocalizedMessage(), e);
                }
            }
            else
                Logger.error("Error 136 - Database is nil");
        }

        /**
         * Prefixes the message with the file name between the last '/' and the last '.' of path;
         * for example, '/x/abc/de.sqlite' gives 'de'.
         */
        private void log( String message )
        {
            if ( this.loggingEnabled )
            {
                int s = path.lastIndexOf('/');
                int e = path.lastIndexOf('.');
                Logger.debug(path.substring(s + 1, e) + " - " + message);
            }
        }

        @Override
        public boolean isClosed()
        {
            return (database == null);
        }

        /**
         * Removes CDATA markers and keeps their content. For example, 'a<![CDATA[b]]>c' becomes
         * 'abc', and text with several sections is processed one pair at a time.
         */
        private String stripCdata(String value) {
            int cdataStart;
            int cdataEnd;

            while(true) {
                cdataStart = value.indexOf("<![CDATA[");
                cdataEnd = value.indexOf("]]>");

                // 9 and 3 are the lengths of the opening and closing markers. When a marker is
                // missing, indexOf gives -1 and substring throws, so the text is returned as
                // processed so far; for example, 'a<![CDATA[b' has no end marker and comes back
                // unchanged.
                try {
                    value =   value.substring(0, cdataStart)
                            + value.substring(cdataStart + 9, cdataEnd)
                            + value.substring(cdataEnd + 3, value.length());
                } catch( Exception e ) {
                    return value;
                }

                // Only another opening marker restarts the loop; a leftover closing marker on its
                // own stays in the text.
                if ( !value.contains("<![CDATA[")) break;
            }

            return value;
        }

        /**
         * Writes or replaces one row through entryStatement, so it has to run inside
         * beginWriteTransaction and commitWriteTransaction. CDATA markers are stripped first, and
         * a null or empty value or draft is stored as SQL NULL. A null key, a closed database or a
         * failed execute only logs, and the entry is skipped.
         */
        @Override
        public void putEntry(final String key, String value, String draft)
        {
            log( "ALDBSqlite.createOrUpdateEntry( '" + key + "', '" + value + "', '" + draft + "' )" );

            if ( value != null && value.contains("<![CDATA["))
                value = stripCdata(value);
            if ( draft != null && draft.contains("<![CDATA["))
                draft = stripCdata(draft);

            if (database == null)
            {
                Logger.error("Error 136 - Database not open (createOrUpdateEntry).");
                return;
            }


            if (key == null)
            {
                Logger.error("Error 137 - Empty key (createOrUpdateEntry).");
                return;
            }
            // Parameters bind by position: @KEY, @VALUE and @DRAFT in the compiled INSERT are
            // numbered 1, 2 and 3 in the order they appear.
            entryStatement.bindString (1, key);
            if (value != null && value.length() > 0)
                entryStatement.bindString (2, value);
            else
                entryStatement.bindNull (2);

            if (draft != null && draft.length() > 0)
                entryStatement.bindString (3, draft);
            else
                entryStatement.bindNull (3);

            try
            {
                entryStatement.execute();
            }
            catch (SQLiteException e)
            {
                Logger.error("Error 146 - Failed to add entry. Error: %s", e.getLocalizedMessage(), e);
            }
        }

        /**
         * Replaces the groups row for the name with the given version through groupStatement,
         * which beginWriteTransaction compiles. A closed database or a null name only logs.
         */
        @Override
        public void putGroupVersion(String key, int version)
        {
            log( "ALDBSqlite.createOrUpdateGroup( '" + key + "', " + version + " )" );
            if (database == null)
                Logger.error("Error 147 - Database not open (createOrUpdateGroup).");
            else if (key == null)
                Logger.error("Error 148 - Empty name (createOrUpdateGroup).");
            else
            {
                // In the compiled statement @NAME is parameter 1, and the plain ? after it gets
                // number 2, which matches these binds.
                groupStatement.bindString (1, key);
                groupStatement.bindLong (2, version);
                try
                {
                    groupStatement.execute();
                }
                catch (SQLiteException e)
                {
                    Logger.error("Error 149 - Failed to add group. Error: %s", e.getLocalizedMessage());
                }
            }
        }

        /**
         * Returns null when no row exists, when the database is closed, or when an error other
         * than corruption occurs. It returns '' when the row exists but its value is SQL NULL, so
         * callers can tell a missing key from an empty one. Only SQLiteDatabaseCorruptException
         * becomes CorruptCacheException, which is what triggers a wipe in the outer getValue.
         */
        @Override
        public String getValue(String key)
                throws CorruptCacheException
        {
            log( "ALDBSqlite.entryValueForKey( '" + key + "' )" );

            String entryValue = null;
            boolean entryExists = false;

            if (database != null)
            {
                Cursor cursor = null;
                try
                {
                    String[] selectionArgs = new String[] { key };
                    // The @KEY placeholder is filled from selectionArgs by position, so the key is
                    // bound as a value rather than spliced into the SQL text.
                    cursor = database.rawQuery ("SELECT value FROM entries WHERE key=@KEY", selectionArgs);
                    if (cursor.moveToFirst())
                    {
                        entryExists = true;
                        entryValue = cursor.getString(cursor.getColumnIndex("value"));
                    }
                }
                catch (SQLiteDatabaseCorruptException e)
                {
                    Logger.error("Error 152c - Failed to get value. Error: %s", e.getLocalizedMessage(), e);
                    throw new CorruptCacheException();
                }
                catch (Exception e)
                {
                    Logger.error("Error 152 - Failed to get value. Error: %s", e.getLocalizedMessage(), e);
                }
                finally
                {
                    // Runs on every path, including the corruption throw, so no cursor is left
                    // open.
                    if (cursor != null)
                        cursor.close();
                }

                if (entryExists && entryValue == null)
                    entryValue = "";
            }
            else
            {
                Logger.error("Error 151 - Database not open (entryValueForKey).");
                return null;
            }

            log( "ALDBSqlite.entryValueForKey( '" + key + "' ) = [ '" + entryValue + "' ]" );

            return entryValue;
        }

        /**
         * Returns -1 when the group has no row, the database is closed or a non-corruption error
         * occurs. The parsers compare against this value, so a group that was never stored is
         * written for any incoming version of 0 or more.
         */
        @Override
        public int getGroupVersion(String key)
                throws CorruptCacheException
        {
            log( "ALDBSqlite.getGroupVersion( '" +key+ "' )");

            int version = -1;

            if (database != null)
            {
                Cursor cursor = null;
                try
                {
                    String[] selectionArgs = new String[] { key };
                    cursor = database.rawQuery ("SELECT version FROM groups WHERE name=@NAME", selectionArgs);
                    if (cursor.moveToFirst())
                        version = cursor.getInt(cursor.getColumnIndex("version"));
                }
                catch (SQLiteDatabaseCorruptException e)
                {
                    Logger.error("Error 154c - Failed to get group version. Error: %s", e.getLocalizedMessage());
                    throw new CorruptCacheException();
                }
                catch (Exception e)
                {
                    Logger.error("Error 154 - Failed to get group version. Error: %s", e.getLocalizedMessage());
                }
                finally
                {
                    if (cursor != null)
                        cursor.close();
                }
            }
            else
            {
                Logger.error("Error 153 - Database not open (getGroupVersion).");
                return -1;
            }

            log( "ALDBSqlite.getGroupVersion( '" +key+ "' ) = [ '" + version + "' ]");

            return version;
        }

        /**
         * Returns null when the key has no row or the database is closed. For an existing row, a
         * NULL value or draft becomes '', so a returned Entry never holds null in those two
         * fields.
         */
        @Override
        public Entry getEntry(String key)
                throws CorruptCacheException
        {
            log( "ALDBSqlite.entryForKey( '" +key+ "' )");

            Entry entry = null;

            if (database != null)
            {
                Cursor cursor = null;
                try
                {
                    String[] selectionArgs = new String[] { key };
                    cursor = database.rawQuery ("SELECT value,draft FROM entries WHERE key=@KEY", selectionArgs);

                    if (cursor.moveToFirst())
                    {
                        int valueIndex = cursor.getColumnIndex("value");
                        int draftIndex = cursor.getColumnIndex("draft");
                        String value;
                        String draft;
                        if ( !cursor.isNull(valueIndex) )
                        {
                            value = cursor.getString(valueIndex);
                        }
                        else
                            value = "";
                        if ( !cursor.isNull(draftIndex) )
                        {
                            draft = cursor.getString(draftIndex);
                        }
                        else
                            draft = "";

                        entry = new Entry( key, value, draft );
                    }
                }
                catch (SQLiteDatabaseCorruptException e)
                {
                    Logger.error("Error 151c - Failed to get entry. Error: %s", e.getLocalizedMessage(), e);
                    throw new CorruptCacheException();
                }
                catch (Exception e)
                {
                    Logger.error("Error 151 - Failed to get entry. Error: %s", e.getLocalizedMessage(), e);
                }
                finally
                {
                    if (cursor != null)
                        cursor.close();
                }
            }
            else
            {
                Logger.error("Error 150 - Database not open (entryForKey).");
                return null;
            }

            log( "ALDBSqlite.entryForKey( '" +key+ "' ) = [ '" +( entry != null ? entry.value + "', '" + entry.draft : entry )+ "' ]");

            return entry;
        }

        /**
         * Nothing to do for SQLite: puts already go through compiled statements, and
         * commitWriteTransaction ends the transaction that holds them.
         */
        @Override
        public void flush()
        {
            return;
        }

        /**
         * Starts a database transaction and compiles the two INSERT OR REPLACE statements used by
         * putEntry and putGroupVersion. Every call must be followed by commitWriteTransaction, or
         * by abortWriteTransaction on failure; both close the statements and end the transaction.
         */
        @Override
        public void beginWriteTransaction()
        {
            log( "ALDBSqlite.beginWriteTransaction()" );

            if (database == null)
            {
                Logger.error("Error 137 - Database not open (beginWriteTransaction).");
                return;
            }

            try
            {
                database.beginTransaction();
            }
            catch (SQLiteException e)
            {
                Logger.error("Error 138 - Could not BEGIN transaction. Error: %s", e.getLocalizedMessage(), e);
            }

            try
            {
                // SQLite table names ignore case, so GROUPS and ENTRIES refer to the tables
                // created in the constructor.
                groupStatement = database.compileStatement("INSERT OR REPLACE INTO GROUPS (name, version) VALUES (@NAME, ?)");
            }
            catch (SQLiteException e)
            {
                Logger.error("Error 139 - Could not prepare insertGroupStatement. Error: %s", e.getLocalizedMessage(), e);
            }

            try
            {
                entryStatement = database.compileStatement("INSERT OR REPLACE INTO ENTRIES (key, value, draft) VALUES (@KEY, @VALUE, @DRAFT)");
            }
            catch (SQLiteException e)
            {
                Logger.error("Error 140 - Could not prepare insertEntryStatement. Error: %s", e.getLocalizedMessage(), e);
            }
        }

        /**
         * Closes both statements before ending the transaction. Calling setTransactionSuccessful
         * before endTransaction is what makes SQLite commit instead of rolling back the puts.
         */
        @Override
        public void commitWriteTransaction()
        {
            log( "ALDBSqlite.commitWriteTransaction()" );

            if (database == null)
            {
                Logger.error("Error 143 - Database not open (commitWriteTransaction).");
                return;
            }

            try
            {
                entryStatement.close();
                entryStatement = null;
                groupStatement.close();
                groupStatement = null;
            }
            catch (Exception e)
            {
                Logger.error("Error 144 - Error closing transactions. Error: %s", e.getLocalizedMessage(), e);
            }

            //commit
            try
            {
                database.setTransactionSuccessful();
                database.endTransaction();
            }
            catch (SQLiteException e)
            {
                Logger.error("Error 145 - Could not COMMIT transaction. Error: %s", e.getLocalizedMessage(), e);
            }
        }

        /**
         * Reopens the same path, for example after close2. A call on an already open store only
         * logs.
         */
        @Override
        public void open2() {
            log( "ALDBSqlite.open( false )" );
            if (database != null)
            {
                Logger.error("Error 155 - Database already open!");
                return;
            }
            try {
                database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.CREATE_IF_NECESSARY|SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            } catch (SQLiteException e) {
                Logger.error("Error 156 - Failed to open/create database. Error: %s", e.getLocalizedMessage(), e);
                database = null;
            }
            if (database == null)
            {
                Logger.error("Error 157 - Database not open (open).");
                return;
            }
        }

        /**
         * Sets database to null only when close succeeds; isClosed and clearCacheAndRetry rely on
         * that value.
         */
        @Override
        public void close2() {
            log( "ALDBSqlite.close()" );
            if (database == null)
            {
                Logger.error("Error 141 - Database not open (close).");
                return;
            }
            try
            {
                database.close();
                database = null;
            }
            catch (SQLiteException e)
            {
                Logger.error("Error 142 - Failed to close database. Error: %s", e.getLocalizedMessage(), e);
            }
        }
    }

    /**
     * The app's private 'Sydalio' directory where the archive is extracted. clearCacheAndRetry
     * deletes its contents through Archive.clear.
     */
    private File cacheDir;
    /**
     * cacheDir plus settingsId. It holds one '<language>.sqlite' file per language and is listed
     * after each parse to fill availableLanguages.
     */
    String settingsPath;
    String settingsId;
    String apiSecret;
    /**
     * Preference key per settings id: id 'abc' gives 'settingsFileVersionabc'. It holds the last
     * '__v' seen in the bundled settings file.
     */
    private static String settingsVersionKeyFormat = "settingsFileVersion%s";

    /**
     * -1 until a settings file or server response supplies '__v'. parseData and parseResponse take
     * the server's base fields only when the server's '__v' is greater than this value.
     */
    int version;
    String baseLanguage;
    boolean collectMissingEnabled;
    boolean draftModeEnabled;

    /**
     * String.format pattern whose only argument is the language, giving for example
     * '<settingsPath>/de.sqlite'. getOrCreateStore and isInsideDatabaseFolder need it to be set.
     */
    String databasePathPattern;
    /**
     * Maps a language key to its store. Lookups and changes synchronize on this map, while each
     * store's own lock guards its reads and transactions.
     */
    HashMap<String, EntryStore> stores;

    Context context;
    boolean settingsFileFound = false;
    /**
     * Counts the wipes done by clearCacheAndRetry. Once it is above 2, corruption is no longer
     * retried, which bounds the recursion in the getters.
     */
    int clearRetryCount = 0;

    /**
     * Language codes taken from the file names in settingsPath after each successful parse;
     * hasLanguage reads this set.
     */
    HashSet<String> availableLanguages;

    /**
     * With a null context every field stays null and the instance cannot be used. After the first
     * load, if the archive status is OK and stores exist but none of them opened, the cache is
     * wiped and reloaded here.
     */
    SettingsCache(Context context) {
        if (context == null)
            return;

        this.context = context;
        this.stores = new HashMap<String, EntryStore>();
        this.availableLanguages = new HashSet<String>();
        boolean clearNeeded = true;

        loadSettings( true );

        // For example, two languages whose databases both failed to open leave clearNeeded true. A
        // single open store is enough to keep the cache.
        if ( Archive.lastStatus == Archive.Status.OK && !this.stores.isEmpty() )
        {
            for (EntryStore store : this.stores.values())
            {
                if (store.isClosed() == false)
                {
                    clearNeeded = false;
                    break;
                }
            }

            if (clearNeeded)
                clearCacheAndRetry();
        }
    }

    /**
     * Closes and drops all stores, forgets the available languages, deletes the extracted files
     * and reloads with firstLoad false. Once clearRetryCount exceeds 2 it returns false and does
     * nothing, so counts 0, 1 and 2 allow at most three wipes over the instance's life. Callers
     * repeat their read only when it returns true.
     */
    private boolean clearCacheAndRetry()
    {
        if (this.clearRetryCount > 2)
            return false;

        Logger.warn("There was an error with the cached database! Clearing cache and trying again...");
        synchronized (this.stores)
        {
            for (EntryStore store : this.stores.values())
                if (!store.isClosed())
                    store.close2();
            this.stores.clear();
        }
        this.availableLanguages.clear();
        Archive.clear(this.cacheDir.getPath(), true);

        loadSettings( false );
        ++this.clearRetryCount;

        return true;
    }

    /**
     * Finds the bundled settings archive, extracts it into cacheDir, reads app.sydalio and passes
     * its JSON to parseSettings. A missing archive, an aborted extraction, an absent or unreadable
     * file, or bad JSON only logs and stops.
     */
    private void loadSettings(boolean firstLoad)
    {
        // Resetting first means a failed reload does not keep the version and flags from an
        // earlier load.
        this.version = -1;
        this.collectMissingEnabled = false;
        this.draftModeEnabled = false;

        this.cacheDir = this.context.getDir("Sydalio", Context.MODE_PRIVATE);
        if( this.cacheDir.exists() == false )
            this.cacheDir.mkdirs();

        // The archive name comes from the manifest meta-data entry 'SydalioSettingsFilename' and
        // defaults to 'sydalio_settings'. Any error during the lookup falls back to the default.
        String settingsFileName = null;
        try {
            ApplicationInfo ai = this.context.getPackageManager().getApplicationInfo(this.context.getPackageName(),
                PackageManager.GET_META_DATA);
            if (ai.metaData != null)
            {
                settingsFileName = ai.metaData.getString("SydalioSettingsFilename");
                if (settingsFileName != null)
                    Logger.info ("Sydalio Setting found : %s value : %s",
                            "SydalioSettingsFilename", settingsFileName);
            }
        } catch (Exception e) {
            Logger.debug ("Error getting SettingsFile name. %s", e.getMessage());
            settingsFileName = null;
        }

        if (settingsFileName == null)
            settingsFileName = "sydalio_settings";

        InputStream archive = null;
        // getIdentifier returns 0 when no raw resource has that name, which switches the lookup to
        // assets. Assets are tried as '<name>.sydalio' first, then at the fixed path under
        // flutter_assets, and loading stops only when both fail.
        int rawId = this.context.getResources().getIdentifier(settingsFileName, "raw", this.context.getPackageName());
        if (rawId == 0)
        {
            Logger.debug("Error 107 - Could not find %s file in raw folder!", settingsFileName);

            try
            {
                archive = this.context.getAssets().open(settingsFileName + ".sydalio");
            }
            catch (IOException e)
            {
                try {
                    archive = this.context.getAssets().open("flutter_assets/assets/sydalio_settings.sydalio");
                } catch (IOException e2) {
                    Logger.error("Error 108 - Could not find %s file!", settingsFileName);
                    return;
                }
            }
        }
        else
            archive = this.context.getResources().openRawResource(rawId);

        // firstLoad is passed to Archive.extract; reloads after a wipe or a version bump pass
        // false.
        if (!Archive.extract( this.cacheDir.getPath(), archive, firstLoad))
        {
            // extraction failed... force clear
            Archive.clear( this.cacheDir.getPath(), true );

            // Only an aborted extraction stops here; other failures fall through to the
            // app.sydalio check below.
            switch (Archive.lastStatus)
            {
                case ERROR_FILE_MISSING:
                    Logger.error("Error 103p - Archive Error");
                    break;
                case ERROR_EXTRACTION_ABORTED:
                    Logger.error("Error 103a - Settingsfile could not be successfully unpacked, no memory left.");
                    return;
                default:
                    break;
            }
        }

        // app.sydalio is the JSON settings file expected among the extracted files.
        // settingsFileFound is set only once that file exists.
        File f = new File( this.cacheDir.getAbsolutePath() + File.separator + "app.sydalio");
        if( f.exists() == false )
        {
            Logger.error("Error 109 - Sydalio settings file missing or outdated! Please download the settings file for your app from the dashboard.");
            return;
        }
        this.settingsFileFound = true;

        FileInputStream fIn = null;
        String settingsContent = null;
        try
        {
            fIn = new FileInputStream(f);
            BufferedReader inputReader = new BufferedReader(new InputStreamReader(fIn));

            // Reads the whole file in chunks of 1024 chars; a read that returns -1 ends the loop.
            StringBuffer fileString = new StringBuffer();
            char[] buf = new char[1024];
            int bytesRead;
            try
            {
                while ((bytesRead = inputReader.read(buf)) > 0)
                {
                    fileString.append(buf, 0, bytesRead);
                }

                settingsContent = fileString.toString();
            }
            catch (IOException e)
            {
                Logger.error("Error 110 - Error reading Settings File. %s", e.getLocalizedMessage(), e);
                return;
            }
            finally
            {
                try
                {
                    fIn.close();
                } catch (IOException e) {}
            }
        }
        catch (FileNotFoundException e)
        {
            Logger.error("Error 111 - Error reading Settings File. %s", e.getLocalizedMessage(), e);
            return;
        }
        finally
        {
            if (fIn != null)
            {
                try {
                    fIn.close();
                } catch (IOException e) {}
            }
        }

        try
        {
            JSONObject settings = new JSONObject( settingsContent );
            this.settingsId = settings.getString( "_id" );

            // When the file's '__v' is greater than the stored one, the new number is saved and
            // loadSettings runs again with firstLoad false. On that pass the two versions are
            // equal, so parsing goes ahead. For example, with stored -1 (never saved) and file 5,
            // it stores 5 and reloads, and then 5 < 5 is false.
            int storedVersion = LocaleState.prefs.getInt(String.format(settingsVersionKeyFormat, settingsId), -1);
            int newVersion = settings.getInt( "__v" );

            Logger.debug(String.format("storedSettingsFileVersion = %s, newSettingsFileVersion = %s", storedVersion, newVersion));
            if(storedVersion < newVersion)
            {
                SharedPreferences.Editor editor = LocaleState.prefs.edit();
                editor.putInt(String.format(settingsVersionKeyFormat, settingsId), newVersion);
                editor.commit();

                loadSettings(false);
                // This return skips the rest of this pass. The nested pass sets settingsPath and
                // the pattern itself when it gets that far.
                return;
            }

            this.apiSecret = settings.getString( "apiSecret" );
            // settingsPath depends on settingsId, so each settings id gets its own folder of
            // language databases.
            this.settingsPath = this.cacheDir.getAbsolutePath() + "/" + this.settingsId;
            // parseSettings opens the per-language stores, so their path pattern is needed before it.
            this.databasePathPattern = this.settingsPath + "/%s.sqlite";

            this.parseSettings (settings);
        }
        catch (JSONException e)
        {
            Logger.error("Error 112 - Could not parse Settings File. %s", e.getLocalizedMessage(), e);
        }

        // Runs whether or not parsing succeeded and uses whatever settingsPath holds at this
        // point.
        this.databasePathPattern = this.settingsPath + "/%s.sqlite";
    }

    /**
     * Reads the same preference key that loadSettings uses for the current settingsId, returning
     * -1 when it is absent.
     */
    private int getStoredVersion()
    {
        return LocaleState.prefs.getInt(String.format(settingsVersionKeyFormat, this.settingsId), -1);
    }

    /**
     * commit writes synchronously, so the value is saved by the time this method returns.
     */
    private void storeVersion(int version)
    {
        SharedPreferences.Editor editor = LocaleState.prefs.edit();
        editor.putInt(String.format(settingsVersionKeyFormat, this.settingsId), version);
        editor.commit();
    }

    /**
     * Returns the cached store for the language, or builds one from databasePathPattern. With
     * createIfMissing false, a language whose database file does not exist yields null and nothing
     * is cached, so readers never create empty files. A key that would put the file outside the
     * settings folder also yields null. The second lookup under the lock stops two threads from
     * both creating a store for one language.
     */
    private EntryStore getOrCreateStore(String language, boolean createIfMissing)
    {
        EntryStore store;
        synchronized (stores)
        {
            store = stores.get(language);
        }
        if (store == null)
        {
            synchronized (stores)
            {
                store = stores.get(language);

                if (store == null)
                {
                    String databasePath = String.format(this.databasePathPattern, language);
                    File f = new File(databasePath);
                    // For example, 'de' resolves to '<settingsPath>/de.sqlite' and passes, while
                    // '../de' resolves to '<cacheDir>/de.sqlite' and is refused.
                    if (!isInsideDatabaseFolder(f))
                    {
                        Logger.error("Invalid language key for database path: '%s'", language);
                        return null;
                    }
                    if(createIfMissing || f.exists())
                    {
                        // The new store opens its database in its constructor. If that fails, the
                        // store is still cached in a closed state, which the SettingsCache
                        // constructor checks for.
                        SqliteEntryStore sqliteStore = new SqliteEntryStore( databasePath );
                        stores.put(language, sqliteStore);
                        store = sqliteStore;
                    }
                }
            }
        }

        return store;
    }

    /**
     * Compares canonical paths, so '..' segments and symbolic links are resolved before the check.
     * The trailing separator stops a sibling such as '/a/abcx/de.sqlite' from matching a base of
     * '/a/abc'. An IOException while canonicalizing counts as outside.
     */
    private boolean isInsideDatabaseFolder(File f)
    {
        File baseDir = new File(this.databasePathPattern).getParentFile();
        if (baseDir == null)
            baseDir = new File(".");
        try
        {
            String basePath = baseDir.getCanonicalPath();
            String targetPath = f.getCanonicalPath();
            return targetPath.startsWith(basePath + File.separator);
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /**
     * Ends an open transaction without setTransactionSuccessful, so SQLite rolls back every put
     * since beginWriteTransaction, including the group version. A later update then still sees the
     * old group version and writes the group again. It does nothing when the database is closed or
     * no transaction is open, so it has no effect after a commit has already run.
     */
    private void abortWriteTransaction(EntryStore store)
    {
        synchronized (store)
        {
            SqliteEntryStore sqliteStore = (SqliteEntryStore) store;
            if (sqliteStore.database == null || !sqliteStore.database.inTransaction())
                return;
            try
            {
                if (sqliteStore.entryStatement != null)
                    sqliteStore.entryStatement.close();
                sqliteStore.entryStatement = null;
                if (sqliteStore.groupStatement != null)
                    sqliteStore.groupStatement.close();
                sqliteStore.groupStatement = null;
                sqliteStore.database.endTransaction();
            }
            catch (Exception e)
            {
                Logger.error("Error 144 - Error closing transactions. Error: %s", e.getLocalizedMessage(), e);
            }
        }
    }

    /**
     * Row snapshot returned by getEntry. For NULL columns, value and draft hold '' rather than
     * null.
     */
    final class Entry
    {
        String key;
        String value;
        String draft;

        Entry (String key, String value, String draft)
        {
            this.key = key;
            this.value = value;
            this.draft = draft;
        }
    }

    /**
     * Returns null when the language has no database, the key is missing, or a non-corruption
     * error occurred. On corruption, clearCacheAndRetry wipes and reloads everything and the call
     * repeats itself. When the retry limit is reached, it returns null instead.
     */
    final String getValue(String key, String language) {
        String value = null;
        EntryStore store = this.getOrCreateStore(language, false);
        if (store != null)
        {
            synchronized (store)
            {
                try {
                    value = store.getValue(key);
                }
                catch (CorruptCacheException e)
                {
                    if ( clearCacheAndRetry() )
                        value = getValue(key, language);
                }
            }
        }
        return value;
    }

    /**
     * Uses the same locking, corruption and retry handling as getValue, and returns null when the
     * language has no database or the key has no row.
     */
    final Entry getEntry(String key, String language) {
        Entry entry = null;
        EntryStore store = this.getOrCreateStore(language, false);
        if (store != null)
        {
            synchronized (store)
            {
                try {
                    entry = store.getEntry(key);
                }
                catch (CorruptCacheException e)
                {
                    if ( clearCacheAndRetry() )
                        entry = getEntry(key, language);
                }
            }
        }
        return entry;
    }

    /**
     * Uses the same retry handling as getValue and returns -1 when the language has no database or
     * the group has no row.
     */
    final int getGroupVersion(String group, String language) {
        int version = -1;
        EntryStore store = this.getOrCreateStore(language, false);
        if (store != null)
        {
            synchronized (store)
            {
                try {
                    version = store.getGroupVersion(group);
                }
                catch (CorruptCacheException e)
                {
                    if ( clearCacheAndRetry() )
                        version = getGroupVersion(group, language);
                }
            }
        }
        return version;
    }

    /**
     * Reflects only the database files found by the last completed parse. A store opened later is
     * not listed until the next parse scans the folder.
     */
    final boolean hasLanguage(String language) {
        return availableLanguages.contains(language);
    }

    /**
     * Applies the bundled settings JSON. '__v', a base language, collectMissingEnabled and
     * draftModeEnabled are required, and a missing one returns false. Fields read before that
     * point keep their new values, and the folder scan is skipped.
     */
    private boolean parseSettings(JSONObject parsedSettings)
    {
        // An empty object means there is nothing to apply; returning here also skips the folder
        // scan below.
        if (parsedSettings.length() == 0)
        {
            Logger.verbose("App Info up to date.");
            return true;
        }
        else
        {
            try
            {
                this.version = parsedSettings.getInt("__v");
            }
            catch (JSONException e)
            {
                Logger.error("Error 123 - Missing Version Info.", e);
                return false;
            }

            // 'masterLanguage' is accepted when 'baseLanguage' is absent. If both are missing, the
            // exception from 'baseLanguage' is the one logged.
            try
            {
                this.baseLanguage = parsedSettings.getString("baseLanguage");
            }
            catch  (JSONException e)
            {
                try
                {
                    this.baseLanguage = parsedSettings.getString("masterLanguage");
                }
                catch  (JSONException x)
                {
                    Logger.error("Error 124 - Missing Baselanguage.", e);
                    return false;
                }
            }

            try
            {
                this.collectMissingEnabled = parsedSettings.getBoolean("collectMissingEnabled");
            }
            catch (JSONException e)
            {
                Logger.error("Error 125 - Missing collectMissingEnabled.", e);
                return false;
            }

            try
            {
                this.draftModeEnabled = parsedSettings.getBoolean("draftModeEnabled");
            }
            catch (JSONException e)
            {
                Logger.error("Error 126 - Missing draftModeEnabled.", e);
                return false;
            }

            // Each language object needs 'name', and its entries come from 'entrys'. A language
            // with no entries or an empty array gets no store here, though it is still listed
            // below if its file already exists.
            if (parsedSettings.has("languages"))
            {
                JSONArray languages;
                try
                {
                    languages = parsedSettings.getJSONArray("languages");
                    for (int i = 0; i < languages.length(); i++)
                    {
                        JSONObject language = languages.getJSONObject(i);

                        String languageKey = language.getString("name");
                        JSONArray entries = language.optJSONArray("entrys");
                        if (entries != null && entries.length() > 0)
                        {
                            // createIfMissing is true, so a new language gets its database file.
                            // All of a language's entries, together with the 'main' group set to
                            // the settings version, go into one transaction.
                            EntryStore store = this.getOrCreateStore(languageKey, true);
                            synchronized (store)
                            {
                                store.beginWriteTransaction();
                                store.putGroupVersion("main", this.version);
                                for (int j = 0; j < entries.length(); j++)
                                {
                                    JSONObject entry = entries.getJSONObject(j);

                                    String entryKey = null;
                                    String entryValue = null;
                                    String entryDraft = null;

                                    // Missing fields stay null. putEntry skips an entry with a
                                    // null key and stores a null value or draft as SQL NULL.
                                    try {
                                        entryKey = entry.getString("key");
                                    } catch (JSONException e) { }
                                    try {
                                        entryValue = entry.getString("value");
                                    } catch (JSONException e) { }
                                    try {
                                        entryDraft = entry.getString("draft");
                                    } catch (JSONException e) { }

                                    store.putEntry(entryKey, entryValue, entryDraft);
                                }
                                store.commitWriteTransaction();
                            }
                        }
                    }
                }
                catch (JSONException e)
                {
                    Logger.error("Error 127 - Error parsing languages. Error: %s", e.getLocalizedMessage(), e);
                    return false;
                }
            }
        }

        // Every file in settingsPath contributes the part of its name before the first '.', so
        // 'de.sqlite' adds 'de', and the set drops repeats.
        File settingsFolder = new File(this.settingsPath);
        File[] result = settingsFolder.listFiles();
        for (File f : result) {
            String filename = f.getName();
            String languageCode = filename.substring(0, filename.indexOf('.'));

            Logger.verbose("setting up available languages : " + languageCode);
            this.availableLanguages.add(languageCode);
        }

        return true;
    }

    /**
     * Applies a server response given as a whole JSONObject. '__v' is required and updates version
     * only when it is greater. 'data' is applied group by group in either case, gated by each
     * group's own version.
     */
    private boolean parseData( JSONObject serverSettings )
    {
        Logger.debug( "parsing Server response..." );

        if ( serverSettings == null )
        {
            Logger.verbose("Empty Response");
            return false;
        }

        // For example, with current version 4 and server '__v' 5, version becomes 5 and the base
        // fields below are replaced. With '__v' 4 they stay as they are, while 'data' is still
        // applied.
        boolean versionNewer = false;
        try
        {
            int serverVesion = serverSettings.getInt("__v");
            if (this.version < serverVesion)
            {
                this.version = serverVesion;
                versionNewer = true;
            }
        }
        catch (JSONException e)
        {
            Logger.error("Error 128 - Missing Version Info.", e);
            return false;
        }

        if (versionNewer)
        {
            try
            {
                this.baseLanguage = serverSettings.getString("baseLanguage");
            }
            catch (JSONException e)
            {
                try
                {
                    this.baseLanguage = serverSettings.getString("masterLanguage");
                } catch (JSONException x) {
                    Logger.error("Error 129 - Missing Baselanguage.", e);
                    return false;
                }
            }

            try
            {
                this.collectMissingEnabled = serverSettings.getBoolean("collectMissingEnabled");
            }
            catch (JSONException e)
            {
                Logger.error("Error 130 - Missing collectMissingEnabled.", e);
                return false;
            }

            try
            {
                this.draftModeEnabled = serverSettings.getBoolean("draftModeEnabled");
            }
            catch (JSONException e)
            {
                Logger.error("Error 131 - Missing draftModeEnabled.", e);
                return false;
            }
        }

        // 'data' maps language to group name to {version, entries}, and entries maps each entry
        // key to {v, d}.
        if (serverSettings.has("data"))
        {
            EntryStore store = null;
            try
            {
                JSONObject languages = serverSettings.getJSONObject("data");
                JSONArray languageKeys = languages.names();
                if ( languageKeys != null )
                {
                    for (int i = 0; i < languageKeys.length(); i++)
                    {
                        String languageKey = languageKeys.getString(i);
                        store = this.getOrCreateStore(languageKey, true);

                        JSONObject groups = languages.getJSONObject(languageKey);
                        JSONArray groupKeys = groups.names();
                        if ( groupKeys != null )
                        {
                            for (int j = 0; j < groupKeys.length(); j++)
                            {
                                String groupKey = groupKeys.getString(j);

                                JSONObject group = groups.getJSONObject(groupKey);
                                int groupVersion = group.getInt("version");
                                // A group is written only when its incoming version is greater
                                // than the stored one. For example, stored 3 with incoming 3 is
                                // skipped and incoming 4 replaces the group. The stored version is
                                // read before the transaction starts.
                                int oldGroupVersion = this.getGroupVersion(groupKey, languageKey);

                                if (groupVersion > oldGroupVersion)
                                {
                                    JSONObject entries = group.optJSONObject("entries");
                                    if ( entries != null && entries.length() > 0 )
                                    {
                                        JSONArray entryKeys = entries.names();

                                        synchronized (store)
                                        {
                                            store.beginWriteTransaction();
                                            // The group version is written in the same transaction
                                            // as its entries. A rollback therefore keeps the
                                            // previous version, so the group is written again on
                                            // the next update.
                                            store.putGroupVersion(groupKey, groupVersion);
                                            for ( int k = 0; k < entryKeys.length(); k++)
                                            {
                                                String entryKey = entryKeys.getString(k);
                                                JSONObject entry = entries.getJSONObject(entryKey);

                                                String entryValue = null;
                                                String entryDraft = null;

                                                try {
                                                    entryValue = entry.getString("v");
                                                } catch (JSONException e) { }
                                                // try to get the draft attribute
                                                try {
                                                    entryDraft = entry.getString("d");
                                                } catch (JSONException e) { }
                                                store.putEntry(entryKey, entryValue, entryDraft);
                                            }
                                            store.commitWriteTransaction();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            catch (JSONException e)
            {
                Logger.error("Error 132 - Error parsing languages. Error: %s", e.getLocalizedMessage(), e);
                // store is the last store used, so only its transaction is rolled back;
                // abortWriteTransaction does nothing if that transaction has already committed.
                if (store != null)
                    abortWriteTransaction(store);
                return false;
            }
        }

        // Rebuilds the language list the same way as parseSettings, from the names of the files
        // now in settingsPath.
        File settingsFolder = new File(this.settingsPath);
        File[] result = settingsFolder.listFiles();
        for (File f : result) {
            String filename = f.getName();
            String languageCode = filename.substring(0, filename.indexOf('.'));

            this.availableLanguages.add(languageCode);
        }

        return true;
    }

    /**
     * Streaming counterpart of parseData that reads the response token by token. It returns false
     * on any parse failure, and entry-level failures roll back the open group transaction first.
     * The finally block logs the entry count and closes the reader on every path, including the
     * early returns.
     */
    final boolean parseResponse(StreamingJson.Reader serverSettings) throws IOException
    {
        Logger.verbose("parsing Server response...");

        long read = 0;

        try
        {
            serverSettings.expect(BEGIN_OBJECT);
            String key;
            // versionRead requires '__v' to come before any field that depends on it. A field seen
            // earlier throws IOException, which ends in Error 122 and a false result.
            boolean versionRead = false;
            boolean versionNewer = false;
            boolean baseLanguageRead = false;
            while(serverSettings.hasNext())
            {
                key = serverSettings.nextName();
                if(key.equals("__v"))
                {
                    try
                    {
                        int serverVesion = serverSettings.nextInt();
                        if (this.version < serverVesion)
                        {
                            this.version = serverVesion;
                            versionNewer = true;
                        }
                    }
                    catch (IOException e)
                    {
                        Logger.error("Error 113 - Missing Version Info.", e);
                        return false;
                    }

                    versionRead = true;
                }
                else if(key.equals("baseLanguage"))
                {
                    if (versionRead == false)
                        throw new IOException("Trying to parse app data/fields without reading version!");
                    // When the server version is not newer, the base fields are skipped but still
                    // consumed, so the reader stays aligned with the next name.
                    if (versionNewer)
                    {
                        try
                        {
                            this.baseLanguage = serverSettings.nextString();
                        } catch (IOException e) {
                            Logger.error("Error 114 - Missing Baselanguage.", e);
                            return false;
                        }

                        baseLanguageRead = true;
                    }
                    else
                        serverSettings.skipValue();
                }
                else if(key.equals("masterLanguage"))
                {
                    if (versionRead == false)
                        throw new IOException("Trying to parse app data/fields without reading version!");
                    if (versionNewer)
                    {
                        // 'baseLanguage' always overwrites, while 'masterLanguage' is taken only
                        // when no 'baseLanguage' has been read yet, so a present 'baseLanguage'
                        // wins in either order. For example, 'masterLanguage':'en' followed by
                        // 'baseLanguage':'de' ends as 'de'.
                        if (baseLanguageRead == false)
                        {
                            try
                            {
                                this.baseLanguage = serverSettings.nextString();
                                baseLanguageRead = true;
                            } catch (IOException e) {
                                Logger.error("Error 115 - Missing Baselanguage.", e);
                                return false;
                            }
                        }
                        else
                            serverSettings.skipValue();
                    }
                    else
                        serverSettings.skipValue();
                }
                else if(key.equals("collectMissingEnabled"))
                {
                    if (versionRead == false)
                        throw new IOException("Trying to parse app data/fields without reading version!");
                    if (versionNewer)
                    {
                        try
                        {
                            this.collectMissingEnabled = serverSettings.nextBoolean();
                        }
                        catch (IOException e)
                        {
                            Logger.error("Error 116 - Missing collectMissingEnabled.", e);
                            return false;
                        }
                    }
                    else
                        serverSettings.skipValue();
                }
                else if(key.equals("draftModeEnabled"))
                {
                    if (versionRead == false)
                        throw new IOException("Trying to parse app data/fields without reading version!");
                    if (versionNewer)
                    {
                        try
                        {
                            this.draftModeEnabled = serverSettings.nextBoolean();
                        }
                        catch (IOException e)
                        {
                            Logger.error("Error 117 - Missing draftModeEnabled.", e);
                            return false;
                        }
                    }
                    else
                        serverSettings.skipValue();
                }
                else if(key.equals("data"))
                {
                    if (versionRead == false)
                        throw new IOException("Trying to parse app data/fields without reading version!");

                    Logger.verbose("Parsing entry data...");
                    try
                    {
                        EntryStore store = null;

                        serverSettings.expect(BEGIN_OBJECT);
                        while(serverSettings.hasNext())
                        {
                            String languageKey = serverSettings.nextName();
                            Logger.verbose("Parsing language: '%s'", languageKey);
                            // Each language key gets its store created here, even when all of its
                            // groups turn out to be up to date.
                            store = this.getOrCreateStore(languageKey, true);
                            serverSettings.expect(BEGIN_OBJECT);
                            while(serverSettings.hasNext())
                            {
                                String groupKey = serverSettings.nextName();
                                Logger.verbose("Parsing group: '%s'", groupKey);

                                try {
                                    serverSettings.expect(BEGIN_OBJECT);
                                    // Within a group, 'version' must come before 'entries';
                                    // otherwise an IOException ends parsing with Error 120.
                                    int groupVersion = -1;
                                    int oldGroupVersion = -1;
                                    boolean groupVersionRead = false;

                                    while(serverSettings.hasNext())
                                    {
                                        key = serverSettings.nextName();
                                        if(key.equals("version"))
                                        {
                                            groupVersion = serverSettings.nextInt();
                                            // When ALInternal's instance has offline set, the
                                            // stored version is not consulted and stays -1, so
                                            // every group with version 0 or more is written.
                                            if (ALInternal.getInstance().offline == false)
                                                oldGroupVersion = this.getGroupVersion(groupKey, languageKey);
                                            groupVersionRead = true;
                                        }
                                        else if(key.equals("entries"))
                                        {
                                            if(groupVersionRead == false)
                                                throw new IOException("Trying to parse entries without reading groupVersion!");
                                            // For example, stored 3 with incoming 4 writes the
                                            // group, while stored 4 skips its entries object in a
                                            // single skipValue.
                                            if (oldGroupVersion < groupVersion)
                                            {
                                                try
                                                {
                                                    // The lock is held across the whole group's
                                                    // transaction, so readers of this language wait
                                                    // until its entries are committed or rolled back.
                                                    synchronized (store)
                                                    {
                                                        store.beginWriteTransaction();
                                                        store.putGroupVersion(groupKey, groupVersion);
                                                        serverSettings.expect(BEGIN_OBJECT);
                                                        while(serverSettings.hasNext())
                                                        {
                                                            String entryKey = serverSettings.nextName();

                                                            try
                                                            {
                                                                serverSettings.expect(BEGIN_OBJECT);
                                                                String entryValue = null;
                                                                String entryDraft = null;

                                                                // Fields other than 'v' and 'd' are skipped. A
                                                                // missing one stays null, and putEntry stores it as
                                                                // SQL NULL.
                                                                while(serverSettings.hasNext())
                                                                {
                                                                    key = serverSettings.nextName();
                                                                    if(key.equals("v"))
                                                                        entryValue = serverSettings.nextString();
                                                                    else if(key.equals("d"))
                                                                        entryDraft = serverSettings.nextString();
                                                                    else
                                                                        serverSettings.skipValue();
                                                                }
                                                                // Consumes the entry's closing brace once hasNext
                                                                // reports no more fields, so the next nextName reads
                                                                // the following entry key.
                                                                serverSettings.expect(END_OBJECT);

                                                                store.putEntry(entryKey, entryValue, entryDraft);
                                                                // Counts entries passed to putEntry across all
                                                                // groups and languages; it is logged after each
                                                                // group and once more in the finally block.
                                                                ++read;
                                                            }
                                                            catch (IOException e)
                                                            {
                                                                Logger.error("Error 118 - Error parsing entry content. Error: %s", e, e);
                                                                abortWriteTransaction(store);
                                                                return false;
                                                            }
                                                        }
                                                        serverSettings.expect(END_OBJECT);
                                                        store.commitWriteTransaction();
                                                    }
                                                }
                                                catch (IOException e)
                                                {
                                                    Logger.error("Error 119 - Error parsing entries. Error: %s", e, e);
                                                    abortWriteTransaction(store);
                                                    return false;
                                                } catch (Exception e) {
                                                    Logger.error("Error 119a - Error parsing entries. Error: %s", e, e);
                                                    abortWriteTransaction(store);
                                                    return false;
                                                }

                                                Logger.verbose("Entries parsed so far: %s", read);
                                            }
                                            else
                                                serverSettings.skipValue();
                                        }
                                        else
                                            serverSettings.skipValue();
                                    }
                                    serverSettings.expect(END_OBJECT);
                                }
                                catch (IOException e)
                                {
                                    Logger.error("Error 120 - Error parsing groups. Error: %s", e, e);
                                    return false;
                                }
                            }
                            serverSettings.expect(END_OBJECT);
                        }
                        serverSettings.expect(END_OBJECT);
                    } catch (IOException e) {
                        Logger.error("Error 121 - Error parsing languages. Error: %s", e, e);
                        return false;
                    }
                }
                else
                    serverSettings.skipValue();
            }
            serverSettings.expect(END_OBJECT);

            // After a newer response has set baseLanguage, its store is created even if the
            // response held no entries for it. Its database file then exists, so the folder scan
            // below lists it.
            if (baseLanguageRead)
                this.getOrCreateStore(this.baseLanguage, true);
        }
        catch (IOException e) {
            Logger.error("Error 122 - Error parsing repsonse. Error: %s", e, e);
            return false;
        } finally {
            Logger.verbose("Entries parsed in total: %s", read);
            serverSettings.close();
        }

        // Rebuilds the language list from the file names in settingsPath, as parseSettings and
        // parseData do. It runs only when parsing returned no false.
        File settingsFolder = new File(this.settingsPath);
        File[] result = settingsFolder.listFiles();
        for (File f : result) {
            String filename = f.getName();
            String languageCode = filename.substring(0, filename.indexOf('.'));

            this.availableLanguages.add(languageCode);
        }

        return true;
    }
}
