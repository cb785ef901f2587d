/*
 * Mutable holder for one cartoon's detail values, filled by CartoonDetailHandler.
 */
package com.meltalia.data;

public class CartoonDetail {
	public int id;
	public int maxindex;
	public String coverUri;
	public String size;
}
