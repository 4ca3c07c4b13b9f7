/*
 * Opens the DatabaseAdapter, runs one operation and closes it again, so callers never hold a
 * connection between calls. Each method returns what the adapter call returns: a row id, a count,
 * a profile or a list. Because of this, every call reopens the database.
 */
package com.zendevan.drivrrpartner.storage;

import android.content.Context;

import com.zendevan.drivrrpartner.model.CarModel;
import com.zendevan.drivrrpartner.model.DriverProfile;

import java.util.ArrayList;

public class DatabaseGateway {

	private DatabaseAdapter adapter;

	public DatabaseGateway(Context context) {
		adapter = new DatabaseAdapter(context);
	}
	
	public long saveModel(CarModel carModel) {

		adapter.open();
		long rowid = adapter.insertModel(carModel);
		adapter.close();
		return rowid;

	}

	public long saveUser(DriverProfile user) {

		adapter.open();
		long rowid = adapter.insertUser(user);
		adapter.close();
		return rowid;

	}

	public DriverProfile getUser() {
		adapter.open();
		DriverProfile user = adapter.getUser();
		adapter.close();
		return user;
	}

	public ArrayList<CarModel> searchModels(String text) {
		
		adapter.open();
		ArrayList<CarModel> carModels = adapter.searchModels(text);
		adapter.close();
		return carModels;
	}
	
	public int deleteUsers() {

		adapter.open();
		int rowid = adapter.deleteUsers();
		adapter.close();
		return rowid;

	}

}
