// Stand-in for com.xiaomi.account.openauth.XiaomiOAuthResults (Xiaomi OAuth SDK, served by no registry).
package com.xiaomi.account.openauth;

/** The result of a sign-in: the authorization code the app trades for its cloud session. */
public class XiaomiOAuthResults {
    private final String code;

    XiaomiOAuthResults(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
