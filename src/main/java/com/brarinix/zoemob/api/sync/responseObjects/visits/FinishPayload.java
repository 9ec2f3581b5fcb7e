/*
 * Holds a finish record mapped by Gson from JSON: the checkout reading, attached images and
 * free-text notes under the keys in @SerializedName. @Expose marks each field for Gson setups that
 * handle only annotated fields. The fields are public and mirrored by getters and setters.
 */
package com.brarinix.zoemob.api.sync.responseObjects.visits;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.brarinix.zoemob.api.sync.responseObjects.imagesAttached.ImageAttached;
import com.brarinix.zoemob.api.sync.responseObjects.readings.Reading;

import java.util.List;

public class FinishPayload
{
    @SerializedName("readingCheckout")
    @Expose
    public Reading readingCheckout;
    @SerializedName("imagesAttached")
    @Expose
    public List<ImageAttached> imagesAttached;
    @SerializedName("notes")
    @Expose
    public String notes;

    public Reading getReadingCheckout()
    {
        return this.readingCheckout;
    }

    public void setReadingCheckout(Reading readingCheckout)
    {
        this.readingCheckout = readingCheckout;
    }

    public List<ImageAttached> getImagesAttached()
    {
        return this.imagesAttached;
    }

    public void setImagesAttached(List<ImageAttached> imagesAttached)
    {
        this.imagesAttached = imagesAttached;
    }

    public String getNotes()
    {
        return this.notes;
    }

    public void setNotes(String notes)
    {
        this.notes = notes;
    }

    @Override
    public String toString()
    {
        // Notes are wrapped in single quotes so empty or blank notes stay visible in logs.
        return "FinishPayload{readingCheckout=" + this.readingCheckout + ", imagesAttached=" + this.imagesAttached + ", notes='" + this.notes + '\'' + '}';
    }
}
