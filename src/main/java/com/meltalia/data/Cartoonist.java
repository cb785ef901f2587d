/*
 * Mutable holder for one cartoonist entry, filled by CartoonistListHandler.
 */
package com.meltalia.data;

public class Cartoonist {
	public int id;
	public String name;
	public String uri;
	public String uriHtml;
	public byte[] avatar;
	public String avatarUri;
	public String desc;
}
