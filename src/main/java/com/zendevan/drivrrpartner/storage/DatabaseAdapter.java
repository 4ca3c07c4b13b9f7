/*
 * Stores the signed-in driver's profile and a list of car model names in a local SQLite database,
 * and also creates a location table of text latitude/longitude pairs. The private DatabaseHelper
 * creates the three tables on first use and drops and recreates them when the version rises. open
 * must be called before any insert, query or delete, because the database handle is null until
 * then, and close releases it. DatabaseGateway wraps each call in that pair. The user table holds
 * one profile at a time because insertUser clears it first.
 */
package com.zendevan.drivrrpartner.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zendevan.drivrrpartner.model.CarModel;
import com.zendevan.drivrrpartner.model.DriverProfile;

import java.util.ArrayList;

public class DatabaseAdapter {

	/**
	 * Autoincrement primary key of every table. It is column 0 in each, so data columns start at
	 * index 1.
	 */
	public static final String KEY_ROWID = "rowid";

	public static final String USER_ID = "user_id";
	public static final String FIRST_NAME = "first_name";
	public static final String LAST_NAME = "last_name";
	public static final String PICTURE = "picture";
	public static final String EMAIL = "email";
	public static final String CONTACT = "contact";
	public static final String WORK_ADDRESS = "address";
	public static final String BIO = "bio";
	public static final String CAR_TYPE = "car_type";
	public static final String CAR_MODEL = "car_model";
	public static final String CAR_COLOR = "car_color";
	public static final String CAR_IMAGE = "carImage";
	public static final String CAR_REG_NO = "car_reg_no";
	public static final String SERVICE_MIN_PRICE = "service_min_price";
	public static final String SERVICE_BASE_PRICE = "service_base_price";
	public static final String SERVICE_PRICE_DISTANCE = "service_price_distance";
	public static final String SERVICE_PRICE_TIME = "service_price_time";
	public static final String ZIPCODE = "zip_code";
	
	public static final String COUNTRY = "country";
	public static final String STATE = "state";
	public static final String CITY = "city";
	public static final String OTHER_COMPANY = "othercompany";
	public static final String CUSTOMER_NUMBER = "customernumber";
	public static final String DOB = "dob";

	private static final String TABLE_LOCATION = "table_location";
	private static final String TABLE_USER = "User";
	public static final String MODELS = "models";
	public static final String MODEL_NAME = "modelname";

	/**
	 * The column order here fixes the positions getUser reads: rowid 0, user_id 1, through dob 24.
	 * Reordering or adding a column means getUser must change too, and existing installs get a new
	 * schema only after a version bump. Null values for the not-null columns make the insert fail
	 * and return -1.
	 */
	private static final String USER_TABLE_CREATE = "create table "
			+ TABLE_USER
			+ "( "
			+ KEY_ROWID
			+ " integer primary key autoincrement,"
			+ USER_ID
			+ " integer not null,"
			+ FIRST_NAME
			+ " text not null,"
			+ LAST_NAME
			+ " text not null,"
			+ EMAIL
			+ " text not null,"
			+ CONTACT
			+ " text not null,"
			+ PICTURE
			+ " text not null,"
			+ CAR_IMAGE
			+ " text not null,"
			+ BIO
			+ " text,"
			+ WORK_ADDRESS
			+ " text,"
			+ ZIPCODE
			+ " text,"
			+ CAR_TYPE
			+ " text,"
			+ CAR_COLOR
			+ " text,"
			+ CAR_MODEL
			+ " text,"
			+ CAR_REG_NO
			+ " text,"
			+ SERVICE_MIN_PRICE
			+ " text,"
			+ SERVICE_BASE_PRICE
			+ " text,"
			+ SERVICE_PRICE_DISTANCE
			+ " text,"
			+ SERVICE_PRICE_TIME
			+ " text,"
			+ COUNTRY
			+ " text,"
			+ CITY
			+ " text,"
			+ STATE
			+ " text,"
			+ OTHER_COMPANY
			+ " text,"
			+ CUSTOMER_NUMBER
			+ " text,"
			+ DOB
			+ " text);";

	/**
	 * Latitude and longitude are stored as text.
	 */
	private static final String LOCATION_TABLE_CREATE = "create table "
			+ TABLE_LOCATION + "( " + KEY_ROWID
			+ " integer primary key autoincrement," + "" + "latitude"
			+ " text not null," + "longitude" + " text not null);";
	
	/**
	 * There is no unique constraint, so the same name can be stored more than once.
	 */
	private static final String MODEL_LIST_TABLE_CREATE = "create table "
			+ MODELS + "( " + KEY_ROWID
			+ " integer primary key autoincrement," + "" + MODEL_NAME
			+ " text not null);";

	/**
	 * Null until open sets it; close releases it.
	 */
	private SQLiteDatabase database;
	private DatabaseHelper helper;

	public DatabaseAdapter(Context context) {
		helper = new DatabaseHelper(context);
	}

	/**
	 * Returns the new row id, or -1 if the insert fails. Duplicates are not checked.
	 */
	public long insertModel(CarModel carModel) {

		ContentValues value = new ContentValues();
		value.put(MODEL_NAME, carModel.getModelName());
		
		return database.insert(MODELS, null, value);
		
	}
	
	/**
	 * Deletes every stored user first, so after a successful insert the table holds exactly this
	 * profile. If the insert fails and returns -1, the table is left empty.
	 */
	public long insertUser(DriverProfile user) {

		deleteUsers();

		ContentValues value = new ContentValues();
		value.put(USER_ID, user.getUserId());

		value.put(FIRST_NAME, user.getFirstName());
		value.put(LAST_NAME, user.getLastName());
		value.put(EMAIL, user.getEmail());
		value.put(CONTACT, user.getPhone());

		value.put(WORK_ADDRESS, user.getAddress());
		value.put(ZIPCODE, user.getZipCode());
		value.put(BIO, user.getBio());
		value.put(PICTURE, user.getPicture());
		value.put(CAR_IMAGE, user.getCarPicture());
		value.put(CAR_TYPE, user.getCarType());
		value.put(CAR_COLOR, user.getCarColor());
		value.put(CAR_MODEL, user.getCarModel());
		value.put(CAR_REG_NO, user.getCarRegNo());

		value.put(SERVICE_MIN_PRICE, user.getServiceMinPrice());
		value.put(SERVICE_BASE_PRICE, user.getServiceBasePrice());
		value.put(SERVICE_PRICE_DISTANCE, user.getServicePriceDistance());
		value.put(SERVICE_PRICE_TIME, user.getServicePriceTime());
		value.put(CITY, user.getCity());
		value.put(STATE, user.getState());
		value.put(COUNTRY, user.getCountry());
		value.put(OTHER_COMPANY, user.getOtherCompany());
		value.put(CUSTOMER_NUMBER, user.getCustomerNumber());
		value.put(DOB, user.getDob());

		return database.insert(TABLE_USER, null, value);
	}

	/**
	 * Returns this so calls can be chained, for example new
	 * DatabaseAdapter(context).open().getUser().
	 */
	public DatabaseAdapter open() {
		database = helper.getWritableDatabase();
		return this;
	}
	
	/**
	 * Substring match. For example, "Cor" matches "Corolla". An empty text lists every model; a
	 * null text throws.
	 */
	public ArrayList<CarModel> searchModels(String text) {
		
		String sqlQuery = "SELECT * FROM " + MODELS;
		String[] queryArgs = null;
		ArrayList<CarModel> allModels = new ArrayList<CarModel>(); 
		
		if(!text.equals("")){
		   // The text is bound as a parameter rather than spliced into the SQL. A % or _ inside it
		   // still acts as a LIKE wildcard.
		   sqlQuery = "SELECT *" + "FROM " + MODELS + " WHERE " +MODEL_NAME + " LIKE ?";
		   // For "Cor" the bound pattern is %Cor%. SQLite's LIKE ignores ASCII case by default, so
		   // "cor" matches as well.
		   queryArgs = new String[] { "%" + text + "%" };
		}
	
		Cursor cursor = database.rawQuery(sqlQuery, queryArgs);
		
		// With no rows the loop is skipped and an empty list, not null, is returned.
		if (cursor.moveToFirst()) { 

			do {  

				CarModel carModel = new CarModel();
				// Column 1 is modelname; column 0 is rowid.
				carModel.setModelName(cursor.getString(1));
				allModels.add(carModel);
			} while (cursor.moveToNext());
		}
		cursor.close();

		return allModels;
	}

	/**
	 * Closes both the helper and the handle; open must be called again before further use.
	 */
	public void close() {
		helper.close();
		database.close();
	}

	/**
	 * Returns null when the table is empty. Otherwise it reads only the first row, which after
	 * insertUser is the only one.
	 */
	public DriverProfile getUser() {
		
		DriverProfile driverProfile = null;

		Cursor cursor = database.rawQuery("SELECT * from " + TABLE_USER, null);
		if (cursor != null && cursor.getCount() > 0) {

			cursor.moveToFirst();

			// Column indexes follow the order of USER_TABLE_CREATE
			driverProfile = new DriverProfile();
			driverProfile.setUserId(cursor.getInt(1));
			driverProfile.setFirstName(cursor.getString(2));
			driverProfile.setLastName(cursor.getString(3));
			driverProfile.setEmail(cursor.getString(4));
			driverProfile.setPhone(cursor.getString(5));
			driverProfile.setPicture(cursor.getString(6));
			driverProfile.setCarPicture(cursor.getString(7));
			driverProfile.setBio(cursor.getString(8));
			driverProfile.setAddress(cursor.getString(9));
			driverProfile.setZipCode(cursor.getString(10));
			driverProfile.setCarType(cursor.getString(11));
			driverProfile.setCarColor(cursor.getString(12));
			driverProfile.setCarModel(cursor.getString(13));
			driverProfile.setCarRegNo(cursor.getString(14));
			driverProfile.setServiceMinPrice(cursor.getString(15));
			driverProfile.setServiceBasePrice(cursor.getString(16));
			driverProfile.setServicePriceDistance(cursor.getString(17));
			driverProfile.setServicePriceTime(cursor.getString(18));
			driverProfile.setCountry(cursor.getString(19));
			driverProfile.setCity(cursor.getString(20));
			driverProfile.setState(cursor.getString(21));
			driverProfile.setOtherCompany(cursor.getString(22));
			driverProfile.setCustomerNumber(cursor.getString(23));
			driverProfile.setDob(cursor.getString(24));

		}
		if (cursor != null) cursor.close();

		return driverProfile;
	}

	/**
	 * A null where clause removes all rows; the return value is the number of rows removed.
	 */
	public int deleteUsers() {
		return database.delete(TABLE_USER, null, null);
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		private static final String DATABASE_NAME = "UberClientForX";

		/**
		 * Raising this value runs onUpgrade on existing installs, which wipes all three tables.
		 */
		private static final int DATABASE_VERSION = 1;

		public DatabaseHelper(Context context) {

			super(context, DATABASE_NAME, null, DATABASE_VERSION);

		}

		@Override
		public void onCreate(SQLiteDatabase db) {

			// Runs only when the database file does not exist yet.
			db.execSQL(LOCATION_TABLE_CREATE);
			db.execSQL(USER_TABLE_CREATE);
			db.execSQL(MODEL_LIST_TABLE_CREATE);

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w("[ DBAdapter ]", "Upgrading database from version "
					+ oldVersion + " to " + newVersion
					+ ", which will destroy all old data");
			// Drops each table and recreates it, so every stored user, model and location is lost.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOCATION);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_USER);
			db.execSQL("DROP TABLE IF EXISTS " + MODELS);
			onCreate(db);
		}

	}

}
