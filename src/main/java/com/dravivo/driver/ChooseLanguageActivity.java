/*
 * Lets the driver pick English, Arabic or Spanish with radio buttons. The stored language code
 * decides which button starts checked. Each change is written at once to PrefStore and to
 * AppConstants.Defaults.defaultLanguage, so the save button only moves on to the map screen.
 */
package com.dravivo.driver;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.zendevan.drivrrpartner.activity.BaseActivity;
import com.zendevan.drivrrpartner.prefs.AppConstants;
import com.zendevan.drivrrpartner.prefs.PrefStore;
import com.taxiecaudor.driver.R;

import java.util.Locale;

public class ChooseLanguageActivity extends BaseActivity {

	private RadioButton englishButton;
	private RadioButton arabicButton;
	private RadioButton spanishButton;
	private RadioGroup languageGroup;
	private Button saveButton;
    PrefStore session;

    /**
     * Starts empty and is filled in onCreate from preferences; after that it tracks the checked
     * button.
     */
    private String languageCode = "";
	private Locale myLocale;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_language);

        session = new PrefStore(getApplicationContext());
        englishButton = (RadioButton) findViewById(R.id.english_RB);
		arabicButton = (RadioButton) findViewById(R.id.arabic_RB);
		spanishButton = (RadioButton) findViewById(R.id.spanish_RB);
		saveButton = (Button) findViewById(R.id.save_BTN);
		saveButton.setOnClickListener(this);
		setTitle(getString(R.string.text_drawer_changelanguage));

        // A null stored code falls back to English. A stored code that matches none of the three
        // locale strings leaves every button unchecked.
        languageCode =session.getLanguageCode();
        if (languageCode==null)
        {
            languageCode=getString(R.string.English_locale);
        }

		if (languageCode.equals(getString(R.string.English_locale))) {
			englishButton.setChecked(true);
			arabicButton.setChecked(false);
			spanishButton.setChecked(false);
		} else if (languageCode.equals(getString(R.string.Arabic_locale))) {
			englishButton.setChecked(false);
			arabicButton.setChecked(true);
			spanishButton.setChecked(false);
		}
		else if (languageCode.equals(getString(R.string.Spanish_locale))) {
			englishButton.setChecked(false);
			arabicButton.setChecked(false);
			spanishButton.setChecked(true);
		}
		languageGroup = (RadioGroup) findViewById(R.id.language_RG);
		languageGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The default branch only runs for an unexpected id and treats it as English.
				switch (checkedId) {
				case R.id.english_RB:
					 languageCode = getString(R.string.English_locale);
					break;
				case R.id.arabic_RB:
			    	languageCode = getString(R.string.Arabic_locale);
				
					break;
				case R.id.spanish_RB:
					languageCode = getString(R.string.Spanish_locale);
					break;

				default:
					languageCode = getString(R.string.English_locale);
					break;
				}

                // The choice is saved on every change, not on the save button, so leaving through
                // back still keeps the last choice.
                session.setLanguageCode(languageCode);
                AppConstants.Defaults.defaultLanguage = languageCode;

			}
		});

	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only acts once myLocale holds a locale. That locale is then pushed into the incoming
        // configuration and made the default, so resources resolve in that language.
        if (myLocale != null) {
            newConfig.locale = myLocale;
            Locale.setDefault(myLocale);
            getBaseContext().getResources().updateConfiguration(newConfig, getBaseContext().getResources().getDisplayMetrics());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Opens the map screen and finishes this one; the choice was already stored when the
            // radio button changed.
            case R.id.save_BTN:
                Intent intent = new Intent(ChooseLanguageActivity.this, MapActivity.class);
                startActivity(intent);
                finish();
                break;
            case R.id.btnActionNotification:
                onBackPressed();
                overridePendingTransition(R.anim.slide_in_left,
                        R.anim.slide_out_right);
                break;
        }
    }
}
