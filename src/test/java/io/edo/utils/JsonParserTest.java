/*
 * Round-trips an EActivity and its resource through the activity's JSON form. It also checks that
 * a Realm-managed activity's JSON carries an entity set after storing, but not the value put in
 * rn.
 */
package io.edo.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import org.junit.Test;

import io.edo.agenda.AppTestCase;
import io.edo.db.EActivity;
import io.edo.db.EResource;
import io.edo.db.support.DBManager;
import io.realm.Realm;

/** What the app sends to its server and reads back: an activity with its resource, through JsonParser. */
public class JsonParserTest extends AppTestCase {

    @Test
    public void anActivityWithItsResourceSurvivesTheRoundTrip() {
        EResource task = new EResource(new ObjectId().toString());
        task.setName("Buy milk");
        EActivity sent = new EActivity(new ObjectId().toString());
        sent.setEvent("insert");
        sent.setEntity(task);

        // The entity's id is checked apart from the entity itself, through getEntityId.
        EActivity received = EActivity.fromJson(sent.toJson());
        assertEquals(sent.getId(), received.getId());
        assertEquals("insert", received.getEvent());
        assertEquals(task.getId(), received.getEntityId());
        assertEquals("Buy milk", received.getEntity().getAsJsonObject().get("name").getAsString());
        // The same JSON wrapped in brackets must parse as a one-element list.
        assertEquals(1, EActivity.fromJsonList("[" + sent.toJson() + "]").size());
    }

    @Test
    public void aStoredActivityCarriesItsEntityButNotWhatTheStoreIgnores() {
        Realm db = DBManager.getDBInstance();
        EActivity sent = new EActivity(new ObjectId().toString());
        sent.setEvent("update");
        // copyToRealm must run inside a transaction. It returns the managed copy, which is the
        // object used from here on.
        db.beginTransaction();
        EActivity stored = db.copyToRealm(sent);
        db.commitTransaction();
        EResource task = new EResource(new ObjectId().toString());
        task.setName("Call Ann");
        stored.setEntity(task);
        stored.rn = "not stored";

        // The activity's JSON is parsed back into a JsonObject so its fields can be inspected.
        JsonObject json = JsonParser.getInstance().deserialize(stored.toJson(), JsonObject.class);
        assertEquals("Call Ann", json.getAsJsonObject("entity").get("name").getAsString());
        // The object is still managed after serializing.
        assertTrue(stored.isManaged());
        assertFalse(json.toString().contains("not stored"));
    }
}
