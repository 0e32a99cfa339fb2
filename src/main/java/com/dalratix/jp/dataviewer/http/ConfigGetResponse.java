package com.dalratix.jp.dataviewer.http;

import com.dalratix.jp.dataviewer.httpbase.HttpResponse;
import com.dalratix.jp.dataviewer.model.AutoLapData;

/**
 * Result of a config GET: the logging mode, or the logger's auto-lap line. The line counts as
 * effective until a point arrives as NaN, and only once it was parsed.
 */
public class ConfigGetResponse extends HttpResponse {

	private String type;
	private String mode;            // "sd" / "hd", null when not manual
	private boolean effective = true;
	private AutoLapData autoLapData;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public boolean isEffective() {
		return effective && autoLapData != null;
	}

	public void setEffective(boolean effective) {
		this.effective = effective;
	}

	public AutoLapData getAutoLapData() {
		return autoLapData;
	}

	public void setAutoLapData(AutoLapData autoLapData) {
		this.autoLapData = autoLapData;
	}
}
