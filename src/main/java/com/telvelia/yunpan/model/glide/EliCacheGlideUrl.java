package com.telvelia.yunpan.model.glide;

import android.net.Uri;

import com.bumptech.glide.load.model.GlideUrl;

import java.util.Arrays;
import java.util.List;

/**
 * A GlideUrl whose cache key leaves out the URL's credential parameters (session, token,
 * signature), so an image stays cached when only those change between logins.
 */
public class EliCacheGlideUrl extends GlideUrl {
    private static final List<String> VOLATILE = Arrays.asList("session", "token", "access_token", "sign");
    private final String mCacheKey;

    public EliCacheGlideUrl(String url) {
        super(url);
        mCacheKey = stableKey(url);
    }

    private static String stableKey(String url) {
        int q = url.indexOf('?');
        if (q < 0) {
            return url;
        }
        Uri uri = Uri.parse(url);
        StringBuilder key = new StringBuilder(url.substring(0, q));
        char sep = '?';
        for (String name : uri.getQueryParameterNames()) {
            if (VOLATILE.contains(name)) {
                continue;
            }
            for (String value : uri.getQueryParameters(name)) {
                key.append(sep).append(name).append('=').append(value);
                sep = '&';
            }
        }
        return key.toString();
    }

    @Override
    public String getCacheKey() {
        return mCacheKey;
    }
}
