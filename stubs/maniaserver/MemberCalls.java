package maniaserver;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;

/**
 * Calls of the replacement server (see ManiaServer): start-up, accounts and devices, profile, albums, relations, the home
 * tiles, and getInviteList (selectTknList is answered by BoardCalls).
 * A user is a row of table users: the profile (USR_SEQ, MNA_CD, EML, PWD, USR_FLG, NICK, SEX, AGE, USR_STS_ST, KAO_EML),
 * the device (DEV_ID, PUT_ID, PND_DEV_ID = a device waiting for setDevToMe after a -4 login), BAD_YN/BAD_TIL_ST, VIT_NUM,
 * SUG_USR_SEQ (recommender), TLK_REV, DEL_YN (left), and, from data.txt "userdefault", the NMC profile (TLK_NM, TLK_STS,
 * PUR_CD, LOC_CD, ASK_TMP_ST, ON_YN) and the wallet (PNT, STR_PNT, BUY_PST, SAV_PST, PAY_YN, SUB_YN).
 * Relations are table rels (Store.setRel / myRel), album images table usrimgs (FIL_SEQ, USR_SEQ, MNA_CD).
 */
class MemberCalls {
	/** The code of a refusal that carries its ErrSt (the callers show ErrSt for any code they do not handle). */
	private static final int NO = -9;

	static void register(Map<String, ManiaServer.Call> calls) {
		calls.put("maniam/getMyInfoWithDevid", MemberCalls::getMyInfoWithDevid);
		calls.put("maniam/getStarUpInfo", MemberCalls::getStarUpInfo);
		calls.put("maniam/createBypassUser", MemberCalls::createBypassUser);
		calls.put("maniam/regNewWithDevid", MemberCalls::regNewWithDevid);
		calls.put("maniam/checkDupNick", MemberCalls::checkDupNick);
		calls.put("maniam/checkSugNick", MemberCalls::checkSugNick);
		calls.put("maniam/login", MemberCalls::login);
		calls.put("maniam/googleLogin", r -> snsLogin(r, "GOL"));
		calls.put("maniam/kakaoLogin", r -> snsLogin(r, "KAO"));
		calls.put("maniam/setDevToMe", MemberCalls::setDevToMe);
		calls.put("maniam/setPutId", MemberCalls::setPutId);
		calls.put("maniam/freeDev", r -> leave(r, false));
		calls.put("maniam/exitUsr", r -> leave(r, true));
		calls.put("maniam/getServerVersion", MemberCalls::getServerVersion);
		calls.put("maniam/saveUserInfo", MemberCalls::saveUserInfo);
		calls.put("maniam/saveUserInfoFile", MemberCalls::saveUserInfo);
		calls.put("maniam/setBkgImg", r -> r.file==null?Store.error(NO, "사진을 올리지 못했습니다."):setBkgImg(r));
		calls.put("maniam/setBkgNull", MemberCalls::setBkgImg);
		calls.put("maniam/getUserImageList", r -> album(r, Store.result(1)));
		calls.put("maniam/addUserImage", MemberCalls::addUserImage);
		calls.put("maniam/deleteUsrImg", MemberCalls::deleteUsrImg);
		calls.put("maniam/getHomeMenu", MemberCalls::getHomeMenu);
		calls.put("maniam/searchMember", MemberCalls::searchMember);
		calls.put("maniam/getMemberList", MemberCalls::getMemberList);
		calls.put("maniam/getFriendList", MemberCalls::getFriendList);
		calls.put("maniam/doFriend", r -> relate(r, "doFriend"));
		calls.put("maniam/unFriend", r -> relate(r, "unFriend"));
		calls.put("maniam/doBlock", r -> relate(r, "doBlock"));
		calls.put("maniam/unBlock", r -> relate(r, "unBlock"));
		calls.put("maniam/getMyBlockList", MemberCalls::getMyBlockList);
		calls.put("maniam/getUserDetailInfo", MemberCalls::getUserDetail);
		calls.put("maniam/getUserDetailMmc", MemberCalls::getUserDetail);
		calls.put("maniam/getInviteList", MemberCalls::getInviteList);
		calls.put("maniam/getUserForPst", MemberCalls::getUserForPst);
	}

	// ------------------------------------------------------------------ start-up and devices

	private static SkyDataMap getMyInfoWithDevid(ManiaServer.Req r) {
		if(r.st.data.checkSt("MOVED_URL")) return moved(r);
		SkyDataMap u=one(r.st, r.s("MNA_CD"), "DEV_ID", r.s("DEV_ID"));
		if(u==null) return startInfo(r, Store.result(-1));
		u.put("APP_VER", r.s("APP_VER"));
		SkyDataMap re=startInfo(r, Store.result(1));
		re.put("myinfo", myinfo(r.st, u));
		return re;
	}

	/** A known local user: still this device's? The device keeps its own talk watermark. */
	private static SkyDataMap getStarUpInfo(ManiaServer.Req r) {
		if(r.st.data.checkSt("MOVED_URL")) return moved(r);
		SkyDataMap u=r.me;
		if(u==null || !r.p.checkSt("DEV_ID") || !u.isEqual("DEV_ID", r.s("DEV_ID"))) return startInfo(r, Store.result(-1));
		u.put("APP_VER", r.s("APP_VER"));
		u.put("DEV_INF", r.s("DEV_INF"));
		SkyDataMap re=startInfo(r, Store.result(1));
		re.put("myinfo", myinfo(r.st, u));
		if(r.p.checkSt("CHK_DAT")) re.put("CHK_DAT", r.s("CHK_DAT"));
		return re;
	}

	/** This mania is served from another host now (the setting MOVED_URL): -20000 with HTTP_URL, where the app starts again. */
	private static SkyDataMap moved(ManiaServer.Req r) {
		SkyDataMap re=Store.result(-20000);
		re.put("HTTP_URL", r.st.data.getAsString("MOVED_URL"));
		return re;
	}

	/** The start-up data of data.txt, sent with every start-up reply (the codes only when the app's version is older). */
	private static SkyDataMap startInfo(ManiaServer.Req r, SkyDataMap re) {
		SkyDataMap d=r.st.data;
		re.put("CHK_DAT", r.st.chkDat());
		for(String k : new String[] {"PUT_YN", "APP_VER", "NEW_CLS", "MIN_AGE", "AD_YN"}) re.put(k, d.get(k));
		re.put("appinfo", d.getAsSkyMap("appinfo"));
		re.put("mainmenulist", d.getAsSkyList("mainmenulist"));
		re.put("brdkndlist", d.getAsSkyList("brdkndlist"));
		SkyDataList coms=d.getAsSkyList("coms");
		for(SkyDataMap c : coms) {
			if(c.isEqual("PAR_CD", "VER") && !c.isEqual("NUM_ETC", r.s("NUM_ETC"))) re.put("coms", coms);
		}
		return re;
	}

	private static SkyDataMap createBypassUser(ManiaServer.Req r) {
		if(!r.p.checkSt("DEV_ID") || one(r.st, r.s("MNA_CD"), "DEV_ID", r.s("DEV_ID"))!=null) return Store.result(-1);
		SkyDataMap u=newUser(r, "NOR");
		u.put("NICK", "손님"+u.getAsString("USR_SEQ"));
		u.put("TLK_NM", u.get("NICK"));
		u.put("SEX", "M");
		u.put("AGE", "24");
		bindDev(r.st, u, r.s("DEV_ID"));
		SkyDataMap re=Store.result(1);
		re.put("myinfo", myinfo(r.st, u));
		re.put("CHK_DAT", r.st.chkDat());
		return re;
	}

	private static SkyDataMap setDevToMe(ManiaServer.Req r) {
		SkyDataMap u=r.me;
		if(u==null) return Store.error(NO, "회원 정보가 없습니다.");
		if(!r.p.checkSt("DEV_ID") || !(u.isEqual("PND_DEV_ID", r.s("DEV_ID")) || u.isEqual("DEV_ID", r.s("DEV_ID"))))
			return Store.error(NO, "다시 로그인해 주세요.");
		bindDev(r.st, u, r.s("DEV_ID"));
		SkyDataMap re=Store.result(1);
		re.put("CHK_DAT", r.st.chkDat());
		return re;
	}

	/** The FCM token of a device: from doc (with USR_SEQ) or from FCMIDService (DEV_ID only). */
	private static SkyDataMap setPutId(ManiaServer.Req r) {
		SkyDataMap u=r.me;
		if(u==null || !u.isEqual("DEV_ID", r.s("DEV_ID"))) u=one(r.st, r.s("MNA_CD"), "DEV_ID", r.s("DEV_ID"));
		if(u==null) return Store.result(-1);
		u.put("PUT_ID", r.s("PUT_ID"));
		return Store.result(1);
	}

	/** freeDev unbinds the device; exitUsr also closes the account. A banned user can do neither. */
	private static SkyDataMap leave(ManiaServer.Req r, boolean exit) {
		SkyDataMap u=r.me;
		if(u==null || !u.isEqual("DEV_ID", r.s("DEV_ID"))) return Store.error(NO, "회원 정보가 없습니다.");
		if(u.isEqual("BAD_YN", "Y")) return Store.error(-15, "이용이 제한된 회원은 할 수 없습니다.");
		u.put("DEV_ID", "");
		u.put("PUT_ID", "");
		if(exit) u.put("DEL_YN", "Y");
		return Store.result(1);
	}

	// ------------------------------------------------------------------ join and login

	private static SkyDataMap checkDupNick(ManiaServer.Req r) {
		String nick=r.s("NICK").trim();
		if(nick.length()==0 || one(r.st, r.s("MNA_CD"), "NICK", nick)!=null) return Store.result(-1);
		return Store.result(1);
	}

	/** The recommender by nick; -2 for an account that joined before (the event is for new accounts). */
	private static SkyDataMap checkSugNick(ManiaServer.Req r) {
		SkyDataMap sug=one(r.st, r.s("MNA_CD"), "NICK", r.s("SUG_NICK").trim());
		if(sug==null) return Store.result(-1);
		for(SkyDataMap u : r.st.all("users", "EML", r.s("EML").trim()))
			if(r.p.checkSt("EML") && u.isEqual("USR_FLG", flg(r))) return Store.result(-2);
		SkyDataMap re=Store.result(1);
		re.put("SUG_USR_SEQ", sug.getAsString("USR_SEQ"));
		return re;
	}

	private static SkyDataMap regNewWithDevid(ManiaServer.Req r) {
		String eml=r.s("EML").trim();
		String nick=r.s("NICK").trim();
		if(eml.length()==0 || nick.length()==0 || !r.p.checkSt("SEX") || !r.p.checkSt("AGE")) return Store.error(NO, "입력한 내용을 확인해 주세요.");
		if(byEml(r, eml, flg(r))!=null) return Store.result(-1);
		if(one(r.st, r.s("MNA_CD"), "NICK", nick)!=null) return Store.error(NO, "이미 사용 중인 닉네임입니다.");
		if(flg(r).equals("NOR") && (!r.p.checkSt("PWD") || !r.s("PWD").equals(r.s("PWD_CHK"))))
			return Store.error(NO, "비밀번호를 확인해 주세요.");
		SkyDataMap u=newUser(r, flg(r));
		u.put("EML", eml);
		if(flg(r).equals("NOR")) u.put("PWD", r.s("PWD"));
		u.put("NICK", nick);
		u.put("TLK_NM", nick);
		u.put("SEX", r.s("SEX"));
		u.put("AGE", r.s("AGE"));
		u.put("KAO_EML", r.p.get("KAO_EML"));
		if(r.st.user(r.s("SUG_USR_SEQ"))!=null) u.put("SUG_USR_SEQ", r.s("SUG_USR_SEQ"));
		bindDev(r.st, u, r.s("DEV_ID"));
		importPrf(r.st, u, r.s("PRF_URL"));
		SkyDataMap re=Store.result(1);
		re.put("myinfo", myinfo(r.st, u));
		re.put("CHK_DAT", r.st.chkDat());
		return re;
	}

	/** Email and password: -1 unknown email, -9 an email of another sign-in kind, -2 wrong password, -3 no profile yet. */
	private static SkyDataMap login(ManiaServer.Req r) {
		SkyDataMap u=byEml(r, r.s("EML").trim(), flg(r));
		if(u==null) {
			for(SkyDataMap o : r.st.all("users", "EML", r.s("EML").trim())) if(live(o, r.s("MNA_CD"))) return Store.result(NO);
			return Store.result(-1);
		}
		if(!r.p.checkSt("PWD") || !u.isEqual("PWD", r.s("PWD"))) return Store.result(-2);
		if(!u.checkSt("NICK")) return Store.result(-3);
		return signIn(r, u);
	}

	/** Google (GOL) and Kakao (KAO) accounts, by the account id sent as EML: -1 not joined yet. */
	private static SkyDataMap snsLogin(ManiaServer.Req r, String flg) {
		SkyDataMap u=byEml(r, r.s("EML").trim(), flg);
		if(u==null) return Store.result(-1);
		if(r.p.checkSt("KAO_EML")) u.put("KAO_EML", r.s("KAO_EML"));
		SkyDataMap re=signIn(r, u);
		if(re.getAsInt("ResultCode")==1) importPrf(r.st, u, r.s("PRF_URL"));
		return re;
	}

	/** Binds this device, or -4 when the account is in use on another device (setDevToMe then moves it here). */
	private static SkyDataMap signIn(ManiaServer.Req r, SkyDataMap u) {
		if(u.checkSt("DEV_ID") && !u.isEqual("DEV_ID", r.s("DEV_ID"))) {
			u.put("PND_DEV_ID", r.s("DEV_ID"));
			SkyDataMap re=Store.result(-4);
			re.put("myinfo", myinfo(r.st, u));
			return re;
		}
		bindDev(r.st, u, r.s("DEV_ID"));
		u.put("APP_VER", r.s("APP_VER"));
		SkyDataMap re=Store.result(1);
		re.put("myinfo", myinfo(r.st, u));
		re.put("CHK_DAT", r.st.chkDat());
		return re;
	}

	// ------------------------------------------------------------------ my profile and album

	private static SkyDataMap getServerVersion(ManiaServer.Req r) {
		if(r.me==null) return Store.error(NO, "회원 정보가 없습니다.");
		SkyDataMap re=Store.result(1);
		re.put("myinfo", myinfo(r.st, r.me));
		re.put("mynmc", mynmc(r.me));
		return re;
	}

	/** saveUserInfo and saveUserInfoFile (the file is the new profile image). */
	private static SkyDataMap saveUserInfo(ManiaServer.Req r) {
		SkyDataMap u=r.me;
		if(u==null) return Store.error(NO, "회원 정보가 없습니다.");
		String nick=r.s("NICK").trim();
		if(nick.length()>0 && !u.isEqual("NICK", nick)) {
			if(one(r.st, u.getAsString("MNA_CD"), "NICK", nick)!=null) return Store.error(-1, "이미 사용 중인 닉네임입니다.");
			u.put("NICK", nick);
		}
		String lock=r.st.data.getAsSkyMap("appinfo").getAsString("INFO_LOCK");
		if(r.p.checkSt("SEX") && (lock==null || lock.indexOf("sex")<0)) u.put("SEX", r.s("SEX"));
		if(r.p.checkSt("AGE")) u.put("AGE", r.s("AGE"));
		if(r.p.get("USR_STS_ST")!=null) u.put("USR_STS_ST", r.s("USR_STS_ST"));
		if(r.p.checkSt("PUR_CD")) u.put("PUR_CD", r.s("PUR_CD"));
		if(r.p.checkSt("ASK_TMP_ST")) u.put("ASK_TMP_ST", r.s("ASK_TMP_ST"));
		if(r.p.isEqual("DEL_PRF_IMG", "Y")) r.st.image("prf", u.getAsString("USR_SEQ"), null);
		if(r.file!=null) r.st.image("prf", u.getAsString("USR_SEQ"), r.file);
		SkyDataMap re=Store.result(1);
		re.put("myinfo", myinfo(r.st, u));
		return re;
	}

	/** setBkgImg (with the file) and setBkgNull (without). */
	private static SkyDataMap setBkgImg(ManiaServer.Req r) {
		if(r.me==null) return Store.error(NO, "회원 정보가 없습니다.");
		r.st.image("bkg", r.meSeq(), r.file);
		return Store.result(1);
	}

	/** The album of the caller: USR_SEQ is the album owner (BoardImageViewer sends the owner's). */
	private static SkyDataMap album(ManiaServer.Req r, SkyDataMap re) {
		if(r.me==null) return Store.error(NO, "회원 정보가 없습니다.");
		re.put("list", imgs(r.st, r.meSeq()));
		return re;
	}

	private static SkyDataMap addUserImage(ManiaServer.Req r) {
		if(r.me==null || r.file==null) return Store.error(NO, "사진을 올리지 못했습니다.");
		SkyDataMap img=new SkyDataMap();
		img.put("FIL_SEQ", String.valueOf(r.st.next("FIL_SEQ")));
		img.put("USR_SEQ", r.meSeq());
		img.put("MNA_CD", r.me.get("MNA_CD"));
		Store.stamp(img);
		r.st.table("usrimgs").add(img);
		r.st.image("usr", img.getAsString("FIL_SEQ"), r.file);
		return album(r, Store.result(1));
	}

	private static SkyDataMap deleteUsrImg(ManiaServer.Req r) {
		SkyDataMap img=r.st.find("usrimgs", "FIL_SEQ", r.s("FIL_SEQ"), "USR_SEQ", r.meSeq());
		if(img==null) return Store.error(NO, "없는 사진입니다.");
		r.st.table("usrimgs").remove(img);
		r.st.image("usr", img.getAsString("FIL_SEQ"), null);
		return album(r, Store.result(1));
	}

	// ------------------------------------------------------------------ home

	/** The home tiles of data.txt and, with NOTI_YN=Y, the newest ROW_NUM notices (board kind NOTI). */
	private static SkyDataMap getHomeMenu(ManiaServer.Req r) {
		SkyDataMap re=Store.result(1);
		re.put("menulist", r.st.data.getAsSkyList("homemenulist"));
		SkyDataList notis=new SkyDataList();
		if(r.p.isEqual("NOTI_YN", "Y")) {
			for(SkyDataMap b : r.st.all("boards", "BRD_KND_CD", "NOTI"))
				if(b.isEqual("MNA_CD", r.s("MNA_CD")) && !b.isEqual("DEL_YN", "Y")) notis.add(b);
			notis=Store.pageDesc(notis, "BRD_SEQ", new SkyDataMap(), r.p.getAsInt("ROW_NUM")<1?2:r.p.getAsInt("ROW_NUM"));
		}
		re.put("brdlist", notis);
		return re;
	}

	// ------------------------------------------------------------------ members and relations

	private static SkyDataMap searchMember(ManiaServer.Req r) {
		String tkn=r.s("TOKEN").trim();
		SkyDataList list=new SkyDataList();
		if(tkn.length()>0) {
			for(SkyDataMap u : others(r)) {
				if(!u.getAsString("NICK").contains(tkn)) continue;
				SkyDataMap m=memSel(u);
				m.put("FRD_CD", r.st.myRel(r.meSeq(), u.getAsString("USR_SEQ")));
				list.add(m);
			}
		}
		SkyDataMap re=Store.result(1);
		re.put("members", list);
		return re;
	}

	/** All members by nick, a page after START_NICK, optionally those whose nick holds TOKEN. */
	private static SkyDataMap getMemberList(ManiaServer.Req r) {
		SkyDataList all=others(r);
		Collections.sort(all, (a, b) -> a.getAsString("NICK").compareTo(b.getAsString("NICK")));
		int rowNum=30;
		SkyDataList list=new SkyDataList();
		for(SkyDataMap u : all) {
			if(list.size()>=rowNum) break;
			if(r.p.checkSt("START_NICK") && u.getAsString("NICK").compareTo(r.s("START_NICK"))<=0) continue;
			if(r.p.checkSt("TOKEN") && !u.getAsString("NICK").contains(r.s("TOKEN"))) continue;
			list.add(frdRow(r, u));
		}
		SkyDataMap re=Store.result(1);
		re.put("list", list);
		re.put("ROW_NUM", String.valueOf(rowNum));
		re.put("memnum", new SkyDataMap("MEM_NUM", String.valueOf(all.size()+(r.me==null?0:1))));
		return re;
	}

	/** Whom I follow and who follows me (not those I blocked), with the counts by kind. */
	private static SkyDataMap getFriendList(ManiaServer.Req r) {
		if(r.me==null) return Store.error(NO, "회원 정보가 없습니다.");
		SkyDataList list=new SkyDataList();
		int my=0, t=0, tar=0;
		for(SkyDataMap u : others(r)) {
			String seq=u.getAsString("USR_SEQ");
			boolean mine=r.st.follows(r.meSeq(), seq), yours=r.st.follows(seq, r.meSeq());
			if(r.st.myRel(r.meSeq(), seq).equals("B") || !(mine || yours)) continue;
			if(mine && yours) t++;
			else if(mine) my++;
			else tar++;
			list.add(frdRow(r, u));
		}
		SkyDataMap sts=new SkyDataMap();
		sts.put("MY_NUM", String.valueOf(my));
		sts.put("T_NUM", String.valueOf(t));
		sts.put("TAR_NUM", String.valueOf(tar));
		SkyDataMap re=Store.result(1);
		re.put("list", list);
		re.put("frdsts", sts);
		return re;
	}

	/** doFriend (O; a PUS_MSG WHT=FRD to the target), unFriend, doBlock (B), unBlock: the reply holds the new tar. */
	private static SkyDataMap relate(ManiaServer.Req r, String what) {
		SkyDataMap u=r.st.user(r.s("TAR_SEQ"));
		if(r.me==null || u==null || u==r.me) return Store.error(-1, "대상이 올바르지 않습니다.");
		String me=r.meSeq(), seq=u.getAsString("USR_SEQ");
		if(what.equals("doFriend")) {
			if(r.st.blocked(me, seq)) return Store.error(-1, "차단된 회원과는 친구가 될 수 없습니다.");
			if(!r.st.follows(me, seq)) {
				r.st.setRel(me, seq, "O");
				SkyDataMap msg=new SkyDataMap();
				msg.put("CNT", r.me.getAsString("NICK")+"님이 회원님을 친구로 추가했습니다.");
				msg.put("CLS", "com.sky.and.mania.acts.talk.Talk");
				msg.put("WHT", "FRD");
				msg.put("USR_SEQ", me);
				r.st.push(u, "PUS_MSG", msg);
			}
		} else if(what.equals("unFriend")) {
			if(r.st.follows(me, seq)) r.st.setRel(me, seq, "");
		} else if(what.equals("doBlock")) {
			r.st.setRel(me, seq, "B");
		} else if(r.st.myRel(me, seq).equals("B")) {
			r.st.setRel(me, seq, "");
		}
		SkyDataMap re=Store.result(1);
		re.put("tar", r.st.tar(r.me, u));
		return re;
	}

	private static SkyDataMap getMyBlockList(ManiaServer.Req r) {
		SkyDataList list=new SkyDataList();
		for(SkyDataMap rel : r.st.all("rels", "USR_SEQ", r.meSeq())) {
			SkyDataMap u=r.st.user(rel.getAsString("TAR_SEQ"));
			if(u==null || !rel.isEqual("FRD_CD", "B")) continue;
			SkyDataMap m=new SkyDataMap("USR_SEQ", u.getAsString("USR_SEQ"));
			m.put("NICK", u.getAsString("NICK"));
			list.add(m);
		}
		SkyDataMap re=Store.result(1);
		re.put("list", list);
		return re;
	}

	/** getUserDetailInfo / getUserDetailMmc: the target (without NICK when there is none), its album; VIT_YN counts a visit. */
	private static SkyDataMap getUserDetail(ManiaServer.Req r) {
		SkyDataMap u=r.st.user(r.s("TAR_SEQ"));
		SkyDataMap re=Store.result(1);
		if(u==null) {
			re.put("tar", new SkyDataMap("USR_SEQ", r.s("TAR_SEQ")));
			return re;
		}
		if(r.p.isEqual("VIT_YN", "Y") && u!=r.me) u.put("VIT_NUM", String.valueOf(Math.max(0, u.getAsInt("VIT_NUM"))+1));
		SkyDataMap tar=r.st.tar(r.me, u);
		tar.putAll(mynmc(u));
		tar.put("CAN_NMC_YN", (u!=r.me && !r.st.blocked(r.meSeq(), u.getAsString("USR_SEQ")) && !u.isEqual("ON_YN", "N"))?"Y":"N");
		re.put("tar", tar);
		if(r.p.isEqual("USR_IMG_YN", "Y")) re.put("imgs", imgs(r.st, u.getAsString("USR_SEQ")));
		return re;
	}

	/** My friends who may join talk TLK_SEQ: not in it yet (table tlkmems: TLK_SEQ, USR_SEQ[, OUT_YN=Y]), and JON_NUM. */
	private static SkyDataMap getInviteList(ManiaServer.Req r) {
		if(r.me==null) return Store.error(NO, "회원 정보가 없습니다.");
		SkyDataList mems=new SkyDataList();
		for(SkyDataMap m : r.st.all("tlkmems", "TLK_SEQ", r.s("TLK_SEQ"))) if(!m.isEqual("OUT_YN", "Y")) mems.add(m);
		SkyDataList list=new SkyDataList();
		for(SkyDataMap u : others(r)) {
			String seq=u.getAsString("USR_SEQ");
			boolean in=false;
			for(SkyDataMap m : mems) in|=m.isEqual("USR_SEQ", seq);
			if(in || !r.st.follows(r.meSeq(), seq) || !r.st.canTalk(r.meSeq(), u)) continue;
			list.add(memSel(u));
		}
		SkyDataMap re=Store.result(1);
		re.put("JON_NUM", String.valueOf(mems.size()));
		re.put("list", list);
		return re;
	}

	/** The heart gift target (its NMC profile) and my wallet. */
	private static SkyDataMap getUserForPst(ManiaServer.Req r) {
		SkyDataMap u=r.st.user(r.s("TAR_SEQ"));
		if(r.me==null || u==null) return Store.error(-1, "대상이 올바르지 않습니다.");
		SkyDataMap tar=mynmc(u);
		for(String k : new String[] {"USR_SEQ", "SEX", "AGE"}) tar.put(k, u.get(k));
		SkyDataMap re=Store.result(1);
		re.put("tar", tar);
		re.put("pnt", Store.pnt(r.me));
		return re;
	}

	// ------------------------------------------------------------------ helpers

	private static String flg(ManiaServer.Req r) { return r.p.checkSt("USR_FLG")?r.s("USR_FLG"):"NOR"; }

	private static boolean live(SkyDataMap u, String mnaCd) { return !u.isEqual("DEL_YN", "Y") && u.isEqual("MNA_CD", mnaCd); }

	/** The live user of this mania whose key equals a non-empty val. */
	private static SkyDataMap one(Store st, String mnaCd, String key, String val) {
		if(val==null || val.length()==0) return null;
		for(SkyDataMap u : st.all("users", key, val)) if(live(u, mnaCd)) return u;
		return null;
	}

	private static SkyDataMap byEml(ManiaServer.Req r, String eml, String flg) {
		for(SkyDataMap u : r.st.all("users", "EML", eml)) if(eml.length()>0 && live(u, r.s("MNA_CD")) && u.isEqual("USR_FLG", flg)) return u;
		return null;
	}

	/** The live users of my mania but me. */
	private static SkyDataList others(ManiaServer.Req r) {
		SkyDataList list=new SkyDataList();
		for(SkyDataMap u : r.st.table("users")) if(live(u, r.s("MNA_CD")) && u!=r.me) list.add(u);
		return list;
	}

	private static SkyDataMap newUser(ManiaServer.Req r, String flg) {
		SkyDataMap u=new SkyDataMap(r.st.data.getAsSkyMap("userdefault"));
		u.put("USR_SEQ", String.valueOf(r.st.next("USR_SEQ")));
		u.put("MNA_CD", r.s("MNA_CD"));
		u.put("USR_FLG", flg);
		u.put("APP_VER", r.s("APP_VER"));
		Store.stamp(u);
		r.st.table("users").add(u);
		return u;
	}

	/** A device belongs to one user: it leaves any other user, and a new device needs a new FCM token. */
	private static void bindDev(Store st, SkyDataMap u, String devId) {
		for(SkyDataMap o : st.all("users", "DEV_ID", devId)) {
			if(o==u) continue;
			o.put("DEV_ID", "");
			o.put("PUT_ID", "");
		}
		if(!u.isEqual("DEV_ID", devId)) u.put("PUT_ID", "");
		u.put("DEV_ID", devId);
		u.remove("PND_DEV_ID");
	}

	/** The MyInfo map: the profile keys and the alarm defaults of data.txt (the app keeps its own alarm settings). */
	private static SkyDataMap myinfo(Store st, SkyDataMap u) {
		SkyDataMap m=new SkyDataMap(st.data.getAsSkyMap("almdefault"));
		for(String k : new String[] {"USR_SEQ", "MNA_CD", "NICK", "SEX", "AGE", "EML", "USR_FLG", "USR_STS_ST", "PUT_ID", "BAD_YN", "BAD_TIL_ST", "VIT_NUM"})
			m.put(k, u.get(k));
		return m;
	}

	/** A user's NMC profile (TLK_NM and TLK_STS fall back on NICK and USR_STS_ST). */
	private static SkyDataMap mynmc(SkyDataMap u) {
		SkyDataMap m=new SkyDataMap();
		m.put("TLK_NM", u.checkSt("TLK_NM")?u.get("TLK_NM"):u.get("NICK"));
		m.put("TLK_STS", u.checkSt("TLK_STS")?u.get("TLK_STS"):u.get("USR_STS_ST"));
		for(String k : new String[] {"PUR_CD", "LOC_CD", "ASK_TMP_ST"}) m.put(k, u.get(k));
		return m;
	}

	/** A member row for pickers (MemSel). */
	private static SkyDataMap memSel(SkyDataMap u) {
		SkyDataMap m=new SkyDataMap();
		for(String k : new String[] {"USR_SEQ", "NICK", "SEX", "USR_STS_ST"}) m.put(k, u.get(k));
		return m;
	}

	/** A member row of the friend lists: FRD_REL friend (mutual) / follow (only I follow) / follower, TLK_CAN_YN, NEW_YN (followed me today). */
	private static SkyDataMap frdRow(ManiaServer.Req r, SkyDataMap u) {
		SkyDataMap m=memSel(u);
		String seq=u.getAsString("USR_SEQ");
		String cd=r.st.myRel(r.meSeq(), seq);
		String rel="";
		if(cd.equals("T")) rel="friend";
		else if(cd.equals("O")) rel="follow";
		else if(r.st.follows(seq, r.meSeq())) rel="follower";
		m.put("FRD_REL", rel);
		m.put("TLK_CAN_YN", r.st.canTalk(r.meSeq(), u)?"Y":"N");
		SkyDataMap fol=r.st.find("rels", "USR_SEQ", seq, "TAR_SEQ", r.meSeq());
		boolean isNew=fol!=null && r.st.follows(seq, r.meSeq())
			&& System.currentTimeMillis()-Long.parseLong(fol.getAsString("REG_DTM"))<24L*60*60*1000;
		m.put("NEW_YN", isNew?"Y":"N");
		return m;
	}

	private static SkyDataList imgs(Store st, String usrSeq) {
		SkyDataList list=new SkyDataList();
		for(SkyDataMap img : st.all("usrimgs", "USR_SEQ", usrSeq)) {
			SkyDataMap m=new SkyDataMap("FIL_SEQ", img.getAsString("FIL_SEQ"));
			m.put("MNA_CD", img.get("MNA_CD"));
			list.add(m);
		}
		return list;
	}

	/** Takes the profile photo of a Kakao account (PRF_URL) as the profile image; nothing when it cannot be read. */
	private static void importPrf(Store st, SkyDataMap u, String url) {
		if(url==null || !url.startsWith("http")) return;
		try {
			HttpURLConnection con=(HttpURLConnection)new URL(url).openConnection();
			con.setConnectTimeout(3000);
			con.setReadTimeout(5000);
			if(con.getResponseCode()!=200) return;
			InputStream is=con.getInputStream();
			ByteArrayOutputStream out=new ByteArrayOutputStream();
			byte[] buf=new byte[8192];
			int len;
			while((len=is.read(buf))!=-1) out.write(buf, 0, len);
			is.close();
			st.image("prf", u.getAsString("USR_SEQ"), out.toByteArray());
		} catch(Exception e) {
		}
	}
}
