// Stand-in for cn.bingoogolapple.bgabanner.BGALocalImageSize (BGABanner library, served by no
// registry): the size bounds for decoding a banner's local images.
package cn.bingoogolapple.bgabanner;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BGALocalImageSize {
    private final int maxWidth, maxHeight;
    private final float minWidth, minHeight;

    /** Images are scaled down (by powers of 2) to fit max, but never below min. */
    public BGALocalImageSize(int maxWidth, int maxHeight, float minWidth, float minHeight) {
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.minWidth = minWidth;
        this.minHeight = minHeight;
    }

    Bitmap decode(Resources res, int resId) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, opts);
        int sample = 1;
        while ((opts.outWidth / sample > maxWidth || opts.outHeight / sample > maxHeight)
                && opts.outWidth / (sample * 2) >= minWidth && opts.outHeight / (sample * 2) >= minHeight) {
            sample *= 2;
        }
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = sample;
        return BitmapFactory.decodeResource(res, resId, opts);
    }
}
