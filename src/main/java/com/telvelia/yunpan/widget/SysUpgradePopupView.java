/*
 * Builds and immediately shows a bottom-anchored, full-width system-upgrade dialog from a
 * DeviceVersionInfo, filling in version, size, time and a numbered change log. All setup happens
 * in the constructor, which either shows the dialog or returns early, leaving every field null,
 * when the context or version info is missing. Both buttons close the dialog and then report which
 * button was pressed to the listener, so setOnItemClickListener must be called before the user can
 * tap. dismiss() can be called at any time and does nothing unless the dialog exists and is
 * showing.
 */
package com.telvelia.yunpan.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvelia.yunpan.R;
import com.telvelia.yunpan.model.upgrade.DeviceVersionInfo;
import com.telvelia.yunpan.utils.Utils;

import java.util.ArrayList;

public class SysUpgradePopupView {
    private static final String TAG = "SysUpgradePopupView";

    private Context mContext;
    private Dialog dialog;
    private LinearLayout mRootLayout;
    private Animation mInAnim;
    private Animation mOutAnim;

    private TextView mVersionTv;
    private TextView mSizeTv;
    private TextView mTimeTv;
    private TextView mContentTv;
    private Button mCancelBtn;
    private Button mConfirmBtn;
    private SysUpgradePopupView.OnItemClickListener mListener;

    public interface OnItemClickListener {
        void onItemClick(Button view);
    }

    public void setOnItemClickListener(SysUpgradePopupView.OnItemClickListener listener) {
        this.mListener = listener;
    }

    public SysUpgradePopupView(Context context, DeviceVersionInfo ver_info) {
        if (context == null || ver_info == null)
        {
            // Returning here leaves dialog null, which dismiss() tolerates.
            Log.d(TAG, "UpgradePopupView: context == null");
            return;
        }

        mContext = context;
        View view = LayoutInflater.from(context).inflate(R.layout.layout_sys_upgrade, null);
        ((TextView) view.findViewById(R.id.txt_dialog_title)).setText(R.string.txt_check_sys_update);

        // The root layout and the two 300 ms slide animations are prepared here but nothing else
        // in this class starts them.
        mRootLayout = view.findViewById(R.id.layout_root);

        mInAnim = AnimationUtils.loadAnimation(context, R.anim.slide_in_from_bottom);
        mInAnim.setDuration(300);
        mOutAnim = AnimationUtils.loadAnimation(context, R.anim.slide_out_to_bottom);
        mOutAnim.setDuration(300);

        mVersionTv = view.findViewById(R.id.txt_ver);
        mSizeTv = view.findViewById(R.id.txt_size);
        mTimeTv = view.findViewById(R.id.txt_time);
        mContentTv = view.findViewById(R.id.txt_content);

        mCancelBtn = view.findViewById(R.id.btn_dialog_left);
        mCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is closed before the listener runs, so the listener sees it already
                // dismissed and can open another one.
                dismiss();
                mListener.onItemClick(mCancelBtn);
            }
        });

        mConfirmBtn = view.findViewById(R.id.btn_dialog_right);
        mConfirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                mListener.onItemClick(mConfirmBtn);
            }
        });

        // Each change-log entry is numbered from 1 and ends with ";" and a newline, so ["Fix
        // sync", "New UI"] becomes "1.Fix sync;\n2.New UI;\n". A null list shows fixed placeholder
        // text instead; an empty list leaves the text empty.
        StringBuffer buffer = new StringBuffer();
        ArrayList<String> logs = ver_info.getLog();
        if (logs == null) {
            mContentTv.setText("未添加新特性描述");
        } else {
            int index = 0;
            for (String log : logs) {
                index++;
                buffer.append(index + "." + log + ";\n");
            }
            mContentTv.setText(buffer);
        }

        String txt_ver = context.getResources()
                .getString(R.string.txt_upgrade_version);
        String txt_size = context.getResources()
                .getString(R.string.txt_upgrade_size);
        String txt_time = context.getResources()
                .getString(R.string.txt_upgrade_time);

        // Each resource string is used as a format pattern taking one argument, and the size is
        // first converted to readable text by Utils.formatSize.
        txt_ver = String.format(txt_ver, ver_info.getVer());
        txt_size = String.format(txt_size, Utils.formatSize(ver_info.getSize()));
        txt_time = String.format(txt_time, ver_info.getTime());

        mVersionTv.setText(txt_ver);
        mSizeTv.setText(txt_size);
        mTimeTv.setText(txt_time);

        dialog = new Dialog(context, R.style.MiDialogTheme);
        dialog.setContentView(view);
        // The layout params exist only after setContentView has attached the view, so this must
        // stay after that call; width is forced to the full screen width in pixels.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = context.getResources().getDisplayMetrics().widthPixels;
        view.setLayoutParams(params);
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        // Showing a dialog for an Activity that is finishing would fail, so it is only shown while
        // the Activity is still alive.
        if (dialog != null && !dialog.isShowing() && !((Activity)context).isFinishing()) {
            Log.d(TAG, "UpgradePopupView: show dialog");
            dialog.show();
        }
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
