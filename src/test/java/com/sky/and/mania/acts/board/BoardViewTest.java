/*
 * Drives the post detail screen. Each test seeds posts, comments, images, links or surveys on the
 * test server, joins this device, and opens the post the way a user does, by tapping its row in
 * BoardNew's list. Assertions check both the views BoardView draws and the server store tables:
 * sats, cops, faces, suvvotes and boards. Where a detail screen finishes with a result, the test
 * hands that result on by hand with receiveResult, either to BoardNew or from BoardSatList to
 * BoardView.
 */
package com.sky.and.mania.acts.board;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.mania.AppTest;
import com.sky.and.mania.Base.R;
import com.sky.and.util.Util;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class BoardViewTest extends AppTest {
	/**
	 * The list screen is kept for the whole test, so later calls to open and the result replay in
	 * the delete test reuse the same BoardNew.
	 */
	private BoardNew bn;

	/** The post opened as a user does: the board menu, then a tap on its row in the tab. */
	private BoardView open(String brdSeq, int page) throws Exception {
		if(bn==null) bn=openMenu(BoardNew.class);
		// The pager has to show the page before its list is read.
		if(page>0) {
			((androidx.viewpager.widget.ViewPager)bn.findViewById(R.id.pager)).setCurrentItem(page);
			settle();
		}
		ListView lv=(ListView)bn.getFragmentView(page).findViewById(R.id.lstMain);
		// The row is found by BRD_SEQ instead of by position, so the row order on the page does
		// not matter.
		for(int i=0; i<lv.getAdapter().getCount(); i++) {
			if(!((SkyDataMap)lv.getAdapter().getItem(i)).isEqual("BRD_SEQ", brdSeq)) continue;
			lv.getAdapter().getView(i, null, lv).findViewById(R.id.layRow).performClick();
			settle();
			return next(bn, BoardView.class);
		}
		// fail throws, so a post with no row in the tab ends the test here.
		fail("no row of board "+brdSeq);
		return null;
	}

	private SkyDataMap sat(SkyDataMap who, String brdSeq, String cnt) {
		// Adds a comment through the server's addSat call, as the given member. The reply must
		// carry ResultCode 1, and the whole reply is returned to the caller.
		SkyDataMap p=new SkyDataMap();
		p.put("MNA_CD", "064");
		p.put("USR_SEQ", who.getAsString("USR_SEQ"));
		p.put("BRD_SEQ", brdSeq);
		p.put("CNT", cnt);
		SkyDataMap re=call("maniam", "addSat", p);
		assertEquals(1, re.getAsInt("ResultCode"));
		return re;
	}

	@Test
	public void readAPostWithItsImagesLinksAndComments() throws Exception {
		SkyDataMap sea=otherMember("바다", "M");
		// A single link entry is attached to the post. Tapping its title later opens a web page
		// built from the MOV_ID.
		SkyDataList links=new SkyDataList();
		SkyDataMap lnk=new SkyDataMap("MDA_KND_CD", "LNK");
		lnk.put("MOV_ID", "1AbCdEf");
		lnk.put("MDA_TIT", "여행 사진 폴더");
		lnk.put("MOV_KND_CD", "FOLD");
		links.add(lnk);
		String seq=post(sea, "FREE", "제주 여행 다녀왔어요", "lnk_list", links).getAsString("BRD_SEQ");
		postImage(sea, seq);
		postImage(sea, seq);
		sat(sea, seq, "사진 더 올릴게요");
		joinThisDevice("하늘", "F");

		BoardView bv=open(seq, 0);
		String t=texts(bv);
		assertTrue(t, t.contains("제주 여행 다녀왔어요") && t.contains("바다") && t.contains("사진 더 올릴게요"));
		// Two posted images give two image views, and one link gives one link view.
		assertEquals(2, ((LinearLayout)bv.findViewById(R.id.lstImage)).getChildCount());
		assertEquals(1, ((LinearLayout)bv.findViewById(R.id.lstLink)).getChildCount());
		assertTrue(t, t.contains("여행 사진 폴더"));
		// Opening the post counted one read.
		assertEquals(1, srv.store.find("boards", "BRD_SEQ", seq).getAsInt("RED_NUM"));
		((LinearLayout)bv.findViewById(R.id.lstLink)).getChildAt(0).findViewById(R.id.tvTit).performClick();
		Intent web=shadowOf(bv).getNextStartedActivity();
		assertEquals("https://drive.google.com/open?id=1AbCdEf", web.getDataString());
	}

	@Test
	public void writeReplyDeleteAndReportComments() throws Exception {
		SkyDataMap sea=otherMember("바다", "M");
		String seq=post(sea, "FREE", "오늘 날씨 좋네요").getAsString("BRD_SEQ");
		SkyDataMap seaSat=sat(sea, seq, "산책 가요");
		SkyDataMap me=joinThisDevice("하늘", "F");
		BoardView bv=open(seq, 0);

		// An empty comment is refused, and only the other member's comment stays stored.
		click(bv, R.id.butSat);	// nothing written
		assertEquals(app.getString(R.string.senten_cont_not_input), ShadowToast.getTextOfLatestToast());
		assertEquals(1, srv.store.all("sats", "BRD_SEQ", seq).size());

		// a reply to 바다's comment: tap the comment, write, send
		LinearLayout sats=(LinearLayout)bv.findViewById(R.id.laySatList);
		// Tapping a comment makes its writer the reply target. The sent comment then carries that
		// member as TAR_SEQ and shows as "@nick", two spaces, then the text.
		sats.getChildAt(0).findViewById(R.id.layRow).performClick();
		assertEquals("바다", ((TextView)bv.findViewById(R.id.tvToNick)).getText().toString());
		((EditText)bv.findViewById(R.id.etCnt)).setText("같이 가요");
		click(bv, R.id.butSat);
		SkyDataMap mine=srv.store.find("sats", "CNT", "같이 가요");
		assertEquals(me.getAsString("USR_SEQ"), mine.getAsString("USR_SEQ"));
		assertEquals(sea.getAsString("USR_SEQ"), mine.getAsString("TAR_SEQ"));
		assertEquals(2, sats.getChildCount());
		assertTrue(texts(bv).contains("@바다  같이 가요"));

		// delete mine
		View row=sats.getChildAt(1);
		// Your own comment shows a delete button but no report button. The delete takes effect
		// only after the dialog is confirmed.
		assertEquals(View.GONE, row.findViewById(R.id.butSatCop).getVisibility());
		row.findViewById(R.id.butSatDel).performClick();
		clickInDialog(R.id.butPositive);
		assertNull(srv.store.find("sats", "CNT", "같이 가요"));
		assertEquals(1, sats.getChildCount());

		// report 바다's comment, once
		sats.getChildAt(0).findViewById(R.id.butSatCop).performClick();
		chooseInMenu(app.getString(R.string.cop_ad));
		clickInDialog(R.id.butPositive);
		SkyDataMap cop=srv.store.find("cops", "COP_KND", "SAT");
		assertEquals(app.getString(R.string.cop_ad), cop.getAsString("CNT"));
		assertEquals(seq, cop.getAsString("MAN_SEQ"));
		assertEquals(app.getString(R.string.senten_cop_after), ShadowToast.getTextOfLatestToast());
		sats.getChildAt(0).findViewById(R.id.butSatCop).performClick();
		chooseInMenu(app.getString(R.string.cop_ad));
		clickInDialog(R.id.butPositive);
		assertEquals(app.getString(R.string.senten_already_coped), ShadowToast.getTextOfLatestToast());
		assertEquals(1, srv.store.table("cops").size());
	}

	@Test
	public void allCommentsOfALongThread() throws Exception {
		SkyDataMap sea=otherMember("바다", "M");
		String seq=post(sea, "FREE", "댓글 이벤트").getAsString("BRD_SEQ");
		// With 31 comments, the detail screen shows 30. Checking for "댓글 1" followed by a newline
		// keeps "댓글 10" to "댓글 19" and "댓글 31" from matching, so this shows comment 1 is the one
		// left out.
		for(int i=1; i<=31; i++) sat(sea, seq, "댓글 "+i);
		joinThisDevice("하늘", "F");
		BoardView bv=open(seq, 0);
		assertEquals(30, ((LinearLayout)bv.findViewById(R.id.laySatList)).getChildCount());
		assertFalse(texts(bv).contains("댓글 1\n"));
		// The more button opens the full list of all 31 comments. A comment written there makes it
		// 32.
		click(bv, R.id.butSatMore);
		BoardSatList sl=next(bv, BoardSatList.class);
		ListView lv=(ListView)sl.findViewById(R.id.lstMain);
		assertEquals(31, lv.getAdapter().getCount());
		((EditText)sl.findViewById(R.id.etCnt)).setText("저도 참여해요");
		click(sl, R.id.butSat);
		assertEquals(32, lv.getAdapter().getCount());
		assertNotNull(srv.store.find("sats", "CNT", "저도 참여해요"));
		// report one of 바다's comments from the full list
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.butSatCop).performClick();
		chooseInMenu(app.getString(R.string.cop_ad));
		clickInDialog(R.id.butPositive);
		assertEquals("SAT", srv.store.table("cops").get(0).getAsString("COP_KND"));

		// Handing the finished list's result back to BoardView makes it show the comment written
		// in the full list.
		sl.finish();
		shadowOf(bv).receiveResult(new Intent(bv, BoardSatList.class), shadowOf(sl).getResultCode(), shadowOf(sl).getResultIntent());
		assertTrue(texts(bv).contains("저도 참여해요"));
	}

	@Test
	public void likeVoteAndEndASurvey() throws Exception {
		SkyDataMap sea=otherMember("바다", "M");
		SkyDataList exms=new SkyDataList();
		exms.add(new SkyDataMap("EXM_CNT", "짜장면"));
		exms.add(new SkyDataMap("EXM_CNT", "짬뽕"));
		// Both surveys share the same two options.
		String seq=post(sea, "FREE", "점심 메뉴 투표", "SUV_YN", "Y", "SUV_CNT", "점심 뭐 먹을까요?", "suv_exm_lst", exms).getAsString("BRD_SEQ");
		SkyDataMap me=joinThisDevice("하늘", "F");
		String mine=post(me, "FREE", "주말 계획 투표", "SUV_YN", "Y", "SUV_CNT", "주말에 뭐 할까요?", "suv_exm_lst", exms).getAsString("BRD_SEQ");

		BoardView bv=open(seq, 0);
		// A confirmed like stores a faces row and sets the counter text to the word for good
		// followed by 1.
		click(bv, R.id.butGood);
		clickInDialog(R.id.butPositive);
		assertNotNull(srv.store.find("faces", "BRD_SEQ", seq, "USR_SEQ", me.getAsString("USR_SEQ")));
		assertEquals(app.getString(R.string.word_good)+" 1", ((TextView)bv.findViewById(R.id.tvGood)).getText().toString());

		LinearLayout opts=(LinearLayout)bv.findViewById(R.id.lstSuvExm);
		assertEquals(2, opts.getChildCount());
		// The end-survey button is hidden on another member's survey.
		assertEquals(View.GONE, bv.findViewById(R.id.butEndSuv).getVisibility());
		// A confirmed vote for the second option stores one suvvotes row and shows its count under
		// it. Any further vote on the same survey is refused with a toast.
		opts.getChildAt(1).findViewById(R.id.laySuvExm).performClick();
		clickInDialog(R.id.butPositive);
		assertEquals(1, srv.store.all("suvvotes", "BRD_SEQ", seq).size());
		assertTrue(texts(bv).contains("짬뽕\n1"));
		opts.getChildAt(0).findViewById(R.id.laySuvExm).performClick();	// one vote only
		assertEquals(app.getString(R.string.senten_vote_already), ShadowToast.getTextOfLatestToast());

		// The detail screen is closed before the test's own survey is opened from the same list.
		bv.finish();
		bv=open(mine, 0);
		// Ending your own survey sets SUV_END_YN to "Y". Votes after that are refused, and nothing
		// is stored.
		click(bv, R.id.butEndSuv);
		clickInDialog(R.id.butPositive);
		assertEquals("Y", srv.store.find("boards", "BRD_SEQ", mine).getAsString("SUV_END_YN"));
		assertEquals(app.getString(R.string.phase_exited), ((TextView)bv.findViewById(R.id.tvSuvEndYn)).getText().toString());
		((LinearLayout)bv.findViewById(R.id.lstSuvExm)).getChildAt(0).findViewById(R.id.laySuvExm).performClick();
		assertEquals(app.getString(R.string.senten_vote_quit), ShadowToast.getTextOfLatestToast());
		assertEquals(0, srv.store.all("suvvotes", "BRD_SEQ", mine).size());
	}

	@Test
	public void deleteMineReportOthersAndShare() throws Exception {
		SkyDataMap sea=otherMember("바다", "M");
		String other=post(sea, "FREE", "중고 거래합니다").getAsString("BRD_SEQ");
		SkyDataMap me=joinThisDevice("하늘", "F");
		String mine=post(me, "FREE", "지울 글").getAsString("BRD_SEQ");

		BoardView bv=open(other, 0);
		// Reporting from the header menu stores a cops row of kind BRD, with the post as MAN_SEQ
		// and its writer as TAR_SEQ.
		click(bv, R.id.hdrRight);
		chooseInMenu(app.getString(R.string.menu_cop));
		chooseInMenu(app.getString(R.string.cop_ad));
		clickInDialog(R.id.butPositive);
		SkyDataMap cop=srv.store.find("cops", "COP_KND", "BRD");
		assertEquals(other, cop.getAsString("MAN_SEQ"));
		assertEquals(sea.getAsString("USR_SEQ"), cop.getAsString("TAR_SEQ"));
		assertEquals(app.getString(R.string.cop_ad), cop.getAsString("CNT"));

		click(bv, R.id.butShare);
		// The share action starts a chooser, and the intent actually sent is wrapped in
		// EXTRA_INTENT. Its text is a shareweb.sky link on the test server.
		Intent share=shadowOf(bv).getNextStartedActivity();
		Intent sent=share.getParcelableExtra(Intent.EXTRA_INTENT);
		String link=sent.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(link, link.startsWith(srv.url()+"/etcs/shareweb.sky?pmrt="));
		assertEquals("[매니아] 바다님의 글", sent.getStringExtra(Intent.EXTRA_TITLE));
		String page;
		// Opening the link fetches a page from the test server that shows the writer's nick and
		// the post text.
		try(java.io.InputStream in=new java.net.URL(link).openStream()) { page=new String(in.readAllBytes(), "UTF-8"); }
		assertTrue(page, page.contains("바다") && page.contains("중고 거래합니다"));
		bv.finish();

		bv=open(mine, 0);
		// Deleting removes the boards row and finishes the screen with RESULT_OK. Passing that
		// result to BoardNew reloads its list without the deleted post.
		click(bv, R.id.hdrRight);
		chooseInMenu(app.getString(R.string.menu_delete));
		clickInDialog(R.id.butPositive);
		assertNull(srv.store.find("boards", "BRD_SEQ", mine));
		assertTrue(bv.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(bv).getResultCode());
		shadowOf(bn).receiveResult(new Intent(bn, BoardView.class), shadowOf(bv).getResultCode(), shadowOf(bv).getResultIntent());
		String t=listTexts((ListView)bn.getFragmentView(0).findViewById(R.id.lstMain));
		assertTrue(t, t.contains("중고 거래합니다") && !t.contains("지울 글"));
	}

	@Test
	public void aPlaceCallVisitCopyAndMap() throws Exception {
		// A place post with an address, a phone number and a homepage that has no scheme.
		String seq=post(null, "GEO", "맛있는 국수집", "GEO_YN", "Y", "POS_NM", "명동 국수", "POS_LAT", "37.5636", "POS_LOG", "126.9850",
				"POS_ADDR", "서울 중구 명동길 1", "TEL_NO", "0212345678", "HOM_URL", "www.noodle.test").getAsString("BRD_SEQ");
		joinThisDevice("하늘", "F");
		// Place posts are listed on pager page 2.
		BoardView bv=open(seq, 2);
		assertTrue(texts(bv).contains("서울 중구 명동길 1"));
		click(bv, R.id.butPhone);
		assertEquals("tel:0212345678", shadowOf(bv).getNextStartedActivity().getDataString());
		click(bv, R.id.butHome);
		assertEquals("http://www.noodle.test", shadowOf(bv).getNextStartedActivity().getDataString());
		click(bv, R.id.butAddr);
		// The address button copies the address to the clipboard instead of starting an activity.
		assertEquals("서울 중구 명동길 1", ((ClipboardManager)app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
		click(bv, R.id.butMap);
		Intent map=shadowOf(bv).getNextStartedActivity();
		assertEquals(ActMapView.class.getName(), map.getComponent().getClassName());
		click(bv, R.id.butArView);
		assertEquals(ActArView.class.getName(), shadowOf(bv).getNextStartedActivity().getComponent().getClassName());
	}
}
