/*
 * SAX handler that reads the stored collection XML into a list of Collection records. Each
 * collection start tag opens a record, characters fills its fields from the current tag's text,
 * and the end tag trims uri and adds the record. After parsing, isInList and
 * isInListAndDownloadFinish answer lookups by id over that list.
 */
package com.meltalia.data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CollectionListHandler extends DefaultHandler {

	private List<Collection> collectionList = null;
	private String targetName = "000000";
	/**
	 * Record under construction; non-null only between a collection start tag and its end tag.
	 */
	private Collection collection = null;

	public CollectionListHandler() {

	}

	public List<Collection> getCollectionList() {
		return collectionList;
	}

	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// Numeric tags (id, currentLength, totalLength, state) are parsed whole; string tags are
		// appended because SAX may split their text. Unlike the other list handlers, there is no
		// total-count branch.
		if (collectionList != null && collection != null) {
			String valueString = new String(ch, start, length);
			if (targetName.equalsIgnoreCase("author")) {
				if (collection.author == null)
					collection.author = valueString;
				else
					collection.author += valueString;
			} else if (targetName.equalsIgnoreCase("id")) {
				collection.id = Integer.parseInt(valueString);
			} else if (targetName.equalsIgnoreCase("currentLength")) {
				// Long.parseLong lets lengths exceed int range; non-numeric text throws
				// NumberFormatException.
				collection.currentLength = Long.parseLong(valueString);
			} else if (targetName.equalsIgnoreCase("totalLength")) {
				collection.totalLength = Long.parseLong(valueString);
			} else if (targetName.equalsIgnoreCase("state")) {
				collection.state = Integer.parseInt(valueString);
			} else if (targetName.equalsIgnoreCase("icon-local-path")) {
				if (collection.iconLocalPath == null)
					collection.iconLocalPath = valueString;
				else
					collection.iconLocalPath += valueString;
			} else if (targetName.equalsIgnoreCase("icon-uri")) {
				if (collection.iconUri == null)
					collection.iconUri = valueString;
				else
					collection.iconUri += valueString;
			} else if (targetName.equalsIgnoreCase("cover-local-path")) {
				if (collection.coverLocalPath == null)
					collection.coverLocalPath = valueString;
				else
					collection.coverLocalPath += valueString;
			} else if (targetName.equalsIgnoreCase("title")) {
				if (collection.title == null)
					collection.title = valueString;
				else
					collection.title += valueString;
			} else if (targetName.equalsIgnoreCase("desc")) {
				if (collection.desc == null)
					collection.desc = valueString;
				else
					collection.desc += valueString;
			} else if (targetName.equalsIgnoreCase("uri")) {
				if (collection.uri == null)
					collection.uri = valueString;
				else
					collection.uri += valueString;
			}
		}
	}

	public void startDocument() throws SAXException {
		collectionList = new ArrayList<Collection>();
	}

	public void endDocument() throws SAXException {
		if (collectionList != null) {
			collectionList.size();
		}
	}

	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		this.targetName = localName;

		if (this.targetName.equalsIgnoreCase("collection")) {
			collection = new Collection();
		}

	}

	public void endElement(String uri, String localName, String qName)
			throws SAXException {

		this.targetName = localName;

		if (this.targetName.equalsIgnoreCase("collection")) {
			if (collectionList != null && collection != null) {
				// Only uri is trimmed, and unconditionally, so each collection element must carry
				// uri text; other strings keep any surrounding whitespace.
				collection.uri = collection.uri.trim();
				collectionList.add(collection);
			}
			collection = null;
		}
		this.targetName = "000000";
	}

	/**
	 * Linear scan over the parsed list; returns false before any parse, when collectionList is
	 * null. Example: with ids 4 and 9 parsed, isInList(9) is true and isInList(5) is false.
	 */
	public boolean isInList(int id) {
		if (collectionList != null) {
			int size = collectionList.size();
			for (int i = 0; i < size; i++) {
				Collection collection = collectionList.get(i);
				if (collection.id == id) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * True only when a record has the matching id and state STATE_DOWNLOAD_FINISH (3). A matching
	 * id in another state does not stop the scan, so a later duplicate can still match.
	 */
	public boolean isInListAndDownloadFinish(int id) {
		if (collectionList != null) {
			int size = collectionList.size();
			for (int i = 0; i < size; i++) {
				Collection collection = collectionList.get(i);
				if (collection.id == id 
						&& collection.state == Collection.STATE_DOWNLOAD_FINISH) {
					return true;
				}
			}
		}
		return false;
	}

	public void display() {
		if (collectionList != null) {
			Iterator<Collection> iter = collectionList.iterator();
			while (iter.hasNext()) {
				Collection collection = iter.next();
				System.out.println(collection.id);
				System.out.println(collection.title);
				System.out.println(collection.desc);
				System.out.println(collection.iconLocalPath);
				System.out.println(collection.coverLocalPath);
			}
		}
	}
}
