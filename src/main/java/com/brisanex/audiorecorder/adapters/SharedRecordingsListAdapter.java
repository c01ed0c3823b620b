/*
 * Binds a flat list of date-header rows and shared-recording rows to a RecyclerView, choosing each
 * row's layout from the type its model reports. For a recording row it takes the row's MediaItem,
 * extracts an ID from the media ID, and looks up the shared-recording details in DataHandler to
 * fill the title, owner line, like count and avatar. It then overlays the playback status, read
 * from the activity's MediaControllerCompat, on the avatar slot. Row taps and the comment menu
 * entry are passed to the OnItemClickListener supplied at construction, along with the row's
 * MediaItem. The list is kept by reference, so later changes made by the caller need an adapter
 * notification to appear.
 */
package com.brisanex.audiorecorder.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.brisanex.audiorecorder.R;
import com.brisanex.audiorecorder.datalayer.DataHandler;
import com.brisanex.audiorecorder.helpers.DarkModeHelper;
import com.brisanex.audiorecorder.helpers.MediaIDHelper;
import com.brisanex.audiorecorder.models.RecordingListItem_Model;
import com.brisanex.audiorecorder.models.SharedRecording_Model;
import com.squareup.picasso.Picasso;

import java.util.List;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

public class SharedRecordingsListAdapter
	extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
	/**
	 * These values must match what RecordingListItem_Model.getType returns, because
	 * getItemViewType passes that value through unchanged.
	 */
	private static final int VIEW_TYPE_DATE = 0;
	private static final int VIEW_TYPE_RECORDING = 1;
	private Activity mContext;
	private LayoutInflater mInflater;
	private List<RecordingListItem_Model> mSharedRecordingListItemModels;
	private OnItemClickListener mListener;
	/**
	 * These match the PlaybackStateCompat values that getStateFromController returns without
	 * translation. Any other state value has no case in the bind switch, so the playback views
	 * keep their current setup.
	 */
	private static final int STATE_NONE = 0;
	private static final int STATE_STOPPED = 1;
	private static final int STATE_PAUSED = 2;
	private static final int STATE_PLAYING = 3;
	private static final int STATE_BUFFERING = 6;

	/**
	 * Returns the live controller state only when MediaIDHelper reports this item as the one
	 * playing; every other row gets STATE_NONE and shows its avatar. The activity needs an
	 * attached media controller whenever an item is reported playing.
	 */
	static private int getStateFromController(Activity activity, MediaBrowserCompat.MediaItem mediaItem)
	{
		if(MediaIDHelper.isMediaItemPlaying(activity, mediaItem.getMediaId()))
		{
			MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(activity);
			PlaybackStateCompat pbState = mediaController.getPlaybackState();
			return pbState.getState();
		}
		return STATE_NONE;
	}

	/**
	 * Both layouts share this holder. A field whose ID is not in the inflated layout stays null,
	 * so date rows may only use mTitle.
	 */
	private static class ItemViewHolder extends RecyclerView.ViewHolder
	{
		private RelativeLayout mLayout;
		private ImageView mOwnerImage;
		private ProgressBar mBufferingProgressBar;
		private ImageView mPlaybackStateImage;
		private View mNotificationIcon;
		private TextView mTitle;
		private TextView mDescription;
		private TextView mLikeCount;
		private ImageView mMoreOptions;

		private ItemViewHolder(View view)
		{
			super(view);
			mLayout = (RelativeLayout) view.findViewById(R.id.item_layout);
			mOwnerImage = (ImageView) view.findViewById(R.id.owner_image);
			mBufferingProgressBar = (ProgressBar) view.findViewById(R.id.buffering_progressbar);
			mPlaybackStateImage = (ImageView) view.findViewById(R.id.playback_state_iv);
			mNotificationIcon = (View) view.findViewById(R.id.notification_icon);
			mTitle = (TextView) view.findViewById(R.id.title);
			mDescription = (TextView) view.findViewById(R.id.description);
			mLikeCount = (TextView) view.findViewById(R.id.like_count);
			mMoreOptions = (ImageView) view.findViewById(R.id.more_options);
		}
	}

	public SharedRecordingsListAdapter(Activity context, List<RecordingListItem_Model> recordingListItemModels, OnItemClickListener listener)
	{
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		mSharedRecordingListItemModels = recordingListItemModels;
		mListener = listener;
	}

	/**
	 * Recording rows get the shared-recording layout; date rows and any unknown type get the
	 * date-header layout.
	 */
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		View view;
		switch(viewType)
		{
			case VIEW_TYPE_RECORDING:
			{
				view = mInflater.inflate(R.layout.list_item_shared_recording, parent, false);
				return new ItemViewHolder(view);
			}
			case VIEW_TYPE_DATE:
			default:
			{
				view = mInflater.inflate(R.layout.list_item_recording_group_date, parent, false);
				return new ItemViewHolder(view);
			}
		}
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		// This cast holds because onCreateViewHolder only ever creates ItemViewHolder instances.
		ItemViewHolder vh = (ItemViewHolder) holder;
		if(holder.getItemViewType() == VIEW_TYPE_DATE)
		{
			vh.mTitle.setText(mSharedRecordingListItemModels.get(position).getDate());
		}
		else if(holder.getItemViewType() == VIEW_TYPE_RECORDING)
		{
			MediaBrowserCompat.MediaItem mediaItem = mSharedRecordingListItemModels.get(position).getMediaItem();
			// The row model carries only the MediaItem. The full shared record is held in
			// DataHandler's map, keyed by the ID that MediaIDHelper extracts from the media ID.
			SharedRecording_Model smi = DataHandler.getInstance().getSharedRecordingModels().get(MediaIDHelper.extractMusicIDFromMediaID(mediaItem.getMediaId()));
			// If no shared record exists, the method returns before touching any view, so this row
			// is left unbound.
			if(smi == null)
			{
				return;
			}
			// The listener captures the MediaItem from this bind; rebinding a recycled holder
			// replaces the listener.
			vh.mLayout.setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					mListener.onItemClick(mediaItem);
				}
			} );

			// Both branches set the visibility and the title color, because a recycled holder may
			// still carry the state of another row.
			if(smi.hasUpdate)
			{
				vh.mNotificationIcon.setVisibility(View.VISIBLE);
				vh.mTitle.setTextColor( Color.parseColor("#4A90E2") );
			}
			else
			{
				vh.mNotificationIcon.setVisibility(View.GONE);
				vh.mTitle.setTextColor( Color.parseColor("#252033") );
			}
			vh.mTitle.setText(smi.title);

			// A row reads "from me" when the owner is the current user or when ownerId is empty.
			// For other owners, an empty ownerName hides the description line completely.
			if(smi.ownerId.equals(DataHandler.getInstance().getUserModel().uId) || smi.ownerId.equals(""))
			{
				vh.mDescription.setVisibility(View.VISIBLE);
				vh.mDescription.setText(R.string.generic_from_me);
			}
			else
			{
				if(TextUtils.isEmpty(smi.ownerName))
				{
					vh.mDescription.setVisibility(View.GONE);
				}
				else
				{
					vh.mDescription.setVisibility(View.VISIBLE);
					vh.mDescription.setText(mContext.getString(R.string.generic_from, smi.ownerName));
				}
			}

			// Zero or negative counts hide the label, 1 uses the singular string, and larger
			// counts are formatted into the plural string; for example, 5 gives generic_more_like
			// filled with 5.
			if(smi.likeCount <= 0)
			{
				vh.mLikeCount.setVisibility(View.GONE);
			} else if(smi.likeCount == 1)
			{
				vh.mLikeCount.setVisibility(View.VISIBLE);
				vh.mLikeCount.setText( R.string.generic_one_like );
			} else
			{
				vh.mLikeCount.setVisibility(View.VISIBLE);
				vh.mLikeCount.setText(mContext.getString( R.string.generic_more_like, smi.likeCount ));
			}

			// The owner photo is cropped to a circle, with the default account icon used if
			// loading fails. Without a URL the default icon is loaded directly, which also
			// replaces any photo left on a recycled holder.
			if(!TextUtils.isEmpty(smi.ownerPhotoUrl))
			{
				Picasso.with(mContext).load(smi.ownerPhotoUrl)
						.transform(new CropCircleTransformation())
						.error(R.drawable.ic_account_circle_purple_24dp)
						.into(vh.mOwnerImage);
			}
			else
			{
				Picasso.with(mContext).load(R.drawable.ic_account_circle_purple_24dp)
						.placeholder(R.drawable.ic_account_circle_purple_24dp)
						.into(vh.mOwnerImage);
			}

			// The popup is built on each tap through DarkModeHelper. Only action_comment is
			// forwarded, but every menu selection is reported as handled.
			vh.mMoreOptions.setOnClickListener( new View.OnClickListener()
			{
					@Override
					public void onClick(View view)
					{
						PopupMenu popupMenu = DarkModeHelper.getPopupMenu(mContext, vh.mMoreOptions);
						MenuInflater popupMenuInflater = popupMenu.getMenuInflater();
						popupMenuInflater.inflate(R.menu.shared_recording_options, popupMenu.getMenu());
						popupMenu.show();
						popupMenu.setOnMenuItemClickListener( new PopupMenu.OnMenuItemClickListener()
						{
							@Override
							public boolean onMenuItemClick( MenuItem menuItem )
							{
								if(menuItem.getItemId() == R.id.action_comment)
								{
									mListener.onItemComment(mediaItem);
								}
								return true;
							}
						});
					}
			} );

			// Buffering swaps the avatar for the spinner. Playing shows the equalizer animation,
			// which has to be started explicitly because an AnimationDrawable does not run on its
			// own. Paused shows the play arrow. Stopped and none restore the avatar.
			int state = getStateFromController(mContext, mediaItem);
			switch(state)
			{
				case STATE_BUFFERING:
					vh.mOwnerImage.setVisibility(View.INVISIBLE);
					vh.mBufferingProgressBar.setVisibility(View.VISIBLE);
					vh.mPlaybackStateImage.setVisibility(View.INVISIBLE);
					break;
				case STATE_PLAYING:
					vh.mOwnerImage.setVisibility(View.INVISIBLE);
					vh.mBufferingProgressBar.setVisibility(View.GONE);
					vh.mPlaybackStateImage.setVisibility(View.VISIBLE);
					AnimationDrawable animationDrawable = (AnimationDrawable) ContextCompat.getDrawable(mContext, R.drawable.ic_equalizer_white_anim_36dp);
					vh.mPlaybackStateImage.setImageDrawable(animationDrawable);
					animationDrawable.start();
					break;
				case STATE_PAUSED:
					vh.mOwnerImage.setVisibility(View.INVISIBLE);
					vh.mBufferingProgressBar.setVisibility(View.GONE);
					vh.mPlaybackStateImage.setVisibility(View.VISIBLE);
					vh.mPlaybackStateImage.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_play_arrow_black_24dp));
					break;
				case STATE_STOPPED:
				case STATE_NONE:
					vh.mOwnerImage.setVisibility(View.VISIBLE);
					vh.mBufferingProgressBar.setVisibility(View.GONE);
					vh.mPlaybackStateImage.setVisibility(View.GONE);
					vh.mPlaybackStateImage.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_play_arrow_black_24dp));
			}
		}
	}

	/**
	 * The model's type feeds both onCreateViewHolder and the branch chosen in onBindViewHolder.
	 */
	@Override
	public int getItemViewType(int position)
	{
		return mSharedRecordingListItemModels.get(position).getType();
	}

	@Override
	public int getItemCount()
	{
		return mSharedRecordingListItemModels.size();
	}

	/**
	 * Implemented by the host; both callbacks receive the MediaItem of the row that was tapped.
	 */
	public interface OnItemClickListener
	{
		void onItemClick(MediaBrowserCompat.MediaItem mediaItem);
		void onItemComment(MediaBrowserCompat.MediaItem mediaItem);
	}

}
