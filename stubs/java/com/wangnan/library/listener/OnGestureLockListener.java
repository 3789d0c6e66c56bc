// Stand-in for com.wangnan.library.listener.OnGestureLockListener (gesture lock library, served by
// no registry).
package com.wangnan.library.listener;

/** Progress of a gesture on a GestureLockView; a gesture is the string of its node digits (0-8). */
public interface OnGestureLockListener {
    void onStarted();

    void onProgress(String progress);

    void onComplete(String result);
}
