/*
 * Plain holder for one announcement's fields, all public and set once by the constructor; of
 * these, the adapter reads only imageUrl.
 */
package com.dorvizo.employee;

public class AnnouncementModel {
    public String title;
    public String type;
    public String caption;
    public String imageUrl;
    public String publishedAt;
    public boolean pinned;

    public AnnouncementModel(String title, String type, String caption,
                             String imageUrl, String publishedAt, boolean pinned) {
        this.title = title;
        this.type = type;
        this.caption = caption;
        this.imageUrl = imageUrl;
        this.publishedAt = publishedAt;
        this.pinned = pinned;
    }
}
