package com.sky.and.mania.acts.etcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sky.and.mania.AppTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MoveTabTest extends AppTest {
	/** YouTube's Data API cannot be reached here: the channel tab says it could not load. */
	@Test
	public void channelVideosUnreachable() throws Exception {
		joinThisDevice("하늘", "M");
		MoveTab mt=openMenu(MoveTab.class);
		assertTrue(texts(mt).contains("YTN\nKBS 뉴스\n"));
		waitFor(() -> ShadowToast.getTextOfLatestToast()!=null);
		assertEquals("처리할 수 없습니다.", ShadowToast.getTextOfLatestToast());

		newIntent(mt, new Intent(app, MoveTab.class));	// a start without a channel list closes the screen
		assertTrue(mt.isFinishing());
	}
}
