/*
 * Holds one country's numeric id and its name. getId returns the value given to setCountryId.
 */
package com.zendevan.drivrrpartner.model;

public class CountryItem {

    private int countryId;
    private String name;

    public int getId() {
        return countryId;
    }

    public void setCountryId(int countryId) {
        this.countryId = countryId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
