package maniaserver;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Calls of the replacement server (see ManiaServer): NMC, matching strangers and their 1:1 dialog (module nmc).
 * The NMC profile is kept on the user row, as MemberCalls keeps it (TLK_NM, TLK_STS, PUR_CD, LOC_CD, ASK_TMP_ST, ON_YN), with
 * ON_MIN (auto-off minutes after leaving: "", 60, 30, 10, 0), NMC_LIV_YN (on the NMC screen), NMC_OUT_DTM (left it, ms),
 * USR_ORD (activity order, the list's paging key; set when the profile is first used) and POS_LAT / POS_LOG.
 * Tables: nmctalks {NMC_SEQ, MNA_CD, ASK_SEQ (asker), TAR_SEQ (asked), ASK_ST, FLG (ASK / ING / EXT / CAN / DEN), FRD_ASK_SEQ,
 * FRD_YN, ASK_OUT_YN / TAR_OUT_YN (the side removed it from its list), LST_DTM}, nmcdlgs {NMC_CNT_SEQ, NMC_SEQ, USR_SEQ (none =
 * a heart gift line), CNT, EMO_CD, FIL_SEQ, LNK_*, POS_*, AMT, RED_YN (read by the other side)}; reports go to BoardCalls'
 * cops {COP_SEQ, COP_KND=NMC, MAN_SEQ=NMC_SEQ, TAR_SEQ, USR_SEQ}. Images of lines are "tlk" by FIL_SEQ.
 * NMC_FLG / MMC_FLG are relative to the caller: ASK = I asked, ASKD = I was asked, ING, EXT (FREE = none).
 */
class NmcCalls {
	static final int ROW_NUM=20;
	static final int DLG_ROW_NUM=30;

	static void register(Map<String, ManiaServer.Call> calls) {
		calls.put("nmc/getMyNmc", NmcCalls::getMyNmc);
		calls.put("nmc/setNmcOut", NmcCalls::setNmcOut);
		calls.put("nmc/getNmcUserList", NmcCalls::getNmcUserList);
		calls.put("nmc/setNmcMypos", NmcCalls::setNmcMypos);
		calls.put("nmc/setNmcMyAlmSet", NmcCalls::setNmcMyAlmSet);
		calls.put("nmc/doNmcAsk", NmcCalls::doNmcAsk);
		calls.put("nmc/getMyNmcList", NmcCalls::getMyNmcList);
		calls.put("nmc/nmcAskApprove", NmcCalls::nmcAskApprove);
		calls.put("nmc/nmcAskDenyCancel", NmcCalls::nmcAskDenyCancel);
		calls.put("nmc/nmcBlock", NmcCalls::nmcBlock);
		calls.put("nmc/nmcChatExit", NmcCalls::nmcChatExit);
		calls.put("nmc/getNmcList_havedlg", NmcCalls::getNmcListHavedlg);
		calls.put("nmc/getNmcDlgList", NmcCalls::getNmcDlgList);
		calls.put("nmc/sendNmcDlg", NmcCalls::sendNmcDlg);
		calls.put("nmc/sendNmcDlgFile", NmcCalls::sendNmcDlg);
		calls.put("nmc/askNmcFriend", NmcCalls::askNmcFriend);
		calls.put("nmc/nmcFrdOk", r -> frdAnswer(r, true));
		calls.put("nmc/nmcFrdDeny", r -> frdAnswer(r, false));
		calls.put("nmc/doNmcCop", NmcCalls::doNmcCop);
	}

	// ---- profiles ----

	/** The user as an NMC profile: made on first use (an activity order puts it in the lists), with its auto-off applied. */
	static SkyDataMap profile(Store st, SkyDataMap u) {
		if(!u.checkSt("USR_ORD")) u.put("USR_ORD", String.valueOf(st.next("USR_ORD")));
		autoOff(u);
		return u;
	}
	/** ON_MIN minutes after leaving the NMC screen the profile turns off by itself ("" = never, 0 = on leaving). */
	private static void autoOff(SkyDataMap u) {
		if(!u.isEqual("ON_YN", "Y") || !u.checkSt("ON_MIN") || u.isEqual("NMC_LIV_YN", "Y") || !u.checkSt("NMC_OUT_DTM")) return;
		long out=ChatTalkCalls.num(u, "NMC_OUT_DTM");
		if(System.currentTimeMillis()-out>=ChatTalkCalls.num(u, "ON_MIN")*60000L) u.put("ON_YN", "N");
	}
	private static boolean on(Store st, SkyDataMap u) { return profile(st, u).isEqual("ON_YN", "Y"); }

	static String tlkNm(SkyDataMap u) {
		if(u==null) return "";
		return u.checkSt("TLK_NM")?u.getAsString("TLK_NM"):(u.getAsString("NICK")==null?"":u.getAsString("NICK"));
	}
	private static String tlkSts(SkyDataMap u) {
		return u.checkSt("TLK_STS")?u.getAsString("TLK_STS"):(u.getAsString("USR_STS_ST")==null?"":u.getAsString("USR_STS_ST"));
	}

	/** My profile (mynmc) with NUM_TOT, the asks waiting for me and the dialogs going on. */
	private static SkyDataMap mynmc(Store st, SkyDataMap me) {
		profile(st, me);
		SkyDataMap m=new SkyDataMap();
		m.put("TLK_NM", tlkNm(me));
		m.put("TLK_STS", tlkSts(me));
		m.put("ASK_TMP_ST", me.checkSt("ASK_TMP_ST")?me.getAsString("ASK_TMP_ST"):"");
		m.put("ON_YN", me.isEqual("ON_YN", "Y")?"Y":"N");
		m.put("ON_MIN", me.checkSt("ON_MIN")?me.getAsString("ON_MIN"):"");
		m.put("LOC_CD", me.get("LOC_CD"));
		m.put("PUR_CD", me.get("PUR_CD"));
		int tot=0;
		for(SkyDataMap n : mine(st, me.getAsString("USR_SEQ"))) {
			String flg=flg(n, me.getAsString("USR_SEQ"));
			if(flg.equals("ASKD") || flg.equals("ING")) tot++;
		}
		m.put("NUM_TOT", String.valueOf(tot));
		return m;
	}

	/** getMyNmc: my profile; ON_TOUCH=Y (opening the screen) puts me on it and first in the lists. */
	static SkyDataMap getMyNmc(ManiaServer.Req r) {
		if(r.me==null) return ChatTalkCalls.noUser();
		profile(r.st, r.me);
		if(r.p.isEqual("ON_TOUCH", "Y")) {
			r.me.put("NMC_LIV_YN", "Y");
			r.me.put("USR_ORD", String.valueOf(r.st.next("USR_ORD")));
		}
		SkyDataMap re=Store.result(1);
		re.put("mynmc", mynmc(r.st, r.me));
		return re;
	}

	/** setNmcOut: I left the NMC screen (the auto-off counts from now). */
	static SkyDataMap setNmcOut(ManiaServer.Req r) {
		if(r.me==null) return ChatTalkCalls.noUser();
		r.me.put("NMC_LIV_YN", "N");
		r.me.put("NMC_OUT_DTM", String.valueOf(System.currentTimeMillis()));
		return Store.result(1);
	}

	/** setNmcMypos: my position, for the lists by distance. */
	static SkyDataMap setNmcMypos(ManiaServer.Req r) {
		if(r.me==null) return ChatTalkCalls.noUser();
		if(!r.p.checkSt("POS_LAT") || !r.p.checkSt("POS_LOG")) return Store.error(-1, "위치를 알 수 없습니다.");
		profile(r.st, r.me);
		r.me.put("POS_LAT", r.s("POS_LAT"));
		r.me.put("POS_LOG", r.s("POS_LOG"));
		return Store.result(1);
	}

	/** setNmcMyAlmSet: the sent profile fields (ON_MIN=N clears it); the reply repeats what was set. */
	static SkyDataMap setNmcMyAlmSet(ManiaServer.Req r) {
		if(r.me==null) return ChatTalkCalls.noUser();
		profile(r.st, r.me);
		SkyDataMap re=Store.result(1);
		if(r.p.checkSt("ON_YN")) {
			r.me.put("ON_YN", r.s("ON_YN").equals("Y")?"Y":"N");
			r.me.put("NMC_OUT_DTM", String.valueOf(System.currentTimeMillis()));
			re.put("ON_YN", r.me.getAsString("ON_YN"));
		}
		if(r.p.checkSt("ON_MIN")) {
			String min=r.s("ON_MIN");
			r.me.put("ON_MIN", min.equals("60") || min.equals("30") || min.equals("10") || min.equals("0")?min:"");
			r.me.put("NMC_OUT_DTM", String.valueOf(System.currentTimeMillis()));
			re.put("ON_MIN", r.s("ON_MIN"));
		}
		for(String k : new String[] {"TLK_STS", "ASK_TMP_ST", "LOC_CD", "PUR_CD"}) {
			if(r.p.get(k)==null) continue;
			r.me.put(k, r.s(k));
			re.put(k, r.s(k));
		}
		return re;
	}

	/** An NMC user row: the profile and MMC_FLG, my conversation with him. */
	private static SkyDataMap userRow(Store st, SkyDataMap u, String meSeq) {
		SkyDataMap o=new SkyDataMap();
		for(String k : new String[] {"USR_SEQ", "SEX", "AGE", "PUR_CD", "LOC_CD", "POS_LAT", "POS_LOG", "USR_ORD"}) o.put(k, u.get(k));
		o.put("TLK_NM", tlkNm(u));
		o.put("TLK_STS", tlkSts(u));
		SkyDataMap n=between(st, meSeq, u.getAsString("USR_SEQ"));
		o.put("MMC_FLG", n==null?"FREE":flg(n, meSeq));
		return o;
	}

	/**
	 * getNmcUserList: the users (with an NMC profile) of the sex asked (SEX, not mine) who take asks now (ON_YN), by their last activity, paged by
	 * LST_ORD; filters PUR_CD, LOC_CD, MIN_AGE / MAX_AGE, GEO_YN=Y (those with a position). Not me, nobody blocked either way.
	 */
	static SkyDataMap getNmcUserList(ManiaServer.Req r) {
		if(r.me==null) return ChatTalkCalls.noUser();
		String me=r.meSeq();
		List<SkyDataMap> sel=new ArrayList<SkyDataMap>();
		for(SkyDataMap u : r.st.table("users")) {
			if(u==r.me || !u.checkSt("USR_ORD") || u.isEqual("DEL_YN", "Y") || !u.isEqual("MNA_CD", r.s("MNA_CD")) || !on(r.st, u)) continue;
			if(r.p.checkSt("SEX") && !u.isEqual("SEX", r.s("SEX"))) continue;
			if(r.p.checkSt("PUR_CD") && !u.isEqual("PUR_CD", r.s("PUR_CD"))) continue;
			if(r.p.checkSt("LOC_CD") && !u.isEqual("LOC_CD", r.s("LOC_CD"))) continue;
			if(r.p.getAsInt("MIN_AGE")>0 && u.getAsInt("AGE")<r.p.getAsInt("MIN_AGE")) continue;
			if(r.p.getAsInt("MAX_AGE")>0 && u.getAsInt("AGE")>r.p.getAsInt("MAX_AGE")) continue;
			if(r.p.isEqual("GEO_YN", "Y") && !(u.checkSt("POS_LAT") && u.checkSt("POS_LOG"))) continue;
			if(r.st.blocked(me, u.getAsString("USR_SEQ"))) continue;
			sel.add(u);
		}
		Collections.sort(sel, (a, b) -> b.getAsInt("USR_ORD")-a.getAsInt("USR_ORD"));
		SkyDataList list=new SkyDataList();
		for(SkyDataMap u : sel) {
			if(list.size()>=ROW_NUM) break;
			if(r.p.checkSt("LST_ORD") && u.getAsInt("USR_ORD")>=r.p.getAsInt("LST_ORD")) continue;
			list.add(userRow(r.st, u, me));
		}
		SkyDataMap re=Store.result(1);
		re.put("list", list);
		re.put("ROW_NUM", String.valueOf(ROW_NUM));
		re.put("LST_NUM", String.valueOf(sel.size()));
		return re;
	}

	// ---- conversations ----

	private static SkyDataMap noNmc() { return Store.error(-1, "없는 대화입니다."); }

	private static String otherOf(SkyDataMap n, String meSeq) {
		return n.isEqual("ASK_SEQ", meSeq)?n.getAsString("TAR_SEQ"):n.getAsString("ASK_SEQ");
	}
	private static boolean party(SkyDataMap n, String meSeq) {
		return meSeq.length()>0 && (n.isEqual("ASK_SEQ", meSeq) || n.isEqual("TAR_SEQ", meSeq));
	}
	/** The state as I see it: ASK (I asked), ASKD (I was asked), ING, EXT; CAN / DEN when closed. */
	private static String flg(SkyDataMap n, String meSeq) {
		if(n.isEqual("FLG", "ASK")) return n.isEqual("ASK_SEQ", meSeq)?"ASK":"ASKD";
		return n.getAsString("FLG");
	}
	private static String outKey(SkyDataMap n, String meSeq) { return n.isEqual("ASK_SEQ", meSeq)?"ASK_OUT_YN":"TAR_OUT_YN"; }
	/** Whether a conversation is in my list: open (ASK / ING / EXT) and not removed by me. */
	private static boolean listed(SkyDataMap n, String meSeq) {
		String f=n.getAsString("FLG");
		return party(n, meSeq) && ("ASK".equals(f) || "ING".equals(f) || "EXT".equals(f)) && !n.isEqual(outKey(n, meSeq), "Y");
	}
	/** My listed conversations, the last active first. */
	private static List<SkyDataMap> mine(Store st, String meSeq) {
		List<SkyDataMap> list=new ArrayList<SkyDataMap>();
		for(SkyDataMap n : st.table("nmctalks")) if(listed(n, meSeq)) list.add(n);
		Collections.sort(list, (a, b) -> Long.compare(ChatTalkCalls.num(b, "LST_DTM"), ChatTalkCalls.num(a, "LST_DTM")));
		return list;
	}
	/** My listed conversation with a user, or null. */
	private static SkyDataMap between(Store st, String meSeq, String usrSeq) {
		for(SkyDataMap n : mine(st, meSeq)) if(otherOf(n, meSeq).equals(usrSeq)) return n;
		return null;
	}
	/** A conversation I take part in, or null. */
	static SkyDataMap nmc(Store st, String nmcSeq, String meSeq) {
		SkyDataMap n=st.find("nmctalks", "NMC_SEQ", nmcSeq);
		return n!=null && party(n, meSeq)?n:null;
	}

	/** A conversation as I see it (NmcRow): the other side's profile, my flag, the ask and the last line. */
	private static SkyDataMap nmcRow(Store st, SkyDataMap n, String meSeq) {
		String tar=otherOf(n, meSeq);
		SkyDataMap u=st.find("users", "USR_SEQ", tar);
		SkyDataMap last=null;
		for(SkyDataMap d : st.all("nmcdlgs", "NMC_SEQ", n.getAsString("NMC_SEQ")))
			if(last==null || d.getAsInt("NMC_CNT_SEQ")>last.getAsInt("NMC_CNT_SEQ")) last=d;
		SkyDataMap o=new SkyDataMap();
		SkyDataMap time=Store.out(last!=null?last:n);
		for(String k : new String[] {"TODAY_YN", "REG_DTM_TIME", "REG_DTM_DAY", "REG_DTM_ST"}) o.put(k, time.get(k));
		if(last!=null) for(String k : new String[] {"CNT", "EMO_CD", "FIL_SEQ", "LNK_ID", "LNK_TIT", "LNK_KND_CD"}) o.put(k, last.get(k));
		o.put("NMC_SEQ", n.getAsString("NMC_SEQ"));
		o.put("MNA_CD", n.getAsString("MNA_CD"));
		o.put("TAR_SEQ", tar);
		o.put("TAR_USR_SEQ", tar);
		o.put("TAR_TLK_NM", tlkNm(u));
		o.put("TAR_TLK_STS", u==null?"":tlkSts(u));
		for(String k : new String[] {"PUR_CD", "AGE", "SEX", "LOC_CD"}) o.put("TAR_"+k, u==null?null:u.get(k));
		o.put("NMC_FLG", flg(n, meSeq));
		o.put("ASK_ST", n.getAsString("ASK_ST"));
		o.put("FRD_ASK_SEQ", n.checkSt("FRD_ASK_SEQ")?n.getAsString("FRD_ASK_SEQ"):"");
		o.put("FRD_YN", n.isEqual("FRD_YN", "Y")?"Y":"N");
		if(last==null) o.put("CNT", n.getAsString("ASK_ST"));
		return o;
	}

	/** NMC_ASK of a conversation from one side to the other, with the sender's profile. */
	private static void askPush(Store st, SkyDataMap n, SkyDataMap from, String askFlg) {
		SkyDataMap f=new SkyDataMap();
		f.put("ASK_FLG", askFlg);
		f.put("NMC_SEQ", n.getAsString("NMC_SEQ"));
		f.put("USR_SEQ", from.getAsString("USR_SEQ"));
		f.put("TLK_NM", tlkNm(from));
		f.put("ASK_ST", n.getAsString("ASK_ST"));
		for(String k : new String[] {"PUR_CD", "AGE", "LOC_CD", "SEX"}) f.put(k, from.get(k));
		st.push(st.user(otherOf(n, from.getAsString("USR_SEQ"))), "NMC_ASK", f);
	}

	/**
	 * doNmcAsk: I ask a user for a dialog (NMC_ASK/ASK to him). -2 when he no longer takes asks or we already have a
	 * conversation going (the app drops him from its list).
	 */
	static SkyDataMap doNmcAsk(ManiaServer.Req r) {
		if(r.me==null) return ChatTalkCalls.noUser();
		if(r.me.isEqual("BAD_YN", "Y")) return ChatTalkCalls.bad();
		SkyDataMap u=r.st.user(r.s("TAR_SEQ"));
		if(u==null || u==r.me) return Store.error(-2, "대화를 신청할 수 없는 회원입니다.");
		if(r.st.blocked(r.meSeq(), u.getAsString("USR_SEQ")) || !on(r.st, u)) return Store.error(-2, "지금은 대화 신청을 받지 않는 회원입니다.");
		SkyDataMap old=between(r.st, r.meSeq(), u.getAsString("USR_SEQ"));
		if(old!=null && !old.isEqual("FLG", "EXT")) return Store.error(-2, "이미 대화를 신청했거나 대화 중인 회원입니다.");
		profile(r.st, r.me);
		SkyDataMap n=new SkyDataMap();
		n.put("NMC_SEQ", String.valueOf(r.st.next("NMC_SEQ")));
		n.put("MNA_CD", r.s("MNA_CD"));
		n.put("ASK_SEQ", r.meSeq());
		n.put("TAR_SEQ", u.getAsString("USR_SEQ"));
		n.put("ASK_ST", r.p.checkSt("ASK_ST")?r.s("ASK_ST"):(r.me.checkSt("ASK_TMP_ST")?r.me.getAsString("ASK_TMP_ST"):""));
		n.put("FLG", "ASK");
		n.put("FRD_YN", "N");
		Store.stamp(n);
		n.put("LST_DTM", n.getAsString("REG_DTM"));
		r.st.table("nmctalks").add(n);
		askPush(r.st, n, r.me, "ASK");
		SkyDataMap my=mynmc(r.st, r.me);
		my.put("TAR_SEQ", u.getAsString("USR_SEQ"));
		my.put("NMC_SEQ", n.getAsString("NMC_SEQ"));
		SkyDataMap re=Store.result(1);
		re.put("mynmc", my);
		return re;
	}

	/** getMyNmcList: my conversations (asked, asking, going on, ended by the other). */
	static SkyDataMap getMyNmcList(ManiaServer.Req r) {
		if(r.me==null) return ChatTalkCalls.noUser();
		SkyDataList list=new SkyDataList();
		for(SkyDataMap n : mine(r.st, r.meSeq())) list.add(nmcRow(r.st, n, r.meSeq()));
		SkyDataMap re=Store.result(1);
		re.put("list", list);
		return re;
	}

	/** getNmcList_havedlg: my conversations that have a dialog (going on or ended). */
	static SkyDataMap getNmcListHavedlg(ManiaServer.Req r) {
		if(r.me==null) return ChatTalkCalls.noUser();
		SkyDataMap re=Store.result(1);
		re.put("nmclist", dlgList(r.st, r.meSeq()));
		return re;
	}
	private static SkyDataList dlgList(Store st, String meSeq) {
		SkyDataList list=new SkyDataList();
		for(SkyDataMap n : mine(st, meSeq)) if(!n.isEqual("FLG", "ASK")) list.add(nmcRow(st, n, meSeq));
		return list;
	}

	/** nmcAskApprove: I take an ask made to me: the dialog starts (NMC_ASK/APR to the asker). */
	static SkyDataMap nmcAskApprove(ManiaServer.Req r) {
		if(r.me==null) return ChatTalkCalls.noUser();
		SkyDataMap n=nmc(r.st, r.s("NMC_SEQ"), r.meSeq());
		if(n==null) return noNmc();
		if(!flg(n, r.meSeq()).equals("ASKD")) return Store.error(-2, "이미 처리되었거나 취소된 신청입니다.");
		n.put("FLG", "ING");
		n.put("LST_DTM", String.valueOf(System.currentTimeMillis()));
		askPush(r.st, n, r.me, "APR");
		SkyDataMap re=Store.result(1);
		re.put("nmc", nmcRow(r.st, n, r.meSeq()));
		return re;
	}

	/** nmcAskDenyCancel: I take back my ask (CAN) or refuse one made to me (DEN). */
	static SkyDataMap nmcAskDenyCancel(ManiaServer.Req r) {
		if(r.me==null) return ChatTalkCalls.noUser();
		SkyDataMap n=nmc(r.st, r.s("NMC_SEQ"), r.meSeq());
		if(n==null) return noNmc();
		String flg=flg(n, r.meSeq());
		if(!flg.equals("ASK") && !flg.equals("ASKD")) return Store.error(-1, "이미 처리된 신청입니다.");
		n.put("FLG", flg.equals("ASK")?"CAN":"DEN");
		askPush(r.st, n, r.me, flg.equals("ASK")?"CAN":"DEN");
		SkyDataMap re=Store.result(1);
		re.put("nmc", mynmc(r.st, r.me));
		return re;
	}

	/** nmcBlock: I close the conversation (an ask is refused, a dialog ends) and block the other user. */
	static SkyDataMap nmcBlock(ManiaServer.Req r) {
		if(r.me==null) return ChatTalkCalls.noUser();
		SkyDataMap n=nmc(r.st, r.s("NMC_SEQ"), r.meSeq());
		if(n==null) return noNmc();
		String flg=flg(n, r.meSeq());
		if(flg.equals("ASK") || flg.equals("ASKD")) {
			n.put("FLG", flg.equals("ASK")?"CAN":"DEN");
			askPush(r.st, n, r.me, flg.equals("ASK")?"CAN":"DEN");
		} else if(flg.equals("ING")) {
			n.put("FLG", "EXT");
			askPush(r.st, n, r.me, "EXT");
		}
		n.put(outKey(n, r.meSeq()), "Y");
		r.st.setRel(r.meSeq(), otherOf(n, r.meSeq()), "B");
		SkyDataMap re=Store.result(1);
		re.put("nmc", mynmc(r.st, r.me));
		return re;
	}

	/** nmcChatExit: I end a dialog (NMC_ASK/EXT to the other) or remove an ended one from my list. */
	static SkyDataMap nmcChatExit(ManiaServer.Req r) {
		if(r.me==null) return ChatTalkCalls.noUser();
		SkyDataMap n=nmc(r.st, r.s("NMC_SEQ"), r.meSeq());
		if(n==null) return noNmc();
		if(n.isEqual("FLG", "ING")) {
			n.put("FLG", "EXT");
			n.put("LST_DTM", String.valueOf(System.currentTimeMillis()));
			askPush(r.st, n, r.me, "EXT");
		}
		n.put(outKey(n, r.meSeq()), "Y");
		return Store.result(1);
	}

	// ---- dialog ----

	/** A line (DlgRow with NMC_CNT_SEQ, TLK_NM of its writer, RED_YN; a heart line has AMT and no writer). */
	private static SkyDataMap dlgRow(Store st, SkyDataMap d) {
		SkyDataMap o=Store.out(d);
		if(d.checkSt("USR_SEQ")) o.put("TLK_NM", tlkNm(st.find("users", "USR_SEQ", d.getAsString("USR_SEQ"))));
		o.put("RED_YN", d.isEqual("RED_YN", "Y")?"Y":"N");
		return o;
	}

	/**
	 * getNmcDlgList: the conversation, my dialogs and the lines, ascending (MAX_SEQ newer, MIN_SEQ the page before, neither
	 * the last page). The other side's lines become read; NMC_CNT/RED tells him.
	 */
	static SkyDataMap getNmcDlgList(ManiaServer.Req r) {
		if(r.me==null) return ChatTalkCalls.noUser();
		SkyDataMap n=nmc(r.st, r.s("NMC_SEQ"), r.meSeq());
		if(n==null) return noNmc();
		SkyDataList all=r.st.all("nmcdlgs", "NMC_SEQ", n.getAsString("NMC_SEQ"));
		boolean red=false;
		for(SkyDataMap d : all) {
			if(!d.checkSt("USR_SEQ") || d.isEqual("USR_SEQ", r.meSeq()) || d.isEqual("RED_YN", "Y")) continue;
			d.put("RED_YN", "Y");
			red=true;
		}
		if(red) {
			SkyDataMap f=new SkyDataMap();
			f.put("DLG_FLG", "RED");
			f.put("NMC_SEQ", n.getAsString("NMC_SEQ"));
			f.put("USR_SEQ", r.meSeq());
			f.put("TLK_NM", tlkNm(r.me));
			r.st.push(r.st.user(otherOf(n, r.meSeq())), "NMC_CNT", f);
		}
		SkyDataList list=new SkyDataList();
		for(SkyDataMap d : Store.pageAsc(all, "NMC_CNT_SEQ", r.p, DLG_ROW_NUM)) list.add(dlgRow(r.st, d));
		SkyDataMap re=Store.result(1);
		re.put("nmc", nmcRow(r.st, n, r.meSeq()));
		re.put("nmclist", dlgList(r.st, r.meSeq()));
		re.put("list", list);
		re.put("ROW_NUM", String.valueOf(DLG_ROW_NUM));
		return re;
	}

	/** Adds a line to a conversation and tells both sides (NMC_CNT/DLG): each screen loads its new lines from it. */
	static SkyDataMap addLine(Store st, SkyDataMap n, SkyDataMap from, SkyDataMap content) {
		SkyDataMap d=new SkyDataMap(content);
		d.put("NMC_CNT_SEQ", String.valueOf(st.next("NMC_CNT_SEQ")));
		d.put("NMC_SEQ", n.getAsString("NMC_SEQ"));
		d.put("MNA_CD", n.getAsString("MNA_CD"));
		d.put("USR_SEQ", content.get("USR_SEQ"));
		d.put("RED_YN", "N");
		Store.stamp(d);
		st.table("nmcdlgs").add(d);
		n.put("LST_DTM", d.getAsString("REG_DTM"));
		SkyDataMap f=new SkyDataMap();
		f.put("DLG_FLG", "DLG");
		f.put("NMC_SEQ", n.getAsString("NMC_SEQ"));
		f.put("NMC_CNT_SEQ", d.getAsString("NMC_CNT_SEQ"));
		f.put("USR_SEQ", from.getAsString("USR_SEQ"));
		f.put("TLK_NM", tlkNm(from));
		ChatTalkCalls.lineFields(d, f);
		st.push(st.user(n.getAsString("ASK_SEQ")), "NMC_CNT", f);
		st.push(st.user(n.getAsString("TAR_SEQ")), "NMC_CNT", f);
		return d;
	}

	/** sendNmcDlg / sendNmcDlgFile ★: my line in a dialog going on. */
	static SkyDataMap sendNmcDlg(ManiaServer.Req r) {
		if(r.me==null) return ChatTalkCalls.noUser();
		if(r.me.isEqual("BAD_YN", "Y")) return ChatTalkCalls.bad();
		SkyDataMap n=nmc(r.st, r.s("NMC_SEQ"), r.meSeq());
		if(n==null) return noNmc();
		if(!n.isEqual("FLG", "ING")) return Store.error(-1, "대화가 끝났습니다.");
		SkyDataMap line=new SkyDataMap("USR_SEQ", r.meSeq());
		if(!ChatTalkCalls.content(r, line)) return Store.error(-1, "내용을 입력해 주세요.");
		addLine(r.st, n, r.me, line);
		return Store.result(1);
	}

	/** The line "{from}님이 {to}님에게 하트 N개를 선물 했습니다." of a heart gift (the app's NmcDlgListAdapter reads it back). */
	static void heartLine(Store st, SkyDataMap n, SkyDataMap from, SkyDataMap to, int amt) {
		SkyDataMap line=new SkyDataMap();
		line.put("CNT", tlkNm(from)+"님이 "+tlkNm(to)+"님에게 하트 "+amt+"개를 선물 했습니다.");
		line.put("AMT", String.valueOf(amt));
		addLine(st, n, from, line);
	}

	/** askNmcFriend: I ask the other to be friends (my line CNT; NMC_ASK/FRD_ASK). */
	static SkyDataMap askNmcFriend(ManiaServer.Req r) {
		if(r.me==null) return ChatTalkCalls.noUser();
		SkyDataMap n=nmc(r.st, r.s("NMC_SEQ"), r.meSeq());
		if(n==null) return noNmc();
		if(!n.isEqual("FLG", "ING") || n.checkSt("FRD_ASK_SEQ") || n.isEqual("FRD_YN", "Y")) return Store.error(-1, "친구 신청을 할 수 없습니다.");
		n.put("FRD_ASK_SEQ", r.meSeq());
		n.put("FRD_YN", "N");
		frdLine(r, n);
		askPush(r.st, n, r.me, "FRD_ASK");
		SkyDataMap re=Store.result(1);
		re.put("nmc", nmcRow(r.st, n, r.meSeq()));
		return re;
	}

	/** nmcFrdOk / nmcFrdDeny: my answer to the other's friend ask (OK: we follow each other). */
	static SkyDataMap frdAnswer(ManiaServer.Req r, boolean ok) {
		if(r.me==null) return ChatTalkCalls.noUser();
		SkyDataMap n=nmc(r.st, r.s("NMC_SEQ"), r.meSeq());
		if(n==null) return noNmc();
		String tar=otherOf(n, r.meSeq());
		if(!n.isEqual("FRD_ASK_SEQ", tar) || n.isEqual("FRD_YN", "Y")) return Store.error(-1, "받은 친구 신청이 없습니다.");
		n.put("FRD_ASK_SEQ", "");
		n.put("FRD_YN", ok?"Y":"N");
		if(ok) {
			if(!r.st.follows(r.meSeq(), tar)) r.st.setRel(r.meSeq(), tar, "O");
			if(!r.st.follows(tar, r.meSeq())) r.st.setRel(tar, r.meSeq(), "O");
		}
		frdLine(r, n);
		askPush(r.st, n, r.me, ok?"FRD_OK":"FRD_DEN");
		SkyDataMap re=Store.result(1);
		re.put("nmc", nmcRow(r.st, n, r.meSeq()));
		return re;
	}
	private static void frdLine(ManiaServer.Req r, SkyDataMap n) {
		if(!r.p.checkSt("CNT")) return;
		SkyDataMap line=new SkyDataMap("USR_SEQ", r.meSeq());
		line.put("CNT", r.s("CNT"));
		addLine(r.st, n, r.me, line);
	}

	/** doNmcCop: I report the other side of a conversation (once). */
	static SkyDataMap doNmcCop(ManiaServer.Req r) {
		if(r.me==null) return ChatTalkCalls.noUser();
		SkyDataMap n=nmc(r.st, r.s("NMC_SEQ"), r.meSeq());
		if(n==null) return noNmc();
		for(SkyDataMap c : r.st.all("cops", "COP_KND", "NMC"))
			if(c.isEqual("MAN_SEQ", n.getAsString("NMC_SEQ")) && c.isEqual("USR_SEQ", r.meSeq())) return Store.error(-1, "이미 신고했습니다.");
		SkyDataMap c=new SkyDataMap();
		c.put("COP_SEQ", String.valueOf(r.st.next("COP_SEQ")));
		c.put("COP_KND", "NMC");
		c.put("MAN_SEQ", n.getAsString("NMC_SEQ"));
		c.put("TAR_SEQ", otherOf(n, r.meSeq()));
		c.put("USR_SEQ", r.meSeq());
		c.put("MNA_CD", r.s("MNA_CD"));
		Store.stamp(c);
		r.st.table("cops").add(c);
		return Store.result(1);
	}
}
