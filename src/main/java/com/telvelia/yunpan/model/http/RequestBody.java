package com.telvelia.yunpan.model.http;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.google.gson.JsonSerializer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

/**
 * Body of a NAS API request: {"method": ..., "session": ..., "params": {...}}. Params may hold
 * org.json objects and arrays as well as plain values, lists and beans; null values are left out.
 */
public class RequestBody {
    private static final Gson GSON = new GsonBuilder()
            .registerTypeHierarchyAdapter(JSONObject.class,
                    (JsonSerializer<JSONObject>) (src, type, ctx) -> JsonParser.parseString(src.toString()))
            .registerTypeHierarchyAdapter(JSONArray.class,
                    (JsonSerializer<JSONArray>) (src, type, ctx) -> JsonParser.parseString(src.toString()))
            .create();

    private String method;
    private String session;
    private Map<String, Object> params;

    public RequestBody(String method, String session, Map<String, Object> params) {
        this.method = method;
        this.session = session;
        this.params = params;
    }

    public String toJson() {
        return GSON.toJson(this);
    }
}
