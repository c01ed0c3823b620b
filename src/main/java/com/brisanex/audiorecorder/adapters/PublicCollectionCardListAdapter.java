/*
 * Feeds a RecyclerView of public collection cards, with an optional feedback card appended after
 * the last collection. getItemCount and getItemViewType together reserve one extra position, equal
 * to the model count, for the feedback card when mShowFeedbackCard is set. Each collection card
 * shows category, optional coloured tag, title, description, cover image and a sounds and minutes
 * summary, and tapping it passes the collection's uuid to the listener. The feedback card goes
 * from a thumbs up or down choice to a text field and a send button. The chosen rating is kept in
 * mRating until sending, and analytics and a preference record each step. Both view holders apply
 * dark-mode colours when they are created.
 */
package com.brisanex.audiorecorder.adapters;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.brisanex.audiorecorder.R;
import com.brisanex.audiorecorder.components.CustomFontTextView;
import com.brisanex.audiorecorder.datalayer.AnalyticsHandler;
import com.brisanex.audiorecorder.datalayer.DataHandler;
import com.brisanex.audiorecorder.datalayer.PreferenceHandler;
import com.brisanex.audiorecorder.models.PublicCollection_Model;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class PublicCollectionCardListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private LayoutInflater mInflater;
    private OnItemClickListener mListener;
    private Activity mContext;
    private ArrayList<PublicCollection_Model> mInspirationAlbumModels;
    /**
     * When true, one extra feedback card follows the collection cards.
     */
    private boolean mShowFeedbackCard;
    private int mMargin;
    /**
     * Rating picked on the feedback card: 0 until a thumb is tapped, then -1 for down or 1 for up;
     * it is sent along with the written feedback.
     */
    private int mRating = 0;

    /**
     * View type constants returned by getItemViewType and checked in onCreateViewHolder and
     * onBindViewHolder.
     */
    private static final int TYPE_ONBOARDING = 0;
    private static final int TYPE_COLLECTION = 1;
    private static final int TYPE_FEEDBACK = 2;

    /**
     * A click listener for opening a collection card's album
     */
    public interface OnItemClickListener {
        void onOpenAlbum(String uuid);
    }

    public PublicCollectionCardListAdapter(Activity context, ArrayList<PublicCollection_Model> inspirationAlbumModels,
                                           boolean showFeedbackCard, OnItemClickListener listener) {
        mContext = context;
        mInspirationAlbumModels = inspirationAlbumModels;
        mShowFeedbackCard = showFeedbackCard;
        mListener = listener;
        mInflater = LayoutInflater.from(context);

        // Base spacing in pixels, reused for card widths and margins in every bind.
        mMargin = DataHandler.getInstance().dpToPx(12);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Any type other than feedback gets a collection card, so onBindViewHolder can cast by the
        // same test.
        if (viewType == TYPE_FEEDBACK) {
            // Inflate the view based on the viewType provided.
            View view = mInflater.inflate(R.layout.list_item_public_collection_feedback_card, viewGroup, false);
            return new FeedbackComponentViewHolder(view);
        } else {
            // Inflate the view based on the viewType provided.
            View view = mInflater.inflate(R.layout.list_item_public_collection_card, viewGroup, false);
            return new ItemViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder.getItemViewType() == TYPE_FEEDBACK) {
            final FeedbackComponentViewHolder vh = (FeedbackComponentViewHolder) holder;

            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) vh.layout.getLayoutParams();
            // Cards are the display width less six margins, so neighbouring cards peek in from the
            // side. For example, if the margin is 36 px on a 1080 px display, a card is 1080 - 216
            // = 864 px wide.
            layoutParams.width = DataHandler.getDisplayWidth() - (mMargin * 6);
            layoutParams.setMarginEnd(mMargin);

            // Thumbs down hides both thumbs, swaps in the feedback title and description, fades in
            // the feedback prompt and text field, shows the send button, and records a rating of
            // -1.
            vh.thumbsDown.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    vh.thumbsDown.hide();
                    vh.thumbsUp.hide();

                    vh.title.setText(R.string.public_collection_feedback_card_title);
                    vh.description.setText(R.string.public_collection_feedback_card_description);

                    vh.feedbackTitle.setVisibility(View.VISIBLE);
                    vh.feedbackTitle.setText(R.string.public_collection_feedback_card_feedback_title);

                    vh.feedbackEt.setVisibility(View.VISIBLE);

                    // Fades from fully transparent to opaque over 400 ms after a 100 ms delay;
                    // fill-after keeps the views opaque once the animation ends.
                    AlphaAnimation anim = new AlphaAnimation((float) 0.0, (float) 1);
                    anim.setDuration(400);
                    anim.setStartOffset(100);
                    anim.setFillAfter(true);

                    vh.feedbackTitle.startAnimation(anim);
                    vh.feedbackEt.startAnimation(anim);

                    vh.sendButton.setVisibility(View.VISIBLE);

                    mRating = -1;
                    AnalyticsHandler.getInstance().logPubCollRated(-1);
                    // Marked as provided already at the thumb tap, so the choice counts even if no
                    // text is sent.
                    PreferenceHandler.getInstance().setPublicCollectionFeedbackProvided(mContext, true);
                }
            });

            // Same flow as thumbs down, with the thank-you texts and a rating of 1.
            vh.thumbsUp.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    vh.thumbsDown.hide();
                    vh.thumbsUp.hide();

                    vh.title.setText(R.string.public_collection_feedback_card_thanks);
                    vh.description.setText(R.string.public_collection_feedback_card_appreciated);

                    vh.feedbackTitle.setVisibility(View.VISIBLE);
                    vh.feedbackTitle.setText(R.string.public_collection_feedback_card_feedback_like);

                    vh.feedbackEt.setVisibility(View.VISIBLE);

                    AlphaAnimation anim = new AlphaAnimation((float) 0.0, (float) 1);
                    anim.setDuration(400);
                    anim.setStartOffset(100);
                    anim.setFillAfter(true);

                    vh.feedbackTitle.startAnimation(anim);
                    vh.feedbackEt.startAnimation(anim);

                    vh.sendButton.setVisibility(View.VISIBLE);

                    mRating = 1;
                    AnalyticsHandler.getInstance().logPubCollRated(1);
                    PreferenceHandler.getInstance().setPublicCollectionFeedbackProvided(mContext, true);
                }
            });

            vh.feedbackEt.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // Send is enabled at full opacity only while the field holds text; an empty
                    // field disables it and halves its alpha.
                    if (TextUtils.isEmpty(charSequence)) {
                        vh.sendButton.setEnabled(false);
                        vh.sendButton.setAlpha(0.5f);
                    } else {
                        vh.sendButton.setEnabled(true);
                        vh.sendButton.setAlpha(1.0f);
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });

            // Send collapses the card to the thank-you texts, hides the prompt, field and button,
            // then logs the stored rating with the typed text.
            vh.sendButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    vh.title.setText(R.string.public_collection_feedback_card_thanks);
                    vh.description.setText(R.string.public_collection_feedback_card_appreciated);

                    // Alpha is zeroed as well, because the fill-after fade-in would otherwise keep
                    // the views opaque if they are shown again.
                    vh.feedbackTitle.setAlpha(0);
                    vh.feedbackTitle.setVisibility(View.GONE);

                    vh.feedbackEt.setAlpha(0);
                    vh.feedbackEt.setVisibility(View.GONE);

                    vh.sendButton.setVisibility(View.GONE);

                    // The field is only hidden, not cleared, so its text is still read here after
                    // it disappears.
                    AnalyticsHandler.getInstance().logPubCollFeedbackSent(mRating, vh.feedbackEt.getText().toString());
                    PreferenceHandler.getInstance().setPublicCollectionFeedbackProvided(mContext, true);
                }
            });

        } else {
            // Only reached for collection positions, which are all below the model count, so this
            // index is within the list.
            final PublicCollection_Model inspirationAlbumModel = mInspirationAlbumModels.get(position);

            final ItemViewHolder vh = (ItemViewHolder) holder;

            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) vh.cardView.getLayoutParams();
            layoutParams.width = DataHandler.getDisplayWidth() - (mMargin * 6);
            // The first card takes a full start margin and the last takes a full end margin; inner
            // sides get half each, so two halves give one full margin between cards. With the
            // feedback card shown, the last position belongs to it, so every collection card after
            // the first takes half margins on both sides and the feedback card adds the full end
            // margin.
            if (position == 0) { // First card
                layoutParams.setMarginStart(mMargin);
                layoutParams.setMarginEnd(mMargin / 2);
            } else if (position == getItemCount() - 1) { // Last card
                layoutParams.setMarginStart(mMargin / 2);
                layoutParams.setMarginEnd(mMargin);
            } else {
                layoutParams.setMarginStart(mMargin / 2);
                layoutParams.setMarginEnd(mMargin / 2);
            }

            vh.category.setText(inspirationAlbumModel.categoryTag);
            // The tag shows only when it has text, tinted with tagColor, which must then be a
            // colour string Color.parseColor accepts or it throws.
            if (!TextUtils.isEmpty(inspirationAlbumModel.tagText)) {
                vh.tag.setVisibility(View.VISIBLE);
                vh.tag.setText(inspirationAlbumModel.tagText);
                DrawableCompat.setTint(vh.tag.getBackground(), Color.parseColor(inspirationAlbumModel.tagColor));
            } else {
                vh.tag.setVisibility(View.GONE);
            }
            vh.title.setText(inspirationAlbumModel.title);
            vh.description.setText(inspirationAlbumModel.description);

            if (!TextUtils.isEmpty(inspirationAlbumModel.coverImage)) {
                Picasso.with(mContext).load(inspirationAlbumModel.coverImage).into(vh.preview_iv);
            } else {
                // Clears the cover left by whatever card this recycled view showed before.
                vh.preview_iv.setImageDrawable(null);
            }

            String sound = inspirationAlbumModel.publicCollectionRecordings.size() + " SOUNDS";
            if (inspirationAlbumModel.publicCollectionRecordings.size() <= 1) {
                sound = "1 SOUND";
            }
            String min = " MIN IN TOTAL";

            // Total length is divided by 1000 and then by 60 in integer arithmetic, so 125000
            // becomes 2 and any leftover seconds are dropped.
            vh.collectionLength.setText(sound + " \u2022 " + ((inspirationAlbumModel.totalLength / 1000) / 60) + min);

            vh.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reports only the collection's uuid; opening the album is up to the listener.
                    mListener.onOpenAlbum(inspirationAlbumModel.uuid);
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Position equal to the model count is the slot added by getItemCount; with 3 collections
        // the count is 4 and position 3 is the feedback card.
        if (mShowFeedbackCard && position == mInspirationAlbumModels.size()) {
            return TYPE_FEEDBACK;
        } else {
            return TYPE_COLLECTION;
        }
    }

    @Override
    public int getItemCount() {
        // One extra position for the feedback card when it is shown.
        if (mShowFeedbackCard) {
            return mInspirationAlbumModels.size() + 1;
        } else {
            return mInspirationAlbumModels.size();
        }
    }

    /**
     * Card views for one collection, looked up once and recoloured for dark mode when created.
     */
    protected static class ItemViewHolder extends RecyclerView.ViewHolder {
        private CardView cardView;
        private ImageView preview_iv;
        private TextView category;
        private TextView tag;
        private CustomFontTextView title;
        private CustomFontTextView description;
        private TextView collectionLength;

        private ItemViewHolder(View view) {
            super(view);
            cardView = (CardView) view.findViewById(R.id.card_view);
            preview_iv = (ImageView) view.findViewById(R.id.preview_iv);
            category = (TextView) view.findViewById(R.id.category);
            tag = (TextView) view.findViewById(R.id.tag);
            title = (CustomFontTextView) view.findViewById(R.id.title);
            description = (CustomFontTextView) view.findViewById(R.id.description);
            collectionLength = (TextView) view.findViewById(R.id.collection_length);

            // The colours depend on the global dark-mode flag and variant when the holder is
            // created, so holders made before a change keep their old colours; a variant that
            // matches none of the three names leaves the card background and length colour as in
            // the layout.
            if (DataHandler.IS_DARK_MODE) {
                category.setTextColor(Color.parseColor("#e6e6e6"));
                tag.setTextColor(Color.parseColor("#ffffff"));
                title.setTextColor(Color.parseColor("#ffffff"));
                description.setTextColor(Color.parseColor("#7f838b"));
                if (DataHandler.DARK_MODE_VARIANT.equals("darkGray")) {
                    cardView.setCardBackgroundColor(Color.parseColor("#1d1f25"));
                    collectionLength.setTextColor(Color.parseColor("#1d1f25"));
                } else if (DataHandler.DARK_MODE_VARIANT.equals("darkIndigo")) {
                    cardView.setCardBackgroundColor(Color.parseColor("#1e162d"));
                    collectionLength.setTextColor(Color.parseColor("#1e162d"));
                } else if (DataHandler.DARK_MODE_VARIANT.equals("black")) {
                    cardView.setCardBackgroundColor(Color.parseColor("#1d1f25"));
                    collectionLength.setTextColor(Color.parseColor("#1d1f25"));
                }
            }
        }
    }

    /**
     * Views of the feedback card, including the thumbs, the text prompt, the field and the send
     * button that its click handlers switch between.
     */
    protected static class FeedbackComponentViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout layout;
        private TextView title;
        private TextView description;
        private FloatingActionButton thumbsDown;
        private FloatingActionButton thumbsUp;
        private TextView feedbackTitle;
        private EditText feedbackEt;
        private Button sendButton;

        private FeedbackComponentViewHolder(View view) {
            super(view);
            layout = (RelativeLayout) view.findViewById(R.id.layout);
            title = (TextView) view.findViewById(R.id.title);
            description = (TextView) view.findViewById(R.id.description);
            thumbsDown = (FloatingActionButton) view.findViewById(R.id.thumbs_down);
            thumbsUp = (FloatingActionButton) view.findViewById(R.id.thumbs_up);
            feedbackTitle = (TextView) view.findViewById(R.id.feedback_title);
            feedbackEt = (EditText) view.findViewById(R.id.feedback_et);
            sendButton = (Button) view.findViewById(R.id.send_button);

            // Dark mode makes the title and thumb icons light and tints the thumbs' backgrounds
            // according to the variant, as in the collection card.
            if (DataHandler.IS_DARK_MODE) {
                title.setTextColor(Color.parseColor("#ffffff"));
                description.setTextColor(Color.parseColor("#7f838b"));
                thumbsUp.setImageTintList(ColorStateList.valueOf(Color.parseColor("#ffffff")));
                thumbsDown.setImageTintList(ColorStateList.valueOf(Color.parseColor("#ffffff")));
                if (DataHandler.DARK_MODE_VARIANT.equals("darkGray")) {
                    thumbsUp.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#1d1f25")));
                    thumbsDown.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#1d1f25")));
                } else if (DataHandler.DARK_MODE_VARIANT.equals("darkIndigo")) {
                    thumbsUp.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#1e162d")));
                    thumbsDown.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#1e162d")));
                } else if (DataHandler.DARK_MODE_VARIANT.equals("black")) {
                    thumbsUp.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#1d1f25")));
                    thumbsDown.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#1d1f25")));
                }
            }
        }
    }
}
