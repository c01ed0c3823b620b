/*
 * Shows a shared recording's comment feed, its like avatars and a box for posting a new comment,
 * as one inflated panel. setSharedRecordingModel stores the model and refreshes the likes row, but
 * the comment list is only built once updateContent has created the adapter; after that, every
 * send or model change rebuilds the list through updateAdapter. The sorted list in
 * mSortedActivityFeedItemModels is shared with the adapter and with the scroll calls, which use
 * its size to reach the newest item. The keyboard-related listeners are kept in fields so the host
 * can attach and detach them as a pair, and the host must set the ActivityFeedListener before the
 * cancel button can be tapped.
 */
package com.brisanex.audiorecorder.components;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brisanex.audiorecorder.R;
import com.brisanex.audiorecorder.adapters.SharedRecordingActivityFeedListAdapter;
import com.brisanex.audiorecorder.datalayer.AnalyticsHandler;
import com.brisanex.audiorecorder.datalayer.DataHandler;
import com.brisanex.audiorecorder.datalayer.SharedRecordingHandler;
import com.brisanex.audiorecorder.helpers.CropCircleTransformationWithBorder;
import com.brisanex.audiorecorder.models.SharedRecording_Model;
import com.brisanex.audiorecorder.models.activity_feed.ActivityFeedItem_Model;
import com.brisanex.audiorecorder.models.activity_feed.Comment_Model;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

public class Component_SharedRecordingActivityFeed extends RelativeLayout {

    /**
     * Callback to the host; hideActivityFeed is invoked from the cancel button after the soft
     * keyboard has been dismissed.
     */
    public interface ActivityFeedListener {
        void hideActivityFeed();
    }

    private Context mContext;
    private TextView mActionbarTitle;
    private RelativeLayout mLikeAvatarsLayout;
    private TextView mLikeCount;
    private ImageView mUserAvatar;
    private Button mSendButton;
    private RecyclerView mRecyclerView;
    private SharedRecordingActivityFeedListAdapter mAdapter;

    private EditText mCommentText;

    /**
     * Rebuilt on every call to generateSortedActivityFeedModelsList; the same instance is handed
     * to the adapter, and its last index is where the feed scrolls to show the newest comment.
     */
    private ArrayList<ActivityFeedItem_Model> mSortedActivityFeedItemModels;

    // property fields
    private SharedRecording_Model mSharedRecordingModel;

    // listener
    private Component_SharedRecordingActivityFeed.ActivityFeedListener mActivityFeedListener;

    public void setActivityFeedListener(Component_SharedRecordingActivityFeed.ActivityFeedListener activityFeedListener) {
        mActivityFeedListener = activityFeedListener;
    }

    // listeners
    private TextWatcher mTextWatcher;
    private OnFocusChangeListener mFocusChangeListener;
    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener;

    public Component_SharedRecordingActivityFeed(Context context) {
        super(context);

        init(context, null);
    }

    public Component_SharedRecordingActivityFeed(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);
    }

    public Component_SharedRecordingActivityFeed(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context, attrs);
    }

    /**
     * Needs init to have run, since updateAdapter always redraws the like avatars; the comment
     * list is refreshed only if updateContent has already created the adapter.
     */
    public void setSharedRecordingModel(SharedRecording_Model sharedRecordingModel) {
        mSharedRecordingModel = sharedRecordingModel;
        updateAdapter();
    }

    /**
     * The context argument is kept for string, Picasso and system-service lookups, while the
     * layout itself is inflated with the view's own getContext().
     */
    private void init(Context context, AttributeSet attrs) {
        inflate(getContext(), R.layout.component_shared_recording_activity_feed, this);
        mContext = context;

        final ImageView mCancelButton = findViewById(R.id.cancel_iv);
        mCancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The keyboard is hidden using the cancel button's window token first, so it does
                // not stay open over whatever the host shows after the feed is hidden.
                final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mCancelButton.getWindowToken(), 0);
                // hide the activity feed
                mActivityFeedListener.hideActivityFeed();
            }
        });

        // views
        //-------------------------------
        mActionbarTitle = findViewById(R.id.actionbar_title);
        mLikeAvatarsLayout = findViewById(R.id.like_avatars_layout);
        mLikeCount = findViewById(R.id.like_count);
        mUserAvatar = findViewById(R.id.user_avatar);
        mSendButton = findViewById(R.id.send_button);
        // mCommentText is looked up only after this listener is set; the handler reads the field
        // at click time, by which point init has assigned it.
        mSendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // analytics event tracking
                AnalyticsHandler.getInstance().logRecordingCommented(mSharedRecordingModel.uuid, mCommentText.getText().toString());
                addComment(mCommentText.getText().toString());
                // Clearing the box fires the text watcher with an empty string, which hides the
                // send button again while the listeners are attached.
                mCommentText.setText("");
                // Rebuilds the list so it includes the comment just put into the model, then
                // scrolls to it as the last item.
                updateAdapter();
            }
        });

        mCommentText = findViewById(R.id.add_comment);

        mRecyclerView = findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        mRecyclerView.setLayoutManager(layoutManager);
        //-------------------------------

        // toggle send button
        mTextWatcher = new TextWatcher() {
            public void afterTextChanged(Editable s) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            // The send button is visible only while the box holds at least one character, e.g.
            // typing "a" shows it and deleting that character hides it.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() == 0) {
                    mSendButton.setVisibility(GONE);
                } else {
                    mSendButton.setVisibility(VISIBLE);
                }
            }
        };

        // scroll to bottom if the keyboard appears
        mFocusChangeListener = new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    // Runs when the comment box gains focus, which the layout listener below
                    // triggers once the keyboard opens, so the newest comment stays in view above
                    // the keyboard.
                    mRecyclerView.scrollToPosition(mSortedActivityFeedItemModels.size()-1);
                }
            }
        };

        mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Called on every global layout pass, so focus follows the keyboard: opening it
                // focuses the box, which fires the scroll-to-bottom focus listener, and closing it
                // clears focus.
                boolean showing = keyboardShown(mCommentText.getRootView());
                // keyboard state is captured with boolean showing
                if (showing) {
                    // keyboard now visible
                    mCommentText.requestFocus();
                } else {
                    // keyboard not visible anymore
                    mCommentText.clearFocus();
                }
            }
        };

        // dark mode
        if (DataHandler.IS_DARK_MODE) {
            // In dark mode the cancel icon, title and comment text are always turned white; the
            // backgrounds change only for the three known variants, and any other variant keeps
            // the layout's defaults.
            RelativeLayout mLayout = (RelativeLayout) findViewById(R.id.layout);
            RelativeLayout mActivityOverviewLayout = (RelativeLayout) findViewById(R.id.activity_overview_layout);
            mCancelButton.setImageTintList(ColorStateList.valueOf(Color.parseColor("#ffffff")));
            mActionbarTitle.setTextColor(Color.parseColor("#ffffff"));
            mCommentText.setTextColor(Color.parseColor("#ffffff"));

            if(DataHandler.DARK_MODE_VARIANT.equals("darkGray")) {
                mLayout.setBackgroundColor(Color.parseColor("#16191e"));
                mActivityOverviewLayout.setBackground(getContext().getDrawable(R.drawable.bottom_navbar_bg_dark));
            } else if(DataHandler.DARK_MODE_VARIANT.equals("darkIndigo")) {
                mLayout.setBackgroundColor(Color.parseColor("#0a0018"));
                mActivityOverviewLayout.setBackground(getContext().getDrawable(R.drawable.bottom_navbar_bg_dark_indigo));
            } else if(DataHandler.DARK_MODE_VARIANT.equals("black")) {
                mLayout.setBackgroundColor(Color.parseColor("#000000"));
                mActivityOverviewLayout.setBackground(getContext().getDrawable(R.drawable.bottom_navbar_bg_black));
            }
        }

    }

    /**
     * Counterpart of addCommentTextListeners; the two should be called in pairs, because adding
     * twice registers the text watcher and layout listener twice and doubles their callbacks.
     */
    public void removeCommentTextListeners() {
        mCommentText.removeTextChangedListener(mTextWatcher);
        mCommentText.setOnFocusChangeListener(null);
        mCommentText.getViewTreeObserver().removeOnGlobalLayoutListener(mGlobalLayoutListener);
    }

    public void addCommentTextListeners() {
        mCommentText.addTextChangedListener(mTextWatcher);
        mCommentText.setOnFocusChangeListener(mFocusChangeListener);
        mCommentText.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);
    }

    /**
     * Treats the keyboard as shown when the visible window frame ends more than 100 dp above the
     * root view's bottom. Example: at density 2.75 the threshold is 275 px; a root bottom of 2000
     * and frame bottom of 1200 give 800, so true, while a small gap such as a navigation bar stays
     * below it.
     */
    private boolean keyboardShown(View rootView) {
        final int softKeyboardHeight = 100;
        Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);
        DisplayMetrics dm = rootView.getResources().getDisplayMetrics();
        int heightDiff = rootView.getBottom() - r.bottom;
        return heightDiff > softKeyboardHeight * dm.density;
    }

    /**
     * Requires the model to be set first; each call builds a new adapter from a freshly sorted
     * list, which is what enables updateAdapter to refresh it later.
     */
    public void updateContent() {
        mActionbarTitle.setText(mSharedRecordingModel.title);
        // user avatar
        if (!TextUtils.isEmpty(DataHandler.getInstance().getUserModel().photoUrl)) {
            Picasso.with(mContext)
                    .load(DataHandler.getInstance().getUserModel().photoUrl)
                    .transform(new CropCircleTransformation())
                    .error(R.drawable.ic_account_circle_purple_24dp)
                    .into(mUserAvatar);
        }

        generateLikeInfo();

        mAdapter = new SharedRecordingActivityFeedListAdapter(mContext, generateSortedActivityFeedModelsList(), mSharedRecordingModel.shareLink);
        mRecyclerView.setAdapter(mAdapter);
        // The list is built only from comments, so a non-empty comments map means the last index
        // is valid.
        if (mSharedRecordingModel.comments.size() > 0) {
            mRecyclerView.scrollToPosition(mSortedActivityFeedItemModels.size() - 1);
        }
    }

    /**
     * Clears and rebuilds the likes row: up to four avatars, each 16 dp and shifted 10 dp further
     * right so they overlap, then a fifth circle with a "+N" count. Example: 7 likes give avatars
     * at 0, 10, 20 and 30 dp and a circle at 40 dp reading "+3".
     */
    private void generateLikeInfo() {
        mLikeAvatarsLayout.removeAllViews();
        if (mSharedRecordingModel.likes.size() > 0) {
            mLikeCount.setVisibility(VISIBLE);
            if (mSharedRecordingModel.likes.size() == 1) {
                mLikeCount.setText(mContext.getString(R.string.generic_one_like));
            } else {
                mLikeCount.setText(mContext.getString(R.string.generic_more_like, mSharedRecordingModel.likes.size()));
            }

            // Avatars follow the key set's iteration order, so which four likers appear depends on
            // the map holding the likes.
            Set<String> userIds = mSharedRecordingModel.likes.keySet();
            int i = 0;
            for (String id : userIds) {
                // Reached only with five or more likes; the loop stops here, so at most five
                // children are added.
                if (i >= 4) {
                    // display number of extra likes
                    ImageView extra = new ImageView(mContext);
                    RelativeLayout.LayoutParams extraImageParams = new LayoutParams(DataHandler.getInstance().dpToPx(16), DataHandler.getInstance().dpToPx(16));
                    extraImageParams.setMarginStart(DataHandler.getInstance().dpToPx(i*10));
                    extra.setLayoutParams(extraImageParams);
                    extra.setImageResource(R.drawable.shape_circle_with_stroke);
                    mLikeAvatarsLayout.addView(extra);

                    CustomFontTextView extraText = new CustomFontTextView(mContext);
                    // More than 10 extra likes (15 or more in total) give a two-digit count, so
                    // the smaller 7 sp size is used to fit it in the 16 dp circle.
                    if (userIds.size()-4 > 10) {
                        extraText.setTextSize(7);
                    } else {
                        extraText.setTextSize(9);
                    }
                    extraText.changeTypeFace(mContext.getString(R.string.font_googlesans_medium));
                    extraText.setTextColor(Color.parseColor("#ffffff"));
                    extraText.setText("+"+(userIds.size()-4));
                    extraText.setGravity(Gravity.CENTER);
                    // The count reuses the circle's layout params so it sits exactly on top of it,
                    // and it is added after the circle so it is drawn above it.
                    extraText.setLayoutParams(extraImageParams);
                    mLikeAvatarsLayout.addView(extraText);

                    break;
                }
                ImageView imageView = new ImageView(mContext);
                RelativeLayout.LayoutParams imageParams = new LayoutParams(DataHandler.getInstance().dpToPx(16), DataHandler.getInstance().dpToPx(16));
                imageParams.setMarginStart(DataHandler.getInstance().dpToPx(i*10));
                imageView.setLayoutParams(imageParams);
                // Likers without an avatar URL get the default account icon directly; those with
                // one get a bordered circle crop, falling back to the same icon on error.
                if (!TextUtils.isEmpty(mSharedRecordingModel.likes.get(id).userAvatar)) {
                    Picasso.with(mContext)
                            .load(mSharedRecordingModel.likes.get(id).userAvatar)
                            .transform(new CropCircleTransformationWithBorder())
                            .error(R.drawable.ic_account_circle_purple_24dp)
                            .into(imageView);
                } else {
                    imageView.setImageResource(R.drawable.ic_account_circle_purple_24dp);
                }
                mLikeAvatarsLayout.addView(imageView);
                i++;
            }
        } else {
            mLikeCount.setVisibility(GONE);
        }
    }

    /**
     * Converts every comment in the model into a type 2 feed item with a relative date string,
     * then sorts them oldest first so the newest comment is the last index, the one the scroll
     * calls target.
     */
    private ArrayList<ActivityFeedItem_Model> generateSortedActivityFeedModelsList() {
        mSortedActivityFeedItemModels = new ArrayList<>();

        for (Comment_Model comment: mSharedRecordingModel.comments.values()) {
            // The relative date is measured against the time of this rebuild, so strings like "5
            // minutes ago" only change when the list is regenerated.
            Date now = new Date();
            long diffInMillies = now.getTime() - comment.timestamp.toDate().getTime();

            ActivityFeedItem_Model tempItem = new ActivityFeedItem_Model();
            tempItem.uuid = comment.uuid;
            tempItem.timestamp = comment.timestamp;
            tempItem.userAvatar = comment.userAvatar;
            tempItem.userName = comment.userName;
            tempItem.userId = comment.userId;
            // comment item type
            tempItem.type = 2;
            tempItem.content = comment.text;
            tempItem.date = generateDateString(diffInMillies);

            mSortedActivityFeedItemModels.add(tempItem);
        }

        // Ascending by the comment timestamp's own ordering; items with equal timestamps keep
        // their insertion order because the sort is stable.
        Collections.sort(mSortedActivityFeedItemModels, new Comparator<ActivityFeedItem_Model>() {
            @Override
            public int compare(ActivityFeedItem_Model item1, ActivityFeedItem_Model item2) {
                return item1.timestamp.compareTo(item2.timestamp);
            }
        });

        // drop consecutive type 1 items with the same content
        String previousTitle = "";
        Iterator<ActivityFeedItem_Model> itr = mSortedActivityFeedItemModels.iterator();
        while(itr.hasNext()) {
            ActivityFeedItem_Model item = itr.next();
            if(item.type == 1) {
                if (previousTitle.equals(item.content)) {
                    itr.remove();
                } else {
                    previousTitle = item.content;
                }
            }
        }

        return mSortedActivityFeedItemModels;
    }

    /**
     * Picks a coarse relative label by whole minutes, with integer division truncating at every
     * step. Examples: 59 999 ms is 0 minutes, "less than a minute ago"; 150 minutes is "2 hours
     * ago"; 1440 to 2879 minutes is "yesterday"; 3000 minutes is "2 days ago"; 10080 or more is
     * "more than a week ago". A timestamp ahead of the device clock gives a negative value and
     * lands in the first case.
     */
    private String generateDateString(long diffInMillies) {
        // convert millies to minutes
        long minutes = diffInMillies / 1000 / 60;
        if (minutes < 1) {
            return "less than a minute ago";
        } else if (minutes < 60) {
            int numberOfMinutes = (int) Math.floor(minutes);
            if (numberOfMinutes == 1) {
                return "1 minute ago";
            } else {
                return numberOfMinutes + " minutes ago";
            }

        } else if (minutes < 1440) {
            // convert minutes to hours, max 24 hours
            int numberOfHours = (int) Math.floor(minutes / 60);
            if (numberOfHours == 1) {
                return "1 hour ago";
            } else {
                return numberOfHours + " hours ago";
            }
        } else if (minutes < 10080) {
            // convert minutes to days, max 7 days
            int numberOfDays = (int) Math.floor(minutes / 1440);
            if (numberOfDays == 1) {
                return "yesterday";
            } else {
                return numberOfDays + " days ago";
            }
        } else {
            return "more than a week ago";
        }
    }

    /**
     * The handler creates the comment and returns it with its uuid; it is then put into the local
     * comments map under that uuid so the next list rebuild includes it.
     */
    private void addComment(String message) {
        Comment_Model comment = SharedRecordingHandler.getInstance().addComment(mSharedRecordingModel, message);
        mSharedRecordingModel.comments.put(comment.uuid, comment);
    }

    /**
     * The likes row is always refreshed, but the comment list only once updateContent has created
     * the adapter; before that, mAdapter is null and the list step is skipped.
     */
    private void updateAdapter() {
        generateLikeInfo();
        if (mAdapter != null) {
            mAdapter.updateItems(generateSortedActivityFeedModelsList());
            mAdapter.notifyDataSetChanged();
            if (mSharedRecordingModel.comments.size() > 0) {
                mRecyclerView.scrollToPosition(mSortedActivityFeedItemModels.size() - 1);
            }
        }
    }
}
