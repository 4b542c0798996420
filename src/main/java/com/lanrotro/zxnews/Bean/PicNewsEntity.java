/*
 * Mutable holder for one news list record with paired getters and setters and no validation; unset
 * ints read 0 and unset strings read null.
 */
package com.lanrotro.zxnews.Bean;

public class PicNewsEntity {
    int newsId;
    /**
     * isRead is an int rather than a boolean, so any value can be stored, and this class gives no
     * meaning to particular values.
     */
    int isRead;
    String title;
    String picUrl;
    String url;
    String intro;
    /**
     * reply and browse are kept as strings and never parsed here, so their text reaches callers
     * unchanged.
     */
    String reply;
    /**
     * showType and num accept any int, with no range check anywhere in this class.
     */
    int showType;
    int num;
    String browse;

    public int getNewsId() {
        return newsId;
    }

    public void setNewsId(int newsId) {
        this.newsId = newsId;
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

    public int getShowType() {
        return showType;
    }

    public void setShowType(int showType) {
        this.showType = showType;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public String getBrowse() {
        return browse;
    }

    public void setBrowse(String browse) {
        this.browse = browse;
    }
}
