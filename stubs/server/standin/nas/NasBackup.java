package standin.nas;

import static standin.nas.NasServer.map;
import static standin.nas.NasServer.num;
import static standin.nas.NasServer.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import standin.nas.NasServer.Fail;

/*
 * The device's contacts backup service: POST /oneapi/backup, method "contacts", params.cmd:
 *  request {cli_ver, app_ver, client, cli_sn}       -> {id} (a new, empty backup of the user)
 *  push    {id, contacts:[..]}                       -> {count (contacts held), create_at (s)}
 *  records {page, num, filter:{client, cli_sn}}      -> {records:[{id,count,create_at,client,cli_sn,
 *          cli_ver,app_ver}] newest first, only pushed backups, total, pages, page}
 *  list    {id, page, num (200)}                     -> {contacts, total, pages, page}
 *  delete  {id}                                      -> {}
 * Backups belong to the session's user; another user's or an unknown id -40004. Pages are 0-based.
 */
/** Contacts backups of one NAS stand-in, in memory. */
final class NasBackup {
    private static final Map<NasServer, NasBackup> ALL = new WeakHashMap<>();

    private final Map<Integer, Backup> backups = new LinkedHashMap<>();
    private int lastId;

    private static final class Backup {
        final int id;
        final String user;
        final Map<String, Object> client = new LinkedHashMap<>();
        final JsonArray contacts = new JsonArray();
        long createAt;

        Backup(int id, String user) {
            this.id = id;
            this.user = user;
        }

        Map<String, Object> record() {
            Map<String, Object> r = map("id", id, "count", contacts.size(), "create_at", createAt);
            r.putAll(client);
            return r;
        }
    }

    static synchronized NasBackup of(NasServer nas) {
        NasBackup b = ALL.get(nas);
        if (b == null) ALL.put(nas, b = new NasBackup());
        return b;
    }

    synchronized Object call(String method, NasSystem.User u, JsonObject p) {
        if (!method.equals("contacts")) throw new Fail(-40002, "Unknown method: " + method);
        String cmd = str(p, "cmd", "");
        switch (cmd) {
            case "request": {
                Backup b = new Backup(++lastId, u.name);
                for (String k : new String[]{"client", "cli_sn", "cli_ver", "app_ver"}) b.client.put(k, str(p, k, ""));
                backups.put(b.id, b);
                return map("id", b.id);
            }
            case "push": {
                Backup b = own(u, p);
                JsonElement c = p.get("contacts");
                if (c == null || !c.isJsonArray()) throw new Fail(-40002, "Missing contacts");
                b.contacts.addAll(c.getAsJsonArray());
                b.createAt = System.currentTimeMillis() / 1000;
                return map("count", b.contacts.size(), "create_at", b.createAt);
            }
            case "records": {
                JsonObject f = p.has("filter") && p.get("filter").isJsonObject() ? p.getAsJsonObject("filter") : new JsonObject();
                List<Object> out = new ArrayList<>();
                for (Backup b : backups.values()) {
                    if (b.user.equals(u.name) && b.createAt > 0 && matches(b, f)) out.add(b.record());
                }
                Collections.reverse(out);
                Map<String, Object> page = page(out, p, 0);
                page.put("records", page.remove("items"));
                return page;
            }
            case "list": {
                Backup b = own(u, p);
                List<Object> out = new ArrayList<>();
                for (JsonElement e : b.contacts) out.add(e);
                Map<String, Object> page = page(out, p, 200);
                page.put("contacts", page.remove("items"));
                return page;
            }
            case "delete":
                backups.remove(own(u, p).id);
                return map();
            default:
                throw new Fail(-40002, "Unknown cmd: " + cmd);
        }
    }

    private Backup own(NasSystem.User u, JsonObject p) {
        Backup b = backups.get((int) num(p, "id", -1));
        if (b == null || !b.user.equals(u.name)) throw new Fail(-40004, "No such backup: " + p.get("id"));
        return b;
    }

    private static boolean matches(Backup b, JsonObject filter) {
        for (Map.Entry<String, JsonElement> e : filter.entrySet()) {
            if (!e.getValue().getAsString().equals(b.client.get(e.getKey()))) return false;
        }
        return true;
    }

    /** num 0 = all */
    private static Map<String, Object> page(List<Object> all, JsonObject p, long defNum) {
        int num = (int) num(p, "num", defNum), page = (int) Math.max(num(p, "page", 0), 0);
        int pages = num <= 0 ? 1 : (all.size() + num - 1) / num;
        int from = num <= 0 ? 0 : Math.min(page * num, all.size());
        int to = num <= 0 ? all.size() : Math.min(from + num, all.size());
        return map("items", new ArrayList<>(all.subList(from, to)), "total", all.size(), "pages", pages, "page", page);
    }
}
