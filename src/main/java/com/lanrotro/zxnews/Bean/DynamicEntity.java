/*
 * Mutable holder for one feed entry: author data, a type name and number, title, text, URLs, time,
 * a laud flag, a comment, and two nested lists of DynamicUser and DynamicReply. Every field has a
 * plain getter and setter that store values without copying or checks. The ids are mixed: id and
 * commentId are Strings while userId and dTypeId are ints.
 */
package com.lanrotro.zxnews.Bean;

import java.util.ArrayList;

public class DynamicEntity {
    String id;
    String username;
    String iconUrl;
    int userId;
    String domainUrl;
    /**
     * dType is a String and dTypeId an int; they are set separately, and nothing here keeps them
     * consistent.
     */
    String dType;
    int dTypeId;
    String dTitle;
    String dText;
    String url;
    String imgUrl;
    String time;
    /**
     * The boolean getter is isLaud() and its setter is setIsLaud; the default is false.
     */
    boolean isLaud;
    String comment;
    String commentId;
    /**
     * Both lists start as null and stay null until their setters are called, so readers must check
     * for null.
     */
    ArrayList<DynamicUser> laudUserList;
    ArrayList<DynamicReply> replyList;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getDomainUrl() {
        return domainUrl;
    }

    public void setDomainUrl(String domainUrl) {
        this.domainUrl = domainUrl;
    }

    public String getdType() {
        return dType;
    }

    public void setdType(String dType) {
        this.dType = dType;
    }

    public int getdTypeId() {
        return dTypeId;
    }

    public void setdTypeId(int dTypeId) {
        this.dTypeId = dTypeId;
    }

    public String getdTitle() {
        return dTitle;
    }

    public void setdTitle(String dTitle) {
        this.dTitle = dTitle;
    }

    public String getdText() {
        return dText;
    }

    public void setdText(String dText) {
        this.dText = dText;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public boolean isLaud() {
        return isLaud;
    }

    public void setIsLaud(boolean isLaud) {
        this.isLaud = isLaud;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getCommentId() {
        return commentId;
    }

    public void setCommentId(String commentId) {
        this.commentId = commentId;
    }

    /**
     * Returns the stored list itself, so a caller that adds to or removes from it changes this
     * entity.
     */
    public ArrayList<DynamicUser> getLaudUserList() {
        return laudUserList;
    }

    /**
     * Keeps the caller's list reference, not a copy.
     */
    public void setLaudUserList(ArrayList<DynamicUser> laudUserList) {
        this.laudUserList = laudUserList;
    }

    /**
     * Also returns the stored list, which may be null.
     */
    public ArrayList<DynamicReply> getReplyList() {
        return replyList;
    }

    public void setReplyList(ArrayList<DynamicReply> replyList) {
        this.replyList = replyList;
    }
}
