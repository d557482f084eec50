// Stand-in for the app's backend: expands the RRULE of a recurring task or event (FREQ DAILY/WEEKLY/MONTHLY/YEARLY,
// INTERVAL, COUNT, UNTIL, BYDAY) into occurrence start times.
package backend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

final class Recur {
    private static final List<String> DAYS = Arrays.asList("SU", "MO", "TU", "WE", "TH", "FR", "SA");

    private Recur() {}

    /** Occurrence starts (millis) of rule for a series starting at start, within [from, to]; empty for no rule. */
    static List<Long> between(String rule, long start, long from, long to, TimeZone tz) {
        List<Long> out = new ArrayList<>();
        if (rule == null || rule.trim().isEmpty()) return out;
        Map<String, String> r = new HashMap<>();
        for (String part : rule.replace("RRULE:", "").trim().split(";")) {
            int eq = part.indexOf('=');
            if (eq > 0) r.put(part.substring(0, eq).trim().toUpperCase(), part.substring(eq + 1).trim());
        }
        String freq = r.get("FREQ");
        if (freq == null) return out;
        int interval = Math.max(1, parseInt(r.get("INTERVAL"), 1));
        int count = parseInt(r.get("COUNT"), 0);
        long until = parseUntil(r.get("UNTIL"));
        List<Integer> byDay = new ArrayList<>();
        if (r.get("BYDAY") != null) {
            for (String d : r.get("BYDAY").split(",")) {
                String dd = d.trim();
                if (dd.length() >= 2) byDay.add(DAYS.indexOf(dd.substring(dd.length() - 2).toUpperCase()) + 1);
            }
        }
        Calendar s = Calendar.getInstance(tz);
        s.setTimeInMillis(start);
        Calendar c = (Calendar) s.clone();
        long weekStart0 = mondayIndex(s);
        int matched = 0;
        for (int k = 0; k < 40000; k++, c.add(Calendar.DAY_OF_YEAR, 1)) {
            long t = c.getTimeInMillis();
            if (t > to || (until > 0 && t > until)) break;
            boolean hit;
            int dow = c.get(Calendar.DAY_OF_WEEK);
            switch (freq.toUpperCase()) {
                case "DAILY":
                    hit = k % interval == 0 && (byDay.isEmpty() || byDay.contains(dow));
                    break;
                case "WEEKLY":
                    hit = ((mondayIndex(c) - weekStart0) / 7) % interval == 0
                            && (byDay.isEmpty() ? dow == s.get(Calendar.DAY_OF_WEEK) : byDay.contains(dow));
                    break;
                case "MONTHLY":
                    int months = (c.get(Calendar.YEAR) - s.get(Calendar.YEAR)) * 12 + c.get(Calendar.MONTH) - s.get(Calendar.MONTH);
                    hit = months % interval == 0 && c.get(Calendar.DAY_OF_MONTH) == s.get(Calendar.DAY_OF_MONTH);
                    break;
                case "YEARLY":
                    hit = (c.get(Calendar.YEAR) - s.get(Calendar.YEAR)) % interval == 0
                            && c.get(Calendar.MONTH) == s.get(Calendar.MONTH)
                            && c.get(Calendar.DAY_OF_MONTH) == s.get(Calendar.DAY_OF_MONTH);
                    break;
                default:
                    return out;
            }
            if (!hit) continue;
            matched++;
            if (t >= from) out.add(t);
            if (count > 0 && matched >= count) break;
        }
        return out;
    }

    /** Days since the epoch of the Monday starting c's week, in c's zone. */
    private static long mondayIndex(Calendar c) {
        Calendar m = (Calendar) c.clone();
        int back = (m.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        m.add(Calendar.DAY_OF_YEAR, -back);
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.clear();
        utc.set(m.get(Calendar.YEAR), m.get(Calendar.MONTH), m.get(Calendar.DAY_OF_MONTH));
        return utc.getTimeInMillis() / 86400000L;
    }

    private static int parseInt(String s, int def) {
        try { return s == null ? def : Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return def; }
    }

    private static long parseUntil(String s) {
        if (s == null) return 0;
        try {
            SimpleDateFormat f = new SimpleDateFormat(s.length() > 8 ? "yyyyMMdd'T'HHmmss" : "yyyyMMdd");
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            long t = f.parse(s.replace("Z", "")).getTime();
            return s.length() > 8 ? t : t + 86400000L - 1;
        } catch (Exception e) {
            return 0;
        }
    }
}
