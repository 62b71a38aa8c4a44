package com.rensario.imajournalist.Models;

public class PeopleModel {

    private String uid;
    private String username;
    private String user_image;

    public String getUid() {
        return uid;
    }

    public String getUsername() {
        return username;
    }

    public String getUser_image() {
        return user_image;
    }
}
