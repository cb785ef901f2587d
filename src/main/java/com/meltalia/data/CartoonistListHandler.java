/*
 * SAX handler that reads a cartoonist list XML into Cartoonist records plus a total-count value.
 * startDocument creates the list, and each cartoonist start tag opens a fresh record. characters
 * appends the current tag's text to the matching field. The cartoonist end tag trims the URI
 * fields and adds the record, then clears it. Text outside a record feeds only total-count, and
 * results are read through getCartoonistList and getTotalCount after parsing.
 */
package com.meltalia.data;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CartoonistListHandler extends DefaultHandler {

	private List<Cartoonist> cartoonistList = null;
	private String targetName = "000000";
	private Cartoonist cartoonist = null;
	private int totalCount;

	public CartoonistListHandler() {

	}

	public List<Cartoonist> getCartoonistList() {
		return cartoonistList;
	}

	public int getTotalCount() {
		return this.totalCount;
	}

	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// Fields fill only while a cartoonist record is open; id is parsed whole, and string
		// fields accumulate because SAX may split one element's text across several calls.
		if (cartoonistList != null && cartoonist != null) {
			String valueString = new String(ch, start, length);
			if (targetName.equalsIgnoreCase("id")) {
				cartoonist.id = Integer.parseInt(valueString);
			} else if (targetName.equalsIgnoreCase("name")) {
				if (cartoonist.name == null)
					cartoonist.name = valueString;
				else
					cartoonist.name += valueString;
			} else if (targetName.equalsIgnoreCase("uri")) {
				if (cartoonist.uri == null)
					cartoonist.uri = valueString;
				else
					cartoonist.uri += valueString;
			} else if (targetName.equalsIgnoreCase("uri-html")) {
				if (cartoonist.uriHtml == null)
					cartoonist.uriHtml = valueString;
				else
					cartoonist.uriHtml += valueString;
			} else if (targetName.equalsIgnoreCase("avatar-uri")) {
				if (cartoonist.avatarUri == null)
					cartoonist.avatarUri = valueString;
				else
					cartoonist.avatarUri += valueString;
			} else if (targetName.equalsIgnoreCase("desc")) {
				if (cartoonist.desc == null)
					cartoonist.desc = valueString;
				else
					cartoonist.desc += valueString;
			}
		} else if (targetName.equalsIgnoreCase("total-count")) {
			totalCount = Integer.parseInt(new String(ch, start, length));
		}
	}

	public void startDocument() throws SAXException {
		cartoonistList = new ArrayList<Cartoonist>();
	}

	public void endDocument() throws SAXException {
		if (cartoonistList != null) {
			cartoonistList.size();
		}
	}

	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		this.targetName = localName;

		if (this.targetName.equalsIgnoreCase("cartoonist")) {
			cartoonist = new Cartoonist();
		}

	}

	public void endElement(String uri, String localName, String qName)
			throws SAXException {

		this.targetName = localName;

		if (this.targetName.equalsIgnoreCase("cartoonist")) {
			if (cartoonistList != null && cartoonist != null) {
				// uri and avatarUri are trimmed unconditionally, so each cartoonist element must
				// carry text for both; uriHtml may be absent.
				cartoonist.uri = cartoonist.uri.trim();
				
				if(cartoonist.uriHtml != null)
				    cartoonist.uriHtml = cartoonist.uriHtml.trim();
				
				cartoonist.avatarUri = cartoonist.avatarUri.trim();
				cartoonistList.add(cartoonist);
			}
			cartoonist = null;
		}
		// Reset so text between elements is not added to the last field.
		this.targetName = "000000";
	}

}
