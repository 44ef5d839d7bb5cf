/*
 * Shows the help pages in four tabs, each a WebView that loads a bundled HTML asset. The caller
 * picks the first tab shown through the integer extra cc.lorrero.scubalog.helpfor, which defaults
 * to HELP_MAIN.
 */
package cc.lorrero.scubalog;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TabHost;

public class SCUBALogHelp extends TabActivity {
	
	/**
	 * These values are tab positions: the tabs are added in the order main, dive, diver, site, so
	 * each constant must equal its tab's index for setCurrentTab to select the right one.
	 */
	public static final int HELP_MAIN	= 0;
	public static final int HELP_DIVE	= 1;
	public static final int HELP_DIVER	= 2;
	public static final int HELP_SITE	= 3;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		Intent theIntent = getIntent();
		// helpFor is checked against HELP_MAIN to HELP_SITE only after all tabs exist; a value
		// such as 7 is ignored and the main tab, added first, stays selected.
		int helpFor = theIntent.getIntExtra("cc.lorrero.scubalog.helpfor",HELP_MAIN);
		
		Resources res = getResources(); // Resource object to get Drawables
		TabHost tabHost = getTabHost();  // The activity TabHost
		TabHost.TabSpec spec;  // Reusable TabSpec for each tab
		
		// Main
		spec = tabHost.newTabSpec("help_main").setIndicator(null, res.getDrawable(R.drawable.help_main_selector)).setContent(R.id.help_main_content);
		// The WebView is looked up by the same id the TabSpec uses as its content, so the page
		// loads into the view that the tab shows.
		WebView mainHelp = (WebView) findViewById(R.id.help_main_content);
		mainHelp.loadUrl("file:///android_asset/help_main.html");
		tabHost.addTab(spec);

		// Dive
		spec = tabHost.newTabSpec("help_dive").setIndicator(null, res.getDrawable(R.drawable.help_dive_selector)).setContent(R.id.help_dive_content);
		WebView diveHelp = (WebView) findViewById(R.id.help_dive_content);
		diveHelp.loadUrl("file:///android_asset/help_dive.html");
		tabHost.addTab(spec);
		
		// Diver
		spec = tabHost.newTabSpec("help_diver").setIndicator(null, res.getDrawable(R.drawable.help_diver_selector)).setContent(R.id.help_diver_content);
		WebView diverHelp = (WebView) findViewById(R.id.help_diver_content);
		diverHelp.loadUrl("file:///android_asset/help_diver.html");
		tabHost.addTab(spec);
		
		// Site
		spec = tabHost.newTabSpec("help_site").setIndicator(null, res.getDrawable(R.drawable.help_site_selector)).setContent(R.id.help_site_content);
		WebView siteHelp = (WebView) findViewById(R.id.help_site_content);
		siteHelp.loadUrl("file:///android_asset/help_site.html");
		tabHost.addTab(spec);
		
		// Set starting tab once if valid
		if ((helpFor >= HELP_MAIN) && (helpFor <= HELP_SITE))
			tabHost.setCurrentTab(helpFor);
	}
	
	/**
	 * Only hands the change to the superclass; Android calls this just for changes the activity
	 * declares it handles itself, and in those cases the tabs are not rebuilt.
	 */
	@Override
	public void onConfigurationChanged(Configuration conf) {
	    // ignore orientation change because we will handle it
	    super.onConfigurationChanged(conf);
	}	
	
}
