/*
 * Tests of the app's start path: each test sets up the stub server and this device (a member
 * joined or not, a push token, denied permissions, a higher app version, a moved host), starts
 * Starter as the launcher would and follows the screen it starts next with next(). AppTest gives
 * every test a new app and server, so values put in srv.store or doc here do not reach the next
 * test.
 */
package com.sky.and.mania.acts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.TextView;

import com.sky.and.data.SkyDataMap;
import com.sky.and.mania.AppTest;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.acts.common.Home;
import com.sky.and.mania.acts.etcs.PermissionAct;
import com.sky.and.mania.acts.join.JoinSelect;
import com.sky.and.mania.doc;
import com.sky.and.net.FCMService;

import maniaserver.ManiaServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class StarterTest extends AppTest {
	@Test
	public void newDeviceGoesToJoin() throws Exception {
		// No member was joined on this device, so doc holds no myinfo and Starter must send the
		// user to the join choice.
		Starter st=start(Starter.class);
		JoinSelect js=next(st, JoinSelect.class);
		// Starter finishes after handing over, so it is not left under the join screen.
		assertTrue(st.isFinishing());
		assertTrue(texts(js), texts(js).contains("이메일로 가입"));
	}

	@Test
	public void knownDeviceGoesToFirstMenu() throws Exception {
		joinThisDevice("하늘", "M");
		Starter st=start(Starter.class);
		Home home=next(st, Home.class);
		// The -1 default makes a missing MENU_IDX extra fail here; 0 is the first main-menu row.
		assertEquals(0, home.getIntent().getIntExtra("MENU_IDX", -1));
		assertTrue(texts(home), texts(home).contains("스카이매니아에 오신 것을 환영합니다"));
	}

	@Test
	public void newerAppVersionAsksToUpgrade() throws Exception {
		// The server's store reports an app version the test takes as newer than this build, so
		// Starter stops at the upgrade question.
		srv.store.data.put("APP_VER", "2");
		Starter st=start(Starter.class);
		assertEquals(app.getString(R.string.senten_upgrade), ((TextView)ShadowDialog.getLatestDialog().findViewById(R.id.tvTitle)).getText().toString());
		// The yes button opens the store page of this package, and Starter finishes instead of
		// going on.
		clickInDialog(R.id.butPositive);
		Intent market=shadowOf(st).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.sky.and.mania", market.getDataString());
		assertTrue(st.isFinishing());
	}

	@Test
	public void movedServerIsAskedAgainOnTheHostItGives() throws Exception {
		// A second server plays the host the service has moved to; the member is registered there
		// only, then the device is pointed back at the old srv.
		ManiaServer moved=ManiaServer.start(0);
		try {
			doc.git().setHttpHost(moved.url());
			SkyDataMap me=joinThisDevice("하늘", "M");	// the member is known only to the new host
			doc.git().setHttpHost(srv.url());
			// MOVED_URL in the old host's reply is what makes Starter switch hosts and ask again.
			srv.store.data.put("MOVED_URL", moved.url());
			Starter st=start(Starter.class);
			next(st, Home.class);
			// The new host is saved in doc, and myinfo came back from it with the same USR_SEQ.
			assertEquals(moved.url(), doc.git().getHttpHost());
			assertEquals(me.getAsString("USR_SEQ"), doc.git().getMyInfo().getAsString("USR_SEQ"));
		} finally {
			moved.stop();
		}
	}

	@Test
	public void pushIdIsRegisteredAndRenewed() throws Exception {
		SkyDataMap me=joinThisDevice("하늘", "M");
		givePushToken("token-1");
		next(start(Starter.class), Home.class);
		// Starter reads the token from firebase-iid's cache and stores it on the server as the
		// member's PUT_ID.
		assertEquals("token-1", srv.store.user(me.getAsString("USR_SEQ")).getAsString("PUT_ID"));

		// A renewed token is sent to the server at once, without a restart of the app.
		Robolectric.setupService(FCMService.class).onNewToken("token-2");	// the push service renews the token
		settle();
		assertEquals("token-2", srv.store.user(me.getAsString("USR_SEQ")).getAsString("PUT_ID"));
		// A further start must leave token-2 on the server.
		next(start(Starter.class), Home.class);	// the next start keeps it
		assertEquals("token-2", srv.store.user(me.getAsString("USR_SEQ")).getAsString("PUT_ID"));
	}

	@Test
	public void pingAlarmRegistersThePushId() throws Exception {
		SkyDataMap me=joinThisDevice("하늘", "M");
		// With no token cached, this start registers no push id, but it still schedules the
		// repeating ping alarm.
		start(Starter.class);	// no push id yet
		ShadowAlarmManager.ScheduledAlarm alarm=shadowOf((AlarmManager)app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
		assertEquals(6*AlarmManager.INTERVAL_HOUR, alarm.getIntervalMs());
		givePushToken("token-9");
		// Sending the alarm's PendingIntent by hand stands in for the system firing it; the ping
		// then finds and registers the token.
		alarm.operation.send();
		settle();
		assertEquals("token-9", srv.store.user(me.getAsString("USR_SEQ")).getAsString("PUT_ID"));
	}

	@Test
	public void missingPermissionsAreAskedFor() throws Exception {
		// Only CAMERA is missing: the app goes on with a limited-use toast and then to the join
		// screen.
		shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
		Starter st=start(Starter.class);
		PermissionAct pa=next(st, PermissionAct.class);
		click(pa, R.id.butOk);
		assertEquals(Manifest.permission.CAMERA, shadowOf(pa).getLastRequestedPermission().requestedPermissions[0]);
		// Robolectric shows no system permission dialog, so the refusal is handed to PermissionAct
		// directly.
		pa.onRequestPermissionsResult(shadowOf(pa).getLastRequestedPermission().requestCode,
			new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});	// the user says no
		assertTrue(pa.isFinishing());
		resume(st);
		assertEquals(app.getString(R.string.permission_limitedbyperms), ShadowToast.getTextOfLatestToast());
		next(st, JoinSelect.class);

		// without a permission the app needs, it quits
		shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		// CAMERA stays denied and READ_EXTERNAL_STORAGE is now denied too; without the latter the
		// app quits.
		st=start(Starter.class);
		next(st, PermissionAct.class).onBackPressed();
		resume(st);
		assertEquals(app.getString(R.string.permission_quitbyperms), ShadowToast.getTextOfLatestToast());
		assertTrue(st.isFinishing());
	}

	@Test
	public void sharedLinkOpensTheApp() throws Exception {
		// A link to the host's share page, as a browser would open it; pmrt is passed along
		// unchanged.
		Intent view=new Intent(Intent.ACTION_VIEW, Uri.parse(doc.git().getHttpHost()+"/etcs/shareweb.sky?pmrt=TU5BX0NEPTA2NCZCUkRfU0VRPTE="));
		view.addCategory(Intent.CATEGORY_BROWSABLE);
		// The manifest must route this browsable VIEW intent to Linker.
		assertEquals(Linker.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
		view.setClassName(app, Linker.class.getName());
		Linker ln=start(Linker.class, view);
		// Linker hands over to Starter, which still checks the device and sends a new device to
		// JoinSelect.
		Starter st=next(ln, Starter.class);
		assertTrue(ln.isFinishing());	// back from the app does not come to an empty screen
		next(st, JoinSelect.class);
	}
}
