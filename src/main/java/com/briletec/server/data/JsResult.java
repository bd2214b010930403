/*
 * Carries a status string, message, raw JSON result and an arbitrary attached object for one
 * request outcome. Factory methods build results with a given status; isSuccess and
 * getErrorStringRes read the status to decide how callers report it.
 */
package com.briletec.server.data;

import ru.zaldevel.R;

public class JsResult {
	public static final String ERROR = "Error";
	public static final String SUCCESS = "Success";
	public static final String CONNECTION_ERROR = "ConnectionError";
	public static final String OUT_OF_MEMORY_ERROR = "OutOfMemoryError";
	public static final String CANCEL_ERROR = "cancelError";

	private String Status = null;
	private String Message = null;
	private JsObject Result = null;
	private Object Image = null;

	public int getErrorStringRes() {
		// Success maps to -1, connection errors to their own message, and every other status,
		// including null or cancel, to the common error.
		if (SUCCESS.equals(Status)) return -1;

		if (CONNECTION_ERROR.equals(Status)) {
			return R.string.error_connection;
		} else {
			return R.string.error_common;
		}
	}

	public boolean isSuccess() {
		return SUCCESS.equals(Status);
	}

	public String getStatus() {
		return Status;
	}

	public void setStatus(String status) {
		this.Status = status;
	}

	public String getMsg() {
		return Message;
	}

	public void setMsg(String msg) {
		this.Message = msg;
	}

	public String getDataString() {
		// Throws NullPointerException if no result was set, unlike getData, which returns null in
		// that case.
		return Result.toString();
	}

	public void setDataString(String dataString) {
		Result = new JsObject(dataString);
	}

	public Object getObject() {
		return Image;
	}

	public void setObject(Object object) {
		this.Image = object;
	}

	public <T> T getData(Class<T> modelClass) {
		return Result != null ? Result.getData(modelClass) : null;
	}

	public static JsResult create(String status) {
		JsResult result = new JsResult();
		result.setStatus(status);

		return result;
	}

	public static JsResult connectionError() {
		return create(CONNECTION_ERROR);
	}

	public static JsResult createCancel() {
		return create(CANCEL_ERROR);
	}

	public static JsResult fromObject(Object result) {
		JsResult jsResult = new JsResult();
		// A null object is treated as a failed connection rather than an empty success.
		if(result == null) {
			jsResult.setStatus(JsResult.CONNECTION_ERROR);
		} else {
			jsResult.setObject(result);
			jsResult.setStatus(JsResult.SUCCESS);
		}
		return jsResult;
	}
}
