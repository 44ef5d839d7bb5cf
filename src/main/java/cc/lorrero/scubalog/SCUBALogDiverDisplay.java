/*
 * Shows the saved diver details and one row per stored certification, and sends menu, click and
 * long-press actions on those rows to other screens. onCreate builds the helpers, opens a database
 * adapter that stays open until onDestroy, fills the fields through the diver helper and then
 * wires each row. Each certification row's view id is its certification number, and handlers pass
 * it on as an intent extra or as a context menu group id. Whenever the rows are rebuilt by
 * loadCertifications, setClickListeners must run again, because the rebuilt rows are new views
 * with no listeners.
 */
package cc.lorrero.scubalog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

public class SCUBALogDiverDisplay extends Activity implements View.OnClickListener{

	private SCUBALogUtilities utility;

	/**
	 * Shared with the edit screen's logic; it fills the text fields and rebuilds the certification
	 * rows.
	 */
	private SCUBALogDiverUtilities diverUtility;
	
	/**
	 * Opened in onCreate and closed in onDestroy; sendDiver and the delete confirmation use it.
	 */
	private SCUBALogDBAdapter diverDB;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTheme(SCUBALogGlobals.globalTheme);
		
		setContentView(R.layout.diver_display);

		utility = new SCUBALogUtilities(this,getIntent());

		diverUtility = new SCUBALogDiverUtilities(this,utility);

		diverDB = new SCUBALogDBAdapter(this);
		diverDB.open();

		diverUtility.setInitialValues();

		setClickListeners();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig); 
	}

	private void setClickListeners() {
		int i;
		// Every child of certification_list is cast to LinearLayout, so each row layout must have
		// that type. Registering the context menu makes a long press open the four-item menu built
		// in onCreateContextMenu.
		LinearLayout certificationsList = (LinearLayout)this.findViewById(R.id.certification_list);
		int numberOfCertifications = certificationsList.getChildCount();
		for (i = 0; i < numberOfCertifications; i++) {
			LinearLayout certificationLine = (LinearLayout)certificationsList.getChildAt(i);
			certificationLine.setClickable(true);
			certificationLine.setOnClickListener(this);
			registerForContextMenu(certificationLine);
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		diverDB.close();
		diverDB = null;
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
	public boolean onCreateOptionsMenu(Menu theMenu)
	{
		MenuInflater theMenuInflater = getMenuInflater(); 

		theMenuInflater.inflate(R.menu.diver_display_menu, theMenu);

		// Upload is not implemented, so hide the upload option from the menu

		theMenu.findItem(R.id.DiverUploadItem).setVisible(false);

		return true;
	}

	/* Handles item selections */ 
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent nextIntent;
		boolean returnValue = true;

		switch (item.getItemId())
		{
		case R.id.DiverEditItem:
			nextIntent = new Intent();
			nextIntent.setClassName("cc.lorrero.scubalog", "cc.lorrero.scubalog.SCUBALogDiverEdit");
			// The result comes back to onActivityResult under ACTIVITY_DIVER_EDIT, which reloads
			// the fields and rows.
			startActivityForResult(nextIntent, SCUBALogGlobals.ACTIVITY_DIVER_EDIT);
			break;				

		case R.id.DiverSendWebPageItem:
			diverUtility.sendDiver(diverDB);
			break;                  

		case R.id.DiverUploadItem:
			diverUtility.uploadDiver();
			break;                  
	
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
		int certificationNumber;
		Intent nextIntent;
		// loadCertifications set each row's id to its certification_number, so the view id is the
		// database number.
		certificationNumber = v.getId();
		nextIntent = new Intent();
		nextIntent.setClassName("cc.lorrero.scubalog", "cc.lorrero.scubalog.SCUBALogCertDisplay");
		nextIntent.putExtra("cc.lorrero.scubalog.db_certification_number", certificationNumber);
		startActivityForResult(nextIntent, SCUBALogGlobals.ACTIVITY_CERTIFICATION_DISPLAY);
	}

	/* Selection of contact via click */
	public void myClickHandler(View v) {
		switch (v.getId()) {
		case R.id.diver_name:
		case R.id.contact_name:
		case R.id.doctor_name:
			utility.viewContact(v, utility.getTextField(v.getId()));
			break;
		default:
			break;
		}
	}

	/* Handles the context menus on the certificate details lines */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.clear();
		// The row id is used as the group id so onContextItemSelected can recover the
		// certification number; item ids 0 to 3 match the cases of its switch.
		menu.add(v.getId(),0,0,R.string.display_menu_item_text);
		menu.add(v.getId(),1,0,R.string.edit_menu_item_text);
		menu.add(v.getId(),2,0,R.string.copy_menu_item_text);
		menu.add(v.getId(),3,0,R.string.delete_menu_item_text);
		return;
	}

	/* Handles item selections */ 
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent nextIntent;
		int certificationNumber;
		boolean returnValue = true;

		certificationNumber = item.getGroupId();
		switch (item.getItemId())
		{
		case 0:     // Display
			nextIntent = new Intent();
			nextIntent.setClassName("cc.lorrero.scubalog", "cc.lorrero.scubalog.SCUBALogCertDisplay");
			nextIntent.putExtra("cc.lorrero.scubalog.db_certification_number", certificationNumber);
			startActivityForResult(nextIntent, SCUBALogGlobals.ACTIVITY_CERTIFICATION_DISPLAY);
			break;
		case 1:     // Edit
			nextIntent = new Intent();
			nextIntent.setClassName("cc.lorrero.scubalog", "cc.lorrero.scubalog.SCUBALogCertEdit");
			nextIntent.putExtra("cc.lorrero.scubalog.db_certification_number", certificationNumber);
			startActivityForResult(nextIntent, SCUBALogGlobals.ACTIVITY_CERTIFICATION_EDIT);
			break; 
		case 2:     // Copy
			nextIntent = new Intent();
			nextIntent.setClassName("cc.lorrero.scubalog", "cc.lorrero.scubalog.SCUBALogCertEdit");
			// This sends 0 with request code ACTIVITY_CERTIFICATION_ADD, the same pair the edit
			// screen's add row sends, plus the source number in the copy extra.
			nextIntent.putExtra("cc.lorrero.scubalog.db_certification_number", 0);
			nextIntent.putExtra("cc.lorrero.scubalog.copy_certification_number", certificationNumber);
			startActivityForResult(nextIntent, SCUBALogGlobals.ACTIVITY_CERTIFICATION_ADD);
			break; 
		case 3:     // Delete
			deleteCertification(certificationNumber);
			break;
		default:
			returnValue = super.onContextItemSelected(item);
			break;
		}
		return returnValue; 
	}

	private void deleteCertification(final int certificationNumber) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Are you sure you want to delete the certification?")
		.setCancelable(false)
		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// The certification is deleted only on Yes; setCancelable(false) means the dialog
				// can close only through one of the two buttons.
				dialog.cancel();
				diverDB.deleteCertification(certificationNumber);
				// Both database calls finish before the rows are rebuilt, so the new row ids match
				// the stored numbers after renumbering. The listeners are attached again because
				// the old row views were removed.
				diverDB.renumberAllCertifications();
				diverUtility.loadCertifications();
				setClickListeners();
			}
		})
		.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {

		case SCUBALogGlobals.ACTIVITY_DIVER_EDIT:    // Edit diver details
			// The text fields are reread only after a save, but the rows are always reloaded.
			// Certifications can be added or changed from the edit screen even when its diver
			// edits are then cancelled.
			if (resultCode == Activity.RESULT_OK) {
				diverUtility.setInitialValues();
			}
			diverUtility.loadCertifications();
			setClickListeners();
			break;
		case SCUBALogGlobals.ACTIVITY_CERTIFICATION_ADD:    // Copy certification
		case SCUBALogGlobals.ACTIVITY_CERTIFICATION_EDIT:    // Edit certification
			if (resultCode == Activity.RESULT_OK) {
				diverUtility.loadCertifications();
				setClickListeners();
			}
			break;
		case SCUBALogGlobals.ACTIVITY_CERTIFICATION_DISPLAY:    // Display certification
			if (resultCode == Activity.RESULT_OK) {
				// The value is -1 when the extra is absent, and only a positive number opens the
				// delete confirmation. The list is reloaded at once, before the user answers, and
				// reloaded again by the Yes handler.
				int deleteCertificationNumber = data.getIntExtra("cc.lorrero.scubalog.delete_certification_number", -1);
				if (deleteCertificationNumber > 0) {
					deleteCertification(deleteCertificationNumber);
				}
			}
			diverUtility.loadCertifications();
			setClickListeners();
			break;
		}
	}
}
