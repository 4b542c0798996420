/*
 * Mutable holder for one item record with paired getters and setters; nothing is validated and
 * unset strings read null.
 */
package com.lanrotro.zxnews.Bean;

public class SubItemEntity {
    int id;
    String title;
    String intro;
    String iconUrl;
    /**
     * time is a string, so no date parsing or formatting happens here; callers receive whatever
     * text was set.
     */
    String time;
    String url;
    /**
     * readCount is also a string rather than a number, so arithmetic or numeric sorting on it
     * needs parsing by the caller.
     */
    String readCount;
    String parentName;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getIntro() {
        return intro;
    }

    public void setIntro(String intro) {
        this.intro = intro;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getReadCount() {
        return readCount;
    }

    public void setReadCount(String readCount) {
        this.readCount = readCount;
    }

    public String getParentName() {
        return parentName;
    }

    public void setParentName(String parentName) {
        this.parentName = parentName;
    }
}
