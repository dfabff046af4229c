package maniaserver;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Calls of the replacement server (see ManiaServer): chat rooms ("채널") and their dialog, and talk,
 * the 1:1 and group messages the app keeps in its local DB.
 * Tables:
 *  chats {CHT_SEQ, MNA_CD, USR_SEQ = owner, TIT, COM, BS_URL, ATO_JON_YN, DEF_WRI_YN, DEF_BRD_RIG, LST_DTM (last line, ms), DEL_YN},
 *  the cover image "cht" (ChatOTImgUrl) by CHT_SEQ;
 *  chatmems {CHT_SEQ, USR_SEQ, APR_YN, BOS_YN, WRI_RIG_YN, BRD_RIG_FLG, ALM_YN} (BoardCalls reads both for the chat boards);
 *  chtcnts {CHT_CNT_SEQ, CHT_SEQ, MNA_CD, USR_SEQ, CNT, EMO_CD, FIL_SEQ, LNK_ID, LNK_TIT, LNK_KND_CD, POS_LAT, POS_LOG};
 *  tlks {TLK_SEQ, MNA_CD, MUL_YN, TIT, CHG_DAT, PP (the two USR_SEQ of a room begun 1:1)};
 *  tlkmems {TLK_SEQ, USR_SEQ, OUT_YN, JON_AFT (sees the lines after this TLK_CNT_SEQ), RED_SEQ (has read up to), CHG_DAT};
 *  tlkcnts {TLK_CNT_SEQ, TLK_SEQ, MNA_CD, USR_SEQ (none = a system line), CNT, EMO_CD, FIL_SEQ, LNK_*, POS_*, CHT_SEQ, CHG_DAT}.
 * The images of lines are kept as "tlk" (TlkImgUrl; TlkThumbImgUrl falls back on it) by FIL_SEQ.
 * Talk sync (CHK_DAT): whatever a member must see again is stamped CHG_DAT = Store.nextChkDat(): the room (new line, members,
 * title), the member row (joined or came back) and the line (new, or its unread count changed). A sync reply holds my rooms
 * and my visible lines stamped above the request's CHK_DAT, and Store.chkDat() as the new watermark.
 */
class ChatTalkCalls {
	static final int CHT_ROW_NUM=20;
	static final int DLG_ROW_NUM=30;
	/** R.integer.MAX_TALK_JOIN_NUM of the app. */
	static final int MAX_TLK_MEM=30;
	private static final String[] RIGHTS={"JON_YN", "APR_YN", "BOS_YN", "WRI_RIG_YN", "BRD_RIG_FLG"};

	static void register(Map<String, ManiaServer.Call> calls) {
		calls.put("maniam/getMyChatStat", ChatTalkCalls::getMyChatStat);
		calls.put("maniam/getChatListPage", ChatTalkCalls::getChatListPage);
		calls.put("maniam/getChatInfo", ChatTalkCalls::getChatInfo);
		calls.put("maniam/getChatInfoWithMember", ChatTalkCalls::getChatInfoWithMember);
		calls.put("maniam/saveChat", ChatTalkCalls::saveChat);
		calls.put("maniam/joinChatAsk", ChatTalkCalls::joinChatAsk);
		calls.put("maniam/joinChatAppr", ChatTalkCalls::joinChatAppr);
		calls.put("maniam/setChatUserRig", ChatTalkCalls::setChatUserRig);
		calls.put("maniam/quitChatUsr", ChatTalkCalls::quitChatUsr);
		calls.put("maniam/quitChatMe", ChatTalkCalls::quitChatMe);
		calls.put("maniam/delChat", ChatTalkCalls::delChat);
		calls.put("maniam/setChatAlm", r -> setChatAlm(r, r.s("ALM_YN").equals("N")?"N":"Y"));
		calls.put("maniam/setChatAlmN", r -> setChatAlm(r, "N"));
		calls.put("maniam/getChtInviteList", ChatTalkCalls::getChtInviteList);
		calls.put("maniam/inviteCht", ChatTalkCalls::inviteCht);
		calls.put("maniam/getChatDlgList", ChatTalkCalls::getChatDlgList);
		calls.put("maniam/sendChatDlg", ChatTalkCalls::sendChatDlg);
		calls.put("maniam/deleteChtDlg", ChatTalkCalls::deleteChtDlg);

		calls.put("maniam/getChkDatas", r -> r.me==null?noUser():sync(r.st, r.meSeq(), chk(r), Store.result(1)));
		calls.put("maniam/getTlkOfPP", ChatTalkCalls::getTlkOfPP);
		calls.put("maniam/getTlkJonUsers", ChatTalkCalls::getTlkJonUsers);
		calls.put("maniam/sendTalk", ChatTalkCalls::sendTalk);
		calls.put("maniam/setMyRedYn", ChatTalkCalls::setMyRedYn);
		calls.put("maniam/inviteTalk", ChatTalkCalls::inviteTalk);
		calls.put("maniam/delTalk", ChatTalkCalls::delTalk);
	}

	// ---- shared with NmcCalls and PointCalls ----

	static SkyDataMap noUser() { return Store.error(-9, "회원 정보가 없습니다. 앱을 다시 시작해 주세요."); }
	static SkyDataMap bad() { return Store.error(-15, "이용이 제한된 회원입니다."); }

	/** A number kept as text (ms, CHK_DAT, sequences), 0 when there is none. */
	static long num(SkyDataMap m, String key) {
		try { return Long.parseLong(m.getAsString(key).trim()); } catch(Exception e) { return 0; }
	}

	/** The nick of a user (also of one who left), "" when unknown. */
	static String nick(Store st, String usrSeq) {
		SkyDataMap u=st.find("users", "USR_SEQ", usrSeq);
		return u==null || u.getAsString("NICK")==null?"":u.getAsString("NICK");
	}

	/** A member row for pickers (MemSel). */
	static SkyDataMap memSel(SkyDataMap u) {
		SkyDataMap m=new SkyDataMap();
		for(String k : new String[] {"USR_SEQ", "NICK", "SEX", "USR_STS_ST"}) m.put(k, u.get(k));
		return m;
	}

	/**
	 * The content of a line from the request: text, emoticon, Drive link, position, and the uploaded image (stored as "tlk");
	 * false when it has nothing to show.
	 */
	static boolean content(ManiaServer.Req r, SkyDataMap row) {
		for(String k : new String[] {"CNT", "EMO_CD", "LNK_ID", "LNK_TIT", "LNK_KND_CD", "POS_LAT", "POS_LOG"})
			if(r.p.checkSt(k)) row.put(k, r.s(k));
		if(r.file!=null && r.file.length>0) {
			String fil=String.valueOf(r.st.next("FIL_SEQ"));
			r.st.image("tlk", fil, r.file);
			row.put("FIL_SEQ", fil);
		}
		return row.checkSt("CNT") || row.checkSt("EMO_CD") || row.checkSt("FIL_SEQ") || row.checkSt("LNK_ID") || row.checkSt("POS_LAT");
	}

	/** The push fields of a new line: its content keys. */
	static void lineFields(SkyDataMap line, SkyDataMap f) {
		for(String k : new String[] {"CNT", "EMO_CD", "FIL_SEQ"}) if(line.checkSt(k)) f.put(k, line.getAsString(k));
	}

	// ---- chat rooms ----

	private static SkyDataMap noChat() { return Store.error(-1, "없는 채널입니다."); }
	private static SkyDataMap noRight() { return Store.error(-1, "권한이 없습니다."); }

	private static SkyDataMap chat(Store st, String chtSeq) {
		SkyDataMap c=st.find("chats", "CHT_SEQ", chtSeq);
		return c==null || c.isEqual("DEL_YN", "Y")?null:c;
	}
	private static SkyDataMap mem(Store st, SkyDataMap c, String usrSeq) {
		return st.find("chatmems", "CHT_SEQ", c.getAsString("CHT_SEQ"), "USR_SEQ", usrSeq);
	}
	private static boolean approved(SkyDataMap m) { return m!=null && m.isEqual("APR_YN", "Y"); }
	private static boolean boss(SkyDataMap c, SkyDataMap m) {
		return approved(m) && (c.isEqual("USR_SEQ", m.getAsString("USR_SEQ")) || m.isEqual("BOS_YN", "Y"));
	}
	private static int jonNum(Store st, SkyDataMap c) {
		int n=0;
		for(SkyDataMap m : st.all("chatmems", "CHT_SEQ", c.getAsString("CHT_SEQ"))) if(approved(m)) n++;
		return n;
	}

	/** A room as the app lists it (ChatRow: USR_SEQ and NICK are the owner's) with my rights in it (as BoardCalls gives them). */
	private static SkyDataMap chatRow(Store st, SkyDataMap c, String meSeq) {
		SkyDataMap o=Store.out(c);
		o.put("NICK", nick(st, c.getAsString("USR_SEQ")));
		o.put("JON_NUM", String.valueOf(jonNum(st, c)));
		SkyDataMap right=BoardCalls.chatRight(st, c.getAsString("CHT_SEQ"), meSeq);
		if(right!=null) for(String k : RIGHTS) o.put(k, right.get(k));
		return o;
	}

	/** getMyChatStat: the room I own, {} when none. */
	static SkyDataMap getMyChatStat(ManiaServer.Req r) {
		SkyDataMap my=new SkyDataMap();
		SkyDataMap c=owned(r);
		if(c!=null) {
			my.put("CHT_SEQ", c.getAsString("CHT_SEQ"));
			my.put("TIT", c.getAsString("TIT"));
			my.put("JON_NUM", String.valueOf(jonNum(r.st, c)));
		}
		SkyDataMap re=Store.result(1);
		re.put("mychat", my);
		return re;
	}
	private static SkyDataMap owned(ManiaServer.Req r) {
		if(r.me==null) return null;
		for(SkyDataMap c : r.st.all("chats", "USR_SEQ", r.meSeq())) if(!c.isEqual("DEL_YN", "Y")) return c;
		return null;
	}

	/**
	 * getChatListPage: SCR ALL = the rooms by their last line, NEW = the newest rooms, MINE = the rooms I joined or asked to
	 * join (all of them); TOKEN searches TIT and COM. LST_ORD is the order key, paged with START_ORD / START_SEQ.
	 */
	static SkyDataMap getChatListPage(ManiaServer.Req r) {
		final boolean byNew=r.s("SCR").equals("NEW");
		boolean mine=r.s("SCR").equals("MINE");
		String token=r.s("TOKEN").trim();
		List<SkyDataMap> sel=new ArrayList<SkyDataMap>();
		for(SkyDataMap c : r.st.table("chats")) {
			if(c.isEqual("DEL_YN", "Y") || !c.isEqual("MNA_CD", r.s("MNA_CD"))) continue;
			if(mine && mem(r.st, c, r.meSeq())==null) continue;
			if(token.length()>0 && !(c.getAsString("TIT")+" "+c.getAsString("COM")).contains(token)) continue;
			sel.add(c);
		}
		Collections.sort(sel, (a, b) -> {
			long x=ord(a, byNew), y=ord(b, byNew);
			if(x!=y) return x<y?1:-1;
			return b.getAsInt("CHT_SEQ")-a.getAsInt("CHT_SEQ");
		});
		long startOrd=num(r.p, "START_ORD");
		int startSeq=r.p.getAsInt("START_SEQ");
		SkyDataList list=new SkyDataList();
		for(SkyDataMap c : sel) {
			if(!mine && list.size()>=CHT_ROW_NUM) break;
			long o=ord(c, byNew);
			if(!mine && r.p.checkSt("START_ORD") && !(o<startOrd || (o==startOrd && c.getAsInt("CHT_SEQ")<startSeq))) continue;
			SkyDataMap row=chatRow(r.st, c, r.meSeq());
			row.put("LST_ORD", String.valueOf(o));
			list.add(row);
		}
		SkyDataMap re=Store.result(1);
		re.put("list", list);
		re.put("ROW_NUM", String.valueOf(CHT_ROW_NUM));
		return re;
	}
	private static long ord(SkyDataMap c, boolean byNew) {
		return byNew || !c.checkSt("LST_DTM")?num(c, "REG_DTM"):num(c, "LST_DTM");
	}

	/** getChatInfo: the settings of a room (ChatForm's edit). */
	static SkyDataMap getChatInfo(ManiaServer.Req r) {
		SkyDataMap c=chat(r.st, r.s("CHT_SEQ"));
		if(c==null) return noChat();
		SkyDataMap re=Store.result(1);
		re.put("chat", chatRow(r.st, c, r.meSeq()));
		return re;
	}

	/** getChatInfoWithMember: the room with my rights and, when I joined, its members (the owner first, those waiting last). */
	static SkyDataMap getChatInfoWithMember(ManiaServer.Req r) {
		SkyDataMap c=chat(r.st, r.s("CHT_SEQ"));
		if(c==null) return noChat();
		SkyDataMap row=chatRow(r.st, c, r.meSeq());
		SkyDataMap re=Store.result(1);
		re.put("chat", row);
		if(row.isEqual("JON_YN", "Y")) {
			List<SkyDataMap> mems=new ArrayList<SkyDataMap>(r.st.all("chatmems", "CHT_SEQ", c.getAsString("CHT_SEQ")));
			Collections.sort(mems, (a, b) -> memOrd(c, a)-memOrd(c, b));
			SkyDataList list=new SkyDataList();
			for(SkyDataMap m : mems) list.add(memRow(r.st, c, m));
			re.put("memlist", list);
		}
		return re;
	}
	private static int memOrd(SkyDataMap c, SkyDataMap m) {
		if(c.isEqual("USR_SEQ", m.getAsString("USR_SEQ"))) return 0;
		if(boss(c, m)) return 1;
		return approved(m)?2:3;
	}
	/** A member (ChatMem). */
	private static SkyDataMap memRow(Store st, SkyDataMap c, SkyDataMap m) {
		SkyDataMap o=new SkyDataMap();
		String seq=m.getAsString("USR_SEQ");
		SkyDataMap u=st.find("users", "USR_SEQ", seq);
		o.put("USR_SEQ", seq);
		o.put("NICK", u==null?"":u.getAsString("NICK"));
		o.put("SEX", u==null?"":u.getAsString("SEX"));
		o.put("CHT_SEQ", c.getAsString("CHT_SEQ"));
		o.put("APR_YN", approved(m)?"Y":"N");
		o.put("BOS_YN", boss(c, m)?"Y":"N");
		o.put("WRI_RIG_YN", approved(m) && !m.isEqual("WRI_RIG_YN", "N")?"Y":"N");
		o.put("BRD_RIG_FLG", boss(c, m)?"RW":(m.checkSt("BRD_RIG_FLG")?m.getAsString("BRD_RIG_FLG"):"NO"));
		return o;
	}

	/** saveChat (★ with the cover): my new room (one per owner; I join it as its boss) or an edit of mine. */
	static SkyDataMap saveChat(ManiaServer.Req r) {
		if(r.me==null) return noUser();
		if(r.me.isEqual("BAD_YN", "Y")) return bad();
		String tit=r.s("TIT").trim();
		if(tit.length()==0) return Store.error(-1, "채널 이름을 입력해 주세요.");
		SkyDataMap c;
		if(r.p.checkSt("CHT_SEQ")) {
			c=chat(r.st, r.s("CHT_SEQ"));
			if(c==null) return noChat();
			if(!c.isEqual("USR_SEQ", r.meSeq())) return noRight();
		} else {
			if(owned(r)!=null) return Store.error(-1, "이미 만든 채널이 있습니다.");
			c=new SkyDataMap();
			c.put("CHT_SEQ", String.valueOf(r.st.next("CHT_SEQ")));
			c.put("MNA_CD", r.s("MNA_CD"));
			c.put("USR_SEQ", r.meSeq());
			Store.stamp(c);
			c.put("LST_DTM", c.getAsString("REG_DTM"));
			r.st.table("chats").add(c);
			SkyDataMap m=new SkyDataMap();
			m.put("CHT_SEQ", c.getAsString("CHT_SEQ"));
			m.put("USR_SEQ", r.meSeq());
			m.put("APR_YN", "Y");
			m.put("BOS_YN", "Y");
			m.put("WRI_RIG_YN", "Y");
			m.put("BRD_RIG_FLG", "RW");
			m.put("ALM_YN", "Y");
			Store.stamp(m);
			r.st.table("chatmems").add(m);
		}
		c.put("TIT", tit);
		c.put("COM", r.s("COM"));
		c.put("BS_URL", r.s("BS_URL").trim());
		c.put("ATO_JON_YN", r.s("ATO_JON_YN").equals("N")?"N":"Y");
		c.put("DEF_WRI_YN", r.s("DEF_WRI_YN").equals("N")?"N":"Y");
		String rig=r.s("DEF_BRD_RIG");
		c.put("DEF_BRD_RIG", rig.equals("NO") || rig.equals("RO") || rig.equals("RS")?rig:"RW");
		if(r.p.isEqual("DEL_IMG", "Y")) r.st.image("cht", c.getAsString("CHT_SEQ"), null);
		if(r.file!=null && r.file.length>0) r.st.image("cht", c.getAsString("CHT_SEQ"), r.file);
		SkyDataMap re=Store.result(1);
		re.put("chat", chatRow(r.st, c, r.meSeq()));
		return re;
	}

	/** joinChatAsk: I join with the room's default rights, approved at once when the room takes everyone (ATO_JON_YN). */
	static SkyDataMap joinChatAsk(ManiaServer.Req r) {
		if(r.me==null) return noUser();
		SkyDataMap c=chat(r.st, r.s("CHT_SEQ"));
		if(c==null) return noChat();
		if(mem(r.st, c, r.meSeq())!=null) return Store.error(-1, "이미 참여했거나 참여를 신청한 채널입니다.");
		if(r.st.blocked(r.meSeq(), c.getAsString("USR_SEQ"))) return Store.error(-1, "이 채널에는 참여할 수 없습니다.");
		SkyDataMap m=new SkyDataMap();
		m.put("CHT_SEQ", c.getAsString("CHT_SEQ"));
		m.put("USR_SEQ", r.meSeq());
		m.put("APR_YN", c.isEqual("ATO_JON_YN", "N")?"N":"Y");
		m.put("BOS_YN", "N");
		m.put("WRI_RIG_YN", c.isEqual("DEF_WRI_YN", "N")?"N":"Y");
		m.put("BRD_RIG_FLG", c.checkSt("DEF_BRD_RIG")?c.getAsString("DEF_BRD_RIG"):"RW");
		m.put("ALM_YN", "Y");
		Store.stamp(m);
		r.st.table("chatmems").add(m);
		SkyDataMap re=Store.result(1);
		re.put("chat", chatRow(r.st, c, r.meSeq()));
		return re;
	}

	/** The room and the target member for the boss's calls; null with the refusal in err[0]. */
	private static SkyDataMap[] bossAndTarget(ManiaServer.Req r, SkyDataMap[] err) {
		if(r.me==null) { err[0]=noUser(); return null; }
		SkyDataMap c=chat(r.st, r.s("CHT_SEQ"));
		if(c==null) { err[0]=noChat(); return null; }
		if(!boss(c, mem(r.st, c, r.meSeq()))) { err[0]=noRight(); return null; }
		SkyDataMap t=mem(r.st, c, r.s("TAR_SEQ"));
		if(t==null) { err[0]=Store.error(-1, "채널의 회원이 아닙니다."); return null; }
		return new SkyDataMap[] {c, t};
	}

	/** A boss's reply: the member changed and the room with my rights. */
	private static SkyDataMap memReply(ManiaServer.Req r, SkyDataMap c, SkyDataMap t) {
		SkyDataMap re=Store.result(1);
		re.put("mem", memRow(r.st, c, t));
		re.put("chat", chatRow(r.st, c, r.meSeq()));
		return re;
	}

	/** joinChatAppr: a boss lets a waiting member in. */
	static SkyDataMap joinChatAppr(ManiaServer.Req r) {
		SkyDataMap[] err=new SkyDataMap[1];
		SkyDataMap[] ct=bossAndTarget(r, err);
		if(ct==null) return err[0];
		ct[1].put("APR_YN", "Y");
		return memReply(r, ct[0], ct[1]);
	}

	/** setChatUserRig: a boss sets a member's rights; only the owner makes or unmakes bosses, and nobody changes the owner. */
	static SkyDataMap setChatUserRig(ManiaServer.Req r) {
		SkyDataMap[] err=new SkyDataMap[1];
		SkyDataMap[] ct=bossAndTarget(r, err);
		if(ct==null) return err[0];
		SkyDataMap c=ct[0], t=ct[1];
		boolean owner=c.isEqual("USR_SEQ", r.meSeq());
		if(c.isEqual("USR_SEQ", t.getAsString("USR_SEQ")) || !approved(t)) return noRight();
		if(!owner && (boss(c, t) || r.s("BOS_YN").equals("Y"))) return noRight();
		if(owner) t.put("BOS_YN", r.s("BOS_YN").equals("Y")?"Y":"N");
		t.put("WRI_RIG_YN", r.s("WRI_RIG_YN").equals("N")?"N":"Y");
		String rig=r.s("BRD_RIG_FLG");
		t.put("BRD_RIG_FLG", rig.equals("NO") || rig.equals("RO") || rig.equals("RS")?rig:"RW");
		return memReply(r, c, t);
	}

	/** quitChatUsr: a boss puts a member (not the owner, nor another boss unless the owner does it) out; CHT_DEL tells him. */
	static SkyDataMap quitChatUsr(ManiaServer.Req r) {
		SkyDataMap[] err=new SkyDataMap[1];
		SkyDataMap[] ct=bossAndTarget(r, err);
		if(ct==null) return err[0];
		SkyDataMap c=ct[0], t=ct[1];
		if(c.isEqual("USR_SEQ", t.getAsString("USR_SEQ"))) return noRight();
		if(!c.isEqual("USR_SEQ", r.meSeq()) && boss(c, t)) return noRight();
		r.st.table("chatmems").remove(t);
		r.st.push(r.st.user(t.getAsString("USR_SEQ")), "CHT_DEL", new SkyDataMap("CHT_SEQ", c.getAsString("CHT_SEQ")));
		SkyDataMap re=Store.result(1);
		re.put("chat", chatRow(r.st, c, r.meSeq()));
		return re;
	}

	/** quitChatMe: I leave a room (the owner deletes it instead). */
	static SkyDataMap quitChatMe(ManiaServer.Req r) {
		if(r.me==null) return noUser();
		SkyDataMap c=chat(r.st, r.s("CHT_SEQ"));
		if(c==null) return noChat();
		if(c.isEqual("USR_SEQ", r.meSeq())) return Store.error(-1, "채널을 만든 회원은 나갈 수 없습니다. 채널을 삭제해 주세요.");
		SkyDataMap m=mem(r.st, c, r.meSeq());
		if(m!=null) r.st.table("chatmems").remove(m);
		return Store.result(1);
	}

	/** delChat: the owner deletes his room; CHT_DEL to its members. */
	static SkyDataMap delChat(ManiaServer.Req r) {
		if(r.me==null) return noUser();
		SkyDataMap c=chat(r.st, r.s("CHT_SEQ"));
		if(c==null) return noChat();
		if(!c.isEqual("USR_SEQ", r.meSeq())) return noRight();
		c.put("DEL_YN", "Y");
		for(SkyDataMap m : r.st.all("chatmems", "CHT_SEQ", c.getAsString("CHT_SEQ"))) {
			r.st.table("chatmems").remove(m);
			if(!m.isEqual("USR_SEQ", r.meSeq()))
				r.st.push(r.st.user(m.getAsString("USR_SEQ")), "CHT_DEL", new SkyDataMap("CHT_SEQ", c.getAsString("CHT_SEQ")));
		}
		return Store.result(1);
	}

	/** setChatAlm / setChatAlmN: whether CHT_CNT pushes reach me. */
	static SkyDataMap setChatAlm(ManiaServer.Req r, String almYn) {
		SkyDataMap c=chat(r.st, r.s("CHT_SEQ"));
		if(r.me==null || c==null) return noChat();
		SkyDataMap m=mem(r.st, c, r.meSeq());
		if(m==null) return noRight();
		m.put("ALM_YN", almYn);
		return Store.result(1);
	}

	/** getChtInviteList: whom I follow, may talk to and who is not in the room yet. */
	static SkyDataMap getChtInviteList(ManiaServer.Req r) {
		if(r.me==null) return noUser();
		SkyDataMap c=chat(r.st, r.s("CHT_SEQ"));
		if(c==null) return noChat();
		SkyDataList list=new SkyDataList();
		for(SkyDataMap rel : r.st.all("rels", "USR_SEQ", r.meSeq())) {
			SkyDataMap u=r.st.user(rel.getAsString("TAR_SEQ"));
			if(u==null || !r.st.follows(r.meSeq(), u.getAsString("USR_SEQ")) || !r.st.canTalk(r.meSeq(), u)) continue;
			if(mem(r.st, c, u.getAsString("USR_SEQ"))!=null) continue;
			list.add(memSel(u));
		}
		Collections.sort(list, (a, b) -> a.getAsString("NICK").compareTo(b.getAsString("NICK")));
		SkyDataMap re=Store.result(1);
		re.put("list", list);
		return re;
	}

	/** inviteCht: an invitation card (a talk line with CHT_SEQ, CNT = the quoted title) to each target, in our 1:1 talk. */
	static SkyDataMap inviteCht(ManiaServer.Req r) {
		if(r.me==null) return noUser();
		SkyDataMap c=chat(r.st, r.s("CHT_SEQ"));
		if(c==null) return noChat();
		SkyDataList targets=r.p.getAsSkyList("targets");
		String stamp=r.st.nextChkDat();
		int sent=0;
		for(SkyDataMap one : targets==null?new SkyDataList():targets) {
			SkyDataMap u=r.st.user(one.getAsString("USR_SEQ"));
			if(u==null || u==r.me || !r.st.canTalk(r.meSeq(), u)) continue;
			SkyDataMap t=pairTlk(r.st, r.meSeq(), u.getAsString("USR_SEQ"));
			if(t==null) {
				t=newTlk(r.st, r.s("MNA_CD"), "N", stamp);
				t.put("PP", pairKey(r.meSeq(), u.getAsString("USR_SEQ")));
			}
			join(r.st, t, r.meSeq(), stamp);
			join(r.st, t, u.getAsString("USR_SEQ"), stamp);
			SkyDataMap line=new SkyDataMap();
			line.put("CNT", r.p.checkSt("CNT")?r.s("CNT"):"\""+c.getAsString("TIT")+"\"");
			line.put("CHT_SEQ", c.getAsString("CHT_SEQ"));
			line=addLine(r.st, t, r.meSeq(), line, stamp);
			pushLine(r.st, t, line, r.me, "TLK");
			sent++;
		}
		if(sent==0) return Store.error(-1, "초대할 수 있는 회원이 없습니다.");
		return sync(r.st, r.meSeq(), chk(r), Store.result(1));
	}

	// ---- chat dialog ----

	/** A line of a room (DlgRow) with its writer's NICK and SEX. */
	private static SkyDataMap chtRow(Store st, SkyDataMap line) {
		SkyDataMap o=Store.out(line);
		SkyDataMap u=st.find("users", "USR_SEQ", line.getAsString("USR_SEQ"));
		if(u!=null) {
			o.put("NICK", u.getAsString("NICK"));
			o.put("SEX", u.getAsString("SEX"));
		}
		return o;
	}

	/** getChatDlgList: the lines of a room I am in, ascending (MAX_SEQ newer, MIN_SEQ the page before, neither the last page). */
	static SkyDataMap getChatDlgList(ManiaServer.Req r) {
		SkyDataMap c=chat(r.st, r.s("CHT_SEQ"));
		if(c==null) return noChat();
		if(!approved(mem(r.st, c, r.meSeq()))) return noRight();
		SkyDataList page=Store.pageAsc(r.st.all("chtcnts", "CHT_SEQ", c.getAsString("CHT_SEQ")), "CHT_CNT_SEQ", r.p, DLG_ROW_NUM);
		SkyDataList list=new SkyDataList();
		for(SkyDataMap o : page) list.add(chtRow(r.st, o));
		SkyDataMap re=Store.result(1);
		re.put("list", list);
		re.put("ROW_NUM", String.valueOf(DLG_ROW_NUM));
		return re;
	}

	/** sendChatDlg (★ with an image): my line; CHT_CNT to the members whose alarm is on, and always to me (my screen loads it then). */
	static SkyDataMap sendChatDlg(ManiaServer.Req r) {
		if(r.me==null) return noUser();
		if(r.me.isEqual("BAD_YN", "Y")) return bad();
		SkyDataMap c=chat(r.st, r.s("CHT_SEQ"));
		if(c==null) return noChat();
		SkyDataMap m=mem(r.st, c, r.meSeq());
		if(!approved(m)) return noRight();
		if(!boss(c, m) && m.isEqual("WRI_RIG_YN", "N")) return Store.error(-1, "이 채널에서는 글을 쓸 수 없습니다.");
		SkyDataMap line=new SkyDataMap();
		if(!content(r, line)) return Store.error(-1, "내용을 입력해 주세요.");
		line.put("CHT_CNT_SEQ", String.valueOf(r.st.next("CHT_CNT_SEQ")));
		line.put("CHT_SEQ", c.getAsString("CHT_SEQ"));
		line.put("MNA_CD", c.getAsString("MNA_CD"));
		line.put("USR_SEQ", r.meSeq());
		Store.stamp(line);
		r.st.table("chtcnts").add(line);
		c.put("LST_DTM", line.getAsString("REG_DTM"));

		SkyDataMap f=new SkyDataMap();
		f.put("CHT_SEQ", c.getAsString("CHT_SEQ"));
		f.put("CHT_CNT_SEQ", line.getAsString("CHT_CNT_SEQ"));
		f.put("USR_SEQ", r.meSeq());
		f.put("NICK", r.me.getAsString("NICK"));
		f.put("TIT", c.getAsString("TIT"));
		lineFields(line, f);
		for(SkyDataMap one : r.st.all("chatmems", "CHT_SEQ", c.getAsString("CHT_SEQ"))) {
			boolean self=one.isEqual("USR_SEQ", r.meSeq());
			if(!approved(one) || (!self && one.isEqual("ALM_YN", "N"))) continue;
			r.st.push(r.st.user(one.getAsString("USR_SEQ")), "CHT_CNT", f);
		}
		return Store.result(1);
	}

	/** deleteChtDlg: my line (or any, by a boss); CHT_CNT_DEL to the other members. */
	static SkyDataMap deleteChtDlg(ManiaServer.Req r) {
		SkyDataMap c=chat(r.st, r.s("CHT_SEQ"));
		if(r.me==null || c==null) return noChat();
		SkyDataMap line=r.st.find("chtcnts", "CHT_CNT_SEQ", r.s("CHT_CNT_SEQ"), "CHT_SEQ", c.getAsString("CHT_SEQ"));
		if(line==null) return Store.error(-1, "없는 대화입니다.");
		if(!line.isEqual("USR_SEQ", r.meSeq()) && !boss(c, mem(r.st, c, r.meSeq()))) return noRight();
		r.st.table("chtcnts").remove(line);
		SkyDataMap f=new SkyDataMap();
		f.put("CHT_SEQ", c.getAsString("CHT_SEQ"));
		f.put("CHT_CNT_SEQ", line.getAsString("CHT_CNT_SEQ"));
		for(SkyDataMap one : r.st.all("chatmems", "CHT_SEQ", c.getAsString("CHT_SEQ")))
			if(approved(one) && !one.isEqual("USR_SEQ", r.meSeq())) r.st.push(r.st.user(one.getAsString("USR_SEQ")), "CHT_CNT_DEL", f);
		return Store.result(1);
	}

	// ---- talk: rooms, members, lines ----

	private static long chk(ManiaServer.Req r) { return num(r.p, "CHK_DAT"); }

	private static SkyDataMap tlk(Store st, String tlkSeq) { return st.find("tlks", "TLK_SEQ", tlkSeq); }
	private static SkyDataMap tlkMem(Store st, SkyDataMap t, String usrSeq) {
		return st.find("tlkmems", "TLK_SEQ", t.getAsString("TLK_SEQ"), "USR_SEQ", usrSeq);
	}
	private static boolean in(SkyDataMap m) { return m!=null && !m.isEqual("OUT_YN", "Y"); }
	/** The members still in a room. */
	private static SkyDataList liveMems(Store st, SkyDataMap t) {
		SkyDataList list=new SkyDataList();
		for(SkyDataMap m : st.all("tlkmems", "TLK_SEQ", t.getAsString("TLK_SEQ"))) if(in(m)) list.add(m);
		return list;
	}
	private static SkyDataList lines(Store st, SkyDataMap t) { return st.all("tlkcnts", "TLK_SEQ", t.getAsString("TLK_SEQ")); }
	private static int maxSeq(Store st, SkyDataMap t) {
		int max=0;
		for(SkyDataMap c : lines(st, t)) max=Math.max(max, c.getAsInt("TLK_CNT_SEQ"));
		return max;
	}
	/** The other user of a 1:1 room (also when he left it). */
	private static String other(Store st, SkyDataMap t, String meSeq) {
		for(SkyDataMap m : st.all("tlkmems", "TLK_SEQ", t.getAsString("TLK_SEQ"))) if(!m.isEqual("USR_SEQ", meSeq)) return m.getAsString("USR_SEQ");
		return "";
	}

	/**
	 * The room two users began 1:1 (PP = their two USR_SEQ), or null. It stays theirs when others are invited into it: the
	 * talk screen opened for the friend asks for it again on every resume (getTlkOfPP) and must keep showing that room.
	 */
	private static SkyDataMap pairTlk(Store st, String a, String b) {
		for(SkyDataMap t : st.table("tlks")) if(t.isEqual("PP", pairKey(a, b))) return t;
		return null;
	}
	private static String pairKey(String a, String b) { return a.compareTo(b)<0?a+","+b:b+","+a; }

	private static SkyDataMap newTlk(Store st, String mnaCd, String mulYn, String stamp) {
		SkyDataMap t=new SkyDataMap();
		t.put("TLK_SEQ", String.valueOf(st.next("TLK_SEQ")));
		t.put("MNA_CD", mnaCd);
		t.put("MUL_YN", mulYn);
		t.put("CHG_DAT", stamp);
		Store.stamp(t);
		st.table("tlks").add(t);
		return t;
	}

	/** A member joins (or comes back to) a room: he sees the lines from now on. Nothing for one who is in. */
	private static void join(Store st, SkyDataMap t, String usrSeq, String stamp) {
		SkyDataMap m=tlkMem(st, t, usrSeq);
		if(in(m)) return;
		if(m==null) {
			m=new SkyDataMap();
			m.put("TLK_SEQ", t.getAsString("TLK_SEQ"));
			m.put("USR_SEQ", usrSeq);
			st.table("tlkmems").add(m);
		}
		m.put("REG_DTM", String.valueOf(System.currentTimeMillis()));
		int max=maxSeq(st, t);
		m.put("OUT_YN", "N");
		m.put("JON_AFT", String.valueOf(max));
		m.put("RED_SEQ", String.valueOf(max));
		m.put("CHG_DAT", stamp);
		t.put("CHG_DAT", stamp);
	}

	/** A member has read up to seq: the lines whose unread count drops (and whose MY_RED_YN turns Y for him) are stamped. */
	private static boolean markRead(Store st, SkyDataMap m, int upto, String stamp) {
		int from=m.getAsInt("RED_SEQ");
		if(upto<=from) return false;
		for(SkyDataMap c : st.all("tlkcnts", "TLK_SEQ", m.getAsString("TLK_SEQ"))) {
			int seq=c.getAsInt("TLK_CNT_SEQ");
			if(seq>from && seq<=upto && c.checkSt("USR_SEQ") && !c.isEqual("USR_SEQ", m.getAsString("USR_SEQ"))) c.put("CHG_DAT", stamp);
		}
		m.put("RED_SEQ", String.valueOf(upto));
		return true;
	}

	/** Adds a line by a member (whose reading then reaches it) or a system line (from null); the line and the room are stamped. */
	private static SkyDataMap addLine(Store st, SkyDataMap t, String from, SkyDataMap content, String stamp) {
		SkyDataMap line=new SkyDataMap(content);
		line.put("TLK_CNT_SEQ", String.valueOf(st.next("TLK_CNT_SEQ")));
		line.put("TLK_SEQ", t.getAsString("TLK_SEQ"));
		line.put("MNA_CD", t.getAsString("MNA_CD"));
		if(from!=null) line.put("USR_SEQ", from);
		line.put("CHG_DAT", stamp);
		Store.stamp(line);
		st.table("tlkcnts").add(line);
		t.put("CHG_DAT", stamp);
		if(from!=null) markRead(st, tlkMem(st, t, from), line.getAsInt("TLK_CNT_SEQ"), stamp);
		return line;
	}

	/** TLK / TLK_INV of a line to the members in the room but the sender. */
	private static void pushLine(Store st, SkyDataMap t, SkyDataMap line, SkyDataMap sender, String what) {
		SkyDataMap f=new SkyDataMap();
		f.put("TLK_SEQ", t.getAsString("TLK_SEQ"));
		f.put("TLK_CNT_SEQ", line.getAsString("TLK_CNT_SEQ"));
		f.put("MUL_YN", t.getAsString("MUL_YN"));
		f.put("USR_SEQ", sender.getAsString("USR_SEQ"));
		f.put("NICK", sender.getAsString("NICK"));
		lineFields(line, f);
		if(line.checkSt("CHT_SEQ")) f.put("CHT_SEQ", line.getAsString("CHT_SEQ"));
		for(SkyDataMap m : liveMems(st, t))
			if(!m.isEqual("USR_SEQ", sender.getAsString("USR_SEQ"))) st.push(st.user(m.getAsString("USR_SEQ")), what, f);
	}

	/** What a room's list row shows of a line. */
	private static String summary(SkyDataMap c) {
		if(c.checkSt("CHT_SEQ")) return "[채널 초대] "+c.getAsString("CNT");
		if(c.checkSt("POS_LAT")) return "[위치]";
		if(c.checkSt("LNK_ID")) return "[링크] "+(c.checkSt("LNK_TIT")?c.getAsString("LNK_TIT"):"");
		if(c.checkSt("EMO_CD")) return "[이모티콘]";
		if(c.checkSt("FIL_SEQ")) return "[사진]";
		return c.checkSt("CNT")?c.getAsString("CNT"):"";
	}

	/** A room as I see it (tlklist row, table TLK of the app): the other user and title, members, my last visible line. */
	private static SkyDataMap tlkRow(Store st, SkyDataMap t, String meSeq) {
		SkyDataMap m=tlkMem(st, t, meSeq);
		SkyDataList mems=liveMems(st, t);
		SkyDataMap o=new SkyDataMap();
		o.put("TLK_SEQ", t.getAsString("TLK_SEQ"));
		o.put("MUL_YN", t.getAsString("MUL_YN"));
		o.put("MNA_CD", t.getAsString("MNA_CD"));
		if(t.isEqual("MUL_YN", "N")) {
			String tar=other(st, t, meSeq);
			o.put("TAR_SEQ", tar);
			o.put("TIT", nick(st, tar));
		} else {
			StringBuilder sb=new StringBuilder();
			for(SkyDataMap one : mems) {
				if(one.isEqual("USR_SEQ", meSeq)) continue;
				if(sb.length()>0) sb.append(", ");
				sb.append(nick(st, one.getAsString("USR_SEQ")));
			}
			o.put("TIT", t.checkSt("TIT")?t.getAsString("TIT"):sb.toString());
		}
		o.put("JON_NUM", String.valueOf(mems.size()));
		SkyDataMap last=null;
		int aft=m==null?0:m.getAsInt("JON_AFT");
		for(SkyDataMap c : lines(st, t))
			if(c.getAsInt("TLK_CNT_SEQ")>aft && (last==null || c.getAsInt("TLK_CNT_SEQ")>last.getAsInt("TLK_CNT_SEQ"))) last=c;
		SkyDataMap time=Store.out(last!=null?last:(m!=null?m:t));
		for(String k : new String[] {"TODAY_YN", "REG_DTM_TIME", "REG_DTM_DAY"}) o.put(k, time.get(k));
		o.put("CNT", last==null?"":summary(last));
		if(last!=null && last.checkSt("USR_SEQ")) o.put("USR_SEQ", last.getAsString("USR_SEQ"));
		return o;
	}

	/** A line as I see it (tlkcntlist row, table TLKCNT): NICK, RED_NUM (members in the room who have not read it), MY_RED_YN. */
	private static SkyDataMap cntRow(Store st, SkyDataMap t, SkyDataMap c, String meSeq, SkyDataList mems) {
		SkyDataMap o=Store.out(c);
		int seq=c.getAsInt("TLK_CNT_SEQ");
		int red=0;
		boolean mine=true;
		if(c.checkSt("USR_SEQ")) {
			o.put("NICK", nick(st, c.getAsString("USR_SEQ")));
			for(SkyDataMap m : mems) {
				if(m.isEqual("USR_SEQ", c.getAsString("USR_SEQ")) || m.getAsInt("JON_AFT")>=seq || m.getAsInt("RED_SEQ")>=seq) continue;
				red++;
				if(m.isEqual("USR_SEQ", meSeq)) mine=false;
			}
		}
		o.put("RED_NUM", String.valueOf(red));
		o.put("MY_RED_YN", mine?"Y":"N");
		return o;
	}

	/** The sync reply: my rooms and my visible lines stamped after chk, and the new watermark. */
	static SkyDataMap sync(Store st, String meSeq, long chk, SkyDataMap re) {
		SkyDataList tlks=new SkyDataList();
		SkyDataList cnts=new SkyDataList();
		for(SkyDataMap m : st.all("tlkmems", "USR_SEQ", meSeq)) {
			if(!in(m)) continue;
			SkyDataMap t=tlk(st, m.getAsString("TLK_SEQ"));
			if(t==null) continue;
			if(num(t, "CHG_DAT")>chk || num(m, "CHG_DAT")>chk) tlks.add(tlkRow(st, t, meSeq));
			SkyDataList mems=liveMems(st, t);
			for(SkyDataMap c : lines(st, t))
				if(c.getAsInt("TLK_CNT_SEQ")>m.getAsInt("JON_AFT") && num(c, "CHG_DAT")>chk) cnts.add(cntRow(st, t, c, meSeq, mems));
		}
		Collections.sort(cnts, (a, b) -> a.getAsInt("TLK_CNT_SEQ")-b.getAsInt("TLK_CNT_SEQ"));
		re.put("CHK_DAT", st.chkDat());
		re.put("tlklist", tlks);
		re.put("tlkcntlist", cnts);
		return re;
	}

	private static SkyDataList jonUsers(Store st, SkyDataMap t) {
		SkyDataList list=new SkyDataList();
		for(SkyDataMap m : liveMems(st, t)) {
			SkyDataMap u=st.find("users", "USR_SEQ", m.getAsString("USR_SEQ"));
			if(u!=null) list.add(memSel(u));
		}
		return list;
	}

	// ---- talk calls ----

	/**
	 * getTlkOfPP: our 1:1 room, made when there is none (the target joins it with the first line) or taken up again when I
	 * had left it; refused when the target blocks talk from me (blocks, TLK_REV).
	 */
	static SkyDataMap getTlkOfPP(ManiaServer.Req r) {
		if(r.me==null) return noUser();
		SkyDataMap u=r.st.user(r.s("TAR_SEQ"));
		if(u==null || u==r.me) return Store.error(-1, "대상이 올바르지 않습니다.");
		if(!r.st.canTalk(r.meSeq(), u)) return Store.error(-3, "상대방이 톡을 받지 않는 회원입니다.");
		String stamp=r.st.nextChkDat();
		SkyDataMap t=pairTlk(r.st, r.meSeq(), u.getAsString("USR_SEQ"));
		if(t==null) {
			t=newTlk(r.st, r.s("MNA_CD"), "N", stamp);
			t.put("PP", pairKey(r.meSeq(), u.getAsString("USR_SEQ")));
			join(r.st, t, r.meSeq(), stamp);
			join(r.st, t, u.getAsString("USR_SEQ"), stamp);
			tlkMem(r.st, t, u.getAsString("USR_SEQ")).put("OUT_YN", "Y");
		} else {
			join(r.st, t, r.meSeq(), stamp);
		}
		SkyDataMap re=Store.result(1);
		SkyDataMap row=tlkRow(r.st, t, r.meSeq());
		SkyDataMap tlk=new SkyDataMap();
		for(String k : new String[] {"TLK_SEQ", "TIT", "JON_NUM", "MUL_YN", "TAR_SEQ"}) tlk.put(k, row.get(k));
		tlk.put("ALM_YN", "Y");
		re.put("tlk", tlk);
		sync(r.st, r.meSeq(), chk(r), re);
		boolean listed=false;
		for(SkyDataMap one : re.getAsSkyList("tlklist")) listed|=one.isEqual("TLK_SEQ", t.getAsString("TLK_SEQ"));
		if(!listed) re.getAsSkyList("tlklist").add(row);
		re.put("jonusers", jonUsers(r.st, t));
		return re;
	}

	/** getTlkJonUsers: the members in a room of mine. */
	static SkyDataMap getTlkJonUsers(ManiaServer.Req r) {
		SkyDataMap t=tlk(r.st, r.s("TLK_SEQ"));
		if(t==null || !in(tlkMem(r.st, t, r.meSeq()))) return Store.error(-1, "대화방에 참여하고 있지 않습니다.");
		SkyDataMap re=Store.result(1);
		re.put("jonusers", jonUsers(r.st, t));
		return re;
	}

	/**
	 * sendTalk (★ with an image): my line in a room I am in; in a 1:1 room the other comes back if he had left. TLK to the
	 * others; the reply is the sync (with my line). -3 cannot (no content, not in the room, blocked / TLK_REV), -4 the other
	 * left the service or has no device, -15 banned.
	 */
	static SkyDataMap sendTalk(ManiaServer.Req r) {
		if(r.me==null) return noUser();
		if(r.me.isEqual("BAD_YN", "Y")) return bad();
		SkyDataMap t=tlk(r.st, r.s("TLK_SEQ"));
		if(t==null || !in(tlkMem(r.st, t, r.meSeq()))) return Store.error(-3, "대화방에 참여하고 있지 않습니다.");
		String tar=null;
		if(t.isEqual("MUL_YN", "N")) {
			tar=other(r.st, t, r.meSeq());
			SkyDataMap u=r.st.user(tar);
			if(u==null || !u.checkSt("DEV_ID")) return Store.error(-4, "상대방이 탈퇴했거나 기기를 바꿔 톡을 받을 수 없습니다.");
			if(!r.st.canTalk(r.meSeq(), u)) return Store.error(-3, "상대방에게 톡을 보낼 수 없습니다.");
		}
		SkyDataMap content=new SkyDataMap();
		if(!content(r, content)) return Store.error(-3, "내용을 입력해 주세요.");
		String stamp=r.st.nextChkDat();
		if(tar!=null) join(r.st, t, tar, stamp);
		SkyDataMap line=addLine(r.st, t, r.meSeq(), content, stamp);
		pushLine(r.st, t, line, r.me, "TLK");
		return sync(r.st, r.meSeq(), chk(r), Store.result(1));
	}

	/** setMyRedYn: I have read the room; TLK_RED to the others when their unread counts changed. */
	static SkyDataMap setMyRedYn(ManiaServer.Req r) {
		if(r.me==null) return noUser();
		SkyDataMap t=tlk(r.st, r.s("TLK_SEQ"));
		SkyDataMap m=t==null?null:tlkMem(r.st, t, r.meSeq());
		if(!in(m)) return Store.error(-1, "대화방에 참여하고 있지 않습니다.");
		if(markRead(r.st, m, maxSeq(r.st, t), r.st.nextChkDat())) {
			for(SkyDataMap one : liveMems(r.st, t))
				if(!one.isEqual("USR_SEQ", r.meSeq()))
					r.st.push(r.st.user(one.getAsString("USR_SEQ")), "TLK_RED", new SkyDataMap("TLK_SEQ", t.getAsString("TLK_SEQ")));
		}
		return sync(r.st, r.meSeq(), chk(r), Store.result(1));
	}

	/** inviteTalk: I add users to a room of mine (it becomes a group room); a system line says who; TLK_INV to the others. */
	static SkyDataMap inviteTalk(ManiaServer.Req r) {
		if(r.me==null) return noUser();
		SkyDataMap t=tlk(r.st, r.s("TLK_SEQ"));
		if(t==null || !in(tlkMem(r.st, t, r.meSeq()))) return Store.error(-2, "대화방에 참여하고 있지 않습니다.");
		SkyDataList targets=r.p.getAsSkyList("targets");
		List<SkyDataMap> add=new ArrayList<SkyDataMap>();
		for(SkyDataMap one : targets==null?new SkyDataList():targets) {
			SkyDataMap u=r.st.user(one.getAsString("USR_SEQ"));
			if(u==null || u==r.me || add.contains(u) || in(tlkMem(r.st, t, u.getAsString("USR_SEQ"))) || !r.st.canTalk(r.meSeq(), u)) continue;
			add.add(u);
		}
		if(add.size()==0) return Store.error(-2, "초대할 수 있는 회원이 없습니다.");
		if(liveMems(r.st, t).size()+add.size()>MAX_TLK_MEM) return Store.error(-2, "한 대화방에는 "+MAX_TLK_MEM+"명까지 참여할 수 있습니다.");
		String stamp=r.st.nextChkDat();
		t.put("MUL_YN", "Y");
		StringBuilder names=new StringBuilder();
		for(SkyDataMap u : add) {
			join(r.st, t, u.getAsString("USR_SEQ"), stamp);
			if(names.length()>0) names.append(", ");
			names.append(u.getAsString("NICK"));
		}
		SkyDataMap line=addLine(r.st, t, null, new SkyDataMap("CNT", r.me.getAsString("NICK")+"님이 "+names+"님을 초대했습니다."), stamp);
		pushLine(r.st, t, line, r.me, "TLK_INV");
		return sync(r.st, r.meSeq(), chk(r), Store.result(1));
	}

	/** delTalk: I leave a room (a group room gets a system line). */
	static SkyDataMap delTalk(ManiaServer.Req r) {
		if(r.me==null) return noUser();
		SkyDataMap t=tlk(r.st, r.s("TLK_SEQ"));
		SkyDataMap m=t==null?null:tlkMem(r.st, t, r.meSeq());
		if(!in(m)) return Store.result(1);
		String stamp=r.st.nextChkDat();
		markRead(r.st, m, maxSeq(r.st, t), stamp);
		m.put("OUT_YN", "Y");
		m.put("CHG_DAT", stamp);
		t.put("CHG_DAT", stamp);
		if(t.isEqual("MUL_YN", "Y") && liveMems(r.st, t).size()>0)
			addLine(r.st, t, null, new SkyDataMap("CNT", r.me.getAsString("NICK")+"님이 나갔습니다."), stamp);
		return Store.result(1);
	}
}
