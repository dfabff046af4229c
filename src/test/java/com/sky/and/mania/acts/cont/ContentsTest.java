/*
 * Drives the contents menu and the broadcast player through the app's screens, using the data held
 * in srv. The first test seeds one photo post with two images and one video post made by another
 * member. It then checks that each list row's image and board buttons start the image viewer, the
 * video URL or the post screen, each with the right extras. The second test registers a broadcast
 * board with a stream URL and makes that stream known to Robolectric's media player. It plays the
 * stream from the new-board pager, then stops it from the notification's screen, checking that the
 * player state and the notification are both cleared.
 */
package com.sky.and.mania.acts.cont;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.mania.AppTest;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.acts.board.BoardNew;
import com.sky.and.mania.acts.board.BoardView;
import com.sky.and.mania.acts.common.BoardImageViewer;
import com.sky.and.mania.acts.etcs.BsNoti;
import com.sky.and.util.BsUtil;

import maniaserver.BoardAdmin;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class ContentsTest extends AppTest {
	@Test
	public void photosAndVideosOfAllPosts() throws Exception {
		// Both posts belong to a different member and are made before this device joins, so the
		// member on this device only views them.
		SkyDataMap sea=otherMember("바다", "M");
		String photos=post(sea, "FREE", "가을 단풍").getAsString("BRD_SEQ");
		postImage(sea, photos);
		postImage(sea, photos);
		// The video post carries a single media entry of kind MOV, and its MOV_ID is the value
		// that the video row's Intent data must end with.
		SkyDataList movs=new SkyDataList();
		SkyDataMap mov=new SkyDataMap("MDA_KND_CD", "MOV");
		mov.put("MOV_ID", "abcdEFGH123");
		mov.put("MOV_KND_CD", "YTUBE");
		movs.add(mov);
		String video=post(sea, "FREE", "단풍 영상", "mov_list", movs).getAsString("BRD_SEQ");
		joinThisDevice("하늘", "F");
		Contents ct=openMenu(Contents.class);

		// Fragment 0 is the photo tab; row 0 is built straight from the adapter with no recycled
		// view, so its child views can be queried without laying the list out.
		ListView imgs=(ListView)ct.getFragmentView(0).findViewById(R.id.lstMain);
		View row=imgs.getAdapter().getView(0, null, imgs);
		// With two images posted, the row's second slot lay2 must be visible.
		assertEquals(View.VISIBLE, row.findViewWithTag("lay2").getVisibility());
		row.findViewWithTag("lay1").findViewWithTag("ivImg").performClick();
		Intent it=shadowOf(ct).getNextStartedActivity();
		assertEquals(BoardImageViewer.class.getName(), it.getComponent().getClassName());
		// get(1) is the second media record stored for the post.
		assertEquals(srv.store.all("mdas", "BRD_SEQ", photos).get(1).getAsString("MDA_SEQ"), it.getStringExtra("imgseq"));	// newest first
		row.findViewWithTag("lay1").findViewWithTag("butBoard").performClick();
		it=shadowOf(ct).getNextStartedActivity();
		assertEquals(BoardView.class.getName(), it.getComponent().getClassName());
		assertTrue(it.getStringExtra("board").contains("가을 단풍"));

		// Fragment 1 is the video list; its row tags carry a 1 suffix (ivImg1, butBoard1) instead
		// of the photo row's nested lay1 layout.
		click(ct, R.id.tabMov);
		ListView vids=(ListView)ct.getFragmentView(1).findViewById(R.id.lstMain);
		row=vids.getAdapter().getView(0, null, vids);
		row.findViewWithTag("ivImg1").performClick();
		it=shadowOf(ct).getNextStartedActivity();
		// The data string is passed as the failure message, so a mismatch prints the URL that was
		// actually started.
		assertTrue(it.getDataString(), it.getDataString().endsWith("abcdEFGH123"));
		row.findViewWithTag("butBoard1").performClick();
		it=shadowOf(ct).getNextStartedActivity();
		assertTrue(it.getStringExtra("board").contains("단풍 영상"));
	}

	@Test
	public void playABroadcastAndStopItFromItsNotification() throws Exception {
		SkyDataMap radio=new SkyDataMap("BRD_KND_CD", "MM");
		radio.put("CNT", "매니아 라디오");
		radio.put("HOM_URL", "http://radio.test/stream");
		BoardAdmin.postBoard(srv, radio);
		// ShadowMediaPlayer must know a data source before the player prepares it; MediaInfo gives
		// a 600000 ms duration and a 100 ms preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("http://radio.test/stream/")), new ShadowMediaPlayer.MediaInfo(600000, 100));
		joinThisDevice("하늘", "F");
		BoardNew bn=openMenu(BoardNew.class);
		((androidx.viewpager.widget.ViewPager)bn.findViewById(R.id.pager)).setCurrentItem(4);	// 방송 (TIT form)
		// settle lets the pager build tab 4 before its fragment view is read.
		settle();
		ListView lv=(ListView)bn.getFragmentView(4).findViewById(R.id.lstMain);
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.butBsPlay).performClick();
		settle();
		// BsUtil is a singleton holding the broadcast now playing; its BS_URL must equal the
		// board's HOM_URL.
		assertEquals("http://radio.test/stream", BsUtil.getInstance().getBs().getAsString("BS_URL"));
		NotificationManager nm=(NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is looked up by the fixed id BsUtil.BS_NOTI_PUT, so a newer broadcast
		// notification replaces the older one rather than adding a second.
		Notification n=shadowOf(nm).getNotification(BsUtil.BS_NOTI_PUT);
		assertNotNull("no broadcast notification", n);
		assertEquals("매니아 라디오", shadowOf(n).getContentText().toString());

		// The Intent saved in the notification's PendingIntent is started directly, as a tap on
		// the notification would start it.
		Intent open=shadowOf(n.contentIntent).getSavedIntent();
		BsNoti bs=start(BsNoti.class, open);
		assertTrue(texts(bs).contains("http://radio.test/stream"));
		// Stop must do three things: finish the screen, clear the BsUtil state and cancel the
		// notification.
		click(bs, R.id.butStop);
		assertTrue(bs.isFinishing());
		assertNull(BsUtil.getInstance().getBs());
		assertNull(shadowOf(nm).getNotification(BsUtil.BS_NOTI_PUT));
	}
}
