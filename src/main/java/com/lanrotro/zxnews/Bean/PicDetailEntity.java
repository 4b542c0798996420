/*
 * Mutable holder for one picture record: every field is package-private with a plain getter and
 * setter, nothing is validated, and unset fields keep Java defaults, so ints read 0 and strings
 * read null.
 */
package com.lanrotro.zxnews.Bean;

public class PicDetailEntity {
    int newsId;
    int picId;
    String title;
    String intro;
    String picUrl;
    /**
     * orderId is stored exactly as set; nothing here sorts entries by it or checks its range.
     */
    int orderId;

    public int getNewsId() {
        return newsId;
    }

    public void setNewsId(int newsId) {
        this.newsId = newsId;
    }

    public int getPicId() {
        return picId;
    }

    public void setPicId(int picId) {
        this.picId = picId;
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

    public String getPicUrl() {
        return picUrl;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    public int getOrderId() {
        return orderId;
    }

    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }
}
