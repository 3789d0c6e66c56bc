/*
 * Builds the app's dialogs: a mobile-data check before a transfer, a generic OK / Cancel
 * confirmation, a one-button notice and a single-choice date picker. The notice and the date
 * picker store the dialog they show in a static field, so isShown reports whether the last of
 * those is still on screen; the two confirmations use MiDialog and do not set that field. The
 * notice and the date picker show nothing when the activity is already finishing.
 */
package com.telvelia.yunpan.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.eli.midialog.DialogAction;
import com.eli.midialog.MiDialog;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.model.oneos.user.LoginSession;

import org.json.JSONArray;

public class DialogUtils {
    /** The dialog shown last, for {@link #isShown()}. */
    private static Dialog mDialog;

    public interface OnDialogClickListener {
        void onClick(boolean isPositiveBtn);
    }

    public interface OnDateDialogClickListener {
        /**
         * isConfirm false (date null) when cancelled; on confirm the picked date, or "nodata"
         * when there was no date to pick.
         */
        void onClick(boolean isConfirm, String date);
    }

    /**
     * Runs a transfer that the user started: at once on Wi-Fi or when the settings say to transfer
     * without asking on mobile data; else once the user goes on in a tip. Cancelled, nothing runs.
     */
    public static void confirmTransferNotWifi(Activity activity, final Runnable transfer) {
        LoginSession session = LoginManage.getInstance().getLoginSession();
        // The transfer runs directly when there is no session or no settings, when Wi-Fi is
        // available, or when the setting is not exactly TRUE; a null setting counts as off, so
        // only an explicit TRUE makes the user confirm.
        if (session == null || session.getUserSettings() == null || Utils.isWifiAvailable(activity)
                || !Boolean.TRUE.equals(session.getUserSettings().getIsTipTransferNotWifi())) {
            transfer.run();
            return;
        }
        // Cancel in this dialog leaves the transfer not run at all.
        confirm(activity, R.string.tips, activity.getString(R.string.tip_transfer_not_wifi), transfer);
    }

    /** Asks OK / Cancel; OK runs onConfirm, Cancel nothing. */
    public static void confirm(Activity activity, int title, String content, final Runnable onConfirm) {
        new MiDialog.Builder(activity)
                .title(title)
                .content(content)
                .positive(R.string.confirm)
                .onPositive(new MiDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MiDialog dialog, DialogAction which) {
                        dialog.dismiss();
                        onConfirm.run();
                    }
                })
                .negative(R.string.cancel)
                .show();
    }

    /**
     * Only dialogs stored in mDialog count, that is the notice and the date picker; false before
     * any of them has been shown.
     */
    public static boolean isShown() {
        return mDialog != null && mDialog.isShowing();
    }

    public static void showNotifyDialog(Context context, int titleId, int contentId, int positiveId,
                                        OnDialogClickListener listener) {
        showNotifyDialog(context, titleId, context.getString(contentId), positiveId, listener);
    }

    /**
     * A message with a single button; the listener (may be null) hears the button.
     */
    public static void showNotifyDialog(Context context, int titleId, String content, int positiveId,
                                        final OnDialogClickListener listener) {
        // Showing a window for a finishing activity can fail with a bad token, so nothing is
        // shown; a context that is not an Activity skips this check.
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        // Not cancelable, so back presses and outside taps do not close it; the button is the only
        // way out, and the listener only ever receives true.
        mDialog = new AlertDialog.Builder(context)
                .setTitle(titleId)
                .setMessage(content)
                .setCancelable(false)
                .setPositiveButton(positiveId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (listener != null) {
                            listener.onClick(true);
                        }
                    }
                })
                .show();
    }

    /**
     * Lets the user pick one of dates (strings; the last one is preselected).
     */
    public static void showDateDialog(Activity activity, String title, String positive, String negative,
                                      JSONArray dates, final OnDateDialogClickListener listener) {
        if (activity.isFinishing()) {
            return;
        }
        // A null array gives an empty item list; each entry is read as a string through optString.
        final String[] items = new String[dates == null ? 0 : dates.length()];
        for (int i = 0; i < items.length; i++) {
            items[i] = dates.optString(i);
        }
        // Preselects the last date; with no dates this is -1, which shows nothing checked and
        // which the positive button turns into "nodata".
        final int[] checked = {items.length - 1};
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setSingleChoiceItems(items, checked[0], new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The choice lives in a one-element array so the anonymous listeners can
                        // both change and read it.
                        checked[0] = which;
                    }
                })
                .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            // With three dates and no tap, checked[0] stays 2 and the third date
                            // is passed on; a tap on the first date makes it 0.
                            listener.onClick(true, checked[0] < 0 ? "nodata" : items[checked[0]]);
                        }
                    }
                })
                .setNegativeButton(negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onClick(false, null);
                        }
                    }
                });
        mDialog = builder.show();
    }
}
