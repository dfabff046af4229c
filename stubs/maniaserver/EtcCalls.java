package maniaserver;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Calls of the replacement server (see ManiaServer), registered by BoardCalls: the one-line wall, ranking,
 * schedule, daily stamps, alarm settings, suggested apps, exit ads and contacts.
 * Tables: onls {ONL_SEQ, MNA_CD, USR_SEQ, CNT, EMO_CD, FIL_SEQ}, scds {SCD_SEQ, USR_SEQ, YER, MON, DAY, SCD_KND_CD, TIT, CNT,
 * STR_DTM_ST, END_DTM_ST, CNF_YN}, stamps {USR_SEQ, YER, MON, DAY}, ranks (from the data file: STR_RNK_SEQ, STR_KND, STR_NM,
 * IMG_SEQ, DAY_/WEK_/MON_/YER_IMG_SEQ, LNK_URL), strgives (the hearts given to a star, written by cas/doStrPnt:
 * STR_RNK_SEQ, USR_SEQ, AMT, REG_DTM), apps (from the data file: APP_SEQ, APP_NM, APP_CNT, AND_ID, WEB_URL, END_YN = in the
 * exit dialog), applogs, contacts (from the data file's tables.contacts: PHO_NO, NM, USR_SEQ = whose contact, empty = everyone's)
 * and consms {USR_SEQ, PHO_NO}. The alarm settings are kept on the user row (ALM_FRD_BRD, ALM_SAT, ALM_NOT, ALM_APP, TLK_REV),
 * like the NMC profile (ON_YN, ON_MIN) that nmcset shows.
 * Images: one-line images "tlk" (TlkImgUrl; TlkThumbImgUrl falls back on it) by FIL_SEQ, ranking images "file" (FileUrl) by IMG_SEQ.
 */
class EtcCalls {
	static final int ONL_ROW_NUM=30;

	static void register(Map<String, ManiaServer.Call> calls) {
		calls.put("maniam/getOnelineList", EtcCalls::getOnelineList);
		calls.put("maniam/sendOneline", EtcCalls::sendOneline);
		calls.put("maniam/sendOnelineFile", EtcCalls::sendOneline);
		calls.put("maniam/deleteOneLine", EtcCalls::deleteOneLine);
		calls.put("maniam/getScdListOfMonth", EtcCalls::getScdListOfMonth);
		calls.put("maniam/getScdListOfDay", EtcCalls::getScdListOfDay);
		calls.put("maniam/saveSchedule", EtcCalls::saveSchedule);
		calls.put("maniam/deleteScd", EtcCalls::deleteScd);
		calls.put("maniam/getStampOfMonth", EtcCalls::getStampOfMonth);
		calls.put("maniam/stampToday", EtcCalls::stampToday);
		calls.put("maniam/getRankList", EtcCalls::getRankList);
		calls.put("maniam/getRankOneList", EtcCalls::getRankOneList);
		calls.put("maniam/setStrRankImg", EtcCalls::setStrRankImg);
		calls.put("maniam/getMyAlmSet", EtcCalls::getMyAlmSet);
		calls.put("maniam/setMyAlmSet", EtcCalls::setMyAlmSet);
		calls.put("maniam/getAppList", EtcCalls::getAppList);
		calls.put("maniam/getEndAppList", EtcCalls::getEndAppList);
		calls.put("maniam/sendAppLog", EtcCalls::sendAppLog);
		calls.put("maniam/getUserForSuggest", EtcCalls::getUserForSuggest);
		calls.put("maniam/sentContactSms", EtcCalls::sentContactSms);
	}

	private static SkyDataMap noUser() { return Store.error(-1, "회원 정보가 없습니다. 앱을 다시 시작해 주세요."); }
	private static SkyDataMap withUser(Store st, SkyDataMap o) {
		SkyDataMap u=st.find("users", "USR_SEQ", o.getAsString("USR_SEQ"));
		if(u!=null) {
			o.put("NICK", u.getAsString("NICK"));
			o.put("SEX", u.getAsString("SEX"));
		}
		return o;
	}

	// ---- one-line wall ----

	/** getOnelineList: ascending; MAX_SEQ = the newer rows, MIN_SEQ = the page before, neither = the last page. */
	static SkyDataMap getOnelineList(ManiaServer.Req r) {
		SkyDataMap re=Store.result(1);
		re.put("list", onlPage(r.st, r.p));
		re.put("ROW_NUM", String.valueOf(ONL_ROW_NUM));
		return re;
	}
	private static SkyDataList onlPage(Store st, SkyDataMap p) {
		SkyDataList page=Store.pageAsc(st.table("onls"), "ONL_SEQ", p, ONL_ROW_NUM);
		for(SkyDataMap o : page) withUser(st, o);
		return page;
	}

	/** sendOneline / sendOnelineFile ★: my line (text, emoticon or image); the reply is the last page. */
	static SkyDataMap sendOneline(ManiaServer.Req r) {
		if(r.me==null) return noUser();
		if(r.me.isEqual("BAD_YN", "Y")) return Store.error(-15, "이용이 제한된 회원입니다.");
		boolean img=r.file!=null && r.file.length>0;
		if(!r.p.checkSt("CNT") && !r.p.checkSt("EMO_CD") && !img) return Store.error(-1, "내용을 입력해 주세요.");
		SkyDataMap o=new SkyDataMap();
		o.put("ONL_SEQ", String.valueOf(r.st.next("ONL_SEQ")));
		o.put("MNA_CD", r.s("MNA_CD"));
		o.put("USR_SEQ", r.meSeq());
		o.put("CNT", r.s("CNT"));
		if(r.p.checkSt("EMO_CD")) o.put("EMO_CD", r.s("EMO_CD"));
		if(img) {
			String fil=String.valueOf(r.st.next("FIL_SEQ"));
			r.st.image("tlk", fil, r.file);
			o.put("FIL_SEQ", fil);
		}
		Store.stamp(o);
		r.st.table("onls").add(o);
		SkyDataMap re=Store.result(1);
		re.put("list", onlPage(r.st, new SkyDataMap()));
		re.put("ROW_NUM", String.valueOf(ONL_ROW_NUM));
		return re;
	}

	/** deleteOneLine: my own line. */
	static SkyDataMap deleteOneLine(ManiaServer.Req r) {
		SkyDataMap o=r.st.find("onls", "ONL_SEQ", r.s("ONL_SEQ"));
		if(o==null) return Store.error(-1, "없는 글입니다.");
		if(!o.isEqual("USR_SEQ", r.meSeq())) return Store.error(-1, "권한이 없습니다.");
		r.st.table("onls").remove(o);
		return Store.result(1);
	}

	// ---- schedule ----

	private static SkyDataList scds(Store st, SkyDataMap p, boolean oneDay) {
		SkyDataList list=new SkyDataList();
		for(SkyDataMap s : st.table("scds")) {
			if(s.getAsInt("YER")!=p.getAsInt("YER") || s.getAsInt("MON")!=p.getAsInt("MON")) continue;
			if(oneDay && s.getAsInt("DAY")!=p.getAsInt("DAY")) continue;
			list.add(s);
		}
		Collections.sort(list, (a, b) -> a.getAsInt("DAY")!=b.getAsInt("DAY")?a.getAsInt("DAY")-b.getAsInt("DAY")
			:a.getAsString("STR_DTM_ST").compareTo(b.getAsString("STR_DTM_ST")));
		return list;
	}

	/** getScdListOfMonth: the month's entries sorted by DAY. */
	static SkyDataMap getScdListOfMonth(ManiaServer.Req r) {
		SkyDataList list=new SkyDataList();
		for(SkyDataMap s : scds(r.st, r.p, false)) {
			SkyDataMap o=new SkyDataMap();
			for(String k : new String[] {"SCD_SEQ", "YER", "MON", "DAY", "SCD_KND_CD", "TIT"}) o.put(k, s.getAsString(k));
			list.add(o);
		}
		SkyDataMap re=Store.result(1);
		re.put("list", list);
		return re;
	}

	/** getScdListOfDay: the day's entries with their writer. */
	static SkyDataMap getScdListOfDay(ManiaServer.Req r) {
		SkyDataList list=new SkyDataList();
		for(SkyDataMap s : scds(r.st, r.p, true)) list.add(withUser(r.st, Store.out(s)));
		SkyDataMap re=Store.result(1);
		re.put("list", list);
		return re;
	}

	/** saveSchedule: a new entry, or an edit of my entry not yet confirmed by the admin. */
	static SkyDataMap saveSchedule(ManiaServer.Req r) {
		if(r.me==null) return noUser();
		if(!r.p.checkSt("TIT") || r.p.getAsInt("YER")<1 || r.p.getAsInt("MON")<1 || r.p.getAsInt("DAY")<1)
			return Store.error(-1, "입력값을 확인해 주세요.");
		SkyDataMap s;
		if(r.p.checkSt("SCD_SEQ")) {
			s=r.st.find("scds", "SCD_SEQ", r.s("SCD_SEQ"));
			if(s==null) return Store.error(-1, "없는 일정입니다.");
			if(!s.isEqual("USR_SEQ", r.meSeq()) || s.isEqual("CNF_YN", "Y")) return Store.error(-1, "권한이 없습니다.");
		} else {
			s=new SkyDataMap();
			s.put("SCD_SEQ", String.valueOf(r.st.next("SCD_SEQ")));
			s.put("MNA_CD", r.s("MNA_CD"));
			s.put("USR_SEQ", r.meSeq());
			s.put("CNF_YN", "N");
			Store.stamp(s);
			r.st.table("scds").add(s);
		}
		s.put("YER", String.valueOf(r.p.getAsInt("YER")));
		s.put("MON", String.valueOf(r.p.getAsInt("MON")));
		s.put("DAY", String.valueOf(r.p.getAsInt("DAY")));
		s.put("SCD_KND_CD", r.p.checkSt("SCD_KND_CD")?r.s("SCD_KND_CD"):"TV");
		s.put("TIT", r.s("TIT"));
		s.put("CNT", r.s("CNT"));
		s.put("STR_DTM_ST", hourMin(r.s("STR_DTM_ST")));
		s.put("END_DTM_ST", hourMin(r.s("END_DTM_ST")));
		return Store.result(1);
	}
	/** "YYYY.MM.DD HH:mm" → "HH:mm". */
	private static String hourMin(String st) {
		String t=st.trim();
		return t.indexOf(' ')<0?t:t.substring(t.lastIndexOf(' ')+1);
	}

	/** deleteScd: my entry not yet confirmed. */
	static SkyDataMap deleteScd(ManiaServer.Req r) {
		SkyDataMap s=r.st.find("scds", "SCD_SEQ", r.s("SCD_SEQ"));
		if(s==null) return Store.error(-1, "없는 일정입니다.");
		if(!s.isEqual("USR_SEQ", r.meSeq()) || s.isEqual("CNF_YN", "Y")) return Store.error(-1, "권한이 없습니다.");
		r.st.table("scds").remove(s);
		return Store.result(1);
	}

	// ---- daily stamp ----

	private static SkyDataList stampDays(Store st, String usrSeq, int yer, int mon) {
		SkyDataList list=new SkyDataList();
		for(SkyDataMap s : st.all("stamps", "USR_SEQ", usrSeq))
			if(s.getAsInt("YER")==yer && s.getAsInt("MON")==mon) list.add(new SkyDataMap("DAY", s.getAsString("DAY")));
		Collections.sort(list, (a, b) -> a.getAsInt("DAY")-b.getAsInt("DAY"));
		return list;
	}

	/** getStampOfMonth: the days of the month I stamped. */
	static SkyDataMap getStampOfMonth(ManiaServer.Req r) {
		SkyDataMap re=Store.result(1);
		re.put("list", stampDays(r.st, r.meSeq(), r.p.getAsInt("YER"), r.p.getAsInt("MON")));
		return re;
	}

	/** stampToday: today's stamp (once a day); the reply is the month shown. */
	static SkyDataMap stampToday(ManiaServer.Req r) {
		if(r.me==null) return noUser();
		Calendar c=Calendar.getInstance();
		int yer=c.get(Calendar.YEAR), mon=c.get(Calendar.MONTH)+1, day=c.get(Calendar.DAY_OF_MONTH);
		for(SkyDataMap s : r.st.all("stamps", "USR_SEQ", r.meSeq()))
			if(s.getAsInt("YER")==yer && s.getAsInt("MON")==mon && s.getAsInt("DAY")==day) return Store.error(-1, "오늘은 이미 출석했습니다.");
		SkyDataMap s=new SkyDataMap();
		s.put("USR_SEQ", r.meSeq());
		s.put("MNA_CD", r.s("MNA_CD"));
		s.put("YER", String.valueOf(yer));
		s.put("MON", String.valueOf(mon));
		s.put("DAY", String.valueOf(day));
		Store.stamp(s);
		r.st.table("stamps").add(s);
		SkyDataMap re=Store.result(1);
		re.put("list", stampDays(r.st, r.meSeq(), r.p.getAsInt("YER")>0?r.p.getAsInt("YER"):yer, r.p.getAsInt("MON")>0?r.p.getAsInt("MON"):mon));
		return re;
	}

	// ---- ranking ----

	/** The start (ms) of the current DAY / WEEK (from Monday) / MONTH / YEAR. */
	static long periodStart(String what) {
		Calendar c=Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		if("WEEK".equals(what)) c.add(Calendar.DATE, -((c.get(Calendar.DAY_OF_WEEK)+5)%7));
		else if("MONTH".equals(what)) c.set(Calendar.DAY_OF_MONTH, 1);
		else if("YEAR".equals(what)) c.set(Calendar.DAY_OF_YEAR, 1);
		return c.getTimeInMillis();
	}

	/** The image key of a period (WHAT). */
	private static String imgKey(String what) {
		if("WEEK".equals(what)) return "WEK_IMG_SEQ";
		if("MONTH".equals(what)) return "MON_IMG_SEQ";
		if("YEAR".equals(what)) return "YER_IMG_SEQ";
		return "DAY_IMG_SEQ";
	}

	/** The hearts given to a star in the period, by giver (most first): {USR_SEQ, STR_PNT, GIV_NUM, REG_DTM of the last}. */
	private static List<SkyDataMap> givers(Store st, String strRnkSeq, long from) {
		Map<String, SkyDataMap> by=new LinkedHashMap<String, SkyDataMap>();
		for(SkyDataMap g : st.all("strgives", "STR_RNK_SEQ", strRnkSeq)) {
			long t=g.checkSt("REG_DTM")?Long.parseLong(g.getAsString("REG_DTM")):0;
			if(t<from) continue;
			SkyDataMap one=by.get(g.getAsString("USR_SEQ"));
			if(one==null) {
				one=new SkyDataMap("USR_SEQ", g.getAsString("USR_SEQ"));
				one.put("STR_PNT", "0");
				one.put("GIV_NUM", "0");
				one.put("REG_DTM", "0");
				by.put(g.getAsString("USR_SEQ"), one);
			}
			one.put("STR_PNT", String.valueOf(one.getAsInt("STR_PNT")+Math.max(0, g.getAsInt("AMT"))));
			one.put("GIV_NUM", String.valueOf(one.getAsInt("GIV_NUM")+1));
			if(t>Long.parseLong(one.getAsString("REG_DTM"))) one.put("REG_DTM", String.valueOf(t));
		}
		List<SkyDataMap> list=new ArrayList<SkyDataMap>(by.values());
		Collections.sort(list, (a, b) -> b.getAsInt("STR_PNT")-a.getAsInt("STR_PNT"));
		return list;
	}

	private static int periodPnt(List<SkyDataMap> givers) {
		int sum=0;
		for(SkyDataMap g : givers) sum+=g.getAsInt("STR_PNT");
		return sum;
	}

	/** The stars of a kind (all kinds when none), each with its STR_PNT of the period and its givers (usrlist, most first; the row shows 3). */
	private static SkyDataList rankRows(Store st, String strKnd, String what) {
		long from=periodStart(what);
		SkyDataList list=new SkyDataList();
		for(SkyDataMap rk : st.table("ranks")) {
			if(rk.isEqual("DEL_YN", "Y")) continue;
			if(strKnd!=null && strKnd.length()>0 && !rk.isEqual("STR_KND", strKnd)) continue;
			List<SkyDataMap> givers=givers(st, rk.getAsString("STR_RNK_SEQ"), from);
			SkyDataMap o=new SkyDataMap(rk);
			o.put("STR_PNT", String.valueOf(periodPnt(givers)));
			SkyDataList usrs=new SkyDataList();
			for(SkyDataMap g : givers) usrs.add(withUser(st, new SkyDataMap("USR_SEQ", g.getAsString("USR_SEQ"))));
			o.put("usrlist", usrs);
			list.add(o);
		}
		Collections.sort(list, (a, b) -> a.getAsInt("STR_PNT")!=b.getAsInt("STR_PNT")?b.getAsInt("STR_PNT")-a.getAsInt("STR_PNT")
			:a.getAsInt("STR_RNK_SEQ")-b.getAsInt("STR_RNK_SEQ"));
		return list;
	}

	/** getRankList: the stars by the hearts they got in the period (WHAT). */
	static SkyDataMap getRankList(ManiaServer.Req r) {
		SkyDataMap re=Store.result(1);
		re.put("list", rankRows(r.st, r.s("STR_KND"), r.s("WHAT")));
		return re;
	}

	/** getRankOneList: the givers of a star in the period, the star and the period's top star total. */
	static SkyDataMap getRankOneList(ManiaServer.Req r) {
		SkyDataMap rk=r.st.find("ranks", "STR_RNK_SEQ", r.s("STR_RNK_SEQ"));
		if(rk==null) return Store.error(-1, "없는 랭킹입니다.");
		String what=r.s("WHAT");
		SkyDataList list=new SkyDataList();
		for(SkyDataMap g : givers(r.st, rk.getAsString("STR_RNK_SEQ"), periodStart(what))) {
			SkyDataMap o=withUser(r.st, new SkyDataMap(g));
			o.put("STR_RNK_SEQ", rk.getAsString("STR_RNK_SEQ"));
			o.put("LST_REG_DTM_ST", Store.out(g).getAsString("REG_DTM_ST"));
			list.add(o);
		}
		SkyDataList all=rankRows(r.st, rk.getAsString("STR_KND"), what);
		SkyDataMap rank=null;
		for(SkyDataMap o : all) if(o.isEqual("STR_RNK_SEQ", rk.getAsString("STR_RNK_SEQ"))) rank=o;
		SkyDataMap re=Store.result(1);
		re.put("list", list);
		re.put("rank", rank);
		re.put("maxrnk", new SkyDataMap("STR_PNT", all.size()>0?all.get(0).getAsString("STR_PNT"):"0"));
		return re;
	}

	/** setStrRankImg ★: the period's top giver of a star sets its picture of that period. */
	static SkyDataMap setStrRankImg(ManiaServer.Req r) {
		if(r.me==null) return noUser();
		SkyDataMap rk=r.st.find("ranks", "STR_RNK_SEQ", r.s("STR_RNK_SEQ"));
		if(rk==null) return Store.error(-1, "없는 랭킹입니다.");
		List<SkyDataMap> givers=givers(r.st, rk.getAsString("STR_RNK_SEQ"), periodStart(r.s("WHAT")));
		if(givers.size()==0 || !givers.get(0).isEqual("USR_SEQ", r.meSeq())) return Store.error(-1, "기여 1위만 이미지를 바꿀 수 있습니다.");
		if(r.file==null || r.file.length==0) return Store.error(-1, "이미지가 없습니다.");
		int seq;
		do { seq=r.st.next("IMG_SEQ"); } while(imgSeqUsed(r.st, String.valueOf(seq)));
		r.st.image("file", String.valueOf(seq), r.file);
		rk.put(imgKey(r.s("WHAT")), String.valueOf(seq));
		return Store.result(1);
	}
	private static boolean imgSeqUsed(Store st, String seq) {
		for(SkyDataMap rk : st.table("ranks"))
			for(String k : new String[] {"IMG_SEQ", "DAY_IMG_SEQ", "WEK_IMG_SEQ", "MON_IMG_SEQ", "YER_IMG_SEQ"}) if(rk.isEqual(k, seq)) return true;
		return false;
	}

	// ---- alarm settings ----

	private static final String[] ALM_KEYS={"ALM_FRD_BRD", "ALM_SAT", "ALM_NOT", "ALM_APP"};

	private static SkyDataMap almReply(SkyDataMap me) {
		SkyDataMap alm=new SkyDataMap();
		for(String k : ALM_KEYS) alm.put(k, me.isEqual(k, "N")?"N":"Y");
		alm.put("TLK_REV", me.checkSt("TLK_REV")?me.getAsString("TLK_REV"):"ALL");
		SkyDataMap re=Store.result(1);
		re.put("almset", alm);
		SkyDataMap ns=new SkyDataMap();
		ns.put("ON_YN", me.isEqual("ON_YN", "Y")?"Y":"N");
		ns.put("ON_MIN", me.checkSt("ON_MIN")?me.getAsString("ON_MIN"):"");
		re.put("nmcset", ns);
		return re;
	}

	/** getMyAlmSet: my push subscriptions and whom I take talk from. */
	static SkyDataMap getMyAlmSet(ManiaServer.Req r) {
		if(r.me==null) return noUser();
		return almReply(r.me);
	}

	/** setMyAlmSet: stores the sent settings (the app sends them all, one changed). */
	static SkyDataMap setMyAlmSet(ManiaServer.Req r) {
		if(r.me==null) return noUser();
		for(String k : ALM_KEYS) if(r.s(k).equals("Y") || r.s(k).equals("N")) r.me.put(k, r.s(k));
		String rev=r.s("TLK_REV");
		if(rev.equals("MINE") || rev.equals("FRD") || rev.equals("ALL")) r.me.put("TLK_REV", rev);
		return almReply(r.me);
	}

	// ---- apps, exit ads, contacts ----

	private static SkyDataList apps(Store st, String pkg, boolean endOnly) {
		SkyDataList list=new SkyDataList();
		for(SkyDataMap a : st.table("apps")) {
			if(a.isEqual("DEL_YN", "Y") || (pkg.length()>0 && a.isEqual("AND_ID", pkg))) continue;
			if(endOnly && !a.isEqual("END_YN", "Y")) continue;
			list.add(new SkyDataMap(a));
		}
		return list;
	}

	/** getAppList: the suggested apps but this one. */
	static SkyDataMap getAppList(ManiaServer.Req r) {
		SkyDataMap re=Store.result(1);
		re.put("list", apps(r.st, r.s("PKG"), false));
		return re;
	}

	/** getEndAppList: the apps shown by the exit dialog (END_YN=Y) but this one. */
	static SkyDataMap getEndAppList(ManiaServer.Req r) {
		SkyDataMap re=Store.result(1);
		re.put("list", apps(r.st, r.s("PKG"), true));
		return re;
	}

	/** sendAppLog: a suggested app launched (EXE=Y) or sent to its store page (GO=Y). */
	static SkyDataMap sendAppLog(ManiaServer.Req r) {
		SkyDataMap log=new SkyDataMap();
		log.put("APP_SEQ", r.s("APP_SEQ"));
		log.put("USR_SEQ", r.meSeq());
		log.put("EXE", r.s("EXE").equals("Y")?"Y":"N");
		log.put("GO", r.s("GO").equals("Y")?"Y":"N");
		Store.stamp(log);
		r.st.table("applogs").add(log);
		return Store.result(1);
	}

	/** My contacts to invite (the data file's tables.contacts), with SND_YN = an invitation SMS was sent. */
	private static SkyDataList contacts(Store st, String meSeq) {
		SkyDataList tbl=st.table("contacts");
		if(tbl.size()==0) {
			SkyDataMap first=st.data.getAsSkyMap("tables");
			SkyDataList rows=first==null?null:first.getAsSkyList("contacts");
			if(rows!=null) for(SkyDataMap c : rows) tbl.add(new SkyDataMap(c));
		}
		SkyDataList list=new SkyDataList();
		for(SkyDataMap c : tbl) {
			if(c.checkSt("USR_SEQ") && !c.isEqual("USR_SEQ", meSeq)) continue;
			list.add(contactRow(st, c, meSeq));
		}
		return list;
	}
	private static SkyDataMap contactRow(Store st, SkyDataMap c, String meSeq) {
		SkyDataMap o=new SkyDataMap(c);
		o.remove("USR_SEQ");
		SkyDataMap sms=st.find("consms", "USR_SEQ", meSeq, "PHO_NO", c.getAsString("PHO_NO"));
		o.put("SND_YN", sms==null?"N":"Y");
		if(sms!=null) o.put("SND_DTM_ST", Store.out(sms).getAsString("REG_DTM_ST"));
		return o;
	}

	/** getUserForSuggest: my contacts to invite. */
	static SkyDataMap getUserForSuggest(ManiaServer.Req r) {
		if(r.me==null) return noUser();
		SkyDataMap re=Store.result(1);
		re.put("conlist", contacts(r.st, r.meSeq()));
		return re;
	}

	/** sentContactSms: an invitation SMS was sent to this contact. */
	static SkyDataMap sentContactSms(ManiaServer.Req r) {
		if(r.me==null) return noUser();
		if(!r.p.checkSt("PHO_NO")) return Store.error(-1, "전화번호가 없습니다.");
		contacts(r.st, r.meSeq());
		SkyDataMap src=null;
		for(SkyDataMap one : r.st.table("contacts"))
			if(one.isEqual("PHO_NO", r.s("PHO_NO")) && (!one.checkSt("USR_SEQ") || one.isEqual("USR_SEQ", r.meSeq()))) src=one;
		if(src==null) return Store.error(-1, "없는 연락처입니다.");
		if(r.st.find("consms", "USR_SEQ", r.meSeq(), "PHO_NO", r.s("PHO_NO"))==null) {
			SkyDataMap sms=new SkyDataMap();
			sms.put("USR_SEQ", r.meSeq());
			sms.put("PHO_NO", r.s("PHO_NO"));
			Store.stamp(sms);
			r.st.table("consms").add(sms);
		}
		SkyDataMap re=Store.result(1);
		re.put("contact", contactRow(r.st, src, r.meSeq()));
		return re;
	}
}
