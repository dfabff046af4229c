/*
 * Drives the schedule screens end to end against the test server from AppTest. Another member's
 * concert entry is saved by a direct server call. This device's member then adds, edits and
 * deletes his own entry through the month grid, the day list and the form. Each step checks both
 * the "scds" rows in the server store and the texts on screen. The resume calls make a screen
 * reload after a child screen closes, so the order of steps matters.
 */
package com.sky.and.mania.acts.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.EditText;

import com.sky.and.data.SkyDataMap;
import com.sky.and.mania.AppTest;
import com.sky.and.mania.Base.R;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ScheduleTest extends AppTest {
	/**
	 * Finds the month grid's cell for a day by walking every row of layMain. Only cells whose data
	 * has VAL_YN "Y" count, so other cells with the same DAY are skipped. The test fails when no
	 * cell matches.
	 */
	private static DayCell cell(Schedule sc, int day) {
		ViewGroup rows=(ViewGroup)sc.findViewById(R.id.layMain);
		for(int i=0; i<rows.getChildCount(); i++) {
			ViewGroup row=(ViewGroup)rows.getChildAt(i);
			for(int k=0; k<row.getChildCount(); k++) {
				DayCell c=(DayCell)row.getChildAt(k);
				if(c.getData().isEqual("VAL_YN", "Y") && c.getData().getAsInt("DAY")==day) return c;
			}
		}
		throw new AssertionError("no cell for day "+day);
	}

	@Test
	public void monthDayAddEditDelete() throws Exception {
		Calendar c=Calendar.getInstance();
		// The other member's entry is saved before this device joins, so it is already on the
		// server when the grid first loads.
		SkyDataMap other=otherMember("바다", "F");
		SkyDataMap p=new SkyDataMap("MNA_CD", "064");
		p.put("USR_SEQ", other.getAsString("USR_SEQ"));
		// Year and month come from the current calendar (MONTH is zero-based, hence +1), so the
		// entry falls in the month the grid opens on.
		p.put("YER", String.valueOf(c.get(Calendar.YEAR)));
		p.put("MON", String.valueOf(c.get(Calendar.MONTH)+1));
		p.put("DAY", "10");
		p.put("SCD_KND_CD", "CON");
		p.put("TIT", "팬미팅");
		p.put("CNT", "서울 공연장");
		p.put("STR_DTM_ST", "2025.01.10 18:00");
		p.put("END_DTM_ST", "2025.01.10 20:00");
		assertEquals(1, call("maniam", "saveSchedule", p).getAsInt("ResultCode"));
		SkyDataMap me=joinThisDevice("하늘", "M");

		Schedule sc=openMenu(Schedule.class);
		// The cell lists one line per entry kind; the kind CON shows as "공연".
		assertEquals("공연\n", texts(cell(sc, 10).findViewById(R.id.lstContent)));
		cell(sc, 10).performClick();
		DaySchedule day=next(sc, DaySchedule.class);
		assertTrue(texts(day).contains("팬미팅\n18:00 ~ 20:00\n바다\n"));

		// a new entry of mine on that day
		click(day, R.id.flbutNew);
		ScheduleForm form=next(day, ScheduleForm.class);
		click(form, R.id.hdrRight);
		// Saving with an empty title is refused with this toast, and the form stays open.
		assertEquals("일정 제목을 입력하세요.", ShadowToast.getTextOfLatestToast());
		((EditText)form.findViewById(R.id.etTit)).setText("라디오 출연");
		((EditText)form.findViewById(R.id.etCnt)).setText("저녁 방송");
		click(form, R.id.butKnd);
		choose("라디오");
		// Only the start time is picked (19:30); the end time stays at what the form sets by
		// itself, which the store check below reads as 15:00.
		click(form, R.id.butStr);
		TimePickerDialog tp=(TimePickerDialog)ShadowDialog.getLatestDialog();
		tp.updateTime(19, 30);
		tp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		click(form, R.id.hdrRight);
		assertTrue(form.isFinishing());
		SkyDataMap mine=srv.store.find("scds", "USR_SEQ", me.getAsString("USR_SEQ"));
		assertEquals("10 RADIO 19:30 15:00", mine.getAsString("DAY")+" "+mine.getAsString("SCD_KND_CD")+" "+mine.getAsString("STR_DTM_ST")+" "+mine.getAsString("END_DTM_ST"));
		// resume makes the day list reload so the new row appears with its edit and delete
		// buttons.
		resume(day);
		assertTrue(texts(row(day, "라디오 출연")).contains("라디오\n라디오 출연\n수정\n삭제\n19:30 ~ 15:00\n"));

		// edit it
		row(day, "라디오 출연").findViewById(R.id.butModify).performClick();
		form=next(day, ScheduleForm.class);
		// The form opened for editing starts from the stored kind, shown by its label.
		assertEquals("라디오", ((android.widget.TextView)form.findViewById(R.id.tvKnd)).getText().toString());
		((EditText)form.findViewById(R.id.etTit)).setText("라디오 생방송");
		click(form, R.id.hdrRight);
		// The row found earlier is read again; the kind stays RADIO because only the title
		// changed.
		assertEquals("라디오 생방송", mine.getAsString("TIT"));
		assertEquals("RADIO", mine.getAsString("SCD_KND_CD"));
		resume(day);
		assertTrue(texts(day).contains("라디오 생방송\n"));

		// the month grid shows it when back
		resume(sc);
		// Back on the month grid, day 10 lists both kinds, the other member's first.
		assertEquals("공연\n라디오\n", texts(cell(sc, 10).findViewById(R.id.lstContent)));

		// delete it (the other member's entry has no buttons for me)
		cell(sc, 10).performClick();
		day=next(sc, DaySchedule.class);
		row(day, "라디오 생방송").findViewById(R.id.butDel).performClick();
		// settle lets the delete call and the list refresh finish before the checks.
		settle();
		assertNull(srv.store.find("scds", "USR_SEQ", me.getAsString("USR_SEQ")));
		assertFalse(texts(day).contains("라디오 생방송"));
		// The other member's row never shows edit or delete buttons to this member.
		assertFalse(texts(row(day, "팬미팅")).contains("수정"));
		resume(sc);
		assertEquals("공연\n", texts(cell(sc, 10).findViewById(R.id.lstContent)));
	}
}
