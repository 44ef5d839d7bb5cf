/*
 * Shows and saves the app-wide defaults held as static fields of SCUBALogGlobals. onCreate copies
 * each global into its widget. Radio-group changes write their global at once and relabel the
 * pressure and weight units, while every other field is copied back only when Save is pressed. A
 * changed first dive number or initial CDT makes the dive utilities renumber the dives before the
 * remaining values are stored, and Cancel just finishes, keeping radio choices already applied.
 */
package cc.lorrero.scubalog;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.Toast;

public class SCUBALogPreferences extends Activity implements RadioGroup.OnCheckedChangeListener {

	private SCUBALogUtilities		utility;
	private SCUBALogDiveUtilities	diveUtility;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(SCUBALogGlobals.globalTheme);
		setContentView(R.layout.preferences);
		utility = new SCUBALogUtilities(this, null);
		diveUtility = new SCUBALogDiveUtilities(this, utility, getIntent());
		// -1 marks first use: the welcome alert shows once, the marker becomes 0, and each later
		// Save increments it.
		if (SCUBALogGlobals.defaultsSet == -1) {
			utility
					.generalAlert("Welcome to SCUBA Log! As this is your first use of " + "SCUBALog, you have been redirected to the \"Settings\" "
							+ "screen, where you can provide default values for new dives. "
							+ "You can change these settings at any time, from the main screen menu option.");
			SCUBALogGlobals.defaultsSet = 0;
		}
		((RadioGroup) findViewById(R.id.measure_in_group)).setOnCheckedChangeListener(this);
		((RadioGroup) findViewById(R.id.date_format_group)).setOnCheckedChangeListener(this);
		((RadioGroup) findViewById(R.id.lat_long_format_group)).setOnCheckedChangeListener(this);
		// Unit labels are set from the stored measure before the fields are filled, so they match
		// from the start.
		setPreferencesMeasures();
		utility.setTextField(R.id.first_dive_number, String.valueOf(SCUBALogGlobals.firstDiveNumber));
		// initialCDT is held in minutes and split into days, hours and minutes; for example 1565
		// gives 1 day (1565/1440), 2 hours ((1565%1440)/60 = 125/60) and 5 minutes (1565%60).
		utility.setTextField(R.id.initial_CDT_days, String.valueOf(SCUBALogGlobals.initialCDT / 1440));
		utility.setTextField(R.id.initial_CDT_hours, String.valueOf((SCUBALogGlobals.initialCDT % 1440) / 60));
		utility.setTextField(R.id.initial_CDT_minutes, String.valueOf(SCUBALogGlobals.initialCDT % 60));

		((CheckBox) findViewById(R.id.use_gps)).setChecked(SCUBALogGlobals.useGPS);

		utility.setRadioButton(new int[] { R.id.measure_in_imperial, R.id.measure_in_metric }, SCUBALogGlobals.defaultMeasure);
		utility.setRadioButton(new int[] { R.id.date_format_international, R.id.date_format_us }, SCUBALogGlobals.dateFormat);
		utility.setRadioButton(new int[] { R.id.lat_long_format_DDD_MM_mmm, R.id.lat_long_format_DDD_MM_SS, R.id.lat_long_format_DDD_ddd },
				SCUBALogGlobals.latLongFormat);

		utility.setTextField(R.id.default_dive_shop, SCUBALogGlobals.defaultDiveShop);
		utility.setTextField(R.id.default_boat_shore, SCUBALogGlobals.defaultBoatShore);
		utility.setTextField(R.id.default_computer, SCUBALogGlobals.defaultComputer);
		((CheckBox) findViewById(R.id.show_pgs)).setChecked(SCUBALogGlobals.alwaysShowPGFields);

		utility.setTextField(R.id.default_tank, SCUBALogGlobals.defaultTank);
		utility.setTextField(R.id.default_gas, SCUBALogGlobals.defaultGas);
		utility.setTextField(R.id.default_start_pressure, SCUBALogGlobals.defaultStartPressure);
		((CheckBox) findViewById(R.id.show_sac_rate)).setChecked(SCUBALogGlobals.alwaysShowSACRate);
		((CheckBox) findViewById(R.id.show_eanx)).setChecked(SCUBALogGlobals.alwaysShowEANxFields);

		utility.setTextField(R.id.default_thermal, SCUBALogGlobals.defaultThermal);
		utility.setTextField(R.id.default_weight, SCUBALogGlobals.defaultWeight);

		((CheckBox) findViewById(R.id.backup_to_sd_card)).setChecked(SCUBALogGlobals.backupToSDCard);
		((CheckBox) findViewById(R.id.backup_to_dropbox)).setChecked(SCUBALogGlobals.backupToDropbox);
		((CheckBox) findViewById(R.id.make_contact_from_buddy)).setChecked(SCUBALogGlobals.makeContactFromBuddy);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public void myClickHandler(View view) {
		switch (view.getId()) {
			case R.id.save_preferences:
				SCUBALogUtilities.initializeStaticUtilities(this);
				boolean needToRenumberDives = false;
				int newFirstDiveNumber;
				int newInitialCDT;
				try {
					// A blank or non-numeric entry shows a toast and breaks out of the switch, so
					// nothing at all is saved and the screen stays open for correction.
					newFirstDiveNumber = Integer.parseInt(utility.getTextField(R.id.first_dive_number));
					if (newFirstDiveNumber != SCUBALogGlobals.firstDiveNumber) {
						needToRenumberDives = true;
					}
				}
				catch (Exception e) {
					Toast.makeText(this, "Invalid first dive number.", Toast.LENGTH_LONG).show();
					break;
				}
				try {
					// Rebuilds the minute total from the three fields; 1, 2 and 5 give 1440 + 120
					// + 5 = 1565. Any field that fails to parse aborts the whole save like the
					// dive number does.
					newInitialCDT = (Integer.parseInt(utility.getTextField(R.id.initial_CDT_days)) * 60 * 24)
							+ (Integer.parseInt(utility.getTextField(R.id.initial_CDT_hours)) * 60)
							+ Integer.parseInt(utility.getTextField(R.id.initial_CDT_minutes));
					if (newInitialCDT != SCUBALogGlobals.initialCDT) {
						needToRenumberDives = true;
					}
				}
				catch (Exception e) {
					Toast.makeText(this, "Invalid initial CDT.", Toast.LENGTH_LONG).show();
					break;
				}
				// Both globals are written together and only when either differs, so
				// renumberTheDives sees the new values; when neither changed the globals already
				// hold the parsed numbers.
				if (needToRenumberDives) {
					SCUBALogGlobals.firstDiveNumber = newFirstDiveNumber;
					SCUBALogGlobals.initialCDT = newInitialCDT;
					diveUtility.renumberTheDives();
				}

				// The remaining settings are copied unconditionally, text fields stored as the
				// entered strings.
				SCUBALogGlobals.useGPS = ((CheckBox) findViewById(R.id.use_gps)).isChecked();

				SCUBALogGlobals.defaultDiveShop = utility.getTextField(R.id.default_dive_shop);
				SCUBALogGlobals.defaultBoatShore = utility.getTextField(R.id.default_boat_shore);
				SCUBALogGlobals.defaultComputer = utility.getTextField(R.id.default_computer);
				SCUBALogGlobals.alwaysShowPGFields = ((CheckBox) findViewById(R.id.show_pgs)).isChecked();

				SCUBALogGlobals.defaultTank = utility.getTextField(R.id.default_tank);
				SCUBALogGlobals.defaultGas = utility.getTextField(R.id.default_gas);
				SCUBALogGlobals.alwaysShowEANxFields = ((CheckBox) findViewById(R.id.show_eanx)).isChecked();
				SCUBALogGlobals.defaultStartPressure = utility.getTextField(R.id.default_start_pressure);
				SCUBALogGlobals.alwaysShowSACRate = ((CheckBox) findViewById(R.id.show_sac_rate)).isChecked();

				SCUBALogGlobals.defaultThermal = utility.getTextField(R.id.default_thermal);
				SCUBALogGlobals.defaultWeight = utility.getTextField(R.id.default_weight);

				SCUBALogGlobals.backupToSDCard = ((CheckBox) findViewById(R.id.backup_to_sd_card)).isChecked();
				SCUBALogGlobals.backupToDropbox = ((CheckBox) findViewById(R.id.backup_to_dropbox)).isChecked();
				SCUBALogGlobals.makeContactFromBuddy = ((CheckBox) findViewById(R.id.make_contact_from_buddy)).isChecked();

				// From the first-use value 0 this becomes 1 on the first save.
				SCUBALogGlobals.defaultsSet++;
				finish();
				break;
			case R.id.cancel_preferences:
				finish();
				break;
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
		// Button ids from all three groups share this one switch, so the radioGroup argument is
		// not consulted; each id writes its own constant as soon as it is checked, not on Save.
		switch (checkedId) {
			case R.id.measure_in_imperial:
				SCUBALogGlobals.defaultMeasure = SCUBALogGlobals.MEASURE_IMPERIAL;
				break;
			case R.id.measure_in_metric:
				SCUBALogGlobals.defaultMeasure = SCUBALogGlobals.MEASURE_METRIC;
				break;
			case R.id.date_format_international:
				SCUBALogGlobals.dateFormat = SCUBALogGlobals.DATE_FORMAT_INTERNATIONAL;
				break;
			case R.id.date_format_us:
				SCUBALogGlobals.dateFormat = SCUBALogGlobals.DATE_FORMAT_US;
				break;
			case R.id.lat_long_format_DDD_MM_mmm:
				SCUBALogGlobals.latLongFormat = SCUBALogGlobals.LATLONG_FORMAT_DDD_MM_mmm;
				break;
			case R.id.lat_long_format_DDD_MM_SS:
				SCUBALogGlobals.latLongFormat = SCUBALogGlobals.LATLONG_FORMAT_DDD_MM_SS;
				break;
			case R.id.lat_long_format_DDD_ddd:
				SCUBALogGlobals.latLongFormat = SCUBALogGlobals.LATLONG_FORMAT_DDD_ddd;
				break;
		}
		// Relabels units after any group change; only a measure change alters the result.
		setPreferencesMeasures();
	}

	/**
	 * Switches the pressure label between psi and bar and the weight label between lb and kg
	 * according to defaultMeasure.
	 */
	private void setPreferencesMeasures() {
		utility.setOneMeasure(SCUBALogGlobals.defaultMeasure, R.id.default_start_pressure_label, "psi", "bar");
		utility.setOneMeasure(SCUBALogGlobals.defaultMeasure, R.id.default_weight_label, "lb", "kg");
	}

}
