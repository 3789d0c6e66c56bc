/*
 * Wraps a Dialog built from a fixed layout whose icon, button labels and second button are chosen
 * once, in the constructor, from scanning and openSettings. showDialog can then be called
 * repeatedly with new text on the same dialog. The two buttons and the back key report through
 * OnCallbackListener.
 */
package com.telvelia.yunpan.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telvelia.yunpan.R;

/**
 * The fingerprint prompt. While a scan runs (scanning) it shows the sensor icon; with openSettings
 * a second button leads to the phone's settings (it closes the prompt and reports onPositive).
 * The cancel button and the back key report onNegative; the caller dismisses then.
 */
public class FingerPrintView {
    private final Activity mActivity;
    private final Dialog mDialog;
    private final TextView mContentTv;
    private OnCallbackListener mListener;

    public interface OnCallbackListener {
        void onNegative();

        void onPositive();
    }

    public FingerPrintView(Activity activity, boolean scanning, boolean openSettings) {
        mActivity = activity;
        View view = LayoutInflater.from(activity).inflate(R.layout.layout_fingerprint_dialog, null);
        view.findViewById(R.id.iv_fingerprint).setVisibility(scanning ? View.VISIBLE : View.GONE);
        mContentTv = view.findViewById(R.id.txt_content);
        Button negative = view.findViewById(R.id.btn_dialog_left);
        // The left button reads "cancel" when scanning or when the settings button is shown, and
        // "confirm" when it is the only action on a plain message.
        negative.setText(scanning || openSettings ? R.string.cancel : R.string.confirm);
        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a listener set, the click only reports onNegative and leaves the dialog
                // open. Without one, the click closes the dialog itself.
                if (mListener != null) {
                    mListener.onNegative();
                } else {
                    dismiss();
                }
            }
        });
        Button positive = view.findViewById(R.id.btn_dialog_right);
        positive.setVisibility(openSettings ? View.VISIBLE : View.GONE);
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is closed before onPositive runs, so the listener can open another
                // screen without the prompt still on top.
                dismiss();
                if (mListener != null) mListener.onPositive();
            }
        });
        mDialog = new Dialog(activity, R.style.MiDialogTheme);
        mDialog.setContentView(view);
        mDialog.setCanceledOnTouchOutside(false);
        // Back-key cancel closes the Dialog as part of Dialog's own cancel handling and then
        // reports onNegative here. Outside touches were turned off above, so the back key is the
        // only way in.
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (mListener != null) mListener.onNegative();
            }
        });
    }

    public void setOnCallbackListener(OnCallbackListener listener) {
        this.mListener = listener;
    }

    public void showDialog(String message) {
        mContentTv.setText(message);
        // The message text is always replaced, so calling this on a visible prompt just updates
        // its text. show() is skipped while the activity is finishing, which keeps the dialog from
        // being attached to a window that is going away.
        if (!mDialog.isShowing() && !mActivity.isFinishing()) {
            mDialog.show();
        }
    }

    public boolean isShow() {
        return mDialog.isShowing();
    }

    public void dismiss() {
        if (mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }
}
