/*
 * Mutable holder pairing an id and name with a list of SubSquareItemEntity records; the list is
 * null until set and is stored and returned by reference, not copied.
 */
package com.lanrotro.zxnews.Bean;

import java.util.ArrayList;

public class SubSquareGroupEntity {
    int id;
    String name;
    ArrayList<SubSquareItemEntity> subSquareItemList;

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

    public ArrayList<SubSquareItemEntity> getSubSquareItemList() {
        return subSquareItemList;
    }

    public void setSubSquareItemList(ArrayList<SubSquareItemEntity> subSquareItemList) {
        this.subSquareItemList = subSquareItemList;
    }
}
