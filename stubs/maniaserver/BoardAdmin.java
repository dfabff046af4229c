package maniaserver;

import com.sky.and.data.SkyDataMap;

/**
 * What the admin of the replacement server (see ManiaServer) does, which the app itself cannot: a notice (pushed as
 * NOTI), an admin board in any kind (BRD_NOTI), a new suggested app (APP), the answer to a question. The pushes go to
 * the users whose alarm settings take them (ALM_NOT, ALM_APP). Called from the start command or a test.
 */
public class BoardAdmin {
	/** A notice (board kind NOTI, read by Notices, Home and /etcs/mob_notice_cont.sky); returns its row. */
	public static SkyDataMap postNotice(ManiaServer srv, String tit, String cnt) {
		SkyDataMap b=new SkyDataMap();
		b.put("BRD_KND_CD", BoardCalls.NOTICE_KND);
		b.put("TIT", tit);
		b.put("CNT", cnt);
		return post(srv, b, "NOTI");
	}

	/** An admin board of any kind (e.g. SNS or WW rows: TIT, CNT, HOM_URL, USR_ID, SNS_KND…); returns its row. */
	public static SkyDataMap postBoard(ManiaServer srv, SkyDataMap brd) {
		return post(srv, new SkyDataMap(brd), "BRD_NOTI");
	}

	private static SkyDataMap post(ManiaServer srv, SkyDataMap b, String what) {
		Store st=srv.store;
		synchronized(st) {
			b.put("BRD_SEQ", String.valueOf(st.next("BRD_SEQ")));
			if(!b.checkSt("MNA_CD")) b.put("MNA_CD", "064");
			b.put("RED_NUM", "0");
			Store.stamp(b);
			st.table("boards").add(b);
			SkyDataMap f=new SkyDataMap();
			for(String k : new String[] {"BRD_SEQ", "BRD_KND_CD", "TIT", "USR_ID", "SNS_KND"}) if(b.checkSt(k)) f.put(k, b.getAsString(k));
			for(SkyDataMap u : st.table("users"))
				if(!u.isEqual("DEL_YN", "Y") && !u.isEqual("ALM_NOT", "N")) st.push(u, what, f);
			return b;
		}
	}

	/** A new suggested app {APP_NM, APP_CNT, AND_ID, WEB_URL, END_YN}, pushed as APP; returns its row. */
	public static SkyDataMap addApp(ManiaServer srv, SkyDataMap app) {
		Store st=srv.store;
		synchronized(st) {
			SkyDataMap a=new SkyDataMap(app);
			a.put("APP_SEQ", String.valueOf(st.next("APP_SEQ")));
			Store.stamp(a);
			st.table("apps").add(a);
			SkyDataMap f=new SkyDataMap();
			for(String k : new String[] {"APP_SEQ", "APP_NM", "APP_CNT"}) if(a.checkSt(k)) f.put(k, a.getAsString(k));
			for(SkyDataMap u : st.table("users"))
				if(!u.isEqual("DEL_YN", "Y") && !u.isEqual("ALM_APP", "N")) st.push(u, "APP", f);
			return a;
		}
	}

	/** The answer to a question (QA board), shown by pageQa. */
	public static void answerQa(ManiaServer srv, String brdSeq, String ans) {
		synchronized(srv.store) {
			SkyDataMap b=BoardCalls.board(srv.store, brdSeq);
			if(b!=null && b.isEqual("BRD_KND_CD", "QA")) b.put("ANS", ans);
		}
	}
}
