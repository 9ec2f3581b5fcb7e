package com.brarinix.zoemob.api.sync.responseObjects.readings;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Coordinates part of a Pos, as Reading2 writes them.
 */
public class Loc {

    @SerializedName("lat")
    @Expose
    public Float lat;
    @SerializedName("lon")
    @Expose
    public Float lon;
}
