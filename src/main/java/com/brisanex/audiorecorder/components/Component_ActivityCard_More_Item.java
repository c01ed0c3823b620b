/*
 * A footer row for an activity card that tells how many older comments are not shown. Each
 * constructor inflates the layout and applies dark-mode colours once, and updateContent sets the
 * count text.
 */
package com.brisanex.audiorecorder.components;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brisanex.audiorecorder.R;
import com.brisanex.audiorecorder.datalayer.DataHandler;

public class Component_ActivityCard_More_Item extends RelativeLayout {

    private TextView mMore;

    public Component_ActivityCard_More_Item(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public Component_ActivityCard_More_Item(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Component_ActivityCard_More_Item(Context context) {
        super(context);
        init();
    }

    private void init() {

        inflate(getContext(), R.layout.component_activity_card_more_item, this);

        mMore = findViewById(R.id.more);

        // darkGray and black share one background; any other variant keeps the layout's own
        // colour.
        if (DataHandler.IS_DARK_MODE) {

            RelativeLayout layout = findViewById(R.id.layout);

            mMore.setTextColor(Color.parseColor("#ffffff"));

            if (DataHandler.DARK_MODE_VARIANT.equals("darkGray")) {
                layout.setBackgroundColor(Color.parseColor("#1d1f25"));
            } else if (DataHandler.DARK_MODE_VARIANT.equals("darkIndigo")) {
                layout.setBackgroundColor(Color.parseColor("#1e162d"));
            } else if (DataHandler.DARK_MODE_VARIANT.equals("black")) {
                layout.setBackgroundColor(Color.parseColor("#1d1f25"));
            }

        }
    }

    /**
     * The label is built in code rather than from a string resource, so 4 gives "+4 older
     * comments" in every locale.
     */
    public void updateContent(int numberComments) {

        mMore.setText("+" + numberComments + " older comments");
    }
}
