/*
 * Displays a smart collection's detail list in a RecyclerView, mixing date headers, local
 * recordings, shared recordings, a view-all row and title rows according to each model's integer
 * type. Recording rows resolve the model's ID against DataHandler, AlbumHandler and
 * SmartCollectionHandler, then fill the title, description, length, collection info and owner
 * avatar. They also overlay the playback state read from the activity's MediaControllerCompat. The
 * title's maximum width is the display width minus a dp allowance that depends on that state. Taps
 * reach OnItemClickListener as a media ID built from the recording's uuid. updateListItems swaps
 * the list without notifying RecyclerView, so the caller has to trigger the refresh.
 */
package com.brisanex.audiorecorder.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.brisanex.audiorecorder.R;
import com.brisanex.audiorecorder.datalayer.AlbumHandler;
import com.brisanex.audiorecorder.datalayer.DataHandler;
import com.brisanex.audiorecorder.datalayer.SmartCollectionHandler;
import com.brisanex.audiorecorder.helpers.MediaIDHelper;
import com.brisanex.audiorecorder.models.CollectionDetailListItem_Model;
import com.brisanex.audiorecorder.models.Recording_Model;
import com.brisanex.audiorecorder.models.SharedRecording_Model;
import com.squareup.picasso.Picasso;

import java.util.List;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

public class SmartCollectionRecordingsListAdapter
		extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{

	/**
	 * This is the fallback avatar, used both when a photo fails to load and when there is no URL.
	 * The constructor switches it to the gray variant in dark mode.
	 */
	private int mDefaultAccountRes = R.drawable.ic_account_circle_purple_24dp;
	private Activity mContext;
	private LayoutInflater mInflater;
	private List<CollectionDetailListItem_Model> mCollectionListItemModels;
	private OnItemClickListener mListener;
	/**
	 * These match the PlaybackStateCompat values returned by getStateFromController. Unlisted
	 * states fall to the default branch and get the 96 dp width allowance.
	 */
	private static final int STATE_NONE = 0;
	private static final int STATE_STOPPED = 1;
	private static final int STATE_PAUSED = 2;
	private static final int STATE_PLAYING = 3;
	private static final int STATE_BUFFERING = 6;

	/**
	 * Returns the controller's state only when the given media ID is the item reported as playing;
	 * otherwise it returns STATE_NONE.
	 */
	static private int getStateFromController(Activity activity, String mediaID)
	{
		if(MediaIDHelper.isMediaItemPlaying(activity, mediaID))
		{
			MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(activity);
			PlaybackStateCompat pbState = mediaController.getPlaybackState();
			return pbState.getState();
		}
		return STATE_NONE;
	}

	/**
	 * All layouts share this holder. A field whose ID is not in the inflated layout stays null, so
	 * header rows may only use mTitle.
	 */
	private static class ItemViewHolder extends RecyclerView.ViewHolder
	{
		private RelativeLayout mLayout;
		private ProgressBar mBufferingProgressBar;
		private ImageView mPlaybackStateImage;
		private ImageView mStar;
		private TextView mTitle;
		private ImageView mAvatar;
		private TextView mDescription;
		private TextView mInfo;
		private TextView mLength;

		private ItemViewHolder(View view)
		{
			super(view);
			mLayout = view.findViewById(R.id.item_layout);
			mBufferingProgressBar = view.findViewById(R.id.buffering_progressbar);
			mPlaybackStateImage = view.findViewById(R.id.playback_state_iv);
			mStar = view.findViewById(R.id.star);
			mTitle = view.findViewById(R.id.title);
			mAvatar = view.findViewById(R.id.avatar);
			mDescription = view.findViewById(R.id.description);
			mInfo = view.findViewById(R.id.info);
			mLength = view.findViewById(R.id.length);

			// The color is applied once, when the holder is created, and is not reapplied on bind;
			// a holder keeps it for its whole life.
			if(DataHandler.IS_DARK_MODE)
				mTitle.setTextColor(Color.parseColor("#ffffff"));
		}
	}

	public SmartCollectionRecordingsListAdapter(Activity context, List<CollectionDetailListItem_Model> listItemModels, OnItemClickListener listener)
	{
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		mCollectionListItemModels = listItemModels;
		mListener = listener;

		if(DataHandler.IS_DARK_MODE)
			mDefaultAccountRes = R.drawable.ic_account_circle_gray_24dp;
	}

	/**
	 * Only the reference is replaced. Positions and counts change on the next notify call made by
	 * the caller.
	 */
	public void updateListItems(List<CollectionDetailListItem_Model> listItemModels)
	{
		mCollectionListItemModels = listItemModels;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		View view;
		// Types 3 and 4 get their layouts here, but onBindViewHolder has no branch for them, so
		// they show the layout exactly as inflated.
		switch(viewType)
		{
			case 0: // date header
			{
				view = mInflater.inflate(R.layout.list_item_recording_group_date, parent, false);
				return new ItemViewHolder(view);
			}
			case 1: // local recording
			case 2: // shared recording
			{
				view = mInflater.inflate(R.layout.list_item_smart_collection_recording, parent, false);
				return new ItemViewHolder(view);
			}
			case 3: // "view all" row
			{
				view = mInflater.inflate(R.layout.list_item_view_all, parent, false);
				return new ItemViewHolder(view);
			}
			case 4: // title row
			{
				view = mInflater.inflate(R.layout.list_item_title, parent, false);
				return new ItemViewHolder(view);
			}
			default:
			{
				return new ItemViewHolder(null);
			}
		}
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		if(holder.getItemViewType() == 0)
		{
			ItemViewHolder vh = (ItemViewHolder) holder;
			vh.mTitle.setText(mCollectionListItemModels.get(position).getTitle());
		}
		else if(holder.getItemViewType() == 2)
		{
			ItemViewHolder vh = (ItemViewHolder) holder;
			// These start empty and are filled from whichever source finds the ID: the shared map
			// first, then any album.
			String uuid = "";
			String title = "";
			String ownerId = "";
			String ownerName = "";
			String ownerPhotoUrl = "";
			long duration;

			SharedRecording_Model sMediaItem = DataHandler.getInstance().getSharedRecordingModels().get(mCollectionListItemModels.get(position).getId());
			if(sMediaItem != null)
			{
				uuid = sMediaItem.uuid;
				title = sMediaItem.title;
				ownerId = sMediaItem.ownerId;
				ownerName = sMediaItem.ownerName;
				ownerPhotoUrl = sMediaItem.ownerPhotoUrl;
				duration = sMediaItem.duration;
			}
			else
			{
				Recording_Model mediaItem = DataHandler.getInstance().findRecordingInAnyAlbum(mCollectionListItemModels.get(position).getId());
				if(mediaItem == null)
				{
					// If neither the shared map nor any album knows the ID, the row is left
					// unbound.
					return;
				}
				uuid = mediaItem.uuid;
				title = mediaItem.title;
				ownerId = mediaItem.ownerId;
				ownerName = mediaItem.ownerName;
				ownerPhotoUrl = mediaItem.ownerAvatar;
				duration = mediaItem.duration;
			}

			// A recording that is not in any album is labelled with the generic shared string
			// instead of a collection name.
			String collectionName = DataHandler.getInstance().findAlbumNameForRecording(mCollectionListItemModels.get(position).getId());
			if(TextUtils.isEmpty(collectionName))
			{
				vh.mInfo.setText(R.string.generic_recording_shared);
			}
			else
			{
				vh.mInfo.setText(mContext.getString(R.string.generic_in_collection, collectionName));
			}

			// Own recordings hide the avatar. For others, an empty photo URL cancels any pending
			// load and shows the default image.
			if(ownerId.equals(DataHandler.getInstance().getUserId()))
			{
				vh.mAvatar.setVisibility(View.GONE);
			}
			else
			{
				vh.mAvatar.setVisibility(View.VISIBLE);
				if(!TextUtils.isEmpty(ownerPhotoUrl))
				{
					Picasso.with(mContext).load(ownerPhotoUrl)
							.transform(new CropCircleTransformation())
							.error(mDefaultAccountRes)
							.into(vh.mAvatar);
				}
				else
				{
					Picasso.with(mContext).cancelRequest(vh.mAvatar);
					vh.mAvatar.setImageResource(mDefaultAccountRes);
				}
			}
			// The copy is needed because uuid is reassigned above, and the anonymous listener can
			// only capture an effectively final local.
			final String recordingId = uuid;
			vh.mLayout.setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					mListener.onItemClick(MediaIDHelper.generateMediaIDFromRecordingId(recordingId));
				}
			} );

			int state = getStateFromController(mContext, MediaIDHelper.generateMediaIDFromRecordingId(uuid));

			// The stopped and none states show no playback icon and reserve 60 dp; every other
			// state reserves 96 dp. This gives the title 36 dp more room when idle.
			int widthDeductionDp;
			switch(state)
			{
				case STATE_BUFFERING:
					widthDeductionDp = 96;
					vh.mBufferingProgressBar.setVisibility(View.VISIBLE);
					vh.mPlaybackStateImage.setVisibility(View.INVISIBLE);
					break;
				case STATE_PLAYING:
					widthDeductionDp = 96;
					vh.mBufferingProgressBar.setVisibility(View.GONE);
					vh.mPlaybackStateImage.setVisibility(View.VISIBLE);
					AnimationDrawable animationDrawable = (AnimationDrawable) ContextCompat.getDrawable(mContext, R.drawable.ic_equalizer_white_anim_36dp);
					vh.mPlaybackStateImage.setImageDrawable(animationDrawable);
					animationDrawable.start();
					break;
				case STATE_PAUSED:
					widthDeductionDp = 96;
					vh.mBufferingProgressBar.setVisibility(View.GONE);
					vh.mPlaybackStateImage.setVisibility(View.VISIBLE);
					vh.mPlaybackStateImage.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_play_arrow_black_24dp));
					break;
				case STATE_STOPPED:
				case STATE_NONE:
					widthDeductionDp = 60;
					vh.mBufferingProgressBar.setVisibility(View.GONE);
					vh.mPlaybackStateImage.setVisibility(View.GONE);
					vh.mPlaybackStateImage.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_play_arrow_black_24dp));
					break;
				default:
					widthDeductionDp = 96;
			}

			// setMaxWidth takes pixels, so the dp allowance is converted before it is subtracted
			// from the display width.
			vh.mTitle.setMaxWidth(DataHandler.getDisplayWidth() - DataHandler.getInstance().dpToPx(widthDeductionDp));
			vh.mTitle.setText(title);

			// This uses the same getUserId comparison as the avatar check, so own recordings show
			// no avatar and read "shared by me".
			if(ownerId.equals(DataHandler.getInstance().getUserId()))
			{
				vh.mDescription.setText(R.string.generic_shared_by_me);
			}
			else
			{
				vh.mDescription.setText(mContext.getString(R.string.generic_shared_by, ownerName));
			}
			// The duration is in milliseconds and is shown as elapsed seconds; for example, 125000
			// becomes 125, which formats as 02:05.
			vh.mLength.setText(DateUtils.formatElapsedTime((duration/1000)));
		}
		else if(holder.getItemViewType() == 1)
		{
			ItemViewHolder vh = (ItemViewHolder) holder;
			// The main recordings map is checked first, then AlbumHandler. If both miss, the ID is
			// logged and the row is left unbound.
			Recording_Model recordingModel = DataHandler.getInstance().getRecordingModels().get(mCollectionListItemModels.get(position).getId());
			if(recordingModel == null)
			{
				recordingModel = AlbumHandler.getInstance().getAlbumRecording(mCollectionListItemModels.get(position).getId());
				if(recordingModel == null)
				{
					Log.e("DEBUG", "RecordingModel is null " + mCollectionListItemModels.get(position).getId());
					return;
				}
			}
			final String recordingId = recordingModel.uuid;

			int state = getStateFromController(mContext, MediaIDHelper.generateMediaIDFromRecordingId(recordingModel.uuid));

			vh.mLayout.setOnClickListener( new View.OnClickListener()
			{
					@Override
					public void onClick(View view)
					{
						mListener.onItemClick(MediaIDHelper.generateMediaIDFromRecordingId(recordingId));
					}
			} );

			int widthDeductionDp;
			switch(state)
			{
				case STATE_BUFFERING:
					widthDeductionDp = 96;
					vh.mBufferingProgressBar.setVisibility(View.VISIBLE);
					vh.mPlaybackStateImage.setVisibility(View.INVISIBLE);
					break;
				case STATE_PLAYING:
					widthDeductionDp = 96;
					vh.mBufferingProgressBar.setVisibility(View.GONE);
					vh.mPlaybackStateImage.setVisibility(View.VISIBLE);
					AnimationDrawable animationDrawable= (AnimationDrawable) ContextCompat.getDrawable(mContext, R.drawable.ic_equalizer_white_anim_36dp);
					vh.mPlaybackStateImage.setImageDrawable(animationDrawable);
					animationDrawable.start();
					break;
				case STATE_PAUSED:
					widthDeductionDp = 96;
					vh.mBufferingProgressBar.setVisibility(View.GONE);
					vh.mPlaybackStateImage.setVisibility(View.VISIBLE);
					vh.mPlaybackStateImage.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_play_arrow_black_24dp));
					break;
				case STATE_STOPPED:
				case STATE_NONE:
					widthDeductionDp = 60;
					vh.mBufferingProgressBar.setVisibility(View.GONE);
					vh.mPlaybackStateImage.setVisibility(View.GONE);
					vh.mPlaybackStateImage.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_play_arrow_black_24dp));
					break;
				default:
					widthDeductionDp = 96;
			}

			// Demo recordings always reserve 32 dp, overriding the allowance chosen by the
			// playback state.
			if(recordingModel.isDemoRecording)
			{
				widthDeductionDp = 32;
			}
			vh.mTitle.setMaxWidth(DataHandler.getDisplayWidth() - DataHandler.getInstance().dpToPx(widthDeductionDp));
			vh.mTitle.setText(recordingModel.title);
			vh.mDescription.setText(recordingModel.place);
			vh.mLength.setText(DateUtils.formatElapsedTime((recordingModel.duration/1000)));

			// Both branches set the star's visibility, because recycled holders may still show
			// another row's star.
			if(SmartCollectionHandler.getInstance().isRecordingStarred(recordingModel.uuid))
			{
				vh.mStar.setVisibility(View.VISIBLE);
			}
			else
			{
				vh.mStar.setVisibility(View.GONE);
			}

		}
	}

	/**
	 * The model's type drives both the layout chosen in onCreateViewHolder and the branch taken in
	 * onBindViewHolder.
	 */
	@Override
	public int getItemViewType(int position)
	{
		return mCollectionListItemModels.get(position).getType();
	}

	@Override
	public int getItemCount()
	{
		return mCollectionListItemModels.size();
	}

	/**
	 * Unlike the shared-recordings adapter, taps are reported with a media ID string rather than a
	 * MediaItem.
	 */
	public interface OnItemClickListener
	{
		void onItemClick(String mediaId);
	}

}
