/*
 * SAX handler that turns a paged cartoon list XML into Cartoon records plus a total-count value.
 * startDocument creates the list, and each cartoon start tag opens a new record. characters fills
 * the record's fields from the current tag's text. The cartoon end tag trims iconUri and appends
 * the record. Text outside a cartoon element is read only for total-count, and results come from
 * getCartoonList and getTotalCount after parsing.
 */
package com.meltalia.data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CartoonWorksListHandler extends DefaultHandler {

	private List<Cartoon> cartoonList = null;
	private String targetName = "000000";
	private Cartoon cartoon = null;
	private int totalCount;

	public CartoonWorksListHandler() {

	}

	public List<Cartoon> getCartoonList() {
		return cartoonList;
	}

	public int getTotalCount() {
		return this.totalCount;
	}

	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// Field text is taken only while a cartoon record is open; id is parsed whole, while
		// string fields are appended because SAX may split one element's text across calls.
		if (cartoonList != null && cartoon != null) {
			String valueString = new String(ch, start, length);
			if (targetName.equalsIgnoreCase("id")) {
				cartoon.id = Integer.parseInt(valueString);
			} else if (targetName.equalsIgnoreCase("icon-uri")) {
				if (cartoon.iconUri == null)
					cartoon.iconUri = valueString;
				else
					cartoon.iconUri += valueString;
			} else if (targetName.equalsIgnoreCase("title")) {
				if (cartoon.title == null)
					cartoon.title = valueString;
				else
					cartoon.title += valueString;
			} else if (targetName.equalsIgnoreCase("author")) {
				if (cartoon.author == null)
					cartoon.author = valueString;
				else
					cartoon.author += valueString;
			} else if (targetName.equalsIgnoreCase("desc")) {
				if (cartoon.desc == null)
					cartoon.desc = valueString;
				else
					cartoon.desc += valueString;
			}
		} else if (targetName.equalsIgnoreCase("total-count")) {
			totalCount = Integer.parseInt(new String(ch, start, length));
		}
	}

	public void startDocument() throws SAXException {
		cartoonList = new ArrayList<Cartoon>();
	}

	public void endDocument() throws SAXException {
		if (cartoonList != null) {
			cartoonList.size();
		}
	}

	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		this.targetName = localName;

		if (this.targetName.equalsIgnoreCase("cartoon")) {
			cartoon = new Cartoon();
		}

	}

	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		this.targetName = localName;

		if (this.targetName.equalsIgnoreCase("cartoon")) {
			if (cartoonList != null && cartoon != null) {
				// iconUri is trimmed unconditionally, so each cartoon element must carry icon-uri
				// text.
				cartoon.iconUri = cartoon.iconUri.trim();
				cartoonList.add(cartoon);
			}
			cartoon = null;
		}
		// Reset so that whitespace after this end tag is not appended to the last field read.
		this.targetName = "000000";
	}

	public void display() {
		if (cartoonList != null) {
			Iterator<Cartoon> iter = cartoonList.iterator();
			while (iter.hasNext()) {
				Cartoon cartoon = iter.next();
				System.out.println(cartoon.id);
				System.out.println(cartoon.iconUri);
				System.out.println(cartoon.title);
			}
		}
	}
}
