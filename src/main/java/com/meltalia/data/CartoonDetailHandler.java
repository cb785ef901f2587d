/*
 * SAX handler that builds one CartoonDetail from an XML document. startDocument creates the empty
 * record and startElement remembers the current tag's local name. characters routes text into the
 * field matching that tag, and endElement resets the tag. Callers run it through a parser, then
 * read getDetail.
 */
package com.meltalia.data;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CartoonDetailHandler extends DefaultHandler {
	private CartoonDetail detail;
	/**
	 * Name of the element whose text is being read; the placeholder value matches none of the tags
	 * checked in characters.
	 */
	private String targetName = "000000";

	public CartoonDetailHandler() {

	}

	public CartoonDetail getDetail() {
		return detail;
	}

	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if (detail != null) {
			String valueString = new String(ch, start, length);
			// Numeric tags are parsed whole, and parseInt throws NumberFormatException unless the
			// chunk is a bare integer.
			if (targetName.equalsIgnoreCase("id")) {
				detail.id = Integer.parseInt(valueString);
			} else if (targetName.equalsIgnoreCase("maxindex")) {
				detail.maxindex = Integer.parseInt(valueString);
			} else if (targetName.equalsIgnoreCase("cover-uri")) {
				// SAX may deliver one element's text in several chunks, so string fields are
				// appended instead of overwritten.
				if (detail.coverUri == null)
					detail.coverUri = valueString;
				else
					detail.coverUri += valueString;
			} else if (targetName.equalsIgnoreCase("size")) {
				if (detail.size == null)
					detail.size = valueString;
				else
					detail.size += valueString;
			}
		}
	}

	public void endDocument() throws SAXException {
	}

	public void startDocument() throws SAXException {
		detail = new CartoonDetail();
	}

	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		this.targetName = localName;
		this.targetName = "000000";
	}

	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		this.targetName = localName;

	}

	public void display() {
		System.out.println(detail.id);
		System.out.println(detail.maxindex);
		System.out.println(detail.coverUri);
		System.out.println(detail.size);
	}
}
