/*
 * Edit form for the diver details kept in shared preferences, together with the certification
 * list, where each row opens the certification editor and an extra last row adds a new one.
 * onCreate fills the fields through the diver helper, then attaches the row click listeners,
 * long-click actions on the three name fields and the birth date, and a focus listener that
 * reformats the birth date. Save writes every field to preferences and returns RESULT_OK, which
 * tells the display screen to reread its fields. Back asks for confirmation first. The contact
 * picker's result is read in onActivityResult, where the request code chooses which name field to
 * fill.
 */
package cc.lorrero.scubalog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.HapticFeedbackConstants;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class SCUBALogDiverEdit extends Activity implements View.OnFocusChangeListener, View.OnLongClickListener, View.OnClickListener {

	private SCUBALogUtilities utility;

	private SCUBALogDiverUtilities diverUtility;
	
	/**
	 * Passed to showDialog on a birth date long press and matched in onCreateDialog.
	 */
	private static final int DATE_DIALOG_ID  = 0;
	private SCUBALogDBAdapter diveDB;
	
	/** Reformats the date of birth field when it loses focus. */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {

		// Reformatting happens only when focus leaves the field, not when it arrives.
		if (hasFocus == false) {

			switch (v.getId()) {
			case R.id.date_of_birth:
				utility.reformatDate(R.id.date_of_birth);
				break;
			}
		}
		return;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTheme(SCUBALogGlobals.globalTheme);
		
		setContentView(R.layout.diver_edit);

		utility = new SCUBALogUtilities(this, getIntent());

		diverUtility = new SCUBALogDiverUtilities(this,utility);

		diveDB = new SCUBALogDBAdapter(this);
		diveDB.open();

		diverUtility.setInitialValues();

		setClickListeners();

		setFocusChangeListeners();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig); 
	}

	/**
	 * Unlike the display screen, rows get no context menu. The last row is the "Add certification"
	 * entry that loadCertifications appends only for this activity.
	 */
	private void setClickListeners() {
		int i;
		LinearLayout certificationsList = (LinearLayout)this.findViewById(R.id.certification_list);
		int numberOfCertifications = certificationsList.getChildCount();
		for (i = 0; i < numberOfCertifications; i++) {
			LinearLayout certificationLine = (LinearLayout)certificationsList.getChildAt(i);
			certificationLine.setClickable(true);
			certificationLine.setOnClickListener(this);
		}
		findViewById(R.id.diver_name).setOnLongClickListener(this);
		findViewById(R.id.contact_name).setOnLongClickListener(this);
		findViewById(R.id.doctor_name).setOnLongClickListener(this);
		findViewById(R.id.date_of_birth).setOnLongClickListener(this);
	}

	private void setFocusChangeListeners() {
		/* Turn on focus change listeners */
		EditText dateTextField = (EditText)findViewById(R.id.date_of_birth);
		dateTextField.setOnFocusChangeListener(this);
	}

	private void saveDiversDetails() {

		// The keys must match those read in SCUBALogDiverUtilities.setInitialValues.
		SharedPreferences diversDetails = getSharedPreferences(SCUBALogGlobals.DIVER_DETAILS_PREFS, Context.MODE_PRIVATE);
		// commit writes synchronously, so the values are stored before finish runs and before the
		// display screen rereads them in setInitialValues.
		SharedPreferences.Editor preferencesEditor = diversDetails.edit();

		preferencesEditor.putString("diver_name", utility.getTextField(R.id.diver_name));
		preferencesEditor.putString("contact_name", utility.getTextField(R.id.contact_name));
		preferencesEditor.putString("doctor_name", utility.getTextField(R.id.doctor_name));
		preferencesEditor.putString("dan_des_number", utility.getTextField(R.id.dan_des_number));
		preferencesEditor.putString("date_of_birth", utility.getTextField(R.id.date_of_birth));
		preferencesEditor.putString("blood_type", utility.getTextField(R.id.blood_type));
		preferencesEditor.putString("medications", utility.getTextField(R.id.medications));
		preferencesEditor.putString("allergies", utility.getTextField(R.id.allergies));

		// Commit the edits
		preferencesEditor.commit();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		diveDB.close();
		diveDB = null;
	}

	@Override
	public void onPause()
	{
		super.onPause();                        
	}

	@Override
	public void onResume()
	{
		super.onResume();                       
	}

	@Override
	public void onBackPressed() {
		// Only the Yes button calls the real back handling, which leaves the result at its
		// default, RESULT_CANCELED. The No button has a null listener, so it just closes the
		// dialog.
		new AlertDialog.Builder(this)
		.setMessage("You have not saved your edits! Do you really want to back out?")
		.setNegativeButton("No, keep editing", null)
		.setPositiveButton("Yes, abandon edits", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				// The qualified super is needed because inside the anonymous listener a plain
				// super would refer to the listener's own superclass.
				SCUBALogDiverEdit.super.onBackPressed();
			}
		}).create().show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu theMenu)
	{
		MenuInflater theMenuInflater = getMenuInflater(); 
		theMenuInflater.inflate(R.menu.diver_edit_menu, theMenu);
		return true;
	}

	/* Handles item selections */ 
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean returnValue = true;

		switch (item.getItemId())
		{
		case R.id.DiverHelpItem:
			utility.showHelp(SCUBALogHelp.HELP_DIVER);
			break;

		default:
			returnValue = super.onOptionsItemSelected(item);
			break;
		}
		return returnValue;
	}

	public void onClick(View v) {
		Intent nextIntent;
		nextIntent = new Intent();
		nextIntent.setClassName("cc.lorrero.scubalog", "cc.lorrero.scubalog.SCUBALogCertEdit");
		// loadCertifications gives the add row the id numberOfCertifications + 1. For example,
		// with 3 stored certifications the add row has id 4. This check therefore relies on no
		// stored certification having that number.
		int certificationNumber = v.getId();
		// The last line is the "Add certification" entry
		if (certificationNumber == (SCUBALogGlobals.numberOfCertifications + 1)) {
			nextIntent.putExtra("cc.lorrero.scubalog.db_certification_number", 0);
			startActivityForResult(nextIntent, SCUBALogGlobals.ACTIVITY_CERTIFICATION_ADD);
		} else {
			nextIntent.putExtra("cc.lorrero.scubalog.db_certification_number", certificationNumber);
			startActivityForResult(nextIntent, SCUBALogGlobals.ACTIVITY_CERTIFICATION_EDIT);
		}
	}

	/* Handles button processing */
	public void myClickHandler(View v) {
		switch (v.getId()) {
		case R.id.diver_save:
			// Haptic feedback is given only for save, not for cancel.
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			saveDiversDetails();
			this.setResult(Activity.RESULT_OK);
			finish();
			break;
		case R.id.diver_cancel:
			this.setResult(Activity.RESULT_CANCELED);
			finish();
			break;
		}
	}

	/* Long Click Listeners */
	public boolean onLongClick(View v) {
		// Returning true consumes the long press for the four handled fields; any other view
		// returns false, so normal handling continues.
		boolean returnValue = true;

		switch (v.getId()) {
		case R.id.diver_name:
			utility.selectContact(SCUBALogGlobals.ACTIVITY_SELECT_DIVER_CONTACT);
			break;
		case R.id.contact_name:
			utility.selectContact(SCUBALogGlobals.ACTIVITY_SELECT_CONTACT_CONTACT);
			break;
		case R.id.doctor_name:
			utility.selectContact(SCUBALogGlobals.ACTIVITY_SELECT_DOCTOR_CONTACT);
			break;
		case R.id.date_of_birth:
			showDialog(DATE_DIALOG_ID);
			break;
		default:
			returnValue = false;
		break;
		}

		return returnValue;
	}

	private DatePickerDialog.OnDateSetListener dateSetListener =
		new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int month, int day) {

			// DatePicker and GregorianCalendar both count months from 0, so the month passes
			// straight through.
			utility.setDateField(R.id.date_of_birth, new GregorianCalendar(year, month, day).getTime());
		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {

		case DATE_DIALOG_ID:

			// The picker opens on today's date, not the field's current value. Android caches a
			// dialog created through showDialog, so this date is fixed when the dialog is first
			// built.
			Calendar c = new GregorianCalendar();
			c.setTime(new Date());

			return new DatePickerDialog(this, dateSetListener, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		}
		return null;
	}

	/* Handles item selections */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
		super.onActivityResult(requestCode, resultCode, returnedIntent);
		String name;
		Uri uri;
		Cursor c;

		switch (requestCode) {

		case SCUBALogGlobals.ACTIVITY_SELECT_DIVER_CONTACT:    // Diver contact
		case SCUBALogGlobals.ACTIVITY_SELECT_CONTACT_CONTACT:    // Emergency contact
		case SCUBALogGlobals.ACTIVITY_SELECT_DOCTOR_CONTACT:    // Doctor contact
			if (resultCode == Activity.RESULT_OK) {
				uri = returnedIntent.getData();
				name = null;
				// Only the first row of the picked contact is read. If the cursor is empty, no
				// field changes.
				c = managedQuery(uri, null, null, null, null);
				if (c.moveToFirst()) {
					name = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
					if (requestCode == SCUBALogGlobals.ACTIVITY_SELECT_DIVER_CONTACT) {
						utility.setTextField(R.id.diver_name, name);
					} else if (requestCode == SCUBALogGlobals.ACTIVITY_SELECT_CONTACT_CONTACT) {
						utility.setTextField(R.id.contact_name, name);
					} else if (requestCode == SCUBALogGlobals.ACTIVITY_SELECT_DOCTOR_CONTACT) {
						utility.setTextField(R.id.doctor_name, name);
					}
				}
			}
			break;

		case SCUBALogGlobals.ACTIVITY_CERTIFICATION_ADD:    // Add certification
		case SCUBALogGlobals.ACTIVITY_CERTIFICATION_EDIT:    // Edit certification
			// The rows are reloaded whatever the result code, then the listeners are attached
			// again to the new row views.
			diverUtility.loadCertifications();
			setClickListeners();
			break;
		}
	}
}
