package maniaserver;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Calls of the replacement server (see ManiaServer): boards, comments, votes, likes, media, reports and QA
 * and the search words (selectTknList). The one-line wall, schedule, stamps, ranking,
 * alarm settings, apps and contacts are in EtcCalls; what the admin does (notices, answers, new apps) in BoardAdmin.
 * Tables: boards {BRD_SEQ, MNA_CD, BRD_KND_CD, USR_SEQ, CNT, TIT, HOM_URL, geo keys, CHT_SEQ, RED_NUM, SUV_*, ANS, REG_DTM},
 * mdas {MDA_SEQ, BRD_SEQ, MDA_KND_CD, MOV_ID, MOV_KND_CD, MDA_TIT, FIL_NM, CHT_SEQ}, sats {SAT_SEQ, BRD_SEQ, BRD_KND_CD,
 * USR_SEQ, CNT, EMO_CD, TAR_SEQ}, faces {BRD_SEQ, USR_SEQ, FAC_CD}, suvexms {SUV_EXM_SEQ, BRD_SEQ, EXM_CNT},
 * suvvotes {SUV_EXM_SEQ, BRD_SEQ, USR_SEQ}, cops {COP_SEQ, COP_KND, MAN_SEQ, SUB_SEQ, TAR_SEQ, CNT, USR_SEQ}, tkns {TKN, NUM}.
 * Board images are kept as "brd" (BrdImgUrl; BrdThumbImgUrl "brdThumb" falls back on it) by MDA_SEQ.
 */
class BoardCalls {
	static final int ROW_NUM=20;
	static final int MDA_ROW_NUM=30;
	static final int TKN_NUM=10;
	static final String NOTICE_KND="NOTI";

	static void register(Map<String, ManiaServer.Call> calls) {
		calls.put("maniam/getBoardListNew", BoardCalls::getBoardList);
		calls.put("maniam/getBoardList", BoardCalls::getBoardList);
		calls.put("maniam/getBoardForReplace", BoardCalls::getBoardForReplace);
		calls.put("maniam/getOneBoard", BoardCalls::getOneBoard);
		calls.put("maniam/addBoardRedNum", BoardCalls::addBoardRedNum);
		calls.put("maniam/saveBrdCnt", BoardCalls::saveBrdCnt);
		calls.put("maniam/boardFileup", BoardCalls::boardFileup);
		calls.put("maniam/delBrd", BoardCalls::delBrd);
		calls.put("maniam/addSat", BoardCalls::addSat);
		calls.put("maniam/delSat", BoardCalls::delSat);
		calls.put("maniam/addFace", BoardCalls::addFace);
		calls.put("maniam/addSuv", BoardCalls::addSuv);
		calls.put("maniam/endSuv", BoardCalls::endSuv);
		calls.put("maniam/cop", BoardCalls::cop);
		calls.put("maniam/getBoardImgList", BoardCalls::getBoardImgList);
		calls.put("maniam/getMySatList", BoardCalls::getMySatList);
		calls.put("maniam/getMdaList", BoardCalls::getMdaList);
		calls.put("maniam/saveQa_cnt", BoardCalls::saveQaCnt);
		calls.put("maniam/selectTknList", BoardCalls::selectTknList);
		EtcCalls.register(calls);
	}

	// ---- lists ----

	/** getBoardListNew and getBoardList: the boards of the asked kinds and scope, newest first, paged by START_SEQ. */
	static SkyDataMap getBoardList(ManiaServer.Req r) {
		Set<String> knds=kinds(r.p);
		String scr=r.s("SCR");
		String token=r.s("TOKEN").trim();
		if(token.length()>0 && !r.p.checkSt("START_SEQ")) countToken(r.st, token);
		SkyDataList sel=new SkyDataList();
		for(SkyDataMap b : r.st.table("boards")) {
			if(knds!=null && !knds.contains(b.getAsString("BRD_KND_CD"))) continue;
			if(knds==null && b.isEqual("BRD_KND_CD", "QA")) continue;
			if(r.p.checkSt("CHT_SEQ")?!b.isEqual("CHT_SEQ", r.s("CHT_SEQ")):b.getAsInt("CHT_SEQ")>0) continue;
			if(scr.equals("ONES") && !b.isEqual("USR_SEQ", r.s("TAR_SEQ"))) continue;
			if(scr.equals("MINE") && !b.isEqual("USR_SEQ", r.meSeq())) continue;
			if(scr.equals("FRD") && !r.st.follows(r.meSeq(), b.getAsString("USR_SEQ"))) continue;
			if(r.s("GEO_BRD_YN").equals("Y") && !b.isEqual("GEO_YN", "Y")) continue;
			if(token.length()>0 && !hasToken(r.st, b, token)) continue;
			sel.add(b);
		}
		SkyDataList page=Store.pageDesc(sel, "BRD_SEQ", r.p, ROW_NUM);
		for(SkyDataMap o : page) brdRow(r.st, o, r.meSeq());
		SkyDataMap re=Store.result(1);
		re.put("list", page);
		re.put("ROW_NUM", String.valueOf(ROW_NUM));
		return re;
	}

	/** BRD_KND_CD, or BRD_KND_IN as the app writes it ('A','B'); null when neither is sent. */
	private static Set<String> kinds(SkyDataMap p) {
		Set<String> set=new HashSet<String>();
		if(p.checkSt("BRD_KND_IN")) {
			for(String one : p.getAsString("BRD_KND_IN").split(",")) set.add(one.trim().replace("'", ""));
		} else if(p.checkSt("BRD_KND_CD")) set.add(p.getAsString("BRD_KND_CD"));
		else return null;
		return set;
	}

	private static boolean hasToken(Store st, SkyDataMap b, String token) {
		String t=token.toLowerCase();
		SkyDataMap u=st.find("users", "USR_SEQ", b.getAsString("USR_SEQ"));
		for(String v : new String[] {b.getAsString("CNT"), b.getAsString("TIT"), b.getAsString("USR_ID"), b.getAsString("POS_NM"),
				u==null?b.getAsString("NICK"):u.getAsString("NICK")})
			if(v!=null && v.toLowerCase().contains(t)) return true;
		return false;
	}

	private static void countToken(Store st, String token) {
		SkyDataMap tkn=st.find("tkns", "TKN", token);
		if(tkn==null) {
			tkn=new SkyDataMap();
			tkn.put("TKN", token);
			tkn.put("NUM", "0");
			st.table("tkns").add(tkn);
		}
		tkn.put("NUM", String.valueOf(tkn.getAsInt("NUM")+1));
		Store.stamp(tkn);
	}

	/** selectTknList: the searched words holding TOKEN, the most searched first. */
	static SkyDataMap selectTknList(ManiaServer.Req r) {
		String t=r.s("TOKEN").trim().toLowerCase();
		SkyDataList sel=new SkyDataList();
		for(SkyDataMap tkn : r.st.table("tkns")) if(tkn.getAsString("TKN").toLowerCase().contains(t)) sel.add(tkn);
		Collections.sort(sel, (a, b) -> b.getAsInt("NUM")-a.getAsInt("NUM"));
		SkyDataList list=new SkyDataList();
		for(int i=0; i<sel.size() && i<TKN_NUM; i++) list.add(new SkyDataMap("TKN", sel.get(i).getAsString("TKN")));
		SkyDataMap re=Store.result(1);
		re.put("tknlst", list);
		return re;
	}

	/** getBoardForReplace: one board row for the list. */
	static SkyDataMap getBoardForReplace(ManiaServer.Req r) {
		SkyDataMap b=board(r.st, r.s("BRD_SEQ"));
		if(b==null) return noBoard();
		SkyDataMap re=Store.result(1);
		re.put("brd", brdRow(r.st, Store.out(b), r.meSeq()));
		return re;
	}

	/** Fills a reply copy of a board row with its author, kind label and counts (BoardRow). */
	static SkyDataMap brdRow(Store st, SkyDataMap o, String me) {
		String seq=o.getAsString("BRD_SEQ");
		SkyDataMap u=st.find("users", "USR_SEQ", o.getAsString("USR_SEQ"));
		if(u!=null) {
			o.put("NICK", u.getAsString("NICK"));
			o.put("SEX", u.getAsString("SEX"));
		}
		SkyDataMap knd=brdKnd(st, o.getAsString("BRD_KND_CD"));
		if(knd!=null) o.put("BRD_KND_ST", knd.getAsString("BRD_KND_ST"));
		int img=0, mov=0, lnk=0;
		for(SkyDataMap m : mdas(st, seq)) {
			if(m.isEqual("MDA_KND_CD", "IMG")) { if(img++==0) o.put("MDA_IMG_SEQ", m.getAsString("MDA_SEQ")); }
			else if(m.isEqual("MDA_KND_CD", "MOV")) { if(mov++==0) o.put("MOV_ID", m.getAsString("MOV_ID")); }
			else if(m.isEqual("MDA_KND_CD", "LNK")) lnk++;
		}
		o.put("MDA_IMG_NUM", String.valueOf(img));
		o.put("MDA_MOV_NUM", String.valueOf(mov));
		o.put("MDA_LNK_NUM", String.valueOf(lnk));
		o.put("SAT_NUM", String.valueOf(st.all("sats", "BRD_SEQ", seq).size()));
		o.put("FAC_NUM", String.valueOf(st.all("faces", "BRD_SEQ", seq).size()));
		o.put("MY_FAC", st.find("faces", "BRD_SEQ", seq, "USR_SEQ", me)==null?"N":"Y");
		if(!o.checkSt("RED_NUM")) o.put("RED_NUM", "0");
		if(o.isEqual("SUV_YN", "Y")) {
			Set<String> voters=new HashSet<String>();
			for(SkyDataMap v : st.all("suvvotes", "BRD_SEQ", seq)) voters.add(v.getAsString("USR_SEQ"));
			o.put("SUV_JON_NUM", String.valueOf(voters.size()));
		}
		return o;
	}

	/** The media of a board in their order. */
	static SkyDataList mdas(Store st, String brdSeq) {
		SkyDataList list=st.all("mdas", "BRD_SEQ", brdSeq);
		Collections.sort(list, (a, b) -> a.getAsInt("MDA_SEQ")-b.getAsInt("MDA_SEQ"));
		return list;
	}

	static SkyDataMap board(Store st, String brdSeq) {
		if(brdSeq==null || brdSeq.length()==0) return null;
		return st.find("boards", "BRD_SEQ", brdSeq);
	}

	static SkyDataMap brdKnd(Store st, String cd) {
		SkyDataList knds=st.data.getAsSkyList("brdkndlist");
		if(knds==null || cd==null) return null;
		for(SkyDataMap k : knds) if(k.isEqual("BRD_KND_CD", cd)) return k;
		return null;
	}

	private static SkyDataMap noBoard() { return Store.error(-1, "없는 게시글입니다."); }
	private static SkyDataMap noUser() { return Store.error(-1, "회원 정보가 없습니다. 앱을 다시 시작해 주세요."); }
	private static SkyDataMap noRight() { return Store.error(-1, "권한이 없습니다."); }

	// ---- one board ----

	/** getOneBoard: the board with its comments, media, author, vote and chat rights (RED_YN=Y counts a read). */
	static SkyDataMap getOneBoard(ManiaServer.Req r) {
		SkyDataMap b=board(r.st, r.s("BRD_SEQ"));
		if(b==null) return noBoard();
		if(r.s("RED_YN").equals("Y")) b.put("RED_NUM", String.valueOf(Math.max(0, b.getAsInt("RED_NUM"))+1));
		return onePayload(r.st, b, r.me, 1);
	}

	/** The getOneBoard reply: brd, sats, mdas, tar, exmlst + suvsts (a vote), chat (a chat board). */
	static SkyDataMap onePayload(Store st, SkyDataMap b, SkyDataMap me, int code) {
		String meSeq=me==null?"":me.getAsString("USR_SEQ");
		String seq=b.getAsString("BRD_SEQ");
		SkyDataMap re=Store.result(code);
		re.put("brd", brdRow(st, Store.out(b), meSeq));

		SkyDataList sats=st.all("sats", "BRD_SEQ", seq);
		Collections.sort(sats, (x, y) -> x.getAsInt("SAT_SEQ")-y.getAsInt("SAT_SEQ"));
		SkyDataList satRows=new SkyDataList();
		for(SkyDataMap s : sats) satRows.add(satRow(st, s));
		re.put("sats", satRows);

		re.put("mdas", Store.out(mdas(st, seq)));

		SkyDataMap author=st.user(b.getAsString("USR_SEQ"));
		if(author!=null) re.put("tar", st.tar(me, author));

		if(b.isEqual("SUV_YN", "Y")) {
			SkyDataList exms=st.all("suvexms", "BRD_SEQ", seq);
			Collections.sort(exms, (x, y) -> x.getAsInt("SUV_EXM_SEQ")-y.getAsInt("SUV_EXM_SEQ"));
			SkyDataList exmRows=new SkyDataList();
			for(SkyDataMap e : exms) {
				SkyDataMap o=new SkyDataMap(e);
				o.put("EXM_NUM", String.valueOf(st.all("suvvotes", "SUV_EXM_SEQ", e.getAsString("SUV_EXM_SEQ")).size()));
				exmRows.add(o);
			}
			re.put("exmlst", exmRows);
			int meNum=0;
			for(SkyDataMap v : st.all("suvvotes", "BRD_SEQ", seq)) if(v.isEqual("USR_SEQ", meSeq)) meNum++;
			SkyDataMap sts=new SkyDataMap();
			sts.put("ME_TAR_YN", canVote(b, me)?"Y":"N");
			sts.put("SUV_DUP_YN", b.isEqual("SUV_DUP_YN", "Y")?"Y":"N");
			sts.put("ME_NUM", String.valueOf(meNum));
			re.put("suvsts", sts);
		}

		if(b.getAsInt("CHT_SEQ")>0) {
			SkyDataMap chat=chatRight(st, b.getAsString("CHT_SEQ"), meSeq);
			if(chat!=null) re.put("chat", chat);
		}
		return re;
	}

	/** A comment row (SatRow) for a reply. */
	static SkyDataMap satRow(Store st, SkyDataMap s) {
		SkyDataMap o=Store.out(s);
		SkyDataMap u=st.find("users", "USR_SEQ", s.getAsString("USR_SEQ"));
		if(u!=null) {
			o.put("NICK", u.getAsString("NICK"));
			o.put("SEX", u.getAsString("SEX"));
		}
		SkyDataMap t=s.checkSt("TAR_SEQ")?st.find("users", "USR_SEQ", s.getAsString("TAR_SEQ")):null;
		if(t!=null) o.put("TAR_NICK", t.getAsString("NICK"));
		return o;
	}

	/** My rights in a chat room, as BoardView reads them (null when the room is gone). */
	static SkyDataMap chatRight(Store st, String chtSeq, String meSeq) {
		SkyDataMap cht=st.find("chats", "CHT_SEQ", chtSeq);
		if(cht==null || cht.isEqual("DEL_YN", "Y")) return null;
		SkyDataMap mem=st.find("chatmems", "CHT_SEQ", chtSeq, "USR_SEQ", meSeq);
		boolean in=mem!=null && mem.isEqual("APR_YN", "Y");
		boolean boss=cht.isEqual("USR_SEQ", meSeq) || (in && mem.isEqual("BOS_YN", "Y"));
		SkyDataMap c=new SkyDataMap();
		c.put("CHT_SEQ", chtSeq);
		c.put("TIT", cht.getAsString("TIT"));
		c.put("JON_YN", mem==null?"N":"Y");
		c.put("APR_YN", in?"Y":"N");
		c.put("BOS_YN", boss?"Y":"N");
		c.put("WRI_RIG_YN", in && !mem.isEqual("WRI_RIG_YN", "N")?"Y":"N");
		c.put("BRD_RIG_FLG", boss?"RW":(in && mem.checkSt("BRD_RIG_FLG")?mem.getAsString("BRD_RIG_FLG"):"NO"));
		return c;
	}

	private static boolean canVote(SkyDataMap b, SkyDataMap me) {
		if(me==null) return false;
		String tar=b.getAsString("SUV_TAR_CD");
		return tar==null || tar.length()==0 || tar.equals("ALL") || me.isEqual("SEX", tar);
	}

	/** addBoardRedNum: one more read. */
	static SkyDataMap addBoardRedNum(ManiaServer.Req r) {
		SkyDataMap b=board(r.st, r.s("BRD_SEQ"));
		if(b==null) return noBoard();
		b.put("RED_NUM", String.valueOf(Math.max(0, b.getAsInt("RED_NUM"))+1));
		return Store.result(1);
	}

	// ---- writing ----

	private static final String[] BRD_KEYS={"CNT", "TIT", "HOM_URL", "GEO_YN", "POS_NM", "POS_LAT", "POS_LOG", "POS_ADDR", "TEL_NO"};

	/** saveBrdCnt: a new board or an edit of mine, with its kept/new videos and links and its vote. */
	static SkyDataMap saveBrdCnt(ManiaServer.Req r) {
		if(r.me==null) return noUser();
		if(r.me.isEqual("BAD_YN", "Y")) return Store.error(-15, "이용이 제한된 회원입니다.");
		if(!r.p.checkSt("CNT")) return Store.error(-1, "내용을 입력해 주세요.");
		Store st=r.st;
		SkyDataMap b;
		boolean isNew=!r.p.checkSt("BRD_SEQ");
		if(isNew) {
			String knd=r.s("BRD_KND_CD");
			if(!canWrite(st, knd, r.s("CHT_SEQ"), r.me)) return noRight();
			b=new SkyDataMap();
			b.put("BRD_SEQ", String.valueOf(st.next("BRD_SEQ")));
			b.put("MNA_CD", r.s("MNA_CD"));
			b.put("BRD_KND_CD", knd);
			b.put("USR_SEQ", r.meSeq());
			b.put("RED_NUM", "0");
			if(r.p.getAsInt("CHT_SEQ")>0) b.put("CHT_SEQ", r.s("CHT_SEQ"));
			Store.stamp(b);
		} else {
			b=board(st, r.s("BRD_SEQ"));
			if(b==null) return noBoard();
			if(!b.isEqual("USR_SEQ", r.meSeq())) return noRight();
		}
		for(String k : BRD_KEYS) if(r.p.get(k)!=null) b.put(k, r.s(k));
		String brdSeq=b.getAsString("BRD_SEQ");

		// media: keep those in alv_mda, drop the others, add the new videos and links
		if(!isNew) {
			Set<String> alive=new HashSet<String>();
			SkyDataList alv=r.p.getAsSkyList("alv_mda");
			if(alv!=null) for(SkyDataMap m : alv) alive.add(m.getAsString("MDA_SEQ"));
			for(SkyDataMap m : st.all("mdas", "BRD_SEQ", brdSeq)) if(!alive.contains(m.getAsString("MDA_SEQ"))) st.table("mdas").remove(m);
		}
		for(String lst : new String[] {"mov_list", "lnk_list"}) {
			SkyDataList mds=r.p.getAsSkyList(lst);
			if(mds==null) continue;
			for(SkyDataMap m : mds) {
				if(m.checkSt("MDA_SEQ")) continue;
				SkyDataMap mda=new SkyDataMap();
				mda.put("MDA_SEQ", String.valueOf(st.next("MDA_SEQ")));
				mda.put("BRD_SEQ", brdSeq);
				mda.put("MNA_CD", b.getAsString("MNA_CD"));
				for(String k : new String[] {"MDA_KND_CD", "MOV_ID", "MOV_KND_CD", "MDA_TIT", "FIL_NM"}) if(m.checkSt(k)) mda.put(k, m.getAsString(k));
				if(b.getAsInt("CHT_SEQ")>0) mda.put("CHT_SEQ", b.getAsString("CHT_SEQ"));
				Store.stamp(mda);
				st.table("mdas").add(mda);
			}
		}

		// vote: its question and options; options already voted keep their votes
		if(r.s("SUV_YN").equals("Y") && r.p.getAsSkyList("suv_exm_lst")!=null) {
			b.put("SUV_YN", "Y");
			b.put("SUV_CNT", r.s("SUV_CNT"));
			b.put("SUV_TAR_CD", r.p.checkSt("SUV_TAR_CD")?r.s("SUV_TAR_CD"):"ALL");
			b.put("SUV_DUP_YN", r.s("SUV_DUP_YN").equals("Y")?"Y":"N");
			if(!b.checkSt("SUV_END_YN")) b.put("SUV_END_YN", "N");
			Set<String> keep=new HashSet<String>();
			for(SkyDataMap e : r.p.getAsSkyList("suv_exm_lst")) {
				SkyDataMap exm=e.checkSt("SUV_EXM_SEQ")?st.find("suvexms", "SUV_EXM_SEQ", e.getAsString("SUV_EXM_SEQ"), "BRD_SEQ", brdSeq):null;
				if(exm==null) {
					exm=new SkyDataMap();
					exm.put("SUV_EXM_SEQ", String.valueOf(st.next("SUV_EXM_SEQ")));
					exm.put("BRD_SEQ", brdSeq);
					st.table("suvexms").add(exm);
				}
				exm.put("EXM_CNT", e.getAsString("EXM_CNT"));
				keep.add(exm.getAsString("SUV_EXM_SEQ"));
			}
			for(SkyDataMap e : st.all("suvexms", "BRD_SEQ", brdSeq)) {
				if(keep.contains(e.getAsString("SUV_EXM_SEQ"))) continue;
				st.table("suvexms").remove(e);
				st.table("suvvotes").removeAll(st.all("suvvotes", "SUV_EXM_SEQ", e.getAsString("SUV_EXM_SEQ")));
			}
		}

		if(isNew) {
			st.table("boards").add(b);
			newBoardPushes(st, b, r.me);
		}
		SkyDataMap re=Store.result(1);
		re.put("brd", new SkyDataMap("BRD_SEQ", brdSeq));
		return re;
	}

	/** Whether I may write in a board kind (brdkndlist WRI_YN Y / my sex; chat notices the boss, chat boards RW). */
	private static boolean canWrite(Store st, String knd, String chtSeq, SkyDataMap me) {
		if(knd==null || knd.length()==0 || knd.equals("QA") || knd.equals(NOTICE_KND)) return false;
		if(knd.equals("CHTB") || knd.equals("CHTN")) {
			SkyDataMap c=chatRight(st, chtSeq, me.getAsString("USR_SEQ"));
			if(c==null) return false;
			return c.isEqual("BOS_YN", "Y") || (knd.equals("CHTN") && c.isEqual("BRD_RIG_FLG", "RW"));
		}
		SkyDataMap k=brdKnd(st, knd);
		if(k==null) return false;
		return k.isEqual("WRI_YN", "Y") || k.isEqual("WRI_YN", me.getAsString("SEX"));
	}

	/** A new board tells the author's followers (FRD_BRD, ALM_FRD_BRD) or, in a chat room, its members (CHT_BRD). */
	private static void newBoardPushes(Store st, SkyDataMap b, SkyDataMap me) {
		SkyDataMap f=new SkyDataMap();
		f.put("BRD_SEQ", b.getAsString("BRD_SEQ"));
		f.put("BRD_KND_CD", b.getAsString("BRD_KND_CD"));
		f.put("USR_SEQ", me.getAsString("USR_SEQ"));
		f.put("NICK", me.getAsString("NICK"));
		f.put("CNT", b.getAsString("CNT"));
		if(b.getAsInt("CHT_SEQ")>0) {
			SkyDataMap cht=st.find("chats", "CHT_SEQ", b.getAsString("CHT_SEQ"));
			f.put("CHT_SEQ", b.getAsString("CHT_SEQ"));
			if(cht!=null) f.put("TIT", cht.getAsString("TIT"));
			for(SkyDataMap m : st.all("chatmems", "CHT_SEQ", b.getAsString("CHT_SEQ"))) {
				if(m.isEqual("USR_SEQ", me.getAsString("USR_SEQ")) || !m.isEqual("APR_YN", "Y") || m.isEqual("ALM_YN", "N")) continue;
				st.push(st.user(m.getAsString("USR_SEQ")), "CHT_BRD", f);
			}
			return;
		}
		if(b.isEqual("BRD_KND_CD", "QA")) return;
		for(String seq : followers(st, me.getAsString("USR_SEQ"))) {
			SkyDataMap u=st.user(seq);
			if(u!=null && !u.isEqual("ALM_FRD_BRD", "N")) st.push(u, "FRD_BRD", f);
		}
	}

	/** boardFileup ★: one new image of my board. */
	static SkyDataMap boardFileup(ManiaServer.Req r) {
		if(r.me==null) return noUser();
		SkyDataMap b=board(r.st, r.s("BRD_SEQ"));
		if(b==null) return noBoard();
		if(!b.isEqual("USR_SEQ", r.meSeq())) return noRight();
		if(r.file==null || r.file.length==0) return Store.error(-1, "이미지가 없습니다.");
		SkyDataMap mda=new SkyDataMap();
		String seq=String.valueOf(r.st.next("MDA_SEQ"));
		mda.put("MDA_SEQ", seq);
		mda.put("BRD_SEQ", b.getAsString("BRD_SEQ"));
		mda.put("MNA_CD", b.getAsString("MNA_CD"));
		mda.put("MDA_KND_CD", "IMG");
		if(r.p.checkSt("MDA_TIT")) mda.put("MDA_TIT", r.s("MDA_TIT"));
		if(b.getAsInt("CHT_SEQ")>0) mda.put("CHT_SEQ", b.getAsString("CHT_SEQ"));
		Store.stamp(mda);
		r.st.table("mdas").add(mda);
		r.st.image("brd", seq, r.file);
		SkyDataMap re=Store.result(1);
		re.put("mda", Store.out(mda));
		return re;
	}

	/** delBrd: the author (or the chat room's boss) deletes a board with its media, comments, likes and vote. */
	static SkyDataMap delBrd(ManiaServer.Req r) {
		SkyDataMap b=board(r.st, r.s("BRD_SEQ"));
		if(b==null) return noBoard();
		if(!b.isEqual("USR_SEQ", r.meSeq()) && !isBoss(r.st, b, r.meSeq())) return noRight();
		String seq=b.getAsString("BRD_SEQ");
		r.st.table("boards").remove(b);
		for(String t : new String[] {"mdas", "sats", "faces", "suvexms", "suvvotes"}) r.st.table(t).removeAll(r.st.all(t, "BRD_SEQ", seq));
		return Store.result(1);
	}

	private static boolean isBoss(Store st, SkyDataMap b, String meSeq) {
		if(b.getAsInt("CHT_SEQ")<1) return false;
		SkyDataMap c=chatRight(st, b.getAsString("CHT_SEQ"), meSeq);
		return c!=null && c.isEqual("BOS_YN", "Y");
	}

	/** addSat: a comment (not by or to a blocked user); SAT_ADD to the author and to the user replied to. */
	static SkyDataMap addSat(ManiaServer.Req r) {
		if(r.me==null) return noUser();
		SkyDataMap b=board(r.st, r.s("BRD_SEQ"));
		if(b==null) return noBoard();
		if(!r.p.checkSt("CNT") && !r.p.checkSt("EMO_CD")) return Store.error(-1, "내용을 입력해 주세요.");
		String author=b.getAsString("USR_SEQ");
		if(r.me.isEqual("BAD_YN", "Y") || r.st.blocked(r.meSeq(), author))
			return Store.result(-3);
		if(b.getAsInt("CHT_SEQ")>0) {
			SkyDataMap c=chatRight(r.st, b.getAsString("CHT_SEQ"), r.meSeq());
			if(c==null || !(c.isEqual("BOS_YN", "Y") || (c.isEqual("APR_YN", "Y")
					&& (b.isEqual("BRD_KND_CD", "CHTB") || c.isEqual("BRD_RIG_FLG", "RS") || c.isEqual("BRD_RIG_FLG", "RW")))))
				return Store.result(-3);
		}
		SkyDataMap s=new SkyDataMap();
		s.put("SAT_SEQ", String.valueOf(r.st.next("SAT_SEQ")));
		s.put("BRD_SEQ", b.getAsString("BRD_SEQ"));
		s.put("BRD_KND_CD", b.getAsString("BRD_KND_CD"));
		s.put("MNA_CD", r.s("MNA_CD"));
		s.put("USR_SEQ", r.meSeq());
		s.put("CNT", r.s("CNT"));
		if(r.p.checkSt("EMO_CD")) s.put("EMO_CD", r.s("EMO_CD"));
		if(r.p.checkSt("TAR_SEQ")) s.put("TAR_SEQ", r.s("TAR_SEQ"));
		Store.stamp(s);
		r.st.table("sats").add(s);

		SkyDataMap f=new SkyDataMap();
		f.put("BRD_SEQ", b.getAsString("BRD_SEQ"));
		f.put("BRD_KND_CD", b.getAsString("BRD_KND_CD"));
		f.put("SAT_SEQ", s.getAsString("SAT_SEQ"));
		f.put("NICK", r.me.getAsString("NICK"));
		f.put("CNT", s.getAsString("CNT"));
		if(b.getAsInt("CHT_SEQ")>0) f.put("CHT_SEQ", b.getAsString("CHT_SEQ"));
		Set<String> to=new HashSet<String>();
		to.add(author);
		if(s.checkSt("TAR_SEQ")) to.add(s.getAsString("TAR_SEQ"));
		to.remove(r.meSeq());
		for(String seq : to) {
			SkyDataMap u=r.st.user(seq);
			if(u!=null && !u.isEqual("ALM_SAT", "N")) r.st.push(u, "SAT_ADD", f);
		}
		return onePayload(r.st, b, r.me, 1);
	}

	/** delSat: the comment's author (or the chat room's boss) deletes it. */
	static SkyDataMap delSat(ManiaServer.Req r) {
		SkyDataMap b=board(r.st, r.s("BRD_SEQ"));
		if(b==null) return noBoard();
		SkyDataMap s=r.st.find("sats", "SAT_SEQ", r.s("SAT_SEQ"), "BRD_SEQ", b.getAsString("BRD_SEQ"));
		if(s==null) return Store.error(-1, "없는 댓글입니다.");
		if(!s.isEqual("USR_SEQ", r.meSeq()) && !isBoss(r.st, b, r.meSeq())) return noRight();
		r.st.table("sats").remove(s);
		return onePayload(r.st, b, r.me, 1);
	}

	/** addFace: my like on or off (1 = liked, 2 = removed). */
	static SkyDataMap addFace(ManiaServer.Req r) {
		if(r.me==null) return noUser();
		SkyDataMap b=board(r.st, r.s("BRD_SEQ"));
		if(b==null) return noBoard();
		SkyDataMap fac=r.st.find("faces", "BRD_SEQ", b.getAsString("BRD_SEQ"), "USR_SEQ", r.meSeq());
		if(fac!=null) {
			r.st.table("faces").remove(fac);
			return onePayload(r.st, b, r.me, 2);
		}
		fac=new SkyDataMap();
		fac.put("BRD_SEQ", b.getAsString("BRD_SEQ"));
		fac.put("USR_SEQ", r.meSeq());
		fac.put("FAC_CD", r.p.checkSt("FAC_CD")?r.s("FAC_CD"):"001");
		Store.stamp(fac);
		r.st.table("faces").add(fac);
		return onePayload(r.st, b, r.me, 1);
	}

	/** addSuv: my vote for an option, when the vote is open, meant for me and (unless SUV_DUP_YN) my first. */
	static SkyDataMap addSuv(ManiaServer.Req r) {
		if(r.me==null) return noUser();
		SkyDataMap b=board(r.st, r.s("BRD_SEQ"));
		if(b==null || !b.isEqual("SUV_YN", "Y")) return noBoard();
		SkyDataMap exm=r.st.find("suvexms", "SUV_EXM_SEQ", r.s("SUV_EXM_SEQ"), "BRD_SEQ", b.getAsString("BRD_SEQ"));
		if(exm==null) return Store.error(-1, "없는 항목입니다.");
		if(b.isEqual("SUV_END_YN", "Y")) return Store.error(-1, "종료된 투표입니다.");
		if(!canVote(b, r.me)) return Store.error(-1, "투표 대상이 아닙니다.");
		boolean voted=false;
		for(SkyDataMap v : r.st.all("suvvotes", "BRD_SEQ", b.getAsString("BRD_SEQ"))) {
			if(!v.isEqual("USR_SEQ", r.meSeq())) continue;
			if(!b.isEqual("SUV_DUP_YN", "Y") || v.isEqual("SUV_EXM_SEQ", exm.getAsString("SUV_EXM_SEQ"))) voted=true;
		}
		if(voted) return Store.error(-1, "이미 투표하셨습니다.");
		SkyDataMap v=new SkyDataMap();
		v.put("SUV_EXM_SEQ", exm.getAsString("SUV_EXM_SEQ"));
		v.put("BRD_SEQ", b.getAsString("BRD_SEQ"));
		v.put("USR_SEQ", r.meSeq());
		Store.stamp(v);
		r.st.table("suvvotes").add(v);
		return onePayload(r.st, b, r.me, 1);
	}

	/** endSuv: the author closes the vote. */
	static SkyDataMap endSuv(ManiaServer.Req r) {
		SkyDataMap b=board(r.st, r.s("BRD_SEQ"));
		if(b==null || !b.isEqual("SUV_YN", "Y")) return noBoard();
		if(!b.isEqual("USR_SEQ", r.meSeq())) return noRight();
		b.put("SUV_END_YN", "Y");
		SkyDataMap brd=new SkyDataMap("BRD_SEQ", b.getAsString("BRD_SEQ"));
		brd.put("SUV_END_YN", "Y");
		SkyDataMap re=Store.result(1);
		re.put("brd", brd);
		return re;
	}

	/** cop: a report of a board, comment or image, once per reporter (-1 = already reported). */
	static SkyDataMap cop(ManiaServer.Req r) {
		if(r.me==null) return noUser();
		for(SkyDataMap c : r.st.all("cops", "USR_SEQ", r.meSeq()))
			if(c.isEqual("COP_KND", r.s("COP_KND")) && c.isEqual("MAN_SEQ", r.s("MAN_SEQ")) && c.isEqual("SUB_SEQ", r.s("SUB_SEQ")))
				return Store.result(-1);
		SkyDataMap c=new SkyDataMap();
		c.put("COP_SEQ", String.valueOf(r.st.next("COP_SEQ")));
		for(String k : new String[] {"COP_KND", "MAN_SEQ", "SUB_SEQ", "TAR_SEQ", "CNT", "MNA_CD"}) c.put(k, r.s(k));
		c.put("USR_SEQ", r.meSeq());
		Store.stamp(c);
		r.st.table("cops").add(c);
		return Store.result(1);
	}

	/** getBoardImgList: the images of a board for the viewer. */
	static SkyDataMap getBoardImgList(ManiaServer.Req r) {
		SkyDataMap b=board(r.st, r.s("BRD_SEQ"));
		if(b==null) return noBoard();
		SkyDataList imgs=new SkyDataList();
		for(SkyDataMap m : mdas(r.st, b.getAsString("BRD_SEQ"))) {
			if(!m.isEqual("MDA_KND_CD", "IMG")) continue;
			SkyDataMap o=new SkyDataMap("MDA_SEQ", m.getAsString("MDA_SEQ"));
			o.put("MNA_CD", m.checkSt("MNA_CD")?m.getAsString("MNA_CD"):b.getAsString("MNA_CD"));
			imgs.add(o);
		}
		SkyDataMap re=Store.result(1);
		re.put("imgs", imgs);
		return re;
	}

	/** getMySatList: my comments, newest first, paged by START_SEQ. */
	static SkyDataMap getMySatList(ManiaServer.Req r) {
		SkyDataList sel=new SkyDataList();
		for(SkyDataMap s : r.st.all("sats", "USR_SEQ", r.meSeq())) if(board(r.st, s.getAsString("BRD_SEQ"))!=null) sel.add(s);
		SkyDataList page=Store.pageDesc(sel, "SAT_SEQ", r.p, ROW_NUM);
		SkyDataList list=new SkyDataList();
		for(SkyDataMap o : page) list.add(satRow(r.st, o));
		SkyDataMap re=Store.result(1);
		re.put("list", list);
		re.put("ROW_NUM", String.valueOf(ROW_NUM));
		return re;
	}

	/** getMdaList: the images or videos of all boards (not of chat rooms), newest first, each with its board. */
	static SkyDataMap getMdaList(ManiaServer.Req r) {
		SkyDataList sel=new SkyDataList();
		for(SkyDataMap m : r.st.all("mdas", "MDA_KND_CD", r.s("MDA_KND_CD"))) {
			SkyDataMap b=board(r.st, m.getAsString("BRD_SEQ"));
			if(b!=null && b.getAsInt("CHT_SEQ")<1 && !b.isEqual("BRD_KND_CD", "QA")) sel.add(m);
		}
		SkyDataList page=Store.pageDesc(sel, "MDA_SEQ", r.p, MDA_ROW_NUM);
		SkyDataList list=new SkyDataList();
		for(SkyDataMap m : page) {
			SkyDataMap o=brdRow(r.st, Store.out(board(r.st, m.getAsString("BRD_SEQ"))), r.meSeq());
			for(String k : new String[] {"MDA_SEQ", "MDA_KND_CD", "MOV_ID", "MOV_KND_CD", "MDA_TIT"}) if(m.checkSt(k)) o.put(k, m.getAsString(k));
			if(!o.checkSt("MNA_CD")) o.put("MNA_CD", r.s("MNA_CD"));
			list.add(o);
		}
		SkyDataMap re=Store.result(1);
		re.put("list", list);
		re.put("ROW_NUM", String.valueOf(MDA_ROW_NUM));
		return re;
	}

	/** saveQa_cnt: my question, a QA board the admin answers (ANS). */
	static SkyDataMap saveQaCnt(ManiaServer.Req r) {
		if(r.me==null) return noUser();
		if(!r.p.checkSt("CNT")) return Store.error(-1, "내용을 입력해 주세요.");
		SkyDataMap b=new SkyDataMap();
		b.put("BRD_SEQ", String.valueOf(r.st.next("BRD_SEQ")));
		b.put("MNA_CD", r.s("MNA_CD"));
		b.put("BRD_KND_CD", "QA");
		b.put("USR_SEQ", r.meSeq());
		b.put("CNT", r.s("CNT"));
		b.put("RED_NUM", "0");
		Store.stamp(b);
		r.st.table("boards").add(b);
		SkyDataMap re=Store.result(1);
		re.put("brd", new SkyDataMap("BRD_SEQ", b.getAsString("BRD_SEQ")));
		return re;
	}

	/** The users who follow seq (O or T in table rels, see Store.setRel). */
	static Set<String> followers(Store st, String seq) {
		Set<String> set=new HashSet<String>();
		for(SkyDataMap rel : st.all("rels", "TAR_SEQ", seq)) if(st.follows(rel.getAsString("USR_SEQ"), seq)) set.add(rel.getAsString("USR_SEQ"));
		return set;
	}
}
