/*
 * A popup-style overlay that shows a grid of upload and create actions, a close icon and the
 * current free space. The two-argument constructor builds the item list, inflates the layout,
 * makes the backdrop and close icon dismiss the overlay, and starts a space query. showTypeView
 * adds or removes the sixth grid entry based on the login session and a stored preference, fades
 * the panel in and rotates the close icon. dismiss reverses this, and the dismiss listener fires
 * only when the fade-out ends. Free space comes from an asynchronous query, with a second query
 * when the first reports zero total size.
 */
package com.telvelia.yunpan.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.StateListDrawable;
import android.text.format.Formatter;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvelia.yunpan.R;
import com.telvelia.yunpan.db.SharedPreferencesHelper;
import com.telvelia.yunpan.model.FileTypeItem;
import com.telvelia.yunpan.model.oneos.OneOSHardDisk;
import com.telvelia.yunpan.model.oneos.api.OneOSSpaceAPI;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.model.oneos.user.LoginSession;
import com.telvelia.yunpan.model.phone.LocalFileType;
import com.telvelia.yunpan.utils.Utils;

import java.util.ArrayList;

public class SelectManageTypeView extends RelativeLayout {

    /**
     * Order matters: the grid shows entries by index, and index 5 is the entry that showTypeView
     * adds or removes, so any change here needs notifyDataSetChanged.
     */
    private ArrayList<FileTypeItem> itemList = new ArrayList<FileTypeItem>();
    /**
     * Set true by showTypeView and false by dismiss at once, while the fade-out is still running.
     */
    private boolean isShow = false;
    private Context context;
    private ImageView mClose;
    private Animation mOutAnim;
    private Animation mInAnim;
    private RelativeLayout mBackLayout;
    private GridView mGridView;
    private PopupMenuAdapter mAdapter;
    /**
     * Called from the end of the fade-out animation, not at the moment dismiss is called.
     */
    private PopupWindow.OnDismissListener listener;

    private TextView mUserSpaceTv;
    private static final String TAG = "SelectedManageTypeView";

    public SelectManageTypeView(Context context) {
        super(context);
    }

    /**
     * Used when the view is inflated from XML; every field and view reference is set up here.
     */
    public SelectManageTypeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        itemList.add(new FileTypeItem(R.string.file_type_pic, R.drawable.home_icon_pic, R.drawable.home_icon_pic, LocalFileType.PICTURE));
        itemList.add(new FileTypeItem(R.string.file_type_video, R.drawable.home_icon_video, R.drawable.home_icon_video, LocalFileType.VIDEO));
        itemList.add(new FileTypeItem(R.string.file_type_audio, R.drawable.home_icon_music, R.drawable.home_icon_music, LocalFileType.AUDIO));
        itemList.add(new FileTypeItem(R.string.file_type_doc, R.drawable.upload_icon_file, R.drawable.upload_icon_file, LocalFileType.DOC));
        // The last two entries carry no LocalFileType, so item click listeners tell them apart by
        // position, 4 and 5; the item id equals the position.
        itemList.add(new FileTypeItem(R.string.action_new_folder, R.drawable.upload_icon_add, R.drawable.upload_icon_add, null));
        // Present from the start, so the grid has six entries until showTypeView first decides
        // whether to keep it.
        itemList.add(new FileTypeItem(R.string.type_pop_aria, R.drawable.home_icon_cloud_download, R.drawable.home_icon_cloud_download, null));


        // With attachToRoot true, rootView is this layout, so the plain findViewById calls below
        // search the same tree.
        View rootView = LayoutInflater.from(context).inflate(R.layout.layout_manage_type, this, true);
        mBackLayout = rootView.findViewById(R.id.layout_menu);
        // A tap anywhere on the backdrop closes the overlay, the same as the close icon.
        mBackLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        mAdapter = new PopupMenuAdapter();
        mGridView = rootView.findViewById(R.id.gridview);
        mGridView.setAdapter(mAdapter);
        mGridView.setFocusableInTouchMode(true);
        mGridView.setFocusable(true);

        mClose = findViewById(R.id.iv_close);
        mClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        mInAnim = AnimationUtils.loadAnimation(context, R.anim.alpha_appear);
        // These durations override whatever the animation resources declare, so in and out both
        // take 300 ms.
        mInAnim.setDuration(300);
        mOutAnim = AnimationUtils.loadAnimation(context, R.anim.alpha_disappear);
        mOutAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            // The dismiss listener runs first, and the panel is hidden only after the fade has
            // played out.
            @Override
            public void onAnimationEnd(Animation animation) {
                if (listener != null) {
                    listener.onDismiss();
                }
                mBackLayout.setVisibility(View.INVISIBLE);
            }
        });
        mOutAnim.setDuration(300);

        mUserSpaceTv = findViewById(R.id.tv_user_space);
        // Fills the free-space text before the first show; it does nothing if no one is logged in.
        getUserSpace();
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        this.listener = listener;
    }

    /**
     * The listener is attached straight to the grid, so the positions it receives match itemList
     * indexes.
     */
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mGridView.setOnItemClickListener(listener);
    }

    public void dismiss() {
        rotateCloseAnim(mClose);
        mBackLayout.startAnimation(mOutAnim);
        isShow = false;
    }

    public boolean isShow() {
        return isShow;
    }

    public void showTypeView() {

        /** 如果是虚拟用户admin则显示aria2下载菜单；否则，则检查"参与者使用下载服务"选项，如果为开启则显示 */
        LoginSession l = LoginManage.getInstance().getLoginSession();
        // With no session nothing is shown and isShow stays false.
        if (l == null)
            return;

        // Runs on every show, so the free-space text reflects the latest query.
        getUserSpace();

        // Defaults to true when the preference has never been stored.
        boolean othersUseDownload = SharedPreferencesHelper.get("OthersUseDownload", true);
        if (l.isAdmin() || othersUseDownload) {
            // The size checks keep at most one copy: a non-admin with the preference off goes from
            // 6 entries to 5, and a later admin or enabled preference adds it back to 6.
            if (itemList.size() < 6) {
                FileTypeItem fi = new FileTypeItem(R.string.type_pop_aria, R.drawable.home_icon_cloud_download, R.drawable.home_icon_cloud_download, null);
                itemList.add(fi);
                mAdapter.notifyDataSetChanged();
            }
        } else {
            if (itemList.size() >= 6) {
                itemList.remove(5);
                mAdapter.notifyDataSetChanged();
            }
        }

        // The panel is made visible here, and dismiss hides it again only when the fade-out ends.
        mBackLayout.startAnimation(mInAnim);
        mBackLayout.setVisibility(View.VISIBLE);
        rotateOpenAnim(mClose);
        isShow = true;
    }

    private void getUserSpace() {

        LoginSession l = LoginManage.getInstance().getLoginSession();
        if (l == null)
            return;
        OneOSSpaceAPI api = new OneOSSpaceAPI(l);
        api.setOnSpaceListener(new OneOSSpaceAPI.OnSpaceListener() {
            @Override
            public void onStart(String serverId) {

            }

            @Override
            public void onSuccess(String serverId, boolean success, OneOSHardDisk hardDisk, OneOSHardDisk extendHardDisk) {
                // Free space is total minus used, e.g. 500 GB total and 120 GB used shows about
                // 380 GB, formatted with the platform Formatter.
                long totalDiskSize = hardDisk.getTotal();
                long usedSize = hardDisk.getUsed();
                // A zero total switches to the second query, which reports the free space of both
                // disks.
                if (totalDiskSize == 0) {
                    getSataSpace();
                } else {
                    // Only this branch makes the text visible; getSataSpace updates the text
                    // without changing visibility.
                    mUserSpaceTv.setVisibility(View.VISIBLE);
                    String freeSize = Formatter.formatFileSize(context, totalDiskSize - usedSize);
                    mUserSpaceTv.setText(getResources().getString(R.string.upload_user_space) + " " + freeSize);
                }
            }

            @Override
            public void onFailure(String serverId, int error_code, String errorMessage) {

            }
        });
        api.query(false);

    }

    /**
     * Animation.RESTART has the same int value as RELATIVE_TO_SELF, so the pivot is the icon's
     * center (0.5, 0.5).
     */
    public void rotateOpenAnim(View view) {
        RotateAnimation rotateAnimation = new RotateAnimation(0, 90, Animation.RESTART, 0.5f, Animation.RESTART, 0.5f);
        // fillAfter keeps the icon at 90 degrees after opening, until rotateCloseAnim turns it
        // back from 90 to 0.
        rotateAnimation.setFillAfter(true);
        rotateAnimation.setDuration(400);
        rotateAnimation.setInterpolator(new AccelerateInterpolator());
        view.startAnimation(rotateAnimation);
    }

    public void rotateCloseAnim(View view) {
        RotateAnimation rotateAnimation = new RotateAnimation(90, 0, Animation.RESTART, 0.5f, Animation.RESTART, 0.5f);
        rotateAnimation.setFillAfter(true);
        rotateAnimation.setDuration(300);
        rotateAnimation.setInterpolator(new DecelerateInterpolator());
        view.startAnimation(rotateAnimation);
    }

    /**
     * Called from the first query when it reports a total of zero, and its result overwrites the
     * free-space text.
     */
    private void getSataSpace() {
        LoginSession loginSession = LoginManage.getInstance().getLoginSession();
        OneOSSpaceAPI spaceAPI = new OneOSSpaceAPI(loginSession);
        spaceAPI.setOnSpaceListener(new OneOSSpaceAPI.OnSpaceListener() {
            @Override
            public void onStart(String serverId) {

            }

            @Override
            public void onSuccess(String serverId, boolean success, OneOSHardDisk hardDisk, OneOSHardDisk extendHardDisk) {
                // Adds the free space of both disks, e.g. 100 GB and 50 GB free gives 150 GB,
                // formatted with Utils.formatSize instead of the platform Formatter.
                long totalFreeSize = hardDisk.getFree() + extendHardDisk.getFree();
                String freeSize = Utils.formatSize(totalFreeSize);
                mUserSpaceTv.setText(getResources().getString(R.string.upload_user_space) + " " + freeSize);
            }

            @Override
            public void onFailure(String serverId, int error_code, String errorMessage) {
                Log.e(TAG, "Query Server Disk Size Failure, errorMsg = " + errorMessage);
            }
        });
        spaceAPI.query(true);
    }

    /**
     * Reads itemList live, so entries added or removed in showTypeView appear once
     * notifyDataSetChanged is called.
     */
    private final class PopupMenuAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return itemList.size();
        }

        @Override
        public Object getItem(int position) {
            return itemList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh = null;
            View view = convertView;
            // Recycled views already carry their ViewHolder in the tag, so the child lookups run
            // only once for each inflated view.
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.item_gridview_popup, null);
                vh = new ViewHolder();
                view.setTag(vh);
                vh.mTypeTxt = view.findViewById(R.id.txt_type);
                vh.mIconImageView = view.findViewById(R.id.iv_icon);
            } else {
                vh = (ViewHolder) view.getTag();
            }
            FileTypeItem item = itemList.get(position);
            vh.mTypeTxt.setText(item.getTitle());

            Resources res = context.getResources();
            // A new drawable is built on every bind: selected and pressed states use the pressed
            // icon, and the empty state set comes last because it matches any state and the first
            // match wins.
            StateListDrawable sld = new StateListDrawable();
            sld.addState(new int[] { android.R.attr.state_selected }, res.getDrawable(item.getPressedIcon()));
            sld.addState(new int[] { android.R.attr.state_pressed }, res.getDrawable(item.getPressedIcon()));
            sld.addState(new int[] {}, res.getDrawable(item.getNormalIcon()));

            vh.mIconImageView.setImageDrawable(sld);

            return view;

        }

        /**
         * Caches the title and icon views of one grid cell so rebinding skips findViewById.
         */
        private final class ViewHolder {
            TextView mTypeTxt;
            ImageView mIconImageView;
        }
    }

}
