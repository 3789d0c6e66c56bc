/*
 * Shows an invite code as a QR image. On every resume it uses the non-empty "code" extra from the
 * launching intent if there is one, and otherwise asks the server for a code through
 * OneServerInviteGenCodeAPI. In both cases the text is drawn by Create2DCode, which encodes it
 * with ZXing, trims the border with deleteWhite and turns the matrix into a bitmap. The isFirst
 * flag links the request and its failure callback: the first token-timeout failure refreshes the
 * token and retries once after a delay, and any other failure shows a toast.
 */
package com.telvelia.yunpan.ui.tool.user;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.constant.HttpErrorNo;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.model.oneos.user.LoginSession;
import com.telvelia.yunpan.model.oneserver.OneServerInviteGenCodeAPI;
import com.telvelia.yunpan.model.oneserver.TokenManage;
import com.telvelia.yunpan.ui.BaseActivity;
import com.telvelia.yunpan.utils.EmptyUtils;
import com.telvelia.yunpan.widget.TitleBackLayout;
import com.telvelia.yunpan.widget.toast.ToastHelper;

import java.util.Hashtable;

public class AddUserActivity extends BaseActivity {
    private static final String TAG = AddUserActivity.class.getSimpleName();

    private LoginSession mLoginSession;

    /**
     * Starts true and is only ever set to false, so one token-timeout retry is allowed for the
     * life of this activity instance, across all resumes.
     */
    private boolean isFirst = true;

    private ImageView mCodeImageView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tool_add_user);
        initSystemBarStyle();

        // Read once at creation; getInviteCode takes its access token from this session.
        mLoginSession = LoginManage.getInstance().getLoginSession();

        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on each resume, so the image is rebuilt every time the screen returns; without the
        // extra this means a new server request each time.
        initCodeView();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_nav_in_from_left, R.anim.slide_nav_out_to_right);
    }

    private void initViews() {
        TitleBackLayout titleBackLayout = $(R.id.layout_title);
        titleBackLayout.setLeftTextVisible(false);
        titleBackLayout.setTitle(R.string.title_add_user);
        titleBackLayout.setOnClickBack(this);

        mCodeImageView = $(R.id.invite_code);
    }

    private void initCodeView() {
        Intent intent = this.getIntent();
        if (null != intent) {
            // Only a non-empty "code" extra draws an image directly; without it the code is
            // requested from the server.
            String code = intent.getStringExtra("code");

            if (!EmptyUtils.isEmpty(code)) {
                // The QR payload is the tips text, then "telvelia_", then the code. The image is
                // built at the size it is shown, not scaled afterwards.
                Bitmap bitmap = Create2DCode(getString(R.string.txt_invite_code_tips) + "telvelia_" + code, 167, 167);
                mCodeImageView.setImageBitmap(bitmap);
            } else {
                getInviteCode();
            }
        } else {
            getInviteCode();
        }
    }

    private void getInviteCode() {
        String accessToken = mLoginSession.getSession();
        if (isFirst) {
            accessToken = mLoginSession.getSession();
        } else {
            accessToken = mLoginSession.getSession();
        }
        // The serial number comes from the session LoginManage holds now, not from the
        // mLoginSession field.
        String sn = LoginManage.getInstance().getLoginSession().getDeviceInfo().getSn();
        OneServerInviteGenCodeAPI oneServerAuthAPI = new OneServerInviteGenCodeAPI(accessToken, sn, "");
        oneServerAuthAPI.setGenCodeListener(new OneServerInviteGenCodeAPI.OnGenCodeListener() {
            @Override
            public void onStart(String tag) {
                // The loading indicator stays up through a retry, because the retry path never
                // dismisses it and the retried call shows it again.
                showLoading(R.string.loading);
            }

            @Override
            public void onSuccess(String tag, String code) {
                dismissLoading();
                Bitmap bitmap = Create2DCode(getString(R.string.txt_invite_code_tips) + "telvelia_" + code, 167, 167);
                mCodeImageView.setImageBitmap(bitmap);
            }

            @Override
            public void onFailure(String tag, int errorNo, String errorMsg) {
                String result = HttpErrorNo.getResultMsg(errorNo, errorMsg);
                // Only a token timeout while isFirst is true retries: the token is refreshed,
                // isFirst is cleared, and getInviteCode runs again 1500 ms later. A second timeout
                // falls through to the toast.
                if (isFirst && errorNo == HttpErrorNo.ERR_TOKEN_TIMEOUT) {
                    TokenManage.getInstance().refreshToken();
                    isFirst = false;
                    int time = 1500;
                    // new Handler() binds to the Looper of the thread running this callback, and
                    // the retry runs on that thread.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                getInviteCode();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, time);
                } else {
                    dismissLoading();
                    ToastHelper.showToast(result);
                }
            }
        });
        oneServerAuthAPI.genCode();
    }

    /**
     * Encodes with UTF-8, error correction level H and a one-module margin at the requested pixel
     * size. The returned bitmap takes the size of the trimmed matrix, so it is no larger than
     * width by height. Any exception during encoding or drawing returns null.
     */
    public static Bitmap Create2DCode(String str, int width, int height) {
        try {
            // 生成二维矩阵, 编码时指定大小, 不要生成了图片以后再进行缩放, 这样会模糊导致识别失败
            Hashtable<EncodeHintType, Object> hst = new Hashtable<>();
            hst.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hst.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            hst.put(EncodeHintType.MARGIN, 1);
            QRCodeWriter writer = new QRCodeWriter();
            BitMatrix matrix = writer.encode(str, BarcodeFormat.QR_CODE, width, height, hst);
            matrix = deleteWhite(matrix);// 删除白边
            // Reassigned so that the pixel array and the bitmap match the trimmed matrix, not the
            // requested size.
            width = matrix.getWidth();
            height = matrix.getHeight();
            // 二维矩阵转为一维像素数组, 也就是一直横着排了
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (matrix.get(x, y)) {
                        // Set modules become opaque black and clear ones opaque white, in
                        // ARGB_8888 order.
                        pixels[y * width + x] = 0xff000000;
                    } else {
                        pixels[y * width + x] = 0xffffffff;
                    }
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // The stride equals width because rows are packed end to end with no padding.
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }

    private static BitMatrix deleteWhite(BitMatrix matrix) {
        // rec holds left, top, width and height of the box around all set bits.
        int[] rec = matrix.getEnclosingRectangle();
        // One is added to width and height, so one extra column and row past the box are copied.
        // For example, rec = {4, 4, 150, 150} gives a 151 by 151 matrix taken from source columns
        // and rows 4 through 154.
        int resWidth = rec[2] + 1;
        int resHeight = rec[3] + 1;
        BitMatrix resMatrix = new BitMatrix(resWidth, resHeight);
        resMatrix.clear();
        for (int i = 0; i < resWidth; i++) {
            for (int j = 0; j < resHeight; j++) {
                if (matrix.get(i + rec[0], j + rec[1])) {
                    resMatrix.set(i, j);
                }
            }
        }
        return resMatrix;
    }


}
