/*
 * Shows comments in a RecyclerView, each row with the author's round avatar, name, text and
 * formatted time, and lets the signed-in author edit or delete their own comment. Binding attaches
 * a long-press handler that checks the Firebase user's uid against the comment's author uid before
 * it shows a two-item popup menu. Edits and deletes go to the server through the adapter's Api
 * service. The adapter changes its list, and redraws, only when the reply body reads exactly
 * "Success". The list passed to the constructor is held by reference, so the caller and the
 * adapter share it.
 */
package com.rensario.imajournalist.Adapters;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.rensario.imajournalist.Connection.Api;
import com.rensario.imajournalist.Connection.ServiceCreator;
import com.rensario.imajournalist.Models.CommentModel;
import com.rensario.imajournalist.R;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.ViewHolder> {
    /**
     * Shared with the caller; deleteComment removes entries from it directly.
     */
    private List<CommentModel> list;

    /**
     * One Api service built by ServiceCreator for each adapter, used by both editComment and
     * deleteComment.
     */
    private Api api = ServiceCreator.CreateService(Api.class);

    public CommentAdapter(List<CommentModel> list) {
        this.list = list;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.comment_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        // The listeners below capture this model, so a later edit changes this very object in the
        // list.
        final CommentModel model = list.get(position);

        // A missing photo arrives either as null or as the text "null"; both fall back to the
        // account drawable, so a recycled row is always given a new image and does not keep the
        // previous author's photo.
        if (model.getComment_user_image() != null && !model.getComment_user_image().equals("null")) {
            // Glide is given the application context, so the load is not tied to the lifecycle of
            // the hosting screen.
            Glide.with(holder.image.getContext().getApplicationContext())
                    .load(model.getComment_user_image())
                    .apply(new RequestOptions().circleCrop())
                    .into(holder.image);
        } else {
            Glide.with(holder.image.getContext().getApplicationContext())
                    .load(R.drawable.account)
                    .apply(new RequestOptions().circleCrop())
                    .into(holder.image);
        }
        holder.username.setText(model.getComment_username());
        holder.text.setText(model.getComment_text());
        // The timestamp is read as milliseconds since the epoch and shown as day.month.year
        // hours:minutes on a 24-hour clock in the device's time zone; a new formatter is built on
        // every bind.
        holder.time.setText(new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(new Date(model.getComment_timestamp())));

        // Only the author of a comment can edit or delete it, from a menu opened by a long press.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                // Returning false leaves the long press unconsumed for anyone but the author,
                // including a signed-out user.
                if (user == null || !user.getUid().equals(model.getComment_user_uid())) {
                    return false;
                }
                PopupMenu popupMenu = new PopupMenu(view.getContext(), view);
                // Item ids 1 and 2 are what onMenuItemClick tells apart below.
                popupMenu.getMenu().add(Menu.NONE, 1, Menu.NONE, R.string.comment_edit);
                popupMenu.getMenu().add(Menu.NONE, 2, Menu.NONE, R.string.comment_delete);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        // Any id other than 1 is treated as delete.
                        if (menuItem.getItemId() == 1) {
                            editComment(holder, model);
                        } else {
                            deleteComment(model);
                        }
                        return true;
                    }
                });
                popupMenu.show();
                return true;
            }
        });
    }

    /**
     * Opens a dialog whose EditText starts with the current text; OK sends the new text with the
     * comment's uid. The holder only supplies a context.
     */
    private void editComment(ViewHolder holder, final CommentModel model) {
        final EditText editText = new EditText(holder.itemView.getContext());
        editText.setText(model.getComment_text());
        new AlertDialog.Builder(holder.itemView.getContext())
                .setTitle(R.string.comment_edit)
                .setView(editText)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        final String text = editText.getText().toString();
                        // The text is captured before the request, so the model later gets exactly
                        // what was sent.
                        api.updateComment("updateComment", text, model.getUid()).enqueue(new Callback<ResponseBody>() {
                            @Override
                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                try {
                                    // The reply is read as a plain string and compared with
                                    // "Success"; any other reply leaves the old text on screen,
                                    // and an IOException while reading the body is swallowed.
                                    if (response.body().string().equals("Success")) {
                                        model.setComment_text(text);
                                        // The whole list is redrawn because the row's position may
                                        // have changed while the request was pending.
                                        notifyDataSetChanged();
                                    }
                                } catch (IOException ignored) {

                                }
                            }

                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable t) {

                            }
                        });
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Asks the server to delete the comment by uid and, on a "Success" reply, removes the matching
     * entries from the shared list.
     */
    private void deleteComment(final CommentModel model) {
        api.deleteComment("deleteComment", model.getUid()).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    if (response.body().string().equals("Success")) {
                        // The entry is found by uid, not by the position it was bound at, because
                        // rows may have been added or removed while the request was pending.
                        for (int i = 0; i < list.size(); i++) {
                            if (model.getUid().equals(list.get(i).getUid())) {
                                list.remove(i);
                                // notifyItemRemoved animates just that row instead of redrawing
                                // the whole list.
                                notifyItemRemoved(i);
                            }
                        }
                    }
                } catch (IOException ignored) {

                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Holds the row's avatar and three text views, looked up once when the row is inflated.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView image;
        private TextView username, text, time;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.comment_item_image);
            username = itemView.findViewById(R.id.comment_item_username);
            text = itemView.findViewById(R.id.comment_item_text);
            time = itemView.findViewById(R.id.comment_item_time);
        }
    }
}
