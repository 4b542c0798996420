/*
 * Holder for one chat message: ids, content, time and two URLs, each with a getter and setter
 * except newId.
 */
package com.lanrotro.zxnews.Bean;

public class LiveChatMsgEntity {
    int commentId;
    /**
     * Has only a setter; outside this package it cannot be read back.
     */
    int newId;
    int userId;
    String content;
    /**
     * Kept as a String; no parsing happens here.
     */
    String addTime;
    String iconUrl;
    String url;

    public int getCommentId() {
        return commentId;
    }

    public void setCommentId(int commentId) {
        this.commentId = commentId;
    }

    public void setNewId(int newId) {
        this.newId = newId;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getAddTime() {
        return addTime;
    }

    public void setAddTime(String addTime) {
        this.addTime = addTime;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
