/*
 * Exercises the profile screen reached from the home slide menu: nickname with its duplicate
 * check, status text, age, profile photo, background, album images and withdrawal. Photos come
 * from takePhoto, which writes a real JPEG where the app reads the camera's capture and then
 * answers the capture intent, so the app's upload path runs. Each test checks the server store
 * and, where it matters, the local info in doc. The dialog helpers read the dialog Robolectric
 * recorded last, so each must run right after the click that opens it.
 */
package com.sky.and.mania.acts.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sky.and.data.SkyDataMap;
import com.sky.and.mania.AppTest;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.acts.Starter;
import com.sky.and.mania.acts.common.BoardImageViewer;
import com.sky.and.mania.acts.common.Home;
import com.sky.and.mania.acts.join.JoinSelect;
import com.sky.and.mania.doc;
import com.sky.and.util.Util;

import java.io.FileOutputStream;
import java.security.Permission;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MyInfoTest extends AppTest {
	/**
	 * Set by openMyInfo, which every test calls first.
	 */
	private SkyDataMap me;

	/** My profile, opened as the slide menu's "modify" opens it. */
	private MyInfo openMyInfo() throws Exception {
		me=joinThisDevice("하늘", "M");
		// The app is started through Starter so Home is reached as on launch; ivTop and then
		// butMSModify lead to MyInfo.
		Home home=next(start(Starter.class), Home.class);
		click(home, R.id.ivTop);
		click(home, R.id.butMSModify);
		return next(home, MyInfo.class);
	}

	@Test
	public void editMyProfile() throws Exception {
		MyInfo mi=openMyInfo();
		EditText etNick=mi.findViewById(R.id.etNick);
		assertEquals("하늘", etNick.getText().toString());	// getServerVersion
		etNick.setText("구름");
		// The duplicate check must pass before a changed nickname can be saved, as profileChecks
		// shows.
		click(mi, R.id.butDupId);
		assertEquals(app.getString(R.string.senten_can_usenick), ShadowToast.getTextOfLatestToast());
		click(mi, R.id.butUsrStsSt);
		((EditText)ShadowDialog.getLatestDialog().findViewById(R.id.etCnt)).setText("오늘도 맑음");
		// The status text is taken from the dialog's etCnt only when its positive button is
		// pressed.
		clickInDialog(R.id.butPositive);
		click(mi, R.id.butAge);
		pickAge(33);
		assertEquals("33", ((TextView)mi.findViewById(R.id.tvAge)).getText().toString());
		click(mi, R.id.butUsrImg);
		takePhoto(mi, "prf");
		click(mi, R.id.butBackground);
		pickMenu(app.getString(R.string.menu_delete));	// the background's delete keeps the new photo
		click(mi, R.id.hdrRight);	// saveUserInfoFile

		SkyDataMap u=srv.store.user(me.getAsString("USR_SEQ"));
		assertEquals("구름", u.getAsString("NICK"));
		assertEquals("오늘도 맑음", u.getAsString("USR_STS_ST"));
		assertEquals("33", u.getAsString("AGE"));
		// The photo taken with kind "prf" is stored on the server under the member's sequence.
		assertNotNull(srv.store.image("prf", me.getAsString("USR_SEQ")));
		// The local copy of my info carries the new nickname as well.
		assertEquals("구름", doc.git().getMyInfo().getAsString("NICK"));
		assertEquals(app.getString(R.string.senten_proccess_done), ShadowToast.getTextOfLatestToast());
		assertTrue(mi.isFinishing());
	}

	@Test
	public void profileChecks() throws Exception {
		otherMember("바다", "F");
		MyInfo mi=openMyInfo();
		click(mi, R.id.butSex);	// appinfo INFO_LOCK=sex
		assertEquals(app.getString(R.string.senten_cann_mod_sex), ShadowToast.getTextOfLatestToast());
		((EditText)mi.findViewById(R.id.etNick)).setText("바다");
		// A nickname that differs from the saved one cannot be saved before the duplicate check.
		// The check then reports it as taken, so a second save is refused too, the stored nickname
		// stays 하늘, and the screen stays open.
		click(mi, R.id.hdrRight);
		assertEquals(app.getString(R.string.senten_check_dup), ShadowToast.getTextOfLatestToast());
		click(mi, R.id.butDupId);
		assertEquals(app.getString(R.string.senten_cann_usenick), ShadowToast.getTextOfLatestToast());
		click(mi, R.id.hdrRight);
		assertEquals(app.getString(R.string.senten_check_dup), ShadowToast.getTextOfLatestToast());
		assertEquals("하늘", srv.store.user(me.getAsString("USR_SEQ")).getAsString("NICK"));
		assertTrue(!mi.isFinishing());
	}

	@Test
	public void changeAndRemoveMyBackground() throws Exception {
		MyInfo mi=openMyInfo();
		click(mi, R.id.butBackground);
		// After the photo, a titled dialog asks whether to use it as the background; only the
		// positive answer uploads it.
		takePhoto(mi, "bkg");
		assertEquals(app.getString(R.string.senten_wnat_back_img), dialogTitle());
		clickInDialog(R.id.butPositive);
		assertNotNull(srv.store.image("bkg", me.getAsString("USR_SEQ")));
		assertEquals(64, shownBitmap((ImageView)mi.findViewById(R.id.ivBack)).getWidth());	// reloaded from BkgImgUrl

		click(mi, R.id.butBackground);
		// The background menu's delete removes the stored image.
		pickMenu(app.getString(R.string.menu_delete));
		assertNull(srv.store.image("bkg", me.getAsString("USR_SEQ")));
	}

	@Test
	public void manageMyAlbum() throws Exception {
		MyInfo mi=openMyInfo();
		click(mi, R.id.butAddImg);
		takePhoto(mi, "uimg");
		assertEquals(app.getString(R.string.senten_want_add_usrimg), dialogTitle());
		clickInDialog(R.id.butPositive);
		ViewGroup lstimgs=mi.findViewById(R.id.lstimgs);
		// One album image gives one child in lstimgs and one "usrimgs" row.
		assertEquals(1, lstimgs.getChildCount());
		assertEquals(1, srv.store.all("usrimgs", "USR_SEQ", me.getAsString("USR_SEQ")).size());

		// Tapping the image opens BoardImageViewer with that image's FIL_SEQ as the imgseq extra.
		lstimgs.getChildAt(0).findViewById(R.id.ivImg).performClick();
		Intent view=shadowOf(mi).getNextStartedActivity();
		assertEquals(BoardImageViewer.class.getName(), view.getComponent().getClassName());
		assertEquals(((UserOneImg)lstimgs.getChildAt(0)).getData().getAsString("FIL_SEQ"), view.getStringExtra("imgseq"));

		lstimgs.getChildAt(0).findViewById(R.id.ivButton).performClick();
		// settle waits for the delete answer before the list and the store are checked.
		settle();
		assertEquals(0, lstimgs.getChildCount());
		assertEquals(0, srv.store.all("usrimgs", "USR_SEQ", me.getAsString("USR_SEQ")).size());
	}

	@Test
	public void withdrawAndComeBackToJoin() throws Exception {
		MyInfo mi=openMyInfo();
		click(mi, R.id.butExit);
		assertEquals(app.getString(R.string.senten_want_quit_mania), dialogTitle());
		// The positive answer makes the app call System.exit. ExitTrap turns that call into an
		// exception so the test JVM keeps running, and finally puts the old manager back for other
		// tests.
		SecurityManager sm=System.getSecurityManager();
		System.setSecurityManager(new ExitTrap());
		try {
			clickInDialog(R.id.butPositive);
			// Reached only when no exit was attempted.
			throw new AssertionError("the app did not exit");
		} catch(ExitTrap.Exit e) {	// exitUsr answered 1: the app wiped its data and ended its process
		} finally {
			System.setSecurityManager(sm);
		}
		assertNull(srv.store.user(me.getAsString("USR_SEQ")));
		// After withdrawal the local info has no member sequence of 1 or more, and the next start
		// goes to JoinSelect.
		assertTrue(doc.git().getMyInfo().getAsInt("USR_SEQ")<1);
		next(start(Starter.class), JoinSelect.class);	// the next start
	}

	/** Stops System.exit (the app ends its process after leaving) so that the test can go on as the next start. */
	private static class ExitTrap extends SecurityManager {
		/**
		 * Marker thrown from checkExit, caught by the test to tell an exit apart from any other
		 * failure.
		 */
		static class Exit extends SecurityException {}
		/**
		 * Both checkPermission overrides allow every other operation; only exit is blocked.
		 */
		@Override public void checkPermission(Permission perm) {}
		@Override public void checkPermission(Permission perm, Object context) {}
		@Override public void checkExit(int status) { throw new Exit(); }
	}

	/** Chooses "camera" in the photo menu; the camera app saves a photo where the capture intent says and answers OK. */
	private void takePhoto(Activity act, String kind) throws Exception {
		pickMenu(app.getString(R.string.menu_camera));
		// The menu choice starts an ACTION_IMAGE_CAPTURE activity for result; its intent is kept
		// to answer it.
		Intent capture=shadowOf(act).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// A 64x48 bitmap of one color is written as a JPEG at quality 90 to the file
		// Util.tmpCameraFile names for this kind. shownBitmap later looks for that width of 64.
		Bitmap bm=Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bm.eraseColor(0xff3366cc);
		FileOutputStream out=new FileOutputStream(Util.tmpCameraFile(act, kind));
		bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		// The answer carries an empty intent, so the photo reaches the app only through the file
		// written above.
		shadowOf(act).receiveResult(capture, Activity.RESULT_OK, new Intent());
		settle();
	}

	/** Chooses an item of the MenuDialog shown last. */
	private void pickMenu(String label) {
		// The menu's ListView is found by searching the dialog's whole decor view.
		ListView lv=findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		for(int i=0; i<lv.getAdapter().getCount(); i++) {
			// Adapter items are compared with the label, so the label must match exactly.
			if(!label.equals(lv.getAdapter().getItem(i))) continue;
			// performItemClick with a null view runs the list's item listener for that position;
			// settle lets whatever it starts finish.
			lv.performItemClick(null, i, i);
			settle();
			return;
		}
		throw new AssertionError("no menu item "+label);
	}
	/**
	 * Depth-first search that returns the first ListView under v, or null when there is none.
	 */
	private static ListView findList(View v) {
		if(v instanceof ListView) return (ListView)v;
		if(v instanceof ViewGroup) for(int i=0; i<((ViewGroup)v).getChildCount(); i++) {
			ListView lv=findList(((ViewGroup)v).getChildAt(i));
			if(lv!=null) return lv;
		}
		return null;
	}

	/** Picks an age in AgeSelectDialog as the user taps its row. */
	private void pickAge(int age) {
		ListView lv=ShadowDialog.getLatestDialog().findViewById(R.id.lstMain);
		for(int i=0; i<lv.getAdapter().getCount(); i++) {
			// Rows are matched by their CD value, which holds the age as text.
			if(!((SkyDataMap)lv.getAdapter().getItem(i)).isEqual("CD", String.valueOf(age))) continue;
			// The click goes to layRow of a row view freshly built by the adapter, not to the
			// ListView's item listener.
			lv.getAdapter().getView(i, null, lv).findViewById(R.id.layRow).performClick();
			settle();
			return;
		}
		throw new AssertionError("no age "+age);
	}

	/** The bitmap an ImageView shows once the image loader (its own thread) has set one. */
	private Bitmap shownBitmap(ImageView iv) throws Exception {
		// Polls up to 50 times, 100 ms apart (about 5 seconds), calling settle each time, until
		// the view shows a BitmapDrawable 64 pixels wide, the width of the photo takePhoto wrote.
		for(int i=0; i<50; i++) {
			if(iv.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable)iv.getDrawable()).getBitmap().getWidth()==64)
				return ((BitmapDrawable)iv.getDrawable()).getBitmap();
			Thread.sleep(100);
			settle();
		}
		throw new AssertionError("no image shown");
	}

	private static String dialogTitle() {
		// Title of the last dialog shown, read from its tvTitle.
		Dialog d=ShadowDialog.getLatestDialog();
		return ((TextView)d.findViewById(R.id.tvTitle)).getText().toString();
	}
}
