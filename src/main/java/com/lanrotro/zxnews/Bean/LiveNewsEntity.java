/*
 * Holder for one live update: an int newsId and Strings for time, content, picture URL, user id,
 * domain, icon URL and name, each with a plain getter and setter.
 */
package com.lanrotro.zxnews.Bean;

public class LiveNewsEntity {
    int newsId;
    String addTime;
    String content;
    String picUrl;
    /**
     * A String, while newsId is an int; any conversion is left to the code that uses it.
     */
    String userId;
    String domain;
    String iconUrl;
    String trueName;

    public int getNewsId() {
        return newsId;
    }

    public void setNewsId(int newsId) {
        this.newsId = newsId;
    }

    public String getAddTime() {
        return addTime;
    }

    public void setAddTime(String addTime) {
        this.addTime = addTime;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getTrueName() {
        return trueName;
    }

    public void setTrueName(String trueName) {
        this.trueName = trueName;
    }
}
