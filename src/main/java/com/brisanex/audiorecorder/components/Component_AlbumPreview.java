/*
 * One album row used when picking where to add a recording: it shows the title, the recording
 * count and, for a shared album owned by someone else, the owner's name and avatar. updateContent
 * fills the row in and also decides, through the public canAddRecordingToAlbum flag, whether the
 * given recording can still be added. Callers read that flag on click and may switch the row to a
 * loading state with showLoadingLayout. Dark-mode colours are set once, at inflation.
 */
package com.brisanex.audiorecorder.components;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.brisanex.audiorecorder.R;
import com.brisanex.audiorecorder.datalayer.DataHandler;
import com.brisanex.audiorecorder.models.Album_Model;
import com.squareup.picasso.Picasso;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

public class Component_AlbumPreview extends RelativeLayout {

    private ImageView mAlbumImage;
    private TextView mTitle;
    private TextView mDescription;
    private ImageView mOwnerAvatar;
    private ProgressBar mProgressBar;
    private TextView mLoadingText;

    /**
     * Starts true and is only ever cleared, by updateContent, when the album already holds the
     * recording; nothing here sets it back to true.
     */
    public boolean canAddRecordingToAlbum = true;

    /**
     * Avatar used when the owner has none or loading fails; the white icon replaces it in dark
     * mode.
     */
    private int mDefaultAccountRes = R.drawable.ic_account_circle_purple_24dp;


    public Component_AlbumPreview(Context context) {
        super(context);
        init(null);
    }

    public Component_AlbumPreview(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public Component_AlbumPreview(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(@Nullable AttributeSet attrs) {
        inflate(getContext(), R.layout.component_album_preview, this);

        mAlbumImage = findViewById(R.id.album_iv);
        mTitle = findViewById(R.id.title);
        mDescription = findViewById(R.id.description);
        mOwnerAvatar = findViewById(R.id.owner_avatar);
        mProgressBar = findViewById(R.id.loading_progressbar);
        mLoadingText = findViewById(R.id.loading_text);

        if (DataHandler.IS_DARK_MODE) {
            mTitle.setTextColor(Color.parseColor("#ffffff"));
            mDescription.setTextColor(Color.parseColor("#7f838b"));
            mDefaultAccountRes = R.drawable.ic_account_circle_white_24dp;

            mAlbumImage.setImageTintList(ColorStateList.valueOf(Color.parseColor("#ffffff")));
            mLoadingText.setTextColor(Color.parseColor("#505ebe"));
        }
    }

    /**
     * Returns the text on screen, so an album with an empty title yields the untitled placeholder
     * rather than an empty string.
     */
    public String getTitle() {
        return mTitle.getText().toString();
    }

    /**
     * The description is written up to three times, and the last write wins: first the recording
     * count, then "from owner" for a shared album owned by someone else, then the already-added
     * warning. Reordering these steps changes which text the user sees.
     */
    public void updateContent(Album_Model albumModel, String recordingId) {

        if (TextUtils.isEmpty(albumModel.title)) {
            mTitle.setText(R.string.generic_untitled_collection);
        } else {
            mTitle.setText(albumModel.title);
        }

        int numberRecordings = albumModel.albumRecordings.size();

        // 0 recordings give the zero string, 1 the singular, and any other count the formatted
        // plural, for example 7 gives generic_more_recordings with 7.
        switch (numberRecordings) {
            case 0:
                mDescription.setText(R.string.generic_zero_recording);
                break;
            case 1:
                mDescription.setText(R.string.generic_one_recording);
                break;
            default:
                mDescription.setText(getContext().getString(R.string.generic_more_recordings, albumModel.albumRecordings.size()));
                break;
        }

        if (albumModel.isSharedCollection) {
            mAlbumImage.setImageDrawable(getContext().getDrawable(R.drawable.ic_round_folder_shared_24px));

            // Assumes joinedUsers holds an entry for ownerId; without one, get returns null and
            // reading name throws.
            if (!albumModel.ownerId.equals(DataHandler.getInstance().getUserId())) {
                mDescription.setText(getContext().getString(R.string.generic_from, albumModel.joinedUsers.get(albumModel.ownerId).name));
                mOwnerAvatar.setVisibility(VISIBLE);

                if (!TextUtils.isEmpty(albumModel.joinedUsers.get(albumModel.ownerId).avatar)) {

                    Picasso.with(getContext())
                            .load(albumModel.joinedUsers.get(albumModel.ownerId).avatar)
                            .transform(new CropCircleTransformation())
                            .error(mDefaultAccountRes)
                            .into(mOwnerAvatar);
                } else {
                    mOwnerAvatar.setImageResource(mDefaultAccountRes);
                }
            }
        }

        // The album's recordings are keyed by recording id; a match greys out the row and hides
        // the owner avatar that the shared-album branch may have shown.
        if (albumModel.albumRecordings.containsKey(recordingId)) {
            canAddRecordingToAlbum = false;
            mDescription.setText(R.string.warning_sound_already_added);
            mTitle.setTextColor(Color.parseColor("#7F838B"));
            mDescription.setTextColor(Color.parseColor("#7F838B"));
            mAlbumImage.setImageTintList(ColorStateList.valueOf(Color.parseColor("#7F838B")));
            mOwnerAvatar.setVisibility(GONE);
        }
    }

    /**
     * Swaps the text for a progress indicator while the album image stays visible; there is no
     * method that restores the text.
     */
    public void showLoadingLayout() {

        mTitle.setVisibility(GONE);
        mDescription.setVisibility(GONE);
        mOwnerAvatar.setVisibility(GONE);

        mProgressBar.setVisibility(VISIBLE);
        mLoadingText.setVisibility(VISIBLE);
    }
}
