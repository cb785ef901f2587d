// Stand-in for the app-exchange ad SDK's advertised app.
package com.solsalio.model;

public class AppInfo {
	public String name;
	public String iconUrl;
	public String url;
	public String downloadUrl;
	public int actionType;
	public int hidden;
}
