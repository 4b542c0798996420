/*
 * Holder for a user's id, name and URL as Strings, each with a plain getter and setter.
 */
package com.lanrotro.zxnews.Bean;

public class DynamicUser {
    /**
     * A String here, while several other holders store userId as an int.
     */
    String userId;
    String userName;
    String userUrl;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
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
}
