package com.telvelia.yunpan.utils;

import android.webkit.MimeTypeMap;

import java.util.Locale;

public class MIMETypeUtils {

    /**
     * MIME type of a file from its extension; the wildcard type when the extension is unknown.
     */
    public static String getMIMEType(String path) {
        String type = null;
        if (path != null) {
            int dot = path.lastIndexOf('.');
            if (dot >= 0 && dot < path.length() - 1) {
                String ext = path.substring(dot + 1).toLowerCase(Locale.ROOT);
                type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            }
        }
        return type == null ? "*/*" : type;
    }
}
