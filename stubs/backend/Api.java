// Stand-in for the app's backend: the activity protocol of POST /api/v2/ (and of the socket). One request activity
// (insert, update, delete, get, exists, list, move, move_pending, override, sync, upload, download, ack, seen) is
// applied to an account's resources; the answer is one activity (carrying the request's _id) or an array, and the
// changes are handed back for delivery to the account's other clients.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

final class Api {
    static final long DAY = 86400000L;

    /** HTTP status, reply body and the activities the account's other clients must receive. */
    static final class Result {
        int code = 200;
        JsonElement body;
        final List<JsonObject> changes = new ArrayList<>();
    }

    private final Backend backend;

    Api(Backend backend) { this.backend = backend; }

    private String base() { return backend.url(); }

    static JsonObject act(String e, String se, String ek, String eid) {
        return Json.o("_id", Json.newId(), "e", e, "se", se, "ek", ek, "eid", eid);
    }

    private static JsonObject with(JsonObject act, String key, JsonElement value) {
        if (value != null) act.add(key, value);
        return act;
    }

    private static Result error(JsonObject req, int code, String reason) {
        Result r = new Result();
        r.code = code;
        r.body = with(req.deepCopy(), "error", Json.o("code", code, "reason", reason));
        return r;
    }

    /** Reply whose first activity answers the request (same _id); with broadcast, all of them go to other clients. */
    private static Result reply(JsonObject req, boolean broadcast, JsonObject... acts) {
        Result r = new Result();
        acts[0].addProperty("_id", Json.str(req, "_id") != null ? Json.str(req, "_id") : Json.newId());
        r.body = acts.length == 1 ? acts[0] : Json.a((Object[]) acts);
        if (broadcast) r.changes.addAll(Arrays.asList(acts));
        return r;
    }

    /** The request's params and filter (the DAOs use either). */
    static JsonObject params(JsonObject req) {
        JsonObject p = new JsonObject();
        for (String k : new String[]{"params", "filter"}) {
            JsonObject o = Json.obj(req, k);
            if (o != null) for (Map.Entry<String, JsonElement> en : o.entrySet()) p.add(en.getKey(), en.getValue());
        }
        return p;
    }

    Result handle(Account a, Account.Session from, JsonObject req) {
        String e = String.valueOf(Json.str(req, "e")), se = Json.str(req, "se"), ek = Json.str(req, "ek"), eid = Json.str(req, "eid");
        JsonObject entity = Json.obj(req, "entity");
        if (ek == null && entity != null) ek = Json.str(entity, "kind");
        if (eid == null && entity != null) eid = Json.str(entity, "_id");
        int index = req.has("i") && req.get("i").isJsonPrimitive() ? req.get("i").getAsInt() : -1;
        switch (e) {
            case "insert": return insert(a, req, se, ek, entity, index);
            case "update": return update(a, req, se, ek, eid, entity);
            case "delete": return delete(a, req, se, ek, eid);
            case "get": case "download": case "sync": case "exists":
                if (eid == null && !"edo#page".equals(ek) && !isUser(ek) && !"edo#home".equals(ek)) return list(a, req, se, ek);
                return get(a, req, e, ek, eid);
            case "list": return list(a, req, se, ek);
            case "move": return move(a, req, se, eid, entity, index);
            case "move_pending": return movePending(a, req, eid);
            case "upload": return upload(a, req, se, entity, index);
            case "seen": case "ack": case "delivered":
                if (from != null && eid != null) backend.seen(from, eid);
                return reply(req, false, act(e, se, ek, eid));
            case "override": case "alarm": // reminder state of the device: acknowledged
                return reply(req, false, with(act(e, se, ek, eid), "entities", req.get("entities")));
            default: return error(req, 400, "unknown event " + e);
        }
    }

    private static boolean isUser(String ek) { return "edo#contact".equals(ek) || "edo#user".equals(ek); }

    // ---- insert / update / delete ----

    private Result insert(Account a, JsonObject req, String se, String ek, JsonObject entity, int index) {
        if ("edo#feedback".equals(ek)) {
            backend.feedback(a, Json.str(entity, "text"));
            return reply(req, false, with(act("insert", se, ek, Json.str(entity, "_id")), "entity", entity));
        }
        if ("edo#channel".equals(ek)) return reply(req, false, act("insert", se, ek, null));
        if (req.has("entities") && req.get("entities").isJsonArray()) {
            JsonArray out = new JsonArray();
            for (JsonElement x : req.getAsJsonArray("entities")) {
                if (x.isJsonObject()) out.add(a.render(store(a, x.getAsJsonObject(), se, -1), base()));
            }
            return reply(req, true, with(act("insert", se, ek, null), "entities", out));
        }
        if (entity == null) return error(req, 400, "no entity");
        if ("recurrent".equals(se)) { // the series of a recurring task: kept in home "routines", shown as virtual tasks
            entity = entity.deepCopy();
            entity.addProperty("type", "original");
            if (Json.str(entity, "recurrenceId") == null || Json.str(entity, "recurrenceId").isEmpty()) {
                entity.addProperty("recurrenceId", Json.str(entity, "_id"));
            }
            if (!entity.has("date")) entity.addProperty("date", Json.lng(entity, "cDate", System.currentTimeMillis()) / DAY * DAY);
            entity.remove("positions");
        }
        String id = store(a, entity, se, index);
        JsonObject x = with(act("insert", se, ek, id), "entity", a.render(id, base()));
        if (index >= 0) x.addProperty("i", index);
        return reply(req, true, x);
    }

    /** Stores a new (or re-sent) resource and places it. */
    private String store(Account a, JsonObject entity, String se, int index) {
        String id = a.put(entity, true);
        JsonObject it = a.res.get(id);
        if ("edo#event".equals(Json.str(it, "kind"))) {
            String rule = Json.str(it, "recurrence");
            if (rule != null && !rule.isEmpty()) it.addProperty("recurrenceId", id);
            if (Account.parentId(it) == null) Account.setParent(it, defaultCalendar(a), null);
        }
        if (!a.inHome(id) && a.parentsOf(id).isEmpty()) a.link(id, se, index);
        return id;
    }

    private static JsonObject defaultCalendar(Account a) {
        for (JsonObject r : a.res.values()) {
            if ("edo#calendar".equals(Json.str(r, "kind")) && "edo".equals(Json.str(r, "type"))) return r;
        }
        return new JsonObject();
    }

    private Result update(Account a, JsonObject req, String se, String ek, String eid, JsonObject entity) {
        if (entity == null) return error(req, 400, "no entity");
        if ("edo#device".equals(ek)) {
            backend.device(a, entity);
            return reply(req, false, act("update", se, ek, null));
        }
        if (isUser(ek)) {
            JsonObject p = Json.obj(entity, "preferences");
            if (p != null) a.prefs = p.deepCopy();
            if (entity.has("name")) a.name = Json.str(entity, "name");
            if (entity.has("lastName")) a.lastName = Json.str(entity, "lastName");
            return reply(req, true, with(act("update", se, "edo#contact", a.id), "entity", a.user()));
        }
        if ("recurrent".equals(se)) { // "all occurrences": the series takes the new text, rule, times, colour...
            String series = Json.str(entity, "recurrenceId");
            JsonObject orig = series == null ? null : a.res.get(series);
            if (orig == null) return error(req, 404, "no such series");
            List<String> keep = Arrays.asList("_id", "type", "positions", "recurrenceId", "date", "status", "contents", "attachments", "comments");
            for (Map.Entry<String, JsonElement> en : entity.entrySet()) if (!keep.contains(en.getKey())) orig.add(en.getKey(), en.getValue());
            orig.remove("overrides");
            orig.addProperty("mDate", System.currentTimeMillis());
            return reply(req, true, with(act("update", se, "edo#task", series), "entity", a.render(series, base())));
        }
        String id = eid;
        if (id != null && !a.res.containsKey(id)) {
            JsonObject series = seriesOf(a, id);
            if (series != null && "edo#task".equals(Json.str(series, "kind"))) { // one occurrence of a recurring task
                if (!series.has("overrides")) series.add("overrides", new JsonObject());
                series.getAsJsonObject("overrides").add(id, entity.deepCopy());
                return reply(req, true, with(act("update", se, ek, id), "entity", occurrence(a, series, occurrenceTime(id))));
            }
            if (series != null) { // one occurrence of a recurring event becomes an event of its own
                exclude(series, id);
                JsonObject single = entity.deepCopy();
                single.remove("recurrence");
                single.remove("recurrenceId");
                single.addProperty("_id", Json.newId());
                String nid = store(a, single, null, -1);
                return reply(req, true, with(act("update", se, ek, nid), "entity", a.render(nid, base())), act("delete", null, ek, id));
            }
            id = store(a, entity, se, -1);
        } else {
            id = a.put(entity, true);
            JsonObject it = a.res.get(id);
            String rule = Json.str(it, "recurrence");
            if ("edo#event".equals(Json.str(it, "kind")) && rule != null && !rule.isEmpty()) it.addProperty("recurrenceId", id);
            else if ("edo#event".equals(Json.str(it, "kind"))) it.remove("recurrenceId");
        }
        return reply(req, true, with(act("update", se, ek, id), "entity", a.render(id, base())));
    }

    private Result delete(Account a, JsonObject req, String se, String ek, String eid) {
        if (eid == null) return error(req, 400, "no entity id");
        if ("edo#service".equals(ek)) {
            for (JsonObject s : new ArrayList<>(a.services)) {
                if (!eid.equals(Json.str(s, "_id"))) continue;
                a.services.remove(s);
                for (JsonObject r : new ArrayList<>(a.res.values())) { // its calendars and their events go too
                    if ("edo#calendar".equals(Json.str(r, "kind")) && Json.str(s, "type").equals(Json.str(r, "type"))) a.delete(Json.str(r, "_id"));
                }
                a.prefs.addProperty("syncCalendar", false);
            }
            return reply(req, false, act("delete", se, ek, eid));
        }
        if (!a.res.containsKey(eid)) { // an occurrence ("this one only"), or already gone
            JsonObject series = seriesOf(a, eid);
            if (series != null) exclude(series, eid);
            return reply(req, true, act("delete", se, ek, eid));
        }
        List<String> gone = a.delete(eid);
        JsonObject[] acts = new JsonObject[gone.size()];
        for (int i = 0; i < gone.size(); i++) acts[i] = act("delete", i == 0 ? se : null, i == 0 ? ek : null, gone.get(i));
        return reply(req, true, acts);
    }

    // ---- get / list ----

    private Result get(Account a, JsonObject req, String e, String ek, String eid) {
        JsonObject ent = null;
        String id = eid;
        if (isUser(ek) && (eid == null || eid.equals(a.id))) {
            ent = a.user();
            id = a.id;
        } else if ("edo#home".equals(ek) && (eid == null || eid.equals(a.homeId()))) {
            ent = a.renderHome(base());
            id = a.homeId();
        } else if (eid == null) { // the page of a day (filter.date)
            Long date = Json.lngOrNull(params(req), "date");
            for (JsonObject r : a.res.values()) {
                if ("edo#page".equals(Json.str(r, "kind")) && date != null && Json.lng(r, "date", -1) == date) ent = a.render(r, base(), 0);
            }
            id = ent == null ? null : Json.str(ent, "_id");
        } else {
            ent = a.render(eid, base());
            JsonObject series = ent == null ? seriesOf(a, eid) : null;
            if (series != null && !excluded(series, eid)) ent = occurrence(a, series, occurrenceTime(eid));
        }
        if (ent == null) return error(req, 404, "not found");
        return reply(req, false, with(act(e, Json.str(req, "se"), ek, id), "entity", "exists".equals(e) ? null : ent));
    }

    private Result list(Account a, JsonObject req, String se, String ek) {
        JsonArray out = new JsonArray();
        JsonObject p = params(req);
        Long date = Json.lngOrNull(p, "date");
        long from = Long.MIN_VALUE / 4, to = Long.MAX_VALUE / 4;
        if (date != null) { // the app asks for the days [date + offset, date + limit]; one more day on each side
            from = date + (Json.lng(p, "offset", 0) - 1) * DAY;
            to = date + (Json.lng(p, "limit", 31) + 1) * DAY;
        }
        if ("edo#service".equals(ek)) {
            for (JsonObject s : a.services) out.add(s.deepCopy());
        } else if (isUser(ek)) {
            out.add(a.user());
        } else if ("edo#task".equals(ek) && "recurrent".equals(se)) {
            for (JsonObject r : new ArrayList<>(a.res.values())) {
                if (!"original".equals(Json.str(r, "type"))) continue;
                for (long t : Recur.between(Json.str(r, "recurrence"), Json.lng(r, "date", 0), from, to, TimeZone.getTimeZone("UTC"))) {
                    if (!excluded(r, Json.str(r, "_id") + "_" + t)) out.add(occurrence(a, r, t));
                }
            }
        } else if ("edo#event".equals(ek)) {
            for (JsonObject r : new ArrayList<>(a.res.values())) {
                if (!"edo#event".equals(Json.str(r, "kind"))) continue;
                String rule = Json.str(r, "recurrence");
                long start = Json.lng(r, "startDate", 0), end = Math.max(start, Json.lng(r, "endDate", start));
                if (rule == null || rule.isEmpty()) {
                    if (start < to && end >= from) out.add(a.render(r, base(), 0));
                    continue;
                }
                String tz = Json.str(r, "timezone");
                for (long t : Recur.between(rule, start, from - (end - start), to, TimeZone.getTimeZone(tz == null ? "UTC" : tz))) {
                    if (!excluded(r, Json.str(r, "_id") + "_" + t)) out.add(occurrence(a, r, t));
                }
            }
        } else {
            for (JsonObject r : a.res.values()) if (ek == null || ek.equals(Json.str(r, "kind"))) out.add(a.render(r, base(), 0));
        }
        return reply(req, false, with(act("list", se, ek, null), "entities", out));
    }

    // ---- recurring tasks and events: occurrence ids are "seriesId_startMillis" ----

    private static JsonObject seriesOf(Account a, String id) {
        int u = id.lastIndexOf('_');
        JsonObject s = u <= 0 ? null : a.res.get(id.substring(0, u));
        String rule = s == null ? null : Json.str(s, "recurrence");
        return rule == null || rule.isEmpty() || occurrenceTime(id) == null ? null : s;
    }

    private static Long occurrenceTime(String id) {
        try {
            return Long.parseLong(id.substring(id.lastIndexOf('_') + 1));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static void exclude(JsonObject series, String occurrenceId) {
        if (!series.has("exdates")) series.add("exdates", new JsonArray());
        if (!excluded(series, occurrenceId)) series.getAsJsonArray("exdates").add(occurrenceId);
    }

    private static boolean excluded(JsonObject series, String occurrenceId) {
        return Json.contains(Json.arr(series, "exdates"), occurrenceId);
    }

    /** One occurrence: for a task a "virtual" task dated on its day, for an event a copy shifted to its start. */
    private JsonObject occurrence(Account a, JsonObject series, long t) {
        String sid = Json.str(series, "_id"), vid = sid + "_" + t;
        boolean task = "edo#task".equals(Json.str(series, "kind"));
        JsonObject o = a.render(series, base(), 0);
        long shift = t - (task ? Json.lng(series, "date", t) : Json.lng(series, "startDate", t));
        for (String k : new String[]{"startDate", "endDate"}) {
            if (Json.lng(series, k, 0) != 0) o.addProperty(k, Json.lng(series, k, 0) + shift);
        }
        JsonObject ov = Json.obj(Json.obj(series, "overrides"), vid);
        if (ov != null) for (Map.Entry<String, JsonElement> en : ov.entrySet()) o.add(en.getKey(), en.getValue());
        o.addProperty("_id", vid);
        o.addProperty("recurrenceId", sid);
        if (task) {
            o.addProperty("type", "virtual");
            o.addProperty("date", t);
            o.add("positions", new JsonArray());
        }
        return o;
    }

    // ---- move ----

    /**
     * Moves an item to params.destinationId (a project, list, page...), to the page of params.destinationPageDate
     * (0: the floating tasks of home), or within its parent (reorder to index i). The answer carries the item and the
     * changed parents.
     */
    private Result move(Account a, JsonObject req, String se, String eid, JsonObject entity, int index) {
        if (eid == null) return error(req, 400, "no entity id");
        if (!a.res.containsKey(eid)) {
            if (entity == null) return error(req, 404, "not found");
            a.put(entity, true);
        }
        JsonObject it = a.res.get(eid), p = params(req);
        String destId = Json.str(p, "destinationId"), loc = Account.parentLocation(it);
        Long pageDate = Json.lngOrNull(p, "destinationPageDate"), startDate = Json.lngOrNull(p, "destinationStartDate");
        List<String> oldParents = a.parentsOf(eid);
        boolean wasHome = a.inHome(eid);
        a.unlink(eid);
        JsonObject dest = null;
        if (destId != null && a.res.containsKey(destId)) dest = a.res.get(destId);
        else if (pageDate != null && pageDate > 0) dest = a.pageFor(pageDate);
        else if (pageDate == null && !oldParents.isEmpty()) dest = a.res.get(oldParents.get(0));
        if (dest != null) {
            boolean attachment = "attachment".equals(loc);
            Json.insert(dest, attachment ? "attachments" : "contents", eid, index);
            Account.setParent(it, dest, attachment ? loc : "content");
        } else {
            a.linkHome(eid, index);
        }
        if (startDate != null) it.addProperty("startDate", startDate);
        it.addProperty("mDate", System.currentTimeMillis());
        List<JsonObject> acts = new ArrayList<>();
        JsonObject x = with(act("move", se, Json.str(it, "kind"), eid), "entity", a.render(eid, base()));
        if (index >= 0) x.addProperty("i", index);
        acts.add(x);
        Set<String> touched = new LinkedHashSet<>(oldParents);
        if (dest != null) touched.add(Json.str(dest, "_id"));
        for (String pid : touched) acts.add(updateOf(a, pid));
        if (wasHome || dest == null) acts.add(with(act("update", null, "edo#home", a.homeId()), "entity", a.renderHome(base())));
        return reply(req, true, acts.toArray(new JsonObject[0]));
    }

    private JsonObject updateOf(Account a, String id) {
        return with(act("update", null, Json.str(a.res.get(id), "kind"), id), "entity", a.render(id, base()));
    }

    /** Moves the page's unfinished tasks (and references to them) to the page of params.destinationPageDate. */
    private Result movePending(Account a, JsonObject req, String pageId) {
        JsonObject page = pageId == null ? null : a.res.get(pageId);
        Long date = Json.lngOrNull(params(req), "destinationPageDate");
        if (page == null || date == null) return error(req, 404, "not found");
        JsonObject dest = a.pageFor(date);
        for (JsonElement c : dest == page ? new JsonArray() : Json.arr(page, "contents").deepCopy()) {
            JsonObject r = a.res.get(c.getAsString());
            JsonArray inner = Json.arr(r, "contents");
            JsonObject task = "edo#ref".equals(Json.str(r, "kind")) && inner.size() == 1 ? a.res.get(inner.get(0).getAsString()) : r;
            if (task == null || !"edo#task".equals(Json.str(task, "kind")) || "done".equals(Json.str(task, "status"))) continue;
            Json.remove(Json.arr(page, "contents"), c.getAsString());
            Json.insert(dest, "contents", c.getAsString(), -1);
            Account.setParent(r, dest, "content");
        }
        JsonObject x = with(act("move_pending", null, "edo#page", pageId), "entity", a.render(pageId, base()));
        return reply(req, true, x, updateOf(a, Json.str(dest, "_id")));
    }

    // ---- files ----

    /** Files the resource (as an attachment unless the sub-event says otherwise) and hands out its uploadUrl. */
    private Result upload(Account a, JsonObject req, String se, JsonObject entity, int index) {
        if (entity == null) return error(req, 400, "no entity");
        String id = store(a, entity, se == null ? "attachment" : se, index);
        if (!a.files.containsKey(id)) a.files.put(id, new Account.FileData());
        JsonObject x = with(act("upload", se, "edo#file", id), "entity", a.render(id, base()));
        if (index >= 0) x.addProperty("i", index);
        return reply(req, false, x);
    }
}
