// Stand-in for com.xiaomi.account.openauth.XiaomiOAuthorize (Xiaomi OAuth SDK, served by no registry):
// a plain sign-in stand-in. It signs in the Xiaomi account named in the stand-in settings file
// (system property yunpan.standin; keys xiaomi.account, xiaomi.code_key, xiaomi.code_ttl) and gives
// the code "<account>.<expiry epoch s>.<hex HMAC-SHA256(code_key, account + "." + expiry)>", which the
// cloud stand-in checks.
package com.xiaomi.account.openauth;

import android.app.Activity;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class XiaomiOAuthorize {
    private Long appId;
    private String redirectUrl;
    private int[] scope;
    private boolean noMiui;
    private boolean skipConfirm;

    public XiaomiOAuthorize setAppId(Long appId) {
        this.appId = appId;
        return this;
    }

    public XiaomiOAuthorize setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
        return this;
    }

    public XiaomiOAuthorize setScope(int[] scope) {
        this.scope = scope;
        return this;
    }

    /** true: sign in with a typed account instead of the phone's system account (same account here). */
    public XiaomiOAuthorize setNoMiui(boolean noMiui) {
        this.noMiui = noMiui;
        return this;
    }

    public XiaomiOAuthorize setSkipConfirm(boolean skipConfirm) {
        this.skipConfirm = skipConfirm;
        return this;
    }

    /** Starts the sign-in; the code comes from the returned future's (blocking) getResult. */
    public XiaomiOAuthFuture<XiaomiOAuthResults> startGetOAuthCode(final Activity activity) {
        return new XiaomiOAuthFuture<XiaomiOAuthResults>() {
            private XiaomiOAuthResults results;

            @Override
            public synchronized XiaomiOAuthResults getResult() throws XMAuthericationException {
                if (results == null) {
                    if (activity == null || appId == null || redirectUrl == null || scope == null || scope.length == 0) {
                        throw new XMAuthericationException("sign-in request incomplete (activity, app id, redirect url, scope)");
                    }
                    results = new XiaomiOAuthResults(signIn());
                }
                return results;
            }
        };
    }

    private static String signIn() throws XMAuthericationException {
        String path = System.getProperty("yunpan.standin");
        if (path == null) throw new XMAuthericationException("no stand-in settings: system property yunpan.standin unset");
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(path)) {
            p.load(in);
        } catch (IOException e) {
            throw new XMAuthericationException("cannot read stand-in settings " + path, e);
        }
        String account = p.getProperty("xiaomi.account");
        String key = p.getProperty("xiaomi.code_key");
        String ttl = p.getProperty("xiaomi.code_ttl");
        if (account == null || key == null || ttl == null) {
            throw new XMAuthericationException("stand-in settings lack xiaomi.account, xiaomi.code_key or xiaomi.code_ttl");
        }
        try {
            long expiry = System.currentTimeMillis() / 1000 + Long.parseLong(ttl.trim());
            String message = account.trim() + "." + expiry;
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.trim().getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(message.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
            return message + "." + hex;
        } catch (Exception e) {
            throw new XMAuthericationException("cannot make the sign-in code", e);
        }
    }
}
