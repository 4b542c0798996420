/*
 * Holder for an int id and a String name, with a plain getter and setter for each.
 */
package com.lanrotro.zxnews.Bean;

public class IdAndNameEntity {
    int id;
    String name;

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
}
