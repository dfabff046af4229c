/*
 * Checks the phone-chat menu. Its list shows two lines, and both a row's call button and the
 * detail screen's call button start ACTION_DIAL with that line's number. The menu is absent from a
 * female member's main menus.
 */
package com.sky.and.mania.acts.etcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.sky.and.data.SkyDataMap;
import com.sky.and.mania.AppTest;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.acts.common.Home;
import com.sky.and.mania.doc;

import org.junit.Test;

public class PhoneChatTest extends AppTest {
	@Test
	public void browseAndCall() throws Exception {
		joinThisDevice("지훈", "M");
		PhoneChat pc=openMenu(PhoneChat.class);
		assertTrue(texts(pc).contains("24시간 음성 상담\n매니아폰\n"));
		assertTrue(texts(pc).contains("고민 들어주는 전화\n매니아폰\n"));

		// The call button is found by tag inside the row's lay2.
		row(pc, "고민 들어주는 전화").findViewById(R.id.lay2).findViewWithTag("butCall").performClick();
		Intent dial=shadowOf(pc).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0607000002", dial.getDataString());

		clickText(pc, "24시간 음성 상담");
		PhoneChatDetail det=next(pc, PhoneChatDetail.class);
		String url=shadowOf((WebView)det.findViewById(R.id.wvCont)).getLastLoadedUrl();
		// Only the prefix is compared, because the value after dummy= is not fixed.
		assertTrue(url, url.startsWith(srv.url()+"/etcs/mob_phone_chat.sky?PHO_LST_SEQ=1&dummy="));
		click(det, R.id.butCall);
		assertTrue(det.isFinishing());
		String num=null;
		// Every started activity is drained and the data of the last ACTION_DIAL is kept, so other
		// Intents started by the detail screen do not break the check.
		for(Intent i; (i=shadowOf(det).getNextStartedActivity())!=null; ) if(Intent.ACTION_DIAL.equals(i.getAction())) num=i.getDataString();
		assertEquals("tel:0607000001", num);
	}

	/** The phone-chat menu is shown to male members only. */
	@Test
	public void notForWomen() throws Exception {
		joinThisDevice("서연", "F");
		openMenu(Home.class);
		// Every main menu known after Home opens is checked, and none may name the PhoneChat
		// class.
		for(SkyDataMap m : doc.git().getMainMenus()) assertFalse(m.isEqual("MNU_CLS", PhoneChat.class.getName()));
	}
}
