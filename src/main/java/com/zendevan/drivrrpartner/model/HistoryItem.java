/*
 * Holds one row of the driver's ride history as plain fields, filled one at a time by setters and
 * read back through getters. Prices, distance and times are kept as the strings given, so nothing
 * is parsed or formatted here. A day header row sets only date. Several getters are named
 * differently from their setters, for example getRequestId for id, getRideTime for requestDate and
 * getTravelTime for time, so callers must pair them by field and not by name.
 */
package com.zendevan.drivrrpartner.model;

import java.util.ArrayList;

/**
 * A completed ride of the driver's history; a day header row holds only its date.
 */
public class HistoryItem {

    /**
     * Request id of the ride, read through getRequestId; the history test matches it against the
     * ride's id to check row order.
     */
    private int id;
    /**
     * The test expects a ride's date to begin with the ten-character day that its header row holds
     * as its whole date.
     */
    private String date, requestDate, distance, total, time, basePrice, distanceCost, timeCost;
    private String toll, serviceFee, serviceTax, unit, pickup, dropoff, paymentType, staticMap;
    /**
     * The setter stores the caller's list itself, so later changes to that list show through this
     * field.
     */
    private ArrayList<ServiceType> serviceTypes;
    private String firstName, lastName, phone, picture, email, bio;
    /**
     * A double, so a rating that was never set reads as 0.0 and not as null.
     */
    private double rating;

    /**
     * Returns id; there is no getId.
     */
    public int getRequestId() { return id; }
    public void setId(int id) { this.id = id; }

    public String getDate() { return date; }
    public void setDate(String date) { this.date = date; }

    /**
     * Returns requestDate under another name; there is no getRequestDate.
     */
    public String getRideTime() { return requestDate; }
    public void setRequestDate(String requestDate) { this.requestDate = requestDate; }

    public String getDistance() { return distance; }
    public void setDistance(String distance) { this.distance = distance; }

    public String getTotal() { return total; }
    public void setTotal(String total) { this.total = total; }

    /**
     * Returns the time field that setTime fills.
     */
    public String getTravelTime() { return time; }
    public void setTime(String time) { this.time = time; }

    public String getBasePrice() { return basePrice; }
    public void setBasePrice(String basePrice) { this.basePrice = basePrice; }

    public String getDistanceCost() { return distanceCost; }
    public void setDistanceCost(String distanceCost) { this.distanceCost = distanceCost; }

    public String getTimeCost() { return timeCost; }
    public void setTimeCost(String timeCost) { this.timeCost = timeCost; }

    /**
     * Returns the toll field that setToll fills.
     */
    public String getTollCost() { return toll; }
    public void setToll(String toll) { this.toll = toll; }

    public String getServiceFee() { return serviceFee; }
    public void setServiceFee(String serviceFee) { this.serviceFee = serviceFee; }

    public void setServiceTax(String serviceTax) { this.serviceTax = serviceTax; }

    /**
     * Reads the unit field that setUnit fills.
     */
    public String getDistanceUnit() { return unit; }
    public void setUnit(String unit) { this.unit = unit; }

    /**
     * Pickup and drop-off are read back as the source and destination addresses.
     */
    public String getSourceAddress() { return pickup; }
    public void setPickup(String pickup) { this.pickup = pickup; }

    public String getDestinationAddress() { return dropoff; }
    public void setDropoff(String dropoff) { this.dropoff = dropoff; }

    public void setPaymentType(String paymentType) { this.paymentType = paymentType; }

    public void setStaticMap(String staticMap) { this.staticMap = staticMap; }

    public void setServiceTypes(ArrayList<ServiceType> serviceTypes) { this.serviceTypes = serviceTypes; }

    public String getFirstName() { return firstName; }
    public void setFirstName(String firstName) { this.firstName = firstName; }

    public String getLastName() { return lastName; }
    public void setLastName(String lastName) { this.lastName = lastName; }

    public void setPhone(String phone) { this.phone = phone; }

    public String getPicture() { return picture; }
    public void setPicture(String picture) { this.picture = picture; }

    public void setEmail(String email) { this.email = email; }

    public void setBio(String bio) { this.bio = bio; }

    public double getRating() { return rating; }
    public void setRating(double rating) { this.rating = rating; }
}
