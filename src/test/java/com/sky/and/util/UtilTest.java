/*
 * Robolectric tests of the Util helpers, run on a plain Application that setUp hands to doc so
 * Util can read string resources. They cover #name# resource tokens, filling a template from a
 * map, the ARIA encryption round trip and number, date and distance formatting.
 */
package com.sky.and.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.doc;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UtilTest {

	@Before
	public void setUp() {
		doc.setApplication(RuntimeEnvironment.getApplication());
	}

	@Test
	public void getStringExpandsResourceTokens() {
		String appName = Util.getString(R.string.app_name);
		assertEquals(appName + " 로그인", Util.getString("#app_name# 로그인"));
		// A token with no matching resource is left as written, while app_name inside brackets is
		// still replaced.
		assertEquals("[" + appName + "]#no_such_res#", Util.getString("[#app_name#]#no_such_res#"));
		assertEquals("그냥 글 #1", Util.getString("그냥 글 #1"));
		assertNull(Util.getString((String) null));
	}

	@Test
	public void getStringFillsTemplateFromMap() {
		// The map's NUM value of 12 fills the template's placeholder, and no # marker may remain
		// afterwards.
		String st = Util.getString(R.string.form_jon_num, new SkyDataMap("NUM", 12));
		assertTrue(st, st.contains("12"));
		assertFalse(st, st.contains("#"));
	}

	@Test
	public void ariaRoundTripAndWrongKeyFails() {
		SkyDataMap map = new SkyDataMap("NICK", "하늘 \"별\"");
		map.put("PNT", 100);
		SkyDataList list = new SkyDataList();
		list.add(new SkyDataMap("SEQ", "3"));
		map.put("LIST", list);
		String key = Util.makeEncKey();

		String enc = Util.encAria(map, key);
		assertEquals(map.toTransString(), Util.decAria(enc, key).toTransString());
		// The encrypted text has no line breaks, so it can travel as a single line.
		assertFalse(enc.contains("\n"));

		// A different key or text that is not ciphertext gives an empty map, not an exception.
		assertEquals("{}", Util.decAria(enc, Util.makeEncKey()).toTransString());
		assertEquals("{}", Util.decAria("not aria", key).toTransString());
	}

	@Test
	public void numberDateAndDistanceRules() {
		// Digits are grouped by threes, a leading minus is kept, and text that is not a number
		// comes back unchanged.
		assertEquals("1,234,567", Util.currencyNumber("1234567"));
		assertEquals("0", Util.currencyNumber("0"));
		assertEquals("-1,000", Util.currencyNumber("-1000"));
		assertEquals("abc", Util.currencyNumber("abc"));

		Calendar cal = Calendar.getInstance();
		String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(cal.getTime());
		cal.add(Calendar.DATE, -1);
		String yesterday = new SimpleDateFormat("yyyy.MM.dd", Locale.US).format(cal.getTime());
		assertTrue(Util.isToday(new SkyDataMap("REG_DTM_DAY", today), "REG_DTM_DAY"));
		assertFalse(Util.isToday(new SkyDataMap("REG_DTM_DAY", yesterday), "REG_DTM_DAY"));
		// A map without the key counts as not today.
		assertFalse(Util.isToday(new SkyDataMap(), "REG_DTM_DAY"));

		// Below a kilometre the distance is rounded to whole metres; 999.6 rounds to 1000, which
		// is shown as 1.0km, and 1234 is shown as 1.2km.
		assertEquals("850m", Util.getDistanceSt(850.4f));
		assertEquals("1.0km", Util.getDistanceSt(999.6f));
		assertEquals("1.2km", Util.getDistanceSt(1234f));
	}
}
