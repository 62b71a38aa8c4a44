/*
 * Holds a user profile. Gson fills it from replies by matching JSON keys to field names, and the
 * two parsers fill it by hand from a JSONObject. sJsonParser copies only name, image and uid for
 * short listings, while JsonParser copies the full profile. getSqlQuery turns ten profile columns
 * into a form-encoded parameterised insert, built the same way as in CommentModel.
 */
package com.rensario.imajournalist.Models;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

public class UserModel {

    private String account_uid;
    private boolean subsed;
    private boolean isnot;
    private int follower_count;
    private String uid;
    private String username;
    private String birth;
    private String phone;
    private String email;
    private String work;
    private String work_location;
    private String user_image;
    private String image_back;
    private String location;


    public String getAccount_uid() {
        return account_uid;
    }

    public void setAccount_uid(String account_uid) {
        this.account_uid = account_uid;
    }

    public boolean isSubsed() {
        return subsed;
    }

    public void setSubsed(boolean subsed) {
        this.subsed = subsed;
    }

    public boolean isIsnot() {
        return isnot;
    }

    public void setIsnot(boolean isnot) {
        this.isnot = isnot;
    }

    public int getFollower_count() {
        return follower_count;
    }

    public void setFollower_count(int follower_count) {
        this.follower_count = follower_count;
    }

    public UserModel() {
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getBirth() {
        return birth;
    }

    public void setBirth(String birth) {
        this.birth = birth;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getWork() {
        return work;
    }

    public void setWork(String work) {
        this.work = work;
    }

    public String getWork_location() {
        return work_location;
    }

    public void setWork_location(String work_location) {
        this.work_location = work_location;
    }

    public String getUser_image() {
        return user_image;
    }

    public void setUser_image(String user_image) {
        this.user_image = user_image;
    }

    public String getImage_back() {
        return image_back;
    }

    public void setImage_back(String image_back) {
        this.image_back = image_back;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    /**
     * Ten columns pair with ten ? marks in the same order as the params array; the account_uid,
     * subsed, isnot and follower_count fields are not sent.
     */
    public String getSqlQuery() {

        String sqlString = "sql="
                + "INSERT INTO `users` (`uid`, `username`, `birth`, `phone`, `email`, `work`, `work_location`, `user_image`, `image_back`, `location`) VALUES "
                + "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        String[] params = {getUid(), getUsername(), getBirth(), getPhone(), getEmail(), getWork(), getWork_location(), getUser_image(),
                getImage_back(), getLocation()};
        String encodedString = "";
        try {
            // Only the "=" after "sql" needs restoring; the statement itself contains no other
            // "=".
            encodedString = URLEncoder.encode(sqlString, "UTF-8").replaceAll("%3D", "=");
            for (String param : params) {
                // Each value becomes one "params[]" entry. For example, a null phone is sent as
                // the text "null", because String.valueOf is applied before encoding.
                encodedString += "&params%5B%5D=" + URLEncoder.encode(String.valueOf(param), "UTF-8");
            }
            return encodedString;
        } catch (UnsupportedEncodingException e) {
            return e.getMessage();
        }
    }

    /**
     * Returns a new object with only username, user_image and uid set; every other field keeps its
     * default of null, 0 or false.
     */
    public UserModel sJsonParser(JSONObject object){
        UserModel userModel = new UserModel();
        userModel.setUsername(object.optString("username"));
        userModel.setUser_image(object.optString("user_image"));
        userModel.setUid(object.optString("uid"));

        return userModel;
    }

    /**
     * Sets eleven fields from the object. account_uid, subsed and isnot are not read, so they stay
     * null or false. optInt gives 0 and optString gives "" when a key is missing.
     */
    public UserModel JsonParser(JSONObject object){
        UserModel userModel = new UserModel();
        // The follower count comes from the key "f_say", not "follower_count", so Gson alone would
        // leave it at 0.
        userModel.setFollower_count(object.optInt("f_say"));
        userModel.setUsername(object.optString("username"));
        userModel.setUser_image(object.optString("user_image"));
        userModel.setUid(object.optString("uid"));
        userModel.setEmail(object.optString("email"));
        userModel.setPhone(object.optString("phone"));
        userModel.setBirth(object.optString("birth"));
        userModel.setImage_back(object.optString("image_back"));
        userModel.setWork(object.optString("work"));
        userModel.setWork_location(object.optString("work_location"));
        userModel.setLocation(object.optString("location"));

        return userModel;
    }

}
