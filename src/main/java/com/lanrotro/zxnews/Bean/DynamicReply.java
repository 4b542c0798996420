/*
 * Holder for one reply: a comment id and content plus two name/URL pairs, all Strings, each with a
 * plain getter and setter.
 */
package com.lanrotro.zxnews.Bean;

public class DynamicReply {
    String commentId;
    String userName;
    String userUrl;
    /**
     * rUserName and rUserUrl form a second name/URL pair beside userName and userUrl; nothing here
     * links the pairs or checks that either is set.
     */
    String rUserName;
    String rUserUrl;
    String content;

    public String getCommentId() {
        return commentId;
    }

    public void setCommentId(String commentId) {
        this.commentId = commentId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserUrl() {
        return userUrl;
    }

    public void setUserUrl(String userUrl) {
        this.userUrl = userUrl;
    }

    public String getrUserName() {
        return rUserName;
    }

    public void setrUserName(String rUserName) {
        this.rUserName = rUserName;
    }

    public String getrUserUrl() {
        return rUserUrl;
    }

    public void setrUserUrl(String rUserUrl) {
        this.rUserUrl = rUserUrl;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
