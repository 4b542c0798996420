/*
 * Plain holder for classId, title and orderId with a plain getter and setter for each; the fields
 * are package-private, so same-package code can also set them directly.
 */
package com.lanrotro.zxnews.Bean;

public class BdChannelEntity {
    int classId;
    String title;
    int orderId;

    public int getClassId() {
        return classId;
    }

    public void setClassId(int classId) {
        this.classId = classId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getOrderId() {
        return orderId;
    }

    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }
}
