/*
 * Runs the app under Robolectric and checks that sending dives or sites as web pages writes HTML
 * files to the temporary files folder and hands them to an e-mail chooser. Each test starts a
 * fresh app and adds records through helpers shared with MapJobsTest. It then opens a list screen
 * and sends from a row's context menu, from the list's own menu or from a display screen's menu.
 * sent reads the chooser that the screen started, and page reads back a written file. The last
 * tests call the dive page builder directly and check that the web page screen loads the URL it is
 * given.
 */
package cc.lorrero.scubalog;

import static cc.lorrero.scubalog.MapJobsTest.addDive;
import static cc.lorrero.scubalog.MapJobsTest.addSite;
import static cc.lorrero.scubalog.MapJobsTest.contextMenu;
import static cc.lorrero.scubalog.MapJobsTest.follow;
import static cc.lorrero.scubalog.MapJobsTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WebPageJobsTest {
	private SCUBALog main;

	@Before
	public void startApp() {
		// Clearing the settings screen that the first start launches leaves the started-activity
		// queue empty, so the next intent a test reads is the one its own send started.
		main = TestPhone.startApp();
		shadowOf(main).getNextStartedActivity();	// the first start's settings
	}

	/** Checks the e-mail chooser the screen started and returns the names of the attached files. */
	static List<String> sent(Activity from, String subject) {
		// Idling first runs whatever the send posted to the main thread, so the chooser has been
		// started before it is read.
		ShadowLooper.idleMainLooper();
		// getNextStartedActivity gives null when nothing was started, so a send that opens no
		// chooser fails at the next line.
		Intent chooser = shadowOf(from).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		assertEquals(subject, send.getStringExtra(Intent.EXTRA_SUBJECT));
		List<String> names = new ArrayList<String>();
		// Names come back in attachment order, which is why callers compare lists such as index
		// first, then pages by number.
		for (Uri attached : send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)) {
			assertEquals(SCUBALogGlobals.temporaryFilesDir, new File(attached.getPath()).getParent());
			names.add(attached.getLastPathSegment());
		}
		return names;
	}

	/**
	 * Reads the file back as UTF-8; a page that was never written makes this throw rather than
	 * return empty text.
	 */
	static String page(String name) throws Exception {
		return new String(Files.readAllBytes(new File(SCUBALogGlobals.temporaryFilesDir, name).toPath()), "UTF-8");
	}

	@Test
	public void sendOneDiveFromTheListAndFromItsDisplay() throws Exception {
		addDive(main, 1, "Reef", 10.0, 20.0);
		addDive(main, 2, "Wreck", 10.2, 20.3);
		SCUBALogDiveList list = open(main, R.id.dive_log, SCUBALogDiveList.class);
		// Row 1 is the second row, dive 2, so the send covers that dive alone and adds an index
		// page that links to it.
		contextMenu(list, 1, R.id.SendDiveItem);
		assertEquals(Arrays.asList("index.html", "002_dive.html"), sent(list, "SCUBA Log Dive 2"));
		assertTrue(page("index.html").contains("<A HREF=\"002_dive.html\">Dive 2</A>"));

		shadowOf(list.getListView()).performItemClick(0);
		SCUBALogDiveDisplay display = follow(list, SCUBALogDiveDisplay.class);
		// Sending from the display attaches only the dive's own page with no index, and its
		// subject carries just the number.
		shadowOf(display).clickMenuItem(R.id.SendWebPageItem);
		assertEquals(Arrays.asList("001_dive.html"), sent(display, "SCUBA Log 1"));
		assertTrue(page("001_dive.html").contains("<TITLE>SCUBALog Dive # 1</TITLE>"));
	}

	@Test
	public void sendAllDivesFromTheListMenu() throws Exception {
		addDive(main, 1, "Reef", 10.0, 20.0);
		addDive(main, 2, "Wreck", 10.2, 20.3);
		SCUBALogDiveList list = open(main, R.id.dive_log, SCUBALogDiveList.class);
		shadowOf(list).clickMenuItem(R.id.SendWebPagesItem);
		// The subject and index title span the first to the last dive number, here 1 - 2.
		assertEquals(Arrays.asList("index.html", "001_dive.html", "002_dive.html"), sent(list, "SCUBA Log Dive 1 - 2"));
		String index = page("index.html");
		assertTrue(index.contains("<TITLE>SCUBALog Dive #s 1 - 2</TITLE>"));
		assertTrue(index.contains("<A HREF=\"001_dive.html\">Dive 1</A>"));
		assertTrue(index.contains("<A HREF=\"002_dive.html\">Dive 2</A>"));
		assertTrue(index.contains("<TD> Wreck </TD>"));
	}

	@Test
	public void sendOneSiteFromTheListAndFromItsDisplay() throws Exception {
		addSite(main, "Blue Hole", "Dahab", 28.5, 34.5);
		addSite(main, "Canyon", "Dahab", 28.25, 34.25);
		SCUBALogSiteList list = open(main, R.id.dive_sites, SCUBALogSiteList.class);
		contextMenu(list, 1, R.id.SendSiteItem);
		assertEquals(Arrays.asList("index.html", "002_site.html"), sent(list, "SCUBA Log Site 2"));
		assertTrue(page("index.html").contains("<A HREF=\"002_site.html\">Site 2</A>"));

		shadowOf(list.getListView()).performItemClick(0);
		SCUBALogSiteDisplay display = follow(list, SCUBALogSiteDisplay.class);
		shadowOf(display).clickMenuItem(R.id.SiteSendWebPageItem);
		assertEquals(Arrays.asList("001_site.html"), sent(display, "SCUBA Log 1"));
		assertTrue(page("001_site.html").contains("<TITLE>SCUBALog Site # 1</TITLE>"));
	}

	@Test
	public void sendAllSitesFromTheListMenu() throws Exception {
		addSite(main, "Blue Hole", "Dahab", 28.5, 34.5);
		addSite(main, "Canyon", "Dahab", 28.25, 34.25);
		SCUBALogSiteList list = open(main, R.id.dive_sites, SCUBALogSiteList.class);
		shadowOf(list).clickMenuItem(R.id.SendWebPagesItem);
		assertEquals(Arrays.asList("index.html", "001_site.html", "002_site.html"), sent(list, "SCUBA Log Site 1 - 2"));
		assertTrue(page("index.html").contains("<A HREF=\"002_site.html\">Site 2</A>"));
	}

	@Test
	public void theWebPageScreenShowsTheUrlItIsGiven() {
		// Only the loaded URL is checked, so no file needs to exist at that path.
		Intent intent = new Intent();
		intent.setClassName("cc.lorrero.scubalog", "cc.lorrero.scubalog.SCUBALogWebPage");
		intent.putExtra("cc.lorrero.scubalog.web_page_url", "file:///sdcard/SCUBALog/index.html");
		SCUBALogWebPage screen = Robolectric.buildActivity(SCUBALogWebPage.class, intent).setup().get();
		WebView web = (WebView) screen.findViewById(R.id.web_display);
		assertEquals("file:///sdcard/SCUBALog/index.html", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void aDivePageHoldsItsDataWithAndWithoutPhotos() throws Exception {
		File photo = new File(SCUBALogGlobals.temporaryFilesDir, "reef.jpg");
		FileOutputStream out = new FileOutputStream(photo);
		// A real 40 by 30 JPEG is written so the page builder has a readable photo to copy.
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		SCUBALogDiveParcel dive = new SCUBALogDiveParcel();
		dive.diveNumber = 7;
		dive.site = "Reef & Wall";
		dive.notes = "Turtles\n\nA shark\nand rays";
		// The same photo is listed twice, and each entry still gets its own numbered copy, 000 and
		// 001.
		dive.photos = new Vector<Uri>(Arrays.asList(Uri.fromFile(photo), Uri.fromFile(photo)));
		dive.buddy = "Ann";
		dive.buddySignature = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
		ArrayList<Uri> attachments = new ArrayList<Uri>();
		String[] link = SCUBALogWebPage.createDiveWebPage(dive, main, attachments, true);
		// For dive 7 the file name is padded to three digits as 007_dive.html, and a dive date
		// left at zero gives the date formatDate makes of 0.
		assertEquals(Arrays.asList("007_dive.html", "Dive 7", SCUBALogUtilities.formatDate(main, 0), "Reef & Wall"), Arrays.asList(link));
		// the photos go along as JPEG files that the page names; the signature is embedded
		List<String> names = new ArrayList<String>();
		for (Uri attached : attachments)
			names.add(attached.getLastPathSegment());
		assertEquals(Arrays.asList("007_dive.html", "007_Photo_000.jpg", "007_Photo_001.jpg"), names);
		assertTrue(new File(SCUBALogGlobals.temporaryFilesDir, "007_Photo_001.jpg").length() > 0);
		String html = page("007_dive.html");
		// The site's ampersand must appear escaped, a blank line in the notes becomes <P> and a
		// single line break becomes <BR>.
		for (String part : new String[] { "Location", "Dive times", "Conditions and equipment", "Notes", "Photos", "Recognition",
				"Reef &amp; Wall", "Turtles<P>A shark<BR>and rays", "<IMG ID='Photo_7_0' WIDTH=100 SRC='007_Photo_000.jpg'",
				"<IMG ID='Photo_7_1' WIDTH=100 SRC='007_Photo_001.jpg'", "<IMG ID='Photo_big_7' WIDTH=450 SRC=''",
				"<IMG SRC='data:image/jpeg;base64," })
			assertTrue(part, html.contains(part));

		dive.photos = new Vector<Uri>();
		dive.buddySignature = null;
		attachments.clear();
		SCUBALogWebPage.createDiveWebPage(dive, main, attachments, true);
		// With no photos, only the page itself is attached, yet the large photo placeholder stays
		// in the page.
		assertEquals(1, attachments.size());
		html = page("007_dive.html");
		assertFalse(html.contains("Photo_7_0"));
		assertFalse(html.contains("<IMG SRC="));
		assertTrue(html.contains("<IMG ID='Photo_big_7' WIDTH=450 SRC=''"));

		// a media-store photo that is not a JPEG goes along as a JPEG made from it
		File png = new File(SCUBALogGlobals.temporaryFilesDir, "reef.png");
		out = new FileOutputStream(png);
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 90, out);
		out.close();
		// PhoneContent.install lets image() turn the PNG file into a media-store Uri for the
		// dive's photo.
		PhoneContent.install();
		dive.photos = new Vector<Uri>(Arrays.asList(PhoneContent.image(png)));
		attachments.clear();
		SCUBALogWebPage.createDiveWebPage(dive, main, attachments, true);
		// Index 0 is the page, so index 1 is the first photo, which keeps a .jpg name even though
		// its source is a PNG.
		assertEquals("007_Photo_000.jpg", attachments.get(1).getLastPathSegment());
	}
}
