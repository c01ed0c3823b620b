/*
 * A text view that records its own position on screen whenever its window gains or loses focus,
 * and logs position details when its selected state changes. Otherwise it behaves as a plain
 * AppCompatTextView.
 */
package com.brisanex.audiorecorder.components;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;

import androidx.appcompat.widget.AppCompatTextView;

public class TokenTextView extends AppCompatTextView {
    /**
     * A reused two-element buffer holding screen x and y, filled by onWindowFocusChanged. It stays
     * at 0,0 until the first focus change.
     */
    final int[] pos = new int[2];

    public TokenTextView(Context context) {
        super(context);
    }

    public TokenTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        this.getLocationOnScreen(pos);
    }

    @Override
    public void setSelected(boolean isSelected) {

        super.setSelected(isSelected);
        Log.d("DEBUG", "--------- "+isSelected+" "+pos);

        // Only selection, not deselection, reads the view's drawing and on-screen rectangles, and
        // only the local top and left are logged.
        if(isSelected)
        {
            Rect drawing = new Rect();
            this.getDrawingRect(drawing);

            int top = drawing.top;
            int left = drawing.left;

            Rect drawingGlobalrect = new Rect();
            this.getGlobalVisibleRect(drawingGlobalrect);

            int left_global = drawingGlobalrect.left;
            int top_global = drawingGlobalrect.top;

            int[] position = new int[2];
            int[] position_global = new int[2];
            this.getLocationInWindow(position);
            this.getLocationOnScreen(position_global);
            Log.d("DEBUG","SELECTED "+top+" "+left);
        }



    }
}
