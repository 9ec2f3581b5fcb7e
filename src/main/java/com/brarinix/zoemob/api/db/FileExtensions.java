package com.brarinix.zoemob.api.db;

/**
 * Extensions are kept without a leading dot, e.g. "jpg" not ".jpg".
 */
public final class FileExtensions extends MediaFile {

	public static String jpgExtension = "jpg";
	public static String pngExtension = "png";
	public static String webpExtension = "webp";
	public static String oggExtension = "ogg";

}
