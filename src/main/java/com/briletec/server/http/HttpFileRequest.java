package com.briletec.server.http;

import com.briletec.server.ResponseInfo;
import com.briletec.server.data.JsResult;
import com.briletec.utils.Utils;

import java.io.File;
import java.io.IOException;

/**
 * Downloads the answer into a file; on success the result's object is that file.
 */
public class HttpFileRequest extends HttpRequest {
	private File file = null;

	public HttpFileRequest(String url) {
		super(url);
	}

	public HttpFileRequest setFile(File file) {
		this.file = file;
		return this;
	}

	@Override
	protected JsResult parseResponse(ResponseInfo info) {
		try {
			Utils.writeFile(file, info.getBody());
			return JsResult.fromObject(file);
		} catch (IOException e) {
			return JsResult.connectionError();
		}
	}
}
