/*
 * Shows the comments of one album, found by the "albumId" intent extra in DataHandler's album map,
 * lets the user post new ones and keeps the list current. onCreate builds the list from
 * AlbumHandler's sorted comments, wires the back, send and comment-field listeners, can open the
 * keyboard, and applies dark-mode colours. Several registrations are paired across the lifecycle:
 * EventBus (onStart/onStop), the comment-field listeners and AlbumHandler's comment snapshot
 * listener (onResume/onStop), and DataHandler.activeAlbumCommentsPage, set on entry and reset to
 * "" in onStop. Posting a comment and receiving an Event_CollectionCommentsUpdated for this album
 * both end the same way: the sorted comments are reloaded into the adapter and the list scrolls to
 * the last entry.
 */
package com.brisanex.audiorecorder.activities;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brisanex.audiorecorder.R;
import com.brisanex.audiorecorder.adapters.CommentsListAdapter;
import com.brisanex.audiorecorder.datalayer.AlbumHandler;
import com.brisanex.audiorecorder.datalayer.AnalyticsHandler;
import com.brisanex.audiorecorder.datalayer.DataHandler;
import com.brisanex.audiorecorder.events.Event_CollectionCommentsUpdated;
import com.brisanex.audiorecorder.models.Album_Model;
import com.brisanex.audiorecorder.models.activity_feed.Comment_Model;
import com.google.android.material.appbar.AppBarLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class CollectionCommentsActivity extends AppCompatActivity {

    /**
     * Stays null when onCreate returns early for an unknown album, which is why updateAdapter and
     * the event handler check it before use.
     */
    private CommentsListAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private Album_Model mAlbumModel;
    private EditText mCommentText;
    private Button mSendButton;

    /**
     * The text watcher and the focus and layout listeners are kept in fields so
     * removeCommentTextListeners can detach the very instances that were attached.
     */
    private TextWatcher mTextWatcher;
    private View.OnFocusChangeListener mFocusChangeListener;
    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collection_comments);

        // ADJUST_RESIZE shrinks the window while the keyboard is open, and keyboardShown detects
        // the keyboard from exactly that shrinkage.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        final ImageView back = findViewById(R.id.back_iv);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any error while hiding the keyboard is swallowed, so finish() always runs.
                try {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(back.getWindowToken(), 0);
                }
                catch (Exception ignored){

                }
                finish();
            }
        });

        String albumId = getIntent().getStringExtra("albumId");
        boolean openKeyboard = getIntent().getBooleanExtra("addComment", false);

        // If the extra is missing or the album is not cached, onCreate stops here, leaving the
        // list, listeners and theming unset.
        mAlbumModel = DataHandler.getInstance().getAlbumModels().get(albumId);
        if(mAlbumModel == null)
            return;
        AnalyticsHandler.getInstance().logAlbumCommentsOpened(mAlbumModel.uuid, mAlbumModel.ownerId,
                mAlbumModel.isSharedCollection, mAlbumModel.albumRecordings.size(),  mAlbumModel.commentCount, mAlbumModel.joinedUsers.size());

        DataHandler.getInstance().activeAlbumCommentsPage = mAlbumModel.uuid;

        ImageView avatar = findViewById(R.id.user_avatar);
        // The avatar is loaded only when the user has a photo URL; otherwise the layout's own
        // image stays. Picasso crops it to a circle and shows the error drawable if loading fails.
        if(!TextUtils.isEmpty(DataHandler.getInstance().getUserModel().photoUrl)) {
            Picasso.with(CollectionCommentsActivity.this)
                    .load(DataHandler.getInstance().getUserModel().photoUrl)
                    .transform(new CropCircleTransformation())
                    .error(R.drawable.ic_account_circle_purple_24dp)
                    .into(avatar);
        }

        mCommentText = findViewById(R.id.add_comment);
        mSendButton = findViewById(R.id.send_button);
        // Clearing the field after posting also hides the send button again through the text
        // watcher, and updateAdapter then reloads the list, which now includes the comment.
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addComment(mCommentText.getText().toString());
                mCommentText.setText("");
                updateAdapter();
            }
        });

        mRecyclerView = findViewById(R.id.recycler_view);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        mTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The send button is shown only while the field holds text and is GONE once it is
                // emptied.
                if (s.length() == 0)
                    mSendButton.setVisibility(View.GONE);
                else
                    mSendButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };

        mFocusChangeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Log.d("DEBUG", "============= " + v + " " + hasFocus);
                if (hasFocus) {
                    // Focusing the field scrolls to index size - 1; with 5 comments that is
                    // position 4, the newest comment.
                    mRecyclerView.scrollToPosition(mAlbumModel.comments.size() - 1);
                }
            }
        };

        // Runs on every layout pass and keeps the field's focus in step with the keyboard. Opening
        // the keyboard focuses the field, which in turn scrolls the list through the focus
        // listener. Closing it clears focus.
        mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override public void onGlobalLayout() {
                if (keyboardShown(mCommentText.getRootView())){
                    mCommentText.requestFocus();
                }
                else {
                    mCommentText.clearFocus();
                }
            }
        };

        // Has to come after the three listener fields are assigned, because it attaches those
        // fields.
        addCommentTextListeners();


        ArrayList<Comment_Model> comments = AlbumHandler.getInstance().getSortedComments(mAlbumModel.uuid, false);

        mAdapter = new CommentsListAdapter(this, comments );
        mRecyclerView.setAdapter(mAdapter);

        // The scroll index comes from the album's comment map, so it relies on the sorted list
        // having the same number of entries.
        if(mAlbumModel.comments.size()>0) {
            //Scroll down to focus the latest comment
            mRecyclerView.scrollToPosition(mAlbumModel.comments.size() - 1);
        }

        // With the "addComment" extra the page opens ready to type: the field takes focus and the
        // keyboard is forced up.
        if(openKeyboard) {
            mCommentText.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
        }

        if(DataHandler.IS_DARK_MODE){
            CoordinatorLayout containerLayout = findViewById(R.id.container);

            int flags = getWindow().getDecorView().getSystemUiVisibility(); // get current flag
            flags ^= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;                  // use XOR here for remove LIGHT_STATUS_BAR from flags
            getWindow().getDecorView().setSystemUiVisibility(flags);

            back.setImageTintList(ColorStateList.valueOf(Color.parseColor("#ffffff")));

            AppBarLayout appBar = findViewById(R.id.appbar);
            TextView title = findViewById(R.id.title);
            title.setTextColor(Color.parseColor("#ffffff"));

            RelativeLayout bottomLayout = findViewById(R.id.activity_overview_layout);

            EditText mCommentText = findViewById(R.id.add_comment);
            mCommentText.setTextColor(Color.parseColor("#ffffff"));

            // Each known variant puts one colour on the container, status bar and app bar, plus a
            // matching bottom-bar drawable. Any other variant keeps only the white text and the
            // status-bar flag change above.
            if(DataHandler.DARK_MODE_VARIANT.equals("darkGray")) {
                containerLayout.setBackgroundColor(Color.parseColor("#16191e"));
                getWindow().setStatusBarColor(Color.parseColor("#16191e"));
                appBar.setBackgroundColor(Color.parseColor("#16191e"));
                bottomLayout.setBackground(getDrawable(R.drawable.bottom_navbar_bg_dark));

            }
            else if(DataHandler.DARK_MODE_VARIANT.equals("darkIndigo")) {
                containerLayout.setBackgroundColor(Color.parseColor("#0a0018"));
                getWindow().setStatusBarColor(Color.parseColor("#0a0018"));
                appBar.setBackgroundColor(Color.parseColor("#0a0018"));
                bottomLayout.setBackground(getDrawable(R.drawable.bottom_navbar_bg_dark_indigo));
            }
            else if(DataHandler.DARK_MODE_VARIANT.equals("black")) {
                containerLayout.setBackgroundColor(Color.parseColor("#000000"));
                getWindow().setStatusBarColor(Color.parseColor("#000000"));
                appBar.setBackgroundColor(Color.parseColor("#000000"));
                bottomLayout.setBackground(getDrawable(R.drawable.bottom_navbar_bg_black));
            }
        }
    }

    /**
     * The null guard covers onStop after an early return from onCreate, when the field was never
     * looked up.
     */
    private void removeCommentTextListeners(){
        if(mCommentText == null)
            return;
        mCommentText.removeTextChangedListener(mTextWatcher);
        mCommentText.setOnFocusChangeListener(null);
        mCommentText.getViewTreeObserver().removeOnGlobalLayoutListener(mGlobalLayoutListener);
    }

    private void addCommentTextListeners(){
        // Removing first keeps the onCreate-then-onResume sequence from adding the text watcher
        // twice, since text watchers accumulate while the focus listener is simply replaced.
        removeCommentTextListeners();
        mCommentText.addTextChangedListener(mTextWatcher);
        mCommentText.setOnFocusChangeListener(mFocusChangeListener);
        mCommentText.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);
    }

    /**
     * Treats a gap of more than 100 dp between the root view's bottom and the visible frame's
     * bottom as an open keyboard. Example: at density 3.0 the threshold is 300 px; with a root
     * bottom of 2200 and a visible bottom of 1400 the gap is 800, so it returns true.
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
     * AlbumHandler creates the comment. The local album maps are also updated here so the count
     * and the sorted list include it at once, before updateAlbumLocalState is called. A repeated
     * uuid overwrites the existing entry.
     */
    private void addComment(String text){
        Comment_Model model = AlbumHandler.getInstance().addComment(mAlbumModel, text);

        mAlbumModel.comments.put(model.uuid, model);
        mAlbumModel.latestComments.put(model.uuid, model);
        // The count is recomputed from the map size rather than incremented, so it stays equal to
        // the number of comments held locally.
        mAlbumModel.commentCount = mAlbumModel.comments.size();

        DataHandler.getInstance().updateAlbumLocalState(mAlbumModel.uuid);
    }

    private void updateAdapter(){
        if(mAdapter != null) {
            // The whole list is replaced and redrawn with notifyDataSetChanged rather than
            // inserting a single item.
            mAdapter.updateItems(AlbumHandler.getInstance().getSortedComments(mAlbumModel.uuid, false));
            mAdapter.notifyDataSetChanged();
            if (mAlbumModel.comments.size() > 0) {
                //Scroll down to focus the latest comment
                mRecyclerView.scrollToPosition(mAlbumModel.comments.size() - 1);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events are received only between onStart and onStop, the period when the page is
        // visible.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Exceptions are recorded with Crashlytics instead of being thrown; when onCreate found no
        // album, reading mAlbumModel.uuid throws and ends up here.
        try {
            DataHandler.getInstance().activeAlbumCommentsPage = mAlbumModel.uuid;
            addCommentTextListeners();
            AlbumHandler.getInstance().addCollectionCommentSnapshotListener(mAlbumModel.uuid);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    protected void onStop() {
        // Undoes onStart and onResume: unregisters from the bus, detaches the field listeners,
        // drops the snapshot listener and clears the open-page marker.
        EventBus.getDefault().unregister(this);
        super.onStop();
        removeCommentTextListeners();
        AlbumHandler.getInstance().removeCollectionCommentSnapshotListener();
        DataHandler.getInstance().activeAlbumCommentsPage = "";
    }

    @Subscribe
    public void onCollectionsUpdated(Event_CollectionCommentsUpdated event){
        // Events for other albums are ignored, and album ids are compared without regard to case.
        if(!event.getAlbumId().equalsIgnoreCase(mAlbumModel.uuid))
            return;

        // The adapter and RecyclerView are touched only on the UI thread, whichever thread posted
        // the event.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(mAdapter != null) {
                    mAdapter.updateItems(AlbumHandler.getInstance().getSortedComments(mAlbumModel.uuid, false));
                    mAdapter.notifyDataSetChanged();
                    if (mAlbumModel.comments.size() > 0 && mRecyclerView != null) {
                        //Scroll down to focus the latest comment
                        mRecyclerView.scrollToPosition(mAlbumModel.comments.size() - 1);
                    }
                }
            }
        });
    }
}
