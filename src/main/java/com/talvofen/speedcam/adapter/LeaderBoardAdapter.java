/*
 * Binds a list of User records into leaderboard cards inside a RecyclerView. Each card shows a
 * name, a rating, an avatar loaded through Picasso and, in every mode except MY_TOP, a 1-based
 * rank. load stores the list together with the current LeaderBoardType, and it must run before any
 * row is bound, because binding switches on that mode. The card of the logged-in user is drawn in
 * bold orange and opens the auth screen when tapped. Every visual property is set in both branches
 * of each choice, so recycled cards carry nothing over from the user they showed before.
 */
package com.talvofen.speedcam.adapter;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.talvofen.speedcam.AuthActivity;
import com.talvofen.speedcam.light.R;
import com.talvofen.speedcam.util.UserPermissions;

import de.hdodenhof.circleimageview.CircleImageView;

import leaderboard.LeaderBoardType;

import java.util.ArrayList;
import java.util.List;

import app.model.User;

import com.squareup.picasso.Picasso;

public class LeaderBoardAdapter extends RecyclerView.Adapter<LeaderBoardAdapter.LeaderBoardViewHolder> {
    private static final String TAG = "LeaderBoardAdapter";
    private final Context mContext;
    private final Activity mActivity;
    /**
     * Every avatar request is tagged with this value, so Picasso can act on all of them together
     * by tag.
     */
    public static String PICASSO_TAG = "PICASSO_TAG";
    private List<User> mData = new ArrayList<>();
    /**
     * Read once in the constructor; if no user is logged in this stays null and no row is
     * highlighted.
     */
    private final User mCurrentUser;
    private final AnimatorSet mFlipAnimSet;
    private boolean mMyPositionAnimationConsumed;

    private LeaderBoardType mMode;

    /**
     * Loaded and lower-cased once here instead of on each bind; it replaces the normal rating
     * label only on the current user's card.
     */
    private String mYourRatingTitle;

    public LeaderBoardAdapter(Activity activity, Context context) {
        mContext = context;
        mActivity = activity;
        mCurrentUser = UserPermissions.getLoggedUser(mContext);

        mFlipAnimSet = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.animator.flip_card);

        mYourRatingTitle = context.getString(R.string.your_rating_title).toLowerCase();
    }

    public void clear() {
        mData.clear();
        notifyDataSetChanged();
    }


    /**
     * A null list is treated like an empty one, which leaves the board with no rows, while the
     * mode is still updated.
     */
    public void load(List<User> data, LeaderBoardType mode) {
        mMode = mode;

        mData.clear();
        if (data != null) {
            mData.addAll(data);
        }

        notifyDataSetChanged();
    }

    public static class LeaderBoardViewHolder extends RecyclerView.ViewHolder {
        public final CardView root;
        public final View viewContainer;
        public final CircleImageView avatar;
        public final TextView tv_displayedName;
        public final View tvPosContainer;
        public final TextView tv_pos;
        public final TextView tv_rating;
        public final TextView tv_rating_title;

        public LeaderBoardViewHolder(View itemView) {
            super(itemView);

            root = (CardView) itemView.findViewById(R.id.row1);
            viewContainer = itemView.findViewById(R.id.card_view_content);
            avatar = (CircleImageView) itemView.findViewById(R.id.avatar);
            tv_displayedName = (TextView) itemView.findViewById(R.id.displayedName);
            tvPosContainer =  itemView.findViewById(R.id.numberOfPosContainer);
            tv_pos = (TextView) itemView.findViewById(R.id.numberOfPos);
            tv_rating = (TextView) itemView.findViewById(R.id.rating);
            tv_rating_title = (TextView) itemView.findViewById(R.id.rating_title);
        }

    }
    @Override
    public LeaderBoardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.leaderboard_row, parent, false);

        return new LeaderBoardViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final LeaderBoardViewHolder holder, final int position) {
        User item = mData.get(position);

        // Starts as the normal text color; the current user's branch switches it to orange before
        // it is applied to the name.
        int colorToUse = R.color.lb_text_normal;

        // The logged-in user's own row is highlighted and opens the auth screen on click
        if (mCurrentUser != null && mCurrentUser.firebaseId.equalsIgnoreCase(item.firebaseId)) {
            holder.viewContainer.setBackgroundResource(R.drawable.main_item_bg2);

            holder.tv_displayedName.setTypeface(null, Typeface.BOLD);
            holder.tv_rating.setTypeface(null, Typeface.BOLD);
            holder.tv_rating_title.setText(mYourRatingTitle);

            colorToUse = R.color.orange;

            holder.tv_displayedName.setTextColor(ContextCompat.getColor(mContext, colorToUse));

            holder.avatar.setBorderColorResource(R.color.orange);
            // The click listener is set here and cleared in the other branch, so a recycled card
            // never keeps a listener that opens the auth screen for another user.
            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AuthActivity.start(mActivity);
                }
            });

            Log.d(TAG, "myPositionView setting  pos " + position);
            Log.d(TAG, "myPositionView = viewHolder.root;");

        } else {
            holder.viewContainer.setBackgroundResource(R.drawable.main_item_bg);
            holder.tv_displayedName.setTypeface(null, Typeface.NORMAL);
            holder.tv_rating.setTypeface(null, Typeface.NORMAL);
            holder.tv_rating_title.setText(R.string.rating);

            holder.tv_displayedName.setTextColor(ContextCompat.getColor(mContext, colorToUse));

            holder.root.setOnClickListener(null);

            holder.avatar.setBorderColorResource(android.R.color.transparent);
        }


        holder.tv_displayedName.setText(item.displayedName);
        holder.tv_rating.setText(item.rating.toString());

        // In MY_TOP the rank is hidden. In any other mode the rank is the adapter position plus
        // one, so position 0 shows "1" and position 9 shows "10".
        switch (mMode) {
            case MY_TOP:
                holder.tvPosContainer.setVisibility(View.GONE);
                break;
            default:
                holder.tvPosContainer.setVisibility(View.VISIBLE);
                holder.tv_pos.setText("" + (position + 1));
        }



        // A negative rating such as -3 uses the rating_negative color. Zero or any positive value
        // uses the normal color, which also resets a recycled card that last showed a negative
        // rating.
        holder.tv_rating.setTextColor(ContextCompat.getColor(mContext,
                item.rating.intValue() < 0 ? R.color.rating_negative : R.color.lb_text_normal));

        // TextUtils.isEmpty treats both null and "" as having no photo, so either one leads to the
        // placeholder branch.
        if (!TextUtils.isEmpty(item.photoUrl)) {
            // The placeholder stays in place until the download finishes. HIGH priority moves
            // these requests ahead of lower-priority loads in Picasso's queue.
            Picasso.with(mContext).load(item.photoUrl).tag(PICASSO_TAG)
                    .placeholder(R.drawable.unknown_user)
                    .priority(Picasso.Priority.HIGH)
                    .into(holder.avatar);
        } else {
            // A recycled row must not keep the previous user's picture.
            Picasso.with(mContext).cancelRequest(holder.avatar);
            holder.avatar.setImageResource(R.drawable.unknown_user);
        }
    }

    @Override
    public void onViewDetachedFromWindow(LeaderBoardViewHolder holder) {
        Log.d(TAG, "onViewDetachedFromWindow");
        super.onViewDetachedFromWindow(holder);
        // Clears any animation left on the card when it leaves the window, so the card does not
        // resume it once it is recycled.
        if (holder.root != null) {
            holder.root.clearAnimation();
        }
    }

    @Override
    public int getItemCount() {
        // Tracks the list filled by load and cleared by clear, both of which notify the view after
        // changing it.
        return mData.size();
    }
}
