/*
 * Tests for writing and editing a board post through BoardForm against the stub server. Pictures
 * come from MultiGallery over MediaStoreFake, a video result is handed in as if YoutubeSearch
 * returned it, and a survey comes from SuvForm. The tests check the rows saved in the server
 * store's boards, mdas, suvexms and suvvotes tables and the list screen refreshed afterwards.
 * returnTo plays the system's part in handing a picker's result back, which each picker step needs
 * before the form sees its choice.
 */
package com.sky.and.mania.acts.board;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.mania.AppTest;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.acts.util.MediaStoreFake;
import com.sky.and.mania.acts.util.MultiGallery;
import com.sky.and.mania.acts.util.YoutubeSearch;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class BoardFormTest extends AppTest {
	/** Hands the result the picker screen set back to the screen that started it, as the system does when it closes. */
	private void returnTo(Activity from, Activity picker) {
		// Finishes the picker first, then hands its request intent, result code and data to the
		// starter; settle runs the work that result queues.
		picker.finish();
		shadowOf(from).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		settle();
	}

	@Test
	public void writeAPostWithPicturesAVideoAndASurvey() throws Exception {
		MediaStoreFake.install();
		MediaStoreFake.add(picture("beach.png", 800, 600));
		MediaStoreFake.add(picture("sunset.png", 600, 800));
		MediaStoreFake.add(picture("food.png", 300, 300));
		SkyDataMap me=joinThisDevice("하늘", "F");
		BoardNew bn=openMenu(BoardNew.class);
		bn.getFragmentView(0).findViewById(R.id.flbutNew).performClick();
		settle();
		BoardForm form=next(bn, BoardForm.class);
		// A post started from this list is of board kind FREE.
		assertEquals("FREE", form.getIntent().getStringExtra("BRD_KND_CD"));

		click(form, R.id.hdrRight);	// nothing written yet
		assertEquals(app.getString(R.string.senten_cont_not_input), ShadowToast.getTextOfLatestToast());
		// The boards table still holds just its one earlier row, so the empty post was not saved.
		assertEquals(0, srv.store.table("boards").size()-1);

		((EditText)form.findViewById(R.id.etCnt)).setText("바닷가 사진 올려요");

		click(form, R.id.butGallery);
		MultiGallery gal=next(form, MultiGallery.class);
		// The gallery is opened with a limit of 12 pictures.
		assertEquals(12, gal.getIntent().getIntExtra("MAX_SEL", 0));
		ListView grid=(ListView)gal.findViewById(R.id.lstMain);
		android.view.View row=grid.getAdapter().getView(0, null, grid);
		// The grid is a ListView whose rows hold several tiles; two tiles of the first row are
		// picked by their tags.
		row.findViewWithTag("lay2").performClick();
		row.findViewWithTag("lay3").performClick();
		click(gal, R.id.hdrRight);
		returnTo(form, gal);
		// The tile strip holds two children besides the pictures, so a count of 4 means two picked
		// pictures.
		assertEquals(2, ((LinearLayout)form.findViewById(R.id.lstMda1)).getChildCount()-2);

		// a video picked in YoutubeSearch (its search needs Google's YouTube Data API: see YoutubeSearchTest)
		click(form, R.id.butMov);
		YoutubeSearch yt=next(form, YoutubeSearch.class);
		// The video search is opened with a limit of 10.
		assertEquals(10, yt.getIntent().getIntExtra("MAX_SEL", 0));
		SkyDataList vids=new SkyDataList();
		SkyDataMap v=new SkyDataMap();
		v.put("id", "dQw4w9WgXcQ");
		v.put("MOV_ID", "dQw4w9WgXcQ");
		v.put("title", "바다 영상");
		v.put("TIT", "바다 영상");
		v.put("MDA_KND_CD", "MOV");
		v.put("MOV_KND_CD", "YTUBE");
		v.put("ORD", "1");
		vids.add(v);
		// Hands back a result as YoutubeSearch would, without its network search: one video, as a
		// SkyDataList in its trans-string form.
		shadowOf(form).receiveResult(yt.getIntent(), Activity.RESULT_OK, new Intent().putExtra("RESULT", vids.toTransString()));
		settle();

		click(form, R.id.butSuv);
		SuvForm suv=next(form, SuvForm.class);
		((EditText)suv.findViewById(R.id.etSuvCnt)).setText("어디가 제일 좋았나요?");
		((EditText)suv.findViewById(R.id.etExm)).setText("해운대");
		click(suv, R.id.butAddExm);
		// With only one option added, saving the survey is refused with the exm_min toast.
		click(suv, R.id.hdrRight);	// one option is not a survey
		assertEquals(app.getString(R.string.senten_suv_exm_min), ShadowToast.getTextOfLatestToast());
		((EditText)suv.findViewById(R.id.etExm)).setText("광안리");
		click(suv, R.id.butAddExm);
		// A second option is added, so this save is accepted and returns to the form.
		click(suv, R.id.hdrRight);
		returnTo(form, suv);
		assertTrue(texts(form).contains("어디가 제일 좋았나요?"));

		click(form, R.id.hdrRight);
		// Posting writes the board row, its two survey options, two IMG media rows and one MOV row
		// to the server store.
		SkyDataMap b=srv.store.find("boards", "CNT", "바닷가 사진 올려요");
		assertNotNull(b);
		String seq=b.getAsString("BRD_SEQ");
		assertEquals(me.getAsString("USR_SEQ"), b.getAsString("USR_SEQ"));
		assertEquals("Y", b.getAsString("SUV_YN"));
		assertEquals(2, srv.store.all("suvexms", "BRD_SEQ", seq).size());
		// Counts IMG rows over all boards, which holds here because this is the only post with
		// media.
		assertEquals(2, srv.store.all("mdas", "MDA_KND_CD", "IMG").size());
		assertEquals("dQw4w9WgXcQ", srv.store.find("mdas", "MDA_KND_CD", "MOV").getAsString("MOV_ID"));
		assertTrue(form.isFinishing());
		assertEquals(app.getString(R.string.senten_proccess_done), ShadowToast.getTextOfLatestToast());

		// Resuming the list screen reloads it, so the new post shows up.
		resume(bn);
		String t=listTexts((ListView)bn.getFragmentView(0).findViewById(R.id.lstMain));
		assertTrue(t, t.contains("바닷가 사진 올려요"));
	}

	/**
	 * Counts one post's media rows of a given kind; for example 2 after two postImage calls.
	 */
	private int mdas(String brdSeq, String knd) {
		int n=0;
		for(SkyDataMap m : srv.store.all("mdas", "BRD_SEQ", brdSeq)) if(m.isEqual("MDA_KND_CD", knd)) n++;
		return n;
	}

	@Test
	public void editMyPost() throws Exception {
		SkyDataMap me=joinThisDevice("하늘", "F");
		SkyDataMap sea=otherMember("바다", "M");
		SkyDataList exms=new SkyDataList();
		exms.add(new SkyDataMap("EXM_CNT", "산"));
		exms.add(new SkyDataMap("EXM_CNT", "바다"));
		SkyDataList links=new SkyDataList();
		SkyDataMap lnk=new SkyDataMap("MDA_KND_CD", "LNK");
		lnk.put("MOV_ID", "1DriveFile");
		lnk.put("MDA_TIT", "휴가 계획표");
		lnk.put("MOV_KND_CD", "FILE");
		links.add(lnk);
		// Posts with a survey of two options, one file link and a place, set as key-value pairs.
		String seq=post(me, "FREE", "여름 휴가 어디로?", "SUV_YN", "Y", "SUV_CNT", "휴가지", "suv_exm_lst", exms, "lnk_list", links,
				"GEO_YN", "Y", "POS_NM", "한강 공원", "POS_LAT", "37.5283", "POS_LOG", "126.9341", "POS_ADDR", "서울 영등포구 여의동로 330").getAsString("BRD_SEQ");
		postImage(me, seq);
		postImage(me, seq);
		SkyDataMap vote=new SkyDataMap();
		vote.put("MNA_CD", "064");
		vote.put("USR_SEQ", sea.getAsString("USR_SEQ"));
		vote.put("BRD_SEQ", seq);
		// The other member votes for the first option, so the survey can no longer be changed.
		vote.put("SUV_EXM_SEQ", srv.store.all("suvexms", "BRD_SEQ", seq).get(0).getAsString("SUV_EXM_SEQ"));
		assertEquals(1, call("maniam", "addSuv", vote).getAsInt("ResultCode"));

		BoardNew bn=openMenu(BoardNew.class);
		ListView lv=(ListView)bn.getFragmentView(0).findViewById(R.id.lstMain);
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.layRow).performClick();
		settle();
		BoardView bv=next(bn, BoardView.class);
		click(bv, R.id.hdrRight);
		// The header button opens a menu, and the modify entry is chosen by its label.
		chooseInMenu(app.getString(R.string.menu_modify));
		BoardForm form=next(bv, BoardForm.class);
		assertEquals("여름 휴가 어디로?", ((EditText)form.findViewById(R.id.etCnt)).getText().toString());

		click(form, R.id.laySuv);	// someone voted: the survey stays as it is
		assertEquals(app.getString(R.string.senten_suv_cann_change), ShadowToast.getTextOfLatestToast());

		LinearLayout tiles=(LinearLayout)form.findViewById(R.id.lstMda1);
		// The first tile's button drops one of the two pictures, as the IMG count of 1 after
		// saving shows.
		tiles.getChildAt(0).findViewById(R.id.ivButton).performClick();
		((EditText)form.findViewById(R.id.etCnt)).setText("여름 휴가는 바다로!");
		click(form, R.id.hdrRight);
		assertEquals("여름 휴가는 바다로!", srv.store.find("boards", "BRD_SEQ", seq).getAsString("CNT"));
		assertEquals(1, mdas(seq, "IMG"));
		assertEquals(1, mdas(seq, "LNK"));	// the link stays
		// The vote stays with the post after the edit.
		assertEquals(1, srv.store.all("suvvotes", "BRD_SEQ", seq).size());
		assertEquals("한강 공원", srv.store.find("boards", "BRD_SEQ", seq).getAsString("POS_NM"));	// and the place

		// BoardView takes the form's result and shows the edited content.
		returnTo(bv, form);
		assertTrue(texts(bv).contains("여름 휴가는 바다로!"));
		assertTrue(texts(bv).contains("서울 영등포구 여의동로 330"));
		// Only the one remaining image is shown.
		assertEquals(1, ((LinearLayout)bv.findViewById(R.id.lstImage)).getChildCount());
		bv.finish();
		// The same hand-off as returnTo, written out so the list screen gets BoardView's result.
		shadowOf(bn).receiveResult(bv.getIntent(), shadowOf(bv).getResultCode(), shadowOf(bv).getResultIntent());
		settle();
		// The list's first item now holds the edited content, without a reload from the server.
		assertEquals("여름 휴가는 바다로!", ((SkyDataMap)lv.getAdapter().getItem(0)).getAsString("CNT"));
	}
}
