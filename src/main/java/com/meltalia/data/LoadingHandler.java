/*
 * SAX handler that reads a loading element into a LoadingInfo, collecting its icon_uri text and
 * flag number. Element names come from localName, or from qName when the local name is empty, and
 * are compared lower-cased. Boolean flags track which child element is open, and characters writes
 * into the current record.
 */
package com.meltalia.data;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class LoadingHandler extends DefaultHandler {
	private LoadingInfo curLoading;
	private boolean inLoadingInfo = false;
	private boolean inIconUri = false;
	private boolean inFlag = false;

	public LoadingHandler() {
	}

	public LoadingInfo getLoading() {
		return curLoading;
	}

	public void startElement(String namespaceURI, String localName,
			String qName, Attributes attrs) throws SAXException {

		String eltName = localName.length() != 0 ? localName : qName;
		eltName = eltName.toLowerCase().trim();

		// Each loading start tag replaces curLoading, so when there are several loading elements
		// only the last is kept.
		if (eltName.equals("loading")) {
			inLoadingInfo = true;
			curLoading = new LoadingInfo();
		}

		if (inLoadingInfo) {
			if (eltName.equalsIgnoreCase("icon_uri")) {
				inIconUri = true;
			} else if (eltName.equalsIgnoreCase("flag")) {
				inFlag = true;
			}
		}
	}

	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {

		String eltName = localName.length() != 0 ? localName : qName;
		eltName = eltName.toLowerCase().trim();

		if (eltName.equals("loading")) {
			inLoadingInfo = false;
		}

		if (inLoadingInfo) {
			if (eltName.equalsIgnoreCase("icon_uri")) {
				inIconUri = false;
			} else if (eltName.equalsIgnoreCase("flag")) {
				inFlag = false;
			}
		}
	}

	public void characters(char ch[], int start, int length)
			throws SAXException {

		// curLoading is read before any flag check, so a loading element must be open before any
		// text arrives.
		String str = curLoading.getIconUri();
		if (str == null) {
			str = "";
		}

		if (inIconUri == true) {
			curLoading.setIconUri(str + new String(ch, start, length));
		} else if (inFlag) {
			curLoading.setFlag(Integer.parseInt(new String(ch, start, length)));
		}
	}
}
