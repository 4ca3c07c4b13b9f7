package com.zendevan.drivrrpartner.model;

/**
 * A vehicle type offered by the server; selected marks the one the driver picked in the list.
 */
public class CarType {

    public boolean selected;
    private int id;
    private String name;
    private String icon = "";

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

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getImageUrl() {
        return icon;
    }
}
