/*
 * Main menu activity of the dive log. On creation it checks external storage, loads preferences
 * and shared globals, builds the SD-card and private database paths, decides whether dive saving
 * is limited, and starts a photo rebuild if one is still pending. The menu buttons open the list,
 * edit, site and diver screens, while the options menu opens export and import pickers whose
 * choices copy the SQLite file to or from the SD card, another app, or a Dropbox account. A
 * Dropbox transfer needs authentication first, so the static resumingFrom flag records the pending
 * direction and onResume finishes the transfer when control returns. Blocking work runs in
 * AsyncTask subclasses that show a progress dialog and report back on the UI thread, and every
 * import ends with checkFirstDiveData and a photo rebuild against the copied database.
 */
package cc.lorrero.scubalog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.List;

/**
 * Also the click listener for both the export and the import picker; onClick tells them apart
 * through dialogDisplayed.
 */
public class SCUBALog extends Activity implements DialogInterface.OnClickListener {

    /**
     * Kept so the inner AsyncTask classes can build progress and alert dialogs on this activity.
     */
    private Activity thisActivity;
    private SCUBALogUtilities utility;

    /**
     * Scrambled form of the device ID; it is compared against the stored limit key and against the
     * key returned by the key app, and saveLimitKey writes it out.
     */
    private String scrambledID;

    /**
     * Static, so the pending Dropbox direction can be read by onResume after the sign-in screen
     * returns; onCreate resets it, and so does onResume once it has handled it.
     */
    private static int resumingFrom = 0;
    private static final int RESUMING_FROM_NOTHING = 0;
    private static final int RESUMING_FROM_DROPBOX_AUTH_FOR_IMPORT = 1;
    private static final int RESUMING_FROM_DROPBOX_AUTH_FOR_EXPORT = 2;

    /**
     * Null until authorizeDropbox builds a session; copyDBToDropbox and copyDBFromDropbox use null
     * to decide whether authentication must start first.
     */
    private DropboxAPI<AndroidAuthSession> dropboxAPI = null;

    /**
     * Copy kept in the app files directory on external storage: the source for SD import and the
     * target for SD export.
     */
    private String sdCardFilePath;
    /**
     * The live database file; both SD copy directions and both Dropbox transfers read or overwrite
     * this file directly.
     */
    private String sqlLiteDBPath;

    private static final int EXPORT_DIALOG_ID = 1;
    private static final int IMPORT_DIALOG_ID = 2;

    /**
     * Set each time a picker is created or shown again, so onClick knows which option array the
     * tapped index belongs to.
     */
    private int dialogDisplayed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        thisActivity = this;

        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the inflated layout picks it up.
        setTheme(SCUBALogGlobals.globalTheme);
        setContentView(R.layout.menu);

        // Set up the utility methods for global use throughout the code
        utility = new SCUBALogUtilities(this, null);

        // Make sure that external storage is available
        String state = Environment.getExternalStorageState();
        // Without mounted storage the files directory is unreachable, so the activity finishes
        // before touching preferences or globals; the shared state means the card is mounted by a
        // computer over USB, hence the extra hint.
        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            utility.makeToast("SCUBA Log ERROR: External storage (SD card) not available",Toast.LENGTH_LONG);
            if (state.equals(Environment.MEDIA_SHARED)) {
                utility.makeToast("SCUBA Log ADVICE: Unmount the external storage (SD card) from your computer",
                                  Toast.LENGTH_LONG);
            }
            finish();
            return;
        }

        // getPreferences gives this activity its own private preference file; saveLimitKey and
        // onPause write to the same one.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        // Load up the preferences
        SCUBALogGlobals.loadPreferences(prefs);

        // Initialize globals
        if (!SCUBALogGlobals.initializeGlobals(this, utility)) {
            // When global setup fails the activity closes without building paths or checking the
            // dive limit.
            finish();
            return;
        }

        // Now that globals are set, we can copy in the static utilities
        SCUBALogUtilities.initializeStaticUtilities(this);

        // Construct file paths
        sdCardFilePath = SCUBALogGlobals.appFilesDir + "/" + SCUBALogDBAdapter.DATABASE_NAME;
        sqlLiteDBPath = Environment.getDataDirectory() + "/data/" + getPackageName() +
                        "/databases/" + SCUBALogDBAdapter.DATABASE_NAME;

        // Should the preferences intent be displayed?
        if (SCUBALogGlobals.defaultsSet == -1) {
            // A defaultsSet value of -1 opens the preferences screen on top of this menu without
            // waiting for a result.
            Intent preferencesIntent = new Intent();
            preferencesIntent.setClassName("cc.lorrero.scubalog", "cc.lorrero.scubalog.SCUBALogPreferences");
            startActivity(preferencesIntent);
        }

        // The device ID feeds scramble so the stored limit key is tied to this device; a fixed
        // fallback string stands in when the ID is null.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId = tm.getDeviceId();
        if (deviceId == null)
            deviceId = "ILikeTrafficLights";
        scrambledID = scramble(deviceId);
        String limitKey = prefs.getString("limit_key",null);
        // There are three outcomes. A stored key that matches this device lifts the limit at once.
        // Otherwise, if the key app is installed, it is launched and the decision waits for
        // request code 12 in onActivityResult. Otherwise the free-dive limit applies now.
        if ((limitKey != null) && limitKey.equals(scrambledID)) {
            SCUBALogGlobals.limitOnDivesSaved = -1;
        } else if (haveSCUBALogKey()) {
            SCUBALogGlobals.limitOnDivesSaved = -1;
        } else {
            setLimitedSCUBALog();
        }

        // Incremented only on creations that get past the storage and globals checks.
        SCUBALogGlobals.numberOfRuns++;

        // The flag is set as soon as the background rebuild starts, not when it finishes.
        if (!SCUBALogGlobals.photoUpgradeDone) {
            // Need to copy photos from gallery to our private storage
            populatePhotosTable("Photo database upgrade completed");
            SCUBALogGlobals.photoUpgradeDone = true;
        }

        resumingFrom = RESUMING_FROM_NOTHING;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // If authentication to connect Dropbox account was initiated, need to handle completion
        if ((resumingFrom == RESUMING_FROM_DROPBOX_AUTH_FOR_IMPORT) ||
            (resumingFrom == RESUMING_FROM_DROPBOX_AUTH_FOR_EXPORT)) {
            // resumingFrom is only set by authorizeDropbox, which builds dropboxAPI in the same
            // call, so the session exists here. On an ordinary resume the flag is
            // RESUMING_FROM_NOTHING and nothing happens.
            if (dropboxAPI.getSession().authenticationSuccessful()) {
                try {
                    // Mandatory call to complete the auth
                    dropboxAPI.getSession().finishAuthentication();

                    dropboxAPI.getSession().getOAuth2AccessToken();

                    // Ready to continue - either export or import
                    if (resumingFrom == RESUMING_FROM_DROPBOX_AUTH_FOR_IMPORT) {
                        new CopyDBFromDropbox().execute();
                    } else {
                        new CopyDBToDropbox().execute();
                    }
                } catch (IllegalStateException e) {
                    // A failure while completing the session skips the transfer and only shows an
                    // error toast.
                    utility.makeToast("ERROR: Could not complete authorization of SCUBA Log for Dropbox", Toast.LENGTH_LONG);
                }
                // Cleared in both branches so a later resume does not repeat the transfer.
                resumingFrom = RESUMING_FROM_NOTHING;
            } else {
                utility.makeToast("ERROR: Could not authorize SCUBA Log for Dropbox", Toast.LENGTH_LONG);
                resumingFrom = RESUMING_FROM_NOTHING;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Save the current preferences
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // Globals are written back on every pause, the last lifecycle point reliably reached
        // before the process may be killed, so onCreate's loadPreferences sees them next time.
        SCUBALogGlobals.savePreferences(prefs);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clean out old files from the temporary files directory
        if (SCUBALogGlobals.temporaryFilesDir != null) {
            // Copies shared by exportToApp land in this directory, and any file not modified
            // within the last day is deleted.
            String[] files = new File(SCUBALogGlobals.temporaryFilesDir).list();
            // File.list returns null when the directory is missing or unreadable, so that case is
            // skipped.
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    String oneFile = SCUBALogGlobals.temporaryFilesDir + "/" + files[i];
                    File f = new File(oneFile);
                    // The cutoff is 24*60*60*1000 = 86,400,000 ms, so a file written 25 hours ago
                    // is deleted and one from an hour ago stays.
                    if (f.lastModified() < (System.currentTimeMillis() - 24*60*60*1000)) {
                        // Delete old files
                        f.delete();
                    }
                }
            }
        }

        // Export to SD card if that is desired
        if (SCUBALogGlobals.backupToSDCard) {
            // Automatic backups run on every destroy when enabled, including after Exit. The
            // Dropbox backup goes through exportToApp with that app's package, not through the API
            // session.
            exportToSDCard();
        }

        // Export to Dropbox if that is desired
        if (SCUBALogGlobals.backupToDropbox) {
            exportToApp("com.dropbox.android");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.HelpItem:
                Intent helpIntent = new Intent();
                helpIntent.setClassName("cc.lorrero.scubalog", "cc.lorrero.scubalog.SCUBALogHelp");
                helpIntent.putExtra("cc.lorrero.scubalog.helpfor", SCUBALogHelp.HELP_MAIN);
                startActivity(helpIntent);
                return true;
            case R.id.PreferencesItem:
                Intent prefsIntent = new Intent();
                prefsIntent.setClassName("cc.lorrero.scubalog", "cc.lorrero.scubalog.SCUBALogPreferences");
                startActivityForResult(prefsIntent,SCUBALogGlobals.ACTIVITY_PREFERENCES);
                return true;
            // Export and Import only open a picker; the copy itself is chosen later in onClick.
            case R.id.ExportItem:
                exportDBFile();
                return true;
            case R.id.ImportItem:
                importDBFile();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // Handle clicks from the menu choices
    public void myClickHandler(View view) {
        // Dispatches on the clicked view's id; any id not listed does nothing.
        switch (view.getId()) {
            case R.id.dive_log:
                Intent in1 = new Intent();
                in1.setClassName("cc.lorrero.scubalog", "cc.lorrero.scubalog.SCUBALogDiveList");
                startActivity(in1);
                break;

            case R.id.add_dive:
                Intent in2 = new Intent();
                in2.setClassName("cc.lorrero.scubalog", "cc.lorrero.scubalog.SCUBALogDiveEdit");
                // Passes dive number 0 and the current GPS setting. The screen is started for a
                // result so that a successful save moves on to the dive list.
                in2.putExtra("cc.lorrero.scubalog.db_dive_number", 0);
                in2.putExtra("cc.lorrero.scubalog.need_to_locate", SCUBALogGlobals.useGPS);
                startActivityForResult(in2, SCUBALogGlobals.ACTIVITY_DIVE_ADD);
                break;

            case R.id.dive_sites:
                Intent in3 = new Intent();
                in3.setClassName("cc.lorrero.scubalog", "cc.lorrero.scubalog.SCUBALogSiteList");
                startActivity(in3);
                break;

            case R.id.diver_details:
                Intent in4 = new Intent();
                in4.setClassName("cc.lorrero.scubalog", "cc.lorrero.scubalog.SCUBALogDiverDisplay");
                startActivity(in4);
                break;

            case R.id.exit:
                // Finishing triggers onDestroy, which runs the temp-file cleanup and any automatic
                // backups.
                finish();
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Unknown ids return null.
        Dialog dialog = null;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Both pickers use this activity as their listener; dialogDisplayed is set here for the
        // first showing.
        switch (id) {
            case EXPORT_DIALOG_ID:
                builder.setTitle("Export to ...");
                builder.setItems(R.array.export_options, this);
                dialogDisplayed = EXPORT_DIALOG_ID;
                dialog = builder.create();
                break;
            case IMPORT_DIALOG_ID:
                builder.setTitle("Import from ...");
                builder.setItems(R.array.import_options, this);
                dialogDisplayed = IMPORT_DIALOG_ID;
                dialog = builder.create();
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // showDialog caches created dialogs, so onCreateDialog runs only for a picker's first
        // showing; resetting dialogDisplayed here keeps it correct when the user alternates
        // between pickers.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case EXPORT_DIALOG_ID:
                dialogDisplayed = EXPORT_DIALOG_ID;
                break;
            case IMPORT_DIALOG_ID:
                dialogDisplayed = IMPORT_DIALOG_ID;
                break;
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is the item's position in the option array, so these cases must follow the order
        // of R.array.export_options and R.array.import_options. For example, tapping the second
        // export entry (which = 1) uploads to Dropbox.
        switch (dialogDisplayed) {
            case EXPORT_DIALOG_ID:
                switch(which) {
                    case 0:
                        exportToSDCard();
                        break;
                    case 1:
                        copyDBToDropbox();
                        break;
                    case 2:
                        // Null means the user picks the target app from a chooser.
                        exportToApp(null);
                        break;
                }
                break;
            case IMPORT_DIALOG_ID:
                switch(which) {
                    case 0:
                        importFromSDCard();
                        break;
                    case 1:
                        copyDBFromDropbox();
                        break;
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode) {
            // Only a successful add opens the dive list; a cancelled edit returns to this menu.
            case SCUBALogGlobals.ACTIVITY_DIVE_ADD:
                // Returning from dive edit activity, go to Dive List
                if (resultCode == Activity.RESULT_OK) {
                    Intent in1 = new Intent();
                    in1.setClassName("cc.lorrero.scubalog", "cc.lorrero.scubalog.SCUBALogDiveList");
                    startActivity(in1);
                }
                break;
            // 12 is the request code used by haveSCUBALogKey. Any result other than OK with a key
            // equal to scrambledID falls through to limited mode. A matching key is saved so later
            // launches pass the check in onCreate without starting the key app.
            case 12:
                // Returning from SCUBAKey - see if SCUBA Log has limit key
                if (resultCode == Activity.RESULT_OK) {
                    String limitKey = data.getStringExtra("cc.lorrero.scubalog.limit_key");
                    if ((limitKey != null) && limitKey.equals(scrambledID)) {
                        SCUBALogGlobals.limitOnDivesSaved = -1;
                        saveLimitKey();
                        utility.generalAlert("Thank you for buying SCUBA Log. You can uninstall SCUBA Key. See the SCUBA Log help pages to get the most satisfaction!");
                        return;
                    }
                }

                setLimitedSCUBALog();
                break;
        }
    }

    /**
     * Returns true only when an activity exists for the key app's explicit component, and in that
     * case launches it; the actual decision arrives later under request code 12.
     */
    private boolean haveSCUBALogKey() {
        boolean rc = false;

        Intent in1 = new Intent();
        in1.setClassName("cc.lorrero.scubakey", "cc.lorrero.scubakey.SCUBAKey");
        PackageManager pm = getPackageManager();
        List<ResolveInfo> l = pm.queryIntentActivities(in1, PackageManager.MATCH_DEFAULT_ONLY);
        if (l.size() > 0) {
            rc = true;
            startActivityForResult(in1, 12);
        }

        return rc;
    }

    private void saveLimitKey() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("limit_key", scrambledID);
        // commit writes synchronously, so the key is stored before the thank-you alert appears.
        editor.commit();
    }

    private void setLimitedSCUBALog() {
        // The limit comes from a resource integer, and the alert is shown each time limited mode
        // is chosen.
        SCUBALogGlobals.limitOnDivesSaved = getResources().getInteger(R.integer.number_of_free_dives);
        utility.limitAlert("SCUBA Log LIMIT: I hope you find SCUBA Log useful!");
    }

    /**
     * Shifts each character by the key character at the same position, cycling through the key,
     * and maps the sum into the 95 printable codes 32..126. For example, 'A' (65) at position 0
     * with key 'S' (83) gives 148 % 95 = 53, plus 32 = 85, which is 'U'. The output has the
     * input's length, and null gives null.
     */
    private static String scramble(String s) {
        String t = "";
        String key = "SCUBALogIsAWonderfulThing";

        if (s != null) {
            for (int i = 0; i < s.length(); i++) {
                // The cast applies to the sum and % binds tighter than +, so the space offset is
                // added after the modulo.
                t += (char)(' ' + (int)(s.charAt(i) + key.charAt(i % key.length())) % 95);
            }
            return t;
        } else {
            return null;
        }
    }

    private void exportDBFile() {
        showDialog(EXPORT_DIALOG_ID);
    }

    private void importDBFile() {
        showDialog(IMPORT_DIALOG_ID);
    }

    /**
     * Overwrites the live database with the SD copy. On success, settings and the photo table are
     * reconciled with the imported data, and the success message appears only after the rebuild.
     */
    private void importFromSDCard() {
        if (!copyFile(sdCardFilePath,sqlLiteDBPath)) {
            utility.makeToast("ERROR: Could not import SCUBA Log data from SD card", Toast.LENGTH_LONG);
        } else {
            // Make sure global preferences match with that DB copy
            checkFirstDiveData();
            populatePhotosTable("SCUBA Log data imported successfully from SD card");
        }
    }

    private void exportToSDCard() {
        if (!copyFile(sqlLiteDBPath,sdCardFilePath)) {
            utility.makeToast("ERROR: Could not export SCUBA Log data to SD card", Toast.LENGTH_LONG);
        } else {
            utility.makeToast("SCUBA Log data exported successfully to SD card", Toast.LENGTH_LONG);
        }
    }

    private void exportToApp(String app) {
        // The copy goes into the temporary directory and is shared from there by file URI, leaving
        // the live database untouched; onDestroy later deletes copies older than a day.
        String tempFilePath = SCUBALogGlobals.temporaryFilesDir + "/" + SCUBALogDBAdapter.DATABASE_NAME;
        if (!copyFile(sqlLiteDBPath,tempFilePath)) {
            utility.makeToast("ERROR: Could not export SCUBA Log data to an app.", Toast.LENGTH_LONG);
        } else {
            File tempDBFile = new File(tempFilePath);
            Uri tempDBFileURI = Uri.fromFile(tempDBFile);
            Intent in4 = new Intent(android.content.Intent.ACTION_SEND);
            in4.setType("*/*");
            in4.putExtra(Intent.EXTRA_SUBJECT, "SCUBALog DB");
            in4.putExtra(Intent.EXTRA_STREAM, tempDBFileURI);
            // A package name sends the intent straight to that app; null wraps it in a chooser.
            if (app != null) {
                in4.setPackage(app);
                startActivityForResult(in4, SCUBALogGlobals.ACTIVITY_EXPORT);
            } else {
                startActivityForResult(Intent.createChooser(in4, "Export to ..."), SCUBALogGlobals.ACTIVITY_EXPORT);
            }
        }
    }

    /**
     * Returns false on any exception and swallows it. The source is opened before the destination
     * is deleted, so a missing source leaves the destination untouched.
     */
    private boolean copyFile(String srcPath, String destPath) {
        boolean rc = false;
        try {
            File srcDBFile = new File(srcPath);
            File destDBFile = new File(destPath);
            FileChannel src = new FileInputStream(srcDBFile).getChannel();
            destDBFile.delete();
            destDBFile.createNewFile();
            FileChannel dst = new FileOutputStream(destDBFile).getChannel();
            src.transferTo(0,src.size(),dst);
            src.close();
            dst.close();
            rc = true;
        } catch (Exception e) {}
        return rc;
    }

    private void copyDBToDropbox() {
        // The first transfer in this activity instance authenticates and is then started from
        // onResume; later ones go straight to the background task.
        if (dropboxAPI == null) {
            authorizeDropbox(RESUMING_FROM_DROPBOX_AUTH_FOR_EXPORT);
        } else {
            new CopyDBToDropbox().execute();
        }
    }

    /**
     * Runs on the worker thread. It uploads the live file under dropboxFileName, replacing any
     * existing copy, with the length taken from the file. A failed close turns a finished upload
     * into a reported failure.
     */
    private boolean doCopyDBToDropbox() {
        FileInputStream inputStream = null;
        boolean success = false;

        try {
            File file = new File(sqlLiteDBPath);
            inputStream = new FileInputStream(sqlLiteDBPath);
            dropboxAPI.putFileOverwrite(SCUBALogGlobals.dropboxFileName, inputStream,
                                        file.length(), null);
            success = true;
        } catch (FileNotFoundException e) {
            success = false;
        } catch (DropboxException e) {
            success = false;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e2) {
                success = false;
            }
        }

        return success;
    }

    /**
     * The same flow as the export: authenticate on first use, otherwise start the download task
     * directly.
     */
    private void copyDBFromDropbox() {
        if (dropboxAPI == null) {
            authorizeDropbox(RESUMING_FROM_DROPBOX_AUTH_FOR_IMPORT);
        } else {
            new CopyDBFromDropbox().execute();
        }
    }

    /**
     * Runs on the worker thread; on success the live database is replaced before onPostExecute
     * reconciles settings, and a failed close is reported as failure.
     */
    private boolean doCopyDBFromDropbox() {
        FileOutputStream outputStream = null;
        boolean success = false;

        try {
            // Fetched whole before the log is opened for writing, so a failed fetch keeps the log
            ByteArrayOutputStream fetched = new ByteArrayOutputStream();
            dropboxAPI.getFile(SCUBALogGlobals.dropboxFileName, null, fetched, null);
            outputStream = new FileOutputStream(sqlLiteDBPath);
            fetched.writeTo(outputStream);
            success = true;
        } catch (IOException e) {
            success = false;
        } catch (DropboxException e) {
            success = false;
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e2) {
                success = false;
            }
        }

        return success;
    }

    /**
     * Builds the session from the app key and secret string resources. startOAuth2Authentication
     * leaves this activity for the sign-in flow, and onResume reads the result.
     */
    private void authorizeDropbox(int state) {

        // Recorded before leaving the activity so onResume knows which transfer to run.
        resumingFrom = state;
        AccessTokenPair accessTokenPair = new AccessTokenPair(getString(R.string.DROPBOX_APP_KEY),
                                                              getString(R.string.DROPBOX_APP_SECRET));
        AppKeyPair appKeys = new AppKeyPair(getString(R.string.DROPBOX_APP_KEY),
                                            getString(R.string.DROPBOX_APP_SECRET));
        AndroidAuthSession session = new AndroidAuthSession(appKeys, accessTokenPair);
        dropboxAPI = new DropboxAPI<AndroidAuthSession>(session);

        dropboxAPI.getSession().startOAuth2Authentication(SCUBALog.this);
    }

    /**
     * Reads the first row returned by fetchAllDives and rewrites firstDiveNumber and initialCDT
     * when they disagree with it, with one alert for each change. A null cursor or an empty table
     * leaves the settings alone.
     */
    private void checkFirstDiveData() {
        // Make sure that first dive number and initial cumulative dive time match preferences

        SCUBALogDBAdapter myDbHelper = new SCUBALogDBAdapter(this);
        myDbHelper.open();

        Cursor dc = myDbHelper.fetchAllDives();
        if (dc != null) {
            // The cursor is managed only while in use, then released and closed explicitly.
            startManagingCursor(dc);
            if (dc.moveToFirst()) {
                int diveNumber = dc.getInt(dc.getColumnIndex("dive_number"));
                if (diveNumber != SCUBALogGlobals.firstDiveNumber) {
                    SCUBALogGlobals.firstDiveNumber = diveNumber;
                    utility.generalAlert("The first dive number did not match your settings. " +
                                         "SCUBALog has automatically fixed the settings." +
                                         "You can change the settings in the \"Settings\" menu option.");
                }
                int cdt = dc.getInt(dc.getColumnIndex("cumulative_dive_time"));
                int abt = dc.getInt(dc.getColumnIndex("actual_bottom_time"));
                // The initial cumulative time is the first dive's cumulative time minus its own
                // bottom time; for example, 300 and 45 give 255.
                if ((cdt - abt) != SCUBALogGlobals.initialCDT) {
                    SCUBALogGlobals.initialCDT = cdt - abt;
                    utility.generalAlert("The initial cumulative dive time did not match your settings. " +
                                         "SCUBALog has automatically fixed the settings." +
                                         "You can change the settings in the \"Settings\" menu option.");
                }
            }
            stopManagingCursor(dc);
            dc.close();
        }

        myDbHelper.close();
    }

    /**
     * Starts the background rebuild; the message is shown only if no photo turns out to be
     * missing.
     */
    private void populatePhotosTable(String toastSaver) {
        new PopulatePhotosTable().execute(toastSaver);
    }

    /**
     * Re-registers through addPhoto every photo referenced by dives, sites and certifications,
     * strips each reference addPhoto rejects, and saves the changed records. Returns the number of
     * references removed. Toasts appear only when uiThred is true; the only call here passes false
     * from the background thread.
     */
    private int doPopulatePhotosTable(boolean uiThred) {
        SCUBALogDBAdapter myDbHelper = new SCUBALogDBAdapter(this);
        myDbHelper.open();

        // Order matters: the reset comes first and deleteUnusedPhotos last, so the latter sees the
        // records re-added by the three scans.
        myDbHelper.resetPhotos();

        boolean needToNotifyMissingPhoto = false;
        int numberMissingPhotos = 0;

        // Take steps to make sure that all the photos referenced in the repositories have a PHOTOS
        // record in the DB, so that they won't get deleted below
        Cursor dc = myDbHelper.fetchAllDives(SCUBALogGlobals.sortFieldName);
        if (dc != null) {
            startManagingCursor(dc);
            if (dc.moveToFirst()) {
                do {
                    SCUBALogDiveParcel diveParcel = myDbHelper.diveParcelFromCursor(dc);
                    boolean diveDirty = false;
                    int i = 0;
                    // i advances only when a photo is kept, because removeElementAt shifts the
                    // later photos down. With [a,b,c] and b missing: keep a (i=1), remove b so c
                    // moves to index 1, keep c (i=2), and the loop ends.
                    while ((diveParcel.photos != null) && (i < diveParcel.photos.size())) {
                        if (!myDbHelper.addPhoto(utility, diveParcel.photos.elementAt(i))) {
                            // This photo is missing from the gallery
                            // Can remove it from the Dive, but not much else to do
                            numberMissingPhotos++;
                            diveParcel.photos.removeElementAt(i);
                            if (!needToNotifyMissingPhoto) {
                                if (uiThred) {
                                    utility.makeToast("A dive photo has disappeared, and cannot be added to DB",
                                                      Toast.LENGTH_LONG);
                                }
                                needToNotifyMissingPhoto = true;
                            }
                            diveDirty = true;
                        } else {
                            i++;
                        }
                    }
                    // Only dives that lost a photo are written back.
                    if (diveDirty) {
                        myDbHelper.updateDive(diveParcel.diveNumber, diveParcel);
                    }
                } while (dc.moveToNext());
            }
            stopManagingCursor(dc);
            dc.close();
        }

        dc = myDbHelper.fetchAllSites();
        if (dc != null) {
            startManagingCursor(dc);
            if (dc.moveToFirst()) {
                // Reset for each table, so at most one toast per table.
                needToNotifyMissingPhoto = false;
                do {
                    SCUBALogSiteParcel siteParcel = myDbHelper.siteParcelFromCursor(dc);
                    boolean siteDirty = false;
                    int i = 0;
                    while ((siteParcel.photos != null) && (i < siteParcel.photos.size())) {
                        if (!myDbHelper.addPhoto(utility, siteParcel.photos.elementAt(i))) {
                            // This photo is missing from the gallery
                            // Can remove it from the Site, but not much else to do
                            numberMissingPhotos++;
                            siteParcel.photos.removeElementAt(i);
                            if (!needToNotifyMissingPhoto) {
                                if (uiThred) {
                                    utility.makeToast("A site photo has disappeared, and cannot be added to DB",
                                                      Toast.LENGTH_LONG);
                                }
                                needToNotifyMissingPhoto = true;
                            }
                            siteDirty = true;
                        } else {
                            i++;
                        }
                    }
                    if (siteDirty) {
                        myDbHelper.updateSite(siteParcel.siteNumber, siteParcel);
                    }
                } while (dc.moveToNext());
            }
            stopManagingCursor(dc);
            dc.close();
        }

        dc = myDbHelper.fetchAllCertifications();
        if (dc != null) {
            startManagingCursor(dc);
            if (dc.moveToFirst()) {
                needToNotifyMissingPhoto = false;
                do {
                    ContentValues cv = myDbHelper.certificationValuesFromCursor(dc);
                    String certPhotos = cv.getAsString("certification_photos");
                    if (certPhotos != null) {
                        // Certification photos are stored as one string of URIs joined by "&", not
                        // as a list.
                        String[] photoFiles = certPhotos.split("&");
                        boolean certificationDirty = false;
                        String newCertificationPhotos = "";
                        for (int i = 0; i < photoFiles.length; i++) {
                            if (myDbHelper.addPhoto(utility, Uri.parse(photoFiles[i]))) {
                                // Kept entries are rebuilt with a leading "&" that is stripped
                                // before saving.
                                newCertificationPhotos += "&" + photoFiles[i];
                            } else {
                                numberMissingPhotos++;
                                if (!needToNotifyMissingPhoto) {
                                    if (uiThred) {
                                        utility.makeToast("A certification photo has disappeared, and cannot be added to DB",
                                                          Toast.LENGTH_LONG);
                                    }
                                    needToNotifyMissingPhoto = true;
                                }
                                certificationDirty = true;
                            }
                        }
                        if (certificationDirty) {
                            // For example, "a&b&c" with b missing builds "&a&c", which is stored
                            // as "a&c"; if every photo is missing the column becomes null.
                            newCertificationPhotos = (newCertificationPhotos.length() > 0) ? newCertificationPhotos.substring(1) : null;
                            // Removing and then putting the value replaces it, null included.
                            cv.remove("certification_photos");
                            cv.put("certification_photos", newCertificationPhotos);
                            myDbHelper.updateCertification(cv.getAsInteger("certification_number"), cv);
                        }
                    }
                } while (dc.moveToNext());
            }
            stopManagingCursor(dc);
            dc.close();
        }

        myDbHelper.deleteUnusedPhotos();

        myDbHelper.close();

        return numberMissingPhotos;
    }

    /**
     * Dropbox import: the worker thread downloads, then the UI thread reconciles settings and
     * starts the photo rebuild, which opens its own progress dialog.
     */
    private class CopyDBFromDropbox extends AsyncTask<Void, Void, Boolean> {
        private ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(thisActivity);
            // Not cancelable, so the user cannot leave this screen while the database file is
            // being replaced.
            dialog.setCancelable(false);
            dialog.setMessage("Copying SCUBA Log data from Dropbox ...");
            dialog.setProgress(0);
            dialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... unused) {
            return doCopyDBFromDropbox();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            dialog.dismiss();
            if (result) {
                // Make sure global preferences match with that DB copy
                checkFirstDiveData();
                populatePhotosTable("SCUBA Log data imported successfully from Dropbox");
            } else {
                utility.makeToast("ERROR: Could not import SCUBA Log data from Dropbox", Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * Dropbox upload; the only follow-up is the result toast.
     */
    private class CopyDBToDropbox extends AsyncTask<Void, Void, Boolean> {
        private ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(thisActivity);
            dialog.setCancelable(false);
            dialog.setMessage("Copying SCUBA Log data to Dropbox ...");
            dialog.setProgress(0);
            dialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... unused) {
            return doCopyDBToDropbox();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            dialog.dismiss();
            if (result) {
                utility.makeToast("SCUBA Log data exported successfully to Dropbox", Toast.LENGTH_LONG);
            } else {
                utility.makeToast("ERROR: Could not export SCUBA Log data to Dropbox", Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * Runs the photo rebuild off the UI thread. The String argument is the success message, saved
     * in doInBackground and read in onPostExecute.
     */
    private class PopulatePhotosTable extends AsyncTask<String, Void, Integer> {
        private ProgressDialog dialog;
        private String toastSaver;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(thisActivity);
            dialog.setCancelable(false);
            dialog.setMessage("Making internal copies of photos ...");
            dialog.setProgress(0);
            dialog.show();
        }

        @Override
        protected Integer doInBackground(String... toastMessage) {
            // Only the first argument is used; populatePhotosTable passes exactly one.
            toastSaver = toastMessage[0];
            return doPopulatePhotosTable(false);
        }

        @Override
        protected void onPostExecute(Integer result) {
            dialog.dismiss();
            // A positive count shows a dismissable alert instead of the success toast; a zero
            // count with a null message shows nothing.
            if (result > 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
                builder.setMessage(result + " photos cannot be found in the gallery, and thus " +
                                   "cannot be copied into SCUBALog. Those photos have been deleted from " +
                                   "the dives/sites/certifications.")
                       .setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialog, int id) {
                               dialog.cancel();
                           }
                       });
                AlertDialog alert = builder.create();
                alert.show();
            } else if (toastSaver != null) {
                utility.makeToast(toastSaver, Toast.LENGTH_LONG);
            }
        }
    }

}
