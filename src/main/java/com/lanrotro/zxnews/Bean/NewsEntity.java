/*
 * Mutable holder for one news item: ids, display and show types, a read flag, title, picture URL,
 * URL, intro, reply, click count, and a list of picture strings. Each field has a plain getter and
 * setter that store values as given.
 */
package com.lanrotro.zxnews.Bean;

import java.util.ArrayList;

public class NewsEntity {
    int newsId;
    int classId;
    /**
     * displayType and showType are separate ints; nothing here ties one to the other.
     */
    int displayType;
    int isRead;
    String title;
    String picUrl;
    String url;
    String intro;
    /**
     * reply is a String while clickCnt is an int, so only the count is numeric here.
     */
    String reply;
    int clickCnt;
    int showType;
    /**
     * Null until setPics is called; the setter keeps the caller's list rather than a copy.
     */
    ArrayList<String> pics;

    public int getNewsId() {
        return newsId;
    }

    public void setNewsId(int newsId) {
        this.newsId = newsId;
    }

    public int getClassId() {
        return classId;
    }

    public void setClassId(int classId) {
        this.classId = classId;
    }

    public int getDisplayType() {
        return displayType;
    }

    public void setDisplayType(int displayType) {
        this.displayType = displayType;
    }

    public int getIsRead() {
        return isRead;
    }

    public void setIsRead(int isRead) {
        this.isRead = isRead;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getIntro() {
        return intro;
    }

    public void setIntro(String intro) {
        this.intro = intro;
    }

    public String getReply() {
        return reply;
    }

    public void setReply(String reply) {
        this.reply = reply;
    }

    public int getClickCnt() {
        return clickCnt;
    }

    public void setClickCnt(int clickCnt) {
        this.clickCnt = clickCnt;
    }

    public int getShowType() {
        return showType;
    }

    public void setShowType(int showType) {
        this.showType = showType;
    }

    /**
     * Returns the stored list itself, so changes made through it affect this entity.
     */
    public ArrayList<String> getPics() {
        return pics;
    }

    public void setPics(ArrayList<String> pics) {
        this.pics = pics;
    }
}
