/*
 * Holder for an id, name, orderId and selected value, each with a plain getter and setter.
 */
package com.lanrotro.zxnews.Bean;

public class ChannelEntity {
    int id;
    String name;
    int orderId;
    /**
     * An int, not a boolean; the default is 0, and this class does not restrict its values.
     */
    int selected;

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

    public int getOrderId() {
        return orderId;
    }

    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }

    public int getSelected() {
        return selected;
    }

    public void setSelected(int selected) {
        this.selected = selected;
    }
}
