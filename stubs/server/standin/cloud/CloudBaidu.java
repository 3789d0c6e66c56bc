package standin.cloud;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import standin.baidu.BaiduPan;
import standin.baidu.BaiduPan.Account;
import standin.baidu.BaiduPan.BaiduError;
import standin.baidu.BaiduPan.Registration;
import standin.cloud.CloudState.CloudError;

/**
 * The cloud's Baidu pan side: each device's binding (the admin's Baidu access token and the Baidu
 * device id the NAS registered) and the tasks of the app's older Baidu screens, which the cloud
 * hands to the registered NAS (copies both ways) or to Baidu (offline downloads).
 * Under /api/v1/user/device/baidu (token = cloud token or NAS session, sn; the device's admin only):
 *  GET  ""       -> {access_token, device_id}; -48003 not bound
 *  POST /bind    {name, version, gid, access_token}: gid = a device id Baidu gave this NAS for the
 *                token's account; bad token or gid -48001
 *  POST /token   {access_token}: new token of the bound account; -48004 another account
 *  POST /unbind
 * Task calls (access_token of the bound account, device_id; Baidu's refusals are -10086 with msg =
 * {"errno","errmsg"}; trans_type 1 NAS to Baidu, 2 Baidu to NAS, 3 offline download):
 *  POST /download {type 2: fs_ids [..], to_dir (NAS) | type 3 torrent, 4 magnet, 5 link: url, name, to_dir (Baidu)}
 *  POST /upload   {files [{path, filesize}] (NAS), to_dir (Baidu)}
 *  GET  /tasks    {trans_type, status -1 all, 1 active, 2 complete, 3 failed}
 *                 -> [{task_id, status (1 wait, 2 offline, 3 running, 4 paused, 5 done, 6 failed), name, cur_size, size, speed}]
 *  POST /task/operate {task_id, action 1 pause, 2 resume, 4 retry, 7 delete}
 *  POST /task/batch   {trans_type, action 2 delete, group 1/2/3}
 *  GET  /querys   {type 2 torrent path, 4 magnet; source} -> {remote_url, files:[{file_name}]}
 * A task id is the NAS's (or Baidu's offline) id * 10 + trans_type.
 */
final class CloudBaidu {
    private static final String PATH = "/api/v1/user/device/baidu";
    static final int ERR_WRAPPED = -10086, ERR_BAIDU_TOKEN = -48001, ERR_NOT_BOUND = -48003, ERR_OTHER_ACCOUNT = -48004;

    private static final class Binding {
        String deviceId, token;
        Account account;
    }

    private final CloudState state;
    private final BaiduPan pan;
    private final Map<String, Binding> bindings = new HashMap<>();

    private CloudBaidu(CloudState state) {
        this.state = state;
        this.pan = state.baidu();
    }

    static void addRoutes(Map<String, Function<Map<String, String>, Object>> routes, CloudState state) {
        CloudBaidu b = new CloudBaidu(state);
        routes.put("GET " + PATH, p -> {
            Binding bd = b.bound(p);
            JsonObject o = new JsonObject();
            o.addProperty("access_token", bd.token);
            o.addProperty("device_id", bd.deviceId);
            return o;
        });
        routes.put("POST " + PATH + "/bind", p -> {
            b.admin(p);
            Account a = b.baiduAccount(p.get("access_token"));
            Registration r = b.pan.registration(p.get("gid"));
            if (r == null || r.account != a || !r.sn.equals(p.get("sn"))) {
                throw new CloudError(ERR_BAIDU_TOKEN, "This NAS is not registered with the Baidu account");
            }
            Binding bd = new Binding();
            bd.deviceId = p.get("gid");
            bd.token = p.get("access_token");
            bd.account = a;
            b.put(p.get("sn"), bd);
            return null;
        });
        routes.put("POST " + PATH + "/token", p -> {
            Binding bd = b.bound(p);
            Account a = b.baiduAccount(p.get("access_token"));
            if (a != bd.account) throw new CloudError(ERR_OTHER_ACCOUNT, "Another Baidu account than the bound one");
            bd.token = p.get("access_token");
            return null;
        });
        routes.put("POST " + PATH + "/unbind", p -> {
            b.bound(p);
            b.put(p.get("sn"), null);
            return null;
        });
        routes.put("POST " + PATH + "/download", p -> b.task(p, (bd, a) -> {
            int type = (int) num(p, "type");
            if (type != 2) {
                b.pan.addOffline(a, type, p.get("url"), p.get("name"), p.get("to_dir"));
                return null;
            }
            JsonArray files = new JsonArray();
            for (JsonElement id : array(p, "fs_ids")) {
                File f = b.pan.byFsId(a, id.getAsLong());
                JsonObject o = new JsonObject();
                o.addProperty("fs_id", String.valueOf(id.getAsLong()));
                o.addProperty("path", b.pan.path(a, f));
                o.addProperty("size", f.length());
                o.addProperty("isdir", f.isDirectory() ? 1 : 0);
                files.add(o);
            }
            JsonObject params = new JsonObject();
            params.add("files", files);
            params.addProperty("to_dir", p.get("to_dir"));
            return b.relay(bd, "download", params);
        }));
        routes.put("POST " + PATH + "/upload", p -> b.task(p, (bd, a) -> {
            JsonArray paths = new JsonArray();
            for (JsonElement f : array(p, "files")) {
                paths.add(f.getAsJsonObject().get("path"));
            }
            JsonObject params = new JsonObject();
            params.add("path", paths);
            params.addProperty("to_dir", p.get("to_dir"));
            return b.relay(bd, "upload", params);
        }));
        routes.put("GET " + PATH + "/tasks", p -> b.task(p, (bd, a) -> {
            int type = (int) num(p, "trans_type"), group = (int) num(p, "status");
            JsonArray out = new JsonArray();
            JsonElement tasks;
            if (type == 3) {
                tasks = new Gson().toJsonTree(b.pan.offlineTasks(a));
            } else {
                JsonObject params = new JsonObject();
                params.addProperty("type", type);
                params.addProperty("status", -1);
                tasks = b.relay(bd, "list", params);
            }
            for (JsonElement e : tasks.getAsJsonArray()) {
                JsonObject t = e.getAsJsonObject(), o = new JsonObject();
                int s = t.get("status").getAsInt();
                int status = type == 3 ? s : s == 0 || s == 3 ? 1 : s == 1 ? 3 : s;
                if (group > 0 && group != (status == 5 ? 2 : status == 6 ? 3 : 1)) continue;
                o.addProperty("task_id", t.get("id").getAsLong() * 10 + type);
                o.addProperty("status", status);
                o.add("name", t.get("name"));
                o.add("cur_size", t.get(type == 3 ? "cur_size" : "length"));
                o.add("size", t.get("size"));
                o.add("speed", t.get("speed"));
                out.add(o);
            }
            return out;
        }));
        routes.put("POST " + PATH + "/task/operate", p -> b.task(p, (bd, a) -> {
            long id = num(p, "task_id");
            int action = (int) num(p, "action");
            if (id % 10 == 3) {
                b.pan.offlineOperate(a, id / 10, action);
                return null;
            }
            JsonObject params = new JsonObject();
            params.addProperty("type", id % 10);
            params.addProperty("id", id / 10);
            params.addProperty("action", action);
            return b.relay(bd, "manage", params);
        }));
        routes.put("POST " + PATH + "/task/batch", p -> b.task(p, (bd, a) -> {
            int type = (int) num(p, "trans_type"), group = (int) num(p, "group");
            if (num(p, "action") != 2) throw new CloudError(CloudState.ERR_PARAM, "Invalid param");
            if (type == 3) {
                b.pan.offlineClean(a, group);
                return null;
            }
            JsonObject params = new JsonObject();
            params.addProperty("type", type);
            params.addProperty("status", group);
            return b.relay(bd, "clean", params);
        }));
        routes.put("GET " + PATH + "/querys", p -> b.task(p, (bd, a) ->
                new Gson().toJsonTree(b.pan.query(a, (int) num(p, "type"), p.get("source")))));
    }

    private interface TaskCall {
        JsonElement call(Binding b, Account a) throws IOException;
    }

    /** The device's admin. */
    private long admin(Map<String, String> p) {
        long uid = state.caller(p.get("token"));
        state.deviceFor(uid, p.get("sn"));
        if (!state.isOwner(p.get("sn"), uid)) throw new CloudError(CloudState.ERR_PERMISSION, "Only the device's admin may do this");
        return uid;
    }

    private synchronized Binding bound(Map<String, String> p) {
        admin(p);
        Binding b = bindings.get(p.get("sn"));
        if (b == null) throw new CloudError(ERR_NOT_BOUND, "No Baidu pan bound to this device");
        return b;
    }

    private synchronized void put(String sn, Binding b) {
        if (b == null) bindings.remove(sn); else bindings.put(sn, b);
    }

    private Account baiduAccount(String token) {
        try {
            return pan.account(token);
        } catch (BaiduError e) {
            throw new CloudError(ERR_BAIDU_TOKEN, "Invalid Baidu access token");
        }
    }

    /** A task call of the binding of device_id, for its account's access token. */
    private JsonElement task(Map<String, String> p, TaskCall call) {
        Binding b = null;
        synchronized (this) {
            for (Binding x : bindings.values()) if (x.deviceId.equals(p.get("device_id"))) b = x;
        }
        if (b == null) throw new CloudError(ERR_NOT_BOUND, "No Baidu pan bound to this device");
        try {
            if (pan.account(p.get("access_token")) != b.account) throw new CloudError(ERR_BAIDU_TOKEN, "Not the bound Baidu account");
            return call.call(b, b.account);
        } catch (BaiduError e) {
            throw wrapped(e.errno, e.getMessage());
        } catch (IOException e) {
            throw wrapped(1, String.valueOf(e.getMessage()));
        }
    }

    private static CloudError wrapped(int errno, String errmsg) {
        JsonObject baidu = new JsonObject();
        baidu.addProperty("errno", errno);
        baidu.addProperty("errmsg", errmsg);
        return new CloudError(ERR_WRAPPED, baidu.toString());
    }

    private static long num(Map<String, String> p, String key) {
        try {
            return Long.parseLong(p.get(key).trim());
        } catch (RuntimeException e) {
            throw new CloudError(CloudState.ERR_PARAM, "Invalid param");
        }
    }

    private static JsonArray array(Map<String, String> p, String key) {
        try {
            return JsonParser.parseString(p.get(key)).getAsJsonArray();
        } catch (RuntimeException e) {
            throw new CloudError(CloudState.ERR_PARAM, "Invalid param");
        }
    }

    /** A NAS method run by the device registered for the binding (errno 42651 if it is gone). */
    private JsonElement relay(Binding b, String method, JsonObject params) {
        Registration r = pan.registration(b.deviceId);
        if (r == null) throw new BaiduError(42651, "The device is offline");
        JsonElement out = new Gson().toJsonTree(r.device.relay(method, params, b.token));
        return out.isJsonNull() ? null : out;
    }
}
