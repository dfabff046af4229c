package com.sky.and.net;

// a failed server call (no reply, HTTP status not 200, reply without ResultCode, ...): thrown by SkyWebServiceCaller
public class WebServiceCallException extends Exception {
	public WebServiceCallException() { super(); }
	public WebServiceCallException(Throwable cause) { super(cause); }
}
