/*
 * Produces a blurred copy of a bitmap. doBlur shrinks the source by an integer factor into a
 * mutable ARGB_8888 copy, then runs boxBlur twice: first along rows into a temporary array, then
 * along columns back into the pixel array. The two one-dimensional averages together give a square
 * box blur. clamp repeats the edge pixel for window positions that fall outside a line.
 */
package com.telvelia.yunpan.model.oneos.music;

import android.graphics.Bitmap;

/**
 * 模糊背景图：先按比例缩小，再做横向和纵向的均值模糊
 */
public class BlurUtil {

    /**
     * @param source     原图（不修改）
     * @param scaleRatio 缩小倍数，越大越快越模糊
     * @param radius     模糊半径（像素，按缩小后的图计算）
     * @return 缩小后的模糊图
     */
    public static Bitmap doBlur(Bitmap source, int scaleRatio, int radius) {
        // A ratio below 1 counts as 1, and each side is at least 1 pixel: a 100x40 source with
        // ratio 64 becomes 1x1, never 0 wide or high.
        int ratio = Math.max(1, scaleRatio);
        int w = Math.max(1, source.getWidth() / ratio);
        int h = Math.max(1, source.getHeight() / ratio);
        // copy(..., true) yields a mutable bitmap, which setPixels needs further down.
        Bitmap bitmap = Bitmap.createScaledBitmap(source, w, h, true).copy(Bitmap.Config.ARGB_8888, true);
        if (radius < 1) {
            return bitmap;
        }
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] tmp = new int[w * h];
        // This is the horizontal pass: h lines of w pixels, with step 1 inside a row and w between
        // rows.
        boxBlur(pixels, tmp, w, h, 1, w, radius);
        // This is the vertical pass over tmp: w columns of h pixels, with step w inside a column
        // and 1 between columns; the result lands back in pixels.
        boxBlur(tmp, pixels, h, w, w, 1, radius);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * 沿一个方向做均值模糊：lines 条线，每条 len 个像素，线内步长 step，线间步长 lineStep
     */
    private static void boxBlur(int[] in, int[] out, int len, int lines, int step, int lineStep, int radius) {
        // Each output pixel is the window sum divided by the window width; for example, radius 2
        // gives a window of 5.
        int window = radius * 2 + 1;
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            int a = 0, r = 0, g = 0, b = 0;
            // This primes the sums with the window centred on pixel 0. Positions before the line
            // start clamp to pixel 0, so the edge pixel is counted radius+1 times.
            for (int i = -radius; i <= radius; i++) {
                int p = in[base + clamp(i, len) * step];
                a += p >>> 24;
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int i = 0; i < len; i++) {
                // Each channel is divided on its own and repacked. Each quotient is at most 255,
                // so no channel spills into its neighbour.
                out[base + i * step] = ((a / window) << 24) | ((r / window) << 16) | ((g / window) << 8) | (b / window);
                // The window slides one pixel by adding the pixel entering at i+radius+1 and
                // dropping the one leaving at i-radius, both clamped, so each step costs the same
                // whatever the radius.
                int add = in[base + clamp(i + radius + 1, len) * step];
                int remove = in[base + clamp(i - radius, len) * step];
                a += (add >>> 24) - (remove >>> 24);
                r += ((add >> 16) & 0xff) - ((remove >> 16) & 0xff);
                g += ((add >> 8) & 0xff) - ((remove >> 8) & 0xff);
                b += (add & 0xff) - (remove & 0xff);
            }
        }
    }

    /**
     * Maps out-of-range indices to the nearest end of the line: for example, -3 becomes 0 and
     * len+2 becomes len-1.
     */
    private static int clamp(int i, int len) {
        return i < 0 ? 0 : (i >= len ? len - 1 : i);
    }
}
