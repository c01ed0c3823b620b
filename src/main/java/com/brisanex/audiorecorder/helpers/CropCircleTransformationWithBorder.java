/*
 * Cuts the largest centred square from the image, draws it as an antialiased circle through a
 * bitmap shader and strokes a white ring just inside its edge. A new bitmap is returned and the
 * source is recycled.
 */
package com.brisanex.audiorecorder.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.squareup.picasso.Transformation;

/**
 * Crops the image to a centred circle and rings it with a white border, so overlapping avatars
 * stay apart.
 */
public class CropCircleTransformationWithBorder implements Transformation {

    @Override
    public Bitmap transform(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        float radius = size / 2f;
        // For a 200x300 image: size 200, cropped from y 50, radius 100 and a 12.5 px border;
        // images under 16 px get a 1 px border.
        float borderWidth = Math.max(1f, size / 16f);

        Bitmap squared = Bitmap.createBitmap(source, (source.getWidth() - size) / 2, (source.getHeight() - size) / 2, size, size);
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(squared, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP));
        canvas.drawCircle(radius, radius, radius, paint);

        Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
        border.setStyle(Paint.Style.STROKE);
        border.setColor(Color.WHITE);
        border.setStrokeWidth(borderWidth);
        canvas.drawCircle(radius, radius, radius - borderWidth / 2, border);

        // A crop covering the whole image can be the source itself, which must be recycled only
        // once.
        if (squared != source) {
            squared.recycle();
        }
        source.recycle();
        return result;
    }

    @Override
    public String key() {
        return "CropCircleTransformationWithBorder";
    }
}
