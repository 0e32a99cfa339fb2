package com.dalratix.jp.dataviewer.http;

import com.dalratix.jp.dataviewer.httpbase.HttpResponse;

/**
 * Result of a config POST. The type names which POST it answers.
 */
public class ConfigPostResponse extends HttpResponse {

	private String type;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
