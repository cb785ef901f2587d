/*
 * Builds request URLs for the server's endpoints from two fixed base addresses. One base serves
 * the list, detail, comment, version and loading endpoints, and the other serves cartoon image and
 * content files. Each static method concatenates path and query values and returns the result.
 * Most of them also log it at error level through android.util.Log. The singleton instance holds
 * no state, and all methods are static.
 */
package com.meltalia.download;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class ApiUrls {

	private static ApiUrls instance = null;

	private static String baseUrl = "http://service.example:8087";

	private static String cartoonFileBaseUrl = "http://service.example/cartoon_new/cartoonfile/";
	
	public static ApiUrls getInstance() {
		if (instance == null) {
			instance = new ApiUrls();
		}
		return instance;
	}

	private ApiUrls() {

	}

	/**
	 * Example: pageNo 2 and pageSize 10 give baseUrl +
	 * "/m/pushcartoonslist.jhtml?pageNo=2&pageSize=10"; values are not range checked.
	 */
	public static String getCartoonWorksListUrl(int pageNo, int pageSize) {
		Log.e("getCartoonWorksList", baseUrl
				+ "/m/pushcartoonslist.jhtml?pageNo=" + pageNo + "&pageSize="
				+ pageSize);
		return baseUrl + "/m/pushcartoonslist.jhtml?pageNo=" + pageNo
				+ "&pageSize=" + pageSize;
	}

	public static String getCartoonWorksDetailUrl(int id) {
		Log.e("getCartoonWorksDetail", baseUrl
				+ "/m/cartoonsDetail.jhtml?id=" + id);
		return baseUrl + "/m/cartoonsDetail.jhtml?id=" + id;
	}

	public static String getCartoonistWeiboRecommendListUrl(int pageNo,
			int pageSize) {
		Log.e("***getCartoonistWeiboRecommendList",
				baseUrl + "/m/cartoonistweiborecommendlist.jhtml?pageNo="
						+ pageNo + "&pageSize=" + pageSize + "&type=0");
		return baseUrl + "/m/cartoonistweiborecommendlist.jhtml?pageNo="
				+ pageNo + "&pageSize=" + pageSize + "&type=0";
	}

	public static String getCommentDownloadUrl(int cartoonId, int pageNo,
			int pageSize) {
		Log.e("getCommentDownloadUrl",
				baseUrl + "/m/cartoonscommentlist.jhtml?cartoonId="
						+ cartoonId + "&pageNo=" + pageNo + "&pageSize="
						+ pageSize);
		return baseUrl + "/m/cartoonscommentlist.jhtml?cartoonId=" + cartoonId
				+ "&pageNo=" + pageNo + "&pageSize=" + pageSize;
	}

	public static String getCommentUploadUrl(int cartoonId, String content) {
		// The log shows the raw content, while the returned URL carries the URL-encoded form. For
		// example, "a b&c" becomes "a+b%26c". UTF-8 is a charset every Java platform must support.
		Log.e("getCommentUploadUrl", baseUrl
				+ "/m/cartoonscomment.jhtml?cartoonId=" + cartoonId
				+ "&content=" + content);
		String u8_content = null;
		try {
			u8_content = URLEncoder.encode(content, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		return baseUrl + "/m/cartoonscomment.jhtml?cartoonId=" + cartoonId
				+ "&content=" + u8_content;
	}

	public static String getVersionUrl() {
		Log.e("getVersionUrl", baseUrl + "/m/cartoonsVersion.jhtml");
		return baseUrl + "/m/cartoonsVersion.jhtml";
	}

	public static String getLoadPictureUrl() {
		return baseUrl + "/m/cartoonLoadPicture.jhtml";
	}

	public static String getShortMessageNumUrl() {
		Log.e("getSinaNumberUrl", baseUrl + "/t/findSinaTel.jhtml");
		return baseUrl+ "/m/shortMessageNum.jhtml";
	}
	
	public static String getCartoonWorksImageUrl(int id, int index) {
		// Example: id 7 and index 3 give cartoonFileBaseUrl + "/7/3.jpg".
		Log.e("getCartoonWorksImageUri", cartoonFileBaseUrl + "/" + id + "/"
				+ index + ".jpg");
		return cartoonFileBaseUrl + "/" + id + "/" + index + ".jpg";
	}

	/**
	 * Same path scheme as the image URL, with the fixed file name content.dat in place of the
	 * index.
	 */
	public static String getDownloadUrl(int id) {
		Log.e("getDownloadUri", cartoonFileBaseUrl + "/" + id + "/"
				+ "content.dat");
		return cartoonFileBaseUrl + "/" + id + "/"
				+ "content.dat";
	}
}
