/*
 * Plain holder for a version number, description and URL.
 */
package com.meltalia.data;

public class Version {
	public String number;
	public String desc;
	public String url;
}
