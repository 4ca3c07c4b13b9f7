/*
 * Turns JSON response strings from the server into app model objects, lists and flags, and turns
 * one raw resource of country codes into display strings. Most parsers first read a top-level
 * success boolean and build their result only when it is true; a JSONException is caught and
 * printed, so the caller gets the default or the partly filled result that existed at that moment.
 * Some parsers also have side effects: login, request-id and request-status parsing write into the
 * shared PrefStore session, and profile and car-model parsing save rows through a DatabaseGateway.
 * Login and plain success checks also show an error toast keyed by error_code when success is
 * false.
 */
package com.zendevan.drivrrpartner.network;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.zendevan.drivrrpartner.model.CarModel;
import com.zendevan.drivrrpartner.model.CarType;
import com.zendevan.drivrrpartner.model.ChatData;
import com.zendevan.drivrrpartner.model.CountryItem;
import com.zendevan.drivrrpartner.model.DrawerItem;
import com.zendevan.drivrrpartner.model.DriverProfile;
import com.zendevan.drivrrpartner.model.HistoryItem;
import com.zendevan.drivrrpartner.model.RequestDetails;
import com.zendevan.drivrrpartner.model.ServiceType;
import com.zendevan.drivrrpartner.model.StateItem;
import com.zendevan.drivrrpartner.prefs.AppUtils;
import com.zendevan.drivrrpartner.prefs.Logger;
import com.zendevan.drivrrpartner.prefs.PrefStore;
import com.zendevan.drivrrpartner.prefs.ResourceReader;
import com.zendevan.drivrrpartner.storage.DatabaseGateway;
import com.taxiecaudor.driver.R;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseParser {

	/**
	 * Used for string resources, the raw country-code file, the toast calls and building the
	 * PrefStore and DatabaseGateway instances.
	 */
	private Activity context;
	/**
	 * Preference store built once in the constructor; several parsers write into it, so what they
	 * store outlives the returned value.
	 */
	private PrefStore session;
	/**
	 * JSON key names shared by the parsers below, so a key the server renames needs changing in
	 * one place only.
	 */
	private final String successKey = "success";
	private final String errorKey = "error";
	private final String errorCodeKey = "error_code";
	private final String errorMessagesKey = "error_messages";
	private final String isWalkerStartedKey = "is_walker_started";
	private final String isWalkerArrivedKey = "is_walker_arrived";

	private final String isStartedKey = "is_started";
	private final String isDogRatedKey = "is_dog_rated";
	private final String isCompletedKey = "is_completed";

	private final String usersKey = "users";
	private final String modelsKey = "models";

	private final String regionKey = "region";

	private final String basePriceKey = "base_price";
	private final String typesKey = "types";
	private final String idKey = "id";
	private final String iconKey = "icon";
	private final String isDefaultKey = "is_default";
	private final String pricePerUnitTimeKey = "price_per_unit_time";
	private final String pricePerUnitDistanceKey = "price_per_unit_distance";

	public ResponseParser(Activity context) {
		this.context = context;
		session = new PrefStore(context);
	}

	/**
	 * Reads the bundled countrycodes JSON array and joins each entry's phone-code and name with
	 * one space. For example, {"phone-code":"+44","name":"United Kingdom"} gives "+44 United
	 * Kingdom". On a read or JSON failure, the entries added before the failure are still
	 * returned, so the list can be short or empty but never null.
	 */
	public ArrayList<String> getCountryCodes() {
		ArrayList<String> codes = new ArrayList<String>();
		try {
			String data = ResourceReader.readRawResource(context,
					R.raw.countrycodes);
			JSONArray array = new JSONArray(data);
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				codes.add(object.getString("phone-code") + " "
						+ object.getString("name"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return codes;
	}
	/**
	 * Appends to the caller's list without clearing it, so calling it twice with the same list
	 * duplicates every type. It adds nothing when success is false. If an entry lacks icon, id or
	 * name, earlier entries stay added and later ones are skipped.
	 */
	public ArrayList<CarType> parseCarTypes(String responseStr, ArrayList<CarType> cartypes) {
		try {
			JSONObject response = new JSONObject(responseStr);
			if (response.getBoolean(successKey)) {
				JSONArray typesArray = response.getJSONArray(typesKey);
				for (int i = 0; i < typesArray.length(); i++) {
					CarType oType = new CarType();
					JSONObject object = typesArray.getJSONObject(i);

					oType.setIcon(object.getString(iconKey));
					oType.setId(object.getInt(idKey));
					oType.setName(object.getString("name"));

					cartypes.add(oType);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return cartypes;
	}
	/**
	 * Rebuilds the drawer list in place. It always starts with five fixed entries whose ids run
	 * from -1 to -5, so they cannot clash with positive server ids. Server "informations" entries
	 * follow in server order and keep their own ids.
	 */
	public ArrayList<DrawerItem> parseMenuAndInformations(ArrayList<DrawerItem> drawerItems, String responseStr) {
		// Clearing first means the caller's adapter list can be reused on every refresh without
		// piling up stale items.
		drawerItems.clear();
		DrawerItem item = new DrawerItem();
		item.setId(-1);
		item.setTitle(context.getResources().getString(R.string.text_profile));
		item.setContent("");
		item.setIcon("");
		drawerItems.add(item);

		item = new DrawerItem();
		item.setId(-2);
		item.setTitle(context.getResources().getString(R.string.text_history));
		item.setContent("");
		item.setIcon("");
		drawerItems.add(item);
		
		item = new DrawerItem();
		item.setId(-3);
		item.setTitle(context.getResources().getString(R.string.text_setting));
		item.setContent("");
		item.setIcon("");
		drawerItems.add(item);
		
		item = new DrawerItem();
		item.setId(-4);
		item.setTitle(context.getResources().getString(R.string.text_chooselanguage));
		item.setContent("");
		item.setIcon("");
		drawerItems.add(item);
		item = new DrawerItem();

		item.setId(-5);
		item.setTitle(context.getResources().getString(R.string.text_carring));
		item.setContent("");
		item.setIcon("");
		drawerItems.add(item);
		
		// With no response, only the five fixed items are returned, so the drawer still works
		// offline or before the information call completes.
		if (TextUtils.isEmpty(responseStr)) {
			return drawerItems;
		}
		try {
			JSONObject response = new JSONObject(responseStr);
			if (response.getBoolean(successKey)) {
				// A missing "informations" array or a bad entry stops the loop; the fixed items
				// and any entries parsed so far remain in the list.
				JSONArray infoArray = response.getJSONArray("informations");
				if (infoArray.length() > 0) {
					for (int i = 0; i < infoArray.length(); i++) {
						item = new DrawerItem();
						JSONObject object = infoArray.getJSONObject(i);
						item.setId(object.getInt("id"));
						item.setTitle(object.getString("title"));
						item.setContent(object.getString("content"));
						item.setIcon(object.getString("icon"));

						drawerItems.add(item);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return drawerItems;
	}

	/**
	 * Returns true only when success is true and every required field could be read. The fields go
	 * straight into the session as they are read. If a later key such as social_unique_id is
	 * missing, the fields stored before it stay stored while the method returns false.
	 */
	public boolean parseLoginResponse(String response) {
		if (TextUtils.isEmpty(response)) {
			return false;
		}
		boolean result = false;
		try {
			JSONObject object = new JSONObject(response);
			if (object.getBoolean(successKey)) {
				session.setBalance(object.getString("balance"));
				session.setUserId(object.getString("id"));
				session.setSessionToken(object.getString("token"));
				session.setEmail(object.getString("email"));
				session.setLoginBy(object.getString("login_by"));
				// The login type is read back from the session, so setLoginBy must run before this
				// check. Any value other than "manual", compared without regard to case, also
				// needs social_unique_id.
				if (!session.getLoginBy().equalsIgnoreCase("manual")) {
					session.setSocialId(object.getString("social_unique_id"));
				}
				result = true;
			} else {
				// A failure response without an integer error_code throws here, so no toast
				// appears and false is returned.
				AppUtils.showErrorToast(object.getInt(errorCodeKey), context);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Clears and refills the caller's list of past trips. Each entry combines fare fields,
	 * optional service types and the rider's "owner" details. A missing key in any entry ends the
	 * loop, so the trips before it stay in the list.
	 */
	public ArrayList<HistoryItem> parseHistory(String responseStr, ArrayList<HistoryItem> historyItems) {
		Log.d("History response= ", responseStr);
		historyItems.clear();
		if (TextUtils.isEmpty(responseStr)) {
			return historyItems;
		}
		try {
			JSONObject response = new JSONObject(responseStr);
			if (response.getBoolean(successKey)) {
				JSONArray requestArray = response.getJSONArray("requests");
				if (requestArray.length() > 0) {
					for (int i = 0; i < requestArray.length(); i++) {
						JSONObject object = requestArray.getJSONObject(i);
						HistoryItem item = new HistoryItem();
						item.setId(object.getInt("id"));

						// The same "date" value feeds both date and requestDate, so they always
						// start equal.
						item.setDate(object.getString("date"));
						item.setRequestDate(object.getString("date"));
						item.setDistance(object.getString("distance"));
						item.setTotal(object.getString("total"));
						item.setTime(object.getString("time"));
						item.setBasePrice(object.getString("base_price"));
						item.setDistanceCost(object.getString("distance_cost"));
						item.setTimeCost(object.getString("time_cost"));
						item.setToll(object.getString("toll"));
						item.setServiceFee(object.getString("service_fee"));
						item.setServiceTax(object.getString("service_tax"));
						item.setUnit(object.getString("unit"));
						item.setPickup(object.getString("pickup"));
						item.setDropoff(object.getString("dropoff"));
						item.setPaymentType(object.getString("payment_type"));

						// The static map is left empty here; whatever fills it is not part of this
						// response.
						item.setStaticMap("");


						// Service types are set only when the array has at least one element; an
						// empty array leaves the item's service-type list at whatever HistoryItem
						// starts with.
						JSONArray typeArray = object.getJSONArray("type");
						if (typeArray.length() > 0) {
							ArrayList<ServiceType> tmp = new ArrayList<ServiceType>();
							for (int j = 0; j < typeArray.length(); j++) {
								ServiceType temp = new ServiceType();
								JSONObject jObj = typeArray.getJSONObject(j);
								temp.setName(jObj.getString("name"));
								temp.setPrice(jObj.getString("price"));
								tmp.add(temp);
							}
							item.setServiceTypes(tmp);
						}

						// Each history entry must carry an "owner" object with all six string
						// fields, or that entry and all later ones are dropped.
						JSONObject walkerObject = object.getJSONObject("owner");
							item.setFirstName(walkerObject.getString("first_name"));
							item.setLastName(walkerObject.getString("last_name"));
							item.setPhone(walkerObject.getString("phone"));
							item.setPicture(walkerObject.getString("picture"));
							item.setEmail(walkerObject.getString("email"));
							item.setBio(walkerObject.getString("bio"));
							// The rating arrives as a string. An empty or non-numeric one, as a new
							// rider has, reads as 0.
							item.setRating(walkerObject.optDouble("rating", 0));

						historyItems.add(item);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return historyItems;
	}

	/**
	 * Does not parse the response. It returns true for any non-empty string and false for null or
	 * "", so any server reply counts as a disable response.
	 */
	public boolean hasDriverDisableResponse(String responseStr) {
		Log.d("isDriverDisable-->", responseStr);
		if (TextUtils.isEmpty(responseStr)) {
			return false;
		}
		return true;
	}

	/**
	 * Returns true only for success true. On success false it shows the error toast for
	 * error_code. If the body is empty, is not JSON, or lacks an integer success or error_code, it
	 * returns false with no toast.
	 */
	public boolean parseSuccessResponse(String responseStr) {
		if (TextUtils.isEmpty(responseStr)) {
			return false;
		}
		boolean result = false;
		try {
			JSONObject response = new JSONObject(responseStr);
			if (response.getBoolean(successKey)) {
				result = true;
			} else {
				AppUtils.showErrorToast(response.getInt("error_code"), context);
				result = false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Reads error_code whatever the value of success. It returns 0 both for an empty response and
	 * for one where the code is missing or not an integer, so a caller cannot tell those cases
	 * from a real code of 0.
	 */
	public int parseErrorCode(String responseStr) {
		if (TextUtils.isEmpty(responseStr)) {
			return 0;
		}
		int elements = 0;
		try {
			Logger.logInfo("TAG", responseStr);
			JSONObject response = new JSONObject(responseStr);
			elements = response.getInt(errorCodeKey);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return elements;
	}

	/**
	 * Returns the request_id of a successful response and also saves it to the session. It returns
	 * -1 for an empty body, for success false, or for a missing or non-integer id, and in those
	 * cases the session is not touched.
	 */
	@SuppressLint("LongLogTag")
	public int parseRequestId(String responseStr) {
		Log.d("parseRequestInProgress--> ", responseStr);
		if (TextUtils.isEmpty(responseStr)) {
			return -1;
		}
		// -1 is the sentinel for "no request", matching the -1 checks in the incoming-request
		// parsers.
		int requestId = -1;
		try {
			JSONObject response = new JSONObject(responseStr);
			if (response.getBoolean(successKey)) {
				requestId = response.getInt("request_id");
				session.setRequestId(requestId);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return requestId;
	}

	/**
	 * Builds the current trip's details, or returns null when the body is empty, success is false,
	 * or a JSON error occurs before the model is created. After creation, a missing key leaves a
	 * partly filled model rather than null. The flags are checked in this order: walker started,
	 * walker arrived, trip started, completed, rated. For example, started=1, arrived=1 and
	 * is_started=0 gives stage 3.
	 */
	public RequestDetails parseRequestStatus(String responseStr) {
		Log.d("parseRequestStatus--> ", responseStr);
		if (TextUtils.isEmpty(responseStr)) {
			return null;
		}
		RequestDetails requestDetailsModel = null;
		try {
			JSONObject response = new JSONObject(responseStr);
			if (response.getBoolean(successKey)) {
				requestDetailsModel = new RequestDetails();
				requestDetailsModel.setSuccess(response.getBoolean(successKey));
				// Stage 0 remains only when all five flags are non-zero, that is, a fully finished
				// and rated trip.
				requestDetailsModel.setJobStatus(0);
				JSONObject requestObject = response.getJSONObject("request");
				// the stage is taken from the first trip flag that is still unset
				if (requestObject.getInt(isWalkerStartedKey) == 0) {
					requestDetailsModel.setJobStatus(1);
				} else if (requestObject.getInt(isWalkerArrivedKey) == 0) {
					requestDetailsModel.setJobStatus(2);
				} else if (requestObject.getInt(isStartedKey) == 0) {
					requestDetailsModel.setJobStatus(3);
				} else if (requestObject.getInt(isCompletedKey) == 0) {
					// Only stage 4, a trip in progress, marks the trip as started in the session;
					// no other stage here resets that flag.
					session.setTripStart(true);
					requestDetailsModel.setJobStatus(4);
				} else if (requestObject.getInt(isDogRatedKey) == 0) {
					requestDetailsModel.setJobStatus(5);
				}

				// optString returns "" for a missing start_time, so the empty check skips parsing
				// instead of throwing; an unparseable value only prints the ParseException and
				// leaves the start millis unset.
				String startTime = requestObject.optString("start_time");
				if (!TextUtils.isEmpty(startTime)) {
					try {
						// The start time string is read as UTC wall-clock time, so
						// "2020-01-01 10:00:00" becomes the epoch millis of 10:00 UTC. Only this
						// format is set to UTC; the process's default time zone is left alone.
						SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
						dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
						Date date = dateFormat.parse(startTime);
						Logger.logInfo("TAG", "START DATE---->" + date.toString() + " month:" + date.getMonth());
						requestDetailsModel.setStartTimeMillis(date.getTime());
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}

				// Reads is_completed a second time to pick the field set: a completed trip gets
				// start and end times and the full bill, and an unfinished one gets the running
				// bill.
				if (requestObject.getInt("is_completed") == 1) {
					requestDetailsModel.setStartTime(requestObject.getString("start_time"));
					requestDetailsModel.setEndTime(requestObject.getString("end_time"));

					JSONObject walker = requestObject.getJSONObject("owner");
					requestDetailsModel.setClientName(walker.getString("name"));
					requestDetailsModel.setNotes(walker.getString("notes"));
					requestDetailsModel.setClientPicture(walker.getString("picture"));
					requestDetailsModel.setClientPhone(walker.getString("phone"));
					// optDouble with no fallback gives NaN for a missing or non-numeric rating, so
					// the client rating can be NaN instead of an exception.
					requestDetailsModel.setClientRating((float) walker.optDouble("rating"));
					requestDetailsModel.setClientLatitude(walker.getString("latitude"));
					requestDetailsModel.setClientLongitude(walker.getString("longitude"));
					requestDetailsModel.setDestinationLatitude(walker.getString("D_latitude"));
					requestDetailsModel.setDestinationLongitude(walker.getString("D_longitude"));

					// The bill is optional: without one the trip parses fine and the fare fields
					// keep their defaults. If it is present, every listed key is required.
					JSONObject billObject = requestObject.optJSONObject("bill");
					if (billObject != null) {
						requestDetailsModel.setTime(billObject.getString("time"));
						requestDetailsModel.setTimeCost(billObject.getString("time_cost"));
						requestDetailsModel.setToll(billObject.getString("toll"));
						requestDetailsModel.setServiceTax(billObject.getString("service_tax"));
						requestDetailsModel.setServiceFee(billObject.getString("service_fee"));
						requestDetailsModel.setDistance(billObject.getString("distance"));
						requestDetailsModel.setDistanceCost(billObject.getString("distance_cost"));
						requestDetailsModel.setBasePrice(billObject.getString("base_price"));
					    requestDetailsModel.setTotal(billObject.getString("total"));
						requestDetailsModel.setUnit(billObject.getString("unit"));
						requestDetailsModel.setPickup(billObject.getString("pickup"));
						requestDetailsModel.setDropoff(billObject.getString("dropoff"));
						// is_paid is read as an integer and stored as its string form, for example
						// 1 becomes "1".
						requestDetailsModel.setIsPaid(String.valueOf(billObject.getInt("is_paid")));
						requestDetailsModel.setPaymentType(billObject.getString("payment_type"));
					}
				} else {
					JSONObject driverObject = requestObject.getJSONObject("owner");
					requestDetailsModel.setClientName(driverObject.getString("name"));
					requestDetailsModel.setNotes(driverObject.getString("notes"));
					requestDetailsModel.setClientPicture(driverObject.getString("picture"));
					requestDetailsModel.setClientPhone(driverObject.getString("phone"));
					requestDetailsModel.setClientRating((float) driverObject.optDouble("rating"));
					requestDetailsModel.setClientLatitude(driverObject.getString("latitude"));
					requestDetailsModel.setClientLongitude(driverObject.getString("longitude"));
					requestDetailsModel.setDestinationLatitude(driverObject.getString("D_latitude"));
					requestDetailsModel.setDestinationLongitude(driverObject.getString("D_longitude"));
					// On this path the unit comes from the request object. On the completed path
					// it comes from the bill, so a completed trip without a bill has no unit.
					requestDetailsModel.setUnit(requestObject.getString("unit"));
					JSONObject billObject = requestObject.optJSONObject("bill");
					if (billObject != null) {
						requestDetailsModel.setTime(billObject.getString("time"));
						requestDetailsModel.setDistance(billObject.getString("distance"));
						// The bill total goes into the running total here instead of the final
						// total, because the trip is still under way.
						requestDetailsModel.setRunningTotal(billObject.getString("total"));
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return requestDetailsModel;
	}

	/**
	 * Only the first element of incoming_requests is used. It returns null when the array is
	 * empty, when its request_id is -1, when time_left_to_respond is negative, or on any JSON
	 * error. Otherwise it returns a fully built model.
	 */
	public RequestDetails parseIncomingRequest(String responseStr) {

		Log.d("parseAllRequests--> ", responseStr);
		if (TextUtils.isEmpty(responseStr)) {
			return null;
		}
		try {
			JSONObject response = new JSONObject(responseStr);
			if (response.getBoolean(successKey)) {

				JSONArray jArr = response.getJSONArray("incoming_requests");
				if (jArr.length() > 0) {
					JSONObject jObj = jArr.getJSONObject(0);
					// A request_id of -1 means no pending request, and so does an empty array.
					if (jObj.getInt("request_id") != -1) {
						RequestDetails requestDetailsModel = new RequestDetails();

						requestDetailsModel.setRequestId(jObj.getInt("request_id"));
						requestDetailsModel.setTotal(jObj.getString("total_base_price"));

						int left_time = jObj.getInt("time_left_to_respond");
						// A negative remaining time means the response window is over, so the
						// request is dropped; 0 still counts as valid.
						if (left_time < 0) {
							return null;
						} else {
							requestDetailsModel.setTimeLeftToRespond(left_time);
						}
						JSONArray typeArray = jObj.getJSONArray("type");
						if (typeArray.length() > 0) {
							ArrayList<ServiceType> tmp = new ArrayList<ServiceType>();
							for (int j = 0; j < typeArray.length(); j++) {
								ServiceType temp = new ServiceType();
								JSONObject jsObj = typeArray.getJSONObject(j);
								temp.setName(jsObj.getString("name"));
								temp.setPrice(jsObj.getString("price"));
								tmp.add(temp);
							}
							requestDetailsModel.setServiceTypes(tmp);
						}
						JSONObject requestObject = jObj.getJSONObject("request_data");

						JSONObject ownerObject = requestObject.getJSONObject("owner");
						requestDetailsModel.setClientName(ownerObject.getString("name"));
						requestDetailsModel.setNotes(ownerObject.getString("notes"));
						requestDetailsModel.setClientPicture(ownerObject.getString("picture"));
						requestDetailsModel.setClientPhone(ownerObject.getString("phone"));

						// The rating is read first as a string so that an empty value gives 0. A
						// non-empty value that is not numeric makes getDouble throw, and the whole
						// request becomes null.
						String rating = ownerObject.getString("rating");
						if (!TextUtils.isEmpty(rating)) {
							requestDetailsModel.setClientRating((float) ownerObject.getDouble("rating"));
						} else {
							requestDetailsModel.setClientRating(0.0f);
						}
						requestDetailsModel.setClientLatitude(ownerObject.getString("latitude"));
						requestDetailsModel.setClientLongitude(ownerObject.getString("longitude"));
						requestDetailsModel.setDestinationLatitude(ownerObject.getString("D_latitude"));
						requestDetailsModel.setDestinationLongitude(ownerObject.getString("D_longitude"));
						return requestDetailsModel;

					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Builds the driver profile from a flat successful response and saves it through
	 * DatabaseGateway. The model is created before the fields are read, so a missing key returns a
	 * partly filled, unsaved profile instead of null. Success false returns null.
	 */
	@SuppressLint("LongLogTag")
	public DriverProfile parseUser(String responseStr) {
		Log.d("parseUserAndStoreToDb--> ", responseStr);
		DriverProfile userModel = null;
		try {
			JSONObject responseObj = new JSONObject(responseStr);
			if (responseObj.getBoolean(successKey)) {

				userModel = new DriverProfile();
				DatabaseGateway databaseHandler = new DatabaseGateway(context);
				userModel.setUserId(responseObj.getInt("id"));
				// Email is the only optional field here; optString turns a missing email into "",
				// while every other key is required.
				userModel.setEmail(responseObj.optString("email"));
				userModel.setFirstName(responseObj.getString("first_name"));
				userModel.setLastName(responseObj.getString("last_name"));
				userModel.setAddress(responseObj.getString("address"));
				userModel.setBio(responseObj.getString("bio"));
				userModel.setZipCode(responseObj.getString("zipcode"));
				userModel.setPicture(responseObj.getString("picture"));
				userModel.setCarPicture(responseObj.getString("carpicture"));
				userModel.setPhone(responseObj.getString("phone"));
				userModel.setCarType(responseObj.getString("type"));
				userModel.setCarColor(responseObj.getString("color"));
				userModel.setCarModel(responseObj.getString("model"));
				userModel.setCarRegNo(responseObj.getString("regno"));
				userModel.setServiceMinPrice(responseObj.getString("service_min_price"));
				userModel.setServiceBasePrice(responseObj.getString("service_base_price"));
				userModel.setServicePriceDistance(responseObj.getString("service_price_distance"));
				userModel.setServicePriceTime(responseObj.getString("service_price_time"));
				userModel.setCity(responseObj.getString("city"));
				userModel.setState(responseObj.getString("state"));
				userModel.setCountry(responseObj.getString("country"));
				userModel.setOtherCompany(responseObj.getString("othercompany"));
				userModel.setCustomerNumber(responseObj.getString("customernumber"));
				userModel.setDob(responseObj.getString("dob"));
				// The save runs only after every field has been read, so the database never
				// receives a half-filled profile from this method.
				databaseHandler.saveUser(userModel);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return userModel;
	}

	/**
	 * Saves one CarModel per "modelname" entry through DatabaseGateway and returns null on every
	 * path. Its real output is the saved rows. If an entry lacks modelname, the models before it
	 * are already saved and the rest are skipped.
	 */
	@SuppressLint("LongLogTag")
	public CarModel parseCarModels(String responseStr) {
		Log.d("parseStoreCarModelsToDB--> ", responseStr);
		try {
			JSONObject response = new JSONObject(responseStr);
			DatabaseGateway databaseHandler = new DatabaseGateway(context);
			if (response.getBoolean(successKey)) {
				JSONArray jArray = response.getJSONArray(modelsKey);
				if (jArray.length() > 0) {
					for (int i = 0; i < jArray.length(); i++) {
						JSONObject jObj = jArray.getJSONObject(i);
						String carModelS = jObj.getString("modelname");
						Log.d("carModelS--", carModelS);
						CarModel carModel = new CarModel(carModelS);
						databaseHandler.saveModel(carModel);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * Returns a new list of regions from the "region" array. Empty input gives an empty list.
	 * Because it catches every Exception, not only JSON ones, a bad entry just cuts the list
	 * short.
	 */
	public ArrayList<StateItem> parseRegions(String responseStr) {
		Log.d("getAllUserList--> ", responseStr);
		ArrayList<StateItem> userList = new ArrayList<StateItem>();
		if (TextUtils.isEmpty(responseStr)) {
			return userList;
		} else {
			Logger.logInfo("DEMO RIDES-Driver:-", (responseStr));
			try {
				JSONObject response = new JSONObject(responseStr);
				if (response.getBoolean(successKey)) {
					JSONArray jArray = response.getJSONArray(regionKey);
					if (jArray.length() > 0) {
						for (int i = 0; i < jArray.length(); i++) {
							JSONObject jObj = jArray.getJSONObject(i);
							StateItem pModel = new StateItem();
							pModel.setName(jObj.getString("name"));
							// regionId is kept as a string, unlike countryId in the next parser,
							// which is read as an integer.
							pModel.setRegionId(jObj.getString("regionId"));
							userList.add(pModel);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return userList;
	}
	/**
	 * Same flow as the region parser but over the "country" array. A countryId that is not an
	 * integer ends the loop at that entry.
	 */
	public ArrayList<CountryItem> parseCountries(String responseStr) {
		Log.d("getAllUserList--> ", responseStr);
		ArrayList<CountryItem> userList = new ArrayList<CountryItem>();
		if (TextUtils.isEmpty(responseStr)) {
			return userList;
		} else {
			Logger.logInfo("DEMO RIDES-Driver:-", (responseStr));
			try {
				JSONObject response = new JSONObject(responseStr);
				if (response.getBoolean(successKey)) {
					JSONArray jArray = response.getJSONArray("country");
					if (jArray.length() > 0) {
						for (int i = 0; i < jArray.length(); i++) {
							JSONObject jObj = jArray.getJSONObject(i);
							CountryItem pModel = new CountryItem();
							pModel.setCountryId(jObj.getInt("countryId"));
							pModel.setName(jObj.getString("name"));
							userList.add(pModel);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return userList;
	}
	/**
	 * Parses a push payload that is a single flat request object with no success wrapper, unlike
	 * the incoming-request parser, which reads it from an array. The null cases match: empty
	 * input, request_id -1, negative time left, or a missing required key.
	 */
	public RequestDetails parseNotification(String responseStr) {
		Log.d("parseNotification--> ", responseStr);
		if (TextUtils.isEmpty(responseStr)) {
			return null;
		}
		try {
			JSONObject jObj = new JSONObject(responseStr);
			if (jObj.getInt("request_id") != -1) {
				RequestDetails requestDetailsModel = new RequestDetails();
				requestDetailsModel.setRequestId(jObj.getInt("request_id"));
				requestDetailsModel.setTotal(jObj.getString("total_base_price"));
				int left_time = jObj.getInt("time_left_to_respond");
				if (left_time < 0) {
					return null;
				} else {
					requestDetailsModel.setTimeLeftToRespond(left_time);
				}
				JSONObject requestObject = jObj.getJSONObject("request_data");
				JSONObject ownerObject = requestObject.getJSONObject("owner");
				requestDetailsModel.setClientName(ownerObject.getString("name"));
				// Notes use optString, so a payload without notes still parses, with "".
				requestDetailsModel.setNotes(ownerObject.optString("notes"));
				requestDetailsModel.setClientPicture(ownerObject.getString("picture"));
				requestDetailsModel.setClientPhone(ownerObject.getString("phone"));
				// getDouble is strict here: an empty or non-numeric rating throws and the
				// notification becomes null, unlike the history and status parsers, which fall
				// back quietly.
				requestDetailsModel.setClientRating((float) ownerObject.getDouble("rating"));
				requestDetailsModel.setClientLatitude(ownerObject.getString("latitude"));
				requestDetailsModel.setClientLongitude(ownerObject.getString("longitude"));
				requestDetailsModel.setDestinationLatitude(ownerObject.getString("D_latitude"));
				requestDetailsModel.setDestinationLongitude(ownerObject.getString("D_longitude"));

				return requestDetailsModel;

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * True only when success is true and is_active equals exactly 1; any other number, a missing
	 * key or a bad body gives false.
	 */
	public boolean parseIsActive(String responseStr) {
		if (TextUtils.isEmpty(responseStr)) {
			return false;
		}
		boolean result = false;
		try {
			JSONObject response = new JSONObject(responseStr);
			if (response.getBoolean(successKey)) {
				int isActive = response.getInt("is_active");
				if (isActive == 1) {
					result = true;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Builds the chat user list from the "users" array; an empty input gives an empty list and any
	 * exception leaves the entries parsed so far.
	 */
	public ArrayList<ChatData.ChatUser> parseUserList(String responseStr) {
		Log.d("getAllUserList--> ", responseStr);
		ArrayList<ChatData.ChatUser> userList = new ArrayList<ChatData.ChatUser>();
		if (TextUtils.isEmpty(responseStr)) {
			return userList;
		} else {
			Logger.logInfo("DEMO RIDES-Driver:-", (responseStr));
			try {
				JSONObject response = new JSONObject(responseStr);
				if (response.getBoolean(successKey)) {
					JSONArray jArray = response.getJSONArray("users");
					if (jArray.length() > 0) {
						for (int i = 0; i < jArray.length(); i++) {
							JSONObject jObj = jArray.getJSONObject(i);
							ChatData.ChatUser pModel = new ChatData.ChatUser();
							pModel.setId(jObj.getString("id"));
							pModel.setFirstName(jObj.getString("first_name"));
							pModel.setLastName(jObj.getString("last_name"));
							pModel.setPicture(jObj.getString("picture"));
							pModel.setType(jObj.getString("type"));

							userList.add(pModel);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return userList;
	}


	/**
	 * Group members are also read from an array named "users", but with member_id, name,
	 * user_picture and member_type keys.
	 */
	public ArrayList<ChatData.GroupMember> parseMemberList(String responseStr) {
		Log.d("getAllMemberList--> ", responseStr);
		ArrayList<ChatData.GroupMember> userList = new ArrayList<ChatData.GroupMember>();
		if (TextUtils.isEmpty(responseStr)) {
			return userList;
		} else {
			Logger.logInfo("DEMO RIDES-Driver:-", (responseStr));
			try {
				JSONObject response = new JSONObject(responseStr);
				if (response.getBoolean(successKey)) {
					JSONArray jArray = response.getJSONArray("users");
					if (jArray.length() > 0) {
						for (int i = 0; i < jArray.length(); i++) {
							JSONObject jObj = jArray.getJSONObject(i);
							ChatData.GroupMember pModel = new ChatData.GroupMember();
							pModel.setId(jObj.getString("member_id"));
							pModel.setName(jObj.getString("name"));
							pModel.setUserPicture(jObj.getString("user_picture"));
							pModel.setType(jObj.getString("member_type"));

							userList.add(pModel);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return userList;
	}

	/**
	 * Chat messages come from a "users" array too. Each entry needs all six keys, including
	 * message and created_at, which are stored as given, with no date parsing.
	 */
	public ArrayList<ChatData.ChatMessage> parseMessageList(String responseStr) {
		Log.d("getAllMessageList--> ", responseStr);
		ArrayList<ChatData.ChatMessage> userList = new ArrayList<ChatData.ChatMessage>();
		if (TextUtils.isEmpty(responseStr)) {
			return userList;
		} else {
			Logger.logInfo("DEMO RIDES-Driver:-", (responseStr));
			try {
				JSONObject response = new JSONObject(responseStr);
				if (response.getBoolean(successKey)) {
					JSONArray jArray = response.getJSONArray("users");
					if (jArray.length() > 0) {
						for (int i = 0; i < jArray.length(); i++) {
							JSONObject jObj = jArray.getJSONObject(i);
							ChatData.ChatMessage pModel = new ChatData.ChatMessage();
							pModel.setMemberId(jObj.getString("member_id"));
							pModel.setName(jObj.getString("name"));
							pModel.setUserPicture(jObj.getString("user_picture"));
							pModel.setMemberType(jObj.getString("member_type"));
							pModel.setMessage(jObj.getString("message"));
							pModel.setCreatedAt(jObj.getString("created_at"));

							userList.add(pModel);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return userList;
	}

	/**
	 * Chat groups are read from the same "users" array key. A missing key in any entry stops the
	 * loop, and the groups before it stay in the returned list.
	 */
	public ArrayList<ChatData.ChatGroup> parseGroupList(String responseStr) {
		Log.d("getAllGroupList--> ", responseStr);
		ArrayList<ChatData.ChatGroup> userList = new ArrayList<ChatData.ChatGroup>();
		if (TextUtils.isEmpty(responseStr)) {
			return userList;
		} else {
			Logger.logInfo("DEMO RIDES-Driver:-", (responseStr));
			try {
				JSONObject response = new JSONObject(responseStr);
				if (response.getBoolean(successKey)) {
					JSONArray jArray = response.getJSONArray("users");
					if (jArray.length() > 0) {
						for (int i = 0; i < jArray.length(); i++) {
							JSONObject jObj = jArray.getJSONObject(i);
							ChatData.ChatGroup pModel = new ChatData.ChatGroup();
							pModel.setId(jObj.getString("id"));
							pModel.setImage(jObj.getString("image"));
							pModel.setTitle(jObj.getString("title"));
							pModel.setCreatedBy(jObj.getString("created_by"));
							pModel.setCreatedByType(jObj.getString("created_by_type"));

							userList.add(pModel);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return userList;
	}

}
