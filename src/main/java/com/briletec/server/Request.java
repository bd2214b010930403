/*
 * Holds one service call's action name and its fluent caching, offline and parameter settings, and
 * dispatches it either through ServiceLoader or a ServiceCallTask depending on the listener type.
 * Subclasses supply the synchronous call and may override parameter serialization and response
 * parsing, which return null here.
 */
package com.briletec.server;

import com.briletec.server.data.JsResult;
import com.briletec.server.listeners.CallListener;
import com.briletec.server.listeners.OnCallListener;

import java.util.HashMap;
import java.util.Map;

public abstract class Request {
	private final String action;

	private long cachePeriod = 0;
	private long offlinePeriod = 0;
	private Object params = null;
	private String cacheKey = null;

	public Request(String action) {
		this.action = action;
	}

	public String getAction() {
		return action;
	}

	public long getCachePeriod() {
		return cachePeriod;
	}

	public long getOfflinePeriod() {
		return offlinePeriod;
	}

	public Object getParams() {
		return params;
	}

	public String getCacheKey() {
		return cacheKey;
	}

	/**
	 * Set cache period
	 */
	public Request setCachePeriod(long cachePeriod) {
		this.cachePeriod = cachePeriod;
		return this;
	}

	public Request setOfflinePeriod(long offlinePeriod) {
		this.offlinePeriod = offlinePeriod;
		return this;
	}

	public Request setParams(Object params) {
		this.params = params;
		return this;
	}

	public Request setCacheKey(String cacheKey) {
		this.cacheKey = cacheKey;
		return this;
	}

	public ServiceCallTask call(OnCallListener listener) {
		// The listener is bound to this request first so retryCall can later re-issue it; a
		// CallListener goes to ServiceLoader, and any other listener, null included, goes to a
		// fresh task.
		if(listener != null) {
			listener.setRequest(this);
		}

		if(listener instanceof CallListener) {
			return ServiceLoader.execute(this, (CallListener) listener);
		}

		ServiceCallTask task = new ServiceCallTask(this, listener);
		task.executeOnExecutor();

		return task;
	}

	public abstract JsResult call();

	protected String serializeParams() {
		return null;
	};
	
	protected JsResult parseResponse(ResponseInfo responseInfo) {
		return null;
	};

	// Builds a params map from alternating key/value arguments
	public Request buildParams(Object ... params) {
		Map<Object, Object> paramsMap = new HashMap<Object, Object>();
		// An odd trailing argument is dropped: with five arguments, length/2 is 2, so pairs (0,1)
		// and (2,3) are stored and index 4 is ignored.
		for(int i = 0; i < params.length/2; i++) {
			paramsMap.put(params[i*2], params[i*2+1]);
		}

		this.params = paramsMap;
		return this;
	}

	public static void retryCall(OnCallListener onCallListener) {
		if(onCallListener == null) return;

		onCallListener.getRequest().call(onCallListener);
	}
}
