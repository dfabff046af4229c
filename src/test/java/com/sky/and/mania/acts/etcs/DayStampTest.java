/*
 * Checks the daily attendance stamp. A first tap stamps today's cell and stores exactly one
 * record. A second tap on the same day is refused by a toast and adds nothing. stamped scans the
 * month grid for the cell of a given day, and the last steps page back a month and forward again
 * to show that the stamps are read for each month shown.
 */
package com.sky.and.mania.acts.etcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.sky.and.data.SkyDataMap;
import com.sky.and.mania.AppTest;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.acts.schedule.DayCell;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class DayStampTest extends AppTest {
	/** The stamp of a day shown in the month grid. */
	static boolean stamped(DayStamp ds, int day) {
		// layMain holds one ViewGroup per grid row, and every child of a row is a DayCell.
		ViewGroup rows=(ViewGroup)ds.findViewById(R.id.layMain);
		for(int i=0; i<rows.getChildCount(); i++) {
			ViewGroup row=(ViewGroup)rows.getChildAt(i);
			for(int k=0; k<row.getChildCount(); k++) {
				DayCell c=(DayCell)row.getChildAt(k);
				// VAL_YN Y excludes filler cells, which can repeat a day number from a
				// neighbouring month; only the cell of the shown month is judged.
				if(c.getData().isEqual("VAL_YN", "Y") && c.getData().getAsInt("DAY")==day)
					return c.findViewById(R.id.vStamp).getVisibility()==View.VISIBLE;
			}
		}
		// A missing cell fails the test instead of counting as unstamped.
		throw new AssertionError("no cell for day "+day);
	}

	@Test
	public void stampTodayOnceADay() throws Exception {
		SkyDataMap me=joinThisDevice("하늘", "M");
		DayStamp ds=openMenu(DayStamp.class);
		// The device clock decides which day is today, so the test follows the current date.
		int today=Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
		assertFalse(stamped(ds, today));

		click(ds, R.id.butStamp);
		assertTrue(stamped(ds, today));
		assertEquals(1, srv.store.all("stamps", "USR_SEQ", me.getAsString("USR_SEQ")).size());

		click(ds, R.id.butStamp);
		assertEquals("오늘은 이미 출석했습니다.", ShadowToast.getTextOfLatestToast());
		assertEquals(1, srv.store.all("stamps", "USR_SEQ", me.getAsString("USR_SEQ")).size());

		// the month before has no stamp; back on this month the stamp is read from the server
		click(ds, R.id.butPrev);
		// Days 1 to 28 exist in every month, so this loop never hits the missing-cell
		// AssertionError.
		for(int d=1; d<=28; d++) assertFalse(stamped(ds, d));
		click(ds, R.id.butNext);
		assertTrue(stamped(ds, today));
	}
}
