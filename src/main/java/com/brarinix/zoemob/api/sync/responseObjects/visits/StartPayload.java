/*
 * Holds a start record mapped by Gson from JSON: a visit type id, the check-in reading and
 * attached images, each under its @SerializedName key and marked with @Expose for Gson setups that
 * handle only annotated fields. Accessors mirror the public fields, and toString prints all three.
 */
package com.brarinix.zoemob.api.sync.responseObjects.visits;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.brarinix.zoemob.api.sync.responseObjects.imagesAttached.ImageAttached;
import com.brarinix.zoemob.api.sync.responseObjects.readings.Reading;

import java.util.List;

public class StartPayload
{
    /**
     * Boxed Long, so an absent or null id stays null instead of becoming 0.
     */
    @SerializedName("zfVisitTypeId")
    @Expose
    public Long zfVisitTypeId;
    @SerializedName("readingCheckin")
    @Expose
    public Reading readingCheckin;
    @SerializedName("imagesAttached")
    @Expose
    public List<ImageAttached> imagesAttached;

    public Long getZfVisitTypeId()
    {
        return this.zfVisitTypeId;
    }

    public void setZfVisitTypeId(Long zfVisitTypeId)
    {
        this.zfVisitTypeId = zfVisitTypeId;
    }

    public Reading getReadingCheckin()
    {
        return this.readingCheckin;
    }

    public void setReadingCheckin(Reading readingCheckin)
    {
        this.readingCheckin = readingCheckin;
    }

    public List<ImageAttached> getImagesAttached()
    {
        return this.imagesAttached;
    }

    public void setImagesAttached(List<ImageAttached> imagesAttached)
    {
        this.imagesAttached = imagesAttached;
    }

    @Override
    public String toString()
    {
        return "StartPayload{zfVisitTypeId=" + this.zfVisitTypeId + ", readingCheckin=" + this.readingCheckin + ", imagesAttached=" + this.imagesAttached + '}';
    }
}
