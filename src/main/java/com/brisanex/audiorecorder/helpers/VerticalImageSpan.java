/*
 * An ImageSpan that centers its drawable on the middle of the font box instead of sitting on the
 * baseline. getSize stretches the line metrics around that center so a tall image fits, and draw
 * translates the canvas to the same center before painting.
 */
package com.brisanex.audiorecorder.helpers;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

public class VerticalImageSpan extends ImageSpan {


    public VerticalImageSpan(Drawable d) {
        super(d);
    }


    @Override
    public int getSize(
            Paint paint, CharSequence text,
            int start, int end,
            Paint.FontMetricsInt fm) {
        Drawable d = getDrawable();
        Rect rect = d.getBounds();

        if (fm != null) {
            Paint.FontMetricsInt pfm = paint.getFontMetricsInt();
            int fontHeight = pfm.descent - pfm.ascent;
            int drHeight = rect.bottom - rect.top;
            // Example: ascent -30 and descent 10 give fontHeight 40 and centerY -10, so a 60-pixel
            // drawable sets the ascent to -40 and the descent to 20.
            int centerY = pfm.ascent + fontHeight / 2;

            fm.ascent = centerY - drHeight / 2;
            fm.top = fm.ascent;
            fm.bottom = centerY + drHeight / 2;
            fm.descent = fm.bottom;
        }

        // The advance width is rect.right, which equals the drawable width when its bounds start
        // at 0.
        return rect.right;
    }


    @Override
    public void draw(
            Canvas canvas, CharSequence text,
            int start, int end,
            float x, int top, int y, int bottom,
            Paint paint) {
        Drawable d = getDrawable();
        canvas.save();

        Paint.FontMetricsInt pfm = paint.getFontMetricsInt();
        int fontHeight = pfm.descent - pfm.ascent;
        // y is the baseline; y + descent - fontHeight/2 is the font-box center, and subtracting
        // half the drawable height gives its top. Example: y 100, descent 10, fontHeight 40 and
        // height 60 give 60.
        canvas.translate(
                x,
                y
                        + pfm.descent
                        - fontHeight / 2
                        - (d.getBounds().bottom
                        - d.getBounds().top)
                        / 2);

        d.draw(canvas);
        // Restoring undoes the translation so it does not affect later drawing on the same canvas.
        canvas.restore();
    }
}
