/*
 * Shows one collection, looked up by the id passed to newInstance in DataHandler's album map, as a
 * title header with an options menu and a RecyclerView of recordings grouped under date headers.
 * Private collections list every recording. Shared collections add an owner row, show only the
 * three latest recordings with expand and collapse, and add comment rows. The list is rebuilt from
 * DataHandler on every resume and on each collection-update event, which arrives through EventBus
 * between onStart and onStop. Title editing toggles a DataHandler-wide flag, and a
 * MediaControllerCompat callback redraws the list whenever playback changes.
 */
package com.brisanex.audiorecorder.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brisanex.audiorecorder.R;
import com.brisanex.audiorecorder.activities.CollectionCommentsActivity;
import com.brisanex.audiorecorder.activities.MainActivity;
import com.brisanex.audiorecorder.adapters.CollectionRecordingsListAdapter;
import com.brisanex.audiorecorder.datalayer.AlbumHandler;
import com.brisanex.audiorecorder.datalayer.AnalyticsHandler;
import com.brisanex.audiorecorder.datalayer.DataHandler;
import com.brisanex.audiorecorder.datalayer.ShareHandler;
import com.brisanex.audiorecorder.events.Event_BottomPlaybackControlVisibilityChanged;
import com.brisanex.audiorecorder.events.Event_CollectionsUpdated;
import com.brisanex.audiorecorder.events.Event_FinishCollectionEditMode;
import com.brisanex.audiorecorder.events.Event_MediaControllerConnected;
import com.brisanex.audiorecorder.fragments.dialogs.AddSoundsToCollectionDialogFragment;
import com.brisanex.audiorecorder.fragments.dialogs.CollectionMembersDialogFragment;
import com.brisanex.audiorecorder.fragments.dialogs.CollectionPrivacySettingsDialogFragment;
import com.brisanex.audiorecorder.fragments.dialogs.DeleteCollectionDialogFragment;
import com.brisanex.audiorecorder.fragments.dialogs.LeaveCollectionDialogFragment;
import com.brisanex.audiorecorder.fragments.dialogs.RemoveRecordingFromCollectionDialogFragment;
import com.brisanex.audiorecorder.helpers.DarkModeHelper;
import com.brisanex.audiorecorder.models.Album_Model;
import com.brisanex.audiorecorder.models.CollectionDetailListItem_Model;
import com.brisanex.audiorecorder.models.Recording_Model;
import com.brisanex.audiorecorder.playback.MediaFragmentListener;
import com.google.android.material.appbar.AppBarLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.joda.time.DateTimeComparator;

public class Collection_Fragment extends Fragment
{
    /**
     * Argument key read by getMediaId and written by setMediaId; newInstance never writes this
     * key.
     */
    private static final String ARG_MEDIA_ID = "media_id";
    /**
     * Media id resolved in onConnected and unsubscribed in onStop; it stays null until onConnected
     * runs while the fragment is attached.
     */
    private String mMediaId;
    /**
     * Host activity cast in onAttach; it supplies the media browser and receives recording
     * selections.
     */
    private MediaFragmentListener mMediaFragmentListener;

    /**
     * Current album, fetched again by id in onCreateView and updateContent; it is null when the
     * collection is no longer in DataHandler's map.
     */
    private Album_Model mAlbumModel;
    private ImageView mBackButton, mOwnerAvatar;
    private EditText mEditTitle;
    private RecyclerView mRecyclerView;
    private CollectionRecordingsListAdapter mAdapter;
    private TextView mTitle, mOwnerName;
    private ImageButton mMore, mFinishEdit;
    private RelativeLayout mOwnerLayout;
    /**
     * Id from the "collectionId" argument, used as the key for every lookup of the album model.
     */
    private String mAlbumId;
    /**
     * The first value caps how many recordings the collapsed shared list shows. The other two
     * count rows (date headers plus recordings) in the collapsed and expanded lists, and serve as
     * adapter positions when expanding or collapsing. Example: five recordings dated A, A, B, C, C
     * give 5 collapsed rows (A, r, r, B, r) and 8 expanded rows.
     */
    private int mCollapsedRecordingsCount = 3, mCollapsedRecordingItemsCount, mAllRecordingItemsCount;
    /**
     * Kept across updateContent, so a refresh rebuilds the shared list in whichever state the user
     * chose.
     */
    private boolean mIsRecordingListExpanded = false;

    /**
     * Stores the album id and three flags that onCreateView reads once; the showShareActivity flag
     * is stored under "showShareOptions", and any flag that is absent reads as false.
     */
    public static Collection_Fragment newInstance(String albumId, boolean openComments, boolean showShareActivity, boolean activateEditMode)
    {
        Collection_Fragment fragment = new Collection_Fragment();
        Bundle args = new Bundle();
        args.putString("collectionId", albumId);
        args.putBoolean("openComments", openComments);
        args.putBoolean("showShareOptions", showShareActivity);
        args.putBoolean("openEditMode", activateEditMode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // Throws ClassCastException unless the host implements MediaFragmentListener.
        mMediaFragmentListener = (MediaFragmentListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final CoordinatorLayout root = (CoordinatorLayout) inflater.inflate(R.layout.fragment_collection, container, false);

        mBackButton = root.findViewById(R.id.back_button);
        mBackButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                getActivity().onBackPressed();
            }
        });
        // getArguments is dereferenced directly, so the fragment must be created through
        // newInstance or be given an equivalent bundle.
        mAlbumId = getArguments().getString("collectionId");
        boolean openComments = getArguments().getBoolean("openComments");
        boolean showShareOptions = getArguments().getBoolean("showShareOptions");
        boolean openEditMode = getArguments().getBoolean("openEditMode");

        mAlbumModel = DataHandler.getInstance().getAlbumModels().get(mAlbumId);

        // The collection may no longer be available
        if (mAlbumModel == null)
        {
            // Returning early leaves every view field below unset; onResume then calls
            // updateContent, which goes back because the model is still null.
            return root;
        }

        AnalyticsHandler.getInstance().logAlbumOpened(mAlbumModel.uuid, mAlbumModel.ownerId, mAlbumModel.isSharedCollection, mAlbumModel.albumRecordings.size(), mAlbumModel.commentCount, mAlbumModel.joinedUsers.size());

        mTitle = (TextView) root.findViewById(R.id.title);
        mTitle.setText(mAlbumModel.title);
        // Only a private collection, or a shared one owned by the current user, gets a
        // click-to-rename title; for anyone else, tapping the title does nothing.
        if (!mAlbumModel.isSharedCollection || mAlbumModel.ownerId.equals(DataHandler.getInstance().getUserId()))
        {
            mTitle.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    startEditingMetadata();
                }
            });
        }

        mEditTitle = (EditText) root.findViewById(R.id.edit_title);
        // Plain single-line text entry that capitalises the start of each sentence.
        mEditTitle.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

        mMore = (ImageButton) root.findViewById(R.id.more_button);
        mMore.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                PopupMenu popup = DarkModeHelper.getPopupMenu(getContext(), mMore);

                // One of three menu resources is chosen: shared and owned, shared and owned by
                // someone else, or private. Each case below handles an item id that may come from
                // any of them.
                if (mAlbumModel.isSharedCollection)
                {
                    if (mAlbumModel.ownerId.equals(DataHandler.getInstance().getUserId()))
                    {
                        // The shared collection is owned by the user
                        MenuInflater inflater = popup.getMenuInflater();
                        inflater.inflate(R.menu.own_shared_collection_options, popup.getMenu());
                    } else
                    {
                        // The shared collection is owned by another user
                        MenuInflater inflater = popup.getMenuInflater();
                        inflater.inflate(R.menu.others_shared_collection_options, popup.getMenu());
                    }
                } else
                {
                    // The collection is not a shared collection
                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.collection_options, popup.getMenu());
                }
                popup.show();

                // Returns true for every item, unmatched ids included, so the popup always treats
                // the click as handled.
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                {
                    @Override
                    public boolean onMenuItemClick(MenuItem item)
                    {
                        switch (item.getItemId())
                        {
                            case R.id.add_sounds:
                                AddSoundsToCollectionDialogFragment addSoundsDialog = AddSoundsToCollectionDialogFragment.newInstance(mAlbumModel.uuid, mAlbumModel.isSharedCollection);
                                addSoundsDialog.show(getActivity().getSupportFragmentManager(), "dialog");
                                break;

                            case R.id.view_members:
                                CollectionMembersDialogFragment viewMembersDialog = CollectionMembersDialogFragment.newInstance(mAlbumModel.uuid);
                                viewMembersDialog.show(getActivity().getFragmentManager(), "dialog");
                                break;

                            case R.id.invite_members:
                                // Looks the album up again by id instead of using mAlbumModel, and
                                // hands that model to the share flow.
                                Album_Model albumModel = DataHandler.getInstance().getAlbumModels().get(mAlbumId);
                                ShareHandler shareHandler = ShareHandler.getInstance();
                                shareHandler.startAlbumShare(albumModel);
                                break;

                            case R.id.privacy_settings:
                                CollectionPrivacySettingsDialogFragment dialog = CollectionPrivacySettingsDialogFragment.newInstance(mAlbumModel.uuid, mAlbumModel.isSharedCollection);
                                dialog.show(getActivity().getFragmentManager(), "dialog");
                                break;

                            case R.id.rename:
                                startEditingMetadata();
                                break;

                            case R.id.delete_collection:
                                DeleteCollectionDialogFragment deleteCollectionDialog = DeleteCollectionDialogFragment.newInstance(mAlbumModel.uuid);
                                deleteCollectionDialog.show(getActivity().getFragmentManager(), "dialog");
                                break;


                            case R.id.leave_collection:
                                LeaveCollectionDialogFragment leaveCollectionDialog = LeaveCollectionDialogFragment.newInstance(mAlbumModel.uuid);
                                leaveCollectionDialog.show(getActivity().getFragmentManager(), "dialog");
                                break;


                            default:

                                break;
                        }

                        return true;
                    }
                });
            }
        });

        mFinishEdit = (ImageButton) root.findViewById(R.id.finish_edit_button);
        mFinishEdit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                finishEditingMetadata();
            }
        });

        mRecyclerView = (RecyclerView) root.findViewById(R.id.recycler_view);

        // use a linear layout manager
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(layoutManager);

        // Requires the host to be MainActivity. The top padding is 16dp, and the bottom padding
        // equals the playback bar height when that bar is showing, so the last rows can scroll
        // above it; onBottomPlaybackControlVisibilityChanged keeps this in step later.
        boolean isPlaybackControlVisible = ((MainActivity) getActivity()).isPlaybackControlVisible();
        if (isPlaybackControlVisible)
        {
            mRecyclerView.setPadding(0, DataHandler.getInstance().dpToPx(16), 0, (int) getContext().getResources().getDimension(R.dimen.bottom_playback_component_height));
        }

        mOwnerLayout = (RelativeLayout) root.findViewById(R.id.owner_layout);
        mOwnerAvatar = (ImageView) root.findViewById(R.id.owner_avatar);
        mOwnerName = (TextView) root.findViewById(R.id.owner_name);

        // Both layout methods assign mAdapter and set it on the RecyclerView, but the shared one
        // does so only when the owner has an entry in joinedUsers.
        if (mAlbumModel.isSharedCollection)
        {
            showSharedCollectionLayout();
            if (openComments)
            {
                // The comments screen opens 300 ms later, posted on a Handler bound to the current
                // thread's looper, unless the user has left this screen by then.
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (!isAdded()) return;
                        Intent intent = new Intent(getContext(), CollectionCommentsActivity.class);
                        intent.putExtra("albumId", mAlbumModel.uuid);
                        getContext().startActivity(intent);
                    }
                }, 300);
            }
        } else
        {
            showOwnCollectionLayout();
        }


        // Open Privacy Settings
        if (showShareOptions)
        {
            // Same 300 ms delay and isAdded guard as the comments screen above; this runs for both
            // shared and private collections.
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    if (!isAdded()) return;
                    CollectionPrivacySettingsDialogFragment dialog = CollectionPrivacySettingsDialogFragment.newInstance(mAlbumModel.uuid, mAlbumModel.isSharedCollection);
                    dialog.show(getActivity().getFragmentManager(), "dialog");
                }
            }, 300);
        }

        // Placed after every header view is bound, because startEditingMetadata changes the
        // visibility of all of them.
        if (openEditMode)
        {
            startEditingMetadata();
        }

        // An unrecognised variant leaves the layout background unchanged but still applies the
        // text and tint colours below. Any exception is sent to Crashlytics and not rethrown, so
        // the screen still opens.
        if (DataHandler.IS_DARK_MODE)
        {
            try
            {
                AppBarLayout appbarLayout = root.findViewById(R.id.appbar);
                if (DataHandler.DARK_MODE_VARIANT.equals("darkGray"))
                {
                    root.setBackgroundColor(Color.parseColor("#16191e"));
                    appbarLayout.setBackgroundColor(Color.parseColor("#16191e"));
                } else if (DataHandler.DARK_MODE_VARIANT.equals("darkIndigo"))
                {
                    root.setBackgroundColor(Color.parseColor("#0a0018"));
                    appbarLayout.setBackgroundColor(Color.parseColor("#0a0018"));
                } else if (DataHandler.DARK_MODE_VARIANT.equals("black"))
                {
                    root.setBackgroundColor(Color.parseColor("#000000"));
                    appbarLayout.setBackgroundColor(Color.parseColor("#000000"));
                }
                String whiteHexColor = "#ffffff";
                mBackButton.setImageTintList(ColorStateList.valueOf(Color.parseColor(whiteHexColor)));
                mTitle.setTextColor(Color.parseColor(whiteHexColor));
                mEditTitle.setTextColor(Color.parseColor(whiteHexColor));
                mOwnerName.setTextColor(Color.parseColor("#7f838b"));
                mFinishEdit.setImageTintList(ColorStateList.valueOf(Color.parseColor(whiteHexColor)));
                mMore.setImageTintList(ColorStateList.valueOf(Color.parseColor(whiteHexColor)));
            } catch (Exception e)
            {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }


        return root;
    }

    /**
     * Hides the owner row and installs a new adapter over generateListItems; each call replaces
     * the previous adapter.
     */
    private void showOwnCollectionLayout()
    {
        mOwnerLayout.setVisibility(View.GONE);
        mAdapter = new CollectionRecordingsListAdapter(getActivity(), generateListItems(), mAlbumModel.uuid, new CollectionRecordingsListAdapter.OnItemClickListener()
        {
            @Override
            public void onItemClick(String recordingId)
            {
                mMediaFragmentListener.onMediaItemSelected(recordingId, mAlbumId, false);
            }

            @Override
            public void onItemRemoveClick(String recordingId)
            {
                RemoveRecordingFromCollectionDialogFragment removeRecordingFromCollectionDialog = RemoveRecordingFromCollectionDialogFragment.newInstance(mAlbumModel.uuid, recordingId);
                removeRecordingFromCollectionDialog.show(getActivity().getFragmentManager(), "dialog");
            }

            // Left empty; generateListItems never adds a row of the view-all type.
            @Override
            public void onViewAllClicked(String action)
            {
            }

            @Override
            public void onAddSounds()
            {
                AddSoundsToCollectionDialogFragment addSoundsDialog = AddSoundsToCollectionDialogFragment.newInstance(mAlbumModel.uuid, mAlbumModel.isSharedCollection);
                addSoundsDialog.show(getActivity().getSupportFragmentManager(), "dialog");
            }
        });
        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * Does nothing when the owner has no entry in joinedUsers, which leaves mAdapter as it was
     * (null on the very first call).
     */
    private void showSharedCollectionLayout()
    {
        if (mAlbumModel != null && mAlbumModel.joinedUsers.get(mAlbumModel.ownerId) != null)
        {
            mOwnerLayout.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(mAlbumModel.joinedUsers.get(mAlbumModel.ownerId).avatar))
            {
                // The avatar is cropped to a circle; on a load error, Picasso shows the same
                // default icon used for an empty avatar.
                Picasso.with(getContext()).load(mAlbumModel.joinedUsers.get(mAlbumModel.ownerId).avatar).transform(new CropCircleTransformation()).error(R.drawable.ic_account_circle_purple_24dp).into(mOwnerAvatar);
            } else
            {
                mOwnerAvatar.setImageResource(R.drawable.ic_account_circle_purple_24dp);
            }

            // Check if you are the owner of the shared collection
            if (mAlbumModel.ownerId.equals(DataHandler.getInstance().getUserId()))
            {
                mOwnerName.setText(R.string.generic_shared_by_me);
            } else
            {
                // The owner's display name is filled into the localized "shared by" string.
                mOwnerName.setText(getContext().getString(R.string.generic_shared_by, mAlbumModel.joinedUsers.get(mAlbumModel.ownerId).name));
            }

            // The shared list always starts collapsed here; updateContent switches it to the
            // expanded list afterwards when needed.
            ArrayList<CollectionDetailListItem_Model> listItems = generateCollapsedListItems();

            mAdapter = new CollectionRecordingsListAdapter(getActivity(), listItems, mAlbumModel.uuid, new CollectionRecordingsListAdapter.OnItemClickListener()
            {
                @Override
                public void onItemClick(String recordingId)
                {
                    mMediaFragmentListener.onMediaItemSelected(recordingId, mAlbumId, false);
                }

                @Override
                public void onItemRemoveClick(String recordingId)
                {
                    RemoveRecordingFromCollectionDialogFragment removeRecordingFromCollectionDialog = RemoveRecordingFromCollectionDialogFragment.newInstance(mAlbumModel.uuid, recordingId);
                    removeRecordingFromCollectionDialog.show(getActivity().getFragmentManager(), "dialog");
                }

                @Override
                public void onViewAllClicked(String action)
                {
                    if (action.equals("show_recordings"))
                    {
                        // generateExpandedListItems must run before the notify calls, because it
                        // sets mAllRecordingItemsCount. With the example counts (5 collapsed rows,
                        // 8 expanded), rows 5 to 7 are inserted, and then position 8 is rebound:
                        // the row just after the recordings, which is now "Show recent sounds
                        // only" in place of the former view-all row.
                        mIsRecordingListExpanded = true;

                        // Update adapter list items
                        mAdapter.updateListItems(generateExpandedListItems());

                        // Notify adapter of added items
                        mAdapter.notifyItemRangeInserted(mCollapsedRecordingItemsCount, mAllRecordingItemsCount - mCollapsedRecordingItemsCount);

                        // Notify adapter of changed items
                        mAdapter.notifyItemChanged(mAllRecordingItemsCount);
                    } else if (action.equals("hide_recordings"))
                    {
                        // Uses the mAllRecordingItemsCount left by the last expansion, while
                        // generateCollapsedListItems recomputes mCollapsedRecordingItemsCount
                        // before the removal. With the example counts, rows 5 to 7 are removed and
                        // position 5, now the view-all row again, is rebound.
                        mIsRecordingListExpanded = false;

                        // Update adapter list items
                        mAdapter.updateListItems(generateCollapsedListItems());

                        // Notify adapter of removed items
                        mAdapter.notifyItemRangeRemoved(mCollapsedRecordingItemsCount, mAllRecordingItemsCount - mCollapsedRecordingItemsCount);

                        // Notify adapter of changed items
                        mAdapter.notifyItemChanged(mCollapsedRecordingItemsCount);
                    } else // Open comments page
                    {
                        // Any other action opens the comments screen for this album; only
                        // "add_comment" also sets the addComment extra.
                        Intent intent = new Intent(getContext(), CollectionCommentsActivity.class);
                        intent.putExtra("albumId", mAlbumModel.uuid);

                        if (action.equals("add_comment"))
                        {
                            intent.putExtra("addComment", true);
                        }
                        getContext().startActivity(intent);
                    }
                }

                @Override
                public void onAddSounds()
                {
                    AddSoundsToCollectionDialogFragment addSoundsDialog = AddSoundsToCollectionDialogFragment.newInstance(mAlbumModel.uuid, mAlbumModel.isSharedCollection);
                    addSoundsDialog.show(getActivity().getSupportFragmentManager(), "dialog");
                }
            });
            mRecyclerView.setAdapter(mAdapter);
        }
    }

    /**
     * Sets the shared edit flag that finishing the edit and onStop clear. A title equal to the
     * literal "Untitled collection" is not copied, so the field keeps its previous text.
     */
    private void startEditingMetadata()
    {
        DataHandler.getInstance().isCollectionInEditMode = true;

        // Regarding _title_ - make sure you don't overwrite any "untitled collection" string when entering edit mode
        if (!mTitle.getText().toString().equals("Untitled collection"))
        {
            mEditTitle.setText(mTitle.getText().toString());
        }
        mEditTitle.setVisibility(View.VISIBLE);
        // INVISIBLE, unlike the GONE used for the edit views when finishing, keeps these views'
        // space in the layout while editing.
        mTitle.setVisibility(View.INVISIBLE);
        mFinishEdit.setVisibility(View.VISIBLE);
        mBackButton.setVisibility(View.INVISIBLE);
        mMore.setVisibility(View.INVISIBLE);

        // Show keyboard
        mEditTitle.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Restores the normal header and clears the shared edit flag before the null check, so the
     * screen leaves edit mode even when the album has disappeared.
     */
    private void finishEditingMetadata()
    {
        // Hide keyboard
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEditTitle.getWindowToken(), 0);

        mEditTitle.setVisibility(View.GONE);
        mFinishEdit.setVisibility(View.GONE);
        mTitle.setVisibility(View.VISIBLE);
        mBackButton.setVisibility(View.VISIBLE);
        mMore.setVisibility(View.VISIBLE);
        DataHandler.getInstance().isCollectionInEditMode = false;

        if (mAlbumModel == null)
        {
            return;
        }

        // Update title locally (change directly on the album model) and on the server
        String previousTitle = mAlbumModel.title;
        boolean isSaveNeeded = false;
        // Compares the displayed title with the field before either is changed. Example: "Trip"
        // edited to "Trip 2" sets isSaveNeeded, and the server call receives "Trip" and "Trip 2";
        // identical texts send nothing.
        if (!mTitle.getText().toString().equals(mEditTitle.getText().toString()))
        {
            isSaveNeeded = true;
        }
        // An empty field falls back to the localized untitled string, which is written to both the
        // model and the header.
        if (TextUtils.isEmpty(mEditTitle.getText().toString()))
        {
            mAlbumModel.title = getContext().getString(R.string.generic_untitled_collection);
            mTitle.setText(R.string.generic_untitled_collection);
        } else
        {
            mAlbumModel.title = mEditTitle.getText().toString();
            mTitle.setText(mEditTitle.getText().toString());
        }


        // Make server update
        if (isSaveNeeded)
        {
            // The model was already changed in place, so anything else holding this same model
            // object sees the new title before the server call is made.
            AlbumHandler.getInstance().updateAlbumTitle(mAlbumModel.uuid, previousTitle, mAlbumModel.title);
        }
    }


    /**
     * Sorts the given list in place, ascending by dateTime with Joda's comparator, then reverses
     * it for latest first, and returns that same list. Callers pass a copy so the model's map is
     * not touched. Recordings with equal times end up in the reverse of their incoming order,
     * because Collections.sort is stable.
     */
    private ArrayList<Recording_Model> getSortedRecordingModels(ArrayList<Recording_Model> recordingModels)
    {
        // Sort the recordings, latest first
        Collections.sort(recordingModels, new Comparator<Recording_Model>()
        {
            @Override
            public int compare(Recording_Model s1, Recording_Model s2)
            {
                return DateTimeComparator.getInstance().compare(s1.dateTime, s2.dateTime);
            }
        });
        Collections.reverse(recordingModels);

        return recordingModels;
    }

    /**
     * Builds the full list for private collections. Each recording gets a type-1 row holding its
     * uuid, preceded by a type-0 date header whenever its simplifiedDateString differs from the
     * previous recording's. Example: dates A, A, B give rows A, r, r, B, r.
     */
    private ArrayList<CollectionDetailListItem_Model> generateListItems()
    {
        ArrayList<CollectionDetailListItem_Model> items = new ArrayList<>();
        ArrayList<Recording_Model> recordings = new ArrayList<>(mAlbumModel.albumRecordings.values());

        // Sort the recordings, latest first
        recordings = getSortedRecordingModels(recordings);

        if (recordings.size() == 0)
        {
            // With no recordings, a single type-7 row makes up the whole list.
            items.add(new CollectionDetailListItem_Model(7, "", null));
        } else
        {
            String latestDateString = "";
            for (Recording_Model r : recordings)
            {
                // Add date type
                if (!r.simplifiedDateString.equals(latestDateString))
                {
                    // Set new date
                    latestDateString = r.simplifiedDateString;

                    // Add date row
                    items.add(new CollectionDetailListItem_Model(0, "", latestDateString));
                }

                // Add recording type
                items.add(new CollectionDetailListItem_Model(1, r.uuid, null));
            }
        }

        return items;
    }

    /**
     * Builds the shared list in its collapsed state: up to mCollapsedRecordingsCount latest
     * recordings with their headers, an optional view-all row, then the comment section. Example:
     * five recordings dated A, A, B, C, C and two comments give A, r, r, B, r, "View all (5)
     * sounds", "Comments", latest comment, "View all (2) comments", add-comment row, with
     * mCollapsedRecordingItemsCount at 5.
     */
    private ArrayList<CollectionDetailListItem_Model> generateCollapsedListItems()
    {
        ArrayList<CollectionDetailListItem_Model> items = new ArrayList<>();

        try
        {
            // Reset inside the try, so after a failure the count still matches the recording rows
            // added so far.
            mCollapsedRecordingItemsCount = 0;

            ArrayList<Recording_Model> recordings = new ArrayList<>(mAlbumModel.albumRecordings.values());

            // Sort the recordings, latest first
            recordings = getSortedRecordingModels(recordings);

            if (recordings.size() > 0) // This collection has recordings
            {
                String latestDateString = "";
                int recordingCounter = 0;
                for (Recording_Model r : recordings)
                {
                    // The check comes before adding, so at most mCollapsedRecordingsCount
                    // recordings are listed; date headers do not count toward that cap.
                    if (recordingCounter >= mCollapsedRecordingsCount)
                    {
                        break;
                    }

                    // Add date type
                    if (!r.simplifiedDateString.equals(latestDateString))
                    {
                        // Set new date
                        latestDateString = r.simplifiedDateString;

                        // Add date row
                        items.add(new CollectionDetailListItem_Model(0, "", latestDateString));
                        mCollapsedRecordingItemsCount++;
                    }

                    // Add recording row
                    items.add(new CollectionDetailListItem_Model(1, r.uuid, null));
                    recordingCounter++;
                    mCollapsedRecordingItemsCount++;
                }

                // The collection contains more than (mCollapsedRecordingsCount) recordings. Show "view all sounds" button
                if (mAlbumModel.albumRecordings.size() > mCollapsedRecordingsCount)
                {
                    items.add(new CollectionDetailListItem_Model(3, "", "View all (" + mAlbumModel.albumRecordings.size() + ") sounds"));
                }
            } else
            {
                // The type-7 row here carries "Comments" as its text, while the private list uses
                // null for it.
                items.add(new CollectionDetailListItem_Model(7, "", "Comments"));
            }

            // Add comments title
            items.add(new CollectionDetailListItem_Model(4, "", "Comments"));

            // Add latest comment (if exists)
            if (mAlbumModel.commentCount > 0)
            {
                // The latest comment row holds the uuid returned by AlbumHandler; it and the
                // view-all-comments row are added only when commentCount is positive.
                items.add(new CollectionDetailListItem_Model(5, AlbumHandler.getInstance().getLatestCommentForAlbum(mAlbumModel.uuid).uuid, ""));

                // Add view all comments row
                items.add(new CollectionDetailListItem_Model(3, "", "View all (" + mAlbumModel.commentCount + ") comments"));
            }

            // Add "Add comment" CTA button
            items.add(new CollectionDetailListItem_Model(6, "", ""));
        } catch (Exception e)
        {
            // Any exception is recorded, and the rows built so far are still returned, so the
            // adapter may receive a partial list.
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return items;
    }

    /**
     * Same grouping as the collapsed list but over every recording, counting header and recording
     * rows into mAllRecordingItemsCount, so the "Show recent sounds only" row sits at exactly that
     * position. It has no try/catch, so exceptions reach the caller. It also adds no type-7 row:
     * with no recordings, the count is 0 and the list starts with the show-recent row.
     */
    private ArrayList<CollectionDetailListItem_Model> generateExpandedListItems()
    {
        ArrayList<CollectionDetailListItem_Model> items = new ArrayList<>();

        mAllRecordingItemsCount = 0;

        ArrayList<Recording_Model> recordings = new ArrayList<>(mAlbumModel.albumRecordings.values());

        // Sort the recordings, latest first
        recordings = getSortedRecordingModels(recordings);

        String latestDateString = "";
        for (Recording_Model r : recordings)
        {
            // Add date type
            if (!r.simplifiedDateString.equals(latestDateString))
            {
                // Set new date
                latestDateString = r.simplifiedDateString;

                // Add date row
                items.add(new CollectionDetailListItem_Model(0, "", latestDateString));
                mAllRecordingItemsCount++;
            }

            // Add recording row
            items.add(new CollectionDetailListItem_Model(1, r.uuid, null));
            mAllRecordingItemsCount++;
        }

        // Add "show recent" CTA
        items.add(new CollectionDetailListItem_Model(3, "", "Show recent sounds only"));

        // Add comments title
        items.add(new CollectionDetailListItem_Model(4, "", "Comments"));

        // Add latest comment (if exists)
        if (mAlbumModel.commentCount > 0)
        {
            items.add(new CollectionDetailListItem_Model(5, AlbumHandler.getInstance().getLatestCommentForAlbum(mAlbumModel.uuid).uuid, ""));

            // Add view all comments row
            items.add(new CollectionDetailListItem_Model(3, "", "View all (" + mAlbumModel.commentCount + ") comments"));
        }

        // Add "Add comment" CTA button
        items.add(new CollectionDetailListItem_Model(6, "", ""));

        return items;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Runs on every resume, so changes made in dialogs or other screens while this one was
        // paused appear when it returns.
        updateContent();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Paired with the unregister in onStop, so the @Subscribe handlers receive events only
        // while the fragment is started.
        EventBus.getDefault().register(this);

        ((MainActivity) getActivity()).hideFab();

        // If the browser is already connected, onConnected runs now; otherwise it waits for
        // Event_MediaControllerConnected. getMediaBrowser is dereferenced here without the null
        // check that onStop makes.
        MediaBrowserCompat mediaBrowser = mMediaFragmentListener.getMediaBrowser();
        if (mediaBrowser.isConnected())
        {
            onConnected();
        }
    }

    @Override
    public void onStop()
    {
        EventBus.getDefault().unregister(this);
        super.onStop();

        // Passes this album's id to DataHandler each time the screen stops.
        DataHandler.getInstance().updateAlbumLocalState(mAlbumId);

        // Clears the shared edit flag so it does not stay set after leaving mid-edit; the header
        // views stay in their editing state.
        DataHandler.getInstance().isCollectionInEditMode = false;

        MediaBrowserCompat mediaBrowser = mMediaFragmentListener.getMediaBrowser();
        // Unsubscribes only when the browser is connected and onConnected has resolved an id.
        if (mediaBrowser != null && mediaBrowser.isConnected())
        {
            if (mMediaId != null)
            {
                mediaBrowser.unsubscribe(mMediaId);
            }
        }

        MediaControllerCompat controller = MediaControllerCompat.getMediaController(getActivity());
        if (controller != null)
        {
            // Matches the callback registration in onConnected.
            controller.unregisterCallback(mMediaControllerCallback);
        }
    }

    @Override
    public void onDestroy()
    {
        // The hideFab call in onStart is undone here by showFab, in onDestroy rather than onStop.
        super.onDestroy();

        ((MainActivity) getActivity()).showFab();
    }

    @Subscribe
    public void onBottomPlaybackControlVisibilityChanged(Event_BottomPlaybackControlVisibilityChanged event)
    {
        // mRecyclerView is still null when onCreateView returned early because the album was
        // missing.
        if (mRecyclerView == null)
        {
            return;
        }

        if (!event.isVisible())
        {
            mRecyclerView.setPadding(0, DataHandler.getInstance().dpToPx(16), 0, 0);
        } else
        {
            mRecyclerView.setPadding(0, DataHandler.getInstance().dpToPx(16), 0, (int) getContext().getResources().getDimension(R.dimen.bottom_playback_component_height));
        }
    }

    /**
     * EventBus's default mode delivers on the posting thread, which may not be the main thread,
     * and updateContent touches views, so the work is posted to the UI thread.
     */
    @Subscribe
    public void onCollectionsUpdated(Event_CollectionsUpdated event)
    {
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                updateContent();
            }
        });
    }

    /**
     * Rebuilds the screen from the latest model in DataHandler. It backs out when the collection
     * is gone, and otherwise re-runs the matching layout method and refills the adapter.
     */
    private void updateContent()
    {
        // Re-fetch the latest album model
        mAlbumModel = DataHandler.getInstance().getAlbumModels().get(mAlbumId);

        if (mAlbumModel == null) // The collection is no longer available. Go back
        {
            getActivity().onBackPressed();
        } else
        {
            if (mAlbumModel.isSharedCollection)
            {
                // This installs a new collapsed adapter; the block below then replaces its items
                // with the expanded list when the user had expanded it, and calls
                // notifyDataSetChanged because any row position may have changed.
                showSharedCollectionLayout();

                // Reset adapter content
                if (mAdapter != null)
                {
                    // Prepare list items according to the "expanded" state
                    ArrayList<CollectionDetailListItem_Model> listItems = null;
                    if (mIsRecordingListExpanded)
                    {
                        listItems = generateExpandedListItems();
                        mAdapter.updateListItems(listItems);
                    } else
                    {
                        listItems = generateCollapsedListItems();
                        mAdapter.updateListItems(listItems);
                    }
                    mAdapter.notifyDataSetChanged();
                }
            } else
            {
                // Installs a new adapter built from generateListItems; the block below then loads
                // a second freshly generated list into it.
                showOwnCollectionLayout();

                if (mAdapter != null)
                {
                    ArrayList<CollectionDetailListItem_Model> listItems = generateListItems();
                    mAdapter.updateListItems(listItems);
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Subscribe
    public void onMediaControllerConnected(Event_MediaControllerConnected event)
    {
        // Make sure playback state is reflected correctly
        onConnected();
    }

    /**
     * Returns null when there are no arguments or the key is absent, as after newInstance, which
     * never writes ARG_MEDIA_ID.
     */
    public String getMediaId()
    {
        Bundle args = getArguments();
        if (args != null)
        {
            return args.getString(ARG_MEDIA_ID);
        }
        return null;
    }

    /**
     * Replaces the arguments with a new one-entry bundle, so the keys written by newInstance are
     * not carried into it.
     */
    public void setMediaId(String mediaId)
    {
        Bundle args = new Bundle(1);
        args.putString(ARG_MEDIA_ID, mediaId);
        setArguments(args);
    }

    // Called when the MediaBrowser is connected. This method is either called by
    // onStart() or when the media controller connection event arrives
    public void onConnected()
    {
        // A detached fragment has no activity whose media controller could be used, so nothing is
        // registered.
        if (isDetached())
        {
            return;
        }

        mMediaId = getMediaId();
        if (mMediaId == null)
        {
            // Without a stored media id, the media browser's root id is used instead.
            mMediaId = mMediaFragmentListener.getMediaBrowser().getRoot();
        }
        MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(getActivity());
        if (mediaController != null)
        {
            mediaController.registerCallback(mMediaControllerCallback);
        }
    }

    /**
     * Redraws every row on metadata or playback state changes so the adapter's playback indicators
     * match the session; it is registered in onConnected and unregistered in onStop.
     */
    private final MediaControllerCompat.Callback mMediaControllerCallback = new MediaControllerCompat.Callback()
    {

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata)
        {
            super.onMetadataChanged(metadata);
            // A null metadata object is ignored, and the list is not redrawn.
            if (metadata == null)
            {
                return;
            }

            Log.d("DEBUG", "Received metadata change to media " + metadata.getDescription().getMediaId());
            if (mAdapter != null) // Update related playback component to reflect the new state
            {
                mAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state)
        {
            super.onPlaybackStateChanged(state);

            Log.d("DEBUG", "Received state change: " + state);
            if (mAdapter != null) // Update related playback component to reflect the new state
            {
                mAdapter.notifyDataSetChanged();
            }
        }
    };

    @Subscribe
    public void onFinishEditMode(Event_FinishCollectionEditMode event)
    {
        // Copying the displayed title into the field makes both texts equal, so
        // finishEditingMetadata discards any typed change and sends no title update.
        mEditTitle.setText(mTitle.getText().toString());
        finishEditingMetadata();
    }
}
