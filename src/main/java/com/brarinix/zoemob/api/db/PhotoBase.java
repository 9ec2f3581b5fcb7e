/*
 * Holds a photo's row id, parent id, name, type, remote and thumbnail URLs, caption, photo id,
 * label, MIME type and local file path behind final getters and setters. The numeric fields start
 * at -1 and the strings at null. VisitPhotoPath reads the photo id and file path to build a
 * storage path.
 */
package com.brarinix.zoemob.api.db;

public class PhotoBase {
    private long rowId = -1;
    private long parentId = -1;
    private String name = null;
    private int type = -1;
    private String remoteUrl = null;
    private String caption = null;
    /**
     * VisitPhotoPath.buildPhotoPath places this value in the path as the folder that holds the
     * file.
     */
    private String photoId = null;
    private String thumbnailUrl = null;
    private String label = null;
    private String mimeType = null;

    /**
     * VisitPhotoPath.buildPhotoPath takes everything from this path's last "/" onward, so the path
     * must be non-null and contain a slash before that method is called; otherwise substring
     * throws.
     */
    private String filePath = null;

    public final long getRowId() {
        return rowId;
    }
    public final void setRowId(long rowId) {
        this.rowId = rowId;
    }
    public final long getParentId() {
        return parentId;
    }
    public final void setParentId(long parentId) {
        this.parentId = parentId;
    }
    public final String getName() {
        return name;
    }
    public final void setName(String name) {
        this.name = name;
    }
    public final String getRemoteUrl() {
        return remoteUrl;
    }
    public final void setRemoteUrl(String remoteUrl) {
        this.remoteUrl = remoteUrl;
    }
    public final String getCaption() {
        return caption;
    }
    public final void setCaption(String caption) {
        this.caption = caption;
    }
    public final String getThumbnailUrl() {
        return thumbnailUrl;
    }
    public final void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }
    public final String getLabel() {
        return label;
    }
    public final void setLabel(String label) {
        this.label = label;
    }
    public final int getType() {
        return type;
    }
    public final void setType(int type) {
        this.type = type;
    }
    public final String getMimeType() {
        return mimeType;
    }
    public final void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public final String getPhotoId() {
        return photoId;
    }
    public final void setPhotoId(String photoId) {
        this.photoId = photoId;
    }

    public final String getFilePath() {
        return filePath;
    }

    public final void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
