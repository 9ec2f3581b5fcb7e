package com.brarinix.zoemob.api.sync.responseObjects;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Paging block of a paged sync reply. totalRecords is boxed because callers check it
 * for null; the page numbers read as 0 when absent.
 */
public class Pagination {

    @Expose
    @SerializedName("currentPage")
    private int currentPage;

    @Expose
    @SerializedName("lastPage")
    private int lastPage;

    @Expose
    @SerializedName("totalRecords")
    private Integer totalRecords;

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public int getLastPage() {
        return lastPage;
    }

    public void setLastPage(int lastPage) {
        this.lastPage = lastPage;
    }

    public Integer getTotalRecords() {
        return totalRecords;
    }

    public void setTotalRecords(Integer totalRecords) {
        this.totalRecords = totalRecords;
    }
}
