// Stand-in for cn.bingoogolapple.bgabanner.BGABanner (BGABanner library, served by no registry): a
// ViewPager that pages through local drawable resources.
package cn.bingoogolapple.bgabanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * Unlike the library's banner, this stub has no indicator points and no automatic paging. Pages
 * move only when the ViewPager is swiped or set.
 */
public class BGABanner extends RelativeLayout {
    private final ViewPager pager;
    private ViewPager.OnPageChangeListener pageListener;

    public BGABanner(Context context) {
        this(context, null);
    }

    public BGABanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new ViewPager(context);
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** One page per resource id; an id of 0 makes an empty page. */
    public void setData(final BGALocalImageSize size, final ImageView.ScaleType scaleType, final int... resIds) {
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return resIds.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView image = new ImageView(container.getContext());
                image.setScaleType(scaleType);
                if (resIds[position] != 0) {
                    Bitmap bitmap = size.decode(getResources(), resIds[position]);
                    if (bitmap != null) {
                        image.setImageBitmap(bitmap);
                    } else {
                        image.setImageResource(resIds[position]); // not a bitmap (e.g. an XML drawable)
                    }
                }
                container.addView(image);
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        if (pageListener != null) pager.removeOnPageChangeListener(pageListener);
        pageListener = listener;
        if (listener != null) pager.addOnPageChangeListener(listener);
    }
}
