/*
 * Shows a folder path as a horizontally scrolling row of tappable parts, followed by the order and
 * new-folder image buttons. updatePath rebuilds the row from the path string and gives each part
 * the path prefix ending at it. It also stores the whole path, which both buttons report. Every
 * click goes to the one listener, which tells parts and buttons apart by the view passed in.
 */
package com.telvelia.yunpan.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvelia.yunpan.R;

/**
 * The path of a folder as a row of tappable parts ("My files > a > b"), each reporting the path up
 * to it; optional sort and new-folder buttons report the current path.
 */
public class FilePathPanel extends LinearLayout {
    private final HorizontalScrollView mScrollView;
    private final LinearLayout mPathLayout;
    private final ImageButton mOrderBtn;
    private final ImageButton mNewFolderBtn;
    private OnPathPanelClickListener mListener;
    /**
     * Null until updatePath first runs, and null again after a call with a null path; the buttons
     * pass it on as is.
     */
    private String mCurPath;

    public FilePathPanel(Context context) {
        this(context, null);
    }

    public FilePathPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        mScrollView = new HorizontalScrollView(context);
        mScrollView.setHorizontalScrollBarEnabled(false);
        mPathLayout = new LinearLayout(context);
        mPathLayout.setGravity(Gravity.CENTER_VERTICAL);
        mScrollView.addView(mPathLayout);
        // Weight 1 with width 0 gives the path row whatever width the two buttons leave.
        addView(mScrollView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        mOrderBtn = addButton(R.drawable.ic_sort);
        mNewFolderBtn = addButton(R.drawable.nav_icon_add);
    }

    private ImageButton addButton(int icon) {
        ImageButton button = new ImageButton(getContext());
        button.setImageResource(icon);
        button.setBackgroundResource(android.R.color.transparent);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons share this listener body; the view argument is what distinguishes
                // them.
                if (mListener != null) {
                    mListener.onClick(v, mCurPath);
                }
            }
        });
        addView(button);
        return button;
    }

    public void setOnPathPanelClickListener(OnPathPanelClickListener listener) {
        mListener = listener;
    }

    public void showOrderButton(boolean isShown) {
        mOrderBtn.setVisibility(isShown ? VISIBLE : GONE);
    }

    public void showNewFolderButton(boolean isShown) {
        mNewFolderBtn.setVisibility(isShown ? VISIBLE : GONE);
    }

    /**
     * @param path      "/a/b/" (root "/") or "public/a/" (root "public/"); null: no folder
     * @param rootLabel the name shown for the root
     */
    public void updatePath(String path, String rootLabel) {
        mCurPath = path;
        mPathLayout.removeAllViews();
        if (path == null) {
            // With no folder, only the root label is shown, and tapping it reports null.
            addPart(rootLabel, null);
            return;
        }
        // Absolute paths take "/" as the root. Others take everything up to and including the
        // first '/', so "public/a/" gives "public/".
        String root = path.startsWith("/") ? "/" : path.substring(0, path.indexOf('/') + 1);
        // A relative path with no '/' at all becomes its own root, so "public" gives "public/".
        if (root.isEmpty()) {
            root = path + "/";
        }
        addPart(rootLabel, root);
        String cur = root;
        // Math.min guards the case above, where the root is one character longer than the path.
        // Empty pieces from doubled or trailing slashes are skipped. For example, "/a/b/" yields
        // parts for "/", "/a/" and "/a/b/".
        for (String name : path.substring(Math.min(root.length(), path.length())).split("/")) {
            if (!name.isEmpty()) {
                // Every prefix ends with '/', in the same form as the paths passed in.
                cur = cur + name + "/";
                addPart(name, cur);
            }
        }
        // Posting waits until the new parts are laid out, so the scroll reaches the deepest
        // folder.
        mScrollView.post(new Runnable() {
            @Override
            public void run() {
                mScrollView.fullScroll(FOCUS_RIGHT);
            }
        });
    }

    private void addPart(String name, final String partPath) {
        // A ">" separator goes before every part except the first.
        if (mPathLayout.getChildCount() > 0) {
            TextView separator = new TextView(getContext());
            separator.setText(">");
            mPathLayout.addView(separator);
        }
        TextView part = new TextView(getContext());
        // 8 dp of padding on each side enlarges each part's touch area.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        part.setPadding(padding, padding, padding, padding);
        part.setText(name);
        part.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onClick(v, partPath);
                }
            }
        });
        mPathLayout.addView(part);
    }

    public interface OnPathPanelClickListener {
        void onClick(View view, String path);
    }
}
