/*
 * Wraps one private SharedPreferences file named "sharedPref" with typed getters and setters for
 * session, trip, location, group, date-filter and payment-card values. Each final String field is
 * the key its accessors use. Setters that write preferences call commit, so the value is on disk
 * before they return, and any other PrefStore instance, such as those in the location classes,
 * reads it at once. Getters supply a default per key when the key is absent: null for most
 * identity and location strings, "" for dates and group values, "0" for distance and time, " " for
 * unit, and -1 for request id and times. resetRequest and logout clear trip state and session
 * state in bulk.
 */
package com.zendevan.drivrrpartner.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.zendevan.drivrrpartner.storage.DatabaseGateway;

public class PrefStore {

    /**
     * Every PrefStore instance opens the same named file, so values written through one are
     * visible to all.
     */
    private SharedPreferences prefs;
    /**
     * Kept only so logout can build a DatabaseGateway.
     */
    private Context context;
    /**
     * Key names for the stored values. Renaming a literal leaves values saved under the old key
     * unreachable.
     */
    private final String userId = "user_id";
    private final String deviceToken = "device_token";
    private final String sessionToken = "session_token";
    private final String requestId = "request_id";
    /**
     * Held only in this instance's memory and never written to preferences, so other PrefStore
     * instances do not see it.
     */
    private String cachedValue;
    private final String latitude = "latitude";
    private final String longitude = "longitude";
    /**
     * Keys are case-sensitive, so this mixed-case literal must be matched exactly.
     */
    private final String serviceTotalTime = "servicetotalTime";
    private final String clientLatitude = "clientlatitude";
    private final String clientLongitude = "clientlongitude";
    private final String clientDropoffLatitude = "clientdropofflatitude";
    private final String clientDropoffLongitude = "clientdropofflongitude";
    private final String password = "password";
    private final String rememberEmail = "rememberEmail";
    private final String email = "email";
    private final String loginBy = "login_by";
    private final String socialId = "social_id";
    private final String requestTime = "request_time";
    private final String tripStart = "trip_start";
    private final String carModelSave = "car_model_save";
    private final String distance = "distance";
    private final String unit = "unit";
    private final String balance = "balance";
    private final String startDate = "start_date";
    private final String endDate = "end_date";

    private final String sendStartDate = "send_start_date";
    private final String sendEndDate = "send_end_date";
    private final String groupId = "group_id";
    private final String groupName = "group_name";
    private final String groupImage = "group_image";
    private final String groupCreatedBy = "group_createdby";
    private final String groupCreatedByType = "group_createdbytype";
    private final String historyFilter = "history_filter";
    private final String tripStartTime = "trip_start_time";
    private final String jobStatus = "job_status";
    private final String totalAmount = "total_amount";
    private final String paymentCardId = "payment_card_id";
    private final String paymentCardType = "payment_card_type";
    private final String paymentCardNumber = "payment_card_number";
    private final String paymentCardExpiry = "payment_card_expiry";

    public PrefStore(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app.
        prefs = context.getSharedPreferences("sharedPref", Context.MODE_PRIVATE);
        this.context = context;
    }

    public String getPassword() {
        return prefs.getString(password, null);
    }

    public void setLoginBy(String txt) {
        Editor e = prefs.edit();
        e.putString(loginBy, txt);
        // commit writes synchronously before returning, unlike apply, so callers can read the
        // value immediately afterwards.
        e.commit();
    }

    public String getLoginBy() {
        // "manual" is also the value logout writes back, so a logged-out user and a never-set
        // value look the same.
        return prefs.getString(loginBy, "manual");
    }

    public void setSocialId(String txt) {
        Editor e = prefs.edit();
        e.putString(socialId, txt);
        e.commit();
    }

    public long getRequestTime() {
        // -1 marks "no request time", matching what resetRequest stores.
        return prefs.getLong(requestTime, -1);
    }

    public void setCachedValue(String txt) {
        cachedValue = txt;
    }

    /**
     * Writes -1, -1 and false. Because -1 equals getRequestId's default, LocationUpdateService
     * then stops sending trip locations. The three commits are separate writes.
     */
    public void resetRequest() {
        setRequestId(-1);
        setRequestTime(-1L);
        setTripStart(false);
    }

    /**
     * Trip state is reset first. Passing null to putString removes the key, so the session getters
     * then return their defaults. Email, remembered email, device token and stored positions are
     * left untouched, and the local user records are deleted through DatabaseGateway.
     */
    public void logout() {
        resetRequest();
        setUserId(null);
        setSessionToken(null);
        setLoginBy("manual");
        setSocialId(null);
        setPassword(null);

        DatabaseGateway databaseGateway = new DatabaseGateway(context);
        databaseGateway.deleteUsers();

    }

    public String getUserId() {
        return prefs.getString(userId, null);
    }

    public void setRequestId(int txt) {
        Editor e = prefs.edit();
        e.putInt(requestId, txt);
        e.commit();
    }

    public void setRequestTime(long l) {
        Editor e = prefs.edit();
        e.putLong(requestTime, l);
        e.commit();
    }

    public void setUserId(String txt) {
        Editor e = prefs.edit();
        e.putString(userId, txt);
        e.commit();
    }

    public void setHistoryFilter(boolean txt) {
        Editor e = prefs.edit();
        e.putBoolean(historyFilter, txt);
        e.commit();
    }

    public String getStartDate() {
        // Date and group getters default to "" rather than null, so callers can use the result
        // without a null check.
        return prefs.getString(startDate, "");
    }

    public void setLanguageCode(String langCode) {
        Editor e = prefs.edit();
        // This key is a literal rather than a field; getLanguageCode must use the same string.
        e.putString("languageCode", langCode);
        e.commit();
    }

    public void setTripStart(boolean txt) {
        Editor e = prefs.edit();
        e.putBoolean(tripStart, txt);
        e.commit();
    }

    public String getSendStartDate() {
        return prefs.getString(sendStartDate, "");
    }

    public void setBalance(String txt) {
        // Same synchronous commit as the other setters, written as a chain.
        prefs.edit().putString(balance, txt).commit();
    }

    public void setCarModelSave(boolean txt) {
        Editor e = prefs.edit();
        e.putBoolean(carModelSave, txt);
        e.commit();
    }

    public String getEndDate() {
        return prefs.getString(endDate, "");
    }

    public void setGroupId(String txt) {
        Editor e = prefs.edit();
        e.putString(groupId, txt);
        e.commit();
    }

    public String getSendEndDate() {
        return prefs.getString(sendEndDate, "");
    }

    public void setStartDate(String txt) {
        Editor e = prefs.edit();
        e.putString(startDate, txt);
        e.commit();
    }

    public String getGroupId() {
        return prefs.getString(groupId, "");
    }

    public void setSendStartDate(String txt) {
        Editor e = prefs.edit();
        e.putString(sendStartDate, txt);
        e.commit();
    }

    public String getGroupName() {
        return prefs.getString(groupName, "");
    }

    public void setEndDate(String txt) {
        Editor e = prefs.edit();
        e.putString(endDate, txt);
        e.commit();
    }

    public String getGroupImage() {
        return prefs.getString(groupImage, "");
    }

    public void setSendEndDate(String txt) {
        Editor e = prefs.edit();
        e.putString(sendEndDate, txt);
        e.commit();
    }

    public String getGroupCreatedBy() {
        return prefs.getString(groupCreatedBy, "");
    }

    public void setGroupName(String txt) {
        Editor e = prefs.edit();
        e.putString(groupName, txt);
        e.commit();
    }

    public String getGroupCreatedByType() {
        return prefs.getString(groupCreatedByType, "");
    }

    public void setGroupImage(String txt) {
        Editor e = prefs.edit();
        e.putString(groupImage, txt);
        e.commit();
    }

    public String getLanguageCode() {
        return prefs.getString("languageCode", null);
    }

    public void setGroupCreatedBy(String txt) {
        Editor e = prefs.edit();
        e.putString(groupCreatedBy, txt);
        e.commit();
    }

    public String getDeviceToken() {
        return prefs.getString(deviceToken, null);
    }

    public void setGroupCreatedByType(String txt) {
        Editor e = prefs.edit();
        e.putString(groupCreatedByType, txt);
        e.commit();
    }

    public String getSessionToken() {
        return prefs.getString(sessionToken, null);
    }

    public void setDeviceToken(String txt) {
        Editor e = prefs.edit();
        e.putString(deviceToken, txt);
        e.commit();
    }

    public String getServiceTotalTime() {
        // "0" is the default until the first trip-location reply stores a server value.
        return prefs.getString(serviceTotalTime, "0");
    }

    public void setSessionToken(String txt) {
        Editor e = prefs.edit();
        e.putString(sessionToken, txt);
        e.commit();
    }

    public int getRequestId() {
        // -1 means no active trip; LocationUpdateService checks for this value before sending trip
        // locations.
        return prefs.getInt(requestId, -1);
    }

    public void setServiceTotalTime(String txt) {
        Editor e = prefs.edit();
        e.putString(serviceTotalTime, txt);
        e.commit();
    }

    public String getDistance() {
        return prefs.getString(distance, "0");
    }

    public void setDistance(String txt) {
        Editor e = prefs.edit();
        e.putString(distance, txt);
        e.commit();
    }

    public String getUnit() {
        // Defaults to a single space, not an empty string.
        return prefs.getString(unit, " ");
    }

    public void setUnit(String txt) {
        Editor e = prefs.edit();
        e.putString(unit, txt);
        e.commit();
    }

    /**
     * Holds the text from String.valueOf(double), for example 12.5 becomes "12.5"; no parsing or
     * validation happens here.
     */
    public void setLatitude(String txt) {
        Editor e = prefs.edit();
        e.putString(latitude, txt);
        e.commit();
    }

    public boolean getCarModelSave() {
        return prefs.getBoolean(carModelSave, false);
    }

    public String getLatitude() {
        // Returns null until the first fix is stored, and LocationUpdateService posts that value
        // unchanged.
        return prefs.getString(latitude, null);
    }

    public void setLongitude(String txt) {
        Editor e = prefs.edit();
        e.putString(longitude, txt);
        e.commit();
    }

    public String getLongitude() {
        return prefs.getString(longitude, null);
    }

    /**
     * Client pickup and drop-off coordinates use separate keys from the driver's own position.
     */
    public void setClientLatitude(String txt) {
        Editor e = prefs.edit();
        e.putString(clientLatitude, txt);
        e.commit();
    }

    public String getClientLatitude() {
        return prefs.getString(clientLatitude, null);
    }

    public void setClientLongitude(String txt) {
        Editor e = prefs.edit();
        e.putString(clientLongitude, txt);
        e.commit();
    }

    public String getClientLongitude() {
        return prefs.getString(clientLongitude, null);
    }

    public void setClientDropoffLatitude(String txt) {
        Editor e = prefs.edit();
        e.putString(clientDropoffLatitude, txt);
        e.commit();
    }

    public String getClientDropoffLatitude() {
        return prefs.getString(clientDropoffLatitude, null);
    }

    public void setClientDropoffLongitude(String txt) {
        Editor e = prefs.edit();
        e.putString(clientDropoffLongitude, txt);
        e.commit();
    }

    public String getClientDropoffLongitude() {
        return prefs.getString(clientDropoffLongitude, null);
    }

    public void setEmail(String txt) {
        Editor e = prefs.edit();
        e.putString(email, txt);
        e.commit();
    }

    public String getEmail() {
        return prefs.getString(email, null);
    }

    public void setPassword(String txt) {
        Editor e = prefs.edit();
        e.putString(password, txt);
        e.commit();
    }

    public String getRememberEmail() {
        return prefs.getString(rememberEmail, "");
    }

    public void setRememberEmail(String txt) {
        Editor e = prefs.edit();
        e.putString(rememberEmail, txt);
        e.commit();
    }

    public long getTripStartTime() {
        // -1 means no trip start time has been recorded.
        return prefs.getLong(tripStartTime, -1);
    }

    public void setTripStartTime(long l) {
        Editor e = prefs.edit();
        e.putLong(tripStartTime, l);
        e.commit();
    }

    public void setJobStatus(String txt) {
        Editor e = prefs.edit();
        e.putString(jobStatus, txt);
        e.commit();
    }

    public void setTotalAmount(String txt) {
        Editor e = prefs.edit();
        e.putString(totalAmount, txt);
        e.commit();
    }

    public void setPaymentCardId(String txt) {
        Editor e = prefs.edit();
        e.putString(paymentCardId, txt);
        e.commit();
    }

    public void setPaymentCardType(String txt) {
        Editor e = prefs.edit();
        e.putString(paymentCardType, txt);
        e.commit();
    }

    public void setPaymentCardNumber(String txt) {
        Editor e = prefs.edit();
        e.putString(paymentCardNumber, txt);
        e.commit();
    }

    public void setPaymentCardExpiry(String txt) {
        Editor e = prefs.edit();
        e.putString(paymentCardExpiry, txt);
        e.commit();
    }

}
