/*
 * Mutable holder for a comment's ids, text, author data, date, display type, related news title
 * and URLs. Most fields have a getter and setter, but reviewId and commentUrl only have setters.
 */
package com.lanrotro.zxnews.Bean;

public class CommentEntity {
    /**
     * Written through setReviewId only; outside this package there is no way to read it back.
     */
    int reviewId;
    int newsId;
    String content;
    String userName;
    int userId;
    String date;
    int showType;
    String newsTitle;
    String userIconUrl;
    /**
     * Like reviewId, it has a setter but no getter.
     */
    String commentUrl;
    /**
     * A second news id alongside newsId; the two are stored separately and nothing here keeps them
     * in step.
     */
    int dingyueNewsId;
    String newsUrl;

    public void setReviewId(int reviewId) {
        this.reviewId = reviewId;
    }

    public int getNewsId() {
        return newsId;
    }

    public void setNewsId(int newsId) {
        this.newsId = newsId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getShowType() {
        return showType;
    }

    public void setShowType(int showType) {
        this.showType = showType;
    }

    public String getNewsTitle() {
        return newsTitle;
    }

    public void setNewsTitle(String newsTitle) {
        this.newsTitle = newsTitle;
    }

    public String getUserIconUrl() {
        return userIconUrl;
    }

    public void setUserIconUrl(String userIconUrl) {
        this.userIconUrl = userIconUrl;
    }

    public void setCommentUrl(String commentUrl) {
        this.commentUrl = commentUrl;
    }

    public int getDingyueNewsId() {
        return dingyueNewsId;
    }

    public void setDingyueNewsId(int dingyueNewsId) {
        this.dingyueNewsId = dingyueNewsId;
    }

    public String getNewsUrl() {
        return newsUrl;
    }

    public void setNewsUrl(String newsUrl) {
        this.newsUrl = newsUrl;
    }
}
