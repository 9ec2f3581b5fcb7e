package com.brarinix.zoemob.api.sync.responseObjects;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Status block that wraps every sync reply. Callers compare the code with 200, so a
 * missing "code" key leaves it null and unboxing it throws.
 */
public class Status {

    @Expose
    @SerializedName("code")
    private Integer code;

    public Integer getCode() {
        return code;
    }

    public void setCode(Integer code) {
        this.code = code;
    }
}
