package io.edo.utils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.util.Map;

/**
 * Gson (de)serialization of the models and request bodies. Fields marked transient or static are
 * skipped, as gson does by default. Realm's @Ignore fields are read and written: they are kept
 * out of the local store only, while the server payloads carry them (an activity's entity and
 * error, a channel resource's queueSize and isNew). A managed object is copied out of Realm
 * before it gets here, and the copy holds no @Ignore values. RealmList fields are lists, so they
 * are written and read as JSON arrays.
 */
public class JsonParser {

    private static final JsonParser instance = new JsonParser();

    private final Gson gson = new Gson();

    public static JsonParser getInstance() {
        return instance;
    }

    public String serialize(Object object) {
        return gson.toJson(object);
    }

    public JsonElement serializeToJSONObject(Object object) {
        return gson.toJsonTree(object);
    }

    /**
     * Null when the text is null, empty or not JSON of that shape, such as an array read as an
     * object; callers rely on this to try the list form next.
     */
    public <T> T deserialize(String json, Class<T> type) {
        try {
            return gson.fromJson(json, type);
        } catch (JsonParseException e) {
            return null;
        }
    }

    public <T> T deserialize(JsonElement json, Class<T> type) {
        try {
            return gson.fromJson(json, type);
        } catch (JsonParseException e) {
            return null;
        }
    }

    /**
     * A JSON object as a map of its values: objects become maps, numbers doubles.
     */
    public Map deserialize(String json) {
        return deserialize(json, Map.class);
    }

    /**
     * A JSON array read as the array type, such as EActivity[].class; null as in deserialize.
     */
    public <T> T[] deserializeList(String json, Class<T[]> arrayType) {
        return deserialize(json, arrayType);
    }

    public <T> T[] deserializeList(JsonElement json, Class<T[]> arrayType) {
        return deserialize(json, arrayType);
    }
}
