/*
 * Mutable holder for one entry of a SubSquareGroupEntity list, with paired getters and setters and
 * no validation.
 */
package com.lanrotro.zxnews.Bean;

public class SubSquareItemEntity {
    int id;
    String name;
    String iconUrl;
    String description;
    String url;
    /**
     * isSub defaults to false; it is read through isSub() and written through setIsSub(), and this
     * class never changes it on its own.
     */
    boolean isSub;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isSub() {
        return isSub;
    }

    public void setIsSub(boolean isSub) {
        this.isSub = isSub;
    }
}
