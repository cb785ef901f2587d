/*
 * SAX handler that collects the text of every uri element into a Vector of strings. startElement
 * starts an empty buffer for each uri tag, and characters appends text while that tag is current.
 * endElement adds the buffer to the list and clears it. getUriList returns the result after
 * parsing, or null before.
 */
package com.meltalia.data;

import java.util.Iterator;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class UriListHandler extends DefaultHandler {

	private Vector<String> uriList = null;
	private String targetName = "000000";
	private String uri = null;

	public UriListHandler() {

	}

	public Vector<String> getUriList() {
		return uriList;
	}

	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if (uriList != null && uri != null) {
			String valueString = new String(ch, start, length);
			if (targetName.equalsIgnoreCase("uri")) {
				if (uri == null)
					uri = valueString;
				else
					uri += valueString;
			}
		}
	}

	public void startDocument() throws SAXException {
		uriList = new Vector<String>();
	}

	public void endDocument() throws SAXException {
		if (uriList != null) {
			uriList.size();
		}
	}

	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		this.targetName = localName;

		if (this.targetName.equalsIgnoreCase("uri")) {
			// Starting from an empty string lets characters append from the first chunk, and a uri
			// element with no text still adds an empty entry.
			this.uri = "";
		}

	}

	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		this.targetName = localName;

		if (this.targetName.equalsIgnoreCase("uri")) {
			if (uriList != null && this.uri != null) {
				uriList.add(this.uri);
			}
			this.uri = null;
		}
		this.targetName = "000000";
	}

	public void display() {
		if (uriList != null) {
			Iterator<String> iter = uriList.iterator();
			while (iter.hasNext()) {
				String uri = iter.next();
				System.out.println(uri);
			}
		}
	}
}
