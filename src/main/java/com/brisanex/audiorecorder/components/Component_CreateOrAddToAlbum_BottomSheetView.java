/*
 * A bottom-sheet view offering either to create a new album for a recording or to add it to one of
 * the user's existing albums. On construction it inflates its layout, builds one
 * Component_AlbumPreview per album from DataHandler, sorted by title, and applies dark-mode
 * colours. Taps are passed to a CreateOrAddToAlbumBottomSheetListener that the caller must set
 * with setListener before the user can tap. The recording id is read when previews are built and
 * again on each click, so it has to be known at construction for the already-added check to work.
 */
package com.brisanex.audiorecorder.components;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brisanex.audiorecorder.R;
import com.brisanex.audiorecorder.datalayer.DataHandler;
import com.brisanex.audiorecorder.models.Album_Model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Component_CreateOrAddToAlbum_BottomSheetView extends LinearLayout {

    /**
     * Called directly from the click handlers, so a tap before setListener throws.
     */
    private CreateOrAddToAlbumBottomSheetListener mListener;
    private Context mContext;

    /**
     * Only the recordingId constructor sets this before init; the other constructors leave it null
     * while the previews are built, so every preview then counts as addable. A later
     * setRecordingId changes the ids sent on click but does not rebuild the previews.
     */
    private String mRecordingId;


    public interface CreateOrAddToAlbumBottomSheetListener {
        void createNewAlbum(String recordingId);
        void addToAlbum(String albumId, String recordingId);
    }

    public Component_CreateOrAddToAlbum_BottomSheetView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        init(attrs);
    }

    public Component_CreateOrAddToAlbum_BottomSheetView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init(attrs);
    }

    public Component_CreateOrAddToAlbum_BottomSheetView(Context context) {
        super(context);
        mContext = context;
        init(null);
    }

    public Component_CreateOrAddToAlbum_BottomSheetView(Context context, String recordingId) {
        super(context);
        mContext = context;
        mRecordingId = recordingId;
        init(null);
    }

    public void setListener(CreateOrAddToAlbumBottomSheetListener listener) {
        mListener = listener;
    }

    public void setRecordingId(String recordingId) { mRecordingId = recordingId; }

    public void showLoadingLayout() {

    }

    private void init(AttributeSet attrs) {

        inflate(getContext(), R.layout.component_create_or_add_to_album_bottom_sheet, this);

        RelativeLayout layout = findViewById(R.id.layout);

        LinearLayout createAlbumLayout = findViewById(R.id.create_album);
        createAlbumLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                mListener.createNewAlbum(mRecordingId);
            }
        });

        TextView addToAlbum = findViewById(R.id.add_to_album);

        // With no albums the "add to" heading is hidden and the existing-albums container is left
        // empty.
        if (DataHandler.getInstance().getAlbumModels().size() == 0) {
            addToAlbum.setVisibility(GONE);
        } else {

            LinearLayout existingAlbumsLayout = findViewById(R.id.existing_albums_layout);

            // The map's values are copied into a list so they can be sorted without touching
            // DataHandler's data.
            ArrayList<Album_Model> list = new ArrayList<>(DataHandler.getInstance().getAlbumModels().values());

            // String.compareTo is case-sensitive, so "Zoo" sorts before "apple"; a null title
            // throws here.
            Collections.sort(list, new Comparator<Album_Model>() {
                @Override
                public int compare(Album_Model model1, Album_Model model2) {
                    return model1.title.compareTo(model2.title);
                }
            });

            for (final Album_Model albumModel : list) {

                final Component_AlbumPreview cap = new Component_AlbumPreview(getContext());
                cap.updateContent(albumModel, mRecordingId);
                // The preview's own flag decides the outcome: addable albums are reported to the
                // listener and switched to loading, and the rest get a toast naming the album.
                cap.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Component_AlbumPreview cap = (Component_AlbumPreview) view;

                        if (cap.canAddRecordingToAlbum) {
                            mListener.addToAlbum(albumModel.uuid, mRecordingId);
                            cap.showLoadingLayout();
                        } else {
                            Toast.makeText(mContext, mContext.getString(R.string.generic_recording_already_added_to_album, cap.getTitle()), Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                existingAlbumsLayout.addView(cap);
            }
        }

        // darkGray and black share one background; any other variant keeps the layout's colour,
        // but the text and icon colours below apply to every variant.
        if (DataHandler.IS_DARK_MODE) {

            if (DataHandler.DARK_MODE_VARIANT.equals("darkGray")) {
                layout.setBackgroundColor(Color.parseColor("#16191e"));
            } else if (DataHandler.DARK_MODE_VARIANT.equals("darkIndigo")) {
                layout.setBackgroundColor(Color.parseColor("#0a0018"));
            } else if (DataHandler.DARK_MODE_VARIANT.equals("black")) {
                layout.setBackgroundColor(Color.parseColor("#16191e"));
            }

            ((TextView) findViewById(R.id.create_new_title)).setTextColor(Color.parseColor("#e6e6e6"));
            ((ImageView) findViewById(R.id.create_collection_icon)).setImageTintList(ColorStateList.valueOf(Color.parseColor("#ffffff")));
            ((TextView) findViewById(R.id.create_collection_title)).setTextColor(Color.parseColor("#ffffff"));
            addToAlbum.setTextColor(Color.parseColor("#e6e6e6"));
        }
    }

}
