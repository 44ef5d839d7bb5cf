/*
 * Shows dive sites from the database as a list: either every site, or only the site numbers passed
 * in the launching intent, in that order. fillData copies each cursor row into a map, binds three
 * of its columns to the row layout, and recounts the shared global site count that the send-all
 * item uses. Tapping a row either returns that site as a parcel to the caller, when the intent
 * asked for a site choice, or opens the display screen. Edit, add, copy and display screens report
 * back through onActivityResult, which refills the list. The database adapter is opened in
 * onCreate and closed in onDestroy, and every handler uses it between those two calls.
 */
package cc.lorrero.scubalog;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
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
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

//===================================================
//
// Show a list of sites, allow user to manipulate.
//
//===================================================

public class SCUBALogSiteList extends ListActivity
{
    /**
     * Used by every handler and by fillData, so it must stay open from onCreate until onDestroy
     * nulls it.
     */
    private SCUBALogDBAdapter siteDB;
    private SCUBALogUtilities utility;
    private SCUBALogSiteUtilities siteUtility;

    /**
     * When true, a row tap ends this screen with the chosen site instead of displaying it.
     */
    private boolean selectingSiteForDive;
    /**
     * Null means list every site; otherwise it gives site numbers in display order. Edit and add
     * results, and a delete request, set it back to null, so later refills show all sites.
     */
    private int[] sitesToList;

    //===================================================

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set before setContentView so the inflated layout picks up the theme.
        setTheme(SCUBALogGlobals.globalTheme);

        setContentView(R.layout.site_list);

        // Lets a long press on a row reach onCreateContextMenu and onContextItemSelected.
        registerForContextMenu(this.getListView());

        utility = new SCUBALogUtilities(this, getIntent());
        siteUtility = new SCUBALogSiteUtilities(this, utility, getIntent());

        // If we got a sites list via intent, save it ...

        sitesToList = getIntent().getIntArrayExtra("cc.lorrero.scubalog.sites_to_list");

        // If we are selecting a site for a dive, remember that ...

        selectingSiteForDive = getIntent().getBooleanExtra("cc.lorrero.scubalog.selecting_site_for_dive", false);

        // Opened before fillData, which queries it straight away.
        siteDB = new SCUBALogDBAdapter(this);
        siteDB.open();

        fillData();
    }

    //===================================================

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        siteDB.close();
        siteDB = null;
    }

    //===================================================

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Ignore orientation and keyboard change
    }

    //===================================================

    private void fillData()
    {
        ArrayList<HashMap<String, String>> sites = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> oneSite;

        // Reset because the loops below recount one per listed row; the send-all menu item later
        // uses this count as its upper site number.
        SCUBALogGlobals.numberOfSites = 0;

        Cursor siteCursor = siteDB.fetchAllSites();
        if (siteCursor != null)
        {
            // The rows are copied into maps and the cursor is closed further down, so management
            // is stopped before close.
            startManagingCursor(siteCursor);

            if (siteCursor.moveToFirst())
            {
                // An empty table skips both branches, leaving an empty list and a count of zero.
                if (sitesToList == null)
                {
                    // We are listing all the sites

                    do
                    {
                        oneSite = hashMapFromSiteCursor(siteCursor);

                        sites.add(oneSite);

                        SCUBALogGlobals.numberOfSites++;
                    } while (siteCursor.moveToNext());
                }
                else
                {
                    // List only the requested sites, in the requested order

                    for (int listIndex = 0; listIndex < sitesToList.length; listIndex++)
                    {
                        // Each requested number rescans from the first row, so the list follows
                        // the requested order, not the table order. For {7, 3}, the scan stops at
                        // site 7, rewinds, then stops at site 3, giving rows 7 then 3. A number
                        // given twice is listed twice.
                        siteCursor.moveToFirst();

                        // Stops on a match, or when moveToNext fails at the end, leaving oneSite
                        // holding the last row.
                        do
                        {
                            oneSite = hashMapFromSiteCursor(siteCursor);
                        } while ((Integer.parseInt(oneSite.get("site_number")) != sitesToList[listIndex]) && siteCursor.moveToNext());

                        // Rechecked because the loop also ends on the last row without a match; a
                        // missing number is skipped with a toast and is not counted.
                        if (Integer.parseInt(oneSite.get("site_number")) == sitesToList[listIndex])
                        {
                            sites.add(hashMapFromSiteCursor(siteCursor));

                            SCUBALogGlobals.numberOfSites++;
                        }
                        else
                        {
                            utility.makeToast("ERROR: Could not find site # " + sitesToList[listIndex], Toast.LENGTH_SHORT);
                        }
                    }
                }
            }
            stopManagingCursor(siteCursor);
            siteCursor.close();
        }

        // Key i fills view i; the other columns in each map are not shown.
        String[] fromHashMapFieldNames = new String[] {"site_number", "site_name", "site_location"};
        int[] toRowFieldViews = new int[] {R.id.row_site_number, R.id.row_site_name, R.id.row_site_location};

        SimpleAdapter siteAdapter =
            new SimpleAdapter(this, sites, R.layout.site_list_row, fromHashMapFieldNames, toRowFieldViews);

        setListAdapter(siteAdapter);
    }

    //===================================================
    // Pull elements out of Cursor and put into HashMap.  Need to
    // distinguish between integer and string types.

    private HashMap<String, String> hashMapFromSiteCursor(Cursor cursor)
    {
        // A null cursor gives a null map; fillData only calls this after its own null check.
        if (cursor == null)
        {
            return null;
        }
        else
        {
            HashMap<String, String> map = new HashMap<String, String>();

            // Keys are the cursor's column names, so the map holds every column that fetchAllSites
            // returns.
            String[] fieldNames = cursor.getColumnNames();

            for (int index = 0; index < fieldNames.length; index++)
            {
                // All types should be String, except site#(primary) which is int.

                if (fieldNames[index].equals("site_number"))
                {
                    // The site number is read as an int and stored as its decimal string, so the
                    // row's text parses back with Integer.parseInt when a row is picked.
                    map.put(fieldNames[index], String.valueOf(cursor.getInt(index)));
                }
                else
                {
                    map.put(fieldNames[index], cursor.getString(index));
                }
            }

            return map;
        }
    }

    //===================================================

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.site_list_menu, menu);

        return true;
    }

    //===================================================

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // True for every item handled here; unknown items go to the superclass.
        boolean result = true;

        switch (item.getItemId())
        {
        case R.id.HelpItem:
            utility.showHelp(SCUBALogHelp.HELP_SITE);

            break;

        case R.id.AddSiteItem:
            Intent addSiteIntent = new Intent();
            addSiteIntent.setClassName("cc.lorrero.scubalog", "cc.lorrero.scubalog.SCUBALogSiteEdit");
            // Add and copy pass site number 0, and edit passes the real number. ACTIVITY_SITE_ADD is
            // shared by add and copy, and onActivityResult matches it.
            addSiteIntent.putExtra("cc.lorrero.scubalog.db_site_number", 0);
            addSiteIntent.putExtra("cc.lorrero.scubalog.need_to_locate", SCUBALogGlobals.useGPS);
            startActivityForResult(addSiteIntent, SCUBALogGlobals.ACTIVITY_SITE_ADD);

            break;

        case R.id.SendWebPagesItem:
            // Sends site numbers 1 through the count from the last fillData; when a filter is
            // active, that count is of the filtered rows.
            siteUtility.sendSites(siteDB, 1, SCUBALogGlobals.numberOfSites);

            break;

        case R.id.MapSitesItem:
            utility.mapDivesOrSites(null, "site_number", "site_location", "site_name",
                                    "site_latitude", "site_longitude", -1, null, null, null);

            break;

        default:
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    //===================================================

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, view, menuInfo);

        MenuInflater inflater = getMenuInflater();
        // The menu resource is shared with other screens; its upload entry is hidden here, so the
        // UploadSiteItem case below is not reached from this menu.
        inflater.inflate(R.menu.site_selected_options, menu);

        // Remove site upload item

        menu.findItem(R.id.UploadSiteItem).setVisible(false);
    }

    //===================================================

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean result = true;

        AdapterView.AdapterContextMenuInfo selectedRow = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // The site number is taken from the row's text, e.g. "12" gives 12, as written by
        // hashMapFromSiteCursor.
        TextView siteNumberField = (TextView) selectedRow.targetView.findViewById(R.id.row_site_number);
        int siteNumber = Integer.parseInt(siteNumberField.getText().toString());

        switch (item.getItemId())
        {
        case R.id.AddDiveItem:
            Intent addDiveIntent = new Intent();
            addDiveIntent.setClassName("cc.lorrero.scubalog", "cc.lorrero.scubalog.SCUBALogDiveEdit");
            addDiveIntent.putExtra("cc.lorrero.scubalog.db_dive_number", 0);
            // Dive number 0 with the site parcel preselected; started without a result, so this
            // list is not refreshed afterwards.
            addDiveIntent.putExtra("cc.lorrero.scubalog.selected_site_for_dive", siteDB.fetchSiteParcel(siteNumber));
            startActivity(addDiveIntent);

            break;

        case R.id.DisplaySiteItem:
            displaySite(siteNumber);

            break;

        case R.id.EditSiteItem:
            Intent editSiteIntent = new Intent();
            editSiteIntent.setClassName("cc.lorrero.scubalog", "cc.lorrero.scubalog.SCUBALogSiteEdit");
            editSiteIntent.putExtra("cc.lorrero.scubalog.db_site_number", siteNumber);
            startActivityForResult(editSiteIntent, SCUBALogGlobals.ACTIVITY_SITE_EDIT);

            break;

        case R.id.CopySiteItem:
            Intent copySiteIntent = new Intent();
            copySiteIntent.setClassName("cc.lorrero.scubalog", "cc.lorrero.scubalog.SCUBALogSiteEdit");
            copySiteIntent.putExtra("cc.lorrero.scubalog.db_site_number", 0);
            // The existing site is copied into the parcel under site number 0, and the result
            // arrives as an add.
            copySiteIntent.putExtra("cc.lorrero.scubalog.site_parcel", siteDB.fetchSiteParcel(siteNumber));
            startActivityForResult(copySiteIntent, SCUBALogGlobals.ACTIVITY_SITE_ADD);

            break;

        case R.id.SortNearbySitesItem:
            utility.makeToast("Not implemented yet ... coming soon!", Toast.LENGTH_SHORT);

            break;

        case R.id.DeleteSiteItem:
            deleteSite(siteNumber);

            break;

        case R.id.SendSiteItem:
            // The same start and end number sends a single site.
            siteUtility.sendSites(siteDB, siteNumber, siteNumber);

            break;

        case R.id.UploadSiteItem:
            siteUtility.uploadSite(siteDB, siteNumber);

            break;

        default:
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    //===================================================

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        super.onListItemClick(l, v, position, id);

        TextView siteNumberField = (TextView) v.findViewById(R.id.row_site_number);
        int siteNumber = Integer.parseInt(siteNumberField.getText().toString());

        if (selectingSiteForDive)
        {
            // We are selecting site for dive ... return SiteParcel via return Intent ...

            Intent returnIntent = new Intent();
            // The caller receives the full site snapshot, not only its number.
            returnIntent.putExtra("cc.lorrero.scubalog.selected_site_for_dive", siteDB.fetchSiteParcel(siteNumber));

            // The result is set before finish so the caller sees RESULT_OK with the parcel.
            setResult(RESULT_OK, returnIntent);  // Pass parcelized SiteParcel back to caller ...
            finish();
        }
        else
        {
            // Otherwise, just display the site

            displaySite(siteNumber);
        }
    }

    //===================================================

    private void displaySite(int siteNumber)
    {
        Intent displaySiteIntent = new Intent();
        displaySiteIntent.setClassName("cc.lorrero.scubalog", "cc.lorrero.scubalog.SCUBALogSiteDisplay");
        displaySiteIntent.putExtra("cc.lorrero.scubalog.db_site_number", siteNumber);
        // ACTIVITY_SITE_DISPLAY makes onActivityResult refill the list on every return from the display. It
        // deletes the site when the display asks for that.
        startActivityForResult(displaySiteIntent, SCUBALogGlobals.ACTIVITY_SITE_DISPLAY);
     }

    //===================================================

    private void deleteSite(final int siteNumber)
    {
        // Deletion waits for confirmation, and this method returns before the user answers. The
        // dialog cannot be dismissed with Back, so only Yes or No closes it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Are you sure you want to delete the site?")
               .setCancelable(false)
               .setPositiveButton("Yes", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                        // The refill runs after the delete so the removed row disappears at once.
                        siteDB.deleteSite(siteNumber);
                        fillData();
                    }
                })
               .setNegativeButton("No", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    //===================================================

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent extras)
    {
        super.onActivityResult(requestCode, resultCode, extras);

        switch (requestCode)
        {
        case SCUBALogGlobals.ACTIVITY_SITE_EDIT:
            // An edit refills only on RESULT_OK and drops any filter.
            if (resultCode == RESULT_OK)
            {
                // We did a site edit ... repop

                sitesToList = null;
                fillData();
            }

            break;

        case SCUBALogGlobals.ACTIVITY_SITE_ADD:
            // Add and copy both use this request code.
            if (resultCode == RESULT_OK)
            {
                 // We did a site add ... repop

                sitesToList = null;
                fillData();
            }

            break;

        case SCUBALogGlobals.ACTIVITY_SITE_DISPLAY:
             // The display screen can ask for a deletion through its result. Missing extras
             // default to -1, and the check below skips 0 and negatives.
             if (resultCode == RESULT_OK)
             {
                int deleteSiteNumber = extras.getIntExtra("cc.lorrero.scubalog.delete_site_number", -1);
                if (deleteSiteNumber > 0)
                {
                    // Only opens the confirm dialog; the actual delete and its refill happen
                    // later, in the Yes handler.
                    deleteSite(deleteSiteNumber);
                    sitesToList = null;
                }
             }

             // Runs for every result code, and right away, before any delete dialog is answered.
             fillData();

             break;
        }
    }
}
