/*
 * Tests the local database helper under Robolectric. Each test gets a new singleton built on the
 * test Application and drives it only through named statements (excuteSql, selectForMap,
 * selectForList) with SkyDataMap parameters, then checks the rows read back. The tests cover which
 * rows survive clearDatabase, how a server profile merges with local alarm settings, unread counts
 * over talk rows, and badge totals.
 */
package com.sky.and.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.sky.and.mania.doc;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DbHelperTest {
	/**
	 * A new instance per test, made in setUp and closed in tearDown.
	 */
	private DbHelper db;

	@Before
	public void setUp() throws Exception {
		// The application is handed to doc before getInstance, which takes no context argument.
		doc.setApplication(RuntimeEnvironment.getApplication());
		// Clearing the static instance field makes getInstance build a new helper on this test's
		// Application instead of reusing the previous test's.
		Field f = DbHelper.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
		db = DbHelper.getInstance();
	}

	@After
	public void tearDown() {
		db.close();
	}

	@Test
	public void deviceRowExistsOnFirstUseAndOutlivesClearDatabase() {
		// On first use getUid already returns a row, but with no DEV_ID, and no HTTP_URL is set
		// yet.
		SkyDataMap uid = db.selectForMap("getUid");
		assertNotNull(uid);
		assertFalse(uid.checkSt("DEV_ID"));
		assertFalse(db.selectForMap("selectHttpHost").checkSt("HTTP_URL"));

		db.excuteSql("updateDevId", new SkyDataMap("DEV_ID", "Neo_1"), true);
		SkyDataMap ad = new SkyDataMap("AD_YN", "N");
		ad.put("MIN_AGE", 19);
		db.excuteSql("setAdYnMinAge", ad);
		db.excuteSql("setHttpHost", new SkyDataMap("HTTP_URL", "http://h"));
		db.excuteSql("updateChkDat", new SkyDataMap("CHK_DAT", "20240101"));
		db.excuteSql("updatePutId", new SkyDataMap("PUT_ID", "tok"), true);
		// Everything is written before clearDatabase, so the checks below show what it keeps: the
		// device id, the ad flag and minimum age, and the host. CHK_DAT and PUT_ID are dropped.
		db.clearDatabase();

		uid = db.selectForMap("getUid");
		assertEquals("Neo_1", uid.getAsString("DEV_ID"));
		// AD_YN, written through setAdYnMinAge, is read back under the ETC1 column.
		assertEquals("N", uid.getAsString("ETC1"));
		assertEquals(19, uid.getAsInt("MIN_AGE"));
		assertFalse(uid.checkSt("CHK_DAT"));
		assertFalse(db.selectForMap("selectPutId").checkSt("PUT_ID"));
		assertEquals("http://h", db.selectForMap("selectHttpHost").getAsString("HTTP_URL"));
	}

	@Test
	public void myInfoRoundTripKeepsLocalAlarmSettings() {
		// getMyInfo returns a row even before any profile exists.
		SkyDataMap mi = db.selectForMap("getMyInfo");
		assertNotNull(mi);
		assertFalse(mi.checkSt("USR_SEQ"));

		SkyDataMap server = new SkyDataMap("USR_SEQ", 7);
		server.put("NICK", "하늘");
		server.put("SEX", "F");
		server.put("ALM_BAS_SND", "Y");
		server.put("SND_VOL", 50);
		db.excuteSql("updateMyinfo", server);
		mi = db.selectForMap("getMyInfo");
		assertEquals(7, mi.getAsInt("USR_SEQ"));
		assertEquals("하늘", mi.getAsString("NICK"));
		assertEquals("Y", mi.getAsString("ALM_BAS_SND"));
		assertEquals(50, mi.getAsInt("SND_VOL"));

		// Local changes to the alarm and volume come first, then the same server map with only
		// NICK changed. The merge takes NICK from the server but keeps ALM_BAS_SND N and SND_VOL
		// 80, although the server map still carries Y and 50.
		mi.put("ALM_BAS_SND", "N");
		db.excuteSql("updateAlmSet", mi);
		db.excuteSql("setSndVolume", new SkyDataMap("SND_VOL", 80));
		server.put("NICK", "별");
		db.excuteSql("updateMyinfo", server);
		mi = db.selectForMap("getMyInfo");
		assertEquals("별", mi.getAsString("NICK"));
		assertEquals("N", mi.getAsString("ALM_BAS_SND"));
		assertEquals(80, mi.getAsInt("SND_VOL"));

		// clearDatabase keeps the row but empties both the member fields and the alarm fields.
		db.clearDatabase();
		mi = db.selectForMap("getMyInfo");
		assertNotNull(mi);
		assertFalse(mi.checkSt("USR_SEQ"));
		assertFalse(mi.checkSt("ALM_BAS_SND"));
	}

	@Test
	public void talkRowsAndUnreadCounts() {
		SkyDataMap t1 = tlk("1");
		SkyDataMap t2 = tlk("2");
		// One writable database serves the whole batch and is closed in finally even if an insert
		// fails.
		SQLiteDatabase w = db.getWritableDatabase();
		try {
			// A talk that is not stored yet gives null, not an empty map.
			assertNull(db.selectForMap("selectTlkSimpl", t1, w));
			db.excuteSql("insertTlk", t1, w, false);
			db.excuteSql("insertTlk", t2, w, false);
			db.excuteSql("insertTlkCnt", cnt("10", "1", "N"), w, false);
			db.excuteSql("insertTlkCnt", cnt("11", "1", "N"), w, false);
			db.excuteSql("insertTlkCnt", cnt("12", "2", "Y"), w, false);
		} finally {
			w.close();
		}

		// Talk 1 has two messages with MY_RED_YN N and talk 2 has one with Y. The list therefore
		// returns talk 2 first with 0 unread and talk 1 with 2, and both totals below are 2.
		SkyDataList list = db.selectForList("selectTlkList");
		assertEquals(2, list.size());
		assertEquals("2", list.get(0).getAsString("TLK_SEQ"));
		assertEquals(0, list.get(0).getAsInt("UN_RED_NUM"));
		assertEquals(2, list.get(1).getAsInt("UN_RED_NUM"));
		// Inserted talks read back with ALM_YN Y, although the inserted maps do not set it.
		assertEquals("Y", db.selectForMap("selectTlkSimpl", t1).getAsString("ALM_YN"));
		assertEquals(2, db.selectForMap("getTotalUnredTlk").getAsInt("TOT_UN_RED_NUM"));
		assertEquals(2, db.selectForMap("getBadgeInfo").getAsInt("TLK_UN_RED_NUM"));
		assertNotNull(db.selectForMap("selectTlkCnt_cntseq", cnt("11", "1", "N")));
		assertNull(db.selectForMap("selectTlkCnt_cntseq", new SkyDataMap("TLK_CNT_SEQ", 99)));

		// Passing talk 1's list row marks its messages read, so the total drops from 2 to 0.
		db.excuteSql("setMyRedYn_Tlkseq", list.get(1));
		assertEquals(0, db.selectForMap("getTotalUnredTlk").getAsInt("TOT_UN_RED_NUM"));
		assertEquals("Y", db.selectForList("selectTlkCntList_Tlkseq", t1).get(1).getAsString("MY_RED_YN"));

		w = db.getWritableDatabase();
		try {
			// Talk 2's messages are deleted before the talk itself, then cleanTlkcnt runs with
			// null parameters, which leaves one talk.
			db.excuteSql("deleteTlkCnt_Tlkseq", t2, w, false);
			db.excuteSql("deleteTlk_Tlkseq", t2, w, false);
			db.excuteSql("cleanTlkcnt", null, w, false);
		} finally {
			w.close();
		}
		assertEquals(1, db.selectForList("selectTlkList").size());
	}

	@Test
	public void badgeCounts() {
		SkyDataMap app = new SkyDataMap("SEP_KEY", "APP");
		app.put("REL_SEQ", 3);
		// The same APP row is inserted twice, plus a SAT_ADD row, yet APP_UN_RED_NUM comes out as
		// 1.
		db.excuteSql("insertBasAlm", app);
		db.excuteSql("insertBasAlm", app);
		SkyDataMap sat = new SkyDataMap("SEP_KEY", "SAT_ADD");
		sat.put("REL_SEQ", 3);
		db.excuteSql("insertBasAlm", sat);
		SkyDataMap ask = new SkyDataMap("NMC_SEQ", 4);
		ask.put("SEP_KEY", "NMC_ASK");
		ask.put("FLG", "ASK");
		// Two rows for NMC_SEQ 4 with different SEP_KEY and FLG count as 2 in NMC_UN_RED_NUM, but
		// selectNmcForBadge returns one row.
		db.excuteSql("insertNmcAlm", ask, true);
		ask.put("SEP_KEY", "NMC_CNT");
		ask.put("FLG", "DLG");
		db.excuteSql("insertNmcAlm", ask, true);
		SkyDataMap cht = new SkyDataMap("CHT_SEQ", 5);
		cht.put("UN_RED_NUM", 2);
		// A room with 2 unread counts as 1 in CHT_UN_RED_NUM and gets ALM_YN Y.
		db.excuteSql("touchCht", cht);

		SkyDataMap badge = db.selectForMap("getBadgeInfo");
		assertEquals(1, badge.getAsInt("APP_UN_RED_NUM"));
		assertEquals(2, badge.getAsInt("NMC_UN_RED_NUM"));
		assertEquals(1, badge.getAsInt("CHT_UN_RED_NUM"));
		assertEquals(0, badge.getAsInt("TLK_UN_RED_NUM"));
		assertEquals(1, db.selectForList("selectNmcForBadge").size());
		assertEquals("Y", db.selectForMap("selectCht_chtseq", cht).getAsString("ALM_YN"));

		// Deleting by REL_SEQ 3 leaves the APP count at 1; only deleting by SEP_KEY APP clears it.
		db.excuteSql("deleteBasAlm", new SkyDataMap("REL_SEQ", 3));
		assertEquals(1, db.selectForMap("getBadgeInfo").getAsInt("APP_UN_RED_NUM"));
		db.excuteSql("deleteBasAlm_Sepkey", new SkyDataMap("SEP_KEY", "APP"));
		// ask now carries SEP_KEY NMC_CNT, yet the NMC count afterwards is 0, so both rows for
		// NMC_SEQ 4 are gone.
		db.excuteSql("deleteNmcAlm", ask, true);
		db.excuteSql("setChtUnredTo0", cht);
		badge = db.selectForMap("getBadgeInfo");
		assertEquals(0, badge.getAsInt("APP_UN_RED_NUM"));
		assertEquals(0, badge.getAsInt("NMC_UN_RED_NUM"));
		assertEquals(0, badge.getAsInt("CHT_UN_RED_NUM"));
	}

	private SkyDataMap tlk(String seq) {
		SkyDataMap t = new SkyDataMap("TLK_SEQ", seq);
		t.put("MUL_YN", "N");
		t.put("TIT", "방" + seq);
		return t;
	}

	private SkyDataMap cnt(String seq, String tlkSeq, String myRedYn) {
		SkyDataMap c = new SkyDataMap("TLK_CNT_SEQ", seq);
		c.put("TLK_SEQ", tlkSeq);
		c.put("CNT", "안녕");
		c.put("MY_RED_YN", myRedYn);
		return c;
	}
}
