/*
 * Carries one position sample from a sync response: a nested Loc plus speed, altitude, two
 * accuracy figures and the provider name, each bound by Gson to the JSON key named above it.
 */
package com.brarinix.zoemob.api.sync.responseObjects.readings;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Pos {

    @SerializedName("loc")
    @Expose
    public Loc loc;
    /**
     * Numbers use boxed Float, so a key missing from the JSON leaves the field null, and unboxing
     * it to float throws NullPointerException.
     */
    @SerializedName("hSpeed")
    @Expose
    public Float hSpeed;
    @SerializedName("alt")
    @Expose
    public Float alt;
    @SerializedName("hAccur")
    @Expose
    public Float hAccur;
    @SerializedName("vAccur")
    @Expose
    public Float vAccur;
    @SerializedName("provider")
    @Expose
    public String provider;

    public Loc getLoc() {
        return loc;
    }

    public void setLoc(Loc loc) {
        this.loc = loc;
    }

    /**
     * Getter and setter names keep the field's lowercase prefix letter, as in gethSpeed and
     * getvAccur.
     */
    public Float gethSpeed() {
        return hSpeed;
    }

    public void sethSpeed(Float hSpeed) {
        this.hSpeed = hSpeed;
    }

    public Float getAlt() {
        return alt;
    }

    public void setAlt(Float alt) {
        this.alt = alt;
    }

    public Float gethAccur() {
        return hAccur;
    }

    public void sethAccur(Float hAccur) {
        this.hAccur = hAccur;
    }

    public Float getvAccur() {
        return vAccur;
    }

    public void setvAccur(Float vAccur) {
        this.vAccur = vAccur;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

}
