/*
 * SAX handler that reads a comment list XML into Comment records plus a total-count value.
 * startDocument creates the list, each comment start tag opens a record, and characters appends
 * the current tag's text to content or date. The comment end tag adds the record and clears it.
 * Results come from getCommentList and getTotalCount after parsing.
 */
package com.meltalia.data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CommentListHandler extends DefaultHandler {

	private List<Comment> commentList = null;
	private String targetName = "000000";
	private Comment comment = null;
	private int totalCount;

	public CommentListHandler() {

	}

	public List<Comment> getCommentList() {
		return commentList;
	}

	public int getTotalCount() {
		return this.totalCount;
	}

	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// Inside a comment only content and date are kept; both accumulate because text may arrive
		// in several chunks, and any other tag is ignored.
		if (commentList != null && comment != null) {
			String valueString = new String(ch, start, length);
			if (targetName.equalsIgnoreCase("content")) {
				if (comment.content == null)
					comment.content = valueString;
				else
					comment.content += valueString;
			} else if (targetName.equalsIgnoreCase("date")) {
				if (comment.date == null)
					comment.date = valueString;
				else
					comment.date += valueString;
			}
		} else if (targetName.equalsIgnoreCase("total-count")) {
			totalCount = Integer.parseInt(new String(ch, start, length));
		}
	}

	public void startDocument() throws SAXException {
		commentList = new ArrayList<Comment>();
	}

	public void endDocument() throws SAXException {
		if (commentList != null) {
			commentList.size();
		}
	}

	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		this.targetName = localName;

		if (this.targetName.equalsIgnoreCase("comment")) {
			comment = new Comment();
		}

	}

	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		this.targetName = localName;

		if (this.targetName.equalsIgnoreCase("comment")) {
			if (commentList != null && comment != null) {
				commentList.add(comment);
			}
			comment = null;
		}
		// Reset so whitespace between elements is not appended to the last field.
		this.targetName = "000000";
	}

	public void display() {
		if (commentList != null) {
			Iterator<Comment> iter = commentList.iterator();
			while (iter.hasNext()) {
				Comment comment = iter.next();
				System.out.println(comment.content);
			}
		}
	}
}
