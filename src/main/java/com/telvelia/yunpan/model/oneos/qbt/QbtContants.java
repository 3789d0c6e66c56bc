/*
 * Holds the app's numeric task-status codes and the torrent state strings, and converts one state
 * string into a code. The conversion runs a single chain of case-insensitive comparisons, tested
 * in order, and the first match wins.
 */
package com.telvelia.yunpan.model.oneos.qbt;

public class QbtContants {
    /**
     * The codes run from 1 to 5 with distinct values, so callers can compare or switch on them
     * directly.
     */
    public final static int TASK_STATUS_ACTIVE=1;
    public final static int TASK_STATUS_WATTING=2;
    public final  static int TASK_STATUS_PAUSE=3;
    public final static int TASK_STATUS_COMPLETE=4;
    public final static int TASK_STATUS_FAILED=5;

    /**
     * These strings are matched with equalsIgnoreCase, so "Downloading" hits the same branch as
     * "downloading".
     */
    public final static String ERROR = "error";
    public final static String DOWNLOADING = "downloading";
    public final static String PAUSEDDL = "pausedDL";
    public final static String PAUSEDUP = "pausedUP";
    public final static String QUEUEDDL = "queuedDL";
    public final static String QUEUEUP = "queuedUP";
    public final static String STALLEDDL = "stalledDL";
    public final static String STALLEDUP = "stalledUP";
    public final static String CHECKINGUP = "checkingUP";
    public final static String CHECKINGDL = "checkingDL";
    public final static String UPLOADING = "uploading";
    public final static String METADL = "metaDL";

    /**
     * Maps a status string to a TASK_STATUS_ code, ignoring case. A finished torrent (any upload
     * state) is complete; any unlisted string falls through to TASK_STATUS_ACTIVE. A null status
     * throws NullPointerException.
     */
    public static int getQbtTaskStatus(String status) {
        // This default stays in place when no branch matches, so "unknown" returns 1.
        int taskStatus = TASK_STATUS_ACTIVE;
        if (status.equalsIgnoreCase(ERROR)) {
            taskStatus = TASK_STATUS_FAILED;
        } else if (status.equalsIgnoreCase(DOWNLOADING) || status.equalsIgnoreCase(STALLEDDL) || status.equalsIgnoreCase(METADL) || status.equalsIgnoreCase(CHECKINGDL)) {
            // This branch is listed even though it equals the default, and it ends the chain early
            // for these strings.
            taskStatus = TASK_STATUS_ACTIVE;
        } else if (status.equalsIgnoreCase(QUEUEDDL)) {
            taskStatus = TASK_STATUS_WATTING;
        } else if (status.equalsIgnoreCase(PAUSEDUP) || status.equalsIgnoreCase(CHECKINGUP) || status.equalsIgnoreCase(QUEUEUP)
                || status.equalsIgnoreCase(UPLOADING) || status.equalsIgnoreCase(STALLEDUP)) {
            // A paused upload also counts as complete here, so "pausedUP" returns 4 while
            // "pausedDL" returns 3.
            taskStatus = TASK_STATUS_COMPLETE;
        } else if (status.equalsIgnoreCase(PAUSEDDL)) {
            taskStatus = TASK_STATUS_PAUSE;
        }

        return taskStatus;
    }
}
