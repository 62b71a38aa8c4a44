/*
 * Holds one comment as it moves between the app and the server. Gson or JsonParser fill it from a
 * reply, using the JSON keys "username" and "user_image" for the two author fields. getSqlQuery
 * turns the five stored columns into a form-encoded body that carries a parameterised insert
 * statement and its values in placeholder order.
 */
package com.rensario.imajournalist.Models;

import com.google.gson.annotations.SerializedName;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

public class CommentModel {

    private String comment_post_uid;
    private String comment_text;
    private long comment_timestamp;
    private String uid;
    private String comment_user_uid;
    /**
     * Gson reads this field from the JSON key "username"; JsonParser reads the same key by hand.
     */
    @SerializedName("username")
    private String comment_username;
    @SerializedName("user_image")
    private String comment_user_image;

    public CommentModel() { }

    public String getComment_post_uid() {
        return comment_post_uid;
    }

    public void setComment_post_uid(String comment_post_uid) {
        this.comment_post_uid = comment_post_uid;
    }

    public String getComment_text() {
        return comment_text;
    }

    public void setComment_text(String comment_text) {
        this.comment_text = comment_text;
    }

    public long getComment_timestamp() {
        return comment_timestamp;
    }

    public void setComment_timestamp(long comment_timestamp) {
        this.comment_timestamp = comment_timestamp;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getComment_user_uid() {
        return comment_user_uid;
    }

    public void setComment_user_uid(String comment_user_id) {
        this.comment_user_uid = comment_user_id;
    }

    public String getComment_username() {
        return comment_username;
    }

    public void setComment_username(String comment_username) {
        this.comment_username = comment_username;
    }

    public String getComment_user_image() {
        return comment_user_image;
    }

    public void setComment_user_image(String comment_image) {
        this.comment_user_image = comment_image;
    }

    /**
     * Ignores the receiver's own fields and returns a new object. optString gives an empty string
     * and optLong gives 0 for a missing key, so absent keys never throw.
     */
    public CommentModel JsonParser(JSONObject object){
        CommentModel commentModel = new CommentModel();
        commentModel.setComment_post_uid(object.optString("comment_post_uid"));
        commentModel.setComment_text(object.optString("comment_text"));
        commentModel.setComment_timestamp(object.optLong("comment_timestamp"));
        commentModel.setUid(object.optString("uid"));
        commentModel.setComment_user_uid(object.optString("comment_user_uid"));
        commentModel.setComment_username(object.optString("username"));
        commentModel.setComment_user_image(object.optString("user_image"));

        return commentModel;
    }

    /**
     * The five params are listed in the same order as the five ? marks, so reordering either one
     * breaks the match. The author name and image are not inserted.
     */
    public String getSqlQuery(){
        String sqlString = "sql="
                + "insert into `comments` (`comment_post_uid`, `comment_text`, `comment_timestamp`, `uid`, `comment_user_uid`) VALUES "
                + "(?, ?, ?, ?, ?)";
        String[] params = {getComment_post_uid(), getComment_text(), String.valueOf(getComment_timestamp()), getUid(), getComment_user_uid()};
        String encodedString = "";
        try {
            // Encoding turns "sql=" into "sql%3D"; putting back "=" restores the key separator,
            // and the statement holds no other "=".
            encodedString = URLEncoder.encode(sqlString, "UTF-8").replaceAll("%3D", "=");
            for (String param : params) {
                // "%5B%5D" is the encoded "[]", so each value is one more params[] entry. A
                // timestamp of 1500 is sent as "1500", and a null field becomes the text "null".
                encodedString += "&params%5B%5D=" + URLEncoder.encode(String.valueOf(param), "UTF-8");
            }
            return encodedString;
        } catch (UnsupportedEncodingException e) {
            // UTF-8 must be supported by every Java platform, so this path does not occur in
            // practice.
            return e.getMessage();
        }
    }
}
