/*
 * Drives the chat room list screen end to end against the in-process test server `srv`. Fixtures
 * create members and rooms on the server and the device joins as a member, always before
 * `openMenu(Chat.class)`. The tests then click through Chat and the screens it starts, checking
 * both the views and the rows the server stored. They cover browsing and searching the tabs, a
 * room's radio play and stop toggle, creating and editing the device member's own room, the
 * payment gate on making a room, and the leave-the-app dialog shown when Chat is the first menu.
 */
package com.sky.and.mania.acts.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.mania.AppTest;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.acts.cas.InAppPay;
import com.sky.and.util.BsUtil;
import com.sky.and.util.Util;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class ChatTest extends AppTest {
	/** The rows of a tab of the room list (ALL, NEW, MINE), as its list shows them. */
	private static String tab(Chat ch, int idx) {
		// The assertions below match these texts as the row's fields separated by newlines, e.g.
		// title, comment, owner line and member count.
		return listTexts((ListView)ch.getFragmentView(idx).findViewById(R.id.lstMain));
	}

	@Test
	public void browseSearchAndPlayARoomsRadio() throws Exception {
		SkyDataMap minji=otherMember("민지", "F");
		SkyDataMap junho=otherMember("준호", "M");
		// The extra "BS_URL" pair gives this room a radio stream address; the second room gets
		// none, so only this row is played below.
		chatRoom(minji, "별빛 라디오", "밤에 듣는 음악", "BS_URL", "http://radio.test/star");
		chatRoom(junho, "수다방", "아무 이야기나");
		joinThisDevice("하늘", "M");
		Chat ch=openMenu(Chat.class);
		String all=tab(ch, 0);
		// Both rooms must be on the ALL tab; the row of the room without a radio is checked in
		// full, field by field.
		assertTrue(all, all.contains("수다방\n아무 이야기나\n개설자 : 준호\n1명 참여\n") && all.contains("별빛 라디오\n밤에 듣는 음악\n개설자 : 민지\n"));

		// The search word goes through a dialog; after confirming, the header shows the word and
		// the ALL tab keeps only matching rooms.
		click(ch, R.id.hdrSearch);
		((EditText)ShadowDialog.getLatestDialog().findViewById(R.id.etCnt)).setText("라디오");
		clickInDialog(R.id.butPositive);
		assertEquals("라디오", ((TextView)ch.findViewById(R.id.hdrToken)).getText().toString());
		all=tab(ch, 0);
		assertTrue(all, all.contains("별빛 라디오") && !all.contains("수다방"));
		ch.onBackPressed();	// back clears the word, and the list shows all rooms again
		settle();
		assertTrue(tab(ch, 0).contains("수다방"));

		// Registers the stream with the shadow player so preparing it succeeds: a 600000 ms
		// duration and a 100 ms preparation delay. The data source must equal the address the
		// player is given, trailing slash included.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("http://radio.test/star/")), new ShadowMediaPlayer.MediaInfo(600000, 100));
		row(ch, "별빛 라디오").findViewById(R.id.butBsPlay).performClick();
		settle();
		// The BsUtil singleton holds the map of the room now playing; its TIT is that room's
		// title.
		assertEquals("별빛 라디오", BsUtil.getInstance().getBs().getAsString("TIT"));
		row(ch, "별빛 라디오").findViewById(R.id.butBsPlay).performClick();	// the same room again stops it
		settle();
		// After the second tap `getBs()` is null, which is how the test sees that nothing plays.
		assertEquals(null, BsUtil.getInstance().getBs());

		row(ch, "별빛 라디오").findViewById(R.id.layRow).performClick();	// not joined: the room's information
		settle();
		ChatView cv=next(ch, ChatView.class);
		assertTrue(texts(cv).contains("밤에 듣는 음악"));
	}

	@Test
	public void createAndEditARoom() throws Exception {
		SkyDataMap me=joinThisDevice("하늘", "M");	// a new member has the join points a room costs (Setting menu: 50)
		Chat ch=openMenu(Chat.class);
		click(ch, R.id.flbutNew);
		ChatForm form=next(ch, ChatForm.class);

		click(form, R.id.hdrRight);	// no title
		assertEquals(app.getString(R.string.inputhint_title), ShadowToast.getTextOfLatestToast());
		((EditText)form.findViewById(R.id.etTit)).setText("하늘 채널");
		((EditText)form.findViewById(R.id.etCom)).setText("같이 이야기해요");
		// Turns automatic joining off and sets the default board right to read-only; the stored
		// row below shows these as N and RO.
		click(form, R.id.butAtoJonN);
		click(form, R.id.butDefBrdRO);
		// Picture path: the camera menu item, then a fixture picture moved to the temp camera file
		// the form reads, then the camera activity's result delivered as RESULT_OK with no data.
		click(form, R.id.ivImg);
		chooseInMenu(app.getString(R.string.menu_camera));
		picture("shot.png", 320, 240).renameTo(Util.tmpCameraFile(form, "cht"));
		shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivity(), android.app.Activity.RESULT_OK, null);
		click(form, R.id.hdrRight);

		// The new room is found by its owner's USR_SEQ; the pntlogs row with BY_WHT PPP is the
		// point charge for making it.
		SkyDataMap c=srv.store.find("chats", "USR_SEQ", me.getAsString("USR_SEQ"));
		assertEquals("하늘 채널/같이 이야기해요/N/RO", c.getAsString("TIT")+"/"+c.getAsString("COM")+"/"+c.getAsString("ATO_JON_YN")+"/"+c.getAsString("DEF_BRD_RIG"));
		assertNotNull(srv.store.image("cht", c.getAsString("CHT_SEQ")));
		assertNotNull(srv.store.find("pntlogs", "USR_SEQ", me.getAsString("USR_SEQ"), "BY_WHT", "PPP"));
		assertTrue(form.isFinishing());
		// Hands the finished form's result back to the list, which then opens the new room.
		resultTo(ch, form);
		ChatCont cc=next(ch, ChatCont.class);
		assertEquals("하늘 채널", ((TextView)cc.findViewById(R.id.hdrTitle)).getText().toString());

		// my room's bar on the list; then the room's menu edits it
		resume(ch);
		// After resume the list shows the member's own room bar and hides the new-room button.
		assertEquals(View.VISIBLE, ch.findViewById(R.id.layMine).getVisibility());
		assertEquals("하늘 채널", ((TextView)ch.findViewById(R.id.tvMyTit)).getText().toString());
		assertEquals(View.GONE, ch.findViewById(R.id.flbutNew).getVisibility());
		click(cc, R.id.hdrRight);
		ChatView cv=next(cc, ChatView.class);
		click(cv, R.id.hdrRight);
		chooseInMenu(app.getString(R.string.menu_cht_modify));
		ChatForm edit=next(cv, ChatForm.class);
		assertEquals("같이 이야기해요", ((EditText)edit.findViewById(R.id.etCom)).getText().toString());
		((EditText)edit.findViewById(R.id.etTit)).setText("하늘 라디오");
		click(edit, R.id.hdrRight);
		// `c` is the server's stored map itself, so the edit shows on it without a reload.
		assertEquals("하늘 라디오", c.getAsString("TIT"));
		resume(cv);
		assertTrue(texts(cv).contains("하늘 라디오"));
	}

	/** Making a room is paid (appinfo PAY_TARGET has cht): a member who has spent his points is sent to the payment screen. */
	@Test
	public void aRoomNeedsPointsOrPayment() throws Exception {
		SkyDataMap me=joinThisDevice("하늘", "M");
		// Spends the member's points through the cas service before Chat opens, so the new-room
		// button cannot charge them.
		SkyDataMap use=new SkyDataMap();
		use.put("MNA_CD", "064");
		use.put("USR_SEQ", me.getAsString("USR_SEQ"));
		use.put("PNT", "100");
		assertEquals(1, call("cas", "__consumePayPnt", use).getAsInt("ResultCode"));	// spent on another premium feature
		Chat ch=openMenu(Chat.class);
		click(ch, R.id.flbutNew);
		// In place of the form, the next activity is InAppPay, opened as a pop-up (AS_POP Y).
		Intent pay=shadowOf(ch).getNextStartedActivity();
		assertEquals(InAppPay.class.getName(), pay.getComponent().getClassName());
		assertEquals("Y", pay.getStringExtra("AS_POP"));
	}

	/** Chat as the app's first menu: back asks to leave, showing the suggested apps. */
	@Test
	public void leaveTheAppWithTheSuggestedApps() throws Exception {
		// Moves Chat's entry to the front of the server's main menu list, making Chat the app's
		// first menu.
		SkyDataList menus=srv.store.data.getAsSkyList("mainmenulist");
		for(int i=0; i<menus.size(); i++) if(menus.get(i).isEqual("MNU_CLS", Chat.class.getName())) menus.add(0, menus.remove(i));
		joinThisDevice("하늘", "M");
		Chat ch=openMenu(Chat.class);
		// On the first menu, back shows the leave dialog instead of closing.
		ch.onBackPressed();
		settle();
		assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("스카이매니아 뮤직"));
		// Tapping a suggested app opens its store page and logs an applogs row with GO Y; the
		// activity only finishes once OK is pressed.
		row(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "스카이매니아 뮤직").findViewById(R.id.layRow).performClick();
		settle();
		assertEquals("https://play.google.com/store/apps/details?id=com.sky.and.mania.music", shadowOf(app).getNextStartedActivity().getDataString());
		assertEquals("1", srv.store.find("applogs", "GO", "Y").getAsString("APP_SEQ"));
		assertFalse(ch.isFinishing());
		clickInDialog(R.id.butOk);
		assertTrue(ch.isFinishing());
	}
}
