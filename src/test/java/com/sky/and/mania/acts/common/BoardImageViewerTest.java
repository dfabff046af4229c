/*
 * Tests the full-screen picture pager opened from a post. A member's post with three pictures is
 * opened from the new-posts list, the middle picture is tapped, and the viewer is checked for its
 * starting page, its page counter, the image appearing after a swipe, sharing through the app's
 * content provider, and reporting the picture on screen. `waitFor` with `shown` repeats until a
 * page's ImageView has a drawable, because the image is set later than the page.
 */
package com.sky.and.mania.acts.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.mania.AppTest;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.acts.board.BoardNew;
import com.sky.and.mania.acts.board.BoardView;

import org.junit.Test;

public class BoardImageViewerTest extends AppTest {
	@Test
	public void swipeAPostsPicturesAndReportOne() throws Exception {
		SkyDataMap sea=otherMember("바다", "M");
		String seq=post(sea, "FREE", "꽃 사진 세 장").getAsString("BRD_SEQ");
		postImage(sea, seq);
		postImage(sea, seq);
		postImage(sea, seq);
		// Media rows in stored order; indexes 1 and 2 are the second and third pictures used
		// below.
		SkyDataList imgs=srv.store.all("mdas", "BRD_SEQ", seq);
		joinThisDevice("하늘", "F");
		BoardNew bn=openMenu(BoardNew.class);
		ListView lv=(ListView)bn.getFragmentView(0).findViewById(R.id.lstMain);
		// Row 0 of tab 0 is the post just made.
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.layRow).performClick();
		settle();
		BoardView bv=next(bn, BoardView.class);
		((LinearLayout)bv.findViewById(R.id.lstImage)).getChildAt(1).findViewById(R.id.ivImg).performClick();
		BoardImageViewer iv=next(bv, BoardImageViewer.class);
		// Child 1 of the image strip is the second picture, so the viewer gets its MDA_SEQ as
		// imgseq and opens at "2/3".
		assertEquals(imgs.get(1).getAsString("MDA_SEQ"), iv.getIntent().getStringExtra("imgseq"));
		TextView count=(TextView)iv.findViewById(R.id.hdrCount);
		assertEquals("2/3", count.getText().toString());
		waitFor(() -> shown(iv, 1));

		((androidx.viewpager.widget.ViewPager)iv.findViewById(R.id.pager)).setCurrentItem(2);	// swipe to the next
		settle();
		assertEquals("3/3", count.getText().toString());
		waitFor(() -> shown(iv, 2));
		// Share goes through a chooser; the stream address's scheme and authority show the picture
		// is served by the app's content provider.
		iv.getFragmentView(2).findViewById(R.id.butShare).performClick();
		android.content.Intent share=shadowOf(iv).getNextStartedActivity().getParcelableExtra(android.content.Intent.EXTRA_INTENT);
		android.net.Uri img=share.getParcelableExtra(android.content.Intent.EXTRA_STREAM);
		assertEquals("content://com.sky.and.mania.provider", img.getScheme()+"://"+img.getAuthority());

		click(iv, R.id.hdrRight);
		chooseInMenu(app.getString(R.string.cop_sex));
		clickInDialog(R.id.butPositive);
		// The report targets the page on screen after the swipe: MAN_SEQ is the post, SUB_SEQ the
		// third picture, TAR_SEQ the poster, CNT the chosen reason.
		SkyDataMap cop=srv.store.find("cops", "COP_KND", "IMG");
		assertEquals(seq, cop.getAsString("MAN_SEQ"));
		assertEquals(imgs.get(2).getAsString("MDA_SEQ"), cop.getAsString("SUB_SEQ"));
		assertEquals(sea.getAsString("USR_SEQ"), cop.getAsString("TAR_SEQ"));
		assertEquals(app.getString(R.string.cop_sex), cop.getAsString("CNT"));
		assertEquals(app.getString(R.string.senten_cop_after), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}

	private static boolean shown(BoardImageViewer iv, int page) {
		// Page indexes are 0-based, matching the pager's items.
		return ((ImageView)iv.getFragmentView(page).findViewById(R.id.ivImage)).getDrawable()!=null;
	}
}
