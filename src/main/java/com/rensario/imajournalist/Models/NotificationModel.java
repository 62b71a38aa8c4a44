package com.rensario.imajournalist.Models;

import com.rensario.imajournalist.Connection.Api;
import com.rensario.imajournalist.Connection.ServiceCreator;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NotificationModel {

    private int id;
    // The sender's name and image.
    private String username;
    private String user_image;
    private String from_uid;
    private String post_uid;
    // "like", "comment" or "subsed".
    private String type;
    private boolean read;

    public int getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getUser_image() {
        return user_image;
    }

    public String getFrom_uid() {
        return from_uid;
    }

    public String getPost_uid() {
        return post_uid;
    }

    public String getType() {
        return type;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    /**
     * Loads one page of the user's notifications starting at start. An empty first page counts as
     * a server error, which shows the empty view.
     */
    public static void getNotifications(String userUid, final int start, final ModelCallback callback) {
        ServiceCreator.CreateService(Api.class).getNotifications("notifications", userUid, start).enqueue(new Callback<List<NotificationModel>>() {
            @Override
            public void onResponse(Call<List<NotificationModel>> call, Response<List<NotificationModel>> response) {
                if (response.isSuccessful() && response.body() != null && !(start == 0 && response.body().isEmpty())) {
                    callback.getItems(response.body());
                } else {
                    callback.serverError();
                }
            }

            @Override
            public void onFailure(Call<List<NotificationModel>> call, Throwable t) {
                callback.notConnection();
            }
        });
    }
}
