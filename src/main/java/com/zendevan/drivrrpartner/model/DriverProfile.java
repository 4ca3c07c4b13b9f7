/*
 * Holds the signed-in driver's profile as plain fields, each with a getter and a setter. The only
 * number is the user id, and every other value, prices and date of birth included, is stored as a
 * string. Nothing is checked or converted, so a value comes back exactly as it was set.
 */
package com.zendevan.drivrrpartner.model;

/**
 * The signed-in driver's profile, as the server sends it and the local database keeps it.
 */
public class DriverProfile {

    /**
     * The user id, reached through getUserId and setUserId.
     */
    private int id;
    private String email, firstName, lastName, address, bio, zipCode, picture, carPicture, phone;
    /**
     * The car's type, color, model and registration number, kept as the text they were set with.
     */
    private String carType, carColor, carModel, carRegNo;
    /**
     * The service prices are strings, so any calculation must parse them first. A value that is
     * not a number would fail there, not here.
     */
    private String serviceMinPrice, serviceBasePrice, servicePriceDistance, servicePriceTime;
    /**
     * The date of birth is kept as unparsed text, in whatever format it was set.
     */
    private String city, state, country, otherCompany, customerNumber, dob;

    /**
     * Reads the id field, under a name that differs from the field's own.
     */
    public int getUserId() { return id; }
    public void setUserId(int id) { this.id = id; }

    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }

    public String getFirstName() { return firstName; }
    public void setFirstName(String firstName) { this.firstName = firstName; }

    public String getLastName() { return lastName; }
    public void setLastName(String lastName) { this.lastName = lastName; }

    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }

    public String getBio() { return bio; }
    public void setBio(String bio) { this.bio = bio; }

    public String getZipCode() { return zipCode; }
    public void setZipCode(String zipCode) { this.zipCode = zipCode; }

    public String getPicture() { return picture; }
    public void setPicture(String picture) { this.picture = picture; }

    public String getCarPicture() { return carPicture; }
    public void setCarPicture(String carPicture) { this.carPicture = carPicture; }

    public String getPhone() { return phone; }
    public void setPhone(String phone) { this.phone = phone; }

    public String getCarType() { return carType; }
    public void setCarType(String carType) { this.carType = carType; }

    public String getCarColor() { return carColor; }
    public void setCarColor(String carColor) { this.carColor = carColor; }

    public String getCarModel() { return carModel; }
    public void setCarModel(String carModel) { this.carModel = carModel; }

    public String getCarRegNo() { return carRegNo; }
    public void setCarRegNo(String carRegNo) { this.carRegNo = carRegNo; }

    public String getServiceMinPrice() { return serviceMinPrice; }
    public void setServiceMinPrice(String price) { this.serviceMinPrice = price; }

    public String getServiceBasePrice() { return serviceBasePrice; }
    public void setServiceBasePrice(String price) { this.serviceBasePrice = price; }

    public String getServicePriceDistance() { return servicePriceDistance; }
    public void setServicePriceDistance(String price) { this.servicePriceDistance = price; }

    public String getServicePriceTime() { return servicePriceTime; }
    public void setServicePriceTime(String price) { this.servicePriceTime = price; }

    public String getCity() { return city; }
    public void setCity(String city) { this.city = city; }

    public String getState() { return state; }
    public void setState(String state) { this.state = state; }

    public String getCountry() { return country; }
    public void setCountry(String country) { this.country = country; }

    public String getOtherCompany() { return otherCompany; }
    public void setOtherCompany(String otherCompany) { this.otherCompany = otherCompany; }

    public String getCustomerNumber() { return customerNumber; }
    public void setCustomerNumber(String customerNumber) { this.customerNumber = customerNumber; }

    public String getDob() { return dob; }
    public void setDob(String dob) { this.dob = dob; }
}
