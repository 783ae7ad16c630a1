/*
 * Drives twopass_main through a whole sign-in against a server on the twoserver port, printing
 * each screen instead of asserting. run starts the screen with the id from -Did and waits in show.
 * It then replays the authenticator's callback with the token the screen handed out. When the MOTP
 * field appears, it types the -Dmotp number and presses its button. show is the only wait: it
 * polls the main looper until the screen changes, then dumps texts, the newest toast, button
 * states and xid_log4 rows.
 */
package com.lorvirix.mtu_abookn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Runs twopass_main in its host, Robolectric, against the stand-in server (README):
 * mvn -q test -Dtest=TwopassStart -Did=bob -Dmotp=123456
 * Its name matches none of Surefire's patterns, so the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class TwopassStart {
	Application app = RuntimeEnvironment.getApplication();

	/** Waits for the server's reply to change the screen, then prints what the screen shows. */
	void show(String step, int toasts) throws InterruptedException {
		// Polls at most 1600 times 25 ms, about 40 seconds, idling the main looper each round so
		// callbacks posted to it run. It stops early on a toast beyond the toasts count passed in,
		// on a started activity, or on a visible OK button. peek leaves the started activity
		// queued for run to take.
		for (int i = 0; i < 1600 && ShadowToast.shownToastCount() == toasts
				&& shadowOf(app).peekNextStartedActivity() == null
				&& twopass_main.okbutton.getVisibility() != View.VISIBLE; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println("== " + step);
		System.out.println("text: " + twopass_main.maintext.getText() + " / " + twopass_main.msgtext.getText());
		System.out.println("toast: " + (ShadowToast.shownToastCount() > toasts ? ShadowToast.getTextOfLatestToast() : ""));
		System.out.println("OK shown: " + (twopass_main.okbutton.getVisibility() == View.VISIBLE)
				+ ", MOTP shown: " + (twopass_main.motpbutton.getVisibility() == View.VISIBLE));
		// openOrCreateDatabase makes an empty database if the screen has not written one, so a
		// missing table surfaces below as SQLiteException rather than here.
		SQLiteDatabase db = app.openOrCreateDatabase("xid_menu", Context.MODE_PRIVATE, null);
		try (Cursor c = db.rawQuery("select mac_id, mac_nm from xid_log4", null)) {
			while (c.moveToNext()) {
				System.out.println("xid_log4: " + c.getString(0) + ", " + c.getString(1));
			}
		} catch (SQLiteException e) {
			System.out.println("xid_log4: no table yet");
		}
		db.close();
	}

	@Test
	public void run() throws Exception {
		// The device's notification sound, which success plays
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app,
				RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)), new ShadowMediaPlayer.MediaInfo());
		Robolectric.buildActivity(twopass_main.class,
				new Intent(app, twopass_main.class).putExtra("id", System.getProperty("id"))).setup();
		show("token request for " + System.getProperty("id"), 0);
		// Null when the token request opened nothing, as on a refusal, so there is no callback to
		// replay.
		Intent auth = shadowOf(app).getNextStartedActivity();
		if (auth == null) {
			return;
		}
		// The authenticator app: opens its CALLBACK with its ACCESS_TOKEN
		Uri data = auth.getData();
		System.out.println("authenticator app opened: " + data);
		// Counted before the second screen starts so the next show reports only a toast caused by
		// the callback.
		int toasts = ShadowToast.shownToastCount();
		Robolectric.buildActivity(twopass_main.class, new Intent(Intent.ACTION_VIEW, Uri.parse(
				data.getQueryParameter("CALLBACK") + "?ACCESS_TOKEN=" + data.getQueryParameter("ACCESS_TOKEN")))).setup();
		show("authenticator callback", toasts);
		if (twopass_main.motptext.getVisibility() == View.VISIBLE) {
			twopass_main.motptext.setText(System.getProperty("motp", ""));
			toasts = ShadowToast.shownToastCount();
			twopass_main.motpbutton.performClick();
			show("MOTP확인 with " + twopass_main.motptext.getText(), toasts);
		}
	}
}
