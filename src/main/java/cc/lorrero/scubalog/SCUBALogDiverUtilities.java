/*
 * Helper shared by the diver display and edit screens. It fills the screen's diver fields from
 * shared preferences, rebuilds the certification list from the database, and builds the diver web
 * page for email on a background thread. loadCertifications recounts
 * SCUBALogGlobals.numberOfCertifications on every call; the edit screen's add row id and the web
 * page builder both read that count. setInitialValues always ends by reloading the certifications.
 */
package cc.lorrero.scubalog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class SCUBALogDiverUtilities {

	private Activity theActivity;

	private SCUBALogUtilities utility;

	public SCUBALogDiverUtilities(Activity theActivity, SCUBALogUtilities theUtility) {
		this.theActivity = theActivity;
		utility = theUtility;
	}

	public void setInitialValues() {

		/* Grab access to the shared preferences */
		SharedPreferences diversDetails = theActivity.getSharedPreferences(SCUBALogGlobals.DIVER_DETAILS_PREFS, Context.MODE_PRIVATE);

		// A key that was never saved yields null.
		utility.setTextField(R.id.diver_name, diversDetails.getString("diver_name", null));
		utility.setTextField(R.id.contact_name, diversDetails.getString("contact_name", null));
		utility.setTextField(R.id.doctor_name, diversDetails.getString("doctor_name", null));
		utility.setTextField(R.id.dan_des_number, diversDetails.getString("dan_des_number", null));
		utility.setTextField(R.id.date_of_birth, diversDetails.getString("date_of_birth", null));
		utility.setTextField(R.id.blood_type, diversDetails.getString("blood_type", null));
		utility.setTextField(R.id.medications, diversDetails.getString("medications", null));
		utility.setTextField(R.id.allergies, diversDetails.getString("allergies", null));

		loadCertifications();
	}

	/**
	 * Opens its own adapter, separate from the caller's, and closes it before returning.
	 */
	public void loadCertifications() {
		Cursor certificationsCursor;
		SCUBALogDBAdapter diveDB;

		/* Get access to the database */
		diveDB = new SCUBALogDBAdapter(theActivity);
		diveDB.open();

		/* Reset the current number of certifications */
		SCUBALogGlobals.numberOfCertifications = 0;

		/* Create and populate the certifications */
		LinearLayout certificationsList = (LinearLayout)theActivity.findViewById(R.id.certification_list);
		// Clearing first keeps repeated calls from duplicating rows, but it discards the old views
		// and their listeners.
		certificationsList.removeAllViews();
		LayoutInflater inflater = (LayoutInflater)theActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		/* Fetch the list of certifications and populate each line */
		certificationsCursor = diveDB.fetchAllCertifications();
		if (certificationsCursor != null) {
			/* Keep the cursor response memory out of our local memory space */
			theActivity.startManagingCursor(certificationsCursor);

			if (certificationsCursor.moveToFirst()) {
				do {
					// The count goes up once per cursor row, so after the loop it equals the
					// number of certifications read.
					SCUBALogGlobals.numberOfCertifications++;
					LinearLayout certificationLine = (LinearLayout)inflater.inflate(R.layout.certification_row, null);
					((TextView)certificationLine.findViewById(R.id.certification_line_date)).setText(SCUBALogUtilities.formatDate(theActivity,
							certificationsCursor.getLong(certificationsCursor.getColumnIndex("certification_date"))));
					((TextView)certificationLine.findViewById(R.id.certification_line_level)).setText(
							certificationsCursor.getString(certificationsCursor.getColumnIndex("certification")));
					// The click and context menu handlers read this id back as the database
					// certification number.
					certificationLine.setId(certificationsCursor.getInt(certificationsCursor.getColumnIndex("certification_number")));
					certificationsList.addView(certificationLine);
				} while (certificationsCursor.moveToNext());
			}
		}
		// Management stops before the cursor is closed, so the activity does not later act on a
		// cursor that is already closed.
		theActivity.stopManagingCursor(certificationsCursor);
		certificationsCursor.close();
		certificationsCursor = null;

		/* Close up the database. We're done with it */
		diveDB.close();

		/* In edit mode, append a line for adding a new certification */
		if (theActivity instanceof SCUBALogDiverEdit) {
			// The add row has no date text and takes the id one past the count, which
			// SCUBALogDiverEdit.onClick checks for.
			LinearLayout certificationLine = (LinearLayout)inflater.inflate(R.layout.certification_row, null);
			((TextView)certificationLine.findViewById(R.id.certification_line_level)).setText("Add certification");
			certificationLine.setId(SCUBALogGlobals.numberOfCertifications + 1);
			certificationsList.addView(certificationLine);
		}
	}

	public void sendDiver(SCUBALogDBAdapter diveDB) {

		// Runs on the caller's adapter, which the display screen keeps open from onCreate until
		// onDestroy.
		new MakeDiverWebPages().execute(diveDB);

	}

	// TODO Enable Upload Diver
	public void uploadDiver() {
	}

	private class MakeDiverWebPages extends AsyncTask<SCUBALogDBAdapter, Void, String> {

		/**
		 * Created along with the task in sendDiver, on the UI thread, and shown in onPreExecute.
		 */
		private ProgressDialog dialog = new ProgressDialog(theActivity);

		/**
		 * Filled by createDiverWebPage in the background and read in onPostExecute, which
		 * AsyncTask runs only after doInBackground returns.
		 */
		private ArrayList<Uri> emailAttachments = new ArrayList<Uri>();

		@Override
		protected void onPreExecute() {

			dialog.setMessage("Creating web pages for email ...");
			dialog.show();
		}

		@Override
		protected String doInBackground(SCUBALogDBAdapter... diveDB) {

			// A null name means the page could not be built; onPostExecute then shows a toast
			// instead of sending.
			String diverName = SCUBALogWebPage.createDiverWebPage(
					diveDB[0],
					theActivity,
					utility,
					SCUBALogGlobals.numberOfCertifications,
					emailAttachments);

			return diverName;
		}

		@Override
		protected void onPostExecute(String diverName) {
			dialog.cancel();
			if (diverName == null) {
				utility.makeToast("Could not create web page for diver", Toast.LENGTH_LONG);
			} else {
				// Runs on the UI thread after the background work has finished.
				utility.sendWebPages(emailAttachments,"Diver details for " + diverName, SCUBALogGlobals.ACTIVITY_DIVER_SEND_WEB_PAGE);
			}
		}
	}
}
