// Stand-in for the app's backend: small JSON helpers (Gson trees) and id/token makers shared by its classes.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicInteger;

final class Json {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final AtomicInteger COUNTER = new AtomicInteger(RANDOM.nextInt());

    private Json() {}

    static JsonElement parse(String s) {
        return JsonParser.parseString(s == null || s.isEmpty() ? "null" : s);
    }

    static JsonObject parseObject(String s) {
        JsonElement e = parse(s);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    /** An object from alternating keys and values; null values are left out. */
    static JsonObject o(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            String k = (String) kv[i];
            Object v = kv[i + 1];
            if (v instanceof JsonElement) o.add(k, (JsonElement) v);
            else if (v instanceof Number) o.addProperty(k, (Number) v);
            else if (v instanceof Boolean) o.addProperty(k, (Boolean) v);
            else if (v != null) o.addProperty(k, v.toString());
        }
        return o;
    }

    static JsonArray a(Object... items) {
        JsonArray a = new JsonArray();
        for (Object i : items) if (i instanceof JsonElement) a.add((JsonElement) i); else a.add(String.valueOf(i));
        return a;
    }

    static String str(JsonObject o, String k) {
        if (o == null || !o.has(k) || !o.get(k).isJsonPrimitive()) return null;
        return o.get(k).getAsString();
    }

    static long lng(JsonObject o, String k, long def) {
        try {
            return o != null && o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsLong() : def;
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static Long lngOrNull(JsonObject o, String k) {
        return o != null && o.has(k) && o.get(k).isJsonPrimitive() ? Long.valueOf(lng(o, k, 0)) : null;
    }

    static boolean bool(JsonObject o, String k) {
        return o != null && o.has(k) && o.get(k).isJsonPrimitive() && o.get(k).getAsBoolean();
    }

    static JsonObject obj(JsonObject o, String k) {
        return o != null && o.has(k) && o.get(k).isJsonObject() ? o.getAsJsonObject(k) : null;
    }

    static JsonArray arr(JsonObject o, String k) {
        return o != null && o.has(k) && o.get(k).isJsonArray() ? o.getAsJsonArray(k) : new JsonArray();
    }

    static boolean contains(JsonArray a, String s) {
        for (JsonElement e : a) if (e.isJsonPrimitive() && e.getAsString().equals(s)) return true;
        return false;
    }

    static void remove(JsonArray a, String s) {
        for (int i = a.size() - 1; i >= 0; i--) if (a.get(i).isJsonPrimitive() && a.get(i).getAsString().equals(s)) a.remove(i);
    }

    /** Inserts s at index (append when index is negative or past the end). */
    static void insert(JsonObject o, String list, String s, int index) {
        JsonArray a = arr(o, list);
        remove(a, s);
        JsonArray n = new JsonArray();
        int at = index < 0 || index > a.size() ? a.size() : index;
        for (int i = 0; i < a.size(); i++) {
            if (i == at) n.add(s);
            n.add(a.get(i));
        }
        if (at == a.size()) n.add(s);
        o.add(list, n);
    }

    /** A new id shaped like a MongoDB ObjectId (24 hex digits: time, random, counter). */
    static String newId() {
        return String.format("%08x%010x%06x", System.currentTimeMillis() / 1000, RANDOM.nextLong() & 0xFFFFFFFFFFL,
                COUNTER.incrementAndGet() & 0xFFFFFF);
    }

    static String token() {
        byte[] b = new byte[24];
        RANDOM.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }
}
