/*
 * Runs a fingerprint check only after three gates pass: a sensor is present, the lock screen is
 * secure, and at least one finger is enrolled; the first failed gate goes to the listener and the
 * check stops there. A started check keeps its CancellationSignal in a static field, so starting
 * another or calling cancel stops it. Sensor results are passed straight to the listener, except
 * the error that follows a cancel.
 */
package com.telvelia.yunpan.utils;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v4.os.CancellationSignal;

/**
 * Fingerprint check through the phone's fingerprint sensor; one check at a time.
 */
public class FingerPrintUtil {
    private static CancellationSignal mCancellationSignal;

    public interface OnCallBackListenr {
        /** The phone has no fingerprint sensor. */
        void onSupportFailed();

        /** The phone has no secure screen lock. */
        void onInsecurity();

        /** No fingerprint is enrolled. */
        void onEnrollFailed();

        /** The sensor waits for a finger. */
        void onAuthenticationStart();

        void onAuthenticationError(int errMsgId, CharSequence errString);

        void onAuthenticationHelp(int helpMsgId, CharSequence helpString);

        void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result);

        void onAuthenticationFailed();
    }

    public static void callFingerPrint(Activity activity, final OnCallBackListenr listener) {
        FingerprintManagerCompat manager = FingerprintManagerCompat.from(activity);
        if (!manager.isHardwareDetected()) {
            listener.onSupportFailed();
            return;
        }
        KeyguardManager keyguard = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        // A missing keyguard service counts as an insecure phone.
        if (keyguard == null || !keyguard.isKeyguardSecure()) {
            listener.onInsecurity();
            return;
        }
        if (!manager.hasEnrolledFingerprints()) {
            listener.onEnrollFailed();
            return;
        }
        // Stops any check still running, so only one listens to the sensor at a time.
        cancel();
        final CancellationSignal signal = new CancellationSignal();
        // Stored before authenticate, so cancel can reach this check while it runs.
        mCancellationSignal = signal;
        listener.onAuthenticationStart();
        manager.authenticate(null, 0, signal, new FingerprintManagerCompat.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errMsgId, CharSequence errString) {
                // The error that follows our own cancel() is not reported.
                if (!signal.isCanceled()) {
                    listener.onAuthenticationError(errMsgId, errString);
                }
            }

            @Override
            public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                listener.onAuthenticationHelp(helpMsgId, helpString);
            }

            @Override
            public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                listener.onAuthenticationSucceeded(result);
            }

            @Override
            public void onAuthenticationFailed() {
                listener.onAuthenticationFailed();
            }
        }, null);
    }

    /**
     * Stops the running check, if any.
     */
    public static void cancel() {
        // Does nothing when no check is running; clearing the field makes a repeated cancel a
        // no-op.
        if (mCancellationSignal != null) {
            if (!mCancellationSignal.isCanceled()) {
                mCancellationSignal.cancel();
            }
            mCancellationSignal = null;
        }
    }
}
