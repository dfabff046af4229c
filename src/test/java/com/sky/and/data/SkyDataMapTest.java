/*
 * Tests SkyDataMap and SkyDataList. Text from toTransString, parsed back with parseFromTransSt,
 * must give the same text and values, including nested maps and lists, empty keys and strings full
 * of quotes, escapes and brackets. Further tests check how the typed getters, checkSt and isEqual
 * treat missing, empty or unparsable values, and that putAllExceptMe keeps existing keys.
 */
package com.sky.and.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SkyDataMapTest {
	/**
	 * Mixes quotes, a backslash, a newline, a tab, bracket and separator characters, non-ASCII
	 * letters and a trailing space, so any character the trans format does not escape shows up.
	 */
	private static final String AWKWARD="하늘 \"별\"\n\\{}[],:\t끝 ";

	@Test
	public void transStringRoundTripsNestedMapsAndLists() {
		SkyDataMap row=new SkyDataMap("TXT", AWKWARD);
		row.put("", "");
		SkyDataList rows=new SkyDataList();
		rows.add(row);
		rows.add(new SkyDataMap());
		SkyDataMap inner=new SkyDataMap("ROWS", rows);
		inner.put("DEEP", new SkyDataMap("K\"", new SkyDataList()));
		SkyDataMap map=new SkyDataMap("SUB", inner);
		map.put("NUM", 12);
		map.put("AMT", 1.5);

		SkyDataMap back=new SkyDataMap();
		// The leading space and trailing newline check that the parser skips surrounding
		// whitespace.
		back.parseFromTransSt(" "+map.toTransString()+"\n");

		assertEquals(map.toTransString(), back.toTransString());
		assertEquals("12", back.getAsString("NUM"));
		assertEquals("1.5", back.getAsString("AMT"));
		SkyDataList backRows=back.getAsSkyMap("SUB").getAsSkyList("ROWS");
		assertEquals(2, backRows.size());
		assertEquals(AWKWARD, backRows.get(0).getAsString("TXT"));
		assertEquals("", backRows.get(0).getAsString(""));
		assertEquals(0, back.getAsSkyMap("SUB").getAsSkyMap("DEEP").getAsSkyList("K\"").size());

		SkyDataList list=new SkyDataList();
		list.parseFromTransSt(rows.toTransString());
		assertEquals(AWKWARD, list.getAsMap(0).getAsString("TXT"));
		assertEquals(rows.toTransString(), list.toTransString());
	}

	@Test
	public void absentAndUnparseableValues() {
		SkyDataMap map=new SkyDataMap();
		map.put("S", "abc");
		map.put("N", " 7 ");
		map.put("D", "3.0");
		map.put("I", 5);
		map.put("E", "");
		map.put("M", new SkyDataMap());

		// getAsInt gives -1 for a missing, non-numeric or empty value, trims " 7 " to 7 and turns
		// "3.0" into 3.
		assertEquals(-1, map.getAsInt("X"));
		assertEquals(-1, map.getAsInt("S"));
		assertEquals(-1, map.getAsInt("E"));
		assertEquals(7, map.getAsInt("N"));
		assertEquals(3, map.getAsInt("D"));
		assertEquals(5, map.getAsInt("I"));
		assertNull(map.getAsString("X"));
		assertEquals("5", map.getAsString("I"));
		// A value of another type gives null rather than an exception.
		assertNull(map.getAsSkyMap("S"));
		assertNull(map.getAsSkyList("M"));

		// checkSt is false for missing or empty values. isEqual compares string forms, so Integer
		// 5 equals "5", and a missing key equals only null.
		assertFalse(map.checkSt("X"));
		assertFalse(map.checkSt("E"));
		assertTrue(map.checkSt("S"));
		assertTrue(map.isEqual("S", "abc"));
		assertTrue(map.isEqual("I", "5"));
		assertFalse(map.isEqual("X", "abc"));
		assertTrue(map.isEqual("X", null));
		assertFalse(map.isEqual("S", null));
	}

	@Test
	public void putAllExceptMeKeepsExistingKeys() {
		SkyDataMap base=new SkyDataMap("USR_SEQ", "1");
		SkyDataMap row=new SkyDataMap("USR_SEQ", "9");
		row.put("BRD_SEQ", "3");

		// USR_SEQ stays "1" although row holds "9"; only the new BRD_SEQ is added.
		base.putAllExceptMe(row);

		assertEquals("1", base.getAsString("USR_SEQ"));
		assertEquals("3", base.getAsString("BRD_SEQ"));
	}
}
