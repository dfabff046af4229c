/*
 * Keeps the app's local SQLite database and runs statements looked up by id in SQLS. bind turns
 * each ":KEY" marker into a "?" and collects the values from a SkyDataMap in text order. select
 * runs the first statement of an id and builds one SkyDataMap per row. excuteSql runs every
 * statement of an id in order. The overloads without an SQLiteDatabase open a connection for one
 * call and close it; the ones that take a db let the caller run several ids on one connection.
 * onCreate builds the tables from SCHEMA, and onOpen adds the ID 1 row to DEV and MYINFO when it
 * is missing.
 */
package com.sky.and.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.sky.and.mania.doc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * 앱의 로컬 DB. 이름 붙은 SQL(SQLS)을 SkyDataMap 파라미터로 실행한다.
 *  - ":KEY" 는 파라미터의 KEY 값 (없으면 NULL, select 에서는 '').
 *  - 결과 행은 SkyDataMap (컬럼명 = 키, NULL 컬럼은 빠짐), 행이 없으면 selectForMap 은 null.
 *    DEV / MYINFO 는 한 줄짜리 테이블이라 getUid, selectHttpHost, selectPutId, getMyInfo 는 늘 행이 있다.
 *  - getWritableDatabase() 로 받은 db 를 호출한 쪽이 close() 해도 helper 는 계속 쓸 수 있다 (참조를 하나 더 잡아서 준다).
 *  - excuteSql(..., boolean close) : true 면 실행 후 db 를 닫는다(참조 반환). 호출한 쪽 db 로 돌릴 때는 false, 닫는 건 호출한 쪽.
 */
public class DbHelper extends SQLiteOpenHelper {
	/**
	 * onUpgrade is empty, so raising this number runs no migration, and an installed database
	 * keeps the tables it already has.
	 */
	private static final String DB_NAME = "mania.db";
	private static final int DB_VERSION = 1;
	/**
	 * Created lazily by getInstance, under the class lock.
	 */
	private static DbHelper instance;

	/**
	 * The same list feeds both CREATE TABLE MYINFO and getMyInfo. Tables are built only by
	 * onCreate, so on an existing database a column added here is named by the SELECT but not yet
	 * present in the table.
	 */
	private static final String MYINFO_COLS = "USR_SEQ, MNA_CD, NICK, SEX, AGE, EML, PWD, USR_FLG, USR_STS_ST, PUT_ID, BAD_YN, BAD_TIL_ST, VIT_NUM"
			+ ", ALM_BAS_SND, ALM_BAS_VIB, TLK_ONE_V_SND, TLK_ONE_V_VIB, TLK_ONE_N_SND, TLK_ONE_N_VIB, TLK_MUL_V_SND, TLK_MUL_V_VIB"
			+ ", TLK_MUL_N_SND, TLK_MUL_N_VIB, CHT_V_SND, CHT_V_VIB, CHT_N_SND, CHT_N_VIB, ETC_SND, ETC_VIB"
			+ ", MMC_V_SND, MMC_V_VIB, MMC_N_SND, MMC_N_VIB, MMC_POS, SND_VOL";
	/**
	 * Shared by insertTlk, selectTlkList and selectTlk_Tlkseq; its order must match the positional
	 * VALUES list in insertTlk.
	 */
	private static final String TLK_COLS = "TLK_SEQ, MUL_YN, TAR_SEQ, TIT, CNT, JON_NUM, USR_SEQ, TODAY_YN, REG_DTM_TIME, REG_DTM_DAY, ALM_YN";
	/**
	 * Its order must match the positional VALUES list of insertTlkCnt.
	 */
	private static final String TLKCNT_COLS = "TLK_CNT_SEQ, TLK_SEQ, USR_SEQ, NICK, CNT, EMO_CD, FIL_SEQ, LNK_ID, LNK_TIT, LNK_KND_CD"
			+ ", POS_LAT, POS_LOG, CHT_SEQ, RED_NUM, MY_RED_YN, TODAY_YN, REG_DTM_TIME, REG_DTM_DAY, MNA_CD";
	/**
	 * touchCht's INSERT binds its VALUES in this column order.
	 */
	private static final String CHT_COLS = "CHT_SEQ, UN_RED_NUM, NEW_BRD_YN, NEW_NOT_YN, ALM_YN";

	/**
	 * Run in order by onCreate. The UNIQUE pairs on BASALM and NMCALM make their INSERT OR REPLACE
	 * statements overwrite a matching row instead of adding a second one.
	 */
	private static final String[] SCHEMA = {
		"CREATE TABLE DEV (ID INTEGER PRIMARY KEY, DEV_ID TEXT, CHK_DAT TEXT, ETC1 TEXT, MIN_AGE TEXT, HTTP_URL TEXT, PUT_ID TEXT"
				+ ", YTB_CHL_ID TEXT, YTB_ACC_TOKEN TEXT, YTB_EML TEXT)",
		"CREATE TABLE MYINFO (ID INTEGER PRIMARY KEY, " + MYINFO_COLS + ")",
		"CREATE TABLE COMS (PAR_CD TEXT, CD TEXT, CNT TEXT, CHA_ETC TEXT, NUM_ETC TEXT)",
		"CREATE TABLE MNU (MNU_CLS TEXT, MNU_NM TEXT, MNU_ETC TEXT, FIN_YN TEXT)",
		"CREATE TABLE BRDKND (BRD_KND_CD TEXT PRIMARY KEY, BRD_KND_ST TEXT, WRI_YN TEXT, VIW_YN TEXT)",
		"CREATE TABLE TLK (TLK_SEQ INTEGER PRIMARY KEY, MUL_YN TEXT, TAR_SEQ TEXT, TIT TEXT, CNT TEXT, JON_NUM INTEGER, USR_SEQ TEXT"
				+ ", TODAY_YN TEXT, REG_DTM_TIME TEXT, REG_DTM_DAY TEXT, ALM_YN TEXT)",
		"CREATE TABLE TLKCNT (TLK_CNT_SEQ INTEGER PRIMARY KEY, TLK_SEQ INTEGER, USR_SEQ TEXT, NICK TEXT, CNT TEXT, EMO_CD TEXT, FIL_SEQ TEXT"
				+ ", LNK_ID TEXT, LNK_TIT TEXT, LNK_KND_CD TEXT, POS_LAT TEXT, POS_LOG TEXT, CHT_SEQ TEXT, RED_NUM INTEGER, MY_RED_YN TEXT"
				+ ", TODAY_YN TEXT, REG_DTM_TIME TEXT, REG_DTM_DAY TEXT, MNA_CD TEXT)",
		"CREATE TABLE CHT (CHT_SEQ INTEGER PRIMARY KEY, UN_RED_NUM INTEGER, NEW_BRD_YN TEXT, NEW_NOT_YN TEXT, ALM_YN TEXT)",
		"CREATE TABLE BASALM (SEP_KEY TEXT, REL_SEQ TEXT, CNT TEXT, UNIQUE (SEP_KEY, REL_SEQ))",
		"CREATE TABLE NMCALM (NMC_SEQ TEXT, SEP_KEY TEXT, FLG TEXT, UNIQUE (NMC_SEQ, SEP_KEY, FLG))"
	};

	/**
	 * Maps an id to its statements. It is filled once by the static block below and only read
	 * afterwards. An unknown id gives null, which makes excuteSql's loop and select's [0] throw
	 * NullPointerException.
	 */
	private static final HashMap<String, String[]> SQLS = new HashMap<String, String[]>();
	/**
	 * Registering the same id twice keeps only the last statements.
	 */
	private static void sql(String id, String... stmts) { SQLS.put(id, stmts); }
	static {
		// 기기 (한 줄, onOpen 에서 만든다)
		sql("getUid", "SELECT DEV_ID, CHK_DAT, ETC1, MIN_AGE, YTB_CHL_ID, YTB_ACC_TOKEN, YTB_EML FROM DEV");
		// The DEV updates have no WHERE and change every row; onOpen makes sure the ID 1 row
		// exists, and no statement here inserts other DEV rows.
		sql("updateDevId", "UPDATE DEV SET DEV_ID = :DEV_ID");
		sql("updateChkDat", "UPDATE DEV SET CHK_DAT = :CHK_DAT");
		sql("setAdYnMinAge", "UPDATE DEV SET ETC1 = :AD_YN, MIN_AGE = :MIN_AGE");
		sql("updateYoutubeChannelid", "UPDATE DEV SET YTB_CHL_ID = :YTB_CHL_ID, YTB_ACC_TOKEN = :YTB_ACC_TOKEN, YTB_EML = :YTB_EML");
		sql("selectHttpHost", "SELECT HTTP_URL FROM DEV");
		sql("setHttpHost", "UPDATE DEV SET HTTP_URL = :HTTP_URL");
		sql("selectPutId", "SELECT PUT_ID FROM DEV");
		sql("updatePutId", "UPDATE DEV SET PUT_ID = :PUT_ID");
		// Clears the column rather than deleting the row, so single-row reads of DEV still find
		// it.
		sql("deletePutId", "UPDATE DEV SET PUT_ID = NULL");

		// 내 정보 (한 줄). 서버 값으로 바꾸되 알림 설정/음량은 이 기기 값이 있으면 그대로 둔다
		sql("getMyInfo", "SELECT " + MYINFO_COLS + " FROM MYINFO");
		// Server fields are overwritten, and a key missing from the param binds NULL and clears
		// that column. Alarm and volume columns use COALESCE(stored, param), so the param only
		// fills columns that are still NULL. For example, stored ALM_BAS_SND 'N' with param 'Y'
		// stays 'N', while stored NULL becomes 'Y'.
		sql("updateMyinfo", "UPDATE MYINFO SET USR_SEQ = :USR_SEQ, MNA_CD = :MNA_CD, NICK = :NICK, SEX = :SEX, AGE = :AGE, EML = :EML"
				+ ", PWD = :PWD, USR_FLG = :USR_FLG, USR_STS_ST = :USR_STS_ST, PUT_ID = :PUT_ID, BAD_YN = :BAD_YN, BAD_TIL_ST = :BAD_TIL_ST"
				+ ", VIT_NUM = :VIT_NUM"
				+ ", ALM_BAS_SND = COALESCE(ALM_BAS_SND, :ALM_BAS_SND), ALM_BAS_VIB = COALESCE(ALM_BAS_VIB, :ALM_BAS_VIB)"
				+ ", TLK_ONE_V_SND = COALESCE(TLK_ONE_V_SND, :TLK_ONE_V_SND), TLK_ONE_V_VIB = COALESCE(TLK_ONE_V_VIB, :TLK_ONE_V_VIB)"
				+ ", TLK_ONE_N_SND = COALESCE(TLK_ONE_N_SND, :TLK_ONE_N_SND), TLK_ONE_N_VIB = COALESCE(TLK_ONE_N_VIB, :TLK_ONE_N_VIB)"
				+ ", TLK_MUL_V_SND = COALESCE(TLK_MUL_V_SND, :TLK_MUL_V_SND), TLK_MUL_V_VIB = COALESCE(TLK_MUL_V_VIB, :TLK_MUL_V_VIB)"
				+ ", TLK_MUL_N_SND = COALESCE(TLK_MUL_N_SND, :TLK_MUL_N_SND), TLK_MUL_N_VIB = COALESCE(TLK_MUL_N_VIB, :TLK_MUL_N_VIB)"
				+ ", CHT_V_SND = COALESCE(CHT_V_SND, :CHT_V_SND), CHT_V_VIB = COALESCE(CHT_V_VIB, :CHT_V_VIB)"
				+ ", CHT_N_SND = COALESCE(CHT_N_SND, :CHT_N_SND), CHT_N_VIB = COALESCE(CHT_N_VIB, :CHT_N_VIB)"
				+ ", ETC_SND = COALESCE(ETC_SND, :ETC_SND), ETC_VIB = COALESCE(ETC_VIB, :ETC_VIB)"
				+ ", MMC_V_SND = COALESCE(MMC_V_SND, :MMC_V_SND), MMC_V_VIB = COALESCE(MMC_V_VIB, :MMC_V_VIB)"
				+ ", MMC_N_SND = COALESCE(MMC_N_SND, :MMC_N_SND), MMC_N_VIB = COALESCE(MMC_N_VIB, :MMC_N_VIB)"
				+ ", MMC_POS = COALESCE(MMC_POS, :MMC_POS), SND_VOL = COALESCE(SND_VOL, :SND_VOL)");
		// Writes the param values directly; any key left out sets its column to NULL, which the
		// next updateMyinfo then fills from the server value.
		sql("updateAlmSet", "UPDATE MYINFO SET ALM_BAS_SND = :ALM_BAS_SND, ALM_BAS_VIB = :ALM_BAS_VIB"
				+ ", TLK_ONE_V_SND = :TLK_ONE_V_SND, TLK_ONE_V_VIB = :TLK_ONE_V_VIB, TLK_ONE_N_SND = :TLK_ONE_N_SND, TLK_ONE_N_VIB = :TLK_ONE_N_VIB"
				+ ", TLK_MUL_V_SND = :TLK_MUL_V_SND, TLK_MUL_V_VIB = :TLK_MUL_V_VIB, TLK_MUL_N_SND = :TLK_MUL_N_SND, TLK_MUL_N_VIB = :TLK_MUL_N_VIB"
				+ ", CHT_V_SND = :CHT_V_SND, CHT_V_VIB = :CHT_V_VIB, CHT_N_SND = :CHT_N_SND, CHT_N_VIB = :CHT_N_VIB"
				+ ", ETC_SND = :ETC_SND, ETC_VIB = :ETC_VIB");
		// Leaves SND_VOL and the other alarm columns untouched.
		sql("updateMmcAlmSet", "UPDATE MYINFO SET MMC_V_SND = :MMC_V_SND, MMC_V_VIB = :MMC_V_VIB, MMC_N_SND = :MMC_N_SND, MMC_N_VIB = :MMC_N_VIB"
				+ ", MMC_POS = :MMC_POS");
		sql("setSndVolume", "UPDATE MYINFO SET SND_VOL = :SND_VOL");

		// 공통코드 (PAR_CD 'VER' 행의 NUM_ETC = 코드 버전), 메인메뉴, 게시판 종류 : 서버가 준 순서대로
		sql("truncateComs", "DELETE FROM COMS");
		// Appends one row per call; the ORDER BY ROWID reads return rows in insertion order, so
		// the delete-then-insert sequence fixes the order.
		sql("insertComcd", "INSERT INTO COMS (PAR_CD, CD, CNT, CHA_ETC, NUM_ETC) VALUES (:PAR_CD, :CD, :CNT, :CHA_ETC, :NUM_ETC)");
		sql("selectComCd_parcd", "SELECT PAR_CD, CD, CNT, CHA_ETC, NUM_ETC FROM COMS WHERE PAR_CD = :PAR_CD ORDER BY ROWID");
		// No ORDER BY; selectForMap keeps only the first row if several 'VER' rows exist.
		sql("selectComCd_ver", "SELECT NUM_ETC FROM COMS WHERE PAR_CD = 'VER'");
		sql("deleteMainMenu", "DELETE FROM MNU");
		sql("insertMainMenu", "INSERT INTO MNU (MNU_CLS, MNU_NM, MNU_ETC, FIN_YN) VALUES (:MNU_CLS, :MNU_NM, :MNU_ETC, :FIN_YN)");
		sql("getMainMenu", "SELECT MNU_CLS, MNU_NM, MNU_ETC, FIN_YN FROM MNU ORDER BY ROWID");
		sql("deleteBrdKnds", "DELETE FROM BRDKND");
		// On a duplicate BRD_KND_CD, REPLACE deletes the old row and inserts a new one with a new
		// ROWID, so the row sorts by its latest insert in getBrdKnds.
		sql("insertBrdKnds", "INSERT OR REPLACE INTO BRDKND (BRD_KND_CD, BRD_KND_ST, WRI_YN, VIW_YN) VALUES (:BRD_KND_CD, :BRD_KND_ST, :WRI_YN, :VIW_YN)");
		sql("getBrdKnds", "SELECT BRD_KND_CD, BRD_KND_ST, WRI_YN, VIW_YN FROM BRDKND ORDER BY ROWID");

		// 대화방과 대화 (서버 tlklist / tlkcntlist). ALM_YN 은 로컬 값, UN_RED_NUM 은 MY_RED_YN='N' 인 대화 수
		sql("insertTlk", "INSERT OR REPLACE INTO TLK (" + TLK_COLS + ") VALUES (:TLK_SEQ, :MUL_YN, :TAR_SEQ, :TIT, :CNT, :JON_NUM, :USR_SEQ"
				+ ", :TODAY_YN, :REG_DTM_TIME, :REG_DTM_DAY, COALESCE(:ALM_YN, 'Y'))");
		// A message re-sent with the same TLK_CNT_SEQ overwrites its row, MY_RED_YN included,
		// instead of duplicating it.
		sql("insertTlkCnt", "INSERT OR REPLACE INTO TLKCNT (" + TLKCNT_COLS + ") VALUES (:TLK_CNT_SEQ, :TLK_SEQ, :USR_SEQ, :NICK, :CNT, :EMO_CD"
				+ ", :FIL_SEQ, :LNK_ID, :LNK_TIT, :LNK_KND_CD, :POS_LAT, :POS_LOG, :CHT_SEQ, :RED_NUM, :MY_RED_YN, :TODAY_YN, :REG_DTM_TIME"
				+ ", :REG_DTM_DAY, :MNA_CD)");
		// UN_RED_NUM is computed per room, not stored. Rooms sort by their highest TLK_CNT_SEQ,
		// newest first. A room with no messages has a NULL maximum, which SQLite sorts lowest, so
		// it comes last, and ties fall back to TLK_SEQ descending.
		sql("selectTlkList", "SELECT " + TLK_COLS
				+ ", (SELECT COUNT(*) FROM TLKCNT C WHERE C.TLK_SEQ = TLK.TLK_SEQ AND C.MY_RED_YN = 'N') AS UN_RED_NUM FROM TLK"
				+ " ORDER BY (SELECT MAX(C.TLK_CNT_SEQ) FROM TLKCNT C WHERE C.TLK_SEQ = TLK.TLK_SEQ) DESC, TLK_SEQ DESC");
		sql("selectTlk_Tlkseq", "SELECT " + TLK_COLS + " FROM TLK WHERE TLK_SEQ = :TLK_SEQ");
		sql("selectTlkSimpl", "SELECT TLK_SEQ, MUL_YN, ALM_YN FROM TLK WHERE TLK_SEQ = :TLK_SEQ");
		sql("selectTlkCnt_cntseq", "SELECT TLK_CNT_SEQ, TLK_SEQ FROM TLKCNT WHERE TLK_CNT_SEQ = :TLK_CNT_SEQ");
		sql("selectTlkCntList_Tlkseq", "SELECT " + TLKCNT_COLS + " FROM TLKCNT WHERE TLK_SEQ = :TLK_SEQ ORDER BY TLK_CNT_SEQ");
		// Marks every unread message of the room read, so its UN_RED_NUM and its share of the
		// badge counts drop to 0.
		sql("setMyRedYn_Tlkseq", "UPDATE TLKCNT SET MY_RED_YN = 'Y' WHERE TLK_SEQ = :TLK_SEQ AND MY_RED_YN = 'N'");
		sql("setTlk_alm", "UPDATE TLK SET ALM_YN = :ALM_YN WHERE TLK_SEQ = :TLK_SEQ");
		// Keeps the given message and newer ones; for example, TLK_CNT_SEQ 100 keeps 100 and above
		// in that room.
		sql("deleteTlkCntLess_Tlkcntseq", "DELETE FROM TLKCNT WHERE TLK_SEQ = :TLK_SEQ AND TLK_CNT_SEQ < :TLK_CNT_SEQ");
		sql("deleteTlkCnt_Tlkseq", "DELETE FROM TLKCNT WHERE TLK_SEQ = :TLK_SEQ");
		sql("deleteTlk_Tlkseq", "DELETE FROM TLK WHERE TLK_SEQ = :TLK_SEQ");
		// Removes messages whose room row no longer exists in TLK.
		sql("cleanTlkcnt", "DELETE FROM TLKCNT WHERE TLK_SEQ NOT IN (SELECT TLK_SEQ FROM TLK)");
		// Counts only messages in rooms still present in TLK, the same way as TLK_UN_RED_NUM in
		// getBadgeInfo.
		sql("getTotalUnredTlk", "SELECT COUNT(*) AS TOT_UN_RED_NUM FROM TLKCNT WHERE MY_RED_YN = 'N' AND TLK_SEQ IN (SELECT TLK_SEQ FROM TLK)");

		// 내 채팅방 : 없는 키는 새 행이면 기본값, 있는 행이면 그대로
		sql("selectMyCht", "SELECT " + CHT_COLS + " FROM CHT");
		sql("selectMyCht_chtseq", "SELECT " + CHT_COLS + " FROM CHT WHERE CHT_SEQ = :CHT_SEQ");
		sql("selectCht_chtseq", "SELECT " + CHT_COLS + " FROM CHT WHERE CHT_SEQ = :CHT_SEQ");
		// excuteSql runs both statements in order with the same param. The INSERT OR IGNORE only
		// acts for a new CHT_SEQ, giving missing keys their defaults. The UPDATE then changes only
		// the keys the param has. For example, a new 7 with UN_RED_NUM 3 becomes (7, 3, 'N', 'N',
		// 'Y'), and an existing row touched with UN_RED_NUM 5 keeps its other values.
		sql("touchCht", "INSERT OR IGNORE INTO CHT (" + CHT_COLS + ") VALUES (:CHT_SEQ, COALESCE(:UN_RED_NUM, 0), COALESCE(:NEW_BRD_YN, 'N')"
						+ ", COALESCE(:NEW_NOT_YN, 'N'), COALESCE(:ALM_YN, 'Y'))",
				"UPDATE CHT SET UN_RED_NUM = COALESCE(:UN_RED_NUM, UN_RED_NUM), NEW_BRD_YN = COALESCE(:NEW_BRD_YN, NEW_BRD_YN)"
						+ ", NEW_NOT_YN = COALESCE(:NEW_NOT_YN, NEW_NOT_YN), ALM_YN = COALESCE(:ALM_YN, ALM_YN) WHERE CHT_SEQ = :CHT_SEQ");
		sql("deleteCht", "DELETE FROM CHT WHERE CHT_SEQ = :CHT_SEQ");
		sql("setChatAlm", "UPDATE CHT SET ALM_YN = :ALM_YN WHERE CHT_SEQ = :CHT_SEQ");
		sql("setChtUnredTo0", "UPDATE CHT SET UN_RED_NUM = 0 WHERE CHT_SEQ = :CHT_SEQ");
		sql("setNoNewChtBrd", "UPDATE CHT SET NEW_BRD_YN = 'N' WHERE CHT_SEQ = :CHT_SEQ");
		sql("setNoNewChtNot", "UPDATE CHT SET NEW_NOT_YN = 'N' WHERE CHT_SEQ = :CHT_SEQ");

		// 알림 뱃지 : 푸시(SEP_KEY + REL_SEQ), NMC (NMC_SEQ)
		sql("insertBasAlm", "INSERT OR REPLACE INTO BASALM (SEP_KEY, REL_SEQ, CNT) VALUES (:SEP_KEY, :REL_SEQ, :CNT)");
		// Rows with SEP_KEY 'APP' survive this; only deleteBasAlm_Sepkey or clearDatabase remove
		// them.
		sql("deleteBasAlm", "DELETE FROM BASALM WHERE REL_SEQ = :REL_SEQ AND SEP_KEY <> 'APP'");
		sql("deleteBasAlm_Sepkey", "DELETE FROM BASALM WHERE SEP_KEY = :SEP_KEY");
		// The unique triple keeps a repeated push from adding a second row.
		sql("insertNmcAlm", "INSERT OR REPLACE INTO NMCALM (NMC_SEQ, SEP_KEY, FLG) VALUES (:NMC_SEQ, :SEP_KEY, :FLG)");
		sql("deleteNmcAlm", "DELETE FROM NMCALM WHERE NMC_SEQ = :NMC_SEQ");
		sql("selectNmcForBadge", "SELECT DISTINCT NMC_SEQ FROM NMCALM");
		// Returns one row with four counts. CHT_UN_RED_NUM counts flagged rooms, not their unread
		// numbers. NMC_UN_RED_NUM counts NMCALM rows, so one NMC_SEQ with two SEP_KEY/FLG rows
		// counts twice, unlike selectNmcForBadge's distinct list.
		sql("getBadgeInfo", "SELECT (SELECT COUNT(*) FROM TLKCNT WHERE MY_RED_YN = 'N' AND TLK_SEQ IN (SELECT TLK_SEQ FROM TLK)) AS TLK_UN_RED_NUM"
				+ ", (SELECT COUNT(*) FROM BASALM WHERE SEP_KEY = 'APP') AS APP_UN_RED_NUM"
				+ ", (SELECT COUNT(*) FROM CHT WHERE UN_RED_NUM > 0 OR NEW_BRD_YN = 'Y' OR NEW_NOT_YN = 'Y') AS CHT_UN_RED_NUM"
				+ ", (SELECT COUNT(*) FROM NMCALM) AS NMC_UN_RED_NUM");

		// 사용자 데이터 지우기 : 기기 행(DEV_ID, 광고/나이, 서버 주소, 유튜브), 공통코드, 메뉴, 게시판 종류는 남긴다
		sql("clearDatabase", "DELETE FROM TLK", "DELETE FROM TLKCNT", "DELETE FROM CHT", "DELETE FROM BASALM", "DELETE FROM NMCALM"
				, "DELETE FROM MYINFO", "INSERT INTO MYINFO (ID) VALUES (1)", "UPDATE DEV SET CHK_DAT = NULL, PUT_ID = NULL");
	}

	/**
	 * A key must start with an uppercase letter, followed by uppercase letters, digits or
	 * underscores. A lowercase ":key" is left in the SQL unchanged and gets no argument.
	 */
	private static final Pattern PARAM = Pattern.compile(":([A-Z][A-Z0-9_]*)");

	/**
	 * Synchronized so two threads cannot build two helpers. It reads doc.getApplication(), so it
	 * has to run after ManiaApp.onCreate has called doc.setApplication.
	 */
	public static synchronized DbHelper getInstance() {
		if (instance == null) {
			instance = new DbHelper(doc.getApplication());
		}
		return instance;
	}

	private DbHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	/**
	 * Runs only when the database has no version yet, before onOpen.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		for (String st : SCHEMA) {
			db.execSQL(st);
		}
	}

	/**
	 * Runs on every open. INSERT OR IGNORE on primary key 1 does nothing when the row exists, so
	 * the WHERE-less updates and the single-row selects always have a row to work on.
	 */
	@Override
	public void onOpen(SQLiteDatabase db) {
		db.execSQL("INSERT OR IGNORE INTO DEV (ID) VALUES (1)");
		db.execSQL("INSERT OR IGNORE INTO MYINFO (ID) VALUES (1)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	// 받은 쪽이 close() 해도 helper 의 연결은 열려 있도록 참조를 하나 더 잡아서 준다
	@Override
	public synchronized SQLiteDatabase getWritableDatabase() {
		// The caller's close() releases only the reference added here, leaving the helper's
		// connection open.
		SQLiteDatabase db = super.getWritableDatabase();
		db.acquireReference();
		return db;
	}

	/**
	 * Runs the id with no param, so each ":KEY" binds '' in select.
	 */
	public SkyDataMap selectForMap(String id) {
		return selectForMap(id, null);
	}

	/**
	 * The connection is closed in finally, even when the query throws.
	 */
	public SkyDataMap selectForMap(String id, SkyDataMap param) {
		SQLiteDatabase db = getWritableDatabase();
		try {
			return selectForMap(id, param, db);
		} finally {
			db.close();
		}
	}

	/**
	 * Returns the first row or null; further rows are dropped. A row whose columns are all NULL
	 * gives an empty map, not null. For example, selectHttpHost before HTTP_URL is set returns {}.
	 */
	public SkyDataMap selectForMap(String id, SkyDataMap param, SQLiteDatabase db) {
		SkyDataList list = select(id, param, db);
		if (list.size() == 0) {
			return null;
		}
		return list.get(0);
	}

	/**
	 * Same as the two-argument form with no param.
	 */
	public SkyDataList selectForList(String id) {
		return selectForList(id, null);
	}

	/**
	 * An empty result is an empty list, never null.
	 */
	public SkyDataList selectForList(String id, SkyDataMap param) {
		SQLiteDatabase db = getWritableDatabase();
		try {
			return select(id, param, db);
		} finally {
			db.close();
		}
	}

	/**
	 * With no param, every ":KEY" binds NULL.
	 */
	public void excuteSql(String id) {
		excuteSql(id, null);
	}

	/**
	 * Closes the connection after running.
	 */
	public void excuteSql(String id, SkyDataMap param) {
		excuteSql(id, param, true);
	}

	public void excuteSql(String id, SkyDataMap param, boolean close) {
		excuteSql(id, param, getWritableDatabase(), close);
	}

	/**
	 * Each statement runs as its own execSQL with no transaction around them, so if one fails the
	 * earlier ones stay applied. The close flag is checked in finally, so it holds on failure too.
	 */
	public void excuteSql(String id, SkyDataMap param, SQLiteDatabase db, boolean close) {
		try {
			for (String st : SQLS.get(id)) {
				ArrayList<Object> args = new ArrayList<Object>();
				// The arguments are rebuilt per statement because each statement has its own
				// markers; touchCht binds CHT_SEQ in both of its statements.
				String q = bind(st, param, args);
				// Values are passed as Strings or null, and SQLite applies the column affinity
				// when storing them.
				db.execSQL(q, args.toArray());
			}
		} finally {
			if (close) {
				db.close();
			}
		}
	}

	/**
	 * Runs the clearDatabase statements in order. MYINFO is emptied and then gets its ID 1 row
	 * back with all other columns NULL, so getMyInfo still finds one row.
	 */
	public void clearDatabase() {
		excuteSql("clearDatabase");
	}

	/**
	 * Only the first statement of the id is run. rawQuery takes only Strings, so a missing key
	 * becomes ''. For example, selectTlk_Tlkseq without TLK_SEQ compares the integer key with ''
	 * and returns no rows.
	 */
	private SkyDataList select(String id, SkyDataMap param, SQLiteDatabase db) {
		ArrayList<Object> args = new ArrayList<Object>();
		String q = bind(SQLS.get(id)[0], param, args);
		String[] sargs = new String[args.size()];
		for (int i = 0; i < sargs.length; i++) {
			// The cast holds because bind adds only getAsString results or null.
			sargs[i] = (args.get(i) == null) ? "" : (String) args.get(i);
		}

		SkyDataList list = new SkyDataList();
		Cursor c = db.rawQuery(q, sargs);
		try {
			while (c.moveToNext()) {
				SkyDataMap row = new SkyDataMap();
				// getString gives the text form of any type, so COUNT columns arrive as strings
				// such as "3", which callers read with getAsInt. NULL columns are skipped, leaving
				// the key absent.
				for (int i = 0; i < c.getColumnCount(); i++) {
					if (!c.isNull(i)) {
						row.put(c.getColumnName(i), c.getString(i));
					}
				}
				list.add(row);
			}
		} finally {
			c.close();
		}
		return list;
	}

	// ":KEY" 를 ? 로 바꾸고 파라미터 값을 순서대로 args 에 담는다
	private String bind(String st, SkyDataMap param, ArrayList<Object> args) {
		// Markers are replaced in text order, and a key used twice adds its value twice. For
		// example, "SET ETC1 = :AD_YN, MIN_AGE = :MIN_AGE" becomes "SET ETC1 = ?, MIN_AGE = ?"
		// with args [AD_YN, MIN_AGE]. "?" contains no $ or \, so appendReplacement inserts it
		// literally.
		Matcher m = PARAM.matcher(st);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			args.add(param == null ? null : param.getAsString(m.group(1)));
			m.appendReplacement(sb, "?");
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
