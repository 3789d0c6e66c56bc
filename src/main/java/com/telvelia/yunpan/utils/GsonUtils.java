/*
 * Shares one Gson instance for decoding JSON into a given type and encoding any object to JSON.
 */
package com.telvelia.yunpan.utils;

import com.google.gson.Gson;

import java.lang.reflect.Type;

public class GsonUtils {
    private static final Gson GSON = new Gson();

    public static <T> T decodeJSON(String json, Type type) {
        return GSON.fromJson(json, type);
    }

    public static String encodeJSON(Object obj) {
        return GSON.toJson(obj);
    }
}
