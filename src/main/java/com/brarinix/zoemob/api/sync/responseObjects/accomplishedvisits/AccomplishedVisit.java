/*
 * Gson maps one visit record from the sync response onto this plain holder. Each annotated field
 * is filled from the JSON key named in its SerializedName annotation and stays null when that key
 * is absent. The class nests other response types: the visiting AppUser, the Customer, the three
 * phase payloads and a list of Quiz entries, so one parse of a VisitsData builds the whole tree.
 * No field is checked, converted or derived. Getters and setters only read and write the stored
 * reference, and toString builds a log line.
 */
package com.brarinix.zoemob.api.sync.responseObjects.accomplishedvisits;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.brarinix.zoemob.api.sync.responseObjects.appUsers.AppUser;
import com.brarinix.zoemob.api.sync.responseObjects.customers.Customer;
import com.brarinix.zoemob.api.sync.responseObjects.quizzes.Quiz;
import com.brarinix.zoemob.api.sync.responseObjects.visits.ArrivalPayload;
import com.brarinix.zoemob.api.sync.responseObjects.visits.FinishPayload;
import com.brarinix.zoemob.api.sync.responseObjects.visits.StartPayload;

import java.util.List;

/**
 * Has only the implicit no-argument constructor, which Gson can use before setting fields
 * reflectively; a Java field can be renamed as long as its SerializedName value stays the same.
 */
public class AccomplishedVisit {

    /**
     * Expose only takes effect when the Gson instance is built with
     * excludeFieldsWithoutExposeAnnotation; in that mode a field added here without it is skipped
     * both when reading and when writing.
     */
    @Expose
    @SerializedName("zfAccomplishedVisitId")
    private String zfAccomplishedVisitId;
    @Expose
    @SerializedName("accountId")
    private String accountId;
    @Expose
    @SerializedName("zfAppUserId")
    private String zfAppUserId;
    @Expose
    @SerializedName("zfCustomerId")
    private String zfCustomerId;
    @Expose
    @SerializedName("zfPlannedVisitId")
    private String zfPlannedVisitId;

    @Expose
    @SerializedName("zfVisitResultId")
    private String zfVisitResultId;
    @Expose
    @SerializedName("zfVisitTypeId")
    private String zfVisitTypeId;


    /**
     * Times are kept as the raw JSON text with no parsing, so ordering or comparing them is up to
     * the caller; dstOffset below is stored separately and is never applied to them in this class.
     */
    @Expose
    @SerializedName("arrivalTime")
    private String arrivalTime;
    @Expose
    @SerializedName("startTime")
    private String startTime;
    @Expose
    @SerializedName("finishTime")
    private String finishTime;
    /**
     * Each phase of the visit has its own payload type, and any of them is null when the response
     * leaves out that phase's key.
     */
    @Expose
    @SerializedName("arrivalPayload")
    private ArrivalPayload arrivalPayload;
    @Expose
    @SerializedName("startPayload")
    private StartPayload startPayload;
    @Expose
    @SerializedName("finishPayload")
    private FinishPayload finishPayload;

    /**
     * Coordinates are Strings, so Gson's string adapter also accepts a JSON number and keeps its
     * literal text: -23.5501 arrives as "-23.5501" and must go through Double.parseDouble before
     * any distance math.
     */
    @Expose
    @SerializedName("arrivalLat")
    private String arrivalLat;
    @Expose
    @SerializedName("arrivalLon")
    private String arrivalLon;
    @Expose
    @SerializedName("startLat")
    private String startLat;
    @Expose
    @SerializedName("startLon")
    private String startLon;
    @Expose
    @SerializedName("finishLat")
    private String finishLat;
    @Expose
    @SerializedName("finishLon")
    private String finishLon;
    /**
     * Nested AppUser object, parsed separately from zfAppUserId above; nothing here checks that
     * the two refer to the same user.
     */
    @Expose
    @SerializedName("zfAppUser")
    private AppUser zfAppUser;
    @Expose
    @SerializedName("customVisitType")
    private String customVisitType;
    @Expose
    @SerializedName("customVisitResult")
    private String customVisitResult;
    /**
     * Boxed Integer, so an absent key stays null and unboxing it into an int without a null check
     * throws NullPointerException; a JSON value that is not a whole number within int range fails
     * the parse.
     */
    @Expose
    @SerializedName("dstOffset")
    private Integer dstOffset;
    @Expose
    @SerializedName("customer")
    private Customer customer;
    /**
     * Gson reads the Quiz element type from the field's generic signature to build each list
     * entry; an empty JSON array gives an empty list and a missing key leaves null.
     */
    @Expose
    @SerializedName("quizzes")
    private List<Quiz> quizzes;

    /**
     * Stores the caller's list reference itself, so later changes to that list show through
     * getQuizzes.
     */
    public void setQuizzes(List<Quiz> quizzes) {
        this.quizzes = quizzes;
    }

    /**
     * Returns the held list, not a copy, so adding to it changes this visit's data.
     */
    public List<Quiz> getQuizzes() {
        return this.quizzes;
    }

    public String getZfAccomplishedVisitId() {
        return zfAccomplishedVisitId;
    }

    public void setZfAccomplishedVisitId(String zfAccomplishedVisitId) {
        this.zfAccomplishedVisitId = zfAccomplishedVisitId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getZfAppUserId() {
        return zfAppUserId;
    }

    public void setZfAppUserId(String zfAppUserId) {
        this.zfAppUserId = zfAppUserId;
    }

    public String getZfCustomerId() {
        return zfCustomerId;
    }

    public void setZfCustomerId(String zfCustomerId) {
        this.zfCustomerId = zfCustomerId;
    }

    public String getZfPlannedVisitId() {
        return zfPlannedVisitId;
    }

    public void setZfPlannedVisitId(String zfPlannedVisitId) {
        this.zfPlannedVisitId = zfPlannedVisitId;
    }

    public String getZfVisitResultId() {
        return zfVisitResultId;
    }

    public void setZfVisitResultId(String zfVisitResultId) {
        this.zfVisitResultId = zfVisitResultId;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getFinishTime() {
        return finishTime;
    }

    public void setFinishTime(String finishTime) {
        this.finishTime = finishTime;
    }

    public ArrivalPayload getArrivalPayload() {
        return arrivalPayload;
    }

    public void setArrivalPayload(ArrivalPayload arrivalPayload) {
        this.arrivalPayload = arrivalPayload;
    }

    public StartPayload getStartPayload() {
        return startPayload;
    }

    public void setStartPayload(StartPayload startPayload) {
        this.startPayload = startPayload;
    }

    public FinishPayload getFinishPayload() {
        return finishPayload;
    }

    public void setFinishPayload(FinishPayload finishPayload) {
        this.finishPayload = finishPayload;
    }

    public String getStartLat() {
        return startLat;
    }

    public void setStartLat(String startLat) {
        this.startLat = startLat;
    }

    public String getStartLon() {
        return startLon;
    }

    public void setStartLon(String startLon) {
        this.startLon = startLon;
    }

    public String getFinishLat() {
        return finishLat;
    }

    public void setFinishLat(String finishLat) {
        this.finishLat = finishLat;
    }

    public String getFinishLon() {
        return finishLon;
    }

    public void setFinishLon(String finishLon) {
        this.finishLon = finishLon;
    }

    public AppUser getZfAppUser() {
        return zfAppUser;
    }

    public void setZfAppUser(AppUser zfAppUser) {
        this.zfAppUser = zfAppUser;
    }

    public String getArrivalTime() {
        return arrivalTime;
    }

    public void setArrivalTime(String arrivalTime) {
        this.arrivalTime = arrivalTime;
    }

    public String getArrivalLat() {
        return arrivalLat;
    }

    public void setArrivalLat(String arrivalLat) {
        this.arrivalLat = arrivalLat;
    }

    public String getArrivalLon() {
        return arrivalLon;
    }

    public void setArrivalLon(String arrivalLon) {
        this.arrivalLon = arrivalLon;
    }

    public String getZfVisitTypeId() {
        return zfVisitTypeId;
    }

    public void setZfVisitTypeId(String zfVisitTypeId) {
        this.zfVisitTypeId = zfVisitTypeId;
    }

    public String getCustomVisitType() {
        return customVisitType;
    }

    public void setCustomVisitType(String customVisitType) {
        this.customVisitType = customVisitType;
    }

    public String getCustomVisitResult() {
        return customVisitResult;
    }

    public void setCustomVisitResult(String customVisitResult) {
        this.customVisitResult = customVisitResult;
    }

    public Integer getDstOffset() {
        return dstOffset;
    }

    public void setDstOffset(Integer dstOffset) {
        this.dstOffset = dstOffset;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    /**
     * Nested payloads and zfAppUser print through their own toString, so the output grows with
     * those objects; accountId, dstOffset, customer and quizzes are not included.
     */
    @Override
    public String toString() {
        return "AccomplishedVisit{" +
                "zfAccomplishedVisitId='" + zfAccomplishedVisitId + '\'' +
                ", zfAppUserId='" + zfAppUserId + '\'' +
                ", zfCustomerId='" + zfCustomerId + '\'' +
                ", zfPlannedVisitId='" + zfPlannedVisitId + '\'' +
                ", zfVisitResultId='" + zfVisitResultId + '\'' +
                ", zfVisitTypeId='" + zfVisitTypeId + '\'' +
                ", customVisitType='" + customVisitType + '\'' +
                ", customVisitResult='" + customVisitResult + '\'' +
                ", arrivalTime='" + arrivalTime + '\'' +
                ", startTime='" + startTime + '\'' +
                ", finishTime='" + finishTime + '\'' +
                ", arrivalPayload=" + arrivalPayload +
                ", startPayload=" + startPayload +
                ", finishPayload=" + finishPayload +
                ", arrivalLat='" + arrivalLat + '\'' +
                ", arrivalLon='" + arrivalLon + '\'' +
                ", startLat='" + startLat + '\'' +
                ", startLon='" + startLon + '\'' +
                ", finishLat='" + finishLat + '\'' +
                ", finishLon='" + finishLon + '\'' +
                ", zfAppUser=" + zfAppUser +
                '}';
    }
}
