/*
 * Writes HTML pages for a dive, a dive site, or the diver's profile with certifications into
 * SCUBALogGlobals.temporaryFilesDir, and can build an index page linking the dive or site pages;
 * as an Activity it also shows a given URL in a WebView. Each create method opens a PrintWriter
 * through openWebPageFile, adds the file's URI to the caller's attachment list, writes a header
 * holding two JavaScript helpers, fills one 500-wide four-column table through the row and cell
 * helpers, writes the footer and closes the file. The dive and site builders return four strings
 * (file name, number label, date or name, site or location), and createIndexPage turns a Vector of
 * these into one linked row each, putting index.html first in the attachments. Images go through
 * SCUBALogUtilities.makeImageData, which also receives the attachment list. Clicking a thumbnail
 * copies its source into a shared full-width image below it, and clicking that image empties it
 * again.
 */
package cc.lorrero.scubalog;

import android.app.Activity;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Vector;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * The page-building methods are static and use no instance state, so they can be called from any
 * Activity; an instance only displays a page.
 */
public class SCUBALogWebPage extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The layout must contain a WebView with the id web_display, since the cast below expects
		// one.
		setContentView(R.layout.web_display);

		// The URL comes from the intent extra under this key, and loadUrl receives whatever
		// getStringExtra returns, so the starting intent must supply it.
		String url = getIntent().getStringExtra("cc.lorrero.scubalog.web_page_url");
		WebView webContentView = (WebView) findViewById(R.id.web_display);
		webContentView.loadUrl(url);

	}

	/**
	 * Returns null when the file cannot be opened; otherwise slot 0 is the bare file name used as
	 * a relative link, slot 1 the dive number label, slot 2 the formatted date and slot 3 the dive
	 * site.
	 */
	public static String[] createDiveWebPage(SCUBALogDiveParcel dive, Activity theActivity, ArrayList<Uri> emailAttachments,
			boolean embedImages) {

		String[] webLinkData = new String[4];

		// The dive number is zero-padded to three digits, so dive 7 gives the prefix "007_";
		// larger numbers are not cut, so dive 1234 gives "1234_".
		String diveWebPageFileName = String.format("%03d_", dive.diveNumber) + theActivity.getString(R.string.dive_webpage_file_name);
		String diveWebPageFullFileName = SCUBALogGlobals.temporaryFilesDir + "/" + diveWebPageFileName;
		// Only the name, not the full path, goes into the link data, so the index page links to
		// files in its own directory.
		webLinkData[0] = diveWebPageFileName;

		PrintWriter diveWebPage = openWebPageFile(diveWebPageFullFileName);
		// A null writer means the file could not be created, and nothing is written or attached.
		if (diveWebPage != null) {

			// Add the web page to the set of e-mail attachments.
			emailAttachments.add(Uri.fromFile(new File(diveWebPageFullFileName)));

			// Write the top of the web page.

			startWebPage(diveWebPage, "SCUBALog Dive # " + dive.diveNumber);
			diveWebPage.printf("<CENTER>\n");
			// Every row totals four columns: a label cell takes one column plus its value's span,
			// so a label with span 3 fills a row, and two labels with span 1 do too.
			diveWebPage.printf("<TABLE CELLSPACING=5 CELLPADDING=0 WIDTH=500>\n");

			// Write the dive number and location rows.

			dividingLine(diveWebPage);

			// The number cell (1) plus the Date label (1) and its value (2) add up to the four
			// columns.
			startTableRow(diveWebPage);
			String diveNumberString = String.format("%s %d", theActivity.getString(R.string.dive_number_prefix), dive.diveNumber);
			tableData(diveWebPage, 1, "LEFT", diveNumberString, true);
			webLinkData[1] = diveNumberString;
			String dateString = SCUBALogUtilities.formatDate(theActivity, dive.dateAndTimeIn);
			tableLabeledData(diveWebPage, "Date", 2, dateString, true);
			webLinkData[2] = dateString;
			endTableRow(diveWebPage);

			tableHeading(theActivity, diveWebPage, R.string.location_header);

			startTableRow(diveWebPage);
			tableLabeledData(diveWebPage, "Dive site", 3, dive.site, true);
			webLinkData[3] = dive.site;
			endTableRow(diveWebPage);

			startTableRow(diveWebPage);
			tableLabeledData(diveWebPage, "Latitude", 1, SCUBALogUtilities.formatLatLong(dive.latitude), true);
			tableLabeledData(diveWebPage, "Longitude", 1, SCUBALogUtilities.formatLatLong(dive.longitude), true);
			endTableRow(diveWebPage);

			startTableRow(diveWebPage);
			tableLabeledData(diveWebPage, "Dive Shop", 3, dive.diveShop, true);
			endTableRow(diveWebPage);

			startTableRow(diveWebPage);
			tableLabeledData(diveWebPage, "Boat/Shore", 3, dive.boatShore, true);
			endTableRow(diveWebPage);

			// Write the dive times rows.

			tableHeading(theActivity, diveWebPage, R.string.dive_times_header);

			startTableRow(diveWebPage);
			tableLabeledData(diveWebPage, "Last time", 1, SCUBALogUtilities.formatTime(dive.lastTimeOut, false), true);
			// Pressure-group fields appear only when no dive computer is recorded, or when the
			// global setting forces them.
			if (!SCUBALogDiveUtilities.usedComputer(dive.computer) || SCUBALogGlobals.alwaysShowPGFields)
				tableLabeledData(diveWebPage, "Last P.G.", 1, String.valueOf(dive.lastPressureGroup), true);
			endTableRow(diveWebPage);

			startTableRow(diveWebPage);
			tableLabeledData(diveWebPage, "Time in", 1, SCUBALogUtilities.formatTime(dive.timeIn, false), true);
			tableLabeledData(diveWebPage, "Surface", 1, SCUBALogUtilities.formatTime(dive.surfaceInterval, false), true);
			endTableRow(diveWebPage);

			// The empty label and value pair fills the left half so Start P.G. lines up under Last
			// P.G. in the row above.
			if (!SCUBALogDiveUtilities.usedComputer(dive.computer) || SCUBALogGlobals.alwaysShowPGFields) {
				startTableRow(diveWebPage);
				tableLabeledData(diveWebPage, "", 1, "", true);
				tableLabeledData(diveWebPage, "Start P.G.", 1, String.valueOf(dive.startPressureGroup), true);
				endTableRow(diveWebPage);
			}

			startTableRow(diveWebPage);
			tableLabeledData(diveWebPage, "Max depth", 1, dive.maxDepth, true);
			tableLabeledData(diveWebPage, "Safety stop", 1, SCUBALogUtilities.formatTime(dive.safetyStop, false), true);
			endTableRow(diveWebPage);

			// The PPO2 and EAD fields appear only when the gas is recorded as EANx, or when the
			// global setting forces them.
			if (SCUBALogDiveUtilities.usedEANx(dive.gas) || SCUBALogGlobals.alwaysShowEANxFields) {

				startTableRow(diveWebPage);
				tableLabeledData(diveWebPage, "PPO2", 1, dive.partialPressureO2, true);
				tableLabeledData(diveWebPage, "EAD", 1, dive.equivalentAirDepth, true);
				endTableRow(diveWebPage);
			}

			startTableRow(diveWebPage);
			tableLabeledData(diveWebPage, "Time out", 1, SCUBALogUtilities.formatTime(dive.timeOut, false), true);
			tableLabeledData(diveWebPage, "ABT", 1, SCUBALogUtilities.formatTime(dive.actualBottomTime, false), true);
			endTableRow(diveWebPage);

			// RNT, TBT and End P.G. follow the same computer test as the other pressure-group
			// fields.
			if (!SCUBALogDiveUtilities.usedComputer(dive.computer) || SCUBALogGlobals.alwaysShowPGFields) {
				startTableRow(diveWebPage);
				tableLabeledData(diveWebPage, "RNT", 1, SCUBALogUtilities.formatTime(dive.residualNitrogenTime, false), true);
				endTableRow(diveWebPage);

				startTableRow(diveWebPage);
				tableLabeledData(diveWebPage, "TBT", 1, SCUBALogUtilities.formatTime(dive.totalBottomTime, false), true);
				tableLabeledData(diveWebPage, "End P.G.", 1, String.valueOf(dive.endPressureGroup), true);
				endTableRow(diveWebPage);
			}

			startTableRow(diveWebPage);
			tableLabeledData(diveWebPage, "CDT", 3, SCUBALogUtilities.formatTime(dive.cumulativeDiveTime, true), true);
			endTableRow(diveWebPage);

			// The oxygen exposure row uses the same EANx test as the PPO2 and EAD row.
			if (SCUBALogDiveUtilities.usedEANx(dive.gas) || SCUBALogGlobals.alwaysShowEANxFields) {

				startTableRow(diveWebPage);
				tableLabeledData(diveWebPage, "ExO2 %", 1, dive.exposureO2, true);
				tableLabeledData(diveWebPage, "24hr ExO2 %", 1, dive.cumulativeExposureO2, true);
				endTableRow(diveWebPage);

			}

			// Write the conditions rows.

			tableHeading(theActivity, diveWebPage, R.string.conditions_and_equipment_header);

			startTableRow(diveWebPage);
			tableLabeledData(diveWebPage, "Visibility", 1, dive.visibility, true);
			tableLabeledData(diveWebPage, "Temp.", 1, dive.temperature, true);
			endTableRow(diveWebPage);

			startTableRow(diveWebPage);
			tableLabeledData(diveWebPage, "Weather", 1, dive.weather, true);
			tableLabeledData(diveWebPage, "Water", 1, dive.water, true);
			endTableRow(diveWebPage);

			startTableRow(diveWebPage);
			tableLabeledData(diveWebPage, "Computer", 3, dive.computer, true);
			endTableRow(diveWebPage);

			startTableRow(diveWebPage);
			tableLabeledData(diveWebPage, "Tank", 1, dive.tank, true);
			tableLabeledData(diveWebPage, "Gas", 1, dive.gas, true);
			endTableRow(diveWebPage);

			startTableRow(diveWebPage);
			tableLabeledData(diveWebPage, "Start", 1, dive.startPressure, true);
			tableLabeledData(diveWebPage, "End", 1, dive.endPressure, true);
			endTableRow(diveWebPage);

			startTableRow(diveWebPage);
			tableLabeledData(diveWebPage, "Thermal", 3, dive.thermal, true);
			endTableRow(diveWebPage);

			startTableRow(diveWebPage);
			tableLabeledData(diveWebPage, "Weight", 3, dive.weight, true);
			endTableRow(diveWebPage);

			// Write the notes rows.

			tableHeading(theActivity, diveWebPage, R.string.notes_header);

			startTableRow(diveWebPage);
			// Notes span all four columns; with escaping on, a blank line becomes a paragraph
			// break and a single newline a line break.
			tableData(diveWebPage, 4, "JUSTIFY", dive.notes, true);
			endTableRow(diveWebPage);

			tableHeading(theActivity, diveWebPage, R.string.photos_header);

			// The dive number is the record number, so photo element IDs on this page read
			// Photo_<dive>_<n>.
			makePhotoTable(diveWebPage, dive.diveNumber, dive.photos, theActivity, embedImages, emailAttachments);

			// Write the buddy rows.

			tableHeading(theActivity, diveWebPage, R.string.recognition_header);

			startTableRow(diveWebPage);
			tableLabeledData(diveWebPage, "Buddy", 2, dive.buddy, true);
			// Signature image names carry the same three-digit prefix as the page, so dive 7 gives
			// "007_" followed by the resource name.
			String buddySignatureName = String.format("%03d_%s",dive.diveNumber, theActivity.getString(R.string.buddy_signature_file_name));
			// A null result means there is no image, and the cell is left empty.
			String embedString = SCUBALogUtilities.makeImageData(dive.buddySignature, buddySignatureName, embedImages, emailAttachments);
			// Escaping is off because the cell content is an IMG tag.
			tableData(diveWebPage, 1, "LEFT", (embedString == null) ? "" : String.format("<IMG SRC='%s' WIDTH=100>", embedString),
					false);
			endTableRow(diveWebPage);

			// Write the DM signature rows.

			startTableRow(diveWebPage);
			tableLabeledData(diveWebPage, "OWSI/DM", 2, dive.owsiDM, true);
			String owsiDMSignatureName = String.format("%03d_%s",dive.diveNumber, theActivity.getString(R.string.owsi_dm_signature_file_name));
			embedString = SCUBALogUtilities.makeImageData(dive.owsiDMSignature, owsiDMSignatureName, embedImages, emailAttachments);
			tableData(diveWebPage, 1, "LEFT", (embedString == null) ? "" : String.format("<IMG SRC='%s' WIDTH=100>", embedString),
					false);
			endTableRow(diveWebPage);

			startTableRow(diveWebPage);
			tableLabeledData(diveWebPage, "Pro #", 3, dive.owsiDMProNumber, true);
			endTableRow(diveWebPage);

			// Write the bottom of the web page.

			dividingLine(diveWebPage);
			diveWebPage.printf("</TABLE>\n");
			diveWebPage.printf("</CENTER>\n");
			endWebPage(diveWebPage);

			closeWebPageFile(diveWebPage);

		} else {
			// Dropping the array here also discards the file name already stored in slot 0.
			webLinkData = null;
		}

		return (webLinkData);

	}

	/**
	 * Personal and emergency fields are read from on-screen fields through utility, certifications
	 * from diveDB; returns the diver name, or null when the file cannot be opened.
	 */
	public static String createDiverWebPage(SCUBALogDBAdapter diveDB, Activity theActivity, SCUBALogUtilities utility,
			int numberOfCertifications, ArrayList<Uri> emailAttachments) {

		String diverWebPageFileName = theActivity.getString(R.string.diver_webpage_file_name);
		String diverWebPageFullFileName = SCUBALogGlobals.temporaryFilesDir + "/" + diverWebPageFileName;

		PrintWriter diverWebPage = openWebPageFile(diverWebPageFullFileName);
		if (diverWebPage != null) {

			// Add the web page to the set of e-mail attachments.
			emailAttachments.add(Uri.fromFile(new File(diverWebPageFullFileName)));

			// Write the top of the web page.
			startWebPage(diverWebPage, "SCUBALog Diver " + utility.getTextField(R.id.diver_name));
			diverWebPage.printf("<CENTER>\n");
			diverWebPage.printf("<TABLE CELLSPACING=5 CELLPADDING=0 WIDTH=500>\n");

			// Write the diver personals rows.
			tableHeading(theActivity, diverWebPage, R.string.diver_personals_header);
			startTableRow(diverWebPage);
			tableLabeledData(diverWebPage, "Name", 3, utility.getTextField(R.id.diver_name), true);
			endTableRow(diverWebPage);

			// Write the certification rows.
			tableHeading(theActivity, diverWebPage, R.string.certifications_header);
			// Certifications are fetched by position from 1 through numberOfCertifications, so the
			// count has to match what diveDB holds for those positions.
			for (int c = 1; c <= numberOfCertifications; c++) {
				ContentValues certification = diveDB.fetchCertification(c);

				// Write the basic certification rows.
				dividingLine(diverWebPage);
				startTableRow(diverWebPage);
				// intValue and longValue are called on what the ContentValues return, so
				// certification_number and certification_date must be present in each record.
				String certificationNumberString = String.format("%s %d", theActivity.getString(R.string.certification_number_prefix),
						certification.getAsInteger("certification_number").intValue());
				tableData(diverWebPage, 1, "LEFT", certificationNumberString, true);
				String certificationDateString = SCUBALogUtilities.formatDate(theActivity,
						certification.getAsLong("certification_date").longValue());
				tableLabeledData(diverWebPage, "Date", 2, certificationDateString, true);
				endTableRow(diverWebPage);

				tableHeading(theActivity, diverWebPage, R.string.certification_details_header);

				startTableRow(diverWebPage);
				tableLabeledData(diverWebPage, "Level", 3, certification.getAsString("certification"), true);
				endTableRow(diverWebPage);

				startTableRow(diverWebPage);
				tableLabeledData(diverWebPage, "Agency #", 3, certification.getAsString("certification_agency_number"), true);
				endTableRow(diverWebPage);

				// Write the C-card image rows.
				startTableRow(diverWebPage);
				tableData(diverWebPage, 1, "LEFT", "C-card", true);
				// The card image name is prefixed with the loop position c in three digits, e.g.
				// "002_" for the second certification.
				String cardImageName = String.format("%03d_%s",c, theActivity.getString(R.string.certification_card_file_name));
				// Card images are always passed with embedding on, since this method has no
				// embedImages parameter.
				String embedString = SCUBALogUtilities.makeImageData(
						SCUBALogUtilities.byteArrayToBitmap(certification.getAsByteArray("certification_card_image")),
						cardImageName, true, emailAttachments);
				// The thumbnail CCard_c, when clicked, copies its source into CCard_big_c and
				// widens it to 450 pixels.
				if (embedString != null)
					tableData(diverWebPage, 3, "LEFT", String.format("<IMG ID='CCard_%d' WIDTH=100 SRC='%s' onclick=\"set_big_image('CCard_%d','CCard_big_%d',450)\">", c, embedString, c, c),false);
				else
					tableData(diverWebPage, 3, "LEFT", "",false);
				endTableRow(diverWebPage);
				startTableRow(diverWebPage);
				// The large image starts with an empty source; clicking it calls clear_big_image,
				// which empties it and sets its width to zero.
				tableData(diverWebPage, 4, "CENTER", String.format("<IMG ID='CCard_big_%d' WIDTH=450 SRC='' onclick=\"clear_big_image('CCard_big_%d')\">", c, c),false);
				endTableRow(diverWebPage);

				// Write the dive shop and instructor rows.
				startTableRow(diverWebPage);
				tableLabeledData(diverWebPage, "Dive Shop", 3, certification.getAsString("certification_dive_shop"), true);
				endTableRow(diverWebPage);

				startTableRow(diverWebPage);
				tableLabeledData(diverWebPage, "Instructor", 3, certification.getAsString("certification_instructor"), true);
				endTableRow(diverWebPage);

				startTableRow(diverWebPage);
				tableLabeledData(diverWebPage, "Pro #", 3, certification.getAsString("certification_instructor_number"), true);
				endTableRow(diverWebPage);

				// Write the notes rows.
				tableHeading(theActivity, diverWebPage, R.string.notes_header);
				startTableRow(diverWebPage);
				tableData(diverWebPage, 4, "JUSTIFY", certification.getAsString("certification_notes"), true);
				endTableRow(diverWebPage);

				// Write the photos table.
				tableHeading(theActivity, diverWebPage, R.string.photos_header);
				// Photo URIs are stored as one string joined by '&', so "a&b" splits into two
				// URIs; with null, the photos heading is written but no photo rows.
				String photos = certification.getAsString("certification_photos");
				if (photos != null) {
					String[] photoURIs = photos.split("&");
					Vector<Uri> photoURISVector = new Vector<Uri>();
					for (int p = 0; p < photoURIs.length; p++)
						photoURISVector.add(Uri.parse(photoURIs[p]));
					// The certification position is the record number, keeping each
					// certification's photo and big-image IDs apart.
					SCUBALogWebPage.makePhotoTable(diverWebPage, c, photoURISVector, theActivity, true, emailAttachments);
				}
				dividingLine(diverWebPage);
			}

			// Write the emergency information rows.

			tableHeading(theActivity, diverWebPage, R.string.emergencies_header);

			startTableRow(diverWebPage);
			tableLabeledData(diverWebPage, "Contact", 3, utility.getTextField(R.id.contact_name), true);
			endTableRow(diverWebPage);

			startTableRow(diverWebPage);
			tableLabeledData(diverWebPage, "Doctor", 3, utility.getTextField(R.id.doctor_name), true);
			endTableRow(diverWebPage);

			startTableRow(diverWebPage);
			tableLabeledData(diverWebPage, "DAN/DES #", 3, utility.getTextField(R.id.dan_des_number), true);
			endTableRow(diverWebPage);

			startTableRow(diverWebPage);
			tableLabeledData(diverWebPage, "D.O.B", 3, utility.getTextField(R.id.date_of_birth), true);
			endTableRow(diverWebPage);

			startTableRow(diverWebPage);
			tableLabeledData(diverWebPage, "Blood", 3, utility.getTextField(R.id.blood_type), true);
			endTableRow(diverWebPage);

			startTableRow(diverWebPage);
			tableLabeledData(diverWebPage, "Medications", 3, utility.getTextField(R.id.medications), true);
			endTableRow(diverWebPage);

			startTableRow(diverWebPage);
			tableLabeledData(diverWebPage, "Allergies", 3, utility.getTextField(R.id.allergies), true);
			endTableRow(diverWebPage);

			// Write the bottom of the web page.

			dividingLine(diverWebPage);
			diverWebPage.printf("</TABLE>\n");
			diverWebPage.printf("</CENTER>\n");
			endWebPage(diverWebPage);

			closeWebPageFile(diverWebPage);

			// The name is read again from the same field used in the title and the Name row.
			return (utility.getTextField(R.id.diver_name));

		} else {
			return null;
		}

	}

	/**
	 * Same layout and return rules as createDiveWebPage, except slot 2 holds the site name and
	 * slot 3 its location.
	 */
	public static String[] createSiteWebPage(SCUBALogSiteParcel site, Activity theActivity, ArrayList<Uri> emailAttachments,
			boolean embedImages) {

		String[] webLinkData = new String[4];

		// Zero-padded like the dive page, so site 12 gives the prefix "012_".
		String siteWebPageFileName = String.format("%03d_", site.siteNumber) + theActivity.getString(R.string.site_webpage_file_name);
		String siteWebPageFullFileName = SCUBALogGlobals.temporaryFilesDir + "/" + siteWebPageFileName;
		webLinkData[0] = siteWebPageFileName;

		PrintWriter siteWebPage = openWebPageFile(siteWebPageFullFileName);
		if (siteWebPage != null) {

			// Add the web page to the set of e-mail attachments.
			emailAttachments.add(Uri.fromFile(new File(siteWebPageFullFileName)));

			// Write the top of the web page.

			startWebPage(siteWebPage, "SCUBALog Site # " + site.siteNumber);
			siteWebPage.printf("<CENTER>\n");
			siteWebPage.printf("<TABLE CELLSPACING=5 CELLPADDING=0 WIDTH=500>\n");

			// Write the site location rows.

			dividingLine(siteWebPage);

			startTableRow(siteWebPage);
			String siteNumberString = String.format("%s %d", theActivity.getString(R.string.site_number_prefix), site.siteNumber);
			tableData(siteWebPage, 1, "LEFT", siteNumberString, true);
			webLinkData[1] = siteNumberString;
			// The number cell (1), the Site label (1) and its value (2) fill the four columns.
			tableLabeledData(siteWebPage, "Site", 2, site.name, true);
			webLinkData[2] = site.name;
			endTableRow(siteWebPage);

			tableHeading(theActivity, siteWebPage, R.string.location_header);

			startTableRow(siteWebPage);
			tableLabeledData(siteWebPage, "Location", 3, site.location, true);
			webLinkData[3] = site.location;
			endTableRow(siteWebPage);

			startTableRow(siteWebPage);
			tableLabeledData(siteWebPage, "Latitude", 1, SCUBALogUtilities.formatLatLong(site.latitude), true);
			tableLabeledData(siteWebPage, "Longitude", 1, SCUBALogUtilities.formatLatLong(site.longitude), true);
			endTableRow(siteWebPage);

			startTableRow(siteWebPage);
			tableLabeledData(siteWebPage, "Dive Shop", 3, site.diveShop, true);
			endTableRow(siteWebPage);

			startTableRow(siteWebPage);
			tableLabeledData(siteWebPage, "Boat/Shore", 3, site.boatShore, true);
			endTableRow(siteWebPage);

			// Write the site details rows.

			tableHeading(theActivity, siteWebPage, R.string.site_details_header);

			startTableRow(siteWebPage);
			tableLabeledData(siteWebPage, "Type", 3, site.type, true);
			endTableRow(siteWebPage);

			startTableRow(siteWebPage);
			tableLabeledData(siteWebPage, "Min depth", 1, site.minDepth, true);
			tableLabeledData(siteWebPage, "Max depth", 1, site.maxDepth, true);
			endTableRow(siteWebPage);

			startTableRow(siteWebPage);
			tableLabeledData(siteWebPage, "Avg depth", 1, site.avgDepth, true);
			endTableRow(siteWebPage);

			// Write the conditions rows.

			tableHeading(theActivity, siteWebPage, R.string.site_conditions_header);

			startTableRow(siteWebPage);
			tableLabeledData(siteWebPage, "Visibility", 1, site.visibility, true);
			tableLabeledData(siteWebPage, "Temp.", 1, site.temperature, true);
			endTableRow(siteWebPage);

			startTableRow(siteWebPage);
			tableLabeledData(siteWebPage, "Water", 3, site.water, true);
			endTableRow(siteWebPage);

			// Write the notes rows.

			tableHeading(theActivity, siteWebPage, R.string.notes_header);

			startTableRow(siteWebPage);
			tableData(siteWebPage, 4, "JUSTIFY", site.notes, true);
			endTableRow(siteWebPage);

			// Write the photos rows.

			tableHeading(theActivity, siteWebPage, R.string.photos_header);

			// The site number is the record number for this page's photo IDs.
			makePhotoTable(siteWebPage, site.siteNumber, site.photos, theActivity, embedImages, emailAttachments);

			// Write the bottom of the web page.

			dividingLine(siteWebPage);
			siteWebPage.printf("</TABLE>\n");
			siteWebPage.printf("</CENTER>\n");
			endWebPage(siteWebPage);

			closeWebPageFile(siteWebPage);

		} else {
			webLinkData = null;
		}

		return (webLinkData);

	}

	/**
	 * Writes image cells four to a row, then one row with the large image that every thumbnail on
	 * this table targets.
	 */
	private static void makePhotoTable(PrintWriter dWP, int recordNumber, Vector<Uri> photoURIs, Activity theActivity, boolean embedImages,
			ArrayList<Uri> emailAttachments) {

		int p;
		// Counts only photos that produced a cell, so row breaks follow placed cells rather than
		// list positions.
		int photosLinked = 0;

		// Write four photos per row...

		for (p = 0; p < photoURIs.size(); p++) {

			// A row opens whenever the placed count is a multiple of four. With five photos all
			// placed, photo 0 opens row one, photo 3 brings the count to 4 and closes it, photo 4
			// opens row two, and the check after the loop closes it.
			if (photosLinked % 4 == 0)
				startTableRow(dWP);

			boolean embedPhoto = false;
			String embedString = SCUBALogUtilities.makeImageData(photoURIs .elementAt(p), theActivity, recordNumber, p, embedPhoto,
					emailAttachments);

			// A photo with no image data adds no cell and does not advance the count.
			if (embedString != null) {
				// IDs use the placed count, not p, so they stay consecutive when photos are
				// skipped; every thumbnail targets Photo_big_<recordNumber>.
				tableData(dWP, 1, "CENTER", String.format("<IMG ID='Photo_%d_%d' WIDTH=100 SRC='%s' onclick=\"set_big_image('Photo_%d_%d','Photo_big_%d',450)\">", recordNumber, photosLinked, embedString, recordNumber, photosLinked, recordNumber), false);
				photosLinked += 1;
			}

			// Closes the row after its fourth cell. When a photo is skipped while the count is a
			// multiple of four, the row opened above is closed at once, leaving an empty row.
			if (photosLinked % 4 == 0)
				endTableRow(dWP);

		}

		// Closes a last row holding one to three cells; with no photos at all nothing was opened
		// and nothing is closed here.
		if (photosLinked % 4 != 0)
			endTableRow(dWP);

		startTableRow(dWP);
		tableData(dWP, 4, "CENTER", String.format("<IMG ID='Photo_big_%d' WIDTH=450 SRC='' onclick=\"clear_big_image('Photo_big_%d')\">", recordNumber, recordNumber), false);
		endTableRow(dWP);

	}

	/**
	 * Each entry follows the layout returned by the dive and site builders; slot 0 becomes the
	 * link target as given, while slots 1 to 3 are HTML-escaped. diveNumbersList is used only in
	 * the title. Returns "index.html", or null when the file cannot be opened.
	 */
	public static String createIndexPage(Vector<String[]> webLinkData, ArrayList<Uri> emailAttachments, String diveNumbersList) {

		String indexFileName = "index.html";
		String indexFullFileName = SCUBALogGlobals.temporaryFilesDir + "/" + indexFileName;

		PrintWriter indexPage = openWebPageFile(indexFullFileName);
		if (indexPage != null) {

			startWebPage(indexPage, "SCUBALog Dive #s " + diveNumbersList);

			indexPage.printf("<TABLE CELLSPACING=5 CELLPADDING=0 WIDTH=500>\n");
			dividingLine(indexPage);
			// Each entry writes three plain cells without COLSPAN, while the dividing lines span
			// four columns.
			for (int d = 0; d < webLinkData.size(); d++) {
				startTableRow(indexPage);
				indexPage.printf("<TD> <A HREF=\"%s\">%s</A> </TD>\n", webLinkData.elementAt(d)[0],
						StringEscapeUtils.escapeHtml4(webLinkData.elementAt(d)[1]));
				indexPage.printf("<TD> %s </TD>\n", StringEscapeUtils.escapeHtml4(webLinkData.elementAt(d)[2]));
				indexPage.printf("<TD> %s </TD>\n", StringEscapeUtils.escapeHtml4(webLinkData.elementAt(d)[3]));
				endTableRow(indexPage);
			}
			dividingLine(indexPage);
			indexPage.printf("</TABLE>\n");

			endWebPage(indexPage);

			closeWebPageFile(indexPage);

			// Add the index page to the set of e-mail attachments.
			emailAttachments.add(0, Uri.fromFile(new File(indexFullFileName)));

			return (indexFileName);

		} else {
			return (null);
		}

	}

	/*
	 * ==================================================================================
	 * 
	 * Miscellaneous dive web page utilities.
	 * 
	 * ==================================================================================
	 */

	private static PrintWriter openWebPageFile(String webPageFileName) {

		// Returns null when the file cannot be created; callers test for null before writing.
		PrintWriter wp = null;

		try {

			try {
				File f = new File(webPageFileName);
				// File.delete returns false rather than throwing when the file is absent; the
				// inner catch lets a failed delete be ignored before the file is opened again.
				f.delete();
			} catch (Exception ee) {
			}

			// The PrintWriter(String) constructor throws FileNotFoundException, a subclass of
			// IOException, so a failure leaves wp null.
			wp = new PrintWriter(webPageFileName);

		} catch (IOException e) {

		}

		return (wp);

	}

	private static void closeWebPageFile(PrintWriter wp) {
		try {
			// PrintWriter records write errors instead of throwing them, and close is likewise
			// wrapped so closing never raises here.
			wp.close();
		} catch (Exception ee) {
		}
	}

	private static void startWebPage(PrintWriter wp, String title) {
		wp.printf("<HTML>\n");
		wp.printf("<HEAD>\n");
		// The title is HTML-escaped, so a site name with '&' or '<' reaches the title bar as text.
		wp.printf("<TITLE>%s</TITLE>\n", StringEscapeUtils.escapeHtml4(title));
		// The script text holds no '%' characters, so printf writes it unchanged. set_big_image
		// copies a thumbnail's source into the large image and sets its width to w pixels;
		// clear_big_image empties the source and sets the width to zero.
		wp.printf("<script>\n" + 
			  "function clear_big_image(big_image_id) {\n" + 
			  "    big_image = document.getElementById(big_image_id);\n" + 
			  "    big_image.src = \"\";\n" + 
			  "    big_image.style['width'] = '0px';\n" + 
			  "}\n" + 
			  "function set_big_image(image_id, big_image_id, w) {\n" + 
			  "    image = document.getElementById(image_id);\n" + 
			  "    big_image = document.getElementById(big_image_id);\n" + 
			  "    big_image.src = image.src;\n" + 
			  "    big_image.style['width'] = w + 'px';\n" + 
			  "    return;\n" + 
			  "}\n" + 
			  "</script>\n");
		wp.printf("</HEAD>\n");
		wp.printf("<BODY>\n");
	}

	private static void endWebPage(PrintWriter wp) {
		wp.printf("</BODY>\n");
		wp.printf("</HTML>\n");
	}

	/**
	 * A heading is a centred four-column row between two dividing lines; its text is written
	 * without escaping.
	 */
	private static void tableHeading(Activity theActivity, PrintWriter wp, int stringID) {
		dividingLine(wp);
		startTableRow(wp);
		tableData(wp, 4, "CENTER", theActivity.getString(stringID), false);
		endTableRow(wp);
		dividingLine(wp);
	}

	private static void startTableRow(PrintWriter wp) {
		// No newline follows, so the row's cells start on the same output line.
		wp.printf("<TR VALIGN=TOP>");
	}

	private static void endTableRow(PrintWriter wp) {
		wp.printf("</TR>\n");
	}

	private static void tableLabeledData(PrintWriter wp, String label, int colSpan, int n, boolean doEscapes) {
		// Formats the integer with %d, so 42 is written as "42".
		tableLabeledData(wp, label, colSpan, String.format("%d", n),doEscapes);
	}

	private static void tableLabeledData(PrintWriter wp, String label, int colSpan, double n, boolean doEscapes) {
		// Formats with two decimals in the default locale, so 3.14159 becomes "3.14" and may use a
		// comma as the separator.
		tableLabeledData(wp, label, colSpan, String.format("%.2f", n),doEscapes);
	}

	private static void tableLabeledData(PrintWriter wp, String label, int colSpan, String s, boolean doEscapes) {
		// Spaces become &nbsp; to keep a label on one line. The label is written with doEscapes
		// false so the &nbsp; entities are not escaped again.
		String labelAlt = label.replaceAll(" ", "&nbsp;");
		tableData(wp, 1, "LEFT", labelAlt, false);
		// A null value still writes an empty cell, keeping the row's column count intact.
		if (s != null)
			tableData(wp, colSpan, "LEFT", s, doEscapes);
		else
			tableData(wp, colSpan, "LEFT", "", false);
	}

	private static void tableData(PrintWriter wp, int colSpan, String align, String content, boolean doEscapes) {

		// Escaping runs before the line-break tags are added, so the inserted tags stay markup;
		// content already holding markup must be passed with doEscapes false.
		if (doEscapes && (content != null)) {
			content = StringEscapeUtils.escapeHtml4(content);
			// Double newlines are replaced before single ones; otherwise "\n\n" would turn into
			// two BR tags. For example "a\n\nb\nc" becomes "a<P>b<BR>c".
			content = content.replaceAll("\\n\\n", "<P>");
			content = content.replaceAll("\\n", "<BR>");
		}

		// Null content is written as an empty cell whatever doEscapes is.
		wp.printf(" <TD COLSPAN=%d ALIGN=%s> %s </TD>\n", colSpan, align, (content == null) ? "" : content);

	}

	private static void dividingLine(PrintWriter wp) {
		// The rule spans all four columns, matching the table width used by every page.
		wp.printf("<TR> <TD COLSPAN=4> <HR> </TD> </TR>\n");
	}

}
