// Stand-in for com.xiaomi.account.openauth.XiaomiOAuthFuture (Xiaomi OAuth SDK, served by no registry).
package com.xiaomi.account.openauth;

import android.accounts.OperationCanceledException;

import java.io.IOException;

/** The pending result of a sign-in; getResult blocks, so call it off the main thread. */
public interface XiaomiOAuthFuture<V> {
    V getResult() throws OperationCanceledException, IOException, XMAuthericationException;
}
