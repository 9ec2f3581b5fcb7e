package com.brarinix.zoemob.api.db;

/**
 * Value holder for a media file. A new instance has id -1, size 0 and every string null, so an
 * unset id is -1, not 0. Size is an int, so it cannot hold values above Integer.MAX_VALUE
 * (2147483647).
 */
public class MediaFile {

	private long id = -1;
	private int size = 0;
	private String path = null;
	private String mimeType = null;
	private String title = null;
	private String url = null;
	private String hash = null;
	private String checksum = null;

	/**
	 * @return the id
	 */
	public final long getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public final void setId(long id) {
		this.id = id;
	}

	/**
	 * @return the size
	 */
	public final int getSize() {
		return size;
	}

	/**
	 * @param size the size to set
	 */
	public final void setSize(int size) {
		this.size = size;
	}

	/**
	 * @return the path
	 */
	public final String getPath() {
		return path;
	}

	/**
	 * @param path the path to set
	 */
	public final void setPath(String path) {
		this.path = path;
	}

	/**
	 * @return the mimeType
	 */
	public final String getMimeType() {
		return mimeType;
	}

	/**
	 * @param mimeType the mimeType to set
	 */
	public final void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	/**
	 * @return the title
	 */
	public final String getTitle() {
		return title;
	}

	/**
	 * @param title the title to set
	 */
	public final void setTitle(String title) {
		this.title = title;
	}

	/**
	 * @return the url
	 */
	public final String getUrl() {
		return url;
	}

	/**
	 * @param url the url to set
	 */
	public final void setUrl(String url) {
		this.url = url;
	}

	/**
	 * @return the checksum
	 */
	public final String getChecksum() {
		return checksum;
	}

	/**
	 * @param checksum the checksum to set
	 */
	public final void setChecksum(String checksum) {
		this.checksum = checksum;
	}

	/**
	 * @return the hash
	 */
	public final String getHash() {
		return hash;
	}

	/**
	 * @param hash the hash to set
	 */
	public final void setHash(String hash) {
		this.hash = hash;
	}
}
