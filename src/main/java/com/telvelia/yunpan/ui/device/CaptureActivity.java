/*
 * Runs the back camera preview on a SurfaceView while the surface exists, the screen is resumed
 * and CAMERA permission is granted, and closes it on pause or when the surface goes away. Each
 * preview frame is handed to one background thread for ZXing QR decoding, and frames that arrive
 * in the meantime are dropped. The result comes back on the UI thread. The first decoded text sets
 * mDone, after which every frame is ignored, and onDecoded either returns the text to the caller
 * or opens ScanBindDeviceActivity, then finishes.
 */
package com.telvelia.yunpan.ui.device;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.ui.BaseActivity;
import com.telvelia.yunpan.widget.TitleBackLayout;
import com.telvelia.yunpan.widget.toast.ToastHelper;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Scans a QR code from the camera preview. For DeviceManageActivity it returns the text as extra
 * "code" (another client's login code), for other callers as extra "sn" (the device's SN). An
 * invite QR ("...telvelia_<code>", see AddUserActivity), or any code when no result is wanted
 * (EmptyDeviceActivity), goes on to ScanBindDeviceActivity to join or bind.
 */
public class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final String TAG = CaptureActivity.class.getSimpleName();
    /**
     * Marker searched for in the decoded text; everything after it is passed on as the invite
     * code.
     */
    private static final String INVITE_MARK = "telvelia_";
    private static final int REQUEST_CAMERA = 1;
    /**
     * Shared by every decode: it limits ZXing to QR codes and asks it to try harder. It is filled
     * once in the static block below.
     */
    private static final Map<DecodeHintType, Object> HINTS = new EnumMap<>(DecodeHintType.class);

    static {
        HINTS.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        HINTS.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
    }

    /**
     * A single thread, so at most one frame is decoded at a time; it is shut down in onDestroy.
     */
    private final ExecutorService mDecoder = Executors.newSingleThreadExecutor();
    private SurfaceHolder mHolder;
    private Camera mCamera;
    /**
     * True from handing a frame to mDecoder until its result is back on the UI thread; mDone turns
     * true at the first successful decode and stays true.
     */
    private boolean mDecoding = false;
    private boolean mDone = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        initSystemBarStyle();
        TitleBackLayout titleLayout = $(R.id.layout_title);
        titleLayout.setTitle(R.string.lbl_scan_qr_code);
        titleLayout.setOnClickBack(this);
        titleLayout.setLeftTextVisible(false);
        // Tips anchor on the title bar instead of the content view.
        mRootView = titleLayout;
        SurfaceView preview = $(R.id.preview_view);
        preview.getHolder().addCallback(this);
        // When permission is missing it is requested here, and the camera is opened from
        // onRequestPermissionsResult once it is granted.
        if (!hasCameraPermission()) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CAMERA) {
            return;
        }
        // An empty result array, such as from an interrupted request, counts as denied and closes
        // the screen.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else {
            ToastHelper.showToast(R.string.permission_denied);
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The camera is released on pause; onResume reopens it if the surface still exists.
        closeCamera();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // openCamera returns early until surfaceCreated has set mHolder, so on a first start the
        // camera actually opens from surfaceCreated.
        openCamera();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mDecoder.shutdownNow();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHolder = holder;
        openCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mHolder = null;
        closeCamera();
    }

    private void openCamera() {
        // This guard is shared by onResume, surfaceCreated and the permission result, so repeated
        // calls are harmless and the camera is never opened twice.
        if (mCamera != null || mHolder == null || !hasCameraPermission()) {
            return;
        }
        try {
            mCamera = Camera.open();
            mCamera.setPreviewDisplay(mHolder);
            // Rotates only what is shown for the portrait screen; the frame bytes given to
            // onPreviewFrame stay in sensor orientation.
            mCamera.setDisplayOrientation(90);
            mCamera.setPreviewCallback(this);
            mCamera.startPreview();
        } catch (Exception e) {
            Log.e(TAG, "camera failed", e);
            closeCamera();
            ToastHelper.showToast(R.string.permission_denied);
        }
    }

    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private void closeCamera() {
        if (mCamera != null) {
            // The callback is cleared before stopping, so no frame is delivered for a released
            // camera.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /** A preview frame (NV21): decoded off the UI thread; frames coming meanwhile are skipped. */
    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        // Frames that arrive while a decode is in flight, or after a code was found, are dropped.
        if (mDecoding || mDone) {
            return;
        }
        mDecoding = true;
        // The size is read now, on the live camera, because the camera may be released before the
        // task runs.
        final Camera.Size size = camera.getParameters().getPreviewSize();
        mDecoder.execute(new Runnable() {
            @Override
            public void run() {
                final String text = decode(data, size.width, size.height);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared on the UI thread so the next frame can be taken; the mDone check
                        // stops a second result from being handled.
                        mDecoding = false;
                        if (text != null && !mDone) {
                            onDecoded(text);
                        }
                    }
                });
            }
        });
    }

    /**
     * The text of the QR code in a frame whose first width*height bytes are its luminance (as the
     * Y plane of a camera preview frame), or null when it holds none.
     */
    public static String decode(byte[] luminance, int width, int height) {
        // The crop covers the whole frame (left 0, top 0, full width and height) without a mirror
        // flip. For 640x480, the first 307200 bytes are read as luminance.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false);
        try {
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), HINTS).getText();
        } catch (ReaderException e) {
            // Any ReaderException, whether no code, a bad checksum or a bad format, counts as no
            // readable code.
            return null;
        }
    }

    private void onDecoded(String text) {
        // Set first, so results from frames already in flight are ignored.
        mDone = true;
        Log.d(TAG, "decoded: " + text);
        ComponentName caller = getCallingActivity();
        // mark is -1 when the text has no invite marker.
        int mark = text.indexOf(INVITE_MARK);
        // A DeviceManageActivity caller always gets "code", even for invite text; any other caller
        // gets "sn" for plain text. Invite text from such a caller, or any text when there is no
        // caller, goes to ScanBindDeviceActivity. For "ab telvelia_1234", mark is 3, and the
        // invite code starts at 3+9=12: "1234".
        if (caller != null && caller.getClassName().equals(DeviceManageActivity.class.getName())) {
            setResult(RESULT_OK, new Intent().putExtra("code", text));
        } else if (caller != null && mark < 0) {
            setResult(RESULT_OK, new Intent().putExtra("sn", text));
        } else {
            Intent intent = new Intent(this, ScanBindDeviceActivity.class);
            if (mark >= 0) {
                intent.putExtra("isBindDevice", false);
                intent.putExtra("inviteCode", text.substring(mark + INVITE_MARK.length()));
            } else {
                // Without the marker, the whole text is sent as the SN for binding.
                intent.putExtra("sn", text);
            }
            startActivity(intent);
        }
        // Every branch finishes, so any result set above is delivered to the caller.
        finish();
    }
}
