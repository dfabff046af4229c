package maniaserver;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Calls of the replacement server (see ManiaServer): points, hearts and pay (module cas), the
 * cash-out of received hearts, and the phone-chat list (maniam/getPhoneChatList).
 * A wallet is the sum of its logs: pntlogs {PNT_LOG_SEQ, USR_SEQ, SIGN P/M, PNT, BY_WHT, CNT, REF, SRC_SEQ}, strpntlogs
 * {STR_PNT_LOG_SEQ, USR_SEQ, SIGN, STR_PNT, BY_WHT (coms STRPNT), CNT}, pstlogs {PST_LOG_SEQ, USR_SEQ, SIGN, AMT, KND BUY/SAV,
 * CNT}; iablogs {IAB_LOG_SEQ, USR_SEQ, PRD_SEQ, PRD_NM, PRICE} hold purchases (regIABLog; InAppPay pays only in tests);
 * pstouts {PST_OUT_SEQ, USR_SEQ, AMT, CASH, BNK_NM, ACC_NO, ACC_NM, FLG ASK/DON/CAN}. The donations to stars go to
 * EtcCalls' strgives {STR_RNK_SEQ, USR_SEQ, AMT}.
 * What happened elsewhere is logged when a wallet is settled (every call here): the join (REF JOIN), each daily stamp of
 * EtcCalls' stamps (REF STAMP:y.m.d), the recommender's bonus when one is named (SUG, REF SUG:usr) and his share of the
 * points the recommended user earns (SUG, REF SUGP:log, SRC_SEQ); the wallet values a user row had before (the data file,
 * the admin) become one first log each. The sums are then kept on the user row (PNT, STR_PNT, BUY_PST, SAV_PST), where
 * Store.pnt reads them. PAY_YN / SUB_YN stay what the user row says: only a premium purchase sets PAY_YN (PAY_TIL ms),
 * and Store.pnt answers N once PAY_TIL has passed.
 * Amounts: data.txt "pointset" {JOIN_PNT, STAMP_PNT, SUG_PNT, SUG_PER, PST_OUT_MIN, PST_CASH_PER, PST_OUT_CNT}, else the
 * defaults below.
 */
class PointCalls {
	static final int ROW_NUM=20;
	static final int TOP_NUM=30;

	static void register(Map<String, ManiaServer.Call> calls) {
		calls.put("cas/__checkPayPnt", r -> pntReply(r, Store.result(1)));
		calls.put("cas/getMyPoint", r -> pntReply(r, Store.result(1)));
		calls.put("cas/__consumePayPnt", PointCalls::consumePayPnt);
		calls.put("cas/getPointLogList", r -> logList(r, "pntlogs", "PNT_LOG_SEQ"));
		calls.put("cas/getStarPointLogList", r -> logList(r, "strpntlogs", "STR_PNT_LOG_SEQ"));
		calls.put("cas/getPSTLogList", r -> logList(r, "pstlogs", "PST_LOG_SEQ"));
		calls.put("cas/getIABLogList", r -> logList(r, "iablogs", "IAB_LOG_SEQ"));
		calls.put("cas/getPointItemList", PointCalls::getPointItemList);
		calls.put("cas/getSugList", PointCalls::getSugList);
		calls.put("cas/setSugUser", PointCalls::setSugUser);
		calls.put("cas/delSugUser", PointCalls::delSugUser);
		calls.put("cas/getTopPlsList", PointCalls::getTopPlsList);
		calls.put("cas/givePst", PointCalls::givePst);
		calls.put("cas/doStrPnt", PointCalls::doStrPnt);
		calls.put("cas/regIABLog", PointCalls::regIABLog);
		calls.put("cas/getPstOutInfo", PointCalls::getPstOutInfo);
		calls.put("cas/reqPstOut", PointCalls::reqPstOut);
		calls.put("cas/getPstOutList", PointCalls::getPstOutList);
		calls.put("maniam/getPhoneChatList", PointCalls::getPhoneChatList);
	}

	private static int conf(Store st, String key, int def) {
		SkyDataMap m=st.data.getAsSkyMap("pointset");
		return m!=null && m.getAsInt(key)>=0?m.getAsInt(key):def;
	}
	private static int joinPnt(Store st) { return conf(st, "JOIN_PNT", 100); }
	private static int stampPnt(Store st) { return conf(st, "STAMP_PNT", 10); }
	private static int sugPnt(Store st) { return conf(st, "SUG_PNT", 100); }
	private static int sugPer(Store st) { return conf(st, "SUG_PER", 10); }
	private static int outMin(Store st) { return conf(st, "PST_OUT_MIN", 100); }
	private static int cashPer(Store st) { return conf(st, "PST_CASH_PER", 50); }

	// ---- wallets ----

	/** Adds a log row to a user's wallet. */
	private static SkyDataMap log(Store st, String table, String seqKey, String amtKey, String usrSeq, int amt, String cnt) {
		SkyDataMap l=new SkyDataMap();
		l.put(seqKey, String.valueOf(st.next(seqKey)));
		l.put("USR_SEQ", usrSeq);
		l.put("SIGN", amt<0?"M":"P");
		l.put(amtKey, String.valueOf(Math.abs(amt)));
		l.put("CNT", cnt);
		Store.stamp(l);
		st.table(table).add(l);
		return l;
	}
	private static SkyDataMap pntLog(Store st, String usrSeq, int amt, String byWht, String cnt, String ref, String regDtm) {
		SkyDataMap l=log(st, "pntlogs", "PNT_LOG_SEQ", "PNT", usrSeq, amt, cnt);
		l.put("BY_WHT", byWht);
		l.put("REF", ref);
		if(regDtm!=null && regDtm.length()>0) l.put("REG_DTM", regDtm);
		return l;
	}
	private static SkyDataMap strLog(Store st, String usrSeq, int amt, String byWht, String cnt) {
		SkyDataMap l=log(st, "strpntlogs", "STR_PNT_LOG_SEQ", "STR_PNT", usrSeq, amt, cnt);
		l.put("BY_WHT", byWht);
		return l;
	}
	private static SkyDataMap pstLog(Store st, String usrSeq, int amt, String knd, String cnt) {
		SkyDataMap l=log(st, "pstlogs", "PST_LOG_SEQ", "AMT", usrSeq, amt, cnt);
		l.put("KND", knd);
		return l;
	}

	private static boolean hasRef(Store st, String ref) { return st.find("pntlogs", "REF", ref)!=null; }
	private static int sum(Store st, String table, String amtKey, String usrSeq, String knd) {
		int s=0;
		for(SkyDataMap l : st.all(table, "USR_SEQ", usrSeq)) {
			if(knd!=null && !l.isEqual("KND", knd)) continue;
			s+=l.isEqual("SIGN", "M")?-l.getAsInt(amtKey):l.getAsInt(amtKey);
		}
		return s;
	}

	/** Settles a wallet (and those of the users who named it their recommender, whose earnings give it a share). */
	static void settle(Store st, SkyDataMap u) {
		for(SkyDataMap x : st.all("users", "SUG_USR_SEQ", u.getAsString("USR_SEQ"))) if(x!=u && !x.isEqual("DEL_YN", "Y")) settleOwn(st, x);
		settleOwn(st, u);
	}
	/** The wallet values the user row had before its first log (the data file, the admin) become one first log each. */
	private static void init(Store st, SkyDataMap u) {
		String seq=u.getAsString("USR_SEQ");
		if(!u.isEqual("WLT_INI_YN", "Y")) {
			if(u.getAsInt("PNT")>0) pntLog(st, seq, u.getAsInt("PNT"), "MNT", "운영자 지급", "INIT:"+seq, null);
			if(u.getAsInt("STR_PNT")>0) strLog(st, seq, u.getAsInt("STR_PNT"), "ADM", "운영자 지급");
			if(u.getAsInt("BUY_PST")>0) pstLog(st, seq, u.getAsInt("BUY_PST"), "BUY", "운영자 지급");
			if(u.getAsInt("SAV_PST")>0) pstLog(st, seq, u.getAsInt("SAV_PST"), "SAV", "운영자 지급");
			u.put("WLT_INI_YN", "Y");
		}
	}
	private static void settleOwn(Store st, SkyDataMap u) {
		String seq=u.getAsString("USR_SEQ");
		init(st, u);
		earn(st, u, "JOIN:"+seq, u.getAsString("REG_DTM"), joinPnt(st), "회원 가입 적립");
		for(SkyDataMap s : st.all("stamps", "USR_SEQ", seq)) {
			String day=s.getAsInt("YER")+"."+s.getAsInt("MON")+"."+s.getAsInt("DAY");
			earn(st, u, "STAMP:"+seq+":"+day, s.getAsString("REG_DTM"), stampPnt(st), "출석 체크 적립 ("+day+")");
		}
		SkyDataMap sug=st.user(u.getAsString("SUG_USR_SEQ"));
		if(sug!=null && sug!=u && !hasRef(st, "SUG:"+seq) && sugPnt(st)>0) {
			init(st, sug);
			pntLog(st, sug.getAsString("USR_SEQ"), sugPnt(st), "SUG", u.getAsString("NICK")+"님의 추천인 등록", "SUG:"+seq, null).put("SRC_SEQ", seq);
			keep(st, sug);
		}
		keep(st, u);
	}
	/**
	 * Points earned by u (G), once per ref; his recommender gets SUG_PER percent of them (of what u earned after naming him:
	 * SUG_DTM, set by setSugUser; one named when joining gets it all).
	 */
	private static void earn(Store st, SkyDataMap u, String ref, String regDtm, int amt, String cnt) {
		if(amt<=0 || hasRef(st, ref)) return;
		SkyDataMap l=pntLog(st, u.getAsString("USR_SEQ"), amt, "G", cnt, ref, regDtm);
		SkyDataMap sug=st.user(u.getAsString("SUG_USR_SEQ"));
		int share=amt*sugPer(st)/100;
		if(sug==null || sug==u || share<=0 || ChatTalkCalls.num(l, "REG_DTM")<ChatTalkCalls.num(u, "SUG_DTM")) return;
		init(st, sug);
		pntLog(st, sug.getAsString("USR_SEQ"), share, "SUG", u.getAsString("NICK")+"님의 적립 보너스", "SUGP:"+l.getAsString("PNT_LOG_SEQ"), regDtm)
			.put("SRC_SEQ", u.getAsString("USR_SEQ"));
		keep(st, sug);
	}
	/** Keeps the sums of the logs on the user row (Store.pnt reads them there). */
	private static void keep(Store st, SkyDataMap u) {
		String seq=u.getAsString("USR_SEQ");
		u.put("PNT", String.valueOf(sum(st, "pntlogs", "PNT", seq, null)));
		u.put("STR_PNT", String.valueOf(sum(st, "strpntlogs", "STR_PNT", seq, null)));
		u.put("BUY_PST", String.valueOf(sum(st, "pstlogs", "AMT", seq, "BUY")));
		u.put("SAV_PST", String.valueOf(sum(st, "pstlogs", "AMT", seq, "SAV")));
	}

	/** The pnt map: the settled wallet, PAY_YN / SUB_YN of the user row, HAS_OUT_LOG (a cash-out was asked). */
	static SkyDataMap wallet(Store st, SkyDataMap u) {
		settle(st, u);
		SkyDataMap p=Store.pnt(u);
		p.put("PAY_YN", p.isEqual("PAY_YN", "Y")?"Y":"N");
		p.put("SUB_YN", u.isEqual("SUB_YN", "Y")?"Y":"N");
		p.put("HAS_OUT_LOG", st.find("pstouts", "USR_SEQ", u.getAsString("USR_SEQ"))==null?"N":"Y");
		SkyDataMap sug=st.user(u.getAsString("SUG_USR_SEQ"));
		if(sug!=null) {
			p.put("SUG_SEQ", sug.getAsString("USR_SEQ"));
			p.put("SUG_NICK", sug.getAsString("NICK"));
		}
		return p;
	}

	private static SkyDataMap pntReply(ManiaServer.Req r, SkyDataMap re) {
		if(r.me==null) return ChatTalkCalls.noUser();
		re.put("pnt", wallet(r.st, r.me));
		return re;
	}

	/** __consumePayPnt (TOKEN/DATA): PNT points for a premium feature (PPP). */
	static SkyDataMap consumePayPnt(ManiaServer.Req r) {
		if(r.me==null) return ChatTalkCalls.noUser();
		int amt=r.p.getAsInt("PNT");
		if(amt<1) return Store.error(-1, "사용할 포인트가 올바르지 않습니다.");
		settle(r.st, r.me);
		if(r.me.getAsInt("PNT")<amt) return Store.error(-1, "포인트가 부족합니다.");
		pntLog(r.st, r.meSeq(), -amt, "PPP", "프리미엄 기능 사용", null, null);
		keep(r.st, r.me);
		SkyDataMap re=pntReply(r, Store.result(1));
		re.put("pay_pnt", String.valueOf(amt));
		return re;
	}

	/** The log lists of my wallet, newest first, paged by START_SEQ. */
	private static SkyDataMap logList(ManiaServer.Req r, String table, String seqKey) {
		if(r.me==null) return ChatTalkCalls.noUser();
		settle(r.st, r.me);
		SkyDataList page=Store.pageDesc(r.st.all(table, "USR_SEQ", r.meSeq()), seqKey, r.p, ROW_NUM);
		for(SkyDataMap o : page) for(String k : new String[] {"REF", "SRC_SEQ", "KND", "USR_SEQ"}) o.remove(k);
		SkyDataMap re=Store.result(1);
		re.put("list", page);
		re.put("ROW_NUM", String.valueOf(ROW_NUM));
		return re;
	}

	/** getPointItemList: the products of a kind (WHAT PST / STR_PNT / PAY) from the data file. */
	static SkyDataMap getPointItemList(ManiaServer.Req r) {
		String what=r.p.checkSt("WHAT")?r.s("WHAT"):"PAY";
		SkyDataList list=new SkyDataList();
		for(SkyDataMap p : r.st.all("products", "WHAT", what)) if(!p.isEqual("DEL_YN", "Y")) list.add(new SkyDataMap(p));
		SkyDataMap re=Store.result(1);
		re.put("list", list);
		return re;
	}

	// ---- recommender ----

	/** getSugList: who named me their recommender, with the points I got through each; my own recommender in pnt. */
	static SkyDataMap getSugList(ManiaServer.Req r) {
		if(r.me==null) return ChatTalkCalls.noUser();
		SkyDataMap pnt=wallet(r.st, r.me);
		SkyDataList list=new SkyDataList();
		for(SkyDataMap x : r.st.all("users", "SUG_USR_SEQ", r.meSeq())) {
			if(x==r.me || x.isEqual("DEL_YN", "Y")) continue;
			int got=0;
			for(SkyDataMap l : r.st.all("pntlogs", "SRC_SEQ", x.getAsString("USR_SEQ"))) if(l.isEqual("USR_SEQ", r.meSeq())) got+=l.getAsInt("PNT");
			SkyDataMap o=new SkyDataMap();
			for(String k : new String[] {"USR_SEQ", "NICK", "SEX"}) o.put(k, x.get(k));
			o.put("PNT", String.valueOf(got));
			list.add(o);
		}
		SkyDataMap re=Store.result(1);
		re.put("list", list);
		re.put("pnt", pnt);
		return re;
	}

	/** setSugUser: I name my recommender (not myself, nor one who named me). */
	static SkyDataMap setSugUser(ManiaServer.Req r) {
		if(r.me==null) return ChatTalkCalls.noUser();
		SkyDataMap sug=r.st.user(r.s("SUG_SEQ"));
		if(sug==null || sug==r.me || !sug.isEqual("MNA_CD", r.me.getAsString("MNA_CD"))) return Store.error(-1, "추천인으로 등록할 수 없는 회원입니다.");
		if(sug.isEqual("SUG_USR_SEQ", r.meSeq())) return Store.error(-1, "나를 추천인으로 등록한 회원은 추천인으로 등록할 수 없습니다.");
		settle(r.st, r.me);
		r.me.put("SUG_USR_SEQ", sug.getAsString("USR_SEQ"));
		r.me.put("SUG_DTM", String.valueOf(System.currentTimeMillis()));
		return pntReply(r, Store.result(1));
	}

	/** delSugUser: I drop my recommender (what he got stays his). */
	static SkyDataMap delSugUser(ManiaServer.Req r) {
		if(r.me==null) return ChatTalkCalls.noUser();
		settle(r.st, r.me);
		r.me.remove("SUG_USR_SEQ");
		r.me.remove("SUG_DTM");
		return pntReply(r, Store.result(1));
	}

	/** getTopPlsList: the members with the most points, highest first. */
	static SkyDataMap getTopPlsList(ManiaServer.Req r) {
		List<SkyDataMap> users=new ArrayList<SkyDataMap>();
		for(SkyDataMap u : new ArrayList<SkyDataMap>(r.st.table("users"))) {
			if(u.isEqual("DEL_YN", "Y") || !u.isEqual("MNA_CD", r.s("MNA_CD"))) continue;
			settle(r.st, u);
			if(u.getAsInt("PNT")>0) users.add(u);
		}
		Collections.sort(users, (a, b) -> a.getAsInt("PNT")!=b.getAsInt("PNT")?b.getAsInt("PNT")-a.getAsInt("PNT")
			:a.getAsInt("USR_SEQ")-b.getAsInt("USR_SEQ"));
		SkyDataList list=new SkyDataList();
		for(int i=0; i<users.size() && i<TOP_NUM; i++) {
			SkyDataMap o=new SkyDataMap();
			for(String k : new String[] {"USR_SEQ", "NICK", "SEX", "PNT"}) o.put(k, users.get(i).get(k));
			list.add(o);
		}
		SkyDataMap re=Store.result(1);
		re.put("list", list);
		return re;
	}

	// ---- hearts ----

	/** givePst (TOKEN/DATA): AMT of my bought hearts to TAR_SEQ's received hearts; a heart line in our NMC dialog NMC_SEQ. */
	static SkyDataMap givePst(ManiaServer.Req r) {
		if(r.me==null) return ChatTalkCalls.noUser();
		int amt=r.p.getAsInt("AMT");
		SkyDataMap tar=r.st.user(r.s("TAR_SEQ"));
		if(amt<1) return Store.error(-1, "선물할 하트 수를 입력해 주세요.");
		if(tar==null || tar==r.me || r.st.blocked(r.meSeq(), tar.getAsString("USR_SEQ"))) return Store.error(-1, "하트를 선물할 수 없는 회원입니다.");
		settle(r.st, r.me);
		if(r.me.getAsInt("BUY_PST")<amt) return Store.error(-1, "선물할 하트가 부족합니다.");
		settle(r.st, tar);
		pstLog(r.st, r.meSeq(), -amt, "BUY", NmcCalls.tlkNm(tar)+"님에게 하트 선물");
		pstLog(r.st, tar.getAsString("USR_SEQ"), amt, "SAV", NmcCalls.tlkNm(r.me)+"님이 보낸 하트");
		keep(r.st, r.me);
		keep(r.st, tar);
		SkyDataMap n=r.p.checkSt("NMC_SEQ")?NmcCalls.nmc(r.st, r.s("NMC_SEQ"), r.meSeq()):null;
		if(n!=null && (n.isEqual("ASK_SEQ", tar.getAsString("USR_SEQ")) || n.isEqual("TAR_SEQ", tar.getAsString("USR_SEQ"))))
			NmcCalls.heartLine(r.st, n, r.me, tar, amt);
		return pntReply(r, Store.result(1));
	}

	/** doStrPnt: AMT of my star hearts (STR_PNT) to a ranking star (GIV); EtcCalls' ranking counts them. */
	static SkyDataMap doStrPnt(ManiaServer.Req r) {
		if(r.me==null) return ChatTalkCalls.noUser();
		SkyDataMap rk=r.st.find("ranks", "STR_RNK_SEQ", r.s("STR_RNK_SEQ"));
		int amt=r.p.getAsInt("AMT");
		if(rk==null || rk.isEqual("DEL_YN", "Y")) return Store.error(-1, "없는 랭킹입니다.");
		if(amt<1) return Store.error(-1, "기부할 하트 수를 입력해 주세요.");
		settle(r.st, r.me);
		if(r.me.getAsInt("STR_PNT")<amt) return Store.error(-1, "하트가 부족합니다.");
		strLog(r.st, r.meSeq(), -amt, "GIV", rk.getAsString("STR_NM")+" 후원");
		keep(r.st, r.me);
		SkyDataMap g=new SkyDataMap();
		g.put("STR_RNK_SEQ", rk.getAsString("STR_RNK_SEQ"));
		g.put("USR_SEQ", r.meSeq());
		g.put("AMT", String.valueOf(amt));
		Store.stamp(g);
		r.st.table("strgives").add(g);
		SkyDataMap re=pntReply(r, Store.result(1));
		re.put("msg", "하트 "+amt+"개를 "+rk.getAsString("STR_NM")+"에 기부했습니다.");
		return re;
	}

	// ---- purchases ----

	/**
	 * regIABLog: a purchase the billing answered as paid, the product row PRD_SEQ of getPointItemList; its log row (iablogs),
	 * then the product as its WHAT says: hearts PNT plus ADD_PER percent (PST), star points PNT (STR_PNT), or premium for PNT
	 * days from the end of the current one (PAY).
	 */
	static SkyDataMap regIABLog(ManiaServer.Req r) {
		if(r.me==null) return ChatTalkCalls.noUser();
		SkyDataMap prd=r.st.find("products", "PRD_SEQ", r.s("PRD_SEQ"));
		if(prd==null || prd.isEqual("DEL_YN", "Y")) return Store.error(-1, "없는 상품입니다.");
		settle(r.st, r.me);
		int pnt=prd.getAsInt("PNT");
		String nm=prd.getAsString("PRD_NM");
		SkyDataMap l=log(r.st, "iablogs", "IAB_LOG_SEQ", "PRICE", r.meSeq(), Math.max(prd.getAsInt("PRICE"), 0), nm);
		l.put("PRD_SEQ", prd.getAsString("PRD_SEQ"));
		l.put("PRD_NM", nm);
		if(prd.isEqual("WHAT", "PST")) pstLog(r.st, r.meSeq(), pnt+pnt*Math.max(prd.getAsInt("ADD_PER"), 0)/100, "BUY", nm+" 구매");
		else if(prd.isEqual("WHAT", "STR_PNT")) strLog(r.st, r.meSeq(), pnt, "BUY", nm+" 구매");
		else {
			long til=Math.max(System.currentTimeMillis(), ChatTalkCalls.num(r.me, "PAY_TIL"))+pnt*86400000L;
			r.me.put("PAY_TIL", String.valueOf(til));
			r.me.put("PAY_TIL_ST", new SimpleDateFormat("yyyy.MM.dd").format(new Date(til)));
			r.me.put("PAY_YN", "Y");
		}
		keep(r.st, r.me);
		return pntReply(r, Store.result(1));
	}

	// ---- cash-out of received hearts ----

	private static SkyDataMap outInfo(Store st) {
		SkyDataMap info=new SkyDataMap();
		info.put("MIN_AMT", String.valueOf(outMin(st)));
		info.put("CASH_PER", String.valueOf(cashPer(st)));
		SkyDataMap m=st.data.getAsSkyMap("pointset");
		String cnt=m!=null && m.checkSt("PST_OUT_CNT")?m.getAsString("PST_OUT_CNT")
			:"선물 받은 하트는 "+outMin(st)+"개부터 현금으로 인출할 수 있습니다.\n1 하트는 "+cashPer(st)+"원으로 계산되며, 신청을 확인한 뒤 입력한 계좌로 입금해 드립니다.";
		info.put("CNT", cnt);
		return info;
	}

	/** getPstOutInfo: the cash-out rules and my wallet. */
	static SkyDataMap getPstOutInfo(ManiaServer.Req r) {
		SkyDataMap re=pntReply(r, Store.result(1));
		if(re.getAsInt("ResultCode")==1) re.put("info", outInfo(r.st));
		return re;
	}

	/** reqPstOut (TOKEN/DATA): I ask to cash out AMT received hearts (at least MIN_AMT) to the account sent. */
	static SkyDataMap reqPstOut(ManiaServer.Req r) {
		if(r.me==null) return ChatTalkCalls.noUser();
		int amt=r.p.getAsInt("AMT");
		if(!r.p.checkSt("BNK_NM") || !r.p.checkSt("ACC_NO") || !r.p.checkSt("ACC_NM")) return Store.error(-1, "입금받을 계좌를 입력해 주세요.");
		if(amt<outMin(r.st)) return Store.error(-1, "하트는 "+outMin(r.st)+"개부터 인출할 수 있습니다.");
		settle(r.st, r.me);
		if(r.me.getAsInt("SAV_PST")<amt) return Store.error(-1, "인출할 하트가 부족합니다.");
		SkyDataMap o=new SkyDataMap();
		o.put("PST_OUT_SEQ", String.valueOf(r.st.next("PST_OUT_SEQ")));
		o.put("USR_SEQ", r.meSeq());
		o.put("AMT", String.valueOf(amt));
		o.put("CASH", String.valueOf((long)amt*cashPer(r.st)));
		for(String k : new String[] {"BNK_NM", "ACC_NO", "ACC_NM"}) o.put(k, r.s(k));
		o.put("FLG", "ASK");
		Store.stamp(o);
		r.st.table("pstouts").add(o);
		pstLog(r.st, r.meSeq(), -amt, "SAV", "하트 인출 신청");
		keep(r.st, r.me);
		return pntReply(r, Store.result(1));
	}

	/** getPstOutList: my cash-out requests, newest first. */
	static SkyDataMap getPstOutList(ManiaServer.Req r) {
		if(r.me==null) return ChatTalkCalls.noUser();
		SkyDataList list=new SkyDataList();
		for(SkyDataMap o : Store.pageDesc(r.st.all("pstouts", "USR_SEQ", r.meSeq()), "PST_OUT_SEQ", r.p, ROW_NUM)) {
			SkyDataMap row=new SkyDataMap();
			for(String k : new String[] {"PST_OUT_SEQ", "AMT", "CASH"}) row.put(k, o.get(k));
			String flg=o.getAsString("FLG");
			row.put("FLG_ST", "DON".equals(flg)?"입금 완료":("CAN".equals(flg)?"신청 취소":"신청 접수"));
			row.put("ASK_DTM_ST", o.getAsString("REG_DTM_DAY")+" "+o.getAsString("REG_DTM_TIME"));
			list.add(row);
		}
		SkyDataMap re=Store.result(1);
		re.put("list", list);
		re.put("ROW_NUM", String.valueOf(ROW_NUM));
		return re;
	}

	// ---- phone chat ----

	/** maniam/getPhoneChatList: the phone-chat services of the data file, NUM as a tel: URI. */
	static SkyDataMap getPhoneChatList(ManiaServer.Req r) {
		SkyDataList list=new SkyDataList();
		for(SkyDataMap p : r.st.table("phonechats")) {
			if(p.isEqual("DEL_YN", "Y")) continue;
			SkyDataMap o=new SkyDataMap();
			for(String k : new String[] {"PHO_LST_SEQ", "TIT", "NICK"}) o.put(k, p.get(k));
			String num=p.checkSt("NUM")?p.getAsString("NUM"):"";
			o.put("NUM", num.startsWith("tel:")?num:"tel:"+num);
			list.add(o);
		}
		SkyDataMap re=Store.result(1);
		re.put("list", list);
		return re;
	}
}
