/*
 * Plain serializable record for one cartoon entry, filled field by field by
 * CartoonWorksListHandler.
 */
package com.meltalia.data;

import java.io.Serializable;

public class Cartoon implements Serializable {
	private static final long serialVersionUID = 1L;
	public int id;
	public String title;
	public String iconUri;
	public byte[] icon;
	public String desc;
	public String author;
}
