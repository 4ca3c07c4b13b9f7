/*
 * Holds a service's name and price as strings, each set separately.
 */
package com.zendevan.drivrrpartner.model;

public class ServiceType {

    private String name;
    private String price;

    public void setName(String name) {
        this.name = name;
    }

    public void setPrice(String price) {
        this.price = price;
    }
}
