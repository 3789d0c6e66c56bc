// Stand-in for com.xiaomi.account.openauth.XMAuthericationException (Xiaomi OAuth SDK, served by no
// registry): the sign-in could not produce a result.
package com.xiaomi.account.openauth;

public class XMAuthericationException extends Exception {
    public XMAuthericationException(String message) {
        super(message);
    }

    public XMAuthericationException(String message, Throwable cause) {
        super(message, cause);
    }
}
