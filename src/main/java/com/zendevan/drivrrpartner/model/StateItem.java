/*
 * Holds one region as an id and a name; getId returns the regionId that setRegionId sets.
 */
package com.zendevan.drivrrpartner.model;

public class StateItem {

    private String regionId;
    private String name;

    public String getId() {
        return regionId;
    }

    public void setRegionId(String regionId) {
        this.regionId = regionId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
