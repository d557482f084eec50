// Stand-in for the app's backend: renders a resource (page, task list, note, project, ...) with its contents as
// plain text, simple HTML or a small PDF written byte by byte, for /api/v2/export/{id}?alt=txt|pdf.
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

final class Export {
    private Export() {}

    static List<String> lines(JsonObject r) {
        List<String> out = new ArrayList<>();
        walk(r, 0, out);
        return out;
    }

    static String text(JsonObject r) {
        return String.join("\n", lines(r)) + "\n";
    }

    private static void walk(JsonObject r, int depth, List<String> out) {
        String kind = Json.str(r, "kind");
        String pad = new String(new char[depth * 2]).replace('\0', ' ');
        if ("edo#ref".equals(kind)) {
            for (JsonElement c : Json.arr(r, "contents")) if (c.isJsonObject()) walk(c.getAsJsonObject(), depth, out);
            return;
        }
        String title;
        if ("edo#page".equals(kind)) {
            SimpleDateFormat f = new SimpleDateFormat("EEEE d MMMM yyyy");
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            title = r.has("date") ? f.format(new Date(Json.lng(r, "date", 0))) : "Page";
        } else if ("edo#task".equals(kind)) {
            title = ("done".equals(Json.str(r, "status")) ? "[x] " : "[ ] ") + plain(first(r, "text", "name"));
        } else if ("edo#file".equals(kind)) {
            title = "File: " + first(r, "name", "text") + (r.has("ext") ? "." + Json.str(r, "ext") : "");
        } else if ("edo#link".equals(kind)) {
            title = first(r, "webLink", "text");
        } else {
            title = plain(first(r, "name", "text"));
        }
        for (String l : title.split("\n")) if (!l.trim().isEmpty()) out.add(pad + l.trim());
        if ("edo#text".equals(kind) && r.has("name") && r.has("text")) {
            for (String l : plain(Json.str(r, "text")).split("\n")) if (!l.trim().isEmpty()) out.add(pad + "  " + l.trim());
        }
        for (String list : new String[]{"contents", "attachments"}) {
            for (JsonElement c : Json.arr(r, list)) if (c.isJsonObject()) walk(c.getAsJsonObject(), depth + 1, out);
        }
    }

    private static String first(JsonObject r, String a, String b) {
        String v = Json.str(r, a);
        if (v == null || v.isEmpty()) v = Json.str(r, b);
        return v == null ? "" : v;
    }

    static String plain(String html) {
        if (html == null) return "";
        return html.replaceAll("(?i)<br\\s*/?>|</p>|</div>|</li>|</h\\d>", "\n").replaceAll("<[^>]*>", "")
                .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&amp;", "&");
    }

    /** A PDF 1.4 file (A4, Helvetica 11 pt, 52 lines a page) showing the lines. */
    static byte[] pdf(List<String> lines) {
        List<String> wrapped = new ArrayList<>();
        for (String l : lines) {
            while (l.length() > 95) { wrapped.add(l.substring(0, 95)); l = "  " + l.substring(95); }
            wrapped.add(l);
        }
        if (wrapped.isEmpty()) wrapped.add("");
        int pages = (wrapped.size() + 51) / 52;
        List<String> objs = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int p = 0; p < pages; p++) kids.append(4 + 2 * p).append(" 0 R ");
        objs.add("<< /Type /Catalog /Pages 2 0 R >>");
        objs.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages + " >>");
        objs.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
        for (int p = 0; p < pages; p++) {
            StringBuilder s = new StringBuilder("BT /F1 11 Tf 14 TL 50 800 Td\n");
            for (String l : wrapped.subList(p * 52, Math.min(wrapped.size(), p * 52 + 52))) {
                s.append('(').append(l.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*\n");
            }
            s.append("ET");
            int len = s.toString().getBytes(StandardCharsets.ISO_8859_1).length;
            objs.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents "
                    + (5 + 2 * p) + " 0 R >>");
            objs.add("<< /Length " + len + " >>\nstream\n" + s + "\nendstream");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        write(out, "%PDF-1.4\n");
        for (int i = 0; i < objs.size(); i++) {
            offsets.add(out.size());
            write(out, (i + 1) + " 0 obj\n" + objs.get(i) + "\nendobj\n");
        }
        int xref = out.size();
        StringBuilder x = new StringBuilder("xref\n0 " + (objs.size() + 1) + "\n0000000000 65535 f \n");
        for (int o : offsets) x.append(String.format("%010d 00000 n \n", o));
        x.append("trailer\n<< /Size ").append(objs.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        write(out, x.toString());
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) b.append(c < 256 ? c : '?');
        byte[] bytes = b.toString().getBytes(StandardCharsets.ISO_8859_1);
        out.write(bytes, 0, bytes.length);
    }
}
