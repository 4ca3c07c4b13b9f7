package com.zendevan.drivrrpartner.model;

/**
 * One row of the drawer menu. Built-in entries have negative ids, server information entries
 * their own.
 */
public class DrawerItem {

    private int id;
    private String title;
    private String content;
    private String icon;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }
}
