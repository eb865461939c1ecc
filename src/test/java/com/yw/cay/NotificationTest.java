/*
 * Checks the message poller MService: the unread badges on MainDevice and Command, one
 * notification per message, the channel picked from the sound and vibration settings, and the tap
 * intent that leads to MsgCenter. The screen under test starts the service, and runService takes
 * that start intent and runs it. A message added to the server shows up only after the main looper
 * is idled 30 s and the next poll's reply has arrived.
 */
package com.yw.cay;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.yw.cay.service.MService;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import app.support.AppPrefs;
import testsupport.AppTestBase;

public class NotificationTest extends AppTestBase {

	static ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	static String badge(Activity a, int id) {
		TextView badge = a.findViewById(id);
		// A hidden badge reads as "", so a test can tell an empty badge from "0".
		return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
	}

	/** Runs the MService that the screen started. */
	static void runService() {
		// Takes the oldest started service not yet read, which must be MService.
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(MService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(MService.class, service).create().startCommand(0, 1);
	}

	@Test
	public void newMessagesRaiseBothBadgesAndTheirNotificationOpensMsgCenter() {
		MainDevice a = start(MainDevice.class, loginDevice());
		runService();
		// Device 1 already has two unread messages on the server.
		waitUntil(() -> badge(a, R.id.AppTitleUnReadMsgTV).equals("2"));
		Command command = start(Command.class, new Intent(RuntimeEnvironment.getApplication(), Command.class));
		assertEquals("2", badge(command, R.id.badge));
		server.addMessage(1, "Geo-fence", "Blue Van left the fence");
		// Advances the looper clock 30 s so the service polls again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		waitUntil(() -> badge(a, R.id.AppTitleUnReadMsgTV).equals("3"));

		// As the assertions show, notification ids follow message order: the third message uses id
		// 3, and id 1 is still there.
		Notification n = notifications().getNotification(3);
		assertEquals("Geo-fence", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Blue Van left the fence", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("CAY-hasSound-hasVibration", n.getChannelId());
		assertNotNull(notifications().getNotification(1));
		// The tap intent carries type 1, and opening MainDevice with it moves on to MsgCenter.
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(1, tap.getIntExtra("type", -1));
		start(MainDevice.class, tap);
		awaitStarted(MsgCenter.class);

		click(a, R.id.btn_msg_center);
		awaitStarted(MsgCenter.class);
		// Opening the message center resets the unread count stored under key 1.
		assertEquals(0, AppPrefs.getInstance().getUserInt("UnReadMsg", 1));
	}

	@Test
	public void autoLoginAccountSessionPollsForEachDevicesMessages() {
		submitLogin(2, USER, "123456", true);
		awaitStarted(MainUser.class);
		// Clears the services started by the first login, so runService gets the one started by
		// the auto-login from Loading.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		start(Loading.class);
		start(MainUser.class, awaitStarted(MainUser.class));
		server.addMessage(3, "Offline", "Old Truck went offline");
		runService();
		waitUntil(() -> notifications().size() == 3);
		MainDevice a = start(MainDevice.class, new Intent(RuntimeEnvironment.getApplication(), MainDevice.class).putExtra("DeviceID", 3));
		assertEquals("1", badge(a, R.id.AppTitleUnReadMsgTV));
	}

	@Test
	public void soundAndVibrationSwitchesPickTheChannel() {
		loginDevice();
		AppPrefs prefs = AppPrefs.getInstance();
		Robolectric.buildService(MService.class).create().startCommand(0, 1);
		waitUntil(() -> notifications().size() == 2);
		// In round 0 only vibration is on, in round 1 only sound, in round 2 neither. The two
		// earlier notifications make each new id and unread count 3 + i.
		String[] channels = {"CAY-noSound-hasVibration", "CAY-hasSound-noVibration", "CAY-noSound-noVibration"};
		for (int i = 0; i < 3; i++) {
			prefs.setBoolean("IsNotiSound", i == 1);
			prefs.setBoolean("IsNotiVibrate", i == 0);
			server.addMessage(1, "Alarm " + i, "");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
			int id = 3 + i;
			waitUntil(() -> notifications().getNotification(id) != null);
			assertEquals(channels[i], notifications().getNotification(id).getChannelId());
			NotificationChannel channel = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)
					.getNotificationChannel(channels[i]);
			assertEquals(i == 0, channel.shouldVibrate());
			// Only the channel with sound enabled has a sound URI.
			assertEquals(i == 1 ? Uri.parse("android.resource://com.yw.cay/2131361792") : null, channel.getSound());
			assertEquals(3 + i, prefs.getUserInt("UnReadMsg", 1));
		}
	}
}
