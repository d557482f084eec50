// Stand-in for the app's backend: one account kept in memory (user, home container, resources, files, devices,
// sessions) and the structural operations on its resources (store, link into a parent, unlink, delete, render).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.WebSocket;

final class Account {
    static final List<String> LISTS = Arrays.asList("contents", "attachments", "comments");
    static final List<String> HOME_LISTS = Arrays.asList("tasks", "notes", "taskLists", "projects", "routines",
            "tasksCollections", "notesCollections", "taskListsCollections", "projectsCollections");
    static final long QUOTA = 1024L * 1024 * 1024;

    final String id = Json.newId();
    final long cDate = System.currentTimeMillis();
    String email, password, name, lastName;
    boolean verified;
    int confirmationMails;
    JsonObject prefs = new JsonObject();
    final JsonObject home = new JsonObject();
    final Map<String, JsonObject> res = new LinkedHashMap<>();
    final Map<String, FileData> files = new HashMap<>();
    final Map<String, String> pushIds = new LinkedHashMap<>();
    final List<JsonObject> services = new ArrayList<>();
    final List<Session> sessions = new ArrayList<>();

    static final class FileData {
        final String key = Json.token();
        byte[] data = new byte[0];
        boolean complete;
    }

    /** One login (one device): its tokens, its queue of changes made elsewhere, its open sockets. */
    static final class Session {
        final Account account;
        final String refresh = Json.token();
        String access = Json.token();
        long accessExp;
        boolean channelOpened;
        JsonObject lastChannelInfo;
        final List<JsonObject> queue = new ArrayList<>();
        final List<WebSocket> sockets = new ArrayList<>();

        Session(Account a) { account = a; }
    }

    Account(String email, String password, String fullName) {
        this.email = email;
        this.password = password;
        setFullName(fullName);
        home.addProperty("_id", Json.newId());
        home.addProperty("kind", "edo#home");
        home.addProperty("name", "Home");
        for (String l : HOME_LISTS) home.add(l, new JsonArray());
        home.add("permissions", new JsonArray());
        JsonObject cal = Json.o("_id", Json.newId(), "kind", "edo#calendar", "type", "edo", "name", displayName(),
                "accountName", email, "role", "write", "outsource", false, "color", "#4a86e8", "cDate", cDate, "mDate", cDate);
        res.put(Json.str(cal, "_id"), cal);
    }

    void setFullName(String fullName) {
        String n = fullName == null ? "" : fullName.trim();
        int sp = n.indexOf(' ');
        name = n.isEmpty() ? null : sp > 0 ? n.substring(0, sp) : n;
        lastName = sp > 0 ? n.substring(sp + 1).trim() : null;
    }

    String displayName() {
        return name == null ? email.split("@")[0] : lastName == null ? name : name + " " + lastName;
    }

    String homeId() { return Json.str(home, "_id"); }

    /** The user as the app reads it (EContact with preferences, storage and plan). */
    JsonObject user() {
        long used = 0, count = 0;
        for (FileData f : files.values()) if (f.complete) { used += f.data.length; count++; }
        return Json.o("_id", id, "kind", "edo#contact", "name", name, "lastName", lastName, "emailAddress", email,
                "isEdoUser", true, "status", "active", "cDate", cDate, "mDate", System.currentTimeMillis(),
                "emailVerified", verified, "preferences", prefs.deepCopy(),
                "storage", Json.o("quotaTotal", QUOTA, "quotaUsed", used, "filesStored", count),
                "plan", "free", "planInfo", Json.o("status", "unsubscribed"));
    }

    // ---- store ----

    /**
     * Stores an entity: nested contents/attachments/comments become separate resources referenced by id. An existing
     * resource is changed only when replace is set, and then keeps its own lists (structure changes go through
     * insert, move and delete).
     */
    String put(JsonObject in, boolean replace) {
        JsonObject e = in.deepCopy();
        for (String k : new String[]{"localUri", "uploadUrl", "downloadUrl", "exdates", "overrides"}) e.remove(k);
        String id = Json.str(e, "_id");
        if (id == null) {
            id = Json.newId();
            e.addProperty("_id", id);
        }
        JsonObject cur = res.get(id);
        if (cur != null && !replace) return id;
        for (String k : LISTS) {
            if (!e.has(k) || !e.get(k).isJsonArray()) continue;
            JsonArray ids = new JsonArray();
            for (JsonElement c : e.getAsJsonArray(k)) {
                String cid = c.isJsonObject() ? putChild(c.getAsJsonObject(), e) : c.isJsonPrimitive() ? c.getAsString() : null;
                if (cid != null && !Json.contains(ids, cid)) ids.add(cid);
            }
            e.add(k, ids);
        }
        long now = System.currentTimeMillis();
        if (cur != null) {
            JsonObject m = cur.deepCopy();
            for (Map.Entry<String, JsonElement> en : e.entrySet()) {
                if (!LISTS.contains(en.getKey()) || !cur.has(en.getKey())) m.add(en.getKey(), en.getValue());
            }
            e = m;
        } else if (!e.has("cDate")) {
            e.addProperty("cDate", now);
        }
        e.addProperty("mDate", now);
        res.put(id, e);
        return id;
    }

    private String putChild(JsonObject child, JsonObject parent) {
        String cid = Json.str(child, "_id");
        boolean isNew = cid == null || !res.containsKey(cid);
        cid = put(child, false);
        // a reference made for an item not yet on the server: the app keeps that item in home
        if (isNew && "edo#ref".equals(Json.str(parent, "kind")) && parentId(res.get(cid)) == null) linkHome(cid, -1);
        return cid;
    }

    static String parentId(JsonObject r) {
        JsonArray p = Json.arr(r, "positions");
        return p.size() > 0 && p.get(0).isJsonObject() ? Json.str(p.get(0).getAsJsonObject(), "pId") : null;
    }

    static String parentLocation(JsonObject r) {
        JsonArray p = Json.arr(r, "positions");
        return p.size() > 0 && p.get(0).isJsonObject() ? Json.str(p.get(0).getAsJsonObject(), "pLoc") : null;
    }

    /** Places a stored resource: into its parent's list (by sub-event / parent location), a home list, or nowhere. */
    void link(String id, String se, int index) {
        JsonObject it = res.get(id);
        if (se != null && se.endsWith("_collection")) {
            linkHome(id, index, collectionList(se));
            return;
        }
        String pid = parentId(it);
        if (pid != null) {
            JsonObject parent = res.get(pid);
            if (parent != null && !"edo#calendar".equals(Json.str(parent, "kind"))) {
                String loc = se != null ? se : parentLocation(it);
                Json.insert(parent, "attachment".equals(loc) ? "attachments" : "comment".equals(loc) ? "comments" : "contents", id, index);
            }
            return;
        }
        if (homeList(it) != null) linkHome(id, index);
    }

    static String collectionList(String se) {
        switch (se) {
            case "tasks_collection": return "tasksCollections";
            case "notes_collection": return "notesCollections";
            case "tasklists_collection": return "taskListsCollections";
            default: return "projectsCollections";
        }
    }

    static String homeList(JsonObject r) {
        switch (String.valueOf(Json.str(r, "kind"))) {
            case "edo#task": return "original".equals(Json.str(r, "type")) ? "routines" : "tasks";
            case "edo#text": return "notes";
            case "edo#taskList": return "taskLists";
            case "edo#project": return "projects";
            default: return null;
        }
    }

    void linkHome(String id, int index) {
        String list = homeList(res.get(id));
        if (list != null) linkHome(id, index, list);
    }

    void linkHome(String id, int index, String list) {
        Json.insert(home, list, id, index);
        res.get(id).add("positions", Json.a(Json.o("cId", homeId(), "cKind", "edo#home")));
    }

    static void setParent(JsonObject it, JsonObject parent, String loc) {
        it.add("positions", Json.a(Json.o("pId", Json.str(parent, "_id"), "pKind", Json.str(parent, "kind"), "pLoc", loc)));
    }

    /** Ids of the resources whose lists hold id. */
    List<String> parentsOf(String id) {
        List<String> out = new ArrayList<>();
        for (JsonObject r : res.values()) {
            for (String k : LISTS) if (Json.contains(Json.arr(r, k), id)) { out.add(Json.str(r, "_id")); break; }
        }
        return out;
    }

    boolean inHome(String id) {
        for (String l : HOME_LISTS) if (Json.contains(Json.arr(home, l), id)) return true;
        return false;
    }

    void unlink(String id) {
        for (JsonObject r : res.values()) for (String k : LISTS) if (r.has(k)) Json.remove(Json.arr(r, k), id);
        for (String l : HOME_LISTS) Json.remove(Json.arr(home, l), id);
    }

    /** Deletes a resource, what sits under it and the references to it; returns every id removed. */
    List<String> delete(String id) {
        List<String> gone = new ArrayList<>();
        deleteRec(id, gone);
        return gone;
    }

    private void deleteRec(String id, List<String> gone) {
        if (!res.containsKey(id)) return;
        List<String> refs = new ArrayList<>();
        List<String> children = new ArrayList<>();
        for (JsonObject r : res.values()) {
            String rid = Json.str(r, "_id");
            if ("edo#ref".equals(Json.str(r, "kind")) && Json.contains(Json.arr(r, "contents"), id)) refs.add(rid);
            if (id.equals(parentId(r))) children.add(rid);
        }
        res.remove(id);
        files.remove(id);
        gone.add(id);
        unlink(id);
        for (JsonObject r : res.values()) { // items filed in a deleted collection leave it
            JsonArray cols = Json.arr(r, "collections");
            for (int i = cols.size() - 1; i >= 0; i--) {
                if (cols.get(i).isJsonObject() && id.equals(Json.str(cols.get(i).getAsJsonObject(), "_id"))) cols.remove(i);
            }
        }
        for (String c : children) deleteRec(c, gone);
        for (String r : refs) deleteRec(r, gone);
    }

    JsonObject pageFor(long date) {
        for (JsonObject r : res.values()) {
            if ("edo#page".equals(Json.str(r, "kind")) && Json.lng(r, "date", -1) == date) return r;
        }
        long now = System.currentTimeMillis();
        JsonObject p = Json.o("_id", Json.newId(), "kind", "edo#page", "date", date, "creatorId", id, "cDate", now,
                "mDate", now, "contents", new JsonArray());
        res.put(Json.str(p, "_id"), p);
        return p;
    }

    // ---- render ----

    JsonObject render(String rid, String baseUrl) {
        JsonObject r = res.get(rid);
        return r == null ? null : render(r, baseUrl, 0);
    }

    JsonObject render(JsonObject stored, String baseUrl, int depth) {
        JsonObject o = stored.deepCopy();
        o.remove("exdates");
        o.remove("overrides");
        for (String k : LISTS) {
            if (!o.has(k) || !o.get(k).isJsonArray()) continue;
            JsonArray out = new JsonArray();
            for (JsonElement c : o.getAsJsonArray(k)) {
                JsonObject child = c.isJsonPrimitive() ? res.get(c.getAsString()) : null;
                if (child != null && depth < 8) out.add(render(child, baseUrl, depth + 1));
            }
            o.add(k, out);
        }
        String rid = Json.str(o, "_id");
        FileData f = files.get(rid);
        if (f != null) {
            o.addProperty("uploadUrl", baseUrl + "/upload/" + rid);
            if (f.complete) {
                String dl = baseUrl + "/files/" + id + "/" + rid + "?key=" + f.key;
                o.addProperty("downloadUrl", dl);
                o.addProperty("size", f.data.length);
                if (String.valueOf(Json.str(o, "mimeType")).startsWith("image/")) o.addProperty("thumbnail", dl);
            }
        }
        return o;
    }

    JsonObject renderHome(String baseUrl) {
        JsonObject o = home.deepCopy();
        for (String l : HOME_LISTS) {
            JsonArray out = new JsonArray();
            for (JsonElement c : Json.arr(home, l)) {
                JsonObject child = res.get(c.getAsString());
                if (child != null) out.add(render(child, baseUrl, 1));
            }
            o.add(l, out);
        }
        return o;
    }
}
