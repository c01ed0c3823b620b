/*
 * An edit text with the same font mechanism as the other custom-font views: the first attribute of
 * the CustomFontEditText styleable, or a later changeTypeFace call, names a file under "fonts/" in
 * the assets. The one-argument constructor reads no attributes, so fields created in code keep the
 * default font until changeTypeFace is called. Load failures go to Crashlytics and leave the font
 * unchanged.
 */
package com.brisanex.audiorecorder.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.brisanex.audiorecorder.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class CustomFontEditText extends AppCompatEditText {

    public CustomFontEditText(Context context) {
        super(context);
    }

    public CustomFontEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public CustomFontEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs,
                    R.styleable.CustomFontEditText);

            // Reads the first declared styleable attribute; when it is not set the result is null
            // and no font is loaded.
            String fontName = a.getString(0);
            if (fontName != null) {
                updateTypeface(fontName);
            }
            // The TypedArray is recycled only after the font name has been read from it, since it
            // may not be used once recycled.
            a.recycle();
        }
    }

    public void changeTypeFace(String fontName) {
        updateTypeface(fontName);
    }

    private void updateTypeface(String fontName){
        try {
            Typeface myTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/"+fontName);
            setTypeface(myTypeface);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
}
