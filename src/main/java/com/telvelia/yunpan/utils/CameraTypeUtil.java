/*
 * Maps a device model string to a drawable resource id for two separate icon sets, and maps a
 * numeric status code to a status drawable. Both model methods run the same case-insensitive,
 * whole-string comparisons against the shared private constants. They differ only in which
 * drawable each match returns, and both fall back to camera_default. Nothing is stored between
 * calls, so every result depends only on the argument passed in.
 */
package com.telvelia.yunpan.utils;

import com.telvelia.yunpan.R;

/**
 * All methods are static and read only the final constants below, so callers need no setup and no
 * particular order of calls.
 */
public class CameraTypeUtil {

    /**
     * Each constant is a complete model identifier, not a prefix, so a model such as
     * "veldevan.camera.v2.1" matches none of them and gets the default icon. Both icon methods
     * read these constants, so adding a model means adding a branch to each chain.
     */
    private static final String CAMERA_XIAOBAI = "veldevan.camera.xiaobai";
    private static final String CAMERA_V2 = "veldevan.camera.v2";
    private static final String CAMERA_V3 = "veldevan.camera.v3";
    private static final String CAMERA_V4 = "veldevan.camera.v4";
    private static final String CAMERA_V5 = "veldevan.camera.v5";
    private static final String CAMERA_V6 = "veldevan.camera.v6";
    private static final String CAMERA_IPC007B = "veldevan.camera.ipc007b";
    private static final String CAMERA_IPC009 = "veldevan.camera.ipc009";
    private static final String CAMERA_IPC010 = "veldevan.camera.ipc010";
    private static final String CAMERA_IPC013 = "veldevan.camera.ipc013";
    private static final String CAMERA_IPC013B = "veldevan.camera.ipc013b";
    private static final String CAMERA_IPC004B = "veldevan.camera.ipc004b";
    /**
     * Despite its gateway prefix, this model resolves to the camera_ipc011 drawables in both icon
     * methods.
     */
    private static final String GATEWAY_IPC011 = "veldevan.gateway.ipc011";
    private static final String CAMERA_IPC013D = "veldevan.camera.ipc013d";
    private static final String CAMERA_IPC016 = "veldevan.camera.ipc016";
    /**
     * Written without the zero, so "veldevan.camera.ipc013a2" does not match here, unlike the
     * ipc016a2 constant below, which includes it.
     */
    private static final String CAMERA_IPC13A2 = "veldevan.camera.ipc13a2";
    /**
     * Matched as "ipc016a2", with the zero, so a model string of "veldevan.camera.ipc16a2" does
     * not match this constant.
     */
    private static final String CAMERA_IPC16A2 = "veldevan.camera.ipc016a2";

    /**
     * The model must not be null, because equalsIgnoreCase is called on it. Matching ignores case
     * and compares the whole string, so "veldevan.camera.ipc013" never matches
     * "veldevan.camera.ipc013b"; the order of the checks therefore does not change the result. Any
     * unmatched model, including an empty one, gets camera_default.
     */
    public static int getCameraGridIcon(String model) {
        // Each test either returns its drawable or falls through to the next one; for example
        // "VELDEVAN.CAMERA.V3" fails the first three tests, equals CAMERA_V3 ignoring case and
        // yields veldevan_camera_v3.
        return model.equalsIgnoreCase(CAMERA_XIAOBAI) ? R.drawable.veldevan_camera_xiaobai :
                model.equalsIgnoreCase(CAMERA_V2) ? R.drawable.veldevan_camera_v2 :
                        model.equalsIgnoreCase(CAMERA_V3) ? R.drawable.veldevan_camera_v3 :
                                model.equalsIgnoreCase(CAMERA_V4) ? R.drawable.veldevan_camera_v4 :
                                        model.equalsIgnoreCase(CAMERA_V5) ? R.drawable.veldevan_camera_v5 :
                                                model.equalsIgnoreCase(CAMERA_V6) ? R.drawable.veldevan_camera_v6 :
                                                        model.equalsIgnoreCase(CAMERA_IPC007B) ? R.drawable.veldevan_camera_ipc007b :
                                                                model.equalsIgnoreCase(CAMERA_IPC009) ? R.drawable.veldevan_camera_ipc009 :
                                                                        model.equalsIgnoreCase(CAMERA_IPC010) ? R.drawable.veldevan_camera_ipc010 :
                                                                                model.equalsIgnoreCase(CAMERA_IPC013) ? R.drawable.veldevan_camera_ipc013a :
                                                                                        model.equalsIgnoreCase(CAMERA_IPC013B) ? R.drawable.veldevan_camera_ipc013b :
                                                                                                model.equalsIgnoreCase(CAMERA_IPC004B) ? R.drawable.veldevan_camera_ipc004b :
                                                                                                        model.equalsIgnoreCase(CAMERA_IPC013D) ? R.drawable.veldevan_camera_ipc013d :
                                                                                                                model.equalsIgnoreCase(CAMERA_IPC016) ? R.drawable.veldevan_camera_ipc016 :
                                                                                                                        model.equalsIgnoreCase(GATEWAY_IPC011) ? R.drawable.veldevan_camera_ipc011 :
                                                                                                                                model.equalsIgnoreCase(CAMERA_IPC13A2) ? R.drawable.veldevan_camera_ipc13a2 :
                                                                                                                                        model.equalsIgnoreCase(CAMERA_IPC16A2) ? R.drawable.veldevan_camera_ipc16a2 :
                                                                                                                                                R.drawable.camera_default;
    }

    /**
     * Mirrors getCameraGridIcon branch for branch but returns the add_-prefixed drawables, so the
     * same null and case rules hold and the order of checks again does not affect the result.
     * Unmatched models return camera_default, the same drawable the grid method uses, so only
     * known models look different between the two icon sets. When a model is added or removed,
     * both chains must be kept in step or one set will silently show the default.
     */
    public static int getCameraListIcon(String model) {
        // For example "veldevan.gateway.ipc011" fails every earlier test, reaches the
        // GATEWAY_IPC011 branch and returns add_veldevan_camera_ipc011.
        return model.equalsIgnoreCase(CAMERA_XIAOBAI) ? R.drawable.add_veldevan_camera_xiaobai :
                model.equalsIgnoreCase(CAMERA_V2) ? R.drawable.add_veldevan_camera_v2 :
                        model.equalsIgnoreCase(CAMERA_V3) ? R.drawable.add_veldevan_camera_v3 :
                                model.equalsIgnoreCase(CAMERA_V4) ? R.drawable.add_veldevan_camera_v4 :
                                        model.equalsIgnoreCase(CAMERA_V5) ? R.drawable.add_veldevan_camera_v5 :
                                                model.equalsIgnoreCase(CAMERA_V6) ? R.drawable.add_veldevan_camera_v6 :
                                                        model.equalsIgnoreCase(CAMERA_IPC007B) ? R.drawable.add_veldevan_camera_ipc007b :
                                                                model.equalsIgnoreCase(CAMERA_IPC009) ? R.drawable.add_veldevan_camera_ipc009 :
                                                                        model.equalsIgnoreCase(CAMERA_IPC010) ? R.drawable.add_veldevan_camera_ipc010 :
                                                                                model.equalsIgnoreCase(CAMERA_IPC013) ? R.drawable.add_veldevan_camera_ipc013a :
                                                                                        model.equalsIgnoreCase(CAMERA_IPC013B) ? R.drawable.add_veldevan_camera_ipc013b :
                                                                                                model.equalsIgnoreCase(CAMERA_IPC004B) ? R.drawable.add_veldevan_camera_ipc004b :
                                                                                                        model.equalsIgnoreCase(CAMERA_IPC013D) ? R.drawable.add_veldevan_camera_ipc013d :
                                                                                                                model.equalsIgnoreCase(CAMERA_IPC016) ? R.drawable.add_veldevan_camera_ipc016 :
                                                                                                                        model.equalsIgnoreCase(GATEWAY_IPC011) ? R.drawable.add_veldevan_camera_ipc011 :
                                                                                                                                model.equalsIgnoreCase(CAMERA_IPC13A2) ? R.drawable.add_veldevan_camera_ipc13a2 :
                                                                                                                                        model.equalsIgnoreCase(CAMERA_IPC16A2) ? R.drawable.add_veldevan_camera_ipc16a2 :
                                                                                                                                                R.drawable.camera_default;
    }


    // Status codes 0-5 map to their icons; any other code yields 0.
    public static int getCameraStatusIcon(int status) {
        // For example status 4 fails the first four tests and returns pic_badsiginal, while 6 or
        // -1 fails all six and returns 0. Because 0 is not a valid Android resource id, a caller
        // must check for it before loading a drawable.
        return status == 0 ? R.drawable.pic_recording :
                1 == status ? R.drawable.pic_closerecord :
                        2 == status ? R.drawable.pic_sleeping :
                                3 == status ? R.drawable.pic_offline :
                                        4 == status ? R.drawable.pic_badsiginal :
                                                5 == status ? R.drawable.pic_abnormal : 0;
    }
}
