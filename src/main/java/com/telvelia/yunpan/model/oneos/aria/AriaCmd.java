package com.telvelia.yunpan.model.oneos.aria;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One aria2 JSON-RPC command: an action on one task (content = gid, or the link to add) or on each
 * entry of contentList, sent to the device's aria2 endpoint ending in endUrl.
 */
public class AriaCmd {

    public enum AriaAction {
        /** aria2.addUri: content/contentList are links, one task each */
        ADD_URI("aria2.addUri"),
        /** aria2.removeDownloadResult: drops a finished, failed or removed task */
        DELETE("aria2.removeDownloadResult"),
        /** aria2.remove: stops a task, which stays listed as removed */
        REMOVE("aria2.remove"),
        FORCEPAUSE("aria2.forcePause"),
        RESUME("aria2.unpause"),
        RESUME_ALL("aria2.unpauseAll"),
        PAUSE_ALL("aria2.forcePauseAll"),
        GET_TASK_STATUS("aria2.tellStatus"),
        /** aria2.changeOption(gid, attrJson) */
        SET_TASK_OPTION("aria2.changeOption"),
        TELL_ACTIVE("aria2.tellActive"),
        /** waiting and paused tasks */
        TELL_WAITING("aria2.tellWaiting"),
        /** complete, failed and removed tasks */
        TELL_STOPPED("aria2.tellStopped");

        final String method;

        AriaAction(String method) {
            this.method = method;
        }
    }

    /** Tasks asked for by the list queries. */
    private static final int LIST_NUM = 1000;

    private String endUrl = "/jsonrpc";
    private AriaAction action;
    private String content;
    private ArrayList<String> contentList;
    private JSONObject attrJson;

    public String getEndUrl() {
        return endUrl;
    }

    public void setEndUrl(String endUrl) {
        this.endUrl = endUrl;
    }

    public void setAction(AriaAction action) {
        this.action = action;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setContentList(ArrayList<String> contentList) {
        this.contentList = contentList;
    }

    public void setAttrJson(JSONObject attrJson) {
        this.attrJson = attrJson;
    }

    /** True when the command goes out as one system.multicall (several entries in contentList). */
    private boolean isMulticall() {
        return content == null && contentList != null && contentList.size() > 1;
    }

    /**
     * The JSON-RPC request, taken now (callers reuse a command and its list): the token
     * "token:&lt;session&gt;" first, then the action's parameters.
     */
    public String toRequest(String session) throws JSONException {
        JSONObject request = new JSONObject().put("jsonrpc", "2.0").put("id", String.valueOf(System.nanoTime()));
        String token = "token:" + (session == null ? "" : session);
        if (isMulticall()) {
            JSONArray calls = new JSONArray();
            for (String item : contentList) {
                calls.put(new JSONObject().put("methodName", action.method).put("params", params(token, item)));
            }
            return request.put("method", "system.multicall").put("params", new JSONArray().put(calls)).toString();
        }
        String item = content != null ? content : contentList != null && !contentList.isEmpty() ? contentList.get(0) : null;
        return request.put("method", action.method).put("params", params(token, item)).toString();
    }

    private JSONArray params(String token, String item) {
        JSONArray params = new JSONArray().put(token);
        switch (action) {
            case ADD_URI:
                return params.put(new JSONArray().put(item)).put(attrJson != null ? attrJson : new JSONObject());
            case TELL_WAITING:
            case TELL_STOPPED:
                return params.put(0).put(LIST_NUM);
            case SET_TASK_OPTION:
                return params.put(item).put(attrJson != null ? attrJson : new JSONObject());
            case TELL_ACTIVE:
            case RESUME_ALL:
            case PAUSE_ALL:
                return params;
            default:
                return params.put(item);
        }
    }
}
