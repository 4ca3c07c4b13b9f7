/*
 * Abstract base activity for the app's screens. onCreate installs a custom action bar whose
 * buttons and title send clicks to the subclass's onClick, keeps the screen on until onDestroy,
 * and applies the language code stored in PrefStore, with "en" as the default. Fragments are
 * swapped into R.id.content_frame through replaceFragment. Activity results go to one fragment,
 * chosen by the id or tag stored before the launch. scheduleLocationUpdates sets a repeating alarm
 * that starts LocationUpdateService, and openMainActivity replaces this screen with MainActivity.
 */
package com.zendevan.drivrrpartner.activity;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendevan.drivrrpartner.locationupdate.LocationUpdateService;
import com.zendevan.drivrrpartner.network.UploadCallback;
import com.zendevan.drivrrpartner.prefs.PrefStore;
import com.dravivo.driver.MainActivity;
import com.taxiecaudor.driver.R;

import java.util.Calendar;
import java.util.Locale;

@SuppressLint("NewApi")
public abstract class BaseActivity extends AppCompatActivity implements
View.OnClickListener, UploadCallback {

	/**
	 * The action bar and the custom-view widgets below are assigned in onCreate and are null
	 * before it runs; subclasses read them directly.
	 */
	public ActionBar actionBar;

	public ImageView notificationButton, menuButton;

	public ImageView groupImage, filterHistoryButton;

	public TextView titleView,groupNameView;

	public String  groupName;

	public LinearLayout groupTitleLayout, titleLayout;

	public LinearLayout topLayout;

	public RelativeLayout mainLayout;

	/**
	 * Built twice in onCreate and ends up bound to the application context.
	 */
	PrefStore sessionManager;
	
	private Locale locale;
	private String currentLanguage;

	/**
	 * Id of the fragment that should receive activity results; onActivityResult looks it up first
	 * when it is above zero. The setters shown here reset it to 0.
	 */
	private int currentFragmentId = 0;
	/**
	 * Tag of the fragment that should receive activity results; when it is null or empty and no id
	 * is set, results are dropped.
	 */
	public String currentFragmentTag = null;

	/**
	 * Replaces whatever is in R.id.content_frame. When toBackStack is true the transaction is
	 * recorded under tag, so Back restores the previous fragment. commitAllowingStateLoss lets
	 * this run after the state has been saved, but the change can then be lost if the activity is
	 * recreated.
	 */
	public void replaceFragment(final Fragment fragment,
			final boolean toBackStack, final String tag,
			final boolean addToContainer) {
		FragmentTransaction transaction = getFragmentManager()
				.beginTransaction();
		if (toBackStack) {
			transaction.addToBackStack(tag);
		}
		transaction.replace(R.id.content_frame, fragment, tag);
		transaction.commitAllowingStateLoss();
	}

	/**
	 * Records the tag before launching so onActivityResult can pass the result to that fragment.
	 * Clearing the id makes the tag the lookup key.
	 */
	public void startActivityForResultWithTag(Intent data, int requestCode,
			String tag) {
		currentFragmentTag = tag;
		currentFragmentId = 0;
		super.startActivityForResult(data, requestCode);
	}
	
	/**
	 * An empty code returns early and leaves the locale unchanged; a null code throws
	 * NullPointerException. For "en", the default locale and the base context's resources switch
	 * to English, which affects resources loaded afterwards.
	 */
	public void setLanguage(String language){
		
		if(language.equalsIgnoreCase("")) return;
		locale = new Locale(language);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config,
        		getBaseContext().getResources().getDisplayMetrics());
        
	}

	/**
	 * Empty default for UploadCallback; subclasses override it to receive responses.
	 */
	@Override
	public void onComplete(String response, int serviceNumber) {
		
	}

	/**
	 * Has the same routing effect as startActivityForResultWithTag, for launches made elsewhere.
	 */
	public void setFragmentTag(String fragmentTag) {
		currentFragmentId = 0;
		currentFragmentTag = fragmentTag;
	}

	/**
	 * Works only after onCreate has found titleView.
	 */
	public void setActionBarTitle(String titleName) {
		titleView.setText(titleName);
	}

	/**
	 * Cancels any alarm for an equal PendingIntent (same service, request code 0), then sets one
	 * that fires now and every 20 * 1000 = 20,000 ms. Repeated calls therefore replace the alarm
	 * rather than stack alarms. RTC_WAKEUP wakes the device to deliver it.
	 */
	public void scheduleLocationUpdates() {

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());

		Intent alarmIntent = new Intent(this, LocationUpdateService.class);

		PendingIntent pending = PendingIntent.getService(this, 0, alarmIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		alarmManager.cancel(pending);
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
				calendar.getTimeInMillis(), 20 * 1000, pending);
	}

	/**
	 * Calling finish after startActivity removes this activity from the back stack, so Back from
	 * MainActivity does not return here.
	 */
	protected void openMainActivity() {
		startActivity(new Intent(BaseActivity.this, MainActivity.class));
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		finish();
	}

	/**
	 * An id above zero wins; otherwise the stored tag is used. Only the matched fragment receives
	 * the result; with no match the result is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		Fragment fragment = null;
		if (currentFragmentId > 0) {
			fragment = getFragmentManager().findFragmentById(currentFragmentId);
		} else if (currentFragmentTag != null
				&& !currentFragmentTag.equalsIgnoreCase("")) {
			fragment = getFragmentManager().findFragmentByTag(
					currentFragmentTag);
		}

		if (fragment != null) {
			fragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// super.onCreate must run first so that getSupportActionBar returns the bar. If the theme
		// has no action bar, it returns null and the next line throws.
		super.onCreate(savedInstanceState);
		actionBar = getSupportActionBar();
		actionBar.setElevation(0);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Inflating with the action bar's themed context gives the custom view the bar's styling.
		final LayoutInflater inflater = (LayoutInflater) actionBar.getThemedContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View customView = inflater.inflate(R.layout.custom_action_bar,
				null);
		// Sets the entry animation for every subclass.
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

		notificationButton = (ImageView) customView
				.findViewById(R.id.btnActionNotification);
		
		groupNameView = (TextView)customView.findViewById(R.id.actionBarGroupName_TV);
		
		notificationButton.setColorFilter(Color.WHITE);
		// Every clickable widget here uses this activity as its listener, so the subclass's
		// onClick must tell them apart by view.
		notificationButton.setOnClickListener(this);

		groupImage = (ImageView) customView
				.findViewById(R.id.actionBarGroupImg_IMGV);
		filterHistoryButton = (ImageView) customView
				.findViewById(R.id.actionBar_filter_history);
		groupTitleLayout = (LinearLayout) customView
				.findViewById(R.id.actionbarGroup_Title_LL);
		titleLayout = (LinearLayout) customView
				.findViewById(R.id.actionBar_Title_LL);
		titleView = (TextView) customView.findViewById(R.id.tvTitle);
		topLayout = (LinearLayout) customView.findViewById(R.id.llTop);
		mainLayout = (RelativeLayout) customView.findViewById(R.id.relMain);
		
		filterHistoryButton.setColorFilter(Color.WHITE);

		titleView.setOnClickListener(this);
		filterHistoryButton.setOnClickListener(this);
		groupTitleLayout.setOnClickListener(this);

		menuButton = (ImageView) customView.findViewById(R.id.btnActionMenu);
		menuButton.setColorFilter(Color.WHITE);
		menuButton.setOnClickListener(this);

		sessionManager = new PrefStore(this);
		

		try {
				
				// Shows only the custom view, hiding the home icon and the default title.
				actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
						ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME
	                    | ActionBar.DISPLAY_SHOW_TITLE);
				actionBar.setCustomView(customView, new ActionBar.LayoutParams(
				        ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
			// Under the support library the custom view's parent is a Toolbar; zeroing its insets
			// lets the custom view span the full width. Any exception in this block is printed and
			// ignored, and the screen carries on.
			final Toolbar parent = (Toolbar) actionBar.getCustomView().getParent();
			parent.setContentInsetsAbsolute(0, 0);

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Recreated with the application context before the stored language is read.
		sessionManager = new PrefStore(getApplicationContext());
		currentLanguage = sessionManager.getLanguageCode();
		// A missing code falls back to English.
		if (currentLanguage == null)
			currentLanguage = "en";
		setLanguage(currentLanguage);
	}

	@Override
	protected void onDestroy() {
		// Undoes the keep-screen-on flag set in onCreate.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onDestroy();
	}

	/**
	 * Plain launch that records no tag, so the result goes to whichever fragment id or tag was
	 * stored last.
	 */
	@Override
	@Deprecated
	public void startActivityForResult(final Intent data, final int requestCode) {
		super.startActivityForResult(data, requestCode);
	}

	/**
	 * Like {@link #startActivityForResult(Intent, int)}, but allowing you to
	 * send additional options for how the Activity should be started. See
	 * {@link android.content.Context#startActivity(Intent, Bundle)
	 * Context.startActivity(Intent, Bundle)} for more details.
	 * 
	 * @param intent
	 *            The intent to start.
	 * @param requestCode
	 *            If >= 0, this code will be returned in onActivityResult() when
	 *            the activity exits.
	 * @param options
	 *            Additional options for how the Activity should be started.
	 *            May be null if there are no options.
	 */
	@Override
	public void startActivityForResult(Intent intent, int requestCode,
			Bundle options) {
		super.startActivityForResult(intent, requestCode, options);
	}

	/**
	 * Plain pass-through to the superclass; like the other overrides it stores no tag.
	 */
	@Override
	@Deprecated
	public void startIntentSenderForResult(IntentSender intent,
			int requestCode, Intent fillInIntent, int flagsMask,
			int flagsValues, int extraFlags) throws IntentSender.SendIntentException {
		super.startIntentSenderForResult(intent, requestCode, fillInIntent,
				flagsMask, flagsValues, extraFlags);
	}

	/**
	 * Like {@link #startActivityForResult(Intent, int)}, but allowing you to
	 * send additional options for how the Activity should be started.
	 * 
	 * @param intent
	 *            The IntentSender to launch.
	 * @param requestCode
	 *            If >= 0, this code will be returned in onActivityResult() when
	 *            the activity exits.
	 * @param fillInIntent
	 *            If non-null, this will be provided as the intent parameter to
	 *            {@link IntentSender#sendIntent}.
	 * @param flagsMask
	 *            Intent flags in the original IntentSender that you would like
	 *            to change.
	 * @param flagsValues
	 *            Desired values for any bits set in
	 *            <var>flagsMask</var>
	 * @param extraFlags
	 *            Always set to 0.
	 * @param options
	 *            Additional options for how the Activity should be started. May
	 *            be null if there are no options.
	 */
	@Override
	@Deprecated
	public void startIntentSenderForResult(IntentSender intent,
			int requestCode, Intent fillInIntent, int flagsMask,
			int flagsValues, int extraFlags, Bundle options)
			throws IntentSender.SendIntentException {
		super.startIntentSenderForResult(intent, requestCode, fillInIntent,
				flagsMask, flagsValues, extraFlags, options);
	}

}
