/*
 * Runs the driver sign-up form: it collects personal, address, vehicle, bank and company details
 * plus six photos, checks them in a fixed order and posts them as one multipart upload. Country,
 * region and car-type lists are fetched when the fragment is created, and their replies arrive in
 * onComplete, which dispatches on the request code given to each request. Photo capture shares
 * state across screens: a tap sets one picking flag, the gallery, camera or crop screen returns
 * through onActivityResult, and the flag decides which preview and saved path receive the image.
 * Google sign-in or a social profile read in onResume can prefill the form and switch loginBy away
 * from "manual", which hides the password fields and sends the social registration form.
 */
package com.zendevan.drivrrpartner.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.zendevan.drivrrpartner.activity.BaseRegisterFragment;
import com.zendevan.drivrrpartner.adapter.ColorSpinnerAdapter;
import com.zendevan.drivrrpartner.adapter.CarTypeAdapter;
import com.zendevan.drivrrpartner.adapter.StateAdapter;
import com.zendevan.drivrrpartner.adapter.StateListAdapter;
import com.zendevan.drivrrpartner.model.CarModel;
import com.zendevan.drivrrpartner.model.CarType;
import com.zendevan.drivrrpartner.model.CountryItem;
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
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.soundcloud.android.crop.Crop;
import com.dravivo.driver.activities.FbLoginActivity;
import com.taxiecaudor.driver.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener so one onClick handles every tappable view by switching on its
 * id, and UploadCallback so every ApiRequest and MultipartUploader reply comes back through
 * onComplete with the request code passed when it was issued.
 */
public class RegisterFragment extends BaseRegisterFragment implements View.OnClickListener, UploadCallback {

    private EditText firstNameEdit;
    private EditText lastNameEdit;
    private EditText emailEdit;
    private EditText passwordEdit;
    private EditText confirmPasswordEdit;
    private EditText phoneEdit;
    private EditText carNumberEdit;
    private TextView countryCodeView;
    private RadioButton lyftRadioButton;
    private RadioButton uberRadioButton;
    private RadioButton bothRadioButton;
    private RadioButton otherCompanyRadioButton;
    private LinearLayout companyNameLayout;
    private LinearLayout clientNumberLayout;
    private ListView carModelList;
    private EditText addressEdit;
    private EditText cityEdit;
    private TextView stateView;
    private TextView countryView;
    private EditText bioEdit;
    private EditText zipCodeEdit;
    private EditText clientNumberEdit;
    private CheckBox workingWithOtherCheck;
    private RadioGroup companyRadioGroup;
    private Button facebookButton;
    private Button googleButton;
    private LinearLayout passwordLayout;
    private Spinner colorSpinner;
    private ScrollView scrollView;
    private EditText companyNameEdit;
    private DatabaseGateway databaseGateway;
    private AutoCompleteTextView carModelEdit;
    private ProgressBar progressBar;
    /**
     * Names shown in the car-model autocomplete, rebuilt from carModels on each search; the field
     * is final, so its contents are cleared and refilled rather than the list being replaced.
     */
    final ArrayList<String> modelNames = new ArrayList<>();
    TextView dobView;
    /**
     * Regions of the country last tapped, replaced as a whole by the reply to request 52; it stays
     * empty until a country is chosen, so the state dialog shows nothing before that.
     */
    private ArrayList<StateItem> states = new ArrayList<>();
    /**
     * The list the state dialog currently displays: it is the same object as states when the
     * dialog opens, and a new filtered list after each keystroke, so a tap's position always
     * indexes what is on screen.
     */
    private ArrayList<StateItem> filteredStates = new ArrayList<>();
    /**
     * Countries parsed from the reply to request 55 and used as the unfiltered source for the
     * country dialog's search.
     */
    private ArrayList<CountryItem> countries = new ArrayList<>();
    /**
     * Starts empty and is first pointed at countries when the country dialog opens; onClick opens
     * the state dialog only if this list is non-empty.
     */
    private ArrayList<CountryItem> filteredCountries = new ArrayList<>();
    private StateListAdapter stateAdapter;
    private ListView stateListView;
    private StateAdapter countryAdapter;
    private ListView countryListView;
    /**
     * Maps the spinner choice to selectedColor; the prompt entry at index 0 maps to an empty
     * string, and submit rejects an empty colour.
     */
    AdapterView.OnItemSelectedListener colorSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Compares against the prompt string resource, not position 0, so the prompt is
            // recognised by its text wherever it sits in colorList.
            if (colorList.get(position).toString()
                    .equals(getResources().getString(R.string.text_plese_selectColor))) {
                selectedColor = "";
            } else {
                selectedColor = colorList.get(position).toString();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            Toast.makeText(activity, "Nothing select", Toast.LENGTH_SHORT).show();
        }
    };
    private Calendar calendar;
    private DatePickerDialog dobDialog;
    private Dialog stateDialog;
    private Dialog countryDialog;
    /**
     * Date the birth-date picker opens on; onCreateView sets these to today and nothing in this
     * class updates them after a pick.
     */
    private int birthYear;
    private int birthMonth;
    private int birthDay;
    /**
     * Entries whose text up to the first space is the dialing code written into countryCodeView;
     * the whole entry is searched for the device's country name to pick a default.
     */
    private ArrayList<String> countryCodes;
    private RecyclerView carTypesList;
    private EditText bankNameEdit;
    private EditText accountNumberEdit;
    private EditText routingNumberEdit;
    private EditText paypalEmailEdit;
    private ArrayList<String> cityNames = new ArrayList<>();
    private CarTypeAdapter carTypeAdapter;
    private ResponseParser responseParser;
    private ImageView profileImage;
    private ImageView carImage;
    private ImageView licenseImage;
    private ImageView carRegistrationImage;
    private ImageView insuranceImage;
    private ImageView govtCertificateImage;
    private RadioButton taxiRadio;
    private RadioButton privateRadio;
    List<String> colorList ;
    ColorSpinnerAdapter colorAdapter;


    /**
     * Each of these six paths holds the absolute path of a JPEG written by saveRotatedImage; an
     * empty string means no image yet, which submit rejects and register leaves out of the upload.
     */
    private String profilePicturePath = "";
    private String carPicturePath = "";
    private String licensePath = "";
    private String registrationPath = "";
    private String insurancePath = "";
    private String govtCertificatePath = "";
    private final String TAG = "RegisterFragment";
    private final String CITY = "city";
    /**
     * Set when the Google button is tapped and cleared once an account has filled the form.
     */
    private boolean isGoogleSignIn;
    private String selectedColor = "";
    private String defaultCountry;
    /**
     * For the camera this is set before the camera starts, because request 113 reads this file Uri
     * rather than the returned Intent; a gallery result overwrites it with the picked content Uri.
     */
    private Uri cameraImageUri = null;
    /**
     * Either "manual", "google" or "facebook"; register sends the password form only for "manual",
     * and fillFacebookProfile re-shows the password fields only while it is still "manual".
     */
    private String loginBy = "manual";
    /**
     * Account id from Google or from the social profile read in onResume; sent as social_unique_id
     * on the social registration path.
     */
    private String socialId;
    private String profilePictureUrl;
    GoogleSignInClient googleSignInClient;
    /**
     * Id of the selected car type as text; set to the first type's id when types load, changed on
     * each tap, and sent as the type parameter.
     */
    private String vehicleType = "";
    /**
     * The six picking flags record which image the open photo chooser is for; onActivityResult
     * crops car and profile images and passes the four document images straight to setPickedImage,
     * and each flag is cleared once its image is stored.
     */
    private boolean pickingCar = false;
    private boolean pickingLicense = false;
    private boolean pickingRegistration = false;
    private boolean pickingInsurance = false;
    private boolean pickingProfile = false;
    private boolean pickingGovtCertificate = false;
    /**
     * Query results from DatabaseGateway for the current car-model text, cleared before every
     * search.
     */
    ArrayList<CarModel> carModels = new ArrayList<>();
    ArrayList<String> tempList = new ArrayList<>();
    /**
     * Birth date as month-day-year text, written only by setDateOfBirth; submit requires it to be
     * non-empty.
     */
    private String dateOfBirth = "";
    /**
     * Shared by reference with carTypeAdapter, so it is cleared and refilled in place and the
     * adapter is notified rather than rebuilt.
     */
    private ArrayList<CarType> carTypes = new ArrayList<>();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Country name in the device locale's display language; onActivityCreated searches the
        // country-code entries for this text to choose the default dialing code.
        defaultCountry = Locale.getDefault().getDisplayCountry();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false, as a fragment's view must be, because the fragment
        // manager attaches it to the container.
        View view = inflater.inflate(R.layout.fragment_register, container, false);
        profileImage = (ImageView) view.findViewById(R.id.profileImg_register_IMGV);
        licenseImage = (ImageView) view.findViewById(R.id.license_register_IMGV);
        carRegistrationImage = (ImageView) view.findViewById(R.id.car_register_IMGV);
        insuranceImage = (ImageView) view.findViewById(R.id.insurance_register_IMGV);
        govtCertificateImage = (ImageView) view.findViewById(R.id.govt_register_IMGV);
        carImage = (ImageView) view.findViewById(R.id.carImg_register_IMGV);
        addressEdit = (EditText) view.findViewById(R.id.address_register_ET);
        cityEdit = (EditText) view.findViewById(R.id.city_register_ET);
        stateView = (TextView) view.findViewById(R.id.state_register_TV);
        countryView = (TextView) view.findViewById(R.id.country_register_TV);
        carTypesList = (RecyclerView) view.findViewById(R.id.car_types_RV);
        progressBar = (ProgressBar) view.findViewById(R.id.loading_PB);
        companyNameEdit = (EditText) view.findViewById(R.id.company_Name_ET);
        clientNumberEdit = (EditText) view.findViewById(R.id.client_Number_ET);
        companyNameLayout = (LinearLayout) view.findViewById(R.id.company_name_LL);
        clientNumberLayout = (LinearLayout) view.findViewById(R.id.client_number_LL);
        workingWithOtherCheck = (CheckBox) view.findViewById(R.id.working_withOther_CB);
        companyRadioGroup = (RadioGroup) view.findViewById(R.id.company_RG);
        uberRadioButton = (RadioButton) view.findViewById(R.id.uber_RB);
        bothRadioButton = (RadioButton) view.findViewById(R.id.both_RB);
        lyftRadioButton = (RadioButton) view.findViewById(R.id.lyft_RB);
        dobView = (TextView) view.findViewById(R.id.dob_register_TV);
        otherCompanyRadioButton = (RadioButton) view.findViewById(R.id.other_company_RB);
        bioEdit = (EditText) view.findViewById(R.id.bio_register_ET);
        emailEdit = (EditText) view.findViewById(R.id.email_register_ET);
        passwordEdit = (EditText) view.findViewById(R.id.password_register_ET);
        confirmPasswordEdit = (EditText) view.findViewById(R.id.confirm_password_register_ET);
        firstNameEdit = (EditText) view.findViewById(R.id.FName_register_ET);
        lastNameEdit = (EditText) view.findViewById(R.id.LName_register_ET);
        carModelList = (ListView) view.findViewById(R.id.carModel_LV);
        phoneEdit = (EditText) view.findViewById(R.id.phone_register_ET);
        carModelEdit = (AutoCompleteTextView) view.findViewById(R.id.car_Model_ET);
        carNumberEdit = (EditText) view.findViewById(R.id.car_Number_ET);
        zipCodeEdit = (EditText) view.findViewById(R.id.zipCode_register_ET);
        countryCodeView = (TextView) view.findViewById(R.id.cntryCode_register_TV);
        facebookButton = (Button) view.findViewById(R.id.FB_register_LL);
        googleButton = (Button) view.findViewById(R.id.GP_register_LL);
        passwordLayout = (LinearLayout) view.findViewById(R.id.Edit_Pass_LL);
        colorSpinner = (Spinner) view.findViewById(R.id.select_color_spinner);
        scrollView = (ScrollView) view.findViewById(R.id.scrollViewReg_SV);
        // These views, the six image slots and the social and submit buttons all route to this
        // fragment's onClick, which tells them apart by view id.
        dobView.setOnClickListener(this);
        countryView.setOnClickListener(this);
        stateView.setOnClickListener(this);
        taxiRadio = (RadioButton) view.findViewById(R.id.taxiRB);
        privateRadio = (RadioButton) view.findViewById(R.id.privateRB);
        countryCodeView.setOnClickListener(this);
        profileImage.setOnClickListener(this);
        licenseImage.setOnClickListener(this);
        carRegistrationImage.setOnClickListener(this);
        insuranceImage.setOnClickListener(this);
        govtCertificateImage.setOnClickListener(this);
        carImage.setOnClickListener(this);
        view.findViewById(R.id.FB_register_LL).setOnClickListener(this);
        view.findViewById(R.id.GP_register_LL).setOnClickListener(this);
        view.findViewById(R.id.submit_register_LL).setOnClickListener(this);
        bankNameEdit = (EditText) view.findViewById(R.id.editTextBankName);
        accountNumberEdit = (EditText) view.findViewById(R.id.editTextAccountNumber);
        routingNumberEdit = (EditText) view.findViewById(R.id.editTextRoutingNumber);
        paypalEmailEdit = (EditText) view.findViewById(R.id.editTextPaypalEmail);
        // Seeds the birth-date picker with today's year, month and day.
        calendar = Calendar.getInstance();
        birthYear = calendar.get(Calendar.YEAR);
        birthMonth = calendar.get(Calendar.MONTH);
        birthDay = calendar.get(Calendar.DAY_OF_MONTH);
        // Choosing a suggested car model immediately opens the photo chooser for the car picture,
        // with pickingCar set so the result is cropped and stored as carPicturePath.
        carModelEdit.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
               carModelEdit.clearFocus();
               pickingCar=true;
               showPhotoSourceDialog();
               InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                // Toggles the soft keyboard after the suggestion tap so the chooser dialog is not
                // hidden behind it.
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,0);
            }
        });
        carModelEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Non-empty text runs a fresh database search on each change; clearing the field
                // hides the separate car-model list instead.
                if(carModelEdit.length() > 0){
                    searchCarModels(carModelEdit.getText().toString());
                }else{
                    carModelList.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        // Checking the box reveals the company choice with every button unchecked and both text
        // fields cleared and hidden, so a previous choice never carries over; unchecking clears
        // and hides everything again.
        workingWithOtherCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {

                    Toast.makeText(getActivity(), "working checked", Toast.LENGTH_SHORT).show();
                    companyRadioGroup.setVisibility(View.VISIBLE);
                    uberRadioButton.setChecked(false);
                    lyftRadioButton.setChecked(false);
                    bothRadioButton.setChecked(false);
                    otherCompanyRadioButton.setChecked(false);
                    clientNumberEdit.setText("");
                    companyNameEdit.setText("");
                    companyNameLayout.setVisibility(View.GONE);
                    clientNumberLayout.setVisibility(View.GONE);
                    // Scrolling is posted so it runs after the layout pass that measures the newly
                    // shown radio group; scrolling straight away would stop short of the new
                    // views.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                        }
                    });

                } else {
                    clientNumberEdit.setText("");
                    companyNameEdit.setText("");
                    companyRadioGroup.setVisibility(View.GONE);
                    companyNameLayout.setVisibility(View.GONE);
                    clientNumberLayout.setVisibility(View.GONE);
                }
            }
        });

        // Shows the fields each company choice needs: the first two named companies use only the
        // client-number field, while "both" and "other" also show the company-name field.
        companyRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.uber_RB) {

                    Toast.makeText(getActivity(), "select Uber", Toast.LENGTH_SHORT).show();
                    clientNumberEdit.setHint(getResources().getString(R.string.text_uberclient_number));
                    clientNumberLayout.setVisibility(View.VISIBLE);
                    companyNameLayout.setVisibility(View.GONE);
                } else if (checkedId == R.id.lyft_RB) {

                    Toast.makeText(getActivity(), "select Lyft", Toast.LENGTH_SHORT).show();
                    clientNumberEdit.setHint(getResources().getString(R.string.text_lyftclient_number));
                    clientNumberLayout.setVisibility(View.VISIBLE);
                    companyNameLayout.setVisibility(View.GONE);
                } else if (checkedId == R.id.both_RB) {

                    Toast.makeText(getActivity(), "select Both", Toast.LENGTH_SHORT).show();
                    clientNumberEdit.setHint(getResources().getString(R.string.text_uberclient_number));
                    // For "both" the company-name field is reused as the second client number, so
                    // it gets a client-number hint; submit joins the two values with a comma.
                    companyNameEdit.setHint(getResources().getString(R.string.text_lyftclient_number));
                    clientNumberLayout.setVisibility(View.VISIBLE);
                    companyNameLayout.setVisibility(View.VISIBLE);
                } else if (checkedId == R.id.other_company_RB) {

                    Toast.makeText(getActivity(), "select Other", Toast.LENGTH_SHORT).show();
                    clientNumberEdit.setHint(getResources().getString(R.string.text_client_number));
                    companyNameEdit.setHint(getResources().getString(R.string.text_enter_company));
                    clientNumberLayout.setVisibility(View.VISIBLE);
                    companyNameLayout.setVisibility(View.VISIBLE);
                }
                // Runs for every change so the revealed fields scroll into view.
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                });
            }
        });

        // Index 0 is the prompt entry, which colorSelectedListener maps to no colour, so the
        // spinner starts with no valid colour chosen.
        colorList = new ArrayList<>();
        colorList.add(getResources().getString(R.string.text_plese_selectColor));
        colorList.add(getResources().getString(R.string.text_color_Red));
        colorList.add(getResources().getString(R.string.text_color_Blue));
        colorList.add(getResources().getString(R.string.text_color_Green));
        colorList.add(getResources().getString(R.string.text_color_White));
        colorList.add(getResources().getString(R.string.text_color_Black));
        colorList.add(getResources().getString(R.string.text_color_Grey));
        colorList.add(getResources().getString(R.string.text_color_Orange));

        colorAdapter = new ColorSpinnerAdapter(getActivity(), R.layout.spinner_rows, colorList);
        colorSpinner.setAdapter(colorAdapter);
        colorSpinner.setOnItemSelectedListener(colorSelectedListener);
        // Pressing Enter in the plate-number field moves focus to the colour spinner and opens its
        // list, making colour the next step after the plate.
        carNumberEdit.setOnKeyListener(new View.OnKeyListener()
        {
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // Only key-down is handled, so one Enter press triggers the jump once instead of
                // on both press and release.
                if (event.getAction() == KeyEvent.ACTION_DOWN)
                {
                    switch (keyCode)
                    {
                        case KeyEvent.KEYCODE_ENTER:
                            carNumberEdit.clearFocus();
                            colorSpinner.requestFocus();
                            colorSpinner.performClick();
                            Toast.makeText(activity, R.string.choose_car_color, Toast.LENGTH_LONG).show();
                            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,0);
                            // Returning true consumes the Enter key so the edit text does not also
                            // act on it.
                            return true;
                        default:
                            break;
                    }
                }
                // All other keys and key-up events pass through to the edit text's normal
                // handling.
                return false;
            }
        });


        return view;
    }

    /**
     * Expects a month already converted to 1 through 12 by the picker callback; no field is
     * zero-padded, so month index 0 and day 7 of year Y become "1-7-Y".
     */
    private void setDateOfBirth(int year, int month, int day) {
        dobView.setText(month + "-" + day + "-" + year);
        dateOfBirth = month + "-" + day + "-" + year;
        // Moves focus to the address field, the next entry in the form.
        addressEdit.requestFocus();
    }

    /**
     * Creates responseParser before loadCountries and loadCarTypes issue their requests, since
     * onComplete parses every reply with it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity.actionBar.show();
        activity.setActionBarTitle(getResources().getString(R.string.text_register));
        responseParser = new ResponseParser(activity);
        loadCountries();
        loadCarTypes();
        // Car types scroll sideways in one row.
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
        carTypesList.setLayoutManager(layoutManager);
        carTypeAdapter = new CarTypeAdapter(carTypes, activity);
        carTypesList.setAdapter(carTypeAdapter);
        // Keeps exactly one car type selected: with three types and a tap on position 1 the flags
        // become false, true, false and vehicleType takes the id of item 1.
        ItemClickSupport.get(carTypesList).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView recyclerView, int position, View v) {
                for (int i = 0; i < carTypes.size(); i++) {
                    if (i == position) {
                        carTypes.get(i).selected = true;
                        vehicleType = String.valueOf(carTypes.get(i).getId());
                    } else {
                        carTypes.get(i).selected = false;
                    }
                }
                carTypeAdapter.notifyDataSetChanged();
            }
        });
        // Picks the default dialing code: any entry containing the device country name sets the
        // text, and the loop does not stop, so the last matching entry wins.
        countryCodes = responseParser.getCountryCodes();
        for (int i = 0; i < countryCodes.size(); i++) {
            if (countryCodes.get(i).contains(defaultCountry)) {
                countryCodeView.setText(countryCodes.get(i).substring(0, countryCodes.get(i).indexOf(" ")));
            }
        }
        // With no match the first entry is used, which needs countryCodes to hold at least one
        // entry and each used entry to contain a space.
        if (TextUtils.isEmpty(countryCodeView.getText())) {
            countryCodeView.setText(countryCodes.get(0).substring(0, countryCodes.get(0).indexOf(" ")));
        }
        // Builds the Google sign-in client with the email scope, which fillGoogleAccount uses to
        // prefill the email field.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        // Build a GoogleSignInClient with the options specified by gso.
        googleSignInClient = GoogleSignIn.getClient(getActivity(), gso);
        defaultCountry = Locale.getDefault().getDisplayCountry();
    }

    /**
     * Opens a searchable country list in a title-less dialog; tapping a country fills countryView,
     * requests its regions and closes the dialog.
     */
    void showCountryPicker() {
        // Assigns the same list object rather than a copy, so the unfiltered view is exactly the
        // loaded countries.
        filteredCountries = countries;
        countryDialog = new Dialog(getActivity());
        countryDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        countryDialog.setContentView(R.layout.address_popup_screen);
        countryAdapter = new StateAdapter(getActivity(), filteredCountries);
        final EditText searchEdit = (EditText) countryDialog.findViewById(R.id.searchCity_ET);
        final TextView titleView = (TextView) countryDialog.findViewById(R.id.select_TV);
        countryListView = (ListView) countryDialog.findViewById(R.id.state_LV);
        ImageView cancelView = (ImageView) countryDialog.findViewById(R.id.cancel_select);
        countryListView.setAdapter(countryAdapter);
        titleView.setText(getResources().getString(R.string.text_select_country));
        searchEdit.setHint(getResources().getString(R.string.text_search_country));

        // Reads from filteredCountries so the position matches the list shown after any search;
        // the chosen country's id drives the region request.
        countryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                countryView.setText(filteredCountries.get(position).getName());
                loadStates(filteredCountries.get(position).getId());
                InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,0);
                countryDialog.dismiss();

            }
        });
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Rebuilds the list on each change with a case-insensitive substring match: typing
                // "an" keeps every name containing "an", "AN" or "An".
                int textLength = s.length();
                ArrayList<CountryItem> tempArrayList = new ArrayList<>();
                for (CountryItem c : countries) {
                    // Names shorter than the query cannot contain it, so they are skipped before
                    // the substring test.
                    if (textLength <= c.getName().length()) {
                        if (c.getName().toLowerCase().contains(s.toString().toLowerCase())) {
                            tempArrayList.add(c);
                        }
                    }
                }
                filteredCountries = tempArrayList;
                countryAdapter = new StateAdapter(getActivity(), filteredCountries);
                countryListView.setAdapter(countryAdapter);

            }

            @Override
            public void afterTextChanged(Editable s) {
                // An emptied search box restores the full country list.
                if(searchEdit.getText().length()==0){
                    filteredCountries = countries;
                    countryAdapter = new StateAdapter(getActivity(), filteredCountries);
                    countryListView.setAdapter(countryAdapter);
                }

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
    /**
     * Looks up car models matching the typed keyword in the local database and installs a new
     * suggestion adapter over their names; with no matches the previous adapter is left in place.
     */
    public void searchCarModels(String keyword) {
        databaseGateway = new DatabaseGateway(activity);
        carModels.clear();
        modelNames.clear();
        carModels.addAll(databaseGateway.searchModels(keyword));
        if (carModels.size() != 0) {
            for (CarModel carModel : carModels) {
                    String name = carModel.getModelName();
                    modelNames.add(name);
                }
            if (modelNames.size() != 0) {

                ArrayAdapter<String> modelAdapter = new ArrayAdapter<String>(getActivity(), R.layout.address_list_item, modelNames);
                carModelEdit.setAdapter(modelAdapter);
            }
        }
    }

    /**
     * Dispatches on the request code passed when each screen was started: 112 gallery, 113 camera,
     * 0 Google sign-in, and the Crop library's own code for cropping.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Gallery result: the picked image's Uri comes back in the Intent's data; without data
            // nothing happens, and data without a Uri shows a toast.
            case 112:
                if (data != null) {
                        cameraImageUri = data.getData();
                        if (cameraImageUri != null) {
                            activity.setFragmentTag("registerFragment");
                            // Document images are used at their picked size and shape; only the
                            // car and profile pictures go through the square crop first.
                            if (pickingLicense || pickingRegistration
                                    || pickingInsurance || pickingGovtCertificate) {
                                setPickedImage(cameraImageUri);
                            } else {
                                startCrop(cameraImageUri);
                            }
                        } else {
                            Toast.makeText(activity, R.string.unable_select_image, Toast.LENGTH_LONG).show();
                        }
                    }

                break;
            // Camera result: the photo was written to the file Uri stored before the camera
            // started, so the returned Intent is not read here.
            case 113:
                if (cameraImageUri != null) {
                        activity.setFragmentTag("registerFragment");
                        if (pickingLicense || pickingRegistration
                                || pickingInsurance || pickingGovtCertificate) {
                            setPickedImage(cameraImageUri);
                        } else {
                            startCrop(cameraImageUri);
                        }
                    } else {
                        Toast.makeText(activity, R.string.unable_select_image, Toast.LENGTH_LONG).show();
                    }

                break;
            // Google sign-in screen started from onClick with request code 0.
            case 0:
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                handleGoogleSignInResult(task);
                break;
            // Crop result; a missing Intent is ignored so Crop.getOutput is never called on null.
            case Crop.REQUEST_CROP:
                Logger.logInfo(TAG, "Crop photo on activity result");
                if (data != null) {
                    handleCropResult(resultCode, data);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Stores a finished crop as the car picture if pickingCar is set, otherwise as the profile
     * picture, showing it through Picasso as a circle and saving a rotation-corrected copy; a crop
     * error shows the library's message.
     */
    private void handleCropResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            Logger.logInfo(TAG, "Handle crop");
            String path ;
            // Car is checked before profile, so if both flags are set, only the car picture is
            // filled and only pickingCar is cleared.
            if (pickingCar == true) {
                path = getPathFromUri(Crop.getOutput(data));
                Picasso.with(activity).load(Crop.getOutput(data))
                        .error(R.drawable.carimage_icon)
                        .transform(new CircleTransform())
                        .placeholder(R.drawable.carimage_icon)
                        .into(carImage);
                // The preview loads from the crop Uri, while the uploaded path is a re-encoded
                // copy with EXIF rotation applied.
                carPicturePath = saveRotatedImage(path);
                pickingCar = false;
            } else if (pickingProfile == true) {
                path = getPathFromUri(Crop.getOutput(data));
                Picasso.with(activity)
                        .load(Crop.getOutput(data))
                        .error(R.drawable.driver_user_icon)
                        .transform(new CircleTransform())
                        .placeholder(R.drawable.driver_user_icon)
                        .into(profileImage);
                profilePicturePath = saveRotatedImage(path);
                pickingProfile = false;
            }
        } else if (resultCode == Crop.RESULT_ERROR) {
            Toast.makeText(activity, Crop.getError(data).getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Stores a picked or captured document image for the first set flag, checked in the order
     * license, registration, insurance, government certificate; only that flag is cleared, and no
     * flag set means nothing happens.
     */
    void setPickedImage(Uri pickedImage) {
        String path ;
        if (pickingLicense == true) {
            path = getPathFromUri(pickedImage);
            Picasso.with(activity)
                    .load(pickedImage)
                    .error(R.drawable.pic)
                    .transform(new CircleTransform())
                    .placeholder(R.drawable.driver_user_icon)
                    .into(licenseImage);
            licensePath = saveRotatedImage(path);

            pickingLicense = false;
        } else if (pickingRegistration == true) {
            path = getPathFromUri(pickedImage);
            Picasso.with(activity)
                    .load(pickedImage)
                    .error(R.drawable.pic)
                    .transform(new CircleTransform())
                    .placeholder(R.drawable.driver_user_icon)
                    .into(carRegistrationImage);
            registrationPath = saveRotatedImage(path);
            pickingRegistration = false;
        } else if (pickingInsurance == true) {
            path = getPathFromUri(pickedImage);
            Picasso.with(activity)
                    .load(pickedImage)
                    .error(R.drawable.pic)
                    .transform(new CircleTransform())
                    .placeholder(R.drawable.driver_user_icon)
                    .into(insuranceImage);
            insurancePath = saveRotatedImage(path);

            pickingInsurance = false;
        } else if (pickingGovtCertificate == true) {
            path = getPathFromUri(pickedImage);
            Picasso.with(activity)
                    .load(pickedImage)
                    .error(R.drawable.pic)
                    .transform(new CircleTransform())
                    .placeholder(R.drawable.driver_user_icon)
                    .into(govtCertificateImage);
            govtCertificatePath = saveRotatedImage(path);

            pickingGovtCertificate = false;
        }
    }

    /**
     * Every click first clears profilePictureUrl, then branches on the clicked view's id.
     */
    @Override
    public void onClick(View view) {
        profilePictureUrl = null;
        switch (view.getId()) {
            // Each image slot sets its own picking flag before the shared chooser opens, so the
            // result can be routed back to this slot.
            case R.id.profileImg_register_IMGV:
                pickingProfile = true;
                showPhotoSourceDialog();
                break;

            case R.id.license_register_IMGV:
                pickingLicense = true;
                showPhotoSourceDialog();
                break;

            case R.id.car_register_IMGV:
                pickingRegistration = true;
                showPhotoSourceDialog();
                break;

            case R.id.insurance_register_IMGV:
                pickingInsurance = true;
                showPhotoSourceDialog();
                break;

            case R.id.govt_register_IMGV:
                pickingGovtCertificate = true;
                showPhotoSourceDialog();
                break;

            case R.id.carImg_register_IMGV:
                pickingCar = true;
                showPhotoSourceDialog();
                break;

            case R.id.state_register_TV:
                // The state dialog opens only once the country dialog has been opened and its
                // current list is non-empty; otherwise the user is asked to choose a country.
                if (filteredCountries.size() != 0) {

                    showStatePicker();
                } else {
                    Toast.makeText(getActivity(), R.string.select_country, Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.country_register_TV:
                showCountryPicker();
                break;

            // Lists every country-code entry and writes the text before the first space of the
            // chosen one into countryCodeView.
            case R.id.cntryCode_register_TV:
              AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(getResources().getString(R.string.dialog_title_country_codes));
                final String[] codes = new String[countryCodes.size()];
                countryCodes.toArray(codes);
                builder.setItems(codes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        countryCodeView.setText(codes[which].substring(0, codes[which].indexOf(" ")));
                    }
                });
                builder.show();
                break;

            case R.id.dob_register_TV:
                showDatePicker();
                break;

            // Reuses an account already signed in on the device without showing any screen;
            // otherwise starts the Google sign-in screen with request code 0.
            case R.id.GP_register_LL:
                isGoogleSignIn = true;
                if(GoogleSignIn.getLastSignedInAccount( getActivity())!=null){
                    GoogleSignInAccount acct = GoogleSignIn.getLastSignedInAccount(getActivity());
                    fillGoogleAccount(acct);
                }else{
                    Intent signInIntent = googleSignInClient.getSignInIntent();
                    startActivityForResult(signInIntent, 0);
                }
                break;
            // Starts the social login screen with request code 7; onActivityResult has no case for
            // it, and the profile it leaves is read in onResume.
            case R.id.FB_register_LL:
                Intent intent = new Intent(getActivity(), FbLoginActivity.class);
                startActivityForResult(intent, 7);
                break;

            case R.id.submit_register_LL:
               submit();
                break;
        }
    }

    /**
     * Offers gallery (item 0) or camera (item 1); on Android 6 and above the camera needs runtime
     * permission first, and a grant reopens the camera from onRequestPermissionsResult.
     */
    private void showPhotoSourceDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(getResources().getString(R.string.dialog_chhose_photo));
        builder.setItems(new String[]{
                getResources().getString(R.string.dialog_from_gallery),
                getResources().getString(R.string.dialog_from_camera),
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        pickFromGallery();
                        break;

                    case 1:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                                && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
                                != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(getActivity(),
                                    new String[]{Manifest.permission.CAMERA, Manifest.permission.CAMERA},
                                    9193);
                        } else {
                            captureFromCamera();
                        }
                        break;

                    default:
                        break;
                }
            }
        });
        builder.show();
    }

    /**
     * Opens the image gallery; the result returns as request 112 with the picked Uri.
     */
    private void pickFromGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        activity.startActivityForResultWithTag(intent, 112, "registerFragment");
    }

    /**
     * Creates an empty JPEG named by the current millisecond in external storage and asks the
     * camera app to write its photo there; the result returns as request 113.
     */
    private void captureFromCamera() {
        Calendar calendar = Calendar.getInstance();
        File file = new File(Environment.getExternalStorageDirectory(), (calendar.getTimeInMillis()) + ".jpg");
        // An existing file of the same name is deleted and created again so the camera writes into
        // an empty file.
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
        // Stored in cameraImageUri before launching, because the result handler for 113 reads this
        // field instead of the Intent.
        cameraImageUri = Uri.fromFile(file);
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
        activity.startActivityForResultWithTag(cameraIntent, 113, "registerFragment");
    }

    /**
     * Crops to a square into a new timestamp-named file in external storage; the result comes back
     * to onActivityResult as Crop.REQUEST_CROP.
     */
    private void startCrop(Uri source) {
        Calendar calendar = Calendar.getInstance();
        Uri destination = Uri.fromFile(new File(Environment.getExternalStorageDirectory(),
                calendar.getTimeInMillis() + ".jpg"));
        new Crop(source).output(destination).asSquare().start(activity);
    }

    /**
     * Fills the form from a Google account and switches to Google registration: the social buttons
     * are disabled, the password fields hidden, loginBy becomes "google" and the account id is
     * kept for registerSocial; a null account shows a toast and changes nothing.
     */
    private void fillGoogleAccount(GoogleSignInAccount acct) {
        if (acct != null) {
            String personName = acct.getDisplayName();
            String personGivenName = acct.getGivenName();
            String personFamilyName = acct.getFamilyName();
            String personEmail = acct.getEmail();
            socialId = acct.getId();

            Uri personPhoto = acct.getPhotoUrl();

            isGoogleSignIn = false;
            googleButton.setEnabled(false);
            facebookButton.setEnabled(false);
            passwordLayout.setVisibility(View.GONE);

            emailEdit.setText(personEmail);
            loginBy = "google";

            // A display name with a space is filled from the separate given and family names; a
            // single-word name goes entirely into the first name.
            if (personName.contains(" ")) {
                personName.split(" ");
                firstNameEdit.setText(personGivenName);
                lastNameEdit.setText(personFamilyName);
            } else {
                firstNameEdit.setText(personName);
            }
            if (TextUtils.isEmpty(personPhoto.toString()) && personPhoto.toString().equalsIgnoreCase("null")) {
                profilePictureUrl = null;
            } else {
                // Shows the account photo as a circle, falling back to the default driver icon on
                // load failure.
                profilePictureUrl = personPhoto.toString();
                Picasso.with(activity)
                        .load(profilePictureUrl)
                        .transform(new CircleTransform())
                        .placeholder(R.drawable.driver_user_icon)
                        .error(R.drawable.driver_user_icon)
                        .into(profileImage);
            }
            firstNameEdit.clearFocus();
            lastNameEdit.clearFocus();
            // Moves focus to the phone field, the first field the account cannot fill.
            phoneEdit.requestFocus();
        } else {
            Toast.makeText(getActivity(), R.string.info_null, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Applies a social profile read in onResume: a non-empty id switches to "facebook"
     * registration, fills email and names and hides the password fields; an empty id while still
     * "manual" makes sure the password fields are shown.
     */
    private void fillFacebookProfile(String personEmail, String personGivenName, String personFamilyName, String socialId) {
        if (!socialId.equals("")) {
            passwordEdit.setEnabled(false);
            passwordLayout.setVisibility(View.GONE);
            loginBy = "facebook";
            this.socialId = socialId;
            emailEdit.setText(personEmail);
            firstNameEdit.setText(personGivenName);
            lastNameEdit.setText(personFamilyName);
            phoneEdit.requestFocus();
        } else if (loginBy.equals("manual")) {
            passwordEdit.setEnabled(true);
            passwordLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reruns the camera when the permission asked for with code 9193 was granted, and shows a
     * toast either way.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Checks the permission at index 1 of the requested array; the request made in
        // showPhotoSourceDialog lists the camera permission at both indexes.
        int result = ActivityCompat.checkSelfPermission(getActivity(),
                permissions[1]);
        if (result == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 9193:
                    captureFromCamera();
                    break;

                case 9181:
                    pickFromGallery();
                    captureFromCamera();
                    break;

                default:
                    break;
            }
            Toast.makeText(getActivity(), R.string.permission_granted, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getActivity(), R.string.permission_denied, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Unwraps the sign-in Task; on ApiException the status code is logged and
     * fillGoogleAccount(null) shows the failure toast.
     */
    private void handleGoogleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount acct = completedTask.getResult(ApiException.class);
            fillGoogleAccount(acct);
        } catch (ApiException e) {
            Log.w(TAG, "signInResult:failed code=" + e.getStatusCode());
            fillGoogleAccount(null);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Shows the inline progress bar and requests the car types; the reply, request code 16, fills
     * carTypes and hides the bar again.
     */
    private void loadCarTypes() {
        progressBar.setVisibility(View.VISIBLE);
        HashMap<String, String> params = new HashMap<>();
        params.put("url", "http://server.example/application/types");
        Logger.logInfo(TAG, "url");
        new ApiRequest(activity, params, 16, true, RegisterFragment.this);
    }

    /**
     * Opens a date picker on the stored date; the callback turns its 0-based month into 1 through
     * 12 before setDateOfBirth formats it.
     */
    private void showDatePicker() {
        DatePickerDialog.OnDateSetListener callBack = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int birthYear, int birthMonth, int birthDay) {
                setDateOfBirth(birthYear, birthMonth + 1, birthDay);
            }
        };
        dobDialog = new DatePickerDialog(activity, callBack, birthYear, birthMonth, birthDay);
        // Caps the selectable date at now, so no birth date in the future can be chosen.
        dobDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        dobDialog.show();
    }

    /**
     * Same searchable dialog as the country picker, built over the loaded regions; a tap only
     * fills stateView and closes the dialog, with no further request.
     */
    public void showStatePicker() {
        filteredStates = states;
        stateDialog = new Dialog(getActivity());
        stateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        stateDialog.setContentView(R.layout.address_popup_screen);
        stateAdapter = new StateListAdapter(getActivity(), filteredStates);
        final EditText searchEdit = (EditText) stateDialog.findViewById(R.id.searchCity_ET);
        final TextView titleView = (TextView) stateDialog.findViewById(R.id.select_TV);
        stateListView = (ListView) stateDialog.findViewById(R.id.state_LV);
        ImageView cancelView = (ImageView) stateDialog.findViewById(R.id.cancel_select);
        stateListView.setAdapter(stateAdapter);
        titleView.setText(getResources().getString(R.string.text_select_state));
        searchEdit.setHint(getResources().getString(R.string.text_search_state));

        stateListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Indexes filteredStates so the position matches the list shown after any search.
                stateView.setText(filteredStates.get(position).getName());
                InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,0);
                stateDialog.dismiss();
            }
        });
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same filter as the country search: names shorter than the query are skipped, the
                // rest kept on a case-insensitive substring match.
                int textLength = s.length();
                ArrayList<StateItem> tempArrayList = new ArrayList<>();
                for (StateItem c : states) {
                    if (textLength <= c.getName().length()) {
                        if (c.getName().toLowerCase().contains(s.toString().toLowerCase())) {
                            tempArrayList.add(c);
                        }
                    }
                }
                filteredStates = tempArrayList;
                stateAdapter = new StateListAdapter(getActivity(), filteredStates);
                stateListView.setAdapter(stateAdapter);
            }

            @Override
            public void afterTextChanged(Editable s) {
                if(searchEdit.getText().length()==0){
                    filteredStates = states;
                    stateAdapter = new StateListAdapter(getActivity(), filteredStates);
                    stateListView.setAdapter(stateAdapter);
                }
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

    /**
     * Requests the country list unless the device is offline, in which case only a toast is shown;
     * the reply arrives as request 55.
     */
    private void loadCountries() {
        if (!AppUtils.isNetworkConnected(getActivity())) {
            AppUtils.showToast(getResources().getString(R.string.dialog_no_inter_message), getActivity());
            return;
        }
        // The blocking progress dialog shown here is dismissed at the top of onComplete.
        AppUtils.showProgressDialog(getActivity(), "", "", false);
        HashMap<String, String> params = new HashMap<>();
        params.put("url", "http://server.example/provider/getcountry?");
        new ApiRequest(getActivity(), params, 55, true, RegisterFragment.this);
    }

    /**
     * Called with the id of the tapped country, which goes into the countryId query; the reply
     * arrives as request 52 and replaces states.
     */
    private void loadStates(Integer stateId) {
        if (!AppUtils.isNetworkConnected(getActivity())) {
            AppUtils.showToast(getResources().getString(R.string.dialog_no_inter_message), getActivity());
            return;
        }
        AppUtils.showProgressDialog(getActivity(), "", "", false);
        HashMap<String, String> params = new HashMap<>();
        params.put("url", "http://server.example/provider/getregion?countryId=" + stateId);
        new ApiRequest(getActivity(), params, 52, true, RegisterFragment.this);
    }

    /**
     * Receives every reply issued by this fragment and dispatches on its request code: 55
     * countries, 52 regions, 1 registration, 16 car types, 53 cities.
     */
    @Override
    public void onComplete(String response, int requestCode) {
        // Dismissed first for every code, so a progress dialog from any request ends as soon as
        // its reply arrives.
        AppUtils.dismissDialog();
        switch (requestCode) {
            case 55:
                Logger.logInfo("RegisterFragment", "GET_country :" + response);
                // A successful reply returns straight away, which skips the shared failure toast
                // below.
                if (responseParser.parseSuccessResponse(response)) {
                    countries = responseParser.parseCountries(response);
                    return;
                }
                AppUtils.showToast("Response is null", activity);
                break;
            case 52:
                Logger.logInfo("RegisterFragment", "GET_STATE :" + response);
                if (responseParser.parseSuccessResponse(response)) {
                    states = responseParser.parseRegions(response);
                    return;
                }
                AppUtils.showToast("Response is null", activity);
                break;
            case 1:
                Logger.logInfo("RegisterFragment", "Register response :" + response);
                // Successful registration stores the user through the parser, remembers the email
                // for the login form and replaces this screen with LoginFragment; a failed reply
                // does nothing further here.
                if (responseParser.parseSuccessResponse(response)) {
                    responseParser.parseUser(response);
                    AppUtils.showToast(activity.getResources().getString(R.string.toast_register_success), activity);
                    new PrefStore(getActivity()).setRememberEmail(emailEdit.getText().toString());
                    activity.replaceFragment(new LoginFragment(), false, "loginFragment", false);
                }
                break;
            case 16:
                if (responseParser.parseSuccessResponse(response)) {
                    carTypes.clear();
                    responseParser.parseCarTypes(response, carTypes);
                    // With at least one type loaded, the first one starts selected, so vehicleType
                    // is set even if the user never taps a type.
                    if (carTypes.size() > 0) {
                        if (carTypes != null && carTypes.get(0) != null) {
                            carTypes.get(0).selected = true;
                            vehicleType = String.valueOf(carTypes.get(0).getId());
                        }
                        carTypeAdapter.notifyDataSetChanged();
                    }
                }
                // Hidden after success or failure, so the bar never stays visible after the reply.
                progressBar.setVisibility(View.GONE);
                break;
            // Parses the "city" array into cityNames; only while the state dialog is open is it
            // closed and the first city written into the city field.
            case 53:
                Logger.logInfo("RegisterFragment", "GET_CITY :" + response);
                if (responseParser.parseSuccessResponse(response)) {
                    if (!TextUtils.isEmpty(response)) {
                        cityNames.clear();

                        Logger.logInfo("Example Taxi-Driver:-",response);
                        try {
                            JSONObject responseObj = new JSONObject(response);
                            JSONArray cities =null;
                            cities =  responseObj.getJSONArray("city");
                            if(cities.length()>0){
                            for (int i = 0; i <cities.length(); i++) {
                                JSONObject regionObj = cities.getJSONObject(i);
                                cityNames.add(regionObj.getString("name"));
                            }
                            if(stateDialog.isShowing()){
                            stateDialog.dismiss();
                                if(cityNames.size()!=0){
                                    cityEdit.setText(cityNames.get(0).toString());
                                }
                            }

                        }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    AppUtils.showToast("Response is null", activity);
                }
                break;
            default:
                break;
        }
    }
    /**
     * Writes a rotation-corrected, downsampled JPEG copy of the image at photoPath and returns its
     * absolute path, or an empty string if writing fails, which submit treats as no image chosen.
     */
    public String saveRotatedImage(String photoPath) {

        String selectedImage = "";
        int rotate = 0;

        ExifInterface exif = null;
        try {
            exif = new ExifInterface(photoPath);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Decodes at reduced size first, so rotating and re-encoding large camera photos works on
        // a small bitmap.
        Bitmap myBtimapOrgProfile = decodeSampledBitmap(new File(photoPath));

        // Without readable EXIF data the image is treated as already upright and written
        // unrotated.
        int orientation = exif == null ? ExifInterface.ORIENTATION_NORMAL
                : exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        // The EXIF tags for 90, 180 and 270 degrees rotate the pixels by that amount; every other
        // orientation value, mirrored ones included, leaves the bitmap unchanged.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotate = 270;
                myBtimapOrgProfile = rotateBitmap(myBtimapOrgProfile,(float)rotate);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotate = 180;
                myBtimapOrgProfile = rotateBitmap(myBtimapOrgProfile,(float)rotate);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotate = 90;
                myBtimapOrgProfile = rotateBitmap(myBtimapOrgProfile,(float)rotate);
                break;
            default:
                rotate = 0;
                break;
        }

        // Copies go into one folder under external storage, created on first use, each named by
        // the current millisecond so earlier copies are not overwritten.
        File filePath = new File(Environment.getExternalStorageDirectory().getAbsoluteFile() + "/Pick DriverProfile");
        File file = new File(filePath, "Profile" + System.currentTimeMillis() + ".jpg");
        if (!filePath.exists()) {
            filePath.mkdirs();
        }

        try {
            FileOutputStream out = new FileOutputStream(file);
            // Re-encoded at JPEG quality 100, so the only size reduction comes from the sampling
            // in decodeSampledBitmap.
            myBtimapOrgProfile.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();

            selectedImage = (file.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return selectedImage;
    }
    /**
     * Returns a new bitmap turned by angle degrees around its centre; for 90 and 270 the width and
     * height swap, and filtering smooths the resampled pixels.
     */
    public static Bitmap rotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Decodes the file in two passes, first reading only its size to choose a power-of-two sample
     * size, then decoding at that size; an IOException returns null.
     */
    private Bitmap decodeSampledBitmap(File file) {

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            FileInputStream boundsStream = new FileInputStream(file);
            // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels
            // are allocated.
            BitmapFactory.decodeStream(boundsStream, null, options);
            boundsStream.close();
            int width = options.outWidth;
            int height = options.outHeight;
            int sampleSize = 1;
            // Halves while both halved sides stay at least 150: a 4000x3000 photo goes to
            // 2000x1500, 1000x750, 500x375 and 250x187, giving sample size 16; an image under 300
            // on either side keeps size 1.
            while (width / 2 >= 150 && height / 2 >= 150) {
                width /= 2;
                height /= 2;
                sampleSize *= 2;
            }
            BitmapFactory.Options options2 = new BitmapFactory.Options();
            options2.inSampleSize = sampleSize;
            FileInputStream bitmapStream = new FileInputStream(file);
            Bitmap bitmap = BitmapFactory.decodeStream(bitmapStream, null, options2);
            bitmapStream.close();
            return bitmap;
        }
        catch (IOException e) {
            return null;
        }

    }
    /**
     * Resolves a Uri to a file path through the content resolver's DATA column, falling back to
     * the Uri's own path when there is no cursor, no row or no such column; the cursor is closed
     * before returning.
     */
    private String getPathFromUri(Uri uri) {
        Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null);
        String oldPath = null;
        if (cursor == null) {
            oldPath = uri.getPath();
        } else {
            boolean found = cursor.moveToFirst();
            int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            // A gallery content Uri usually yields the stored file path here, while a file Uri
            // from the camera or crop has no row and uses getPath.
            oldPath = found && index >= 0 ? cursor.getString(index) : uri.getPath();
            cursor.close();
        }
        return oldPath;
    }
    /**
     * Reads the social profile left in AppUtils' shared static fields each time the screen
     * resumes, splits the name into first and last names and hands it to fillFacebookProfile.
     */
    @Override
    public void onResume() {
        super.onResume();
        String fbId = AppUtils.lastTitle;
        String email = AppUtils.lastDetail;
        String name = AppUtils.lastMessage;
        String fname = "";
        String lName = "";

        if (!name.equals("")) {
            // Splits at the first space: "A B C" gives first name "A" and last name "B C".
            fname = name.substring(0, name.indexOf(" "));
            lName = name.substring(name.indexOf(" ") + 1);
        }
        fillFacebookProfile(email, fname, lName, fbId);
        // Marks this fragment as current in the host activity.
        activity.currentFragmentTag = "registerFragment";
    }

    /**
     * Validates the form top to bottom and shows a toast for the first failing field, so only one
     * message appears per tap; a fully valid form goes to register with the company and client
     * number for the chosen option.
     */
    private void submit() {
        Log.d("tst", "sadfjsnj ");
        if (firstNameEdit.getText().toString().trim().length() == 0) {
            AppUtils.showToast(getResources().getString(R.string.error_empty_fname), activity);
        } else if (lastNameEdit.getText().toString().trim().length() == 0) {
            AppUtils.showToast(getResources().getString(R.string.error_empty_lname), activity);
        } else if (profilePicturePath.toString().trim().length()==0) {
            AppUtils.showToast(getString(R.string.choose_driver_pic), activity);
        } else if (emailEdit.getText().toString().trim().length() == 0) {
            AppUtils.showToast(getResources().getString(R.string.error_empty_email), activity);
        } else if (!AppUtils.isValidEmail(emailEdit.getText().toString().trim())) {
            AppUtils.showToast(getResources().getString(R.string.error_valid_email), activity);
        } else if (phoneEdit.getText().toString().trim().length() == 0 || phoneEdit.getText().toString().trim().length() == 0) {
            AppUtils.showToast(getResources().getString(R.string.error_empty_number), activity);
        } else if (dateOfBirth.toString().trim().length()==0){
            AppUtils.showToast(getString(R.string.select_dob), activity);
        } else if (addressEdit.getText().toString().trim().length()==0){
            AppUtils.showToast(getString(R.string.enter_address), activity);
        } else if (cityEdit.getText().toString().trim().equals("")){
            AppUtils.showToast(getString(R.string.enter_city), activity);
        } else if (zipCodeEdit.getText().toString().trim().length()==0){
            AppUtils.showToast(getString(R.string.enter_zip), activity);
        } else if (carPicturePath.length()==0){
            AppUtils.showToast(getString(R.string.choose_car_pic), activity);
        } else if (licensePath.length()==0){
            AppUtils.showToast(getString(R.string.choose_license_pic), activity);
        } else if (registrationPath.length()==0){
            AppUtils.showToast(getString(R.string.choose_car_reg_pic), activity);
        } else if (insurancePath.length()==0){
            AppUtils.showToast(getString(R.string.choose_insurance_prof_pic), activity);
        }else if (govtCertificatePath.length()==0){
            AppUtils.showToast(getString(R.string.choose_govt_clean_pic), activity);
        } else if (passwordLayout.getVisibility() == View.VISIBLE && passwordEdit.getText().toString().trim().length() == 0) {
            AppUtils.showToast(getResources().getString(R.string.error_empty_password), activity);
        } else if (passwordLayout.getVisibility() == View.VISIBLE && passwordEdit.getText().toString().trim().length() < 6) {
            AppUtils.showToast(getResources().getString(R.string.error_valid_password), activity);
        } else if (passwordLayout.getVisibility() == View.VISIBLE && confirmPasswordEdit.getText().toString().trim().length() == 0) {
            AppUtils.showToast(getString(R.string.enter_confirm_pass), activity);
        } else if (passwordLayout.getVisibility() == View.VISIBLE
                && !confirmPasswordEdit.getText().toString().trim().toString().equals(passwordEdit.getText().toString())){
            AppUtils.showToast(getString(R.string.pass_confirmpass_same), activity);
        } else if (carModelEdit.getText().toString().trim().equals("")){
            AppUtils.showToast(getString(R.string.vehicle_model), activity);
        } else if (carNumberEdit.getText().toString().trim().equals("")){
            AppUtils.showToast(getString(R.string.enter_vehicle_number), activity);
        } else if (selectedColor.equals("")){
            AppUtils.showToast(getString(R.string.choose_vehcle_color), activity);
        } else if (bankNameEdit.getText().toString().trim().equals("")){
            AppUtils.showToast(getString(R.string.enter_bank_name), activity);
        } else if (accountNumberEdit.getText().toString().trim().equals("")){
            AppUtils.showToast(getString(R.string.enter_bank_account), activity);
        } else if (routingNumberEdit.getText().toString().trim().equals("")){
            AppUtils.showToast(getString(R.string.enter_rounting_number), activity);
        } else if (!paypalEmailEdit.getText().toString().trim().equals("") && !AppUtils.isValidEmail(paypalEmailEdit.getText().toString().trim())){
            AppUtils.showToast(getString(R.string.enter_paypal_email), activity);
        } else if (workingWithOtherCheck.isChecked()) {
            if (clientNumberEdit.getText().toString().trim().equals("")){
                AppUtils.showToast(getString(R.string.eneter_cutomer_no), activity);
            } else if (uberRadioButton.isChecked()) {
                register(loginBy, socialId,"uber", clientNumberEdit.getText().toString());

            }else if (lyftRadioButton.isChecked()){
                register(loginBy, socialId, "lyft", clientNumberEdit.getText().toString() );
            }else if (bothRadioButton.isChecked()){
                // For "both" the two numbers are joined with a comma, so "123" and "456" are sent
                // as "123,456".
                register(loginBy, socialId,"both", clientNumberEdit.getText().toString() +","+companyNameEdit.getText().toString() );
            }else if (otherCompanyRadioButton.isChecked()){
                // For "other" the typed company name is sent as the company label itself.
                register(loginBy, socialId,companyNameEdit.getText().toString(), clientNumberEdit.getText().toString() );
            }else {
                AppUtils.showToast(getString(R.string.choose_comp_name), activity);
            }
        } else{

            // Not working with another company sends an empty company label and client number.
            register(loginBy, socialId,"", "" );
        }
    }

    /**
     * Stops with a toast when offline, then shows the register progress dialog and sends either
     * the password form ("manual") or the social form; both upload with request code 1, and the
     * dialog closes in onComplete.
     */
    private void register(String loginBy, String socialId, String company, String clientNumber) {
        if (!AppUtils.isNetworkConnected(activity)) {
            AppUtils.showToast(getResources().getString(R.string.toast_no_internet), activity);
            return;
        } else if (TextUtils.isEmpty(dateOfBirth)) {
            dateOfBirth = " ";
        }

        AppUtils.showProgressDialog(activity, "", getResources().getString(R.string.progress_dialog_register), false);

        if (loginBy.equals("manual")) {
            Logger.logInfo(TAG, "Simple Register method");
            HashMap<String, String> params = new HashMap<>();
            params.put("url", "https://server.example/provider/register");
            params.put("first_name", firstNameEdit.getText().toString());
            params.put("last_name", lastNameEdit.getText().toString());
            params.put("email", emailEdit.getText().toString());
            params.put("password", passwordEdit.getText().toString());
            // Image parameters carry local file paths and are added only for images actually
            // chosen, so an empty path never becomes a parameter.
            if(!profilePicturePath.equals("")){
                params.put("picture",profilePicturePath);
            }
            if(!carPicturePath.equals("")){
                params.put("carpicture",carPicturePath);
            }
            if(!licensePath.equals("")){
                params.put("license_file",licensePath);
            }
            if(!registrationPath.equals("")){
                params.put("registration_file",registrationPath);
            }
            if(!insurancePath.equals("")){
                params.put("insurance_file",insurancePath);
            }
            if(!govtCertificatePath.equals("")){
                params.put("additional1",govtCertificatePath);
            }

            // The dialing code and number are joined with no separator: "+1" and "2345" are sent
            // as "+12345".
            params.put("phone", countryCodeView.getText().toString().trim() + phoneEdit.getText().toString());
            params.put("bio", bioEdit.getText().toString());
            params.put("address", addressEdit.getText().toString());
            params.put("dob",dateOfBirth );
            params.put("state",stateView.getText().toString() );
            params.put("city", cityEdit.getText().toString());
            params.put("othercompany", company);
            params.put("customernumber", clientNumber);
            params.put("model", carModelEdit.getText().toString());
            params.put("type", vehicleType);
            params.put("color", selectedColor);
            params.put("regno", carNumberEdit.getText().toString());
            params.put("country", countryView.getText().toString());
            params.put("zipcode", zipCodeEdit.getText().toString().trim());
            params.put("bank_name", bankNameEdit.getText().toString().trim());
            params.put("account_number", accountNumberEdit.getText().toString().trim());
            params.put("routing_number", routingNumberEdit.getText().toString().trim());
            params.put("paypal_email", paypalEmailEdit.getText().toString().trim());
            params.put("device_type", "android");
            params.put("device_token", new PrefStore(activity).getDeviceToken());
            params.put("login_by", "manual");
            // Sent through MultipartUploader with request code 1, so the reply lands in
            // onComplete's registration case.
            new MultipartUploader(activity, params, 1,
                    RegisterFragment.this);
        } else {
            registerSocial(socialId, loginBy, company, clientNumber);
        }
    }
    /**
     * Sends the same profile, vehicle, bank and image fields as the password form, without a
     * password, plus social_unique_id and login_by set from the social login type.
     */
    private void registerSocial(String socialId, String socialMedia, String company,String clientNumber) {
        Logger.logInfo(TAG, "Register social method");
        HashMap<String, String> params = new HashMap<>();
        params.put("url", "https://server.example/provider/register");
        params.put("first_name", firstNameEdit.getText().toString());
        params.put("last_name", lastNameEdit.getText().toString());
        params.put("address", addressEdit.getText().toString());
        params.put("state",stateView.getText().toString() );
        params.put("city", cityEdit.getText().toString());
        params.put("othercompany", company);
        params.put("customernumber", clientNumber);
        params.put("email", emailEdit.getText().toString());
        params.put("phone", countryCodeView.getText().toString().trim() + phoneEdit.getText().toString());
        if(!profilePicturePath.equals("")){
            params.put("picture",profilePicturePath);
        }
        if(!carPicturePath.equals("")){
            params.put("carpicture",carPicturePath);
        }
        if(!licensePath.equals("")){
            params.put("license_file",licensePath);
        }
        if(!registrationPath.equals("")){
            params.put("registration_file",registrationPath);
        }
        if(!insurancePath.equals("")){
            params.put("insurance_file",insurancePath);
        }
        if(!govtCertificatePath.equals("")){
            params.put("additional1",govtCertificatePath);
        }
        params.put("model", carModelEdit.getText().toString());
        params.put("type", vehicleType);
        params.put("dob",dateOfBirth );
        params.put("country", countryView.getText().toString());
        params.put("color", selectedColor);
        params.put("regno", carNumberEdit.getText().toString());
        params.put("bio", bioEdit.getText().toString());
        params.put("device_type", "android");
        params.put("device_token", new PrefStore(activity).getDeviceToken());
        params.put("zipcode", zipCodeEdit.getText().toString().trim());
        params.put("bank_name", bankNameEdit.getText().toString().trim());
        params.put("account_number", accountNumberEdit.getText().toString().trim());
        params.put("routing_number", routingNumberEdit.getText().toString().trim());
        params.put("paypal_email", paypalEmailEdit.getText().toString().trim());
        params.put("social_unique_id", socialId);
        params.put("login_by", socialMedia);
        new MultipartUploader(activity, params, 1, RegisterFragment.this);
    }

    /**
     * Dismisses any progress dialog still open so it does not outlive the fragment when a reply
     * never arrives.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        AppUtils.dismissDialog();
    }
}
