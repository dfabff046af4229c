/*
 * Puts one set of methods in front of either an HttpURLConnection or an HttpsURLConnection for a
 * URL. The constructor opens the connection and keeps exactly one of the two fields non-null.
 * Every method then forwards to whichever field is set, so callers never check the scheme. The
 * split only changes the declared type, because HttpsURLConnection extends HttpURLConnection.
 */
package com.sky.and.net;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class WebConnection {
	private URL urlobj=null;
	private HttpsURLConnection https;
	private HttpURLConnection http;
	public WebConnection(String url) throws Exception {
		urlobj=new URL(url);
		
		// The match is case-sensitive and can occur anywhere in the string; any other URL takes
		// the plain branch, where a non-HTTP scheme fails the cast with ClassCastException.
		if(url.contains("https://")==true) {
			http=null;
			https=(HttpsURLConnection)urlobj.openConnection();
		} else {
			https=null;
			http=(HttpURLConnection)urlobj.openConnection();
		}
	}
	public void setInstanceFollowRedirects(boolean redirect) {
		if(https!=null) https.setInstanceFollowRedirects(redirect); else http.setInstanceFollowRedirects(redirect);
	}
	public void setConnectTimeout(int time) {
		if(https!=null) https.setConnectTimeout(time); else http.setConnectTimeout(time);
	}
	public void setReadTimeout(int time) {
		if(https!=null) https.setReadTimeout(time); else http.setReadTimeout(time);
	}
	public void setRequestMethod(String method) throws Exception {
		if(https!=null) https.setRequestMethod(method); else http.setRequestMethod(method);
	}
	public void setRequestProperty(String name, String value) {
		if(https!=null) https.setRequestProperty(name, value); else http.setRequestProperty(name, value);
	}
	public void addRequestProperty(String name, String value) {
		if(https!=null) https.addRequestProperty(name, value); else http.addRequestProperty(name, value);
	}
	public void setDoOutput(boolean dooutput) {
		if(https!=null) https.setDoOutput(dooutput); else http.setDoOutput(dooutput);
	}
	public void setDoInput(boolean doinput) {
		if(https!=null) https.setDoInput(doinput); else http.setDoInput(doinput);
	}
	/**
	 * As with HttpURLConnection, the method and request properties must be set before this call,
	 * because it starts the request.
	 */
	public OutputStream getOutputStream() throws Exception {
		if(https!=null) return https.getOutputStream(); else return http.getOutputStream();
	}
	public int getResponseCode() throws Exception {
		if(https!=null) return https.getResponseCode(); else return http.getResponseCode();
	}
	public String getHeaderField(String name) {
		if(https!=null) return https.getHeaderField(name); else return http.getHeaderField(name);
	}
	public InputStream getInputStream() throws Exception {
		if(https!=null) return https.getInputStream(); else return http.getInputStream();
	}
}
