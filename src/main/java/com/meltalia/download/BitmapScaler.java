package com.meltalia.download;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

public final class BitmapScaler {

	public BitmapScaler(Context context) {
	}

	/**
	 * Scales the image to the width, keeping its aspect, and encodes it again: PNG when it has
	 * transparency, JPEG otherwise. Null when the bytes are null or do not decode.
	 */
	public static byte[] scaleToWidth(byte[] bytes, int width) {
		if (bytes == null) {
			return null;
		}
		Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		if (bitmap == null) {
			return null;
		}
		int height = Math.max(1, bitmap.getHeight() * width / bitmap.getWidth());
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		scaled.compress(scaled.hasAlpha() ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}
}
