/*
 * Mutable holder for one item: numeric ids, a read flag, title, picture URL, date, URL, intro text
 * and a type number. Each field has a getter and setter that store the value as given, with no
 * checks.
 */
package com.lanrotro.zxnews.Bean;

public class BigDataEntity {
    int newsId;
    int classId;
    /**
     * Kept as an int rather than a boolean, so any number is accepted; this class gives no meaning
     * to particular values.
     */
    int isRead;
    String title;
    String picUrl;
    /**
     * Stays a String; nothing here parses it or checks its format.
     */
    String addDate;
    String url;
    String intro;
    int newsType;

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

    public String getAddDate() {
        return addDate;
    }

    public void setAddDate(String addDate) {
        this.addDate = addDate;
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

    public int getNewsType() {
        return newsType;
    }

    public void setNewsType(int newsType) {
        this.newsType = newsType;
    }
}
