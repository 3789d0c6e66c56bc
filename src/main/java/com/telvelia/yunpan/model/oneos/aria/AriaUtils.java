package com.telvelia.yunpan.model.oneos.aria;

import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.telvelia.yunpan.utils.GsonUtils;

import java.util.ArrayList;
import java.util.Collection;

public class AriaUtils {

    /**
     * The tasks of a list answer (the JSON-RPC result array); empty when there is none or it
     * cannot be read.
     */
    public static Collection<AriaInfo> getAriaList(String json) {
        ArrayList<AriaInfo> list = null;
        try {
            list = GsonUtils.decodeJSON(json, new TypeToken<ArrayList<AriaInfo>>() {
            }.getType());
        } catch (JsonParseException | IllegalStateException e) {
            e.printStackTrace();
        }
        return list == null ? new ArrayList<AriaInfo>() : list;
    }
}
