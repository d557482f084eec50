// Stand-in for Realm (io.realm): schema migration step, run when a configuration raises the schema version.
package io.realm;

public interface RealmMigration {

    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
