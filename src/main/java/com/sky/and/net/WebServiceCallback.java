/*
 * Receives a web call's module, id, ResultCode, reply and sent parameters.
 */
package com.sky.and.net;

import com.sky.and.data.SkyDataMap;

public interface WebServiceCallback {
	public abstract void webResultCallback(String module, String id, int code, SkyDataMap result, SkyDataMap param);
}
