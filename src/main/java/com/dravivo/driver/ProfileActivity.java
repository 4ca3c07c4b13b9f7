/*
 * Shows the signed-in driver's stored profile with its fields locked. The first press of the
 * submit button unlocks them, and a later press validates the form and sends the whole profile as
 * a multipart update. Each request carries a numeric code, and every reply returns through
 * onComplete, which switches on that code: 16 car types, 55 countries, 52 regions, 53 cities, 14 a
 * finished update. Choosing a country loads its regions, and choosing a region loads its cities,
 * each picked in a searchable dialog. Pictures from the gallery or camera are cropped square,
 * turned upright from EXIF data and saved as JPEGs whose paths go with the update.
 */
package com.dravivo.driver;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.zendevan.drivrrpartner.activity.BaseActivity;
import com.zendevan.drivrrpartner.adapter.CarTypeAdapter;
import com.zendevan.drivrrpartner.adapter.ColorArrayAdapter;
import com.zendevan.drivrrpartner.adapter.StateAdapter;
import com.zendevan.drivrrpartner.adapter.StateListAdapter;
import com.zendevan.drivrrpartner.model.CarModel;
import com.zendevan.drivrrpartner.model.CarType;
import com.zendevan.drivrrpartner.model.CountryItem;
import com.zendevan.drivrrpartner.model.DriverProfile;
import com.zendevan.drivrrpartner.model.StateItem;
import com.zendevan.drivrrpartner.network.ApiRequest;
import com.zendevan.drivrrpartner.network.MultipartUploader;
import com.zendevan.drivrrpartner.network.ResponseParser;
import com.zendevan.drivrrpartner.network.UploadCallback;
import com.zendevan.drivrrpartner.prefs.AppUtils;
import com.zendevan.drivrrpartner.prefs.CircleTransform;
import com.zendevan.drivrrpartner.prefs.ItemClickSupport;
import com.zendevan.drivrrpartner.prefs.Logger;
import com.zendevan.drivrrpartner.prefs.PrefStore;
import com.zendevan.drivrrpartner.storage.DatabaseGateway;
import com.soundcloud.android.crop.Crop;
import com.taxiecaudor.driver.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Function:-
 * 1.Display user details
 * 2.Update user details
 * 3.Update car image/picture
 *
 * Objects:-
 * loginType - type of user login (manual or social)
 *
 */

public class ProfileActivity extends BaseActivity implements View.OnClickListener, UploadCallback {
    //----------Activity widgets--------
    private EditText firstNameEdit, lastNameEdit, phoneEdit, addressEdit, bioEdit, zipEdit, carNumberEdit;
    /**
     * Typing here queries the local car model table on every change and swaps in a fresh
     * suggestion adapter built from the matching model names.
     */
    private AutoCompleteTextView carModelEdit;

    /**
     * countryView, stateView and cityView are not typed into. A click opens a picker dialog, the
     * chosen name is written back, and their text is what the update sends for country, state and
     * city.
     */
    private TextView countryView, stateView, cityView, dobView, passwordView, emailView;
    private Spinner colorSpinner;
    /**
     * Shown only for the manual login type; social logins hide the email and password block.
     */
    private RelativeLayout emailPasswordLayout;

    private ImageView profileImageView, changePasswordButton, carImageView;
    private Button submitButton;
    /**
     * countryListView is looked up again inside each new country dialog; carModelListView is only
     * ever hidden here, when the model text becomes empty.
     */
    private ListView countryListView, carModelListView;

    //-----------Properties-----------------------
    private StateAdapter stateAdapter;
    /**
     * Rebuilt over the current city list each time the city dialog opens or its search text
     * changes.
     */
    private ArrayAdapter cityAdapter;

    /**
     * Set by the image click handlers just before the photo chooser opens and read again in
     * handleCropResult, so it decides whether a crop result goes to the car picture or the profile
     * picture.
     */
    private boolean isCarImage = false;

    /**
     * allStates is replaced by each region reply. filteredStates starts as the very same list
     * object when the state dialog opens and is swapped for a new filtered list while searching,
     * so click positions index the list the adapter currently shows. The country pair works the
     * same way.
     */
    private ArrayList<StateItem> allStates = new ArrayList<>(), filteredStates = new ArrayList<>();
    private ArrayList<CountryItem> allCountries = new ArrayList<>(), filteredCountries = new ArrayList<>();
    /**
     * colors holds the seven fixed color labels in resource order; sortedColors is the spinner's
     * list, built in populateFields with the saved car color moved to the front.
     */
    List<String> colors, sortedColors;

    /**
     * A new Dialog is built each time a picker opens; stateDialog is also read by the city reply
     * handler, which closes it once cities arrive.
     */
    private Dialog countryDialog, stateDialog, cityDialog;
    /**
     * Shared by the state and city dialogs, so it points at whichever of them was opened last.
     */
    private ListView dialogListView;
    private StateListAdapter stateListAdapter;
    ColorArrayAdapter colorAdapter;

    /**
     * Filled once from the current date in onCreate and used only as the date picker's starting
     * date, so the picker opens on today rather than on the saved birth date.
     */
    private int year, month, day;
    private DateFormat dateFormat;

    private ProgressBar progressBar;
    private Calendar calendar;
    /**
     * JSON key of the array read from the city reply.
     */
    private final String citiesKey = "cities";
    /**
     * cityNames is cleared and refilled in place by each city reply, so the city dialog's adapter
     * can share it directly; modelNames is likewise reused by each car model search.
     */
    final ArrayList<String> cityNames = new ArrayList<>();
    final ArrayList<String> modelNames = new ArrayList<>();
    ArrayList<String> filteredCityNames = new ArrayList<>();
    ArrayList<CarModel> carModels = new ArrayList<>();
    /**
     * Remembers where the camera was asked to write, because the capture result is read back from
     * this file rather than from the returned intent.
     */
    private Uri cameraUri = null;
    //-----------Objects--------------------------
    private DatabaseGateway databaseGateway;
    private ResponseParser responseParser;
    private PrefStore prefStore;
    private final String logTag = "profileActivity";
    //-----------Parameters----------------------
    private String loginType, profilePicturePath, carPicturePath, newPassword = "";
    /**
     * newEmail and newPassword hold the values last sent in an update; the update reply copies
     * them into the email and password views and saves the password to PrefStore.
     */
    private String newEmail = "";
    /**
     * selectedColor stays empty until the spinner reports a selection; dob is the birth date
     * string that is sent, taken first from the stored profile and later from setDate.
     */
    private String selectedColor = "", dob = "";
    /**
     * savedCarTypeId is the car type id read from the stored profile; selectedCarTypeId is what
     * the update sends. The car type reply copies a matching id into selectedCarTypeId and a tap
     * on a type overwrites it; if neither happens it is sent empty.
     */
    private String selectedCarTypeId = "", savedCarTypeId = "";
    /**
     * Created once in onCreate and reused by every change-password request; the update reply
     * closes it if it is still showing.
     */
    private Dialog passwordDialog;

    private RecyclerView carTypeRecycler;
    /**
     * Filled in place by the car type reply; carTypeAdapter keeps a reference to this same list,
     * so the list is cleared and refilled rather than replaced.
     */
    private ArrayList<CarType> carTypes = new ArrayList<>();
    private CarTypeAdapter carTypeAdapter;

    /**
     * Sets up views and listeners, then runs its steps in a fixed order. colors must be filled
     * before populateFields sorts them, disableFields locks the form before data is shown, and
     * populateFields stores savedCarTypeId before the car type reply needs it. The model text
     * watcher is attached last, so the setText in populateFields does not start a model search.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        //----------View Declaration---------------------
        firstNameEdit = (EditText) findViewById(R.id.FName_profileupdate_TV);
        lastNameEdit = (EditText) findViewById(R.id.LName_profileupdate_TV);
        carTypeRecycler = (RecyclerView) findViewById(R.id.car_types_RV);
        progressBar = (ProgressBar) findViewById(R.id.loading_PB);

        emailPasswordLayout = (RelativeLayout) findViewById(R.id.emailPassword_RL);
        emailView = (TextView) findViewById(R.id.email_profileupdate_TV);
        colorSpinner = (Spinner) findViewById(R.id.select_color_spinner);
        passwordView = (TextView) findViewById(R.id.password_profileupdate_TV);
        changePasswordButton = (ImageView) findViewById(R.id.changePassword_IMGV);
        phoneEdit = (EditText) findViewById(R.id.phone_profileupdate_ET);
        dobView = (TextView) findViewById(R.id.dob_profileupdate_TV);
        bioEdit = (EditText) findViewById(R.id.bio_profileupdate_ET);
        addressEdit = (EditText) findViewById(R.id.address_profileupdate_ET);
        countryView = (TextView) findViewById(R.id.country_profileupdate_ET);
        stateView = (TextView) findViewById(R.id.state_profileupdate_ET);
        cityView = (TextView) findViewById(R.id.city_profileupdate_ET);
        carModelEdit = (AutoCompleteTextView) findViewById(R.id.carModel_profileupdate_ET);
        carNumberEdit = (EditText) findViewById(R.id.carNumber_profileupdate_ET);
        zipEdit = (EditText) findViewById(R.id.zip_profileupdate_ET);
        submitButton = (Button) findViewById(R.id.tvProfileSubmit);
        carModelListView = (ListView) findViewById(R.id.profilecarModel_LV);
        changePasswordButton.setColorFilter(Color.parseColor("#ffffff"));

        dobView.setOnClickListener(this);

        calendar = Calendar.getInstance();
        dateFormat = new SimpleDateFormat("MM-dd-yyyy");
        //----------to get current date -----------
        year = calendar.get(Calendar.YEAR);
        // Month count starts with 0
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);

        // The change-password dialog and its layout are built once here; showChangePasswordDialog
        // only fills and shows it.
        passwordDialog = new Dialog(this);
        passwordDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        passwordDialog.setContentView(R.layout.change_password_dialogscreen);

        profileImageView = (ImageView) findViewById(R.id.ivProfileProfile);
        carImageView = (ImageView) findViewById(R.id.ivCarProfile);

        //----------Object Declaration-------------------
        setActionBarTitle(getString(R.string.text_profile));
        profileImageView.setOnClickListener(this);
        carImageView.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        countryView.setOnClickListener(this);
        stateView.setOnClickListener(this);
        cityView.setOnClickListener(this);

        // The label starts as the edit text; onClick compares the button's current label with this
        // string to tell the locked state from the editing state.
        submitButton.setText(getResources().getString(R.string.text_edit_profile));
        responseParser = new ResponseParser(this);
        prefStore = new PrefStore(this);
        loginType = prefStore.getLoginBy();

        // The login type read from PrefStore decides both this layout's visibility and which
        // update request is later built; only the exact value manual counts as a manual login.
        if (loginType.equals("manual")) {
            emailPasswordLayout.setVisibility(View.VISIBLE);
            passwordView.setText(prefStore.getPassword());
        } else
            emailPasswordLayout.setVisibility(View.GONE);
        changePasswordButton.setOnClickListener(this);

        // The seven labels are added in a fixed order; populateFields uses the first entry as the
        // fallback when the saved color matches none of them.
        colors = new ArrayList<>();
        sortedColors = new ArrayList<>();
        colors.add(getResources().getString(R.string.text_color_Red));
        colors.add(getResources().getString(R.string.text_color_Blue));
        colors.add(getResources().getString(R.string.text_color_Green));
        colors.add(getResources().getString(R.string.text_color_White));
        colors.add(getResources().getString(R.string.text_color_Black));
        colors.add(getResources().getString(R.string.text_color_Grey));
        colors.add(getResources().getString(R.string.text_color_Orange));

        colorSpinner.setOnItemSelectedListener(colorSelectedListener);

        disableFields();
        loadCountries();
        populateFields();
        loadCarTypes();

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        carTypeRecycler.setLayoutManager(linearLayoutManager);

        carTypeAdapter = new CarTypeAdapter(carTypes, this);
        carTypeRecycler.setAdapter(carTypeAdapter);
        // Marks only the tapped car type as selected, clears every other flag and keeps the tapped
        // type's id as a string for the update; notifyDataSetChanged redraws every row so the old
        // selection disappears on screen.
        ItemClickSupport.get(carTypeRecycler).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView recyclerView, int position, View v) {
                for (int i = 0; i < carTypes.size(); i++) {
                    if (i == position) {
                        carTypes.get(i).selected = true;
                        selectedCarTypeId = String.valueOf(carTypes.get(i).getId());
                    } else
                        carTypes.get(i).selected = false;
                }
                carTypeAdapter.notifyDataSetChanged();
            }
        });

        carModelEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any non-empty text runs a search; clearing the text hides the model list view.
                if (carModelEdit.length() > 0) {
                    searchCarModels(carModelEdit.getText().toString());
                } else carModelListView.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Shows the inline progress bar and requests the car type list under code 16; the bar is
     * hidden again only in that reply's branch of onComplete.
     */
    private void loadCarTypes() {
        progressBar.setVisibility(View.VISIBLE);
        String URL = "http://taxi-api.example/application/types";
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("url", URL);
        Logger.logInfo(logTag, "url");
        new ApiRequest(this, hashMap, 16, true, this);
    }

    //--------------Method to load  country list---------------
    private void loadCountries() {
        // Without a connection it only shows a toast, leaving allCountries empty so the country
        // dialog lists nothing. Otherwise it shows the shared progress dialog and requests the
        // countries under code 55; onComplete dismisses that dialog on any reply.
        if (!AppUtils.isNetworkConnected(this)) {
            AppUtils.showToast(getResources().getString(R.string.dialog_no_inter_message), this);
        } else {
            AppUtils.showProgressDialog(this, "", "", false);
            String URL = "http://taxi-api.example/provider/getcountry?";
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("url", URL);
            new ApiRequest(this, hashMap, 55, true, this);
        }
    }

    /**
     * Maps the spinner position into sortedColors, the same list the spinner adapter shows, so the
     * stored value is the label at that position.
     */
    AdapterView.OnItemSelectedListener colorSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            selectedColor = sortedColors.get(i).toString();
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
            Toast.makeText(ProfileActivity.this, "Nothing select", Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Returns a new bitmap drawn through a rotation matrix; for 90 and 270 degrees the width and
     * height of the result are swapped, and the filter flag smooths the resampled pixels.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                matrix, true);
    }

    /**
     * Reads the file twice: first for its dimensions only, then to decode with a sample size that
     * grows by one for each halving that still leaves both sides at least 70 pixels. Returns null
     * if either read throws an IOException.
     */
    private Bitmap decodeSampledBitmap(File file) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            FileInputStream boundsStream = new FileInputStream(file);
            BitmapFactory.decodeStream(boundsStream, null, options);
            boundsStream.close();
            // Calculate inSampleSize
            options.inSampleSize = 1;
            int width_tmp = options.outWidth, height_tmp = options.outHeight;
            while (true) {
                // For a 640 by 480 image the loop halves to 320 by 240 and then to 160 by 120,
                // raising inSampleSize to 3. It then stops because 120 halved is 60, below 70. An
                // image under 140 pixels on either side keeps inSampleSize 1.
                if (width_tmp / 2 < 70 || height_tmp / 2 < 70) {
                    break;
                }
                width_tmp /= 2;
                height_tmp /= 2;
                options.inSampleSize++;
            }
            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            FileInputStream bitmapStream = new FileInputStream(file);
            Bitmap bitmap = BitmapFactory.decodeStream(bitmapStream, null, options);
            bitmapStream.close();
            return bitmap;
        } catch (IOException e) {
            // ignore
        }
        return null;
    }

    /**
     * Asks the content resolver for the URI's row and returns its file-system path from the media
     * DATA column of the first row; when the query yields no cursor, the URI's own path component
     * is used instead.
     */
    private String getRealPathFromUri(Uri contentUri) {
        String path;
        Cursor cursor = getContentResolver().query(contentUri, null, null, null, null);
        if (cursor == null) {
            path = contentUri.getPath();
        } else {
            cursor.moveToFirst();
            int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            path = cursor.getString(index);
            cursor.close();
        }
        return path;
    }

    /**
     * Expects a month already counted from 1; the text and the dob value are joined without zero
     * padding, month first, then day, then year.
     */
    private void setDate(int year, int month, int day) {
        dobView.setText(month + "-" + day + "-" + year);
        dob = month + "-" + day + "-" + year;
    }

    /**
     * On success it shows the cropped image as a circle in the view chosen by isCarImage and
     * stores the path of a rotated, downsampled copy for the update. On a crop error it shows the
     * library's error message; any other result, such as a cancel, changes nothing.
     */
    private void handleCropResult(int resultCode, Intent result) {
        if (resultCode == RESULT_OK) {
            Logger.logInfo(logTag, "Handle crop");

            if (isCarImage) {
                // The path comes from the crop output URI, which cropImage created as a file URI.
                String path = getRealPathFromUri(Crop.getOutput(result));
                Picasso.with(this).load(Crop.getOutput(result))
                        .error(R.drawable.carimage_icon).transform(new CircleTransform()).placeholder(R.drawable.carimage_icon)
                        .into(carImageView);
                carPicturePath = saveRotatedImage(path);
            } else {
                String path = getRealPathFromUri(Crop.getOutput(result));
                Picasso.with(this).load(Crop.getOutput(result)).error(R.drawable.driver_user_icon).transform(new CircleTransform())
                        .placeholder(R.drawable.driver_user_icon).into(profileImageView);
                profilePicturePath = saveRotatedImage(path);
            }
        } else if (resultCode == Crop.RESULT_ERROR) {
            Toast.makeText(this, Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    //--------------Method to load  states list---------------
    private void loadRegions(Integer id) {
        // Same pattern as loadCountries, requesting the regions of the given country id under code
        // 52. The reply replaces allStates, while stateView and cityView keep their old text until
        // new picks are made.
        if (!AppUtils.isNetworkConnected(this)) {
            AppUtils.showToast(getResources().getString(R.string.dialog_no_inter_message), this);
        } else {
            AppUtils.showProgressDialog(this, "", "", false);
            HashMap<String, String> hashMap = new HashMap<>();
            String URL = "http://taxi-api.example/provider/getregion?countryId=" + id;
            hashMap.put("url", URL);
            new ApiRequest(this, hashMap, 52, true, this);
        }
    }

    //---------------Method to update user details----------------
    private void updateProfile(String loginBy, String newPassword, String newEmail) {
        // After the connectivity check it shows the progress dialog, then builds either the social
        // request or the manual one; both go to MultipartUploader under code 14. Only the manual
        // request carries email and password, taken from the arguments rather than the views.
        if (!AppUtils.isNetworkConnected(this)) {
            AppUtils.showToast(getResources().getString(R.string.toast_no_internet), this);
        } else {
            AppUtils.showProgressDialog(this, "", getResources().getString(R.string.progress_update_profile), false);

            // Any login type other than manual takes the social path.
            if (!loginBy.equals("manual")) {
                updateSocialProfile();
            } else {
                Logger.logInfo(logTag, "Simple Profile update method");
                HashMap<String, String> hashMap = new HashMap<>();
                hashMap.put("url", "https://taxi-api.example/provider/update");
                hashMap.put("id", prefStore.getUserId());
                hashMap.put("token", prefStore.getSessionToken());
                hashMap.put("first_name", firstNameEdit.getText().toString());
                hashMap.put("last_name", lastNameEdit.getText().toString());
                hashMap.put("type", selectedCarTypeId);
                hashMap.put("email", newEmail);
                hashMap.put("password", newPassword);
                // The picture paths stay null until a crop has been saved in this session, and are
                // empty strings if saving the file failed.
                hashMap.put("picture", profilePicturePath);
                hashMap.put("carpicture", carPicturePath);
                hashMap.put("phone", phoneEdit.getText().toString());
                hashMap.put("dob", dob);
                hashMap.put("bio", bioEdit.getText().toString());
                hashMap.put("address", addressEdit.getText().toString());
                hashMap.put("state", stateView.getText().toString());
                hashMap.put("city", cityView.getText().toString());
                hashMap.put("country", countryView.getText().toString());
                // Only the zip code is trimmed; every other text goes as typed.
                hashMap.put("zipcode", zipEdit.getText().toString().trim());
                hashMap.put("model", carModelEdit.getText().toString());
                hashMap.put("color", selectedColor);
                hashMap.put("regno", carNumberEdit.getText().toString());
                new MultipartUploader(this, hashMap, 14, this);
            }
        }
    }

    //----------Method for cropping the image Profile---------------
    private void cropImage(Uri selectedimg) {
        // Writes the square crop to a new JPEG in the external storage root named by the current
        // time in milliseconds; the crop library reports back through onActivityResult with
        // Crop.REQUEST_CROP.
        Uri uri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), Calendar.getInstance().getTimeInMillis() + ".jpg"));
        new Crop(selectedimg).output(uri).asSquare().start(this);
    }

    //--------------Method to load  city list---------------
    private void loadCities(String id) {
        // Requests the cities of a region id under code 53 after the same connectivity check; the
        // reply refills cityNames and closes the state dialog.
        if (!AppUtils.isNetworkConnected(this)) {
            AppUtils.showToast(getResources().getString(R.string.dialog_no_inter_message), this);
        } else {
            AppUtils.showProgressDialog(this, "", "", false);
            HashMap<String, String> hashMap = new HashMap<>();
            String URL = "http://taxi-api.example/provider/getcity?regionId=" + id;
            hashMap.put("url", URL);
            Log.d("resp", "" + hashMap);
            new ApiRequest(this, hashMap, 53, true, this);
        }
    }

    //----------Method to disable fields on make editable---------
    private void disableFields() {
        // Locks every editable field and both image views. The email view, password view and
        // change-password icon are left alone, so the password dialog stays reachable while the
        // form is locked.
        firstNameEdit.setEnabled(false);
        lastNameEdit.setEnabled(false);
        phoneEdit.setEnabled(false);
        bioEdit.setEnabled(false);
        dobView.setEnabled(false);
        colorSpinner.setEnabled(false);
        cityView.setEnabled(false);
        stateView.setEnabled(false);
        countryView.setEnabled(false);
        carModelEdit.setEnabled(false);
        carNumberEdit.setEnabled(false);
        addressEdit.setEnabled(false);
        zipEdit.setEnabled(false);
        profileImageView.setEnabled(false);
        carImageView.setEnabled(false);
    }

    //---------Method to activate fields on edit the account details-------
    private void enableFields() {
        // Mirror of disableFields, called on the first submit press.
        firstNameEdit.setEnabled(true);
        lastNameEdit.setEnabled(true);
        phoneEdit.setEnabled(true);
        dobView.setEnabled(true);
        bioEdit.setEnabled(true);
        colorSpinner.setEnabled(true);
        cityView.setEnabled(true);
        stateView.setEnabled(true);
        countryView.setEnabled(true);
        carModelEdit.setEnabled(true);
        carNumberEdit.setEnabled(true);
        addressEdit.setEnabled(true);
        zipEdit.setEnabled(true);
        profileImageView.setEnabled(true);
        carImageView.setEnabled(true);
    }

    //----------Method to populate field on load the activity------
    private void populateFields() {
        // Reads the stored driver from the local database, builds the spinner's color order and
        // copies every stored value into the views. A picture is loaded only when its stored URL
        // is non-empty; otherwise the layout's default image stays.
        databaseGateway = new DatabaseGateway(getApplicationContext());
        DriverProfile driverProfile = databaseGateway.getUser();

        savedCarTypeId = driverProfile.getCarType();
        String carcolor = driverProfile.getCarColor();

        // Builds sortedColors with the saved color first. When the saved color is the fourth
        // entry, i=0 adds it, i=1 and 2 append the second and third, i=3 inserts the first entry
        // at index 1, and the rest follow: fourth, first, second, third, fifth, sixth, seventh.
        // With no match, i=0 falls back to the first entry and the order is unchanged.
        for (int i = 0; i < colors.size(); i++) {
            if (i == 0) {
                for (int j = 0; j < colors.size(); j++) {
                    if (colors.get(j).equals(carcolor)) {
                        sortedColors.add(colors.get(j));
                    }
                }
                if (sortedColors.isEmpty()) sortedColors.add(colors.get(0));
            } else if (colors.get(i).equals(carcolor)) {
                // The saved color is already at index 0, so its own slot instead places the first
                // color right after it.
                sortedColors.add(1, colors.get(0));
            } else sortedColors.add(colors.get(i));
        }
        colorAdapter = new ColorArrayAdapter(this, R.layout.spinner_rows, sortedColors);
        colorSpinner.setAdapter(colorAdapter);
        cityView.setText(driverProfile.getCity());
        stateView.setText(driverProfile.getState());
        countryView.setText(driverProfile.getCountry());
        firstNameEdit.setText(driverProfile.getFirstName());
        lastNameEdit.setText(driverProfile.getLastName());
        emailView.setText(driverProfile.getEmail());

        phoneEdit.setText(driverProfile.getPhone());
        dobView.setText(driverProfile.getDob());
        // dob mirrors the stored date, so an update without a new pick resends it unchanged.
        dob = driverProfile.getDob();
        bioEdit.setText(driverProfile.getBio());
        carModelEdit.setText(driverProfile.getCarModel());
        carNumberEdit.setText(driverProfile.getCarRegNo());
        addressEdit.setText(driverProfile.getAddress());
        zipEdit.setText(driverProfile.getZipCode());
        String profilePic = driverProfile.getPicture();
        String carPic = driverProfile.getCarPicture();

        if (profilePic != null && !profilePic.equals("")) {
            Picasso.with(this).load(driverProfile.getPicture())
                    .error(R.drawable.driver_user_icon).placeholder(R.drawable.driver_user_icon).transform(new CircleTransform())
                    .into(profileImageView);
        }
        if (carPic != null && !carPic.equals(""))
            Picasso.with(this).load(driverProfile.getCarPicture()).placeholder(R.drawable.carimage_icon).error(R.drawable.carimage_icon)
                    .transform(new CircleTransform())
                    .into(carImageView);

    }

    //----------Method to validate edittext fields---------------
    private void validateAndSubmit() {
        // Checks the fields in order and toasts only the first failure; a password of one to five
        // characters is rejected, but an empty one passes. On success it copies the current
        // password and email views into the fields and starts the update.
        if (firstNameEdit.getText().length() == 0) {
            AppUtils.showToast(getResources().getString(R.string.error_empty_fname), this);
        } else if (lastNameEdit.getText().length() == 0) {
            AppUtils.showToast(getResources().getString(R.string.error_empty_lname), this);
        } else if (emailView.getText().length() == 0) {
            AppUtils.showToast(getResources().getString(R.string.error_empty_email), this);
        } else if (!AppUtils.isValidEmail(emailView.getText().toString())) {
            AppUtils.showToast(getResources().getString(R.string.error_valid_email), this);
        } else if (passwordView.getVisibility() == View.VISIBLE &&
                passwordView.getText().length() > 0 && passwordView.getText().length() < 6) {
            AppUtils.showToast(getResources().getString(R.string.error_valid_password), this);
        } else if (phoneEdit.getText().length() == 0) {
            AppUtils.showToast(getResources().getString(R.string.error_empty_number), this);
        } else {
            newPassword = passwordView.getText().toString();
            newEmail = emailView.getText().toString();
            updateProfile(loginType, newPassword, newEmail);
        }
    }

    //----------Method for updating social logins --------------
    private void updateSocialProfile() {
        // Builds the same update as the manual path without email and password, under the same
        // code 14, so onComplete handles both alike.
        Logger.logInfo(logTag, "profile social update  method");
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("url", "https://taxi-api.example/provider/update");
        hashMap.put("id", prefStore.getUserId());
        hashMap.put("token", prefStore.getSessionToken());
        hashMap.put("first_name", firstNameEdit.getText().toString());
        hashMap.put("last_name", lastNameEdit.getText().toString());
        hashMap.put("address", addressEdit.getText().toString());
        hashMap.put("dob", dob);
        hashMap.put("type", selectedCarTypeId);
        hashMap.put("phone", phoneEdit.getText().toString());
        hashMap.put("picture", profilePicturePath);
        hashMap.put("carpicture", carPicturePath);
        hashMap.put("state", stateView.getText().toString());
        hashMap.put("city", cityView.getText().toString());
        hashMap.put("country", countryView.getText().toString());
        hashMap.put("bio", bioEdit.getText().toString());
        hashMap.put("zipcode", zipEdit.getText().toString().trim());
        hashMap.put("model", carModelEdit.getText().toString());
        hashMap.put("color", selectedColor);
        hashMap.put("regno", carNumberEdit.getText().toString());
        new MultipartUploader(this, hashMap, 14, this);
    }

    //---------Method for Choose profile picture ---------------
    private void showPhotoChooser() {
        // Offers the gallery at index 0 and the camera at index 1; whichever is chosen reports
        // back to onActivityResult, which sends the image on to cropping.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getResources().getString(R.string.dialog_chhose_photo));
        alertDialog.setItems(new String[]{getResources().getString(R.string.dialog_from_gallery),
                getResources().getString(R.string.dialog_from_camera)}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        pickFromGallery();
                        break;
                    case 1:
                        takePhoto();
                        break;
                }
            }
        });
        alertDialog.show();
    }

    //---------Method for pick the image from the gallery ----------------
    private void pickFromGallery() {
        // Request code 112 marks a gallery pick in onActivityResult.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, 112);
    }

    //---------Method to capture image ----------
    private void takePhoto() {
        // Prepares an empty JPEG file in the external storage root named by the current time,
        // deleting any file of that name first, then asks the camera app to write into it under
        // code 113. A failure to create the file is only logged, and the capture is started
        // anyway.
        Calendar cal = Calendar.getInstance();
        File file = new File(Environment.getExternalStorageDirectory(), (cal.getTimeInMillis() + ".jpg"));
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            file.delete();
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Kept in a field because a capture started with EXTRA_OUTPUT is read back from this URI,
        // not from the result intent.
        cameraUri = Uri.fromFile(file); // set the image file name
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
        startActivityForResult(intent, 113);

    }

    //----------Method for show date picker dialog---------------
    private void showDatePicker() {
        // The picker's month is counted from 0, so one is added before setDate.
        DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
                setDate(selectedYear, selectedMonth + 1, selectedDay);
            }
        };

        new DatePickerDialog(ProfileActivity.this, datePickerListener, year, month, day).show();

    }

    //--------------Method for showing country dialog---------------
    private void showCountryDialog() {
        // Builds a fresh dialog over allCountries with a search box that filters by
        // case-insensitive substring. Tapping a row writes the name, loads that country's regions,
        // toggles the soft keyboard and closes the dialog.
        filteredCountries = allCountries;

        countryDialog = new Dialog(this);
        countryDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        countryDialog.setContentView(R.layout.address_popup_screen);
        stateAdapter = new StateAdapter(this, filteredCountries);   //StateAdapter - used to list country names

        final EditText searchEdit = (EditText) countryDialog.findViewById(R.id.searchCity_ET);
        searchEdit.setHint(R.string.search_country);

        TextView title = (TextView) countryDialog.findViewById(R.id.select_TV);
        countryListView = (ListView) countryDialog.findViewById(R.id.state_LV);
        ImageView cancelView = (ImageView) countryDialog.findViewById(R.id.cancel_select);
        countryListView.setAdapter(stateAdapter);
        title.setText(getResources().getString(R.string.text_select_country));
        searchEdit.setHint(getResources().getString(R.string.text_search_country));

        countryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // filteredCountries is the list the adapter currently shows, so the position maps
                // to the tapped row.
                countryView.setText(filteredCountries.get(position).getName());
                loadRegions(filteredCountries.get(position).getId());
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                countryDialog.dismiss();
            }
        });

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty query restores the full list rather than filtering it.
                if (searchEdit.getText().length() == 0) {
                    filteredCountries = allCountries;
                    stateAdapter = new StateAdapter(ProfileActivity.this, filteredCountries);
                    countryListView.setAdapter(stateAdapter);
                } else {
                    int textLength = s.length();
                    ArrayList<CountryItem> tempFilteredList = new ArrayList<>();
                    for (CountryItem state : allCountries) {
                        // The length check skips names shorter than the query, which could not
                        // contain it anyway; the query an keeps France and Canada and drops Peru.
                        if (textLength <= state.getName().length()) {
                            if (state.getName().toLowerCase().contains(s.toString().toLowerCase())) {
                                tempFilteredList.add(state);
                            }
                        }
                    }
                    // A new adapter is set on every keystroke instead of updating the old one.
                    filteredCountries = tempFilteredList;
                    stateAdapter = new StateAdapter(ProfileActivity.this, filteredCountries);
                    countryListView.setAdapter(stateAdapter);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                countryDialog.dismiss();
            }
        });
        countryDialog.show();
    }

    //----------------Method to handle success response------------------
    @Override
    public void onComplete(String response, int code) {
        // Handles every reply. It first dismisses the shared progress dialog, whichever request
        // started it, then switches on the request code; codes not listed do nothing further.
        AppUtils.dismissDialog();
        Logger.logInfo(logTag, response);
        switch (code) {
            case 14:
                // An update counts only when both the general success check and the login parse
                // pass. The stored driver rows are then deleted, responseParser.parseUser is given
                // the reply, and the views and PrefStore take the password and email that were
                // sent.
                if (responseParser.parseSuccessResponse(response)) {
                    boolean loginResponseResult = responseParser.parseLoginResponse(response);
                    if (loginResponseResult) {
                        AppUtils.showToast(getResources().getString(R.string.toast_update_profile_success), this);
                        DatabaseGateway dbGateway = new DatabaseGateway(this);
                        dbGateway.deleteUsers();
                        responseParser.parseUser(response);
                        Log.d("profile response==", response);
                        passwordView.setText(newPassword);
                        emailView.setText(newEmail);
                        PrefStore prefStore = new PrefStore(this);
                        prefStore.setPassword(newPassword);
                    }
                    // The password dialog closes on any reply that passes the success check, even
                    // when the login parse fails.
                    if (passwordDialog.isShowing())
                        passwordDialog.dismiss();
                }
                break;
            case 55:
                Logger.logInfo(logTag, "GET_STATE :" + response);
                if (responseParser.parseSuccessResponse(response)) {
                    // The parsed list replaces allCountries; an open country dialog keeps its own
                    // list until it is reopened.
                    allCountries = responseParser.parseCountries(response);
                } else {
                    AppUtils.showToast("Response is null", this);
                }
                break;
            case 52:
                Logger.logInfo(logTag, "GET_STATE :" + response);
                if (responseParser.parseSuccessResponse(response)) {
                    allStates = responseParser.parseRegions(response);
                } else {
                    AppUtils.showToast("Response is null", ProfileActivity.this);
                }
                break;

            case 53:
                Logger.logInfo(logTag, "GET_CITY :" + response);
                if (responseParser.parseSuccessResponse(response)) {
                    if (!TextUtils.isEmpty(response)) {
                        // cityNames is cleared before parsing, so a reply whose JSON cannot be
                        // read leaves it empty, and the city view then refuses to open its dialog.
                        cityNames.clear();
                        Logger.logInfo("CityRide-Driver:-", response);
                        try {
                            JSONObject CityObject = new JSONObject(response);
                            JSONArray citiesArray = CityObject.getJSONArray(citiesKey);
                            if (citiesArray.length() > 0) {
                                for (int j = 0; j < citiesArray.length(); j++) {
                                    JSONObject cityData = citiesArray.getJSONObject(j);
                                    cityNames.add(cityData.getString("name"));
                                }
                                // The state dialog closes and the first city is filled in only
                                // when the reply has at least one city and that dialog is showing;
                                // an empty array leaves the state dialog open.
                                if (stateDialog.isShowing()) {
                                    stateDialog.dismiss();
                                    if (cityNames.size() != 0) {
                                        cityView.setText(cityNames.get(0).toString());
                                    }
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    AppUtils.showToast("Response is null", this);
                }
                break;

            case 16:
                if (responseParser.parseSuccessResponse(response)) {
                    // The shared list is cleared and refilled in place so carTypeAdapter, which
                    // holds it, sees the new data.
                    carTypes.clear();
                    responseParser.parseCarTypes(response, carTypes);
                    if (carTypes.size() > 0) {
                        if (carTypes != null) {
                            for (int i = 0; i < carTypes.size(); i++) {
                                // The saved type is found by comparing ids as strings; with no
                                // match no item is selected, and selectedCarTypeId keeps its
                                // previous value.
                                if (String.valueOf(carTypes.get(i).getId()).equals(savedCarTypeId)) {
                                    carTypes.get(i).selected = true;
                                    selectedCarTypeId = String.valueOf(carTypes.get(i).getId());
                                }
                            }
                        }

                        carTypeAdapter.notifyDataSetChanged();
                    }

                }
                // The progress bar is hidden whatever the reply said.
                progressBar.setVisibility(View.GONE);
                break;
        }
    }

    //------method to show  password dialog----------------
    public void showChangePasswordDialog(final String oldPassword, final String oldEmail) {

        // Fills the reused password dialog with the current password and email and wires its
        // buttons; setting the listeners again on each call replaces the previous ones.
        final EditText newPasswordEdit = (EditText) passwordDialog.findViewById(R.id.new_password_ET);
        final EditText newEmailEdit = (EditText) passwordDialog.findViewById(R.id.new_email_ET);
        Button changeButton = (Button) passwordDialog.findViewById(R.id.changePassword_BTN);
        Button cancelButton = (Button) passwordDialog.findViewById(R.id.cancel_diloag_BTN);
        newPasswordEdit.setText(oldPassword);
        newEmailEdit.setText(oldEmail);


        changeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order: empty email, empty password, then a length of at least six.
                // Only a passing entry starts an update, whose reply closes this dialog.
                if (newEmailEdit.getText().toString().equals("")) {
                    Toast.makeText(ProfileActivity.this, R.string.enter_old_password, Toast.LENGTH_SHORT).show();
                } else if (newPasswordEdit.getText().toString().equals("")) {
                    Toast.makeText(ProfileActivity.this, R.string.eneter_new_password, Toast.LENGTH_SHORT).show();
                } else if (newPasswordEdit.getText().toString().length() >= 6) {
                    newPassword = newPasswordEdit.getText().toString();
                    newEmail = newEmailEdit.getText().toString();
                    // loginType still decides the request, and the social path does not send the
                    // new email or password.
                    updateProfile(loginType, newPassword, newEmail);
                } else {
                    Toast.makeText(ProfileActivity.this, R.string.long_password, Toast.LENGTH_SHORT).show();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordDialog.dismiss();
            }
        });

        passwordDialog.show();
    }


    /**
     * Runs a local database search for the keyword and, when at least one model matches, installs
     * a new suggestion adapter of their names; with no matches the previous adapter and its
     * suggestions stay.
     */
    public void searchCarModels(String keyword) {
        databaseGateway = new DatabaseGateway(this);
        carModels.clear();
        modelNames.clear();
        carModels.addAll(databaseGateway.searchModels(keyword));
        if (carModels.size() != 0) {
            for (CarModel carModel : carModels) {
                String names = carModel.getModelName();
                modelNames.add(names);
            }
            if (modelNames.size() != 0) {
                ArrayAdapter<String> modelAdapter = new ArrayAdapter<String>(ProfileActivity.this, R.layout.address_list_item, modelNames);
                carModelEdit.setAdapter(modelAdapter);
            }
        }
    }

    /**
     * Decodes a downsampled copy, rotates it by the angle its EXIF orientation tag gives, and
     * writes it as a JPEG at quality 100 into a folder under external storage with a time-stamped
     * name. Returns the absolute path, or an empty string if writing fails. An unreadable EXIF
     * header is treated as normal orientation.
     */
    public String saveRotatedImage(String imagePath) {
        String path = "";
        ExifInterface exifInterface = null;
        try {
            exifInterface = new ExifInterface(imagePath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Bitmap bitmap = decodeSampledBitmap(new File(imagePath));

        int orientation = exifInterface == null ? ExifInterface.ORIENTATION_NORMAL
                : exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        // Only the three plain rotations are applied; mirrored orientations fall to the default
        // and are left as they are.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                bitmap = rotateBitmap(bitmap, 90);
                break;

            case ExifInterface.ORIENTATION_ROTATE_180:
                bitmap = rotateBitmap(bitmap, 180);
                break;

            case ExifInterface.ORIENTATION_ROTATE_270:
                bitmap = rotateBitmap(bitmap, 270);
                break;

            case ExifInterface.ORIENTATION_NORMAL:
            default:
                break;
        }

        // Car and profile pictures both use the Profile prefix; the millisecond suffix keeps each
        // saved copy apart.
        File sdCardDirectory = new File(Environment.getExternalStorageDirectory().getAbsoluteFile() + "/Pick DriverProfile");
        File pictureFile = new File(sdCardDirectory, "Profile" + System.currentTimeMillis() + ".jpg");
        if (!sdCardDirectory.exists()) {
            sdCardDirectory.mkdirs();
        }
        try {
            FileOutputStream fos = new FileOutputStream(pictureFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
            path = pictureFile.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return path;
    }

    //--------------Method for showing state dialog---------------
    public void showStateDialog() {
        // Builds a searchable dialog over allStates like the country one. Tapping a region writes
        // its name and loads its cities, but leaves the dialog open until the city reply closes
        // it.
        filteredStates = allStates;

        stateDialog = new Dialog(this);
        stateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        stateDialog.setContentView(R.layout.address_popup_screen);
        stateListAdapter = new StateListAdapter(this, filteredStates);   //StateListAdapter - used to list state names

        final EditText searchEdit = (EditText) stateDialog.findViewById(R.id.searchCity_ET);
        TextView title = (TextView) stateDialog.findViewById(R.id.select_TV);
        searchEdit.setHint(getResources().getString(R.string.text_search_state));
        dialogListView = (ListView) stateDialog.findViewById(R.id.state_LV);
        ImageView cancelView = (ImageView) stateDialog.findViewById(R.id.cancel_select);
        dialogListView.setAdapter(stateListAdapter);

        title.setText(getResources().getString(R.string.text_select_state));

        dialogListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                stateView.setText(filteredStates.get(position).getName());
                // Region ids are passed on as strings.
                loadCities(filteredStates.get(position).getId());
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            }
        });

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (searchEdit.getText().length() == 0) {
                    filteredStates = allStates;
                    stateListAdapter = new StateListAdapter(ProfileActivity.this, filteredStates);
                    dialogListView.setAdapter(stateListAdapter);
                } else {
                    int textLength = s.length();
                    ArrayList<StateItem> tempFilteredList = new ArrayList<>();
                    for (StateItem state : allStates) {
                        if (textLength <= state.getName().length()) {
                            if (state.getName().toLowerCase().contains(s.toString().toLowerCase())) {
                                tempFilteredList.add(state);
                            }
                        }
                    }
                    filteredStates = tempFilteredList;
                    stateListAdapter = new StateListAdapter(ProfileActivity.this, filteredStates);
                    dialogListView.setAdapter(stateListAdapter);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stateDialog.dismiss();
            }
        });
        stateDialog.show();
    }

    //----------Method for get result from activity---------------
    @Override
    public void onActivityResult(int reqCode, int resCode, Intent result) {
        // Routes gallery results (112) and camera results (113) into cropImage, and the crop
        // result into handleCropResult. A gallery result is used whenever an intent came back,
        // whatever the result code; a camera result needs RESULT_OK.
        super.onActivityResult(reqCode, resCode, result);
        if (reqCode == 112 && result != null) {
            Logger.logInfo(logTag, "Choose photo on activity result");
            cropImage(result.getData());
        } else if (reqCode == 113 && resCode == RESULT_OK) {
            if (cameraUri != null) {
                Logger.logInfo(logTag, "Take photo on activity result");
                cropImage(cameraUri);
            } else {
                Toast.makeText(this, getResources().getString(R.string.toast_unable_to_selct_image), Toast.LENGTH_LONG).show();
            }
        } else if (reqCode == Crop.REQUEST_CROP) {
            Logger.logInfo(logTag, "Crop photo on activity result");
            handleCropResult(resCode, result);
        }
    }

    //------------Method for handling the click events on activity widgets
    @Override
    public void onClick(View v) {
        // Single click handler for the activity's views, dispatched by view id; the image views
        // set isCarImage first so the crop result reaches the right picture.
        switch (v.getId()) {
            case R.id.btnActionNotification:
                onBackPressed();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                break;
            case R.id.ivProfileProfile:
                isCarImage = false;
                showPhotoChooser();
                break;
            case R.id.ivCarProfile:
                isCarImage = true;
                showPhotoChooser();
                break;
            case R.id.changePassword_IMGV:
                showChangePasswordDialog(passwordView.getText().toString(), emailView.getText().toString());
                break;
            case R.id.country_profileupdate_ET:
                showCountryDialog();
                break;
            case R.id.dob_profileupdate_TV:
                showDatePicker();
                break;
            case R.id.state_profileupdate_ET:
                // The state and city pickers open only after a country or region reply has filled
                // their lists; otherwise a toast is shown.
                if (allStates.size() != 0) {
                    showStateDialog();
                } else
                    Toast.makeText(ProfileActivity.this, R.string.verify_country, Toast.LENGTH_SHORT).show();
                break;
            case R.id.city_profileupdate_ET:
                if (cityNames.size() != 0) {
                    showCityDialog();
                } else
                    Toast.makeText(ProfileActivity.this, R.string.verify_state, Toast.LENGTH_SHORT).show();
                break;
            case R.id.tvProfileSubmit:
                // The label decides the action. While it reads the edit text, a press unlocks the
                // form and relabels the button; after that, each press validates and submits.
                if (submitButton.getText().toString().equals(getResources().getString(R.string.text_edit_profile))) {
                    enableFields();
                    firstNameEdit.requestFocus();
                    submitButton.setText(getResources().getString(R.string.text_update_profile));
                } else validateAndSubmit();
        }

    }

    //------------method for handling activity destruction------------
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes any progress dialog still shown by a pending request so it does not outlive the
        // activity.
        AppUtils.dismissDialog();
    }

    //-------------method for handling onOptionsItem menu selection---------
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The home button goes back, and the item is still passed on to the superclass.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    // --------------Method to show city dialogue-----------------------
    public void showCityDialog() {
        // Same searchable dialog over the region's cityNames; tapping a city writes it to the city
        // view and closes the dialog. filteredCityNames starts as the same list object, so the
        // next city reply's in-place refill also changes what an open dialog lists.
        filteredCityNames = cityNames;

        cityDialog = new Dialog(this);
        cityDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        cityDialog.setContentView(R.layout.address_popup_screen);
        cityAdapter = new ArrayAdapter(this, R.layout.address_list_item, filteredCityNames);   //cityAdapter - used to list city names

        final EditText searchEdit = (EditText) cityDialog.findViewById(R.id.searchCity_ET);

        TextView title = (TextView) cityDialog.findViewById(R.id.select_TV);
        searchEdit.setHint(getResources().getString(R.string.text_search_city));
        title.setText(getResources().getString(R.string.text_select_city));
        dialogListView = (ListView) cityDialog.findViewById(R.id.state_LV);

        ImageView cancelView = (ImageView) cityDialog.findViewById(R.id.cancel_select);

        dialogListView.setAdapter(cityAdapter);

        dialogListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                cityView.setText(filteredCityNames.get(position).toString());
                cityDialog.dismiss();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            }
        });

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (searchEdit.getText().length() == 0) {
                    filteredCityNames = cityNames;
                    cityAdapter = new ArrayAdapter(ProfileActivity.this, R.layout.address_list_item, filteredCityNames);
                    dialogListView.setAdapter(cityAdapter);
                } else {
                    int textLength = s.length();
                    ArrayList<String> tempFilteredList = new ArrayList<>();
                    // Matching is a case-insensitive substring test, as in the other two dialogs.
                    for (String state : cityNames) {
                        if (textLength <= state.toString().length()) {
                            if (state.toString().toLowerCase().contains(s.toString().toLowerCase())) {
                                tempFilteredList.add(state);
                            }
                        }
                    }
                    filteredCityNames = tempFilteredList;
                    cityAdapter = new ArrayAdapter(ProfileActivity.this, R.layout.address_list_item, filteredCityNames);
                    dialogListView.setAdapter(cityAdapter);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cityDialog.dismiss();
            }
        });
        cityDialog.show();
    }
}
