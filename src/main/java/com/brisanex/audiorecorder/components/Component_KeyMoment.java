/*
 * Displays one key moment in one of three modes fixed at construction. COMPACT hides the details
 * layout and wires nothing else. DETAILED and SHARED wire an indicator tap, a note field and a
 * cancel button, and DETAILED also adds long-press handlers. Callers must set the model and a
 * listener before the user interacts, since the handlers read both without null checks. Events
 * report only the model's uuid.
 */
package com.brisanex.audiorecorder.components;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brisanex.audiorecorder.R;
import com.brisanex.audiorecorder.models.KeyMoment_Model;

public class Component_KeyMoment extends RelativeLayout {
    private RelativeLayout mKeyMomentDetailsLayout;

    private ImageButton mKeyMomentIndicator;
    private TextView mNote;
    private ImageView mCancelButton;

    private KeyMoment_Model mKeyMomentModel;

    private KeyMomentListener mListener;

    /**
     * Set once in init and never changed, so the wiring chosen there holds for the view's life.
     */
    private ComponentType mComponentType;

    /**
     * Every constructor except the (Context, ComponentType) one defaults to COMPACT; that one
     * passes no attributes.
     */
    public Component_KeyMoment(Context context) {
        super(context);
        init(null, ComponentType.COMPACT);
    }

    public Component_KeyMoment(Context context, ComponentType type) {
        super(context);
        init(null, type);
    }

    public Component_KeyMoment(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, ComponentType.COMPACT);
    }

    public Component_KeyMoment(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, ComponentType.COMPACT);
    }

    public String getKeyMomentUuid() {
        return mKeyMomentModel.uuid;
    }

    public void setListener(KeyMomentListener listener) {
        this.mListener = listener;
    }

    /**
     * Stores the model and refreshes the note text at once; in COMPACT mode only the model is
     * kept.
     */
    public void setKeyMomentModel(KeyMoment_Model keyMomentModel) {
        this.mKeyMomentModel = keyMomentModel;
        updateLayout();
    }

    private void init(AttributeSet attrs, ComponentType componentType) {
        inflate(getContext(), R.layout.component_key_moment, this);

        mKeyMomentDetailsLayout = (RelativeLayout) findViewById(R.id.key_moment_details_layout);

        mComponentType = componentType;

        // In COMPACT mode the indicator, note and cancel views stay null, which is why
        // updateLayout returns early for that mode.
        if (mComponentType == ComponentType.COMPACT) {
            mKeyMomentDetailsLayout.setVisibility(GONE);
        } else {
            mKeyMomentIndicator = (ImageButton) findViewById(R.id.key_moment_indicator);
            mKeyMomentIndicator.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("DEBUG", "KM - Key Moment clicked! " + mKeyMomentModel.timestamp + " " + mKeyMomentModel.note);
                    mListener.keyMomentClicked(mKeyMomentModel.uuid);
                }
            });

            if (mComponentType == ComponentType.DETAILED) {
                // Returning true consumes the long press, so the indicator's click listener does
                // not also fire when the finger lifts.
                mKeyMomentIndicator.setOnLongClickListener(new OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        mListener.keyMomentDetailsLongPressed(mKeyMomentModel.uuid);
                        return true;
                    }
                });
                // Returns false, unlike the indicator's handler, so this long press is left
                // unconsumed.
                mKeyMomentDetailsLayout.setOnLongClickListener(new OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        mListener.keyMomentDetailsLongPressed(mKeyMomentModel.uuid);
                        return false;
                    }
                });
            }

            mNote = (TextView) findViewById(R.id.note);

            mCancelButton = (ImageView) findViewById(R.id.hide_key_moment);
            mCancelButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideDetatils();
                }
            });
        }
    }

    /**
     * TextUtils.isEmpty is true for both null and "", so either case shows the placeholder string
     * instead of the note.
     */
    private void updateLayout() {
        if (mComponentType == ComponentType.COMPACT) {
            return;
        }

        if (TextUtils.isEmpty(mKeyMomentModel.note)) {
            mNote.setText(R.string.generic_add_own_note);
        } else {
            mNote.setText(mKeyMomentModel.note);
        }
    }

    /**
     * Unlike the GONE set for COMPACT in init, this makes the details visible in any mode.
     */
    public void showDetails() {
        mKeyMomentDetailsLayout.setVisibility(VISIBLE);
    }

    /**
     * Uses INVISIBLE, so the details keep their space in the layout while hidden.
     */
    public void hideDetatils() {
        mKeyMomentDetailsLayout.setVisibility(INVISIBLE);
    }

    /**
     * Callbacks receive the key moment's uuid, never the model itself.
     */
    public interface KeyMomentListener {
        void keyMomentClicked(String keyMomentUuid);

        void keyMomentDetailsLongPressed(String keyMomentUuid);
    }

    /**
     * Chosen per view at construction; only DETAILED adds the long-press handlers, and SHARED
     * otherwise behaves like DETAILED.
     */
    public enum ComponentType {
        COMPACT,
        DETAILED,
        SHARED
    }
}
