package maniaserver;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.util.Util;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * A small working replacement of the app's server, which is not here (see README): POST {host}/{module}/{id}.sky
 * with the form field SKY_WEB_CALL_PARAMETER (or a multipart body with it and a "file" part), answered with one
 * SkyDataMap in the app's trans format. The calls are registered by MemberCalls, BoardCalls, ChatTalkCalls, NmcCalls
 * and PointCalls and work on the data of one Store, kept in memory while the server runs and seeded from data.txt.
 * Besides the calls it serves the images (/img/...), the web pages (/etcs/...) and hands out the pushes it queued
 * (/push/take.sky?DEV_ID=..., or takePushes) so that whoever runs the app delivers them to FCMService as FCM would.
 */
public class ManiaServer {
	/** One server call. */
	public interface Call { SkyDataMap call(Req r); }

	/** The request of a call: its parameters (decoded when sent as TOKEN/DATA), the uploaded file, and the caller. */
	public static class Req {
		public final SkyDataMap p;
		public final byte[] file;
		public final Store st;
		public final SkyDataMap me;
		Req(SkyDataMap p, byte[] file, Store st) {
			this.p=p; this.file=file; this.st=st;
			me=st.user(p.getAsString("USR_SEQ"));
		}
		public String s(String key) { return p.checkSt(key)?p.getAsString(key):""; }
		public String meSeq() { return me==null?"":me.getAsString("USR_SEQ"); }
	}

	private final Map<String, Call> calls=new HashMap<String, Call>();
	private final HttpServer http;
	public final Store store;
	private static ManiaServer running;

	public ManiaServer(int port) throws IOException {
		store=new Store();
		MemberCalls.register(calls);
		BoardCalls.register(calls);
		ChatTalkCalls.register(calls);
		NmcCalls.register(calls);
		PointCalls.register(calls);
		http=HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
		http.setExecutor(Executors.newSingleThreadExecutor());
	}

	/** Starts a server on 127.0.0.1:port (0 = a free port); the app is pointed at it with doc.git().setHttpHost(url()). */
	public static synchronized ManiaServer start(int port) throws IOException {
		ManiaServer srv=new ManiaServer(port);
		srv.http.start();
		running=srv;
		return srv;
	}
	public static ManiaServer get() { return running; }
	public String url() { return "http://127.0.0.1:"+http.getAddress().getPort(); }
	public void stop() { http.stop(0); ((java.util.concurrent.ExecutorService)http.getExecutor()).shutdown(); if(running==this) running=null; }

	/** The pushes queued for a device, oldest first, each {what, badge, skydata} as FCM's data payload; the queue is emptied. */
	public SkyDataList takePushes(String devId) { synchronized(store) { return store.takePushes(devId); } }

	public static void main(String[] args) throws IOException {
		int port=args.length>0?Integer.parseInt(args[0]):18064;
		System.out.println("mania server on "+start(port).url());
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path=ex.getRequestURI().getPath();
			Map<String, String> query=parseQuery(ex.getRequestURI().getRawQuery());
			if(path.startsWith("/img/")) { sendImage(ex, path, ex.getRequestURI().getRawQuery()); return; }
			if(path.startsWith("/etcs/")) { send(ex, 200, "text/html; charset=UTF-8", Pages.page(store, path, query).getBytes(StandardCharsets.UTF_8)); return; }
			if(path.equals("/push/take.sky")) { send(ex, 200, "text/plain; charset=UTF-8", takePushes(query.get("DEV_ID")).toTransString().getBytes(StandardCharsets.UTF_8)); return; }
			String id=path.startsWith("/")?path.substring(1):path;
			if(id.endsWith(".sky")) id=id.substring(0, id.length()-4);
			Call call=calls.get(id);
			if(call==null) { send(ex, 404, "text/plain", new byte[0]); return; }

			byte[] body=readAll(ex.getRequestBody());
			String ctype=ex.getRequestHeaders().getFirst("Content-Type");
			String paramSt=null;
			byte[] file=null;
			if(ctype!=null && ctype.startsWith("multipart/form-data")) {
				String boundary=ctype.substring(ctype.indexOf("boundary=")+9);
				Map<String, byte[]> parts=parseMultipart(body, boundary);
				if(parts.containsKey("SKY_WEB_CALL_PARAMETER")) paramSt=new String(parts.get("SKY_WEB_CALL_PARAMETER"), StandardCharsets.UTF_8);
				file=parts.get("file");
			} else {
				paramSt=parseQuery(new String(body, StandardCharsets.UTF_8)).get("SKY_WEB_CALL_PARAMETER");
			}
			SkyDataMap p=new SkyDataMap();
			p.parseFromTransSt(paramSt);
			if(p.checkSt("TOKEN") && p.checkSt("DATA")) p=Util.decAria(p.getAsString("DATA"), p.getAsString("TOKEN"));
			else if(p.checkSt("__TOKEN_HNP") && p.checkSt("__DATA_HNP")) p=Util.decAria(p.getAsString("__DATA_HNP"), p.getAsString("__TOKEN_HNP"));
			if(p==null) p=new SkyDataMap();

			SkyDataMap re;
			synchronized(store) { re=call.call(new Req(p, file, store)); }
			send(ex, 200, "text/plain; charset=UTF-8", re.toTransString().getBytes(StandardCharsets.UTF_8));
		} catch(Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", new byte[0]);
		}
	}

	private void sendImage(HttpExchange ex, String path, String rawQuery) throws IOException {
		String kind=path.substring(5).replace(".sky", "");
		String raw=rawQuery==null?"":rawQuery;
		String first=raw.split("&")[0];
		String key=first.indexOf('=')<0?"":URLDecoder.decode(first.substring(first.indexOf('=')+1), "UTF-8");
		byte[] img;
		synchronized(store) { img=store.image(kind, key); }
		if(img==null) {
			ex.getResponseHeaders().add("Content-Disposition", "inline; filename=DEFAULT");
			send(ex, 200, "image/png", new byte[0]);
		} else send(ex, 200, "image/jpeg", img);
	}

	private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().add("Content-Type", type);
		ex.sendResponseHeaders(code, data.length==0?-1:data.length);
		if(data.length>0) { OutputStream os=ex.getResponseBody(); os.write(data); os.close(); }
		ex.close();
	}

	private static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream out=new ByteArrayOutputStream();
		byte[] buf=new byte[8192];
		int len;
		while((len=is.read(buf))!=-1) out.write(buf, 0, len);
		return out.toByteArray();
	}

	static Map<String, String> parseQuery(String q) throws IOException {
		Map<String, String> map=new HashMap<String, String>();
		if(q==null) return map;
		for(String pair : q.split("&")) {
			int i=pair.indexOf('=');
			if(i<0) continue;
			map.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i+1), "UTF-8"));
		}
		return map;
	}

	/** The parts of a multipart body by their name; the app writes "--boundary\r\n headers \r\n\r\n data \r\n". */
	private static Map<String, byte[]> parseMultipart(byte[] body, String boundary) {
		Map<String, byte[]> parts=new HashMap<String, byte[]>();
		byte[] delim=("--"+boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos=indexOf(body, delim, 0);
		while(pos>=0) {
			int start=pos+delim.length;
			if(start+1<body.length && body[start]=='-' && body[start+1]=='-') break;
			int next=indexOf(body, delim, start);
			if(next<0) break;
			int hdrEnd=indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			String headers=new String(body, start, hdrEnd-start, StandardCharsets.UTF_8);
			int dataEnd=next-2; // the \r\n before the next delimiter
			byte[] data=new byte[Math.max(0, dataEnd-(hdrEnd+4))];
			System.arraycopy(body, hdrEnd+4, data, 0, data.length);
			int ni=headers.indexOf("name=\"");
			if(ni>=0) parts.put(headers.substring(ni+6, headers.indexOf('"', ni+6)), data);
			pos=next;
		}
		return parts;
	}

	private static int indexOf(byte[] a, byte[] b, int from) {
		outer:
		for(int i=from; i<=a.length-b.length; i++) {
			for(int j=0; j<b.length; j++) if(a[i+j]!=b[j]) continue outer;
			return i;
		}
		return -1;
	}
}
