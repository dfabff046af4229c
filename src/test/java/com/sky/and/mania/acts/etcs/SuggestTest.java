/*
 * Exercises invitations and the app list. invite taps a contact row's SMS button and confirms the
 * dialog, then reads the text that SmsManager recorded. It fires the app's SMS_SENT_ACTION
 * PendingIntent with RESULT_OK, as the platform does after sending, so the screen can mark the
 * contact as invited. The tests cover the share link and invites from two screens. The app tab is
 * checked too: a pushed new-app notification that is cleared when the tab opens, rows that open a
 * store page or launch an installed app, and each choice logged on the server.
 */
package com.sky.and.mania.acts.etcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.telephony.SmsManager;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.mania.PushProcessor;
import com.sky.and.mania.AppTest;
import com.sky.and.mania.Base.R;

import maniaserver.BoardAdmin;

import org.junit.Test;
import org.robolectric.shadows.ShadowSmsManager;

public class SuggestTest extends AppTest {
	/** Sends the invitation of a contact's row as the user confirms it, and the SMS service reports it sent. */
	private ShadowSmsManager.TextSmsParams invite(Activity act, String nm) throws Exception {
		row(act, nm).findViewById(R.id.butSendSms).performClick();
		// The confirmation question starts with the contact's name followed by an opening
		// parenthesis.
		assertTrue(question().startsWith(nm+"("));
		clickInDialog(R.id.butPositive);
		ShadowSmsManager.TextSmsParams sms=shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertNotNull(sms);
		// FLAG_NO_CREATE returns the PendingIntent only if the app registered one with the same
		// action and request code 0; otherwise it returns null, and calling send on null throws.
		PendingIntent.getBroadcast(act, 0, new Intent("SMS_SENT_ACTION"), PendingIntent.FLAG_NO_CREATE).send(act, Activity.RESULT_OK, null);
		// settle lets the app's receiver for the sent report run before the row text is read.
		settle();
		return sms;
	}

	@Test
	public void inviteByLinkAndSms() throws Exception {
		SkyDataMap me=joinThisDevice("하늘", "M");
		FixSuggest fs=openMenu(FixSuggest.class);
		assertTrue(texts(fs).contains("김민수\n01012345678\n"));

		click(fs, R.id.butKaKao);
		// The share button starts a chooser, and the actual share Intent is inside its
		// EXTRA_INTENT.
		Intent share=shadowOf(fs).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// The shared text must end with the Play Store URL for this app's own package.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://play.google.com/store/apps/details?id="+fs.getPackageName()));

		invite(fs, "이지은");
		assertEquals("01098765432", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		// consms keeps, for each member, the phone numbers that member invited.
		assertNotNull(srv.store.find("consms", "USR_SEQ", me.getAsString("USR_SEQ"), "PHO_NO", "01098765432"));
		assertTrue(texts(fs).contains("이지은\n01098765432\n초대 문자를 보냈습니다\n"));
		// The contact not invited still shows only the invite label.
		assertTrue(texts(fs).contains("김민수\n01012345678\n초대 문자\n"));
	}

	@Test
	public void inviteFromSuggestTab() throws Exception {
		SkyDataMap me=joinThisDevice("하늘", "M");
		Suggest sg=openMenu(Suggest.class);
		invite(sg, "김민수");
		assertNotNull(srv.store.find("consms", "USR_SEQ", me.getAsString("USR_SEQ"), "PHO_NO", "01012345678"));
		assertTrue(texts(sg).contains("김민수\n01012345678\n초대 문자를 보냈습니다\n"));
	}

	@Test
	public void newAppNoticedThenOpened() throws Exception {
		joinThisDevice("하늘", "M");
		Suggest sg=openMenu(Suggest.class);
		SkyDataMap a=new SkyDataMap("APP_NM", "스카이매니아 게임");
		a.put("APP_CNT", "함께 즐기는 게임");
		a.put("AND_ID", "com.sky.and.mania.game");
		BoardAdmin.addApp(srv, a);
		// Adding an app sends exactly one push.
		assertEquals(1, deliverPushes());
		NotificationManager nm=(NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(nm).getNotification(PushProcessor.APP_NOTI_PUT));

		click(sg, R.id.tabApp);
		// Opening the app tab must cancel the new-app notification.
		assertNull(shadowOf(nm).getNotification(PushProcessor.APP_NOTI_PUT));
		assertTrue(texts(sg).contains("스카이매니아 게임\n함께 즐기는 게임\n"));

		// an app not on the phone: its web page (or store page); one on the phone: launched
		row(sg, "스카이매니아 스포츠").findViewById(R.id.layRow).performClick();
		settle();
		Intent go=shadowOf(sg).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, go.getAction());
		// The two apps that are not installed open different URLs: an https store page for one and
		// a market: URL for the other.
		assertEquals("https://play.google.com/store/apps/details?id=com.sky.and.mania.sports", go.getDataString());
		row(sg, "스카이매니아 게임").findViewById(R.id.layRow).performClick();
		settle();
		assertEquals("market://details?id=com.sky.and.mania.game", shadowOf(sg).getNextStartedActivity().getDataString());

		// Robolectric's package manager resolves a launcher Intent only if it is registered, so
		// registering one makes this app count as installed.
		Intent launch=new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.sky.and.mania.music");
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(launch, resolve("com.sky.and.mania.music"));
		row(sg, "스카이매니아 뮤직").findViewById(R.id.layRow).performClick();
		settle();
		assertEquals("com.sky.and.mania.music", shadowOf(sg).getNextStartedActivity().getPackage());

		SkyDataList logs=srv.store.table("applogs");
		// Logs are kept in tap order: two GO entries for the apps that were opened by URL, then an
		// EXE entry for the app that was launched; APP_SEQ 2, 3 and 1 match the rows tapped.
		assertEquals("2/GO=Y 3/GO=Y 1/EXE=Y", logs.get(0).getAsString("APP_SEQ")+"/GO="+logs.get(0).getAsString("GO")+" "
			+logs.get(1).getAsString("APP_SEQ")+"/GO="+logs.get(1).getAsString("GO")+" "+logs.get(2).getAsString("APP_SEQ")+"/EXE="+logs.get(2).getAsString("EXE"));
	}

	/**
	 * Builds the smallest ResolveInfo that a launcher query can return, with the activity and
	 * application package names set so the launch Intent can carry the package.
	 */
	private static ResolveInfo resolve(String pkg) {
		ResolveInfo ri=new ResolveInfo();
		ri.activityInfo=new ActivityInfo();
		ri.activityInfo.packageName=pkg;
		ri.activityInfo.name=pkg+".Main";
		ri.activityInfo.applicationInfo=new ApplicationInfo();
		ri.activityInfo.applicationInfo.packageName=pkg;
		return ri;
	}
}
