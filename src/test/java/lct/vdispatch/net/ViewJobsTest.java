/*
 * Exercises the My Jobs screen and the signature flow against the local dispatch server. Each test
 * creates its own Host, logs a unit in, and has the server push job lines, waiting until each one
 * lands in the jobs table. It then checks the list order and row texts, the navigation intents,
 * delete-all, the account web tabs, and the path from a drawn stroke through Save to the server's
 * PNG and the job's signatureSynced flag. The database is read through DBManager, and uploaded
 * PNGs are read from target/signatures.
 */
package lct.vdispatch.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import lct.vdispatch.models.DBManager;
import lct.vdispatch.models.PickupAddress;
import lct.vdispatch.net.signature.SignatureActivity;
import lct.vdispatch.start.Host;
import lct.vdispatch.start.Servers;
import lct.vdispatchLight.net.R;

@RunWith(RobolectricTestRunner.class)
public class ViewJobsTest {
	Host host;

	@After
	public void tearDown() {
		host.close();
	}

	/**
	 * The password setting is "L" plus the unit, so "101" stores L101. Jobs are only sent after an
	 * LG line shows the login reached the server.
	 */
	void start(String unit, String... jobs) throws Exception {
		host = new Host(Servers.get(), "unitno", unit, "tlclic", "L" + unit);
		host.launch();
		host.act("click btnLogin");
		host.waitFor(() -> host.newLines().stream().anyMatch(l -> l.startsWith("LG")), 10000);
		for (String job : jobs) {
			// The row count is taken before each send, and the wait returns once it grows or after
			// five seconds. This way every job is stored, in order, before the test acts, and n
			// stays fixed for the lambda.
			int n = stored();
			host.act("send " + job);
			host.waitFor(() -> stored() > n, 5000);
		}
	}

	int stored() {
		// Counts every row of the jobs table through a fresh DBManager, so it also sees rows the
		// app wrote from other connections.
		return new DBManager(host.app).getReadableDatabase().rawQuery("select * from jobs", null).getCount();
	}

	static String jb(String id, String pickup) {
		// The id sits in the fifth field and the pickup in the sixth; the second address is always
		// 2 Second Ave. For example, jb("42", "83 Pickup St") yields "JB|g|8000|7|42|83 Pickup
		// St|2 Second Ave|9.50|...".
		return "JB|g|8000|7|" + id + "|" + pickup + "|2 Second Ave|9.50|One bag|40.71|-74.00|40.75|-73.98";
	}

	ListView list() {
		return (ListView) host.view("jobs");
	}

	String row(int i, int id) {
		// The index is a child of the ListView, meaning a laid-out row, and row 0 is the newest
		// job.
		return ((TextView) list().getChildAt(i).findViewById(id)).getText().toString();
	}

	/** The newest stored job with this guid: its signatureSynced and signaturePath. */
	String[] stored(String guid) {
		// Sorting by id descending makes the first row the newest when a guid was stored more than
		// once.
		Cursor c = new DBManager(host.app).getReadableDatabase().rawQuery(
				"select signatureSynced, signaturePath from jobs where guid = ? order by id desc", new String[] { guid });
		// The caller must have stored this guid; with no match the cursor has no first row to
		// read.
		c.moveToFirst();
		return new String[] { c.getString(0), c.getString(1) };
	}

	/** The customer draws a stroke and presses Save; the PNG the server stored, or null. */
	byte[] sign(String guid) throws Exception {
		File png = new File("target/signatures/" + guid + ".png");
		// Deleting first keeps a file from an earlier run from making a refused upload look
		// stored.
		png.delete();
		// Dispatches down, move and up events from (40,140) through (120,180) to (200,220).
		host.act("draw 40 140 200 220");
		host.act("click Save");
		return png.exists() ? Files.readAllBytes(png.toPath()) : null;
	}

	@Test
	public void myJobsListsNewestFirstNavigatesAndDeletesAll() throws Exception {
		// Job 43 is sent after job 42, so its pickup, 1 First St, must head the list.
		start("101", jb("42", "83 Pickup St"), jb("43", "1 First St"));
		host.act("click btnViewJobs");
		ListAdapter a = list().getAdapter();
		assertEquals(stored(), a.getCount());
		assertEquals("1 First St", ((PickupAddress) a.getItem(0)).GetPickUpAddress());
		for (int i = 1; i < a.getCount(); i++) {
			// Address ids must fall strictly down the list, so newest first holds for every pair.
			assertTrue(((PickupAddress) a.getItem(i - 1)).GetAddressId() > ((PickupAddress) a.getItem(i)).GetAddressId());
		}
		assertEquals("Accepted: True | Updated: False | Cancelled: False Un-signed", row(0, R.id.txtAccepted) + " "
				+ row(0, R.id.txtUpdated) + " " + row(0, R.id.txtCancelled) + " " + row(0, R.id.txtSignedInfo));
		// With an index, the click goes to the first matching button among all rows, here row 0's.
		// btnNav opens navigation to the pickup and btnNav2 to the destination.
		host.act("click btnNav 0");
		assertEquals("google.navigation:q=1 First St", shadowOf(host.app).getNextStartedActivity().getDataString());
		host.act("click btnNav2 0");
		assertEquals("google.navigation:q=2 Second Ave", shadowOf(host.app).getNextStartedActivity().getDataString());

		host.act("click btnDeleteAll");
		// Delete-all empties both the adapter and the table, and the toast reports the empty
		// database.
		assertEquals(0, list().getAdapter().getCount());
		assertEquals(0, stored());
		assertEquals("No jobs in Database.", ShadowToast.getTextOfLatestToast());
		host.act("back");
		host.act("click btnViewJobs");
		// Reopening with no stored jobs leaves the list without an adapter.
		assertNull(list().getAdapter());
	}

	@Test
	public void accountTabsLoadTheServersPagesForThisDriver() throws Exception {
		start("101");
		host.act("click btnViewJobs");
		// Each tab loads a page on port 4820 with this driver's number, DriverNo=101.
		host.act("tab 1");
		assertEquals("http://127.0.0.1:4820/AccResv.aspx?DriverNo=101&publickey=YOUR_PUBLIC_KEY&dclass=A",
				shadowOf((WebView) host.view("webView")).getLastLoadedUrl());
		host.act("tab 2");
		assertEquals("http://127.0.0.1:4820/MyAccJobs.aspx?DriverNo=101&dclass=A",
				shadowOf((WebView) host.view("webView")).getLastLoadedUrl());
	}

	@Test
	public void signatureFromHomeIsSavedUploadedAndMarkedSynced() throws Exception {
		// An AD line instead of JB still stores a job, here with guid a29, that the home screen's
		// signature button uses.
		start("202", "AD|a29|5|9 Home St|1 Dest Rd|12.00|Bags|40.71|-74.00");
		host.act("click btnSignature");
		assertTrue(host.top() instanceof SignatureActivity);
		byte[] uploaded = sign("a29");
		String[] job = stored("a29");
		// The job is marked synced, and its saved signature file is byte for byte what the server
		// stored.
		assertEquals("1", job[0]);
		assertArrayEquals(Files.readAllBytes(Paths.get(job[1])), uploaded);
		host.act("click btncls");
		host.act("click btnViewJobs");
		assertEquals("Signed - Uploaded", row(0, R.id.txtSignedInfo));
	}

	@Test
	public void syncOfTheSecondRowReplacesThatRow() throws Exception {
		start("101", jb("52", "83 Pickup St"), jb("53", "1 First St"));
		host.act("click btnViewJobs");
		// The record id and guid are read before the sync, because row 1 is rebuilt afterwards.
		String id = row(1, R.id.txtRecordID), guid = ((PickupAddress) list().getAdapter().getItem(1)).GetGuid();
		host.act("click btnSyncSignature 1");
		assertNotNull(sign(guid));
		// The synced row keeps its record id and position, and the newer row 0 stays un-signed.
		assertEquals(id + " Signed - Uploaded", row(1, R.id.txtRecordID) + " " + row(1, R.id.txtSignedInfo));
		assertEquals("Un-signed", row(0, R.id.txtSignedInfo));
	}

	@Test
	public void refusedUploadLeavesTheJobUnsynced() throws Exception {
		// The empty id gives the job an empty guid, which sign and stored use below; the server
		// stores no PNG for it.
		start("101", jb("", "5 Empty Id St"));
		host.act("click btnViewJobs");
		host.act("click btnSyncSignature 0");
		assertNull(sign(""));
		assertEquals("Signature upload failed", ShadowToast.getTextOfLatestToast());
		assertEquals("0", stored("")[0]);
		// The signature is still saved on the device even though the upload failed.
		assertTrue(new File(stored("")[1]).exists());
		host.act("back");
		host.act("click btnViewJobs");
		assertEquals("Signed - Not uploaded", row(0, R.id.txtSignedInfo));
		// Clearing the toasts makes the next assertion see only the retry's toast.
		ShadowToast.reset();
		host.act("click btnSyncSignature 0");
		assertEquals("Signature upload failed", ShadowToast.getTextOfLatestToast());
		assertEquals("0", stored("")[0]);
	}
}
