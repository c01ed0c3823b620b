/*
 * A single comment row for an activity card, showing the comment text, the author's circular
 * avatar and a short date. The constructors inflate the layout and apply dark-mode colours once;
 * updateContent then fills in a Comment_Model and may be called again to rebind. The avatar is
 * fetched asynchronously by Picasso, while the date is formatted straight away with Joda-Time.
 */
package com.brisanex.audiorecorder.components;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brisanex.audiorecorder.R;
import com.brisanex.audiorecorder.datalayer.DataHandler;
import com.brisanex.audiorecorder.models.activity_feed.Comment_Model;
import com.squareup.picasso.Picasso;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class Component_ActivityCard_Comment_Item extends RelativeLayout {

    private TextView mComment;
    private TextView mDate;
    private ImageView mAvatar;

    private DateTimeFormatter mDateTimeFormatter;
    /**
     * Fallback avatar when loading fails; init swaps it for the white icon in dark mode, before
     * any load can use it.
     */
    private int mDefaultAccountRes = R.drawable.ic_account_circle_purple_24dp;

    public Component_ActivityCard_Comment_Item(Context context) {
        super(context);
        init();
    }

    public Component_ActivityCard_Comment_Item(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Component_ActivityCard_Comment_Item(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {

        inflate(getContext(), R.layout.component_activity_card_comment_item, this);

        mAvatar = findViewById(R.id.avatar);
        mComment = findViewById(R.id.comment);
        mDate = findViewById(R.id.date);

        // Day, short month, then 12-hour time with a marker, for example "05 Mar 03:07PM"; names
        // follow the default locale.
        mDateTimeFormatter = DateTimeFormat.forPattern("dd MMM hh:mmaa");

        if (DataHandler.IS_DARK_MODE) {

            RelativeLayout layout = findViewById(R.id.layout);
            mDefaultAccountRes = R.drawable.ic_account_circle_white_24dp;

            mComment.setTextColor(Color.parseColor("#ffffff"));
            mDate.setTextColor(Color.parseColor("#7f838b"));

            if (DataHandler.DARK_MODE_VARIANT.equals("darkGray")) {
                layout.setBackgroundColor(Color.parseColor("#1d1f25"));
            } else if (DataHandler.DARK_MODE_VARIANT.equals("darkIndigo")) {
                layout.setBackgroundColor(Color.parseColor("#1e162d"));
            } else if (DataHandler.DARK_MODE_VARIANT.equals("black")) {
                layout.setBackgroundColor(Color.parseColor("#1d1f25"));
            }
        }
    }

    public void updateContent(Comment_Model model) {

        mComment.setText(model.text);

        // With no avatar URL nothing is loaded, so the ImageView keeps whatever drawable it
        // already shows, including one from an earlier bind.
        if (!TextUtils.isEmpty(model.userAvatar)) {

            Picasso.with(getContext())
                    .load(model.userAvatar)
                    .transform(new CropCircleTransformation())
                    .error(mDefaultAccountRes)
                    .into(mAvatar);
        }

        // The timestamp is turned into a Date and formatted in the default time zone; the
        // replacements then lower-case the marker, so "03:07PM" becomes "03:07pm". Markers not
        // spelled AM or PM are left as they are.
        String timestamp = new DateTime(model.timestamp.toDate()).toString(mDateTimeFormatter);
        timestamp = timestamp.replace("AM", "am");
        timestamp = timestamp.replace("PM", "pm");
        mDate.setText(timestamp);
    }
}
