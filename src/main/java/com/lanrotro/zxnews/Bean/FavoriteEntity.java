/*
 * Holder for one saved entry: ids, a type number, a news title and URL, and a display type, each
 * with a plain getter and setter.
 */
package com.lanrotro.zxnews.Bean;

public class FavoriteEntity {
    int id;
    /**
     * type and showType are separate ints with defaults of 0; this class gives neither value a
     * meaning.
     */
    int type;
    int newsId;
    String newsTitle;
    String newsUrl;
    int showType;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getNewsId() {
        return newsId;
    }

    public void setNewsId(int newsId) {
        this.newsId = newsId;
    }

    public String getNewsTitle() {
        return newsTitle;
    }

    public void setNewsTitle(String newsTitle) {
        this.newsTitle = newsTitle;
    }

    public String getNewsUrl() {
        return newsUrl;
    }

    public void setNewsUrl(String newsUrl) {
        this.newsUrl = newsUrl;
    }

    public int getShowType() {
        return showType;
    }

    public void setShowType(int showType) {
        this.showType = showType;
    }
}
