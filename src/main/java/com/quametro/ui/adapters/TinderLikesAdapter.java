/*
 * Feeds a RecyclerView with WeLikeUser entries, loads each avatar through Glide, and reports a tap
 * on the avatar to the OnItemClickListener. The SubscriptionManager value is read on every count
 * and bind. When it is zero or less, only the first ten entries show and their avatars are
 * blurred. A flag array, filled randomly once in the constructor, decides which of the first ten
 * rows show the activity layout.
 */
package com.quametro.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.quametro.R;
import com.quametro.connect.WeLikeUser;
import com.quametro.manager.SubscriptionManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import jp.wasabeef.glide.transformations.BlurTransformation;

public class TinderLikesAdapter extends RecyclerView.Adapter<TinderLikesAdapter.ViewHolder> {
    public List<WeLikeUser> mLikers = new ArrayList<>();
    public Context mContext;
    /**
     * One flag per position 0–9, where 1 shows layoutAcivity for that row; rows at index 10 or
     * later never show it.
     */
    public int[] activityUser = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public final OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(WeLikeUser item);
    }

    public TinderLikesAdapter(Context context, OnItemClickListener listener) {
        this.mContext = context;
        this.listener = listener;
        // nextInt(4)+1 gives 1 to 4 picks, each in 0..8, so index 9 stays 0; repeats can set fewer
        // flags, e.g. cont=3 with picks 2, 5, 2 marks only two.
        Random rand = new Random();
        int cont = rand.nextInt(4) + 1;
        for (int i = 0; i < cont; i++) {
            Random randActivity = new Random();
            int actPos = randActivity.nextInt(9);
            activityUser[actPos] = 1;
        }
    }

    public void clear() {
        mLikers.clear();
    }

    public int count(){
        return  mLikers.size();
    }

    @Override
    public int getItemCount() {
        // Subscribed users see every entry, otherwise the count is capped: 25 likers give 10 rows,
        // 4 likers give 4.
        if(SubscriptionManager.getInstance(mContext).getSubscription()>0){
            return  mLikers.size();
        }
        return Math.min(mLikers.size(), 10);
    }

    /**
     * Looks up the entry at this adapter position, removes it by object, and returns its userID to
     * the caller.
     */
    public String removeLiker(int position) {
        WeLikeUser weLikeUser = mLikers.get(position);
        String userID = weLikeUser.userID;
        mLikers.remove(weLikeUser);
        notifyDataSetChanged();
        return userID;
    }

    /**
     * Appends rather than replaces; clear first to reload.
     */
    public void setLikers(List<WeLikeUser> likers) {
        mLikers.addAll(likers);
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int position) {
        WeLikeUser weLikeUser = mLikers.get(position);
        RequestOptions options = new RequestOptions()
                .skipMemoryCache(false)
                .dontAnimate()
                .centerCrop();
        // For non-subscribers the options are replaced outright, so the blurred load drops
        // centerCrop and dontAnimate.
        if (SubscriptionManager.getInstance(mContext).getSubscription() <= 0) {
            options = RequestOptions.bitmapTransform(new BlurTransformation(25, 3));
        }
        // A RuntimeException while starting the load is swallowed so the rest of the bind still
        // runs.
        try {
            Glide.with(mContext).load(weLikeUser.userAvatarPath).placeholder(R.drawable.black_semi_transparent).apply(options).into(viewHolder.imgAvatar);
        } catch (RuntimeException e) { }
        // Reset first because a recycled holder keeps the visibility from its previous row.
        viewHolder.layoutAcivity.setVisibility(View.GONE);
        // The position < 10 check keeps later rows, shown to subscribers, from indexing past the
        // ten-slot array.
        if (position < 10 && activityUser[position] == 1) {
            viewHolder.layoutAcivity.setVisibility(View.VISIBLE);
        }
        viewHolder.bind(weLikeUser, listener);
    }

    @Override
    public @NonNull
    ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View contactView = LayoutInflater.from(parent.getContext()).inflate(R.layout.tinder_liker_view, parent, false);
        return new ViewHolder(contactView);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView imgAvatar;
        public RelativeLayout layoutAcivity;

        public ViewHolder(@NonNull View view) {
            super(view);
            imgAvatar = view.findViewById(R.id.imgAvatar);
            layoutAcivity = view.findViewById(R.id.layoutAcivity);
        }

        public void bind(final WeLikeUser item, final OnItemClickListener listener) {
            imgAvatar.setOnClickListener(v -> listener.onItemClick(item));
        }
    }

}
