/*
 * Tests twopass_main's second-factor flow against an HttpServer bound to the port of
 * R.string.twoserver. Its handler records each request body by path and answers with the canned
 * reply a test stored for that path. Helpers build the steps in the order the screen needs them:
 * tokenForAlice issues token T1 and waits for the screen to open the authenticator. callback
 * starts a second screen as the authenticator's return link, and sendMotp answers an MOTP prompt.
 * Tests then check toasts, button visibility, the JSON sent and the rows written to xid_log4.
 */
package com.lorvirix.mtu_abookn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The jobs of twopass_main against a server on the twoserver port with a canned reply per path. */
@RunWith(RobolectricTestRunner.class)
public class twopass_mainTest {
	static final String REQ = "/svcif/easyauth/req", CHECK = "/svcif/easyauth/check", MOTP = "/svcif/motp/check";
	/**
	 * Concurrent maps because the server's handler thread writes bodies and reads replies while
	 * the test thread does the reverse.
	 */
	final Map<String, String> replies = new ConcurrentHashMap<>(), bodies = new ConcurrentHashMap<>();
	Application app;
	HttpServer server;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Gives the shadow media player information for the default notification sound, which the
		// success screen plays.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app,
				RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)), new ShadowMediaPlayer.MediaInfo());
		// Uri.getPort is -1 when the URL has no explicit port, so twoserver must name one for this
		// bind to work.
		int port = Uri.parse(app.getString(R.string.twoserver)).getPort();
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			bodies.put(path, new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			String reply = replies.get(path);
			byte[] out = reply == null ? new byte[0] : reply.getBytes(StandardCharsets.UTF_8);
			// A path with no stored reply gets 500 and no body; length -1 tells HttpServer there
			// is no body, whereas 0 would mean chunked.
			ex.sendResponseHeaders(reply == null ? 500 : 200, out.length == 0 ? -1 : out.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		});
		server.start();
	}

	@After
	public void tearDown() {
		// Each test binds the same port in setUp, so the server must be stopped here or the next
		// bind fails.
		server.stop(0);
	}

	static void await(BooleanSupplier done) throws InterruptedException {
		// At most 200 rounds of 25 ms, about 5 seconds; idling the main looper each round runs
		// callbacks posted to it, which is what changes the screen.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	static twopass_main start(Intent intent) {
		return Robolectric.buildActivity(twopass_main.class, intent).setup().get();
	}

	twopass_main requestToken(String id) {
		return start(new Intent(app, twopass_main.class).putExtra("id", id));
	}

	/** Requests token T1 for alice, until the screen opens the next activity. */
	twopass_main tokenForAlice() throws Exception {
		replies.put(REQ, "{\"RESULT\":\"true\",\"ACCESS_TOKEN\":\"T1\"}");
		twopass_main screen = requestToken("alice");
		// peek rather than get, so the started intent stays queued for tests that read it with
		// getNextStartedActivity.
		await(() -> shadowOf(app).peekNextStartedActivity() != null);
		return screen;
	}

	/** The authenticator app opens the callback with this token. */
	twopass_main callback(String token, String checkReply) {
		replies.put(CHECK, checkReply);
		// The reply is stored before the screen starts so it is ready whenever the check request
		// arrives. This scheme and host match the CALLBACK the token request puts in the
		// authenticator link.
		return start(new Intent(Intent.ACTION_VIEW, Uri.parse("callmtusmartcheck://twopass?ACCESS_TOKEN=" + token)));
	}

	twopass_main approved() throws Exception {
		tokenForAlice();
		twopass_main screen = callback("T1", "{\"RESULT\":\"true\"}");
		await(() -> twopass_main.okbutton.getVisibility() == View.VISIBLE);
		return screen;
	}

	twopass_main askedForMotp() throws Exception {
		tokenForAlice();
		// RESULT_CODE 007 is the reply that makes the screen show the MOTP field and button, which
		// askedForMotp waits for.
		twopass_main screen = callback("T1", "{\"RESULT\":\"false\",\"RESULT_CODE\":\"007\",\"MESSAGE\":\"MOTP\"}");
		await(() -> twopass_main.motpbutton.getVisibility() == View.VISIBLE);
		return screen;
	}

	/** Types the number and presses MOTP확인, with the server's reply to it. */
	void sendMotp(String number, String reply) {
		replies.put(MOTP, reply);
		twopass_main.motptext.setText(number);
		twopass_main.motpbutton.performClick();
	}

	/**
	 * Lists xid_log4 as mac_id,mac_nm; per row, so one row for alice reads "alice,alice;". Unlike
	 * TwopassStart's dump, a missing table throws here and fails the test.
	 */
	String rows() {
		SQLiteDatabase db = app.openOrCreateDatabase("xid_menu", Context.MODE_PRIVATE, null);
		StringBuilder s = new StringBuilder();
		try (Cursor c = db.rawQuery("select mac_id, mac_nm from xid_log4", null)) {
			while (c.moveToNext()) {
				s.append(c.getString(0)).append(',').append(c.getString(1)).append(';');
			}
		}
		db.close();
		return s.toString();
	}

	static void assertSuccessShown() {
		assertEquals("인증이 완료되었습니다", twopass_main.msgtext.getText().toString());
		assertEquals(View.VISIBLE, twopass_main.fingerimage.getVisibility());
		assertEquals(View.VISIBLE, twopass_main.okbutton.getVisibility());
	}

	@Test
	public void startShowsTitle() {
		start(new Intent(app, twopass_main.class));
		assertEquals("2차 인증", twopass_main.maintext.getText().toString());
	}

	@Test
	public void tokenRequestOpensAuthenticatorAndCloses() throws Exception {
		// The screen finishes once it has opened the authenticator link, which carries token T1
		// and the return address unescaped.
		assertTrue(tokenForAlice().isFinishing());
		assertEquals("easyauthapp://action?ACCESS_TOKEN=T1&CALLBACK=callmtusmartcheck://twopass",
				shadowOf(app).getNextStartedActivity().getDataString());
		JSONObject sent = new JSONObject(bodies.get(REQ));
		assertEquals("MTU", sent.getString("OID_KEY"));
		assertEquals("mtu", sent.getString("SID"));
		assertEquals("alice", sent.getString("USER_ID"));
	}

	@Test
	public void tokenRefusedShowsMessageAndStays() throws Exception {
		replies.put(REQ, "{\"RESULT\":\"false\",\"MESSAGE\":\"unknown user\"}");
		// A RESULT of false leaves the screen open, shows MESSAGE as a toast and starts nothing.
		twopass_main screen = requestToken("carol");
		await(() -> "unknown user".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(screen.isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void failedRequestShowsAllMessage1AndCloses() throws Exception {
		// No reply is stored, so the handler answers 500; the screen then shows all_message1 and
		// finishes.
		twopass_main screen = requestToken("alice");
		await(screen::isFinishing);
		assertEquals(app.getString(R.string.all_message1), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void missingAuthenticatorOpensStorePage() throws Exception {
		// With checkActivities on, starting an intent that nothing resolves throws. The
		// authenticator link therefore fails, and only the store details intent registered below
		// can open.
		shadowOf(app).checkActivities(true);
		Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=kr.co.stonepass.easyauth"));
		ResolveInfo market = new ResolveInfo();
		market.activityInfo = new ActivityInfo();
		market.activityInfo.packageName = "market";
		market.activityInfo.name = "market.Store";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(store, market);
		tokenForAlice();
		assertEquals(store.getData(), shadowOf(app).getNextStartedActivity().getData());
	}

	@Test
	public void approvalRecordsUserAndShowsSuccess() throws Exception {
		approved();
		assertSuccessShown();
		assertEquals("T1", new JSONObject(bodies.get(CHECK)).getString("ACCESS_TOKEN"));
		// Approval writes one row holding alice as both mac_id and mac_nm.
		assertEquals("alice,alice;", rows());
	}

	@Test
	public void approvalRefusedShowsMessage() throws Exception {
		tokenForAlice();
		callback("T1", "{\"RESULT\":\"false\",\"RESULT_CODE\":\"001\",\"MESSAGE\":\"not approved\"}");
		await(() -> "not approved".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, twopass_main.motpbutton.getVisibility());
		assertEquals(View.GONE, twopass_main.okbutton.getVisibility());
	}

	@Test
	public void callbackWithAnotherTokenSendsNothing() throws Exception {
		tokenForAlice();
		// T2 differs from the issued T1. The half-second wait gives any check request time to
		// arrive, and its absent body shows none was sent.
		callback("T2", "{\"RESULT\":\"true\"}");
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(bodies.get(CHECK));
		assertEquals(View.GONE, twopass_main.okbutton.getVisibility());
	}

	@Test
	public void code007ShowsMotpFieldWhoseNumberRecordsUser() throws Exception {
		askedForMotp();
		assertEquals(View.VISIBLE, twopass_main.motptext.getVisibility());
		assertEquals(View.GONE, twopass_main.okbutton.getVisibility());
		sendMotp("123456", "{\"RESULT\":\"true\"}");
		await(() -> twopass_main.okbutton.getVisibility() == View.VISIBLE);
		assertSuccessShown();
		assertEquals(View.GONE, twopass_main.motptext.getVisibility());
		assertEquals(View.GONE, twopass_main.motpbutton.getVisibility());
		// The MOTP request carries the issued token, the typed number as USERPW and OTPTYPE 1.
		JSONObject sent = new JSONObject(bodies.get(MOTP));
		assertEquals("T1", sent.getString("ACCESS_TOKEN"));
		assertEquals("123456", sent.getString("USERPW"));
		assertEquals("1", sent.getString("OTPTYPE"));
		assertEquals("alice,alice;", rows());
	}

	@Test
	public void wrongMotpShowsMessage() throws Exception {
		askedForMotp();
		sendMotp("000000", "{\"RESULT\":\"false\",\"MESSAGE\":\"wrong number\"}");
		await(() -> "wrong number".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, twopass_main.okbutton.getVisibility());
		// The MOTP button stays visible after a wrong number, so the user can try again.
		assertEquals(View.VISIBLE, twopass_main.motpbutton.getVisibility());
	}

	@Test
	public void backAndOkButtonsCloseTheScreen() throws Exception {
		twopass_main screen = start(new Intent(app, twopass_main.class));
		twopass_main.backbutton.performClick();
		assertTrue(screen.isFinishing());
		// approved starts a new screen, which the OK button closes in turn.
		screen = approved();
		twopass_main.okbutton.performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void backKeyEndsTheAppOnlyBeforeSuccess() throws Exception {
		twopass_main screen = start(new Intent(app, twopass_main.class));
		screen.onBackPressed();
		assertTrue(screen.isFinishing());
		// Before success the back key also kills the app's own process, which ShadowProcess
		// records. Clearing that record makes the later check apply to the approved screen alone.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		ShadowProcess.clearKilledProcesses();
		screen = approved();
		screen.onBackPressed();
		assertTrue(screen.isFinishing());
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
	}
}
