/*
 * Holder for one record: an int id, giftName, createTime and score, each with a plain getter and
 * setter.
 */
package com.lanrotro.zxnews.Bean;

public class ExchangeRecord {
    int id;
    String giftName;
    String createTime;
    /**
     * score is kept as a String, so no numeric parsing or range check happens here.
     */
    String score;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getGiftName() {
        return giftName;
    }

    public void setGiftName(String giftName) {
        this.giftName = giftName;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getScore() {
        return score;
    }

    public void setScore(String score) {
        this.score = score;
    }
}
