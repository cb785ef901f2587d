/*
 * Element names shared by the app's XML reading and writing code, grouped by the kind of document
 * they appear in: cartoonist, cartoon detail, cartoon list, version, URI list, comments and
 * collections. Handlers compare an element's local name against these values, and XmlWriterHelper
 * uses the collection group to emit tags. Several names repeat across groups ("id", "desc",
 * "author", "uri", "cartoon-list"), so a handler that looks only at the current element name
 * cannot tell the groups apart by name alone.
 */
package com.meltalia.data;

public class XMLTarget {

	/**
	 * Marker that VersionHandler keeps as its current element name while it is not inside any
	 * element, so none of its field names match.
	 */
	public static final String XMLTARGET_INVALID = "000000";

	public static final String XMLTARGET_CARTOONIST_CARTOONIST = "cartoonist";
	public static final String XMLTARGET_CARTOONIST_CARTOONLIST = "cartoon-list";
	public static final String XMLTARGET_CARTOONIST_ID = "id";
	public static final String XMLTARGET_CARTOONIST_NAME = "name";
	public static final String XMLTARGET_CARTOONIST_DESC = "desc";
	public static final String XMLTARGET_CARTOONIST_URI = "uri";
	public static final String XMLTARGET_CARTOONIST_URI_HTML = "uri-html";
	public static final String XMLTARGET_CARTOONIST_AVATARURI = "avatar-uri";
	
	/**
	 * Cartoon detail elements, including local file paths stored beside remote URIs.
	 */
	public static final String XMLTARGET_CARTOONDETAIL_CARTOONDETAIL = "cartoon-detail";
	public static final String XMLTARGET_CARTOONDETAIL_ID = "id";
	public static final String XMLTARGET_CARTOONDETAIL_AUTHOR = "author";
	public static final String XMLTARGET_CARTOONDETAIL_COVER_URI = "cover-uri";
	public static final String XMLTARGET_CARTOONDETAIL_COVER_LOCAL_PATH = "cover-local-path";
	public static final String XMLTARGET_CARTOONDETAIL_ICON_LOCAL_PATH = "icon-local-path";
	public static final String XMLTARGET_CARTOONDETAIL_MAXINDEX = "maxindex";
	public static final String XMLTARGET_CARTOONDETAIL_SIZE = "size";

	/**
	 * Has the same value as XMLTARGET_CARTOONIST_CARTOONLIST, so both constants match the same
	 * tag.
	 */
	public static final String XMLTARGET_CARTOON_CARTOONLIST = "cartoon-list";
	public static final String XMLTARGET_CARTOON_CARTOON = "cartoon";
	public static final String XMLTARGET_CARTOON_ID = "id";
	public static final String XMLTARGET_CARTOON_TITLE = "title";
	public static final String XMLTARGET_CARTOON_ICONURI = "icon-uri";
	public static final String XMLTARGET_CARTOON_AUTHOR = "author";
	public static final String XMLTARGET_CARTOON_DESC = "desc";
	
	/**
	 * Elements read by VersionHandler; only number, desc and url are copied into a Version.
	 */
	public static final String XMLTARGET_VERSION_VESSION = "version";
	public static final String XMLTARGET_VERSION_NUMBER = "number";
	public static final String XMLTARGET_VERSION_DESC = "desc";
	public static final String XMLTARGET_VERSION_URL = "url";

	public static final String XMLTARGET_URI_URILIST = "uri-list";
	public static final String XMLTARGET_URI_URI = "uri";
	
	public static final String XMLTARGET_COMMENT_COMMENTLIST = "comment-list";
	public static final String XMLTARGET_COMMENT_COMMENT = "comment";
	public static final String XMLTARGET_COMMENT_CONTENT = "content";
	public static final String XMLTARGET_COMMENT_DATE = "date";

	/**
	 * Element name for a total count of items.
	 */
	public static final String XMLTARGET_WEB_ITEM_TOTALCOUNT = "total-count";

	// collection-list
	public static final String XMLTARGET_COLLECTION_COLLECTIONLIST = "collection-list";
	/**
	 * One collection element per entry inside collection-list, as written by XmlWriterHelper.
	 */
	public static final String XMLTARGET_COLLECTION_COLLECTION = "collection";
	
	public static final String XMLTARGET_COLLECTION_ID = "id";
	public static final String XMLTARGET_COLLECTION_AUTHOR = "author";
	public static final String XMLTARGET_COLLECTION_STATE = "state";
	public static final String XMLTARGET_COLLECTION_URI = "uri";
	public static final String XMLTARGET_COLLECTION_DESC = "desc";
	/**
	 * These two names are camelCase while the rest use hyphens; readers must match this exact
	 * spelling.
	 */
	public static final String XMLTARGET_COLLECTION_CURRENTLENGTH = "currentLength";
	public static final String XMLTARGET_COLLECTION_TOTALLENGTH = "totalLength";
	public static final String XMLTARGET_COLLECTION_ICON_LOCAL_PATH = "icon-local-path";
	/**
	 * XmlWriterHelper writes the icon URI under this "icon-uri" name, not under the "icon" value
	 * below.
	 */
	public static final String XMLTARGET_COLLECTION_ICON_URI = "icon-uri";
	public static final String XMLTARGET_COLLECTION_COVER_LOCAL_PATH = "cover-local-path";
    /**
     * Same Java name as XMLTARGET_COLLECTION_ICON_URI without the underscore, but a different tag
     * value.
     */
    public static final String XMLTARGET_COLLECTION_ICONURI = "icon";
    public static final String XMLTARGET_COLLECTION_TITLE = "title";
    public static final String XMLTARGET_COLLECTION_TYPE = "type";
	
}
