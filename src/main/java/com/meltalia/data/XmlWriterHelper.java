/*
 * Serialises a list of Collection objects to the app-private file collection.xml as a
 * collection-list element holding one collection element per entry. Each entry's child elements
 * are written in a fixed order: author, id, state, title, uri, desc, currentLength, totalLength,
 * icon-local-path, icon-uri, cover-local-path. Numbers are written as decimal text. Any optional
 * string that is null is written as an empty element, so every entry has the same set of tags.
 */
package com.meltalia.data;

import android.content.Context;
import android.util.Xml;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlSerializer;

/**
 * Static-only helper; the private constructor means it is never instantiated.
 */
public class XmlWriterHelper {

	/* prohibit creating object */
	private XmlWriterHelper() {
	}

	/**
	 * Replaces the whole file on each call, so the list passed in must be the full set to keep; an
	 * empty list leaves only an empty collection-list element.
	 */
	public static void writeCollectionToXml(Context context, ArrayList<Collection> collectionList) {
		// Serialiser and I/O exceptions are caught and ignored, so the method returns normally
		// whether or not the write succeeded.
		try {
			// MODE_PRIVATE without append overwrites any earlier collection.xml in the app's files
			// directory.
			OutputStream fileOutputStream = context.openFileOutput("collection.xml", Context.MODE_PRIVATE);

			XmlSerializer serializer = Xml.newSerializer();
			// The output encoding and the declaration in the XML header are both utf-8 so that
			// readers decode the file correctly.
			serializer.setOutput(fileOutputStream, "utf-8");
			serializer.startDocument("utf-8", null);

			serializer.startTag("", XMLTarget.XMLTARGET_COLLECTION_COLLECTIONLIST);
			int count = collectionList.size();
			for (int i = 0; i < count; i += 1) {
				Collection collection = collectionList.get(i);
				serializer.startTag("", XMLTarget.XMLTARGET_COLLECTION_COLLECTION);

				serializer.startTag("", XMLTarget.XMLTARGET_COLLECTION_AUTHOR);
                // The tag is opened and closed even when author is null, giving an empty element,
                // for example an empty author tag pair.
                if (collection.author != null) {
                    serializer.text(collection.author);
                }
				serializer.endTag("", XMLTarget.XMLTARGET_COLLECTION_AUTHOR);

				serializer.startTag("", XMLTarget.XMLTARGET_COLLECTION_ID);
				// Numbers become decimal text, for example an id of 7 is written as <id>7</id>.
				serializer.text(String.valueOf(collection.id));
				serializer.endTag("", XMLTarget.XMLTARGET_COLLECTION_ID);

				serializer.startTag("", XMLTarget.XMLTARGET_COLLECTION_STATE);
				serializer.text(String.valueOf(collection.state));
				serializer.endTag("", XMLTarget.XMLTARGET_COLLECTION_STATE);

				serializer.startTag("", XMLTarget.XMLTARGET_COLLECTION_TITLE);
				// Title and uri are written without a null check, unlike the optional fields.
				serializer.text(collection.title);
				serializer.endTag("", XMLTarget.XMLTARGET_COLLECTION_TITLE);

				serializer.startTag("", XMLTarget.XMLTARGET_COLLECTION_URI);
				serializer.text(collection.uri);
				serializer.endTag("", XMLTarget.XMLTARGET_COLLECTION_URI);

				serializer.startTag("", XMLTarget.XMLTARGET_COLLECTION_DESC);
				if (collection.desc != null) {
                    serializer.text(collection.desc);
                }
				serializer.endTag("", XMLTarget.XMLTARGET_COLLECTION_DESC);

				serializer.startTag("", XMLTarget.XMLTARGET_COLLECTION_CURRENTLENGTH);
				serializer.text(String.valueOf(collection.currentLength));
				serializer.endTag("", XMLTarget.XMLTARGET_COLLECTION_CURRENTLENGTH);

				serializer.startTag("", XMLTarget.XMLTARGET_COLLECTION_TOTALLENGTH);
				serializer.text(String.valueOf(collection.totalLength));
				serializer.endTag("", XMLTarget.XMLTARGET_COLLECTION_TOTALLENGTH);

				serializer.startTag("", XMLTarget.XMLTARGET_COLLECTION_ICON_LOCAL_PATH);
                if (collection.iconLocalPath != null) {
                    serializer.text(collection.iconLocalPath);
                }
				serializer.endTag("", XMLTarget.XMLTARGET_COLLECTION_ICON_LOCAL_PATH);

				serializer.startTag("", XMLTarget.XMLTARGET_COLLECTION_ICON_URI);
				if (collection.iconUri != null) {
                    serializer.text(collection.iconUri);
                }
				serializer.endTag("", XMLTarget.XMLTARGET_COLLECTION_ICON_URI);

				serializer.startTag("", XMLTarget.XMLTARGET_COLLECTION_COVER_LOCAL_PATH);
				if (collection.coverLocalPath != null) {
                    serializer.text(collection.coverLocalPath);
                }
				serializer.endTag("", XMLTarget.XMLTARGET_COLLECTION_COVER_LOCAL_PATH);

				serializer.endTag("", XMLTarget.XMLTARGET_COLLECTION_COLLECTION);
			}
			serializer.endTag("", XMLTarget.XMLTARGET_COLLECTION_COLLECTIONLIST);

			serializer.endDocument();
			// Flushing after endDocument pushes the serialiser's buffered output into the file
			// before closing it.
			fileOutputStream.flush();
			fileOutputStream.close();
		} catch (IllegalArgumentException e) {
		} catch (IllegalStateException e) {
		} catch (IOException e) {
		}

	}

}
