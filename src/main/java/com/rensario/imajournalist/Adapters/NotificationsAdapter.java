/*
 * Backs a ListView of notifications. Each row shows the sender's round avatar, a sentence chosen
 * by the notification type, and a tint while unread. Tapping a row marks it read locally and on
 * the server, then opens the post, or the sender's profile for a follow. The end flag turns true
 * once the last row has been drawn; outside code can read it through isEnd and reset it through
 * setEnd.
 */
package com.rensario.imajournalist.Adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.rensario.imajournalist.Connection.Api;
import com.rensario.imajournalist.Connection.ServiceCreator;
import com.rensario.imajournalist.Models.NotificationModel;
import com.rensario.imajournalist.PostActivity;
import com.rensario.imajournalist.R;
import com.rensario.imajournalist.UserActivity;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NotificationsAdapter extends BaseAdapter {
    private List<NotificationModel> list;
    private Context context;

    /**
     * Set by getView when the row at the last index is requested; nothing in this class clears it.
     */
    private boolean end = false;

    private Api api = ServiceCreator.CreateService(Api.class);

    public boolean isEnd() {
        return end;
    }

    public void setEnd(boolean end) {
        this.end = end;
    }

    public NotificationsAdapter(List<NotificationModel> list, Context context) {
        this.list = list;
        this.context = context;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the notification's own id, not its position.
        return list.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Example: with 20 items, drawing position 19 sets end.
        if (list.size() - 1 == position) {
            setEnd(true);
        }
        // A recycled row is reused as it is; everything below is bound onto it again, including
        // the click listener.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.notification_item, parent, false);
        }
        final NotificationModel model = list.get(position);
        ImageView image = convertView.findViewById(R.id.notification_item_image);
        TextView text = convertView.findViewById(R.id.notification_item_text);

        // Same "null" text check as the other adapters; a missing photo shows the account
        // drawable.
        if (model.getUser_image() != null && !model.getUser_image().equals("null")) {
            Glide.with(context.getApplicationContext()).load(model.getUser_image()).apply(new RequestOptions().circleCrop()).into(image);
        } else {
            Glide.with(context.getApplicationContext()).load(R.drawable.account).apply(new RequestOptions().circleCrop()).into(image);
        }

        // The type string picks a format string, and the sender's username fills its placeholder.
        switch (model.getType()) {
            case "like":
                text.setText(String.format(context.getString(R.string.liked_your_post), model.getUsername()));
                break;
            case "comment":
                text.setText(String.format(context.getString(R.string.commented_your_post), model.getUsername()));
                break;
            case "subsed":
                text.setText(String.format(context.getString(R.string.subsed_to_you), model.getUsername()));
                break;
        }

        // Unread notifications are tinted.
        convertView.setBackgroundColor(model.isRead() ? Color.TRANSPARENT : Color.parseColor("#332196F3"));

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The read flag is set and the list redrawn before the request, so the tint clears
                // at once whatever the server replies; tapping a row that is already read sends
                // nothing.
                if (!model.isRead()) {
                    model.setRead(true);
                    notifyDataSetChanged();
                    api.notificationRead("notificationRead", model.getId()).enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {

                        }
                    });
                }
                // A follow has no post: it opens the follower's profile.
                boolean follow = model.getType().equals("subsed");
                // Every other type opens PostActivity with the post's uid under the same "uid"
                // extra.
                Intent open = new Intent(view.getContext(), follow ? UserActivity.class : PostActivity.class);
                open.putExtra("uid", follow ? model.getFrom_uid() : model.getPost_uid());
                view.getContext().startActivity(open);
            }
        });
        return convertView;
    }
}
