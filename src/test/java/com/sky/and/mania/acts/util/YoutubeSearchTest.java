/*
 * Robolectric tests of the video search screen that opens from the board's new-post form, with the
 * YouTube Data API out of reach so that searches end in a failure toast. Each test gets there
 * through openFromTheForm. The first test checks an empty search, then a search with a word. The
 * second starts with no linked channel and handles the account picker. It then stores a channel in
 * the database and adds its Google account to the device, and checks the second tab and the video
 * pick that leads to the YouTube upload intent.
 */
package com.sky.and.mania.acts.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.sky.and.data.DbHelper;
import com.sky.and.data.SkyDataMap;
import com.sky.and.mania.AppTest;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.acts.board.BoardForm;
import com.sky.and.mania.acts.board.BoardNew;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class YoutubeSearchTest extends AppTest {
	/**
	 * The new-post button sits on the view of the board's first fragment, so it is clicked
	 * directly, and settle() runs before next() looks for the started form.
	 */
	private YoutubeSearch openFromTheForm() throws Exception {
		joinThisDevice("하늘", "F");
		BoardNew bn=openMenu(BoardNew.class);
		bn.getFragmentView(0).findViewById(R.id.flbutNew).performClick();
		settle();
		BoardForm form=next(bn, BoardForm.class);
		click(form, R.id.butMov);
		return next(form, YoutubeSearch.class);
	}

	/** The YouTube app is on the device: it takes the upload intent. */
	private void youtubeAppInstalled() throws Exception {
		ComponentName up=new ComponentName("com.google.android.youtube", "com.google.android.youtube.UploadIntentHandlingActivity");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(up);
		IntentFilter f=new IntentFilter("com.google.android.youtube.intent.action.UPLOAD");
		f.addDataType("video/*");
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(up, f);
	}

	@Test
	public void searchNeedsTheYouTubeDataApiWhichIsNotReachable() throws Exception {
		YoutubeSearch ys=openFromTheForm();
		View page=ys.getFragmentView(0);
		// With no linked channel the tab bar stays hidden, so only the search page is shown.
		assertEquals(View.GONE, ys.findViewById(R.id.layTabs).getVisibility());
		// An empty search box gives the search hint toast instead of a request.
		page.findViewById(R.id.butSearch).performClick();	// no word
		assertEquals(app.getString(R.string.inputhint_search), ShadowToast.getTextOfLatestToast());

		((EditText)page.findViewById(R.id.etToken)).setText("고양이");
		page.findViewById(R.id.butSearch).performClick();
		// The search button is enabled again once the request has ended, so the toast and list are
		// only checked after this wait.
		waitFor(() -> page.findViewById(R.id.butSearch).isEnabled());
		assertEquals(app.getString(R.string.senten_cannot_done), ShadowToast.getTextOfLatestToast());
		assertEquals(0, ((android.widget.ListView)page.findViewById(R.id.lstMain)).getAdapter().getCount());
		click(ys, R.id.butDone);	// the bottom button, as the header's: back to the form with what was picked
		assertTrue(ys.isFinishing());
	}

	@Test
	public void myVideosAndTheUploadIntent() throws Exception {
		youtubeAppInstalled();
		YoutubeSearch ys=openFromTheForm();
		// no channel linked yet: the Google account picker, then Google's sign-in and API (not reachable: nothing changes)
		Intent pick=shadowOf(ys).getNextStartedActivity();
		assertEquals("com.google.android.gms.common.account.CHOOSE_ACCOUNT", pick.getAction());
		// The picker's result carries the chosen account name under
		// AccountManager.KEY_ACCOUNT_NAME.
		shadowOf(ys).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "haneul@gmail.com"));
		// Waits until no AsyncTask is running, so the sign-in attempt is over before the hidden
		// tab bar is checked.
		waitFor(() -> ((java.util.concurrent.ThreadPoolExecutor)android.os.AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount()==0);
		settle();
		assertEquals(View.GONE, ys.findViewById(R.id.layTabs).getVisibility());
		ys.finish();

		// a channel linked before, its Google account on the device: the "my videos" tab and the upload button
		SkyDataMap ch=new SkyDataMap("YTB_CHL_ID", "UCmyChannel01");
		ch.put("YTB_ACC_TOKEN", "token");
		ch.put("YTB_EML", "haneul@gmail.com");
		// The channel id, token and email are stored through the updateYoutubeChannelid statement;
		// together with the same account on the device, this makes the next screen show the tabs.
		DbHelper.getInstance().excuteSql("updateYoutubeChannelid", ch);
		shadowOf(AccountManager.get(app)).addAccount(new Account("haneul@gmail.com", "com.google"));
		// A new instance is started with the first screen's intent, so it reads the stored channel
		// from the start.
		YoutubeSearch again=start(YoutubeSearch.class, ys.getIntent());
		assertEquals(View.VISIBLE, again.findViewById(R.id.layTabs).getVisibility());
		click(again, R.id.tabMine);	// its list also comes from the YouTube Data API
		waitFor(() -> again.getFragmentView(1).findViewById(R.id.butSearch).isEnabled());
		assertEquals(app.getString(R.string.senten_cannot_done), ShadowToast.getTextOfLatestToast());

		click(again, R.id.flbutUpload);
		Intent video=shadowOf(again).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, video.getAction());
		assertEquals("video/*", video.getType());
		// The picked clip's Uri must reach the upload intent's data unchanged.
		Uri clip=Uri.parse("content://media/external/video/media/7");
		shadowOf(again).receiveResult(video, Activity.RESULT_OK, new Intent().setData(clip));
		Intent upload=shadowOf(again).getNextStartedActivity();
		assertEquals("com.google.android.youtube.intent.action.UPLOAD", upload.getAction());
		assertEquals("com.google.android.youtube", upload.getPackage());
		assertEquals(clip, upload.getData());
		assertEquals(app.getString(R.string.senten_youtube_setup), ShadowToast.getTextOfLatestToast());
	}
}
