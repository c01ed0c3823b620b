/*
 * Draws one pin on a timeline, made of a pin image and an arrow, optionally tied to a key moment
 * model. selectPin lifts and enlarges the pin with a bounce and fades the arrow in; deselectPin
 * plays the reverse and hides the arrow. The pin animations fill after, so the pin keeps its
 * raised or lowered look between calls. Only the constructor that takes a model sets one; the
 * others leave it unset until updateKeyMomentModel is called.
 */
package com.brisanex.audiorecorder.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brisanex.audiorecorder.R;
import com.brisanex.audiorecorder.helpers.CustomBounceInterpolator;
import com.brisanex.audiorecorder.models.KeyMoment_Model;

public class Component_Timeline_Pin extends RelativeLayout {

    private KeyMoment_Model mKeyMomentModel;

    private ImageView mArrow;
    private ImageView mPin;

    public Component_Timeline_Pin(Context context) {
        super(context);

        init(null);
    }

    public Component_Timeline_Pin(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(attrs);
    }

    public Component_Timeline_Pin(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(attrs);
    }

    /**
     * The model is stored before init runs, so it is already in place once the views are inflated.
     */
    public Component_Timeline_Pin(Context context, KeyMoment_Model keyMomentModel) {
        super(context);

        mKeyMomentModel = keyMomentModel;

        init(null);
    }

    /**
     * Exposes the pin image itself, e.g. for callers that need its position or want to attach
     * handlers to it.
     */
    public ImageView getPin() { return mPin; }
    public KeyMoment_Model getKeyMomentModel() { return mKeyMomentModel; }

    private void init(AttributeSet attrs) {
        inflate(getContext(), R.layout.component_timeline_pin, this);

        mPin = findViewById(R.id.pin);
        mArrow = findViewById(R.id.arrow);

        if (mKeyMomentModel == null) {

        }
    }

    /**
     * Over 400 ms, the pin moves up 14 px and scales to 1.5x around its centre, both sharing the
     * bounce interpolator because the set shares it. The arrow is made visible, then fades in over
     * 100 ms after a 200 ms delay, so it appears while the pin is still rising.
     */
    public void selectPin() {
        AnimationSet set = new AnimationSet(true);
        set.setFillAfter(true);

        set.setDuration(400);
        set.setInterpolator(new CustomBounceInterpolator(0.12, 5));
        set.addAnimation(new TranslateAnimation(0, 0, 0, -14));
        set.addAnimation(new ScaleAnimation(1.0f, 1.5f, 1.0f, 1.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
        mPin.startAnimation(set);

        mArrow.setVisibility(View.VISIBLE);
        AlphaAnimation alphaAnimationIn = new AlphaAnimation(0.0f, 1.0f);
        alphaAnimationIn.setDuration(100);
        alphaAnimationIn.setStartOffset(200);
        alphaAnimationIn.setInterpolator(new LinearInterpolator());
        mArrow.startAnimation(alphaAnimationIn);
    }

    /**
     * Reverses selectPin over a slower 600 ms: the pin drops from -14 px back to 0 and shrinks
     * from 1.5x to 1x. The arrow fades out over 100 ms without fill-after, so it would return to
     * full opacity afterwards; the end listener sets it INVISIBLE instead.
     */
    public void deselectPin() {
        AnimationSet set = new AnimationSet(true);
        set.setFillAfter(true);

        set.setDuration(600);
        set.setInterpolator(new CustomBounceInterpolator(0.12, 5));
        set.addAnimation(new TranslateAnimation(0, 0, -14, 0));
        set.addAnimation(new ScaleAnimation(1.5f, 1.0f, 1.5f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
        mPin.startAnimation(set);

        AlphaAnimation alphaAnimationOut = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimationOut.setDuration(100);
        alphaAnimationOut.setInterpolator(new LinearInterpolator());
        mArrow.startAnimation(alphaAnimationOut);
        alphaAnimationOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mArrow.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Writes into the held model, so a model must have been supplied by the model constructor or
     * updateKeyMomentModel first.
     */
    public void updateTime(int timestamp) {
        mKeyMomentModel.timestamp = timestamp;
    }

    public void updateKeyMomentModel(KeyMoment_Model keyMomentModel) {
        mKeyMomentModel = keyMomentModel;
    }

}
