/*
 * Carries one ride request between screens as a Parcelable: the rider, the pickup and destination
 * coordinates, the trip stage and the bill. writeToParcel writes the success flag, three ints, a
 * long, a float and then one array of 26 strings. The Parcel constructor reads them back in the
 * same order, and CREATOR hands that constructor to Android when the object is unpacked.
 * Coordinates and money amounts stay strings, exactly as they were set. serviceTypes is not
 * written, so it is null in an unpacked copy.
 */
package com.zendevan.drivrrpartner.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A ride request: the rider, the pickup and drop-off points, the trip's stage and its bill. It
 * travels from the request screen to the trip screen in a Bundle.
 */
public class RequestDetails implements Parcelable {

    /**
     * Sent through the parcel as an int, 1 for true and 0 for false.
     */
    private boolean success;
    /**
     * jobStatus follows the stages listed on getStatus, and timeLeftToRespond counts seconds.
     */
    private int requestId, jobStatus, timeLeftToRespond;
    /**
     * Parcelled as a long, between timeLeftToRespond and clientRating.
     */
    private long startTimeMillis;
    private float clientRating;
    private String clientName, notes, clientPicture, clientPhone;
    private String clientLatitude, clientLongitude, destinationLatitude, destinationLongitude;
    private String startTime, endTime, time, timeCost, toll, serviceTax, serviceFee, distance;
    private String distanceCost, basePrice, total, unit, pickup, dropoff, isPaid, paymentType;
    private String runningTotal, promoValue;
    /**
     * Neither writeToParcel nor the Parcel constructor touches this list.
     */
    private ArrayList<ServiceType> serviceTypes;

    /**
     * Used when the object is built from setters; strings start as null and numbers as 0.
     */
    public RequestDetails() {
    }

    /**
     * Parcel data carries no field names, so reads must follow the exact order of writeToParcel,
     * and any change to one method must be made in the other.
     */
    protected RequestDetails(Parcel in) {
        // 1 gives true and any other int gives false.
        success = in.readInt() == 1;
        requestId = in.readInt();
        jobStatus = in.readInt();
        timeLeftToRespond = in.readInt();
        startTimeMillis = in.readLong();
        clientRating = in.readFloat();
        // Indices 0 to 25 follow the order of the array literal in writeToParcel; for example
        // index 18 is total and 25 is promoValue. Null entries come back as null.
        String[] texts = in.createStringArray();
        clientName = texts[0]; notes = texts[1]; clientPicture = texts[2]; clientPhone = texts[3];
        clientLatitude = texts[4]; clientLongitude = texts[5];
        destinationLatitude = texts[6]; destinationLongitude = texts[7];
        startTime = texts[8]; endTime = texts[9]; time = texts[10]; timeCost = texts[11];
        toll = texts[12]; serviceTax = texts[13]; serviceFee = texts[14]; distance = texts[15];
        distanceCost = texts[16]; basePrice = texts[17]; total = texts[18]; unit = texts[19];
        pickup = texts[20]; dropoff = texts[21]; isPaid = texts[22]; paymentType = texts[23];
        runningTotal = texts[24]; promoValue = texts[25];
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The boolean goes as an int because the constructor compares it with 1.
        dest.writeInt(success ? 1 : 0);
        dest.writeInt(requestId);
        dest.writeInt(jobStatus);
        dest.writeInt(timeLeftToRespond);
        dest.writeLong(startTimeMillis);
        dest.writeFloat(clientRating);
        // A new text field must go at the same index here and in the constructor, or every later
        // field shifts into the wrong slot.
        dest.writeStringArray(new String[]{clientName, notes, clientPicture, clientPhone,
                clientLatitude, clientLongitude, destinationLatitude, destinationLongitude,
                startTime, endTime, time, timeCost, toll, serviceTax, serviceFee, distance,
                distanceCost, basePrice, total, unit, pickup, dropoff, isPaid, paymentType,
                runningTotal, promoValue});
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }

    /**
     * Android finds this static field by name to rebuild the object from a Parcel.
     */
    public static final Creator<RequestDetails> CREATOR = new Creator<RequestDetails>() {
        @Override
        public RequestDetails createFromParcel(Parcel in) {
            return new RequestDetails(in);
        }

        @Override
        public RequestDetails[] newArray(int size) {
            // Builds a typed array whose entries all start as null.
            return new RequestDetails[size];
        }
    };

    public boolean isSuccess() { return success; }
    public void setSuccess(boolean success) { this.success = success; }

    public int getRequestId() { return requestId; }
    public void setRequestId(int requestId) { this.requestId = requestId; }

    /** 1 walker started, 2 arrived, 3 trip started, 4 completed, 5 rated; 0 when all are done. */
    public int getStatus() { return jobStatus; }
    public void setJobStatus(int jobStatus) { this.jobStatus = jobStatus; }

    /** Seconds left to accept or reject the request. */
    public int getTimeLeft() { return timeLeftToRespond; }
    public void setTimeLeftToRespond(int timeLeftToRespond) { this.timeLeftToRespond = timeLeftToRespond; }

    public void setStartTimeMillis(long startTimeMillis) { this.startTimeMillis = startTimeMillis; }

    /**
     * Pickup and drop-off times map to startTime and endTime.
     */
    public String getPickupTime() { return startTime; }
    public void setStartTime(String startTime) { this.startTime = startTime; }

    public String getDropoffTime() { return endTime; }
    public void setEndTime(String endTime) { this.endTime = endTime; }

    public String getClientName() { return clientName; }
    public void setClientName(String clientName) { this.clientName = clientName; }

    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }

    public String getClientPicture() { return clientPicture; }
    public void setClientPicture(String clientPicture) { this.clientPicture = clientPicture; }

    public String getClientPhone() { return clientPhone; }
    public void setClientPhone(String clientPhone) { this.clientPhone = clientPhone; }

    public float getClientRating() { return clientRating; }
    public void setClientRating(float clientRating) { this.clientRating = clientRating; }

    /**
     * Pickup coordinates live in the client fields, as strings.
     */
    public String getPickupLatitude() { return clientLatitude; }
    public void setClientLatitude(String latitude) { this.clientLatitude = latitude; }

    public String getPickupLongitude() { return clientLongitude; }
    public void setClientLongitude(String longitude) { this.clientLongitude = longitude; }

    public String getDestinationLatitude() { return destinationLatitude; }
    public void setDestinationLatitude(String latitude) { this.destinationLatitude = latitude; }

    public String getDestinationLongitude() { return destinationLongitude; }
    public void setDestinationLongitude(String longitude) { this.destinationLongitude = longitude; }

    public String getTravelTime() { return time; }
    public void setTime(String time) { this.time = time; }

    public String getTimePrice() { return timeCost; }
    public void setTimeCost(String timeCost) { this.timeCost = timeCost; }

    public String getTollPrice() { return toll; }
    public void setToll(String toll) { this.toll = toll; }

    public String getServiceTax() { return serviceTax; }
    public void setServiceTax(String serviceTax) { this.serviceTax = serviceTax; }

    public String getServicePrice() { return serviceFee; }
    public void setServiceFee(String serviceFee) { this.serviceFee = serviceFee; }

    public String getDistance() { return distance; }
    public void setDistance(String distance) { this.distance = distance; }

    public String getDistancePrice() { return distanceCost; }
    public void setDistanceCost(String distanceCost) { this.distanceCost = distanceCost; }

    public String getBasePrice() { return basePrice; }
    public void setBasePrice(String basePrice) { this.basePrice = basePrice; }

    public String getTotalPrice() { return total; }
    public void setTotal(String total) { this.total = total; }

    public String getDistanceUnit() { return unit; }
    public void setUnit(String unit) { this.unit = unit; }

    public String getPickupAddress() { return pickup; }
    public void setPickup(String pickup) { this.pickup = pickup; }

    public String getDropoffAddress() { return dropoff; }
    public void setDropoff(String dropoff) { this.dropoff = dropoff; }

    /**
     * Paid status is a string and not a boolean; its values are whatever the caller sets.
     */
    public String getPaidStatus() { return isPaid; }
    public void setIsPaid(String isPaid) { this.isPaid = isPaid; }

    public String getPaymentMode() { return paymentType; }
    public void setPaymentType(String paymentType) { this.paymentType = paymentType; }

    /**
     * Has a setter only, yet still crosses the parcel at index 24.
     */
    public void setRunningTotal(String runningTotal) { this.runningTotal = runningTotal; }

    /**
     * promoValue has no setter here and is filled only by the Parcel constructor, from index 25.
     */
    public String getPromoValue() { return promoValue; }

    /**
     * Stores the caller's list itself and does not carry it through the parcel.
     */
    public void setServiceTypes(ArrayList<ServiceType> serviceTypes) { this.serviceTypes = serviceTypes; }
}
