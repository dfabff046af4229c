package maniaserver;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The data of the replacement server (see ManiaServer), kept in memory while it runs: named tables of SkyDataMap rows,
 * sequence counters, uploaded images and the push outbox. It starts from the data file stubs/maniaserver/data.txt
 * (a SkyDataMap in trans format: the app's settings, menus, board kinds, codes and the tables' first rows).
 */
public class Store {
	public final SkyDataMap data=new SkyDataMap();
	private final Map<String, SkyDataList> tables=new HashMap<String, SkyDataList>();
	private final Map<String, Integer> seqs=new HashMap<String, Integer>();
	private final Map<String, byte[]> images=new HashMap<String, byte[]>();
	private final Map<String, SkyDataList> outbox=new HashMap<String, SkyDataList>();

	Store() {
		try {
			File f=new File(System.getProperty("mania.data", "stubs/maniaserver/data.txt"));
			data.parseFromTransSt(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
		} catch(Exception e) {
			throw new IllegalStateException("mania server: cannot read its data file", e);
		}
		SkyDataMap first=data.getAsSkyMap("tables");
		if(first==null) return;
		for(String name : new String[] {"users", "boards", "mdas", "apps", "ranks", "products", "phonechats", "chats", "chatmems"}) {
			SkyDataList rows=first.getAsSkyList(name);
			if(rows==null) continue;
			for(SkyDataMap row : rows) { stamp(row); table(name).add(row); }
		}
	}

	/** The rows of a table (made empty on first use). */
	public SkyDataList table(String name) {
		SkyDataList t=tables.get(name);
		if(t==null) { t=new SkyDataList(); tables.put(name, t); }
		return t;
	}

	/** The next value of a sequence, above every value of that key already in the data file's tables. */
	public int next(String key) {
		Integer v=seqs.get(key);
		if(v==null) {
			v=0;
			for(SkyDataList t : tables.values()) for(SkyDataMap row : t) v=Math.max(v, row.getAsInt(key));
		}
		seqs.put(key, v+1);
		return v+1;
	}

	/** The first row of a table whose key equals val, or null. */
	public SkyDataMap find(String table, String key, String val) {
		if(val==null) return null;
		for(SkyDataMap row : table(table)) if(row.isEqual(key, val)) return row;
		return null;
	}
	/** The first row whose two keys equal the two values, or null. */
	public SkyDataMap find(String table, String key, String val, String key2, String val2) {
		if(val==null || val2==null) return null;
		for(SkyDataMap row : table(table)) if(row.isEqual(key, val) && row.isEqual(key2, val2)) return row;
		return null;
	}
	/** Every row of a table whose key equals val, in table order. */
	public SkyDataList all(String table, String key, String val) {
		SkyDataList list=new SkyDataList();
		for(SkyDataMap row : table(table)) if(val!=null && row.isEqual(key, val)) list.add(row);
		return list;
	}

	public SkyDataMap user(String usrSeq) {
		if(usrSeq==null || usrSeq.length()==0) return null;
		SkyDataMap u=find("users", "USR_SEQ", usrSeq);
		return (u==null || u.isEqual("DEL_YN", "Y"))?null:u;
	}

	/** Stores an image under the kind its URL string names (/img/<kind>.sky?KEY=); null deletes it. */
	public void image(String kind, String key, byte[] img) {
		if(img==null) images.remove(kind+"/"+key);
		else images.put(kind+"/"+key, img);
	}
	/** The image of a kind; a "...Thumb" kind without its own image serves the full one (e.g. prfThumb from prf). */
	public byte[] image(String kind, String key) {
		byte[] img=images.get(kind+"/"+key);
		if(img==null && kind.endsWith("Thumb")) img=images.get(kind.substring(0, kind.length()-5)+"/"+key);
		return img;
	}

	/**
	 * CHK_DAT, the talk-sync watermark: a counter that only grows (ms-based, so it keeps growing across restarts while
	 * the app keeps its own). A talk change is stamped with nextChkDat(); a sync answers the rows stamped above the
	 * request's CHK_DAT and chkDat() as the new watermark.
	 */
	private long chk=System.currentTimeMillis();
	public String chkDat() { return String.valueOf(chk); }
	public String nextChkDat() { chk=Math.max(chk+1, System.currentTimeMillis()); return String.valueOf(chk); }

	/**
	 * Relations, table rels {USR_SEQ, TAR_SEQ, FRD_CD}: what USR_SEQ set on TAR_SEQ, O follow, T mutual follow (kept on
	 * both rows), B block. myRel(a, b) is the MY_FRD_CD of a on b (and YOU_FRD_CD of b on a), or "".
	 */
	public String myRel(String a, String b) {
		SkyDataMap r=find("rels", "USR_SEQ", a, "TAR_SEQ", b);
		return r==null?"":r.getAsString("FRD_CD");
	}
	/** Whether a follows b (O or T). */
	public boolean follows(String a, String b) { return myRel(a, b).equals("O") || myRel(a, b).equals("T"); }
	/** Sets what a sets on b: O (becomes T on both rows when b follows a), B, or "" (none); a mutual T of b falls back to O. */
	public void setRel(String a, String b, String cd) {
		SkyDataMap r=find("rels", "USR_SEQ", a, "TAR_SEQ", b);
		if(r!=null) table("rels").remove(r);
		SkyDataMap back=find("rels", "USR_SEQ", b, "TAR_SEQ", a);
		boolean mutual="O".equals(cd) && back!=null && (back.isEqual("FRD_CD", "O") || back.isEqual("FRD_CD", "T"));
		if(back!=null && back.isEqual("FRD_CD", "T") && !mutual) back.put("FRD_CD", "O");
		if(cd==null || cd.length()==0) return;
		if(mutual) back.put("FRD_CD", "T");
		r=new SkyDataMap();
		r.put("USR_SEQ", a);
		r.put("TAR_SEQ", b);
		r.put("FRD_CD", mutual?"T":cd);
		stamp(r);
		table("rels").add(r);
	}
	/** Whether either user blocked the other. */
	public boolean blocked(String a, String b) { return myRel(a, b).equals("B") || myRel(b, a).equals("B"); }
	/** Whether user from may talk to user to: no block either way, and to's TLK_REV (ALL / FRD: a follow either way / MINE: to follows from). */
	public boolean canTalk(String from, SkyDataMap to) {
		String tseq=to.getAsString("USR_SEQ");
		if(blocked(from, tseq)) return false;
		if(to.isEqual("TLK_REV", "MINE")) return follows(tseq, from);
		if(to.isEqual("TLK_REV", "FRD")) return follows(tseq, from) || follows(from, tseq);
		return true;
	}

	/** A user as seen by me (the "Tar" map): profile keys and the relation codes both ways. */
	public SkyDataMap tar(SkyDataMap me, SkyDataMap u) {
		SkyDataMap t=new SkyDataMap();
		for(String k : new String[] {"USR_SEQ", "NICK", "SEX", "AGE", "USR_STS_ST", "MNA_CD", "VIT_NUM", "TLK_REV"}) t.put(k, u.get(k));
		String mine=me==null?"":me.getAsString("USR_SEQ");
		t.put("MY_FRD_CD", myRel(mine, u.getAsString("USR_SEQ")));
		t.put("YOU_FRD_CD", myRel(u.getAsString("USR_SEQ"), mine));
		return t;
	}

	/** The wallet keys kept on a user row (the pnt map of the cas calls). */
	public static SkyDataMap pnt(SkyDataMap u) {
		SkyDataMap p=new SkyDataMap();
		for(String k : new String[] {"PNT", "STR_PNT", "BUY_PST", "SAV_PST", "PAY_YN", "SUB_YN", "PAY_TIL_ST"}) p.put(k, u.get(k));
		long til=ChatTalkCalls.num(u, "PAY_TIL");
		if(til>0 && til<System.currentTimeMillis()) p.put("PAY_YN", "N");	// premium bought for days has ended
		return p;
	}

	/** Queues a push of kind what to a user's device, in the payload FCMService reads (skydata URL-encoded). */
	public void push(SkyDataMap to, String what, SkyDataMap fields) {
		if(to==null || !to.checkSt("DEV_ID")) return;
		SkyDataMap msg=new SkyDataMap();
		msg.put("what", what);
		msg.put("badge", "1");
		msg.put("PUT_ID", to.getAsString("PUT_ID"));
		try { msg.put("skydata", URLEncoder.encode(fields.toTransString(), "UTF-8")); } catch(Exception e) {}
		SkyDataList q=outbox.get(to.getAsString("DEV_ID"));
		if(q==null) { q=new SkyDataList(); outbox.put(to.getAsString("DEV_ID"), q); }
		q.add(msg);
	}
	SkyDataList takePushes(String devId) {
		SkyDataList q=outbox.remove(devId);
		return q==null?new SkyDataList():q;
	}

	/** Sets a new row's REG_DTM (now, in ms) unless it has one. */
	public static void stamp(SkyDataMap row) {
		if(!row.checkSt("REG_DTM")) row.put("REG_DTM", String.valueOf(System.currentTimeMillis()));
	}

	/** A copy of a row for a reply, with the display keys of its REG_DTM as the app reads them. */
	public static SkyDataMap out(SkyDataMap row) {
		SkyDataMap o=new SkyDataMap(row);
		long t=row.checkSt("REG_DTM")?Long.parseLong(row.getAsString("REG_DTM")):System.currentTimeMillis();
		Date d=new Date(t);
		Calendar c=Calendar.getInstance();
		String today=new SimpleDateFormat("yyyy.MM.dd").format(c.getTime());
		String day=new SimpleDateFormat("yyyy.MM.dd").format(d);
		o.put("TODAY_YN", today.equals(day)?"Y":"N");
		o.put("REG_DTM_TIME", new SimpleDateFormat("HH:mm").format(d));
		o.put("REG_DTM_DAY", day);
		o.put("REG_DTM_ST", today.equals(day)?new SimpleDateFormat("HH:mm").format(d):day);
		o.put("STD_REG_DTM", new SimpleDateFormat("yyyyMMddHHmmss").format(d));
		return o;
	}
	public static SkyDataList out(SkyDataList rows) {
		SkyDataList list=new SkyDataList();
		for(SkyDataMap row : rows) list.add(out(row));
		return list;
	}

	/** Newest first: the rows with seqKey below the request's START_SEQ (all when it has none), at most rowNum. */
	public static SkyDataList pageDesc(SkyDataList rows, final String seqKey, SkyDataMap p, int rowNum) {
		int start=p.getAsInt("START_SEQ");
		SkyDataList sel=new SkyDataList();
		for(SkyDataMap row : rows) if(start<1 || row.getAsInt(seqKey)<start) sel.add(row);
		Collections.sort(sel, (a, b) -> b.getAsInt(seqKey)-a.getAsInt(seqKey));
		SkyDataList page=new SkyDataList();
		for(int i=0; i<sel.size() && i<rowNum; i++) page.add(out(sel.get(i)));
		return page;
	}

	/**
	 * Oldest first, for dialogs: with MAX_SEQ the rows above it (new ones); with MIN_SEQ the page just below it; with
	 * neither the last page.
	 */
	public static SkyDataList pageAsc(SkyDataList rows, final String seqKey, SkyDataMap p, int rowNum) {
		SkyDataList sel=new SkyDataList();
		sel.addAll(rows);
		Collections.sort(sel, (a, b) -> a.getAsInt(seqKey)-b.getAsInt(seqKey));
		SkyDataList page=new SkyDataList();
		if(p.checkSt("MAX_SEQ")) {
			for(SkyDataMap row : sel) if(row.getAsInt(seqKey)>p.getAsInt("MAX_SEQ")) page.add(out(row));
			return page;
		}
		SkyDataList below=new SkyDataList();
		for(SkyDataMap row : sel) if(!p.checkSt("MIN_SEQ") || row.getAsInt(seqKey)<p.getAsInt("MIN_SEQ")) below.add(row);
		for(int i=Math.max(0, below.size()-rowNum); i<below.size(); i++) page.add(out(below.get(i)));
		return page;
	}

	/** A reply with the ResultCode. */
	public static SkyDataMap result(int code) {
		SkyDataMap re=new SkyDataMap();
		re.put("ResultCode", String.valueOf(code));
		return re;
	}
	/** A refusal with its message. */
	public static SkyDataMap error(int code, String errSt) {
		SkyDataMap re=result(code);
		re.put("ErrSt", errSt);
		return re;
	}
}
