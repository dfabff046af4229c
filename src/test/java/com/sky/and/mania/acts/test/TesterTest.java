package com.sky.and.mania.acts.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.viewpager.widget.ViewPager;

import com.sky.and.mania.AppTest;
import com.sky.and.mania.Base.R;

import org.junit.Test;

public class TesterTest extends AppTest {
	/** The developer's tab screen the menu names: eight tabs, a tap on a title shows its page, back closes it. */
	@Test
	public void testerTabs() throws Exception {
		joinThisDevice("하늘", "M");
		Tester t=openMenu(Tester.class);
		for(int i=1; i<=8; i++) assertTrue(texts(t).contains("TAB 내용입니다. "+i+"\n"));
		clickText(t, "TAB 내용입니다. 3");
		// A tap on the third title must show page index 2, since pages count from zero.
		assertEquals(2, ((ViewPager)t.findViewById(R.id.pager)).getCurrentItem());
		assertEquals("테스트\n", texts(t.getFragmentView(2)));
		click(t, R.id.hdrLeft);
		assertTrue(t.isFinishing());
	}
}
