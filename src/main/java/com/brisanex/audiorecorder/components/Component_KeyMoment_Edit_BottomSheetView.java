/*
 * A bottom-sheet view with two tappable rows, add note and delete, that do nothing themselves but
 * pass the key moment's UUID to a listener. The host sets the UUID and the listener, and each tap
 * calls the matching listener method with that UUID.
 */
package com.brisanex.audiorecorder.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.brisanex.audiorecorder.R;

public class Component_KeyMoment_Edit_BottomSheetView extends LinearLayout {

    private Context mContext;

    private LinearLayout mAddNote;
    private LinearLayout mDeleteKeyMoment;

    private String mKeyMomentUuid;

    private KeyMomentBottomSheetListener mListener;

    public interface KeyMomentBottomSheetListener {
        void showAddKeyMomentNoteDialog(String keyMomentUuid);
        void showDeleteKeyMomentDialog(String keyMomentUuid);
    }

    /**
     * Both rows call this listener without a null check, so set it before the sheet can be tapped.
     */
    public void setListener(KeyMomentBottomSheetListener listener) {
        mListener = listener;
    }

    public void setKeyMomentUuid(String uuid) {
        mKeyMomentUuid = uuid;
    }

    public Component_KeyMoment_Edit_BottomSheetView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;

        init(attrs);
    }

    public Component_KeyMoment_Edit_BottomSheetView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        init(attrs);
    }

    public Component_KeyMoment_Edit_BottomSheetView(Context context) {
        super(context);
        mContext = context;

        init(null);
    }

    /**
     * All three constructors end here, and attrs is never read. Inflating with this as the root
     * attaches the layout's children directly, so findViewById below finds them.
     */
    private void init(AttributeSet attrs) {
        inflate(getContext(), R.layout.component_key_moment_edit_bottom_sheet, this);

        mAddNote = (LinearLayout) findViewById(R.id.add_note);
        mAddNote.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The UUID is read when the tap happens, so a later setKeyMomentUuid changes what
                // is sent without rebinding, and it is null until first set.
                mListener.showAddKeyMomentNoteDialog(mKeyMomentUuid);
            }
        });

        mDeleteKeyMoment = (LinearLayout) findViewById(R.id.delete_key_moment);
        mDeleteKeyMoment.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.showDeleteKeyMomentDialog(mKeyMomentUuid);
            }
        });
    }
}
