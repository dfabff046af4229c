/*
 * Drives the board list screen from start to finish under Robolectric. Members and posts are first
 * seeded on the test server held in srv. This device then joins, the board menu opens, and its
 * pager pages are driven by clicks, with settle() called after each click before views or the
 * server store are read. The tests cover keyword search and how often each word was searched,
 * voice search, the place tab's three sort orders, every list form a menu entry can declare, and
 * the payment gate on writing and commenting.
 */
package com.sky.and.mania.acts.board;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sky.and.data.SkyDataMap;
import com.sky.and.mania.AppTest;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.acts.common.SearchDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;

public class BoardNewTest extends AppTest {
	/**
	 * Returns the list on the given pager page. The page index is the pager position, so page 2 is
	 * the place tab in these tests.
	 */
	private static ListView list(BoardNew bn, int page) {
		return (ListView)bn.getFragmentView(page).findViewById(R.id.lstMain);
	}
	private void tapRow(ListView lv, int pos) {
		// A fresh row view is built from the adapter for the position, and its layRow is clicked.
		// settle() then lets the next activity start before the caller looks for it.
		lv.getAdapter().getView(pos, null, lv).findViewById(R.id.layRow).performClick();
		settle();
	}
	private SearchDialog search(BoardNew bn) {
		// The header search button shows a dialog, and the latest shown dialog is taken to be that
		// search dialog.
		click(bn, R.id.hdrSearch);
		return (SearchDialog)ShadowDialog.getLatestDialog();
	}

	@Test
	public void browseSearchAndOpenAPost() throws Exception {
		SkyDataMap sea=otherMember("바다", "M");
		post(sea, "FREE", "서울 맛집 추천");
		SkyDataMap busan=post(sea, "FREE", "부산 여행 후기");
		joinThisDevice("하늘", "F");
		BoardNew bn=openMenu(BoardNew.class);
		ListView lv=list(bn, 0);
		String t=listTexts(lv);
		// Both posts are listed on the first page before any search narrows the list.
		assertTrue(t, t.contains("서울 맛집 추천") && t.contains("부산 여행 후기"));

		SearchDialog sd=search(bn);
		((EditText)sd.findViewById(R.id.etToken)).setText("부산");
		settle();
		// Running the search sets the header token, filters the list, and has the server count the
		// word once in tkns.
		sd.findViewById(R.id.butSearch).performClick();
		settle();
		assertEquals("부산", ((TextView)bn.findViewById(R.id.hdrToken)).getText().toString());
		t=listTexts(lv);
		assertTrue(t, t.contains("부산 여행 후기") && !t.contains("서울 맛집 추천"));
		assertEquals(1, srv.store.find("tkns", "TKN", "부산").getAsInt("NUM"));

		// the searched word is suggested next time
		sd=search(bn);
		((EditText)sd.findViewById(R.id.etToken)).setText("부");
		settle();
		ListView sug=(ListView)sd.findViewById(R.id.lstMain);
		assertEquals(1, sug.getAdapter().getCount());
		assertEquals("부\n산\n", listTexts(sug));	// the typed part and the rest of the word
		// Tapping the suggestion searches again and closes the dialog, so the server count for the
		// word rises from 1 to 2.
		sug.getAdapter().getView(0, null, sug).findViewById(R.id.layRow).performClick();
		settle();
		assertFalse(sd.isShowing());
		assertEquals("부산", ((TextView)bn.findViewById(R.id.hdrToken)).getText().toString());
		assertEquals(2, srv.store.find("tkns", "TKN", "부산").getAsInt("NUM"));

		// Back clears the search, and the page lists every post again.
		bn.onBackPressed();
		settle();
		t=listTexts(lv);
		assertTrue(t, t.contains("서울 맛집 추천") && t.contains("부산 여행 후기"));

		// Row 0 is the Busan post, the later of the two posts. Opening it raises its RED_NUM on
		// the server from 0 to 1.
		tapRow(lv, 0);
		BoardView bv=next(bn, BoardView.class);
		assertTrue(texts(bv).contains("부산 여행 후기"));
		assertEquals(1, srv.store.find("boards", "BRD_SEQ", busan.getAsString("BRD_SEQ")).getAsInt("RED_NUM"));
	}

	@Test
	public void voiceSearch() throws Exception {
		ComponentName rs=new ComponentName("com.google.android.googlequicksearchbox", "com.google.android.voicesearch.serviceapi.GoogleRecognitionService");
		// A service answering the recognition interface is registered with the shadow package
		// manager, so the screen finds a recognizer and the voice button shows.
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(rs);
		shadowOf(app.getPackageManager()).addIntentFilterForService(rs, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
		SkyDataMap sea=otherMember("바다", "M");
		post(sea, "FREE", "서울 맛집 추천");
		post(sea, "FREE", "부산 여행 후기");
		joinThisDevice("하늘", "F");
		BoardNew bn=openMenu(BoardNew.class);
		View voice=bn.getFragmentView(0).findViewById(R.id.flbutVoice);
		assertEquals(View.VISIBLE, voice.getVisibility());
		voice.performClick();
		settle();
		// The recognizer result carries one word, exactly as a spoken query would arrive. The
		// board then searches for that word as if it had been typed.
		Bundle res=new Bundle();
		ArrayList<String> words=new ArrayList<String>();
		words.add("서울");
		res.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, words);
		shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(res);
		settle();
		assertEquals("서울", ((TextView)bn.findViewById(R.id.hdrToken)).getText().toString());
		String t=listTexts(list(bn, 0));
		assertTrue(t, t.contains("서울 맛집 추천") && !t.contains("부산 여행 후기"));
	}

	@Test
	public void geoBoardSortedByNameAndDistance() throws Exception {
		SkyDataMap sea=otherMember("바다", "M");
		SkyDataMap near=post(null, "GEO", "가까운 식당", "GEO_YN", "Y", "POS_NM", "하하 식당", "POS_LAT", "37.5665", "POS_LOG", "126.9780");
		// This post is backdated by 3600000 ms (one hour), so the far place is the newer of the
		// two.
		srv.store.find("boards", "BRD_SEQ", near.getAsString("BRD_SEQ")).put("REG_DTM", String.valueOf(System.currentTimeMillis()-3600000));
		post(null, "GEO", "멀리 있는 카페", "GEO_YN", "Y", "POS_NM", "가나 카페", "POS_LAT", "35.1796", "POS_LOG", "129.0756");
		post(sea, "FREE", "장소 아님");
		joinThisDevice("하늘", "F");
		BoardNew bn=openMenu(BoardNew.class);
		((androidx.viewpager.widget.ViewPager)bn.findViewById(R.id.pager)).setCurrentItem(2);
		settle();
		ListView lv=list(bn, 2);
		String t=listTexts(lv);
		// The place tab lists only GEO posts, shown by their POS_NM names, and hides the write
		// button.
		assertTrue(t, t.contains("가나 카페") && t.contains("하하 식당") && !t.contains("장소 아님"));
		View page=bn.getFragmentView(2);
		assertEquals(View.VISIBLE, page.findViewById(R.id.layGeoCtrl).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.flbutNew).getVisibility());	// no writing here: places are the operator's

		assertTrue(t, t.indexOf("가나 카페")<t.indexOf("하하 식당"));	// newest first

		// Once a position is known, the list sorts by distance. From (37.5, 127.0), the Seoul
		// place is about 0.0665° of latitude (7.39 km) and 0.022° of longitude (1.94 km) away,
		// which gives 7.6km. The Busan place is hundreds of km away.
		Location here=new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(37.5);
		here.setLongitude(127.0);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager)app.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(here);
		settle();
		t=listTexts(lv);
		assertTrue(t, t.indexOf("하하 식당")<t.indexOf("가나 카페") && t.contains("7.6km"));
		TextView tvSort=(TextView)page.findViewById(R.id.tvSort);
		assertEquals(app.getString(R.string.phase_pos_order), tvSort.getText().toString());

		// Each press of butSort moves to the next order: distance, then date, then name. Under
		// both of the later orders the 가 place comes before the 하 place.
		page.findViewById(R.id.butSort).performClick();
		assertEquals(app.getString(R.string.phase_dtm_order), tvSort.getText().toString());
		t=listTexts(lv);
		assertTrue(t, t.indexOf("가나 카페")<t.indexOf("하하 식당"));
		page.findViewById(R.id.butSort).performClick();
		assertEquals(app.getString(R.string.phase_spell_order), tvSort.getText().toString());
		t=listTexts(lv);
		assertTrue(t, t.indexOf("가나 카페")<t.indexOf("하하 식당"));
	}

	/** The server's main menu entry of a screen (what Starter stores as the menus), changed as the server would send it. */
	private void menuEtc(String cls, String etc) {
		// The stored menu entries are changed in place, so this has to run before openMenu reads
		// them.
		for(SkyDataMap m : srv.store.data.getAsSkyList("mainmenulist")) if(m.isEqual("MNU_CLS", cls)) m.put("MNU_ETC", etc);
	}
	/**
	 * List forms without a layRow get their tap target through the tag layOne instead.
	 */
	private static View tapTarget(View row) {
		View v=row.findViewById(R.id.layRow);
		return v!=null?v:row.findViewWithTag("layOne");
	}

	@Test
	public void everyListFormShowsAndOpensThePosts() throws Exception {
		// The seven '!'-separated entries become pager pages 0 to 6 in this order, and the loop
		// and the later steps rely on that order.
		menuEtc(BoardNew.class.getName(), "BRDS=FREE_ALL_Y_목록_NOR!FREE_ALL_Y_사진_IMG!FREE_ALL_Y_제목_TIT!FREE_ALL_Y_사진제목_BIT!FREE_ALL_Y_큰사진_BMG!FREE_ALL_Y_사진만_NIMG!WW_ALL_N_뉴스_IMG");
		SkyDataMap sea=otherMember("바다", "M");
		String seq=post(sea, "FREE", "사진 있는 글").getAsString("BRD_SEQ");
		postImage(sea, seq);
		SkyDataMap news=new SkyDataMap("BRD_KND_CD", "WW");
		news.put("CNT", "오늘의 뉴스");
		news.put("HOM_URL", "news.test/1");
		String newsSeq=maniaserver.BoardAdmin.postBoard(srv, news).getAsString("BRD_SEQ");
		joinThisDevice("하늘", "F");
		BoardNew bn=openMenu(BoardNew.class);
		androidx.viewpager.widget.ViewPager pager=(androidx.viewpager.widget.ViewPager)bn.findViewById(R.id.pager);
		// Pages 0 to 3 show the post by its text. Page 4, the big-picture form, is checked by
		// BRD_SEQ instead, and its only row is the post with an image.
		for(int page=0; page<5; page++) {
			pager.setCurrentItem(page);
			settle();
			ListView lv=list(bn, page);
			if(page<4) assertTrue(page+": "+listTexts(lv), listTexts(lv).contains("사진 있는 글"));
			else assertEquals(seq, ((SkyDataMap)lv.getAdapter().getItem(0)).getAsString("BRD_SEQ"));	// the big picture only
			tapTarget(lv.getAdapter().getView(0, null, lv)).performClick();
			// getNextStartedActivity takes the intent off the queue, so each page checks the
			// intent from its own tap.
			Intent it=shadowOf(bn).getNextStartedActivity();
			assertEquals(BoardView.class.getName(), it.getComponent().getClassName());
			assertTrue(it.getStringExtra("board").contains("사진 있는 글"));
		}
		pager.setCurrentItem(5);	// a "look only" form: the tap shows the picture
		settle();
		ListView lv=list(bn, 5);
		tapTarget(lv.getAdapter().getView(0, null, lv)).performClick();
		Intent it=shadowOf(bn).getNextStartedActivity();
		assertEquals(com.sky.and.mania.acts.common.BoardImageViewer.class.getName(), it.getComponent().getClassName());
		assertEquals(srv.store.find("mdas", "BRD_SEQ", seq).getAsString("MDA_SEQ"), it.getStringExtra("imgseq"));

		pager.setCurrentItem(6);	// news are not read in the app: the browser opens them, the read is counted
		settle();
		lv=list(bn, 6);
		assertTrue(listTexts(lv).contains("오늘의 뉴스"));
		tapTarget(lv.getAdapter().getView(0, null, lv)).performClick();
		settle();
		it=shadowOf(bn).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, it.getAction());
		assertEquals("http://news.test/1", it.getDataString());
		// Sending a news post to the browser still raises its RED_NUM, here from 0 to 1.
		assertEquals(1, srv.store.find("boards", "BRD_SEQ", newsSeq).getAsInt("RED_NUM"));
	}

	@Test
	public void writingAndCommentingArePaidWhereTheSettingSaysSo() throws Exception {
		// The payment setting travels in the Setting screen's menu entry and marks comment posting
		// (/brd/sat) as paid.
		menuEtc("com.sky.and.mania.acts.setting.Setting", "PAY_YN=Y|PAY_TARGET=/brd/sat");
		SkyDataMap sea=otherMember("바다", "M");
		post(sea, "FREE", "유료 게시판");
		joinThisDevice("하늘", "F");
		BoardNew bn=openMenu(BoardNew.class);
		// The write button opens InAppPay as a popup (AS_POP "Y") instead of the writing screen.
		bn.getFragmentView(0).findViewById(R.id.flbutNew).performClick();
		settle();
		Intent it=shadowOf(bn).getNextStartedActivity();
		assertEquals(com.sky.and.mania.acts.cas.InAppPay.class.getName(), it.getComponent().getClassName());
		assertEquals("Y", it.getStringExtra("AS_POP"));

		tapRow(list(bn, 0), 0);
		BoardView bv=next(bn, BoardView.class);
		((EditText)bv.findViewById(R.id.etCnt)).setText("댓글");
		// The comment is refused with a toast and the payment screen, so the sats table stays
		// empty.
		click(bv, R.id.butSat);
		assertEquals(app.getString(R.string.senten_only_payuser), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertEquals(com.sky.and.mania.acts.cas.InAppPay.class.getName(), shadowOf(bv).getNextStartedActivity().getComponent().getClassName());
		assertEquals(0, srv.store.table("sats").size());
	}
}
