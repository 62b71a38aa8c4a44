/*
 * Declares the Retrofit endpoints the app calls on its backend. Most methods post form-encoded
 * fields to api.php, and each of those sends a "type" field next to the operation's own fields.
 * Five methods instead post one model object as a JSON body to their own PHP script, and the Gson
 * converter set up in ServiceCreator writes that JSON. Every method returns an unstarted Call, so
 * nothing is sent until the caller executes or enqueues it. Typed results are parsed by Gson from
 * the reply, while ResponseBody results give the caller the raw reply text to read.
 */
package com.rensario.imajournalist.Connection;

import com.rensario.imajournalist.Models.CommentModel;
import com.rensario.imajournalist.Models.Link;
import com.rensario.imajournalist.Models.NewsModel;
import com.rensario.imajournalist.Models.NotificationModel;
import com.rensario.imajournalist.Models.PeopleModel;
import com.rensario.imajournalist.Models.UserModel;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Instances come from ServiceCreator.CreateService(Api.class); the relative paths below are
 * resolved against its base URL.
 */
public interface Api {

    /**
     * Gson expects a JSON array in the reply and turns each element into a Link.
     */
    @FormUrlEncoded
    @POST("api.php")
    Call<List<Link>> getLink(@Field("type") String type, @Field("url") String url);

    /**
     * Retrofit sends the boolean as the text "true" or "false" under the field name "insert", not
     * "status".
     */
    @FormUrlEncoded
    @POST("api.php")
    Call<ResponseBody> bookmark(@Field("type") String type, @Field("insert") boolean status, @Field("post_uid") String postUid, @Field("user_uid") String userUid);

    /**
     * Uses no FormUrlEncoded, because the Link is written as a JSON request body; the reply is
     * parsed as a single Link object rather than a list.
     */
    @POST("insert_link.php")
    Call<Link> insertLink(@Body Link link);

    @POST("insertUser.php")
    Call<ResponseBody> insertNewUser(@Body UserModel userModel);

    @POST("insert_news.php")
    Call<ResponseBody> insertNews(@Body NewsModel newsModel);

    @POST("insert_comment.php")
    Call<ResponseBody> insertComment(@Body CommentModel commentModel);

    /**
     * Returns the raw reply, so the caller must read and interpret the body itself.
     */
    @POST("checkUser.php")
    Call<ResponseBody> checkUser(@Body UserModel userModel);

    /**
     * The overload with an extra account_uid field posts three fields instead of two; the same
     * form names must match what api.php reads.
     */
    @FormUrlEncoded
    @POST("api.php")
    Call<List<UserModel>> getUserInfo(@Field("type") String type, @Field("user_uid") String useId);

    @FormUrlEncoded
    @POST("api.php")
    Call<ResponseBody> insertToken(@Field("type") String type, @Field("user_uid") String userId, @Field("token") String token);

    @FormUrlEncoded
    @POST("api.php")
    Call<ResponseBody> removeToken(@Field("type") String type, @Field("token") String token);

    @FormUrlEncoded
    @POST("api.php")
    Call<ResponseBody> changeLocation(@Field("type") String type, @Field("user_uid") String user_uid, @Field("location") String location);

    @FormUrlEncoded
    @POST("api.php")
    Call<List<PeopleModel>> getLikedUsers(@Field("type") String type, @Field("post_uid") String postUid);

    /**
     * Carries both the boolean "status" and an integer "like" count in one form.
     */
    @FormUrlEncoded
    @POST("api.php")
    Call<ResponseBody> setLike(@Field("type") String type, @Field("status") boolean status, @Field("post_uid") String postUid, @Field("user_uid") String userUid, @Field("like") int count);

    @FormUrlEncoded
    @POST("api.php")
    Call<ResponseBody> getLikeCount(@Field("type") String type, @Field("post_uid") String post_uid);

    @FormUrlEncoded
    @POST("api.php")
    Call<List<NewsModel>> getPost(@Field("type") String type, @Field("post_uid") String post_uid);

    @FormUrlEncoded
    @POST("api.php")
    Call<List<NewsModel>> getPost(@Field("type") String type, @Field("post_uid") String post_uid, @Field("user_uid") String user_uid);

    /**
     * Parameter order differs from most methods, but only the form field names matter;
     * "limit_start" is the paging offset value passed through unchanged.
     */
    @FormUrlEncoded
    @POST("api.php")
    Call<List<CommentModel>> getComments(@Field("post_uid") String post_uid, @Field("limit_start") int start, @Field("type") String type);

    @FormUrlEncoded
    @POST("api.php")
    Call<ResponseBody> deleteComment(@Field("type") String type, @Field("uid") String uid);

    @FormUrlEncoded
    @POST("api.php")
    Call<List<UserModel>> getUserInfo(@Field("type") String type, @Field("account_uid") String acc_id, @Field("user_uid") String user_uid);

    /**
     * This paging field is named "start", not "limit_start" as in getNews, so the two cannot be
     * swapped.
     */
    @FormUrlEncoded
    @POST("api.php")
    Call<List<NewsModel>> getUserPosts(@Field("type") String type, @Field("user_uid") String user_uid, @Field("account_uid") String account_uid, @Field("start") int start);

    @FormUrlEncoded
    @POST("api.php")
    Call<ResponseBody> followingUser(@Field("type") String type, @Field("account_uid") String account_uid, @Field("user_uid") String user_uid);

    @FormUrlEncoded
    @POST("api.php")
    Call<List<NewsModel>> getNews(@Field("user_uid") String user_uid, @Field("location") String location, @Field("limit_start") int limit_start, @Field("type") String type);

    @FormUrlEncoded
    @POST("api.php")
    Call<List<NewsModel>> getNews(@Field("location") String location, @Field("limit_start") int limit_start, @Field("type") String type);

    @FormUrlEncoded
    @POST("api.php")
    Call<List<NewsModel>> getWorldNews(@Field("user_uid") String user_uid, @Field("limit_start") int limit_start, @Field("type") String type);

    @FormUrlEncoded
    @POST("api.php")
    Call<List<NewsModel>> getWorldNews(@Field("limit_start") int limit_start, @Field("type") String type);

    @FormUrlEncoded
    @POST("api.php")
    Call<List<PeopleModel>> getUserSearchSuggests(@Field("type") String type, @Field("key") String key);

    @FormUrlEncoded
    @POST("api.php")
    Call<List<NotificationModel>> getNotifications(@Field("type") String type, @Field("user_uid") String user_uid, @Field("start") int start);

    @FormUrlEncoded
    @POST("api.php")
    Call<ResponseBody> notificationRead(@Field("type") String type, @Field("not_id") int not_id);

    @FormUrlEncoded
    @POST("api.php")
    Call<List<PeopleModel>> getFollowers(@Field("type") String type, @Field("user_uid") String user_uid, @Field("limit_start") int limit_start);

    /**
     * All seven values go in one form; a null argument leaves that field out of the request
     * entirely.
     */
    @FormUrlEncoded
    @POST("api.php")
    Call<ResponseBody> updateUserInfo(@Field("type") String type,
                                      @Field("username") String username,
                                      @Field("birth") String birth,
                                      @Field("phone") String phone,
                                      @Field("work") String work,
                                      @Field("work_location") String workLoc,
                                      @Field("uid") String uid);

    @FormUrlEncoded
    @POST("api.php")
    Call<ResponseBody>updateUserImage(@Field("type")String type, @Field("url") String url, @Field("uid") String uid);


    @FormUrlEncoded
    @POST("api.php")
    Call<ResponseBody>deleteFeed(@Field("type") String type, @Field("uid") String uid);

    @FormUrlEncoded
    @POST("api.php")
    Call<ResponseBody>updateComment(@Field("type") String type, @Field("text") String text, @Field("comment_uid") String uid);
    
}
