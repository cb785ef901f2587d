/*
 * Shared SAX parsing entry point. A lazily created single instance owns one namespace-aware
 * SAXParser and feeds an input stream to whichever DefaultHandler is passed, returning success as
 * a boolean. Callers choose the handler and read its results afterwards.
 */
package com.meltalia.data;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class DuanQuParser {
	private static DuanQuParser parser = null;
	private SAXParser saxParser = null;

	private DuanQuParser() {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Namespace awareness fills localName, which the list handlers compare against.
		factory.setNamespaceAware(true);
		try {
			this.saxParser = factory.newSAXParser();
		} catch (ParserConfigurationException e) {
			// On configuration failure saxParser stays null, and every later parse call returns
			// false.
			this.saxParser = null;
		} catch (SAXException e) {
			this.saxParser = null;
		}
	}

	public static DuanQuParser getDuanQuParser() {
		if (parser == null) {
			parser = new DuanQuParser();
		}
		return parser;
	}

	public boolean parse(InputStream inputStream, DefaultHandler handler) {
		boolean result = false;
		if (this.saxParser != null && inputStream != null && handler != null) {

			try {
				InputSource inputSource = new InputSource(inputStream);
				XMLReader xmlReader = this.saxParser.getXMLReader();
				xmlReader.setContentHandler(handler);
				// external entities are resolved to empty content
				xmlReader.setEntityResolver(new EntityResolver() {
					public InputSource resolveEntity(String publicId,
							String systemId) {
						return new InputSource(new StringReader(""));
					}
				});
				xmlReader.parse(inputSource);
				// Set only once parse returns; SAXException or IOException leave false, while
				// runtime exceptions from handlers, such as NumberFormatException, propagate to
				// the caller.
				result = true;
			} catch (SAXException e) {
				result = false;
			} catch (IOException e) {
				result = false;
			}

		}
		return result;
	}
}
