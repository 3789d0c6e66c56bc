/*
 * Draws the disc into a new ARGB_8888 bitmap of the disc's size, then paints the cover through a
 * shader into a centred circle whose diameter is 0.66 of the disc's shorter side; neither input
 * bitmap is drawn on.
 */
package com.telvelia.yunpan.model.oneos.music;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

/**
 * 唱片图：把封面裁成圆形放在唱片中央
 */
public class MergeImage {
    /** 封面直径占唱片宽度的比例 */
    private static final float COVER_RATIO = 0.66f;

    public static Bitmap mergeThumbnailBitmap(Bitmap disc, Bitmap cover) {
        int w = disc.getWidth();
        int h = disc.getHeight();
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(disc, 0, 0, null);

        // For example, a 300x300 disc gives a 198-pixel circle whose bounding square starts at
        // 51,51.
        float size = Math.min(w, h) * COVER_RATIO;
        float left = (w - size) / 2f;
        float top = (h - size) / 2f;
        // 封面按短边缩放到圆的直径，居中裁剪
        float scale = size / Math.min(cover.getWidth(), cover.getHeight());
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        // This shifts the scaled cover so its centre meets the circle's centre, splitting the
        // overflow of the longer side evenly. A 200x100 cover on that 198 circle scales by 1.98,
        // and its left edge goes to 51 - (396 - 198) / 2 = -48.
        matrix.postTranslate(left - (cover.getWidth() * scale - size) / 2f, top - (cover.getHeight() * scale - size) / 2f);
        BitmapShader shader = new BitmapShader(cover, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(matrix);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);
        // Only the circle is painted with the shader, so the cover shows only inside it; CLAMP
        // repeats edge pixels wherever the circle extends past the scaled cover.
        canvas.drawCircle(w / 2f, h / 2f, size / 2f, paint);
        return result;
    }
}
