/*
 * A SAX handler that gathers the text of number, desc and url elements into one Version.
 * startDocument creates the Version, startElement records the current element's local name,
 * characters adds text to the matching field, and endElement clears that name again. getVersion is
 * read after parsing and returns null if no document was started.
 */
package com.meltalia.data;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class VersionHandler extends DefaultHandler {

	private Version version = null;
	private String targetName = XMLTarget.XMLTARGET_INVALID;

	public Version getVersion() {
		return version;
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// No Version exists until startDocument runs, so text arriving earlier is dropped.
		if (version == null) return;
		
		String value = new String(ch, start, length);
		
		// Element names are matched ignoring case, so "Number" also fills number.
		if (targetName.equalsIgnoreCase(XMLTarget.XMLTARGET_VERSION_NUMBER)) {
			if (version.number == null) {
				version.number = value;
			} else {
				// SAX may split one element's text into several calls, so later chunks are
				// appended; for example "1." then "2" gives "1.2".
				version.number += value;
			}
		} else if (targetName.equalsIgnoreCase(XMLTarget.XMLTARGET_VERSION_DESC)) {
			if (version.desc == null) {
				version.desc = value;
			} else {
				version.desc += value;
			}
		} else if (targetName.equalsIgnoreCase(XMLTarget.XMLTARGET_VERSION_URL)) {
			if (version.url == null) {
				version.url = value;
			} else {
				version.url += value;
			}
		}
	}

	@Override
	public void startDocument() throws SAXException {
		version = new Version();
	}

	@Override
	public void endDocument() throws SAXException {
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		targetName = localName;
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// Resetting on every end tag means whitespace or text after a closing tag is not added to
		// the field just closed.
		targetName = XMLTarget.XMLTARGET_INVALID;
	}
	
	public void display() {
		if (version != null) {
			System.out.println(version.number);
			System.out.println(version.desc);
			System.out.println(version.url);
		}
	}
	
}
