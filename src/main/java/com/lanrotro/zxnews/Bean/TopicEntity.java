/*
 * Mutable holder for one topic record with paired getters and setters; nothing is validated, unset
 * strings read null and unset ints read 0.
 */
package com.lanrotro.zxnews.Bean;

public class TopicEntity {
    int topicId;
    String title;
    String intro;
    String url;
    /**
     * clickCnt and addDate are strings, so counts and dates are neither parsed nor formatted here.
     */
    String clickCnt;
    String addDate;
    String picUrl;
    /**
     * isRead is an int, not a boolean; any value can be stored and this class attaches no meaning
     * to it.
     */
    int isRead;

    public int getTopicId() {
        return topicId;
    }

    public void setTopicId(int topicId) {
        this.topicId = topicId;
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

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getClickCnt() {
        return clickCnt;
    }

    public void setClickCnt(String clickCnt) {
        this.clickCnt = clickCnt;
    }

    public String getAddDate() {
        return addDate;
    }

    public void setAddDate(String addDate) {
        this.addDate = addDate;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    public int getIsRead() {
        return isRead;
    }

    public void setIsRead(int isRead) {
        this.isRead = isRead;
    }
}
