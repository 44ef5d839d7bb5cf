/*
 * Activity that lists every logged dive, loading rows from SCUBALogDBAdapter in the order named by
 * SCUBALogGlobals.sortFieldName and showing dive number, date and location per row. Each reload
 * also rebuilds the shared SCUBALogGlobals.numberOfDives and orderedDiveNumbers, a previous/next
 * table that follows the displayed order. Sort choices in the options menu store a new sort string
 * and reload. Row clicks, context items and editor results act on the dive number read back from
 * the row's text. The database is opened in onCreate before the first fill and closed in
 * onDestroy.
 */
package cc.lorrero.scubalog;

import android.app.ListActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

public class SCUBALogDiveList extends ListActivity {
	
	private SCUBALogDBAdapter diveDB;
	
	/**
	 * Orders dive maps by their "max_depth" text after SCUBALogUtilities.removeUnits, breaking
	 * ties by dive number; for example equal depths of "12.5" with dive numbers 3 and 7 compare 3
	 * against 7 and give -1.
	 */
	private Comparator<HashMap<String, String>> compareDepths = new Comparator<HashMap<String, String>>() {
		@Override
		public int compare(HashMap<String, String> diveMap1, HashMap<String, String> diveMap2) {
			int compResult = 0;
			String item1 = diveMap1.get("max_depth");
			String item2 = diveMap2.get("max_depth");
			try {
				item1 = SCUBALogUtilities.removeUnits(item1);
				item2 = SCUBALogUtilities.removeUnits(item2);
				float f1 = Float.parseFloat(item1);
				float f2 = Float.parseFloat(item2);
				if (Float.compare(f1, f2) == 0) {
					item1 = diveMap1.get("dive_number");
					item2 = diveMap2.get("dive_number");
					f1 = Float.parseFloat(item1);
					f2 = Float.parseFloat(item2);
				}
				compResult = Float.compare(f1, f2);
			} catch (Exception e) {			
				if (item1 == null) {
					compResult = (item2 != null) ? -1 : 0;
				} else {
					compResult = (item2 == null) ? 1 : 0;
				}
			}
			return compResult;
		}
	};
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    		super.onCreate(savedInstanceState);
        
    		// Load and instantiate the screen
    		setTheme(SCUBALogGlobals.globalTheme);
        setContentView(R.layout.dive_list);       
        registerForContextMenu(getListView());
        utility = new SCUBALogUtilities(this, getIntent());
		// The dive helper takes the general utility, so the utility has to be built first.
		diveUtility = new SCUBALogDiveUtilities(this, utility, getIntent());
        
        // Open the database
        diveDB = new SCUBALogDBAdapter(this);
        // The database must be open before fillData queries it.
        diveDB.open();
        
        // Fill the list
        fillData();
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// Close the database
    	diveDB.close();
    	// Cleared so the closed adapter is not reused.
    	diveDB = null;
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	// Only forwards to the base class; the list is not reloaded here.
    	super.onConfigurationChanged(newConfig);
    }
    
    /**
     * Rebuilds the list from the database and recomputes the shared dive count and navigation
     * table; it is called on create, after every sort change and after editor results.
     */
    public void fillData() {
    		ArrayList<HashMap<String, String>> diveList = new ArrayList<HashMap<String, String>>();
    		// Reset first so a null or empty cursor leaves zero dives and no navigation table.
    		SCUBALogGlobals.numberOfDives = 0;
    		SCUBALogGlobals.orderedDiveNumbers = null;
    		
        Cursor diveCursor = diveDB.fetchAllDives(SCUBALogGlobals.sortFieldName);
        if (diveCursor != null) {
        		startManagingCursor(diveCursor);
        		if (diveCursor.moveToFirst()) {
        			// Row i holds the dive numbered firstDiveNumber + i: [0] is the previous dive
        			// in display order and [1] is the next, with -1 at either end. Indexing stays
        			// in bounds only while dive numbers run contiguously from firstDiveNumber
        			// across all rows.
        			SCUBALogGlobals.orderedDiveNumbers = new int[diveCursor.getCount()][2];
        			int lastDiveNumber = -1;
        			int currentDiveNumber = -1;
        			int lastIndex = -1;
        			int indexIntoArray = -1;
        			int i = diveCursor.getColumnIndex("dive_number");
        			do {
        				diveList.add(htmFromCursor(diveCursor));
        				++SCUBALogGlobals.numberOfDives;
        				currentDiveNumber = diveCursor.getInt(i);
        				// Example with firstDiveNumber 1 and cursor order 3, 1, 2: row 2 gets
        				// previous -1, row 0 gets previous 3 and row 2 next 1, row 1 gets previous
        				// 1 and row 0 next 2, and row 1 next is set to -1 after the loop.
        				indexIntoArray = currentDiveNumber - SCUBALogGlobals.firstDiveNumber;
        				SCUBALogGlobals.orderedDiveNumbers[indexIntoArray][0] = lastDiveNumber;
        				if (lastIndex >= 0) {
        					SCUBALogGlobals.orderedDiveNumbers[lastIndex][1] = currentDiveNumber;
        				}
        				lastDiveNumber = currentDiveNumber;
        				lastIndex = indexIntoArray;
        			} while (diveCursor.moveToNext());
        			// Terminates the chain at the last dive read.
        			SCUBALogGlobals.orderedDiveNumbers[indexIntoArray][1] = -1;
        		}
        		// The cursor is released from activity management before closing, since its data
        		// has already been copied into maps.
        		stopManagingCursor(diveCursor);
        		diveCursor.close();
        		if (SCUBALogGlobals.numberOfDives > 0 && SCUBALogGlobals.sortFieldName.equals("max_depth")) {
        			// The maps are copied into an array for Arrays.sort, then the list and
        			// navigation links are rebuilt in the new order using the same linking steps
        			// as above.
        			HashMap<String, String> diveMaps[] = new HashMap [ diveList.size() ];
        			int i = 0;
        			for (i = 0; i < diveMaps.length; ++i) {
        				diveMaps[i] = diveList.get(i);
        			}
        			Arrays.sort(diveMaps, compareDepths);
        			diveList.clear();
        			int lastDiveNumber = -1;
        			int currentDiveNumber = -1;
        			int lastIndex = -1;
        			int indexIntoArray = -1;
        			for (i = 0; i < diveMaps.length; ++i) {
        				diveList.add(diveMaps[i]);
        				currentDiveNumber = Integer.parseInt(diveMaps[i].get("dive_number"));
        				indexIntoArray = currentDiveNumber - SCUBALogGlobals.firstDiveNumber;
        				SCUBALogGlobals.orderedDiveNumbers[indexIntoArray][0] = lastDiveNumber;
        				if (lastIndex >= 0) {
        					SCUBALogGlobals.orderedDiveNumbers[lastIndex][1] = currentDiveNumber;
        				}
        				lastDiveNumber = currentDiveNumber;
        				lastIndex = indexIntoArray;
        			}
        			SCUBALogGlobals.orderedDiveNumbers[indexIntoArray][1] = -1;
        		}
        }
        
        // Set up our adapter
        String[] from = new String[] { "dive_number", "date", "location" };
        int[] to = new int[] { R.id.row_dive_number, R.id.row_date, R.id.row_site };
        // Map keys in from are bound by position to the row views in to, so the two arrays must
        // stay aligned.
        SimpleAdapter diveAdapter = new SimpleAdapter(this, diveList, R.layout.dive_list_row, from, to);
        setListAdapter(diveAdapter);
    }

    /**
     * Turns the current cursor row into the map shown by one list row; the dive number is stored
     * as text so it can be parsed back from the row view later. Returns null for a null cursor.
     */
    private HashMap<String,String> htmFromCursor(Cursor c) {
    		HashMap<String, String> hMap = null;
    		if (c != null) {
    			int i = c.getColumnIndex("dive_number");
    			int j = c.getColumnIndex("date");
    			int k = c.getColumnIndex("location");
    			hMap = new HashMap<String, String>();
    			hMap.put("dive_number", String.valueOf(c.getInt(i)));
    			hMap.put("date", SCUBALogUtilities.formatDate(this, c.getLong(j)));
    			hMap.put("location", c.getString(k));
    		}
    		return hMap;
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.dive_list_menu, menu);
		// Checks the menu item whose sort string equals the current one; an unrecognised string
		// leaves no item checked.
		if (SCUBALogGlobals.sortFieldName.equals("date")) {
			menu.findItem(R.id.SortByDate).setChecked(true);
		} else if (SCUBALogGlobals.sortFieldName.equals("date DESC")) {
			menu.findItem(R.id.SortByDateDESC).setChecked(true);
		} else if (SCUBALogGlobals.sortFieldName.equals("location, date")) {
			menu.findItem(R.id.SortBySite).setChecked(true); 
		} else if (SCUBALogGlobals.sortFieldName.equals("ABS(max_depth), date")) {
			menu.findItem(R.id.SortByMaxDepth).setChecked(true);
		} else if (SCUBALogGlobals.sortFieldName.equals("ABS(max_depth) DESC, date")) {
			menu.findItem(R.id.SortByMaxDepthDESC).setChecked(true);
		} else if (SCUBALogGlobals.sortFieldName.equals("actual_bottom_time, date")) {
			menu.findItem(R.id.SortByABT).setChecked(true);	
		} else if (SCUBALogGlobals.sortFieldName.equals("actual_bottom_time DESC, date")) {
			menu.findItem(R.id.SortByABTDESC).setChecked(true);	
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent nextIntent;
		// Stays true for handled items; unknown ids take the base class result.
		boolean someMatch = true;
		switch (item.getItemId()) {
		case R.id.HelpItem:
			utility.showHelp(SCUBALogHelp.HELP_DIVE);
			break;
		case R.id.AddDiveItem:
			nextIntent = new Intent();
			nextIntent.setClassName("cc.lorrero.scubalog", "cc.lorrero.scubalog.SCUBALogDiveEdit");
			// Dive number 0 opens the editor for a new dive. ACTIVITY_DIVE_ADD makes onActivityResult
			// refresh the list.
			nextIntent.putExtra("cc.lorrero.scubalog.db_dive_number", 0);
			// Whether the editor should locate the dive follows the global GPS setting.
			nextIntent.putExtra("cc.lorrero.scubalog.need_to_locate", SCUBALogGlobals.useGPS);
			startActivityForResult(nextIntent, SCUBALogGlobals.ACTIVITY_DIVE_ADD);
			break;
		case R.id.MapDivesItem:
			utility.mapDivesOrSites(null, "dive_number", "location", 
					"date", "latitude", 
					"longitude", -1, null, null, null);
			break;
		case R.id.SortDivesItem:
			// Opening the sort submenu needs no action; the actual choices arrive as their own
			// item ids.
			break;
		case R.id.SortByDate:
			SCUBALogGlobals.sortFieldName = "date";
			item.setChecked(true);
			fillData();
			break;
		case R.id.SortByDateDESC:
			SCUBALogGlobals.sortFieldName = "date DESC";
			item.setChecked(true);
			fillData();
			break;
		case R.id.SortBySite:
			SCUBALogGlobals.sortFieldName = "location, date";
			item.setChecked(true);
			fillData();
			break;
		case R.id.SortByMaxDepth:
			SCUBALogGlobals.sortFieldName = "ABS(max_depth), date";
			fillData();
			item.setChecked(true);
			break;
		case R.id.SortByMaxDepthDESC:
			SCUBALogGlobals.sortFieldName = "ABS(max_depth) DESC, date";
			fillData();
			item.setChecked(true);
			break;
		case R.id.SortByABT:
			item.setChecked(true);
			SCUBALogGlobals.sortFieldName = "actual_bottom_time, date";
			fillData();
			break;
		case R.id.SortByABTDESC:
			item.setChecked(true);
			SCUBALogGlobals.sortFieldName = "actual_bottom_time DESC, date";
			fillData();
			break;
		case R.id.DiveStatsItem:
			nextIntent = new Intent();
			nextIntent.setClassName("cc.lorrero.scubalog", "cc.lorrero.scubalog.SCUBALogDiveStats");
			startActivity(nextIntent);
			break;
		case R.id.SendWebPagesItem:
			// Sends the contiguous dive-number range from the first dive to the last, e.g. first 1
			// with 10 dives sends 1 through 10.
			diveUtility.sendDives(diveDB, SCUBALogGlobals.firstDiveNumber, SCUBALogGlobals.firstDiveNumber+SCUBALogGlobals.numberOfDives-1);
			break;
		default:
			someMatch = super.onOptionsItemSelected(item);
		}
		return someMatch;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.dive_selected_options, menu);
		MenuItem mi = menu.findItem(R.id.UploadDiveItem);
		// The upload entry is hidden in the menu shown from this list.
		mi.setVisible(false);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// The dive number is recovered from the long-pressed row's number view rather than from
		// the adapter position.
		TextView textView = (TextView) info.targetView.findViewById(R.id.row_dive_number);
		int selectedDiveNumber = Integer.parseInt(textView.getText().toString());
		Intent nextIntent;
		boolean someMatch = true;
		switch (item.getItemId()) {
		case R.id.AddSiteItem:
			nextIntent = new Intent();
			nextIntent.setClassName("cc.lorrero.scubalog", "cc.lorrero.scubalog.SCUBALogSiteEdit");
			nextIntent.putExtra("cc.lorrero.scubalog.db_site_number", 0);
			// Site number 0 opens the site editor on a new site, seeded with the selected dive's
			// data.
			nextIntent.putExtra("cc.lorrero.scubalog.selected_dive_for_site", diveDB.fetchDiveParcel(selectedDiveNumber));
			startActivity(nextIntent);
			break;
		case R.id.DisplayDiveItem:
			diveUtility.displayDive(selectedDiveNumber);
			break;
		case R.id.EditDiveItem:
			nextIntent = new Intent();
			nextIntent.setClassName("cc.lorrero.scubalog", "cc.lorrero.scubalog.SCUBALogDiveEdit");
			nextIntent.putExtra("cc.lorrero.scubalog.db_dive_number", selectedDiveNumber);
			// ACTIVITY_DIVE_EDIT refreshes the list on RESULT_OK.
			startActivityForResult(nextIntent, SCUBALogGlobals.ACTIVITY_DIVE_EDIT);
			break;
		case R.id.CopyDiveItem:
			nextIntent = new Intent();
			nextIntent.setClassName("cc.lorrero.scubalog", "cc.lorrero.scubalog.SCUBALogDiveEdit");
			nextIntent.putExtra("cc.lorrero.scubalog.db_dive_number", 0);
			// A new dive (number 0) prefilled from the selected dive's parcel; using the add
			// request code makes a successful save refresh the list.
			nextIntent.putExtra("cc.lorrero.scubalog.dive_parcel", diveDB.fetchDiveParcel(selectedDiveNumber));
			startActivityForResult(nextIntent, SCUBALogGlobals.ACTIVITY_DIVE_ADD);
			break;
		case R.id.DeleteDiveItem:
			diveUtility.deleteDive(selectedDiveNumber);
			break;
		case R.id.SendDiveItem:
			// Sending a single dive uses a range whose start and end are the same number.
			diveUtility.sendDives(diveDB, selectedDiveNumber, selectedDiveNumber);
			break;
		case R.id.UploadDiveItem:
			diveUtility.uploadDive(diveDB, selectedDiveNumber);
			break;
		default:
			someMatch = super.onContextItemSelected(item);
		}
		return someMatch;
	}

	@Override
	protected void onListItemClick(ListView listView, View v, int position, long id) {
		super.onListItemClick(listView, v, position, id);
		TextView textView = (TextView) v.findViewById(R.id.row_dive_number);
		// A plain tap displays the dive whose number appears in the tapped row.
		int selectedDiveNumber = Integer.parseInt(textView.getText().toString());
		diveUtility.displayDive(selectedDiveNumber);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		int diveNumber;
		switch (requestCode) {
		case SCUBALogGlobals.ACTIVITY_DIVE_ADD:		// New Dive was added
			if (resultCode == RESULT_OK) {
				fillData();
			}
			break;
		case SCUBALogGlobals.ACTIVITY_DIVE_EDIT:		// Existing Dive was edited
			if (resultCode == RESULT_OK) {
				fillData();
			}
			break;
		case SCUBALogGlobals.ACTIVITY_DIVE_DISPLAY:
			if (resultCode == RESULT_OK) {
				// The display screen can return a dive number to delete; the -1 default and the
				// positive check skip deletion when none was given.
				diveNumber = intent.getIntExtra("cc.lorrero.scubalog.delete_dive_number", -1);
				if (diveNumber > 0) {
					// Delete the selected dive
					diveUtility.deleteDive(diveNumber);
				}
			}
			// The list is refilled after any display result, whether or not the result was OK.
			fillData();
			break;
		}
	}
	
	/**
	 * Both helpers are created in onCreate from this activity and its launching intent.
	 */
	private SCUBALogUtilities utility;
	private SCUBALogDiveUtilities diveUtility;
}
