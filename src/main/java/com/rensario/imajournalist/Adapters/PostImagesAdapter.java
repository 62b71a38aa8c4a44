/*
 * Shows the images picked for a new post as a RecyclerView of thumbnails, each with a remove
 * button. Entries are URI strings parsed for Glide. A remove tap hands the entry's string to the
 * OnPhotoRemoveListener. The adapter never changes its own list, so removing the entry and
 * refreshing are left to the listener.
 */
package com.rensario.imajournalist.Adapters;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.rensario.imajournalist.OnPhotoRemoveListener;
import com.rensario.imajournalist.R;

import java.util.List;

public class PostImagesAdapter extends RecyclerView.Adapter<PostImagesAdapter.ViewHolder> {
    private List<String> list;
    private OnPhotoRemoveListener listener;

    /**
     * Built before the fragment has a context, so context may be null: the views use their own.
     */
    public PostImagesAdapter(List<String> list, Context context, OnPhotoRemoveListener listener) {
        this.list = list;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.post_image_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        // Each string goes through Uri.parse before loading, so entries are URI text rather than
        // plain file paths.
        Glide.with(holder.image.getContext().getApplicationContext()).load(Uri.parse(list.get(position))).into(holder.image);
        holder.remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at tap time, not at bind time, so the right entry is
                // reported even after earlier items were removed without this row being bound
                // again.
                listener.PhotoRemoved(list.get(holder.getAdapterPosition()));
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView image;
        private ImageButton remove;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.post_image_item_image);
            remove = itemView.findViewById(R.id.post_image_item_remove);
        }
    }
}
