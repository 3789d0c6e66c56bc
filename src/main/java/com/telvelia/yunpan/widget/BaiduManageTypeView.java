/*
 * Provides an overlay layout with a grid of three action items that fades in and out and rotates
 * its close icon. showTypeView and dismiss toggle the overlay and the isShow flag, and each starts
 * the matching rotation, so the icon turns 90 degrees on open and back to 0 on close. Grid taps go
 * to whatever listener the caller passes to setOnItemClickListener. The dismiss listener fires
 * only once the fade-out has finished, not when dismiss is called.
 */
package com.telvelia.yunpan.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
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

import java.util.ArrayList;

public class BaiduManageTypeView extends RelativeLayout {
    private static final String TAG = "SelectedManageTypeView";

    /**
     * Action entries in grid order, filled once in the two-argument constructor.
     */
    private ArrayList<TypeItem> itemList = new ArrayList<>();

    private RelativeLayout mBackLayout;
    /** 关闭图标 **/
    private ImageView mClose;
    private GridView mGridView;

    private Context context;

    /**
     * Notified at the end of the fade-out animation.
     */
    private PopupWindow.OnDismissListener listener;

    /**
     * Flips as soon as showing or dismissing starts, before the animation completes.
     */
    private boolean isShow = false;

    private Animation mInAnim, mOutAnim;


    public BaiduManageTypeView(Context context) {
        super(context);
    }

    /**
     * Used when inflating from XML. Builds the three items, inflates the content directly into
     * this view (attachToRoot true), wires both dismiss triggers and prepares both fade
     * animations.
     */
    public BaiduManageTypeView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Insertion order fixes the grid positions the item click listener receives: 0 Baidu
        // upload, 1 telvelia upload, 2 new folder.
        itemList.add(new TypeItem(R.string.text_upload_baidu, R.drawable.upload_icon_baidu));
        itemList.add(new TypeItem(R.string.text_upload_telvelia, R.drawable.upload_icon_xiaobai));
        itemList.add(new TypeItem(R.string.default_new_folder, R.drawable.upload_icon_add));

        View contentView = LayoutInflater.from(context).inflate(R.layout.layout_baidu_manage_type,this,true);
        mBackLayout = contentView.findViewById(R.id.layout_menu);
        // Clicks on the menu layout itself, rather than on a grid item, dismiss the overlay.
        mBackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        mGridView = contentView.findViewById(R.id.gridview);
        mGridView.setAdapter(new PopupMenuAdapter());
        mGridView.setFocusableInTouchMode(true);
        mGridView.setFocusable(true);
     


        mClose = findViewById(R.id.iv_close);
        mClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });


        mInAnim = AnimationUtils.loadAnimation(context, R.anim.alpha_appear);
        // Both fades are fixed at 300 ms, overriding the durations in the animation resources.
        mInAnim.setDuration(300);

        mOutAnim = AnimationUtils.loadAnimation(context, R.anim.alpha_disappear);
        mOutAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (listener != null) {
                    listener.onDismiss();
                }
                mBackLayout.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        mOutAnim.setDuration(300);

    }

    public void setOnDismissListener(PopupWindow.OnDismissListener l) {
        listener = l;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener clickListener) {
        mGridView.setOnItemClickListener(clickListener);
    }

    /**
     * Starts the reverse icon rotation and the fade-out. The layout stays visible until the
     * fade-out ends, while isShow is already false.
     */
    public void dismiss() {
        rotateCloseAnim(mClose);

        mBackLayout.startAnimation(mOutAnim);

        isShow = false;
    }

    public boolean isShow() {
        return isShow;
    }

    /**
     * Fades the layout in from its hidden state and rotates the close icon to 90 degrees.
     */
    public void showTypeView() {
        mBackLayout.startAnimation(mInAnim);
        mBackLayout.setVisibility(View.VISIBLE);

        rotateOpenAnim(mClose);
        isShow = true;
    }

    public void rotateOpenAnim(View view) {
        // Turns from 0 to 90 degrees about the view's center (0.5 of its own width and height)
        // over 400 ms, accelerating. fillAfter holds the icon at 90 degrees so the close rotation
        // starts from there.
        RotateAnimation animation = new RotateAnimation(0f,90f,Animation.RELATIVE_TO_SELF,0.5f, Animation.RELATIVE_TO_SELF,0.5f);
        animation.setFillAfter(true);
        animation.setDuration(400);
        animation.setInterpolator(new AccelerateInterpolator());
        view.startAnimation(animation);

    }

    public void rotateCloseAnim(View view) {
        // Reverse turn from 90 back to 0 degrees, shorter at 300 ms and decelerating, with
        // fillAfter leaving the icon upright.
        RotateAnimation animation = new RotateAnimation(90f,0f,Animation.RELATIVE_TO_SELF,0.5f, Animation.RELATIVE_TO_SELF,0.5f);
        animation.setFillAfter(true);
        animation.setDuration(300);
        animation.setInterpolator(new DecelerateInterpolator());
        view.startAnimation(animation);
    }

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
            ViewHolder holder;

            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_gridview_popup, null);
                holder = new ViewHolder();
                convertView.setTag(holder);

                holder.mTypeTxt = convertView.findViewById(R.id.txt_type);
                holder.mIconImageView = convertView.findViewById(R.id.iv_icon);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            TypeItem typeItem = itemList.get(position);
            Resources resources = context.getResources();

            holder.mTypeTxt.setText(resources.getString(typeItem.getText()));

            // The same icon is used for the selected, pressed and default states. The empty state
            // set matches any state, so it must come last, because a StateListDrawable uses the
            // first entry that matches.
            StateListDrawable drawable = new StateListDrawable();
            drawable.addState(new int[] {
                    android.R.attr.state_selected}, resources.getDrawable(typeItem.getIcon()));
            drawable.addState(new int[] {
                    android.R.attr.state_pressed}, resources.getDrawable(typeItem.getIcon()));
            drawable.addState(new int[] {}, resources.getDrawable(typeItem.getIcon()));

            holder.mIconImageView.setImageDrawable(drawable);

            return convertView;
        }

        private final class ViewHolder {
            TextView mTypeTxt;
            ImageView mIconImageView;
        }
    }

    /**
     * Pairs a string resource id with a drawable resource id for one grid cell.
     */
    private class TypeItem {
        private int text;
        private int icon;

        public TypeItem(int text, int icon) {
            this.text = text;
            this.icon = icon;
        }

        public int getText() {
            return text;
        }

        public void setText(int text) {
            this.text = text;
        }

        public int getIcon() {
            return icon;
        }

        public void setIcon(int icon) {
            this.icon = icon;
        }
    }
}
