/*
 * Builds a relative storage path for a visit photo from the company id, "visitPics", the visit id,
 * the photo id and the file path's last segment.
 */
package com.brarinix.zoemob.api.db;

public final class VisitPhotoPath extends PhotoBase {
    public static String imageExtension = "jpg";

    public final String buildPhotoPath(String visitId, Long companyForeignId) {
        String ext = getFilePath().substring(getFilePath().lastIndexOf("/"));
        return companyForeignId + "/" + "visitPics" + "/" + visitId + "/" + getPhotoId() + ext;
    }

}
