/*
 * Data holder for a link with its URL, title, description and image address, exposed through
 * getters and setters, plus a numeric id.
 */
package com.rensario.imajournalist.Models;

public class Link {

    private int id;
    private String link_url;
    private String link_title;
    private String link_description;
    private String link_image;

    /**
     * id has a getter but no setter, so nothing in this class can change it after the object is
     * built.
     */
    public int getId() {
        return id;
    }

    public String getLink_url() {
        return link_url;
    }

    public void setLink_url(String link_url) {
        this.link_url = link_url;
    }

    public String getLink_title() {
        return link_title;
    }

    public void setLink_title(String link_title) {
        this.link_title = link_title;
    }

    public String getLink_description() {
        return link_description;
    }

    public void setLink_description(String link_description) {
        this.link_description = link_description;
    }

    public String getLink_image() {
        return link_image;
    }

    public void setLink_image(String link_image) {
        this.link_image = link_image;
    }
}
