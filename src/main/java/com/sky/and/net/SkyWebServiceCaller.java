/*
 * Posts a SkyDataMap to "<host>/<module>/<id>.sky" and returns the parsed reply as a SkyDataMap.
 * The public constructor starts a thread whose run calls action and, when a callback is given,
 * posts the result to a WebServiceHandler. The private constructor plus callSync do the same
 * request on the calling thread. Failures become a map with ResultCode "-100". The last Set-Cookie
 * value is held in a static field that all callers share. webServiceActionSecure wraps parameters
 * with a key, and decodeMap unwraps them.
 */
package com.sky.and.net;

import android.app.Application;
import android.os.Message;
import android.util.Log;

import com.sky.and.data.SkyDataMap;
import com.sky.and.mania.doc;
import com.sky.and.util.Util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.message.BasicNameValuePair;

public class SkyWebServiceCaller extends Thread {
	/**
	 * Milliseconds: 5 seconds to connect, and 10 seconds to read below.
	 */
	private static final int TIMEOUT_CONNECTION = 5000;
	private static final int TIMEOUT_READ = 10000;
	
	private String tag=getClass().getName();
	private WebServiceCallback callback=null;
	private WebServiceHandler handler=null;
	private File upfile=null;
	/**
	 * Records whether a wait popup was pushed, so run can tell the handler through WAIT_YN to hide
	 * it.
	 */
	private boolean wait=true;
	
	private String module; 
	private String id;
	private SkyDataMap param;
	
	private static List<Cookie> CookieList=new ArrayList<Cookie>();
	/**
	 * Static, so every instance sees the value last stored by any request.
	 */
	private static String cookieSt = null;
	private static String USER_AGENT = "Mozilla/5.0 Minjun Seo custom client.";
	public static final String MOBILE_APPLE_REQUEST_HEADER = "MOBILE_APPLE_REQUEST_HEADER";
	
	public static final int WEB_ACTION=0;
	public static final String ModuleKey="module";
	public static final String idKey="id";
	
	/**
	 * Form field name that carries the serialized parameter map, in both the urlencoded and the
	 * multipart body.
	 */
	private static String ParameterName="SKY_WEB_CALL_PARAMETER";
	
	private static Application application=null;
	/**
	 * Only the first call stores the application; later calls are ignored.
	 */
	public static void setApplication(Application at) { if(application==null) application=at; }
	/**
	 * The thread starts last, so all fields are set before run reads them. The handler is built on
	 * the constructing thread, so with a callback that thread needs a Looper, and the callback
	 * runs there.
	 */
	public SkyWebServiceCaller(WebServiceCallback cb, String mod, String action, SkyDataMap data, File file, boolean popup) {
		callback=cb;
		
		module=mod;
		id=action;
		param=data;
		
		if(callback!=null) handler=new WebServiceHandler(this, callback);
		
		upfile=file;
		wait=popup;
		if(popup==true) Util.pushWaitPopup();
		
		start();
	}
	/**
	 * The body carries only the key from makeEncKey under __TOKEN_HNP and the encAria output under
	 * __DATA_HNP. In run, decodeMap turns this pair back into a map for PARAMETER.
	 */
	public static void webServiceActionSecure(WebServiceCallback cb, String mod, String action, SkyDataMap param, boolean popup) {
		String token=Util.makeEncKey();
		SkyDataMap fakeParam=new SkyDataMap();
		fakeParam.put("__TOKEN_HNP", token);
		fakeParam.put("__DATA_HNP", Util.encAria(param, token));
		new SkyWebServiceCaller(cb, mod, action, fakeParam, null, popup);
	}
	public static void webServiceAction(WebServiceCallback cb, String mod, String action, SkyDataMap param, boolean popup) { new SkyWebServiceCaller(cb, mod, action, param, null, popup); }
	public static void webServiceAction(WebServiceCallback cb, String mod, String action, SkyDataMap param, File upfile, boolean popup) { new SkyWebServiceCaller(cb, mod, action, param, upfile, popup); }
	
	/**
	 * Blocks the calling thread until the reply or a timeout. Unlike run, it stores param in
	 * PARAMETER as given, without decodeMap, and sets no WAIT_YN.
	 */
	public SkyDataMap callSync() throws WebServiceCallException {
		SkyDataMap map=action();
		map.put(ModuleKey, module);
		map.put(idKey, id);
		map.put("PARAMETER", param);
		
		return map;
	}
	
	/**
	 * Builds a caller without starting the thread, a handler or a popup; only callSyncWebService
	 * uses it.
	 */
	private SkyWebServiceCaller(String mod, String action, SkyDataMap data) {
		module=mod;
		id=action;
		param=data;
	}
	/**
	 * Never throws: any failure returns ResultCode "-100" with module and id, but no PARAMETER.
	 */
	public static SkyDataMap callSyncWebService(String mod, String action, SkyDataMap param) {
		SkyWebServiceCaller caller=new SkyWebServiceCaller(mod, action, param);
		SkyDataMap map=null;
		try {
			map=caller.callSync();
		} catch(Exception e) {
			map=new SkyDataMap();
			map.put("ResultCode", "-100");
			map.put(ModuleKey, mod);
			map.put(idKey, action);
		}
		return map;
	}
	
	@Override
	public void run() {
		SkyDataMap re=null;
		doc.git().getHttpHost();
		
		try {
			re=action();
			re.put(ModuleKey, module);
			re.put(idKey, id);
		} catch(WebServiceCallException e) {
			re=new SkyDataMap();
			re.put("ResultCode", "-100");
			re.put(ModuleKey, module);
			re.put(idKey, id);
		}
		
		re.put("WAIT_YN", (wait==true)?"Y":"N");
		re.put("PARAMETER", decodeMap(param));
		// Without a callback there is no handler, and the result is dropped.
		if(handler!=null) {
			Message msg=new Message();
			msg.obj=re;
			msg.what=WEB_ACTION;
			handler.sendMessage(msg);
		}
	}
	/**
	 * Every failure, including a missing file, a status other than 200, or a reply whose parsed
	 * map fails checkSt on ResultCode, leaves as WebServiceCallException.
	 */
	private SkyDataMap action() throws WebServiceCallException {
		WebConnection uconn=null;
		DataOutputStream post=null;
		InputStream is=null;
		
		String url=doc.git().getHttpHost()+"/"+module+"/"+id+".sky";
		try {
			String boundary="*************** HNP FILE POST **************";
			String twoHyphens="--";
			String QEnter="\r\n";
			
			uconn=new WebConnection(url);
			// With redirects off, a 3xx reply fails the 200 check below.
			uconn.setInstanceFollowRedirects(false);
			uconn.setConnectTimeout(TIMEOUT_CONNECTION);
			uconn.setReadTimeout(TIMEOUT_READ);
			uconn.setRequestMethod("POST");
			uconn.setRequestProperty("User-Agent", USER_AGENT);
			if(upfile!=null) {
				Log.d(tag, "With file upload!!!!");
				uconn.addRequestProperty("Content-Type", "multipart/form-data;boundary="+boundary);
			}
			Util.checkSt(cookieSt);
			uconn.addRequestProperty(MOBILE_APPLE_REQUEST_HEADER, "ANDROID");
			uconn.setDoOutput(true);
			uconn.setDoInput(true);
			post=new DataOutputStream(uconn.getOutputStream());
			if(upfile==null) {
				List<NameValuePair> pair=new ArrayList<NameValuePair>();
				pair.add(new BasicNameValuePair(ParameterName, param.toTransString()));
				
				String query = getQuery(pair);
				post.write(query.getBytes("UTF-8"));
			} else {
				// Each part opens with "--" plus the boundary and CRLF; the closing delimiter
				// after the file adds a trailing "--".
				post.writeBytes(twoHyphens+boundary+QEnter);
				post.writeBytes("Content-Disposition: form-data; name=\""+ParameterName+"\""+QEnter);
				post.writeBytes("Content-Type: text/plain; charset=UTF-8"+QEnter);
				post.writeBytes(QEnter);
				post.write(param.toTransString().getBytes("UTF-8"));
				post.writeBytes(QEnter);
				
				// The whole file is read into memory; a read failure aborts before the file part
				// is written.
				byte[] filedata=getBytesFromFile(upfile);
				if(filedata==null) throw new WebServiceCallException();
				
				post.writeBytes(twoHyphens+boundary+QEnter);
				post.writeBytes("Content-Disposition: form-data; name=\"file\";filename=\""+upfile.getName()+"\""+QEnter);
				post.writeBytes(QEnter);
				post.write(filedata);
				
				post.writeBytes(QEnter);
				post.writeBytes(twoHyphens+boundary+twoHyphens+QEnter);
			}
			post.flush();
			post.close();
			// Nulling post keeps finally from closing it a second time.
			post=null;
			
			if(uconn.getResponseCode()!=200) throw new WebServiceCallException();
			String cookie=uconn.getHeaderField("Set-Cookie");
			// A reply without Set-Cookie keeps the previous value.
			if(cookie!=null) cookieSt=cookie;
			
			is=uconn.getInputStream();
			ByteArrayOutputStream output = new ByteArrayOutputStream();
	        byte[] buffer = new byte[1024];        
	        int len = -1;
			// Copies the whole body into memory in chunks of up to 1024 bytes until read returns
			// -1.
			while((len = is.read(buffer, 0, buffer.length)) != -1) {
				output.write(buffer, 0, len);
			}
			byte[] indataAll=output.toByteArray();
			
			String msg = new String(indataAll, "UTF-8");
			SkyDataMap recv=new SkyDataMap();
			recv.parseFromTransSt(msg.trim());
			// Decoding happens before the ResultCode check, so that check applies to the decrypted
			// map.
			recv=decodeMap(recv);
			
			if(recv.checkSt("ResultCode")==false) throw new WebServiceCallException();
			
			return recv;
		} catch(Exception e) {
			StackTraceElement[] traces=e.getStackTrace();
			StringBuffer bf=new StringBuffer();
			for(int i=0; i<traces.length; i++) bf.append(traces[i].toString()+"\n");
			throw new WebServiceCallException(e);
		} finally {
			if(post!=null) try { post.close(); } catch(Exception x) {}
			if(is!=null) try { is.close(); } catch(Exception e) {}
		}
	}
	/**
	 * Returns the map unchanged unless checkSt accepts both __TOKEN_HNP and __DATA_HNP; otherwise
	 * it returns what decAria gives for the data and token.
	 */
	private SkyDataMap decodeMap(SkyDataMap map) {
		if(map.checkSt("__TOKEN_HNP")==false || map.checkSt("__DATA_HNP")==false) return map;
		String token=map.getAsString("__TOKEN_HNP");
		return Util.decAria(map.getAsString("__DATA_HNP"), token);
	}
	/**
	 * Returns null on any read failure, which action turns into a failed call.
	 */
	private byte[] getBytesFromFile(File file) {
		byte[] filedata=null;
		InputStream is=null;
		try {
			filedata=new byte[(int)upfile.length()];
			is=new BufferedInputStream(new FileInputStream(file));
			DataInputStream dis=new DataInputStream(is);
			dis.readFully(filedata);
			return filedata;
		} catch(Exception e) {
			return null;
		} finally {
			if(is!=null) try { is.close(); } catch(Exception e) {}
		}
	}
	/**
	 * Joins pairs as name=value with "&", URL-encoding both in UTF-8; for example, the pair
	 * (SKY_WEB_CALL_PARAMETER, "a b") gives "SKY_WEB_CALL_PARAMETER=a+b".
	 */
	private String getQuery(List<NameValuePair> params) throws UnsupportedEncodingException { 
		StringBuilder result = new StringBuilder(); 
		boolean first = true; 
		for (NameValuePair pair : params) { 
			if (first) first = false; 
			else result.append("&");
			 
			result.append(URLEncoder.encode(pair.getName(), "UTF-8")); 
			result.append("="); 
			result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
		}
		return result.toString(); 
	}
	/**
	 * Merges a cookie store into the static CookieList by name. Blank names are skipped, and a
	 * repeated name replaces the old entry, which moves to the end.
	 */
	private void generateCookie(CookieStore store) {
		if(store==null) return;
		
		List<Cookie> cookiels=store.getCookies();
		if(cookiels==null || cookiels.size()==0) return;
		
		for(int i=0; i<cookiels.size(); i++) {
			String name=cookiels.get(i).getName();
			if(name==null || name.trim().equals("")==true) continue;
			
			int idx=haveCookie(name);
			if(idx==-1) CookieList.add(cookiels.get(i)); else {
				CookieList.remove(idx);
				CookieList.add(cookiels.get(i));
			}
		}
	}
	/**
	 * Returns the index of the first cookie with exactly this name, or -1.
	 */
	private int haveCookie(String name) {
		if(CookieList==null) return -1;
		for(int i=0; i<CookieList.size(); i++) if(name.equals(CookieList.get(i).getName())==true) return i;
		return -1;
	}
}
