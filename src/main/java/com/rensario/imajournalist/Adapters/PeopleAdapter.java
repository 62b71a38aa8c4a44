/*
 * Binds PeopleModel entries into RecyclerView rows, each with a round avatar and a username. A tap
 * goes to a profile screen that is picked by comparing uids with the Firebase user. The list is
 * held by reference, so callers such as FollowActivity and LikesModalSheet fill it and call
 * notifyDataSetChanged themselves.
 */
package com.rensario.imajournalist.Adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.rensario.imajournalist.AccountActivity;
import com.rensario.imajournalist.Models.PeopleModel;
import com.rensario.imajournalist.R;
import com.rensario.imajournalist.UserActivity;

import java.util.List;

/**
 * Rows of people (search results, follows, likers). A tap opens the person's profile:
 * AccountActivity for the signed-in user, UserActivity with the "uid" extra for anyone else.
 */
public class PeopleAdapter extends RecyclerView.Adapter<PeopleAdapter.ViewHolder> {
    /**
     * Held by reference; the adapter itself never changes it.
     */
    private List<PeopleModel> list;

    public PeopleAdapter(List<PeopleModel> list) {
        this.list = list;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.people_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The click listener captures this model for the uid it opens.
        final PeopleModel model = list.get(position);
        holder.name.setText(model.getUsername());

        // The server sends the text "null" for a user without a photo.
        Object image = model.getUser_image() != null && !model.getUser_image().equals("null")
                ? model.getUser_image() : R.drawable.account;
        // The three option sets are merged: round crop, a gray placeholder while loading, and
        // Glide's automatic disk caching.
        Glide.with(holder.image.getContext().getApplicationContext())
                .load(image)
                .apply(new RequestOptions().circleCrop())
                .apply(new RequestOptions().placeholder(R.color.gray700))
                .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC))
                .into(holder.image);

        // A new listener is attached on every bind, so a recycled row opens the person it now
        // shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Context context = view.getContext();
                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                // A signed-out user has no uid to match, so every row then opens UserActivity.
                if (user != null && model.getUid().equals(user.getUid())) {
                    context.startActivity(new Intent(context, AccountActivity.class));
                } else {
                    Intent profile = new Intent(context, UserActivity.class);
                    profile.putExtra("uid", model.getUid());
                    context.startActivity(profile);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView name;

        /**
         * Looks up the avatar and name views once per inflated row.
         */
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.people_item_image);
            name = itemView.findViewById(R.id.people_item_name);
        }
    }
}
