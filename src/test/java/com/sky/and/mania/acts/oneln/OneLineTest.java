/*
 * Exercises the one-line board (OneLine): another member's line is shown, an empty or too long
 * text is refused, my line and a photo line are posted, and my line is deleted. Posts go to the
 * test server's onls table, so each step checks the row count or a row found by its text, and
 * rowOf builds the list row for that text to check which controls it shows.
 */
package com.sky.and.mania.acts.oneln;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.sky.and.data.SkyDataMap;
import com.sky.and.mania.AppTest;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.acts.util.MediaStoreFake;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class OneLineTest extends AppTest {
	/**
	 * Scans the adapter's items, read as SkyDataMap, for one whose CNT matches, and builds a fresh
	 * view for that position; it returns null when none matches, which the deletion check relies
	 * on.
	 */
	private View rowOf(ListView lv, String cnt) {
		for(int i=0; i<lv.getAdapter().getCount(); i++)
			if(((SkyDataMap)lv.getAdapter().getItem(i)).isEqual("CNT", cnt)) return lv.getAdapter().getView(i, null, lv);
		return null;
	}

	@Test
	public void postALineAPhotoAndDeleteMine() throws Exception {
		// The fake media store is installed before a 640x480 picture is added, giving the content
		// Uri that the gallery pick returns later.
		MediaStoreFake.install();
		Uri photo=MediaStoreFake.add(picture("cat.png", 640, 480));
		SkyDataMap sea=otherMember("바다", "M");
		SkyDataMap p=new SkyDataMap();
		p.put("MNA_CD", "064");
		p.put("USR_SEQ", sea.getAsString("USR_SEQ"));
		p.put("CNT", "다들 안녕하세요");
		assertEquals(1, call("maniam", "sendOneline", p).getAsInt("ResultCode"));
		SkyDataMap me=joinThisDevice("하늘", "F");
		OneLine ol=openMenu(OneLine.class);
		ListView lv=(ListView)ol.findViewById(R.id.lstMain);
		assertTrue(listTexts(lv).contains("다들 안녕하세요"));

		click(ol, R.id.butSend);	// nothing to send
		// Sending with an empty box posts nothing; the table still holds only the other member's
		// row.
		assertEquals(1, srv.store.table("onls").size());
		StringBuilder tooLong=new StringBuilder();
		// The loop runs from 0 through the limit inclusive, so the text is one character longer
		// than MAX_DLG_STR_LENGTH.
		for(int i=0; i<=app.getResources().getInteger(R.integer.MAX_DLG_STR_LENGTH); i++) tooLong.append('가');
		((EditText)ol.findViewById(R.id.etCnt)).setText(tooLong);
		click(ol, R.id.butSend);
		assertEquals("메시지는 1000자까지 보낼 수 있습니다.", ShadowToast.getTextOfLatestToast());
		// The too long text is refused with a toast and leaves the table unchanged.
		assertEquals(1, srv.store.table("onls").size());

		((EditText)ol.findViewById(R.id.etCnt)).setText("반가워요");
		click(ol, R.id.butSend);
		SkyDataMap mine=srv.store.find("onls", "CNT", "반가워요");
		assertEquals(me.getAsString("USR_SEQ"), mine.getAsString("USR_SEQ"));
		assertEquals("", ((EditText)ol.findViewById(R.id.etCnt)).getText().toString());
		// My own row shows the layMy part, and the input box is emptied after the send.
		assertEquals(View.VISIBLE, rowOf(lv, "반가워요").findViewById(R.id.layMy).getVisibility());

		click(ol, R.id.butPlus);
		chooseInMenu(app.getString(R.string.menu_gallery));
		Intent pick=shadowOf(ol).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(ol).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
		assertEquals(View.VISIBLE, ol.findViewById(R.id.layIvEtc).getVisibility());
		((EditText)ol.findViewById(R.id.etCnt)).setText("우리 고양이");
		click(ol, R.id.butSend);
		SkyDataMap withPhoto=srv.store.find("onls", "CNT", "우리 고양이");
		// The photo line is stored with a FIL_SEQ under which the tlk image is kept, and the
		// preview is hidden once sent.
		assertTrue(withPhoto.checkSt("FIL_SEQ"));
		assertNotNull(srv.store.image("tlk", withPhoto.getAsString("FIL_SEQ")));
		assertEquals(View.VISIBLE, rowOf(lv, "우리 고양이").findViewById(R.id.ivMyImg).getVisibility());
		assertEquals(View.GONE, ol.findViewById(R.id.layIvEtc).getVisibility());

		rowOf(lv, "반가워요").findViewById(R.id.butDel).performClick();
		// settle lets the delete finish before the store and the list are checked.
		settle();
		assertNull(srv.store.find("onls", "CNT", "반가워요"));
		assertNull(rowOf(lv, "반가워요"));
		assertEquals(app.getString(R.string.senten_deleted), ShadowToast.getTextOfLatestToast());
		// The other member's row keeps layMy hidden, so only my rows can be deleted.
		assertEquals(View.GONE, rowOf(lv, "다들 안녕하세요").findViewById(R.id.layMy).getVisibility());
	}
}
