/*
 * Holder for one comment's text and date string, filled by CommentListHandler.
 */
package com.meltalia.data;

public class Comment {

	public String content;
	public String date;

}
