/*
 * Builds a one-to-one talk through the stub server in which the other member sends a 120×90
 * picture. It then follows that picture from the talk list through TalkDlg into ActImageViewer.
 * There it checks that the download button saves the file under Pictures/Mania and registers it
 * with the media store. It also checks that the share button offers a SEND intent whose content
 * Uri the receiving app may read. LegacyMediaStore stands in for the media store so that the test
 * can see the row the save writes.
 */
package com.sky.and.mania.acts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.MediaStore;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.ListView;

import com.sky.and.data.SkyDataMap;
import com.sky.and.mania.AppTest;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.acts.talk.Talk;
import com.sky.and.mania.acts.talk.TalkDlg;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ActImageViewerTest extends AppTest {
	/**
	 * The device's media store as it answers this app (targetSdk 28, legacy storage): it takes a picture's row with its
	 * file path (_data), which Robolectric's store refuses as it does for apps of Android 10 and later.
	 */
	public static class LegacyMediaStore extends ContentProvider {
		/**
		 * Kept static so the test can read what the app inserted; it holds only the last insert
		 * and is never reset.
		 */
		static ContentValues saved;
		@Override public boolean onCreate() { return true; }
		/**
		 * Answers a row Uri ending in "1", so the caller gets a non-null Uri back for its insert.
		 */
		@Override public Uri insert(Uri uri, ContentValues values) { saved=values; return Uri.withAppendedPath(uri, "1"); }
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri uri) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/** A photo 바다 sent in our talk, opened from the talk screen (Util.showImageViewer), saved and shared. */
	@Test
	public void viewSaveAndShareAPhoto() throws Exception {
		SkyDataMap me=joinThisDevice("하늘", "F");
		SkyDataMap sea=otherMember("바다", "M");
		SkyDataMap p=new SkyDataMap("MNA_CD", "064");
		p.put("USR_SEQ", sea.getAsString("USR_SEQ"));
		p.put("TAR_SEQ", me.getAsString("USR_SEQ"));
		p.put("CHK_DAT", "0");
		// getTlkOfPP answers the talk between the two members, and its TLK_SEQ is reused for
		// sendTalk below.
		String tlkSeq=call("maniam", "getTlkOfPP", p).getAsSkyMap("tlk").getAsString("TLK_SEQ");
		p.put("TLK_SEQ", tlkSeq);
		p.put("MUL_YN", "N");
		// ResultCode 1 is the success answer; the picture is 120 by 90 pixels.
		assertEquals(1, callWithFile("maniam", "sendTalk", p, picture("sea.png", 120, 90)).getAsInt("ResultCode"));
		deliverPushes();

		Talk t=openMenu(Talk.class);
		click(t, R.id.tabTalk);
		// The talk list is fragment 1 of Talk, and the row is found by the other member's name.
		row(t.getFragmentView(1), "바다").findViewById(R.id.layRow).performClick();
		settle();
		TalkDlg d=next(t, TalkDlg.class);
		ListView lv=d.findViewById(R.id.lstMain);
		// Item 0 is the picture message, and ivYouImg is the image sent by the other side.
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.ivYouImg).performClick();
		ActImageViewer iv=next(d, ActImageViewer.class);
		ImageView shown=iv.findViewById(R.id.ivImage);
		// Waits until the drawable is 120 wide, so the sent picture has loaded and not a
		// placeholder.
		waitFor(() -> shown.getDrawable()!=null && shown.getDrawable().getIntrinsicWidth()==120);

		// Registered only here, after viewing, so the insert it records comes from the download.
		Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
		click(iv, R.id.butDownload);
		assertEquals(app.getString(R.string.senten_proccess_done), ShadowToast.getTextOfLatestToast());
		// The saved name is built from the FIL_SEQ of the first tlkcnts row, as
		// img_<FIL_SEQ>_064.jpg.
		File saved=new File(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Mania"),
				"img_"+srv.store.table("tlkcnts").get(0).getAsString("FIL_SEQ")+"_064.jpg");
		assertTrue(saved.length()>0);
		// The media store row carries the file's absolute path in its DATA column.
		assertEquals(saved.getAbsolutePath(), LegacyMediaStore.saved.getAsString(MediaStore.Images.Media.DATA));

		click(iv, R.id.butShare);
		Intent chooser=shadowOf(iv).getNextStartedActivity();
		// Share starts a chooser, and the real SEND intent travels inside it as EXTRA_INTENT.
		Intent share=chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		Uri img=share.getParcelableExtra(Intent.EXTRA_STREAM);	// a content Uri the app it is shared with may read
		assertEquals("content://com.sky.and.mania.provider", img.getScheme()+"://"+img.getAuthority());
		assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION)!=0);
	}
}
