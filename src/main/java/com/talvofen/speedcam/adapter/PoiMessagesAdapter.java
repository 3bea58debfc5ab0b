/*
 * Shows POI messages in a RecyclerView, each with the author's avatar and name, the text, a
 * relative timestamp and like and dislike buttons. Messages come in through loadData, which
 * replaces the list, or add, which puts one on top. A tap on a vote button updates only that row's
 * button visibility and passes the message and the vote to the OnRateListener given at
 * construction.
 */
package com.talvofen.speedcam.adapter;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talvofen.speedcam.light.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.squareup.picasso.Picasso;
import messages.PoiMessage;

public class PoiMessagesAdapter extends RecyclerView.Adapter<PoiMessagesAdapter.PoiMessageViewHolder> {
	private final static String TAG = "PoiMessagesAdapter";
	private Context mContext;
	private final OnRateListener mOuterListener;

	/**
	 * isLike is true for a like and false for a dislike.
	 */
	public interface OnRateListener {
		void onRate(PoiMessage msg, boolean isLike);
	}

	/**
	 * Guarded both by the synchronized wrapper and by the synchronized mutators, so add and
	 * loadData calls from different threads do not interleave.
	 */
	private List<PoiMessage> mData = Collections.synchronizedList(new ArrayList<>());

	public PoiMessagesAdapter(Context context, OnRateListener listener) {
		mContext = context;
		mOuterListener = listener;
	}

	/**
	 * Inserts at index 0, so the newest message shows at the top, then redraws the whole list.
	 */
	public synchronized void add(PoiMessage message) {
		Log.d(TAG, "loadData");
		mData.add(0, message);

		notifyDataSetChanged();
	}

	/**
	 * Replaces all messages with the contents of the given list.
	 */
	public synchronized void loadData(List<PoiMessage> messages) {
		Log.d(TAG, "loadData");
		mData.clear();
		mData.addAll(messages);
		notifyDataSetChanged();
	}

	@Override
	public void onBindViewHolder(final PoiMessageViewHolder holder, int position) {
		Log.d(TAG, "onBindViewHolder");
		final PoiMessage rowItem = mData.get(position);

		Picasso.with(mContext)
				.load(rowItem.user.photoUrl)
				.placeholder(R.drawable.unknown_user)
				.into(holder.avatar);

		holder.userName.setText(rowItem.user.displayedName);
		holder.message.setText(rowItem.message);

		// One listener serves both buttons and branches on the clicked view's id. Like hides
		// itself and shows dislike, and the reverse for dislike, so a vote can be changed; with no
		// outer listener a tap does nothing.
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				if (mOuterListener != null) {
					switch (view.getId()) {
						case R.id.m_like:
							holder.like.setVisibility(View.INVISIBLE);
							holder.dislike.setVisibility(View.VISIBLE);
							mOuterListener.onRate(rowItem, true);
							break;
						case R.id.m_dislike:
							holder.dislike.setVisibility(View.INVISIBLE);
							holder.like.setVisibility(View.VISIBLE);
							mOuterListener.onRate(rowItem, false);
							break;
					}
				}
			}
		};

		holder.like.setOnClickListener(listener);
		holder.dislike.setOnClickListener(listener);
		// A recycled holder may carry a hidden button from another message's vote.
		holder.like.setVisibility(View.VISIBLE);
		holder.dislike.setVisibility(View.VISIBLE);

		// createTS is read as epoch milliseconds and shown relative to now, such as "5 minutes
		// ago".
		holder.dateUpdate.setText(DateUtils.getRelativeTimeSpanString(rowItem.createTS));
	}

	@Override
	public PoiMessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		Log.d(TAG, "onCreateViewHolder");

		View itemView = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.poi_message_layout, parent, false);
		return new PoiMessageViewHolder(itemView);
	}

	@Override
	public int getItemCount() {
		return mData.size();
	}

	/**
	 * Looks up the row's views once per holder so each bind avoids repeated findViewById calls.
	 */
	static class PoiMessageViewHolder extends RecyclerView.ViewHolder {
		public CircleImageView avatar;
		public TextView userName, message, dateUpdate;
		public View like, dislike;

		public PoiMessageViewHolder(final View itemView) {
			super(itemView);
			avatar = (CircleImageView) itemView.findViewById(R.id.avatar);
			userName = (TextView) itemView.findViewById(R.id.userName);
			message = (TextView) itemView.findViewById(R.id.message);
			dateUpdate = (TextView) itemView.findViewById(R.id.dateUpdate);
			like = itemView.findViewById(R.id.m_like);
			dislike = itemView.findViewById(R.id.m_dislike);
		}
	}
}
