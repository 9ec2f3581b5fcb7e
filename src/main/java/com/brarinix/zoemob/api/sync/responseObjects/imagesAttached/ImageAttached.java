package com.brarinix.zoemob.api.sync.responseObjects.imagesAttached;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One image attached to a visit stage. The stored payload is read back for
 * "fileName", so that is the only field kept.
 */
public class ImageAttached {

    @Expose
    @SerializedName("fileName")
    private String fileName;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
