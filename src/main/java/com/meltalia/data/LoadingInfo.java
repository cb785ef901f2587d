package com.meltalia.data;

/**
 * The loading picture named by the server. A flag of 0 means no loading picture.
 */
public class LoadingInfo {
	private String iconUri;
	private int flag;

	public String getIconUri() {
		return iconUri;
	}

	public void setIconUri(String iconUri) {
		this.iconUri = iconUri;
	}

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}
}
