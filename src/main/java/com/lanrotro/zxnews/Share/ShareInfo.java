/*
 * Holds what should be shared: a title, text, a link, an icon URL and an optional bitmap, which
 * ShareManager reads.
 */
package com.lanrotro.zxnews.Share;

import android.graphics.Bitmap;

/**
 * 分享内容
 */
public class ShareInfo {
    /**
     * The fields are package-private, so code in the same package can reach them without the
     * accessors.
     */
    String title;
    String content;
    String url;
    String iconUrl;
    Bitmap imageBitmap;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public Bitmap getImageBitmap() {
        return imageBitmap;
    }

    public void setImageBitmap(Bitmap imageBitmap) {
        this.imageBitmap = imageBitmap;
    }

    @Override
    public String toString() {
        return "ShareInfo{" +
                "title='" + title + '\'' +
                ", content='" + content + '\'' +
                ", url='" + url + '\'' +
                ", iconUrl='" + iconUrl + '\'' +
                ", hasImage=" + (imageBitmap != null) +
                '}';
    }
}
