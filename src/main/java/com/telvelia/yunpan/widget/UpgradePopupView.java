/*
 * Reads Beta's pending upgrade offer and, if there is one and the activity is still live, fills an
 * inflated layout with it. The layout is placed in a full-width dialog anchored to the bottom of
 * the screen. Both buttons go through dismiss, which only acts on a dialog that exists and is
 * showing.
 */
package com.telvelia.yunpan.widget;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvelia.yunpan.R;
import com.telvelia.yunpan.utils.FileUtils;
import com.telvelia.yunpan.utils.Utils;
import com.tencent.bugly.beta.Beta;
import com.tencent.bugly.beta.UpgradeInfo;

/**
 * Bugly Beta's app upgrade offer as a bottom dialog (layout_sys_upgrade), shown by the constructor:
 * version, size, release time and what is new. "Update" starts Beta's download (its progress goes
 * to the registered DownloadListener); "later" closes it, except for a forced upgrade
 * (upgradeType 2). Nothing is shown when Beta has no offer.
 */
public class UpgradePopupView {
    /**
     * The upgradeType value that marks an upgrade the user may not skip.
     */
    private static final int UPGRADE_FORCED = 2;

    private Dialog dialog;

    public UpgradePopupView(Activity activity) {
        final UpgradeInfo info = Beta.getUpgradeInfo();
        // On this early return the dialog stays null, so dismiss does nothing.
        if (activity == null || info == null || activity.isFinishing()) {
            return;
        }
        View view = LayoutInflater.from(activity).inflate(R.layout.layout_sys_upgrade, null);
        ((TextView) view.findViewById(R.id.txt_dialog_title)).setText(R.string.txt_app_update);
        ((TextView) view.findViewById(R.id.txt_ver)).setText(
                activity.getString(R.string.txt_upgrade_version, info.versionName));
        ((TextView) view.findViewById(R.id.txt_size)).setText(
                activity.getString(R.string.txt_upgrade_size, Utils.formatSize(info.fileSize)));
        ((TextView) view.findViewById(R.id.txt_time)).setText(
                activity.getString(R.string.txt_upgrade_time, FileUtils.formatTime(info.publishTime)));
        ((TextView) view.findViewById(R.id.txt_content)).setText(info.newFeature);

        // A forced offer hides the "later" button and ignores the back key (setCancelable false),
        // so the user can only pick "update".
        boolean forced = info.upgradeType == UPGRADE_FORCED;
        View later = view.findViewById(R.id.btn_dialog_left);
        later.setVisibility(forced ? View.GONE : View.VISIBLE);
        later.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        view.findViewById(R.id.btn_dialog_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is closed before the download starts.
                dismiss();
                Beta.startDownload();
            }
        });

        dialog = new Dialog(activity, R.style.MiDialogTheme);
        dialog.setContentView(view);
        // The layout params are read after setContentView, because the view was inflated without a
        // parent and gets its params from the dialog's window.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = activity.getResources().getDisplayMetrics().widthPixels;
        view.setLayoutParams(params);
        dialog.setCancelable(!forced);
        // A touch outside never closes the dialog, even when the offer is not forced.
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.show();
    }

    private void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
