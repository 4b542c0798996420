/*
 * Mutable holder for a named group that carries a list of SubItemEntity records, with no
 * validation; unset strings read null, isSub reads false and itemList stays null until set.
 */
package com.lanrotro.zxnews.Bean;

import java.util.ArrayList;

public class SubGroupEntity {
    int id;
    String name;
    String iconUrl;
    String bannerUrl;
    String intro;
    String subNum;
    /**
     * isSub defaults to false and is read with isSub() and written with setIsSub().
     */
    boolean isSub;
    ArrayList<SubItemEntity> itemList;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setBannerUrl(String bannerUrl) {
        this.bannerUrl = bannerUrl;
    }

    public String getIntro() {
        return intro;
    }

    public void setIntro(String intro) {
        this.intro = intro;
    }

    public String getSubNum() {
        return subNum;
    }

    public void setSubNum(String subNum) {
        this.subNum = subNum;
    }

    public boolean isSub() {
        return isSub;
    }

    public void setIsSub(boolean isSub) {
        this.isSub = isSub;
    }

    /**
     * Returns the stored list itself, not a copy, so edits made through it change this object; the
     * same reference passed to setItemList is the one kept.
     */
    public ArrayList<SubItemEntity> getItemList() {
        return itemList;
    }

    public void setItemList(ArrayList<SubItemEntity> itemList) {
        this.itemList = itemList;
    }
}
