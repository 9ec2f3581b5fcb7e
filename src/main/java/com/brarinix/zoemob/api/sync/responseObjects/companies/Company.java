package com.brarinix.zoemob.api.sync.responseObjects.companies;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.brarinix.zoemob.api.sync.responseObjects.appUsers.AppUser;
import com.brarinix.zoemob.api.sync.responseObjects.visitCancelReasons.VisitCancelReason;
import com.brarinix.zoemob.api.sync.responseObjects.visitResults.VisitResult;
import com.brarinix.zoemob.api.sync.responseObjects.visitTypes.VisitType;

import java.util.List;

/**
 * One company from the companies reply. Ids stay text and are parsed by callers. The
 * whole object is stored with Gson as the company payload, which is read back for "planners" and
 * "config"; the config is also read from a reply that names it "companyConfig".
 */
public class Company {

    @Expose
    @SerializedName("zfCompanyId")
    private String zfCompanyId;

    @Expose
    @SerializedName("accountId")
    private String accountId;

    @Expose
    @SerializedName("status")
    private String status;

    @Expose
    @SerializedName("languageCode")
    private String languageCode;

    @Expose
    @SerializedName("companyName")
    private String companyName;

    @Expose
    @SerializedName("tradingName")
    private String tradingName;

    @Expose
    @SerializedName("note")
    private String note;

    @Expose
    @SerializedName("defaultVisitDuration")
    private String defaultVisitDuration;

    @Expose
    @SerializedName(value = "config", alternate = "companyConfig")
    private CompanyConfig companyConfig;

    @Expose
    @SerializedName("appUser")
    private AppUser appUser;

    @Expose
    @SerializedName("visitResults")
    private List<VisitResult> visitResults;

    @Expose
    @SerializedName("visitTypes")
    private List<VisitType> visitTypes;

    @Expose
    @SerializedName("visitCancelReasons")
    private List<VisitCancelReason> visitCancelReasons;

    @Expose
    @SerializedName("planners")
    private List<Planner> planners;

    public String getZfCompanyId() {
        return zfCompanyId;
    }

    public void setZfCompanyId(String zfCompanyId) {
        this.zfCompanyId = zfCompanyId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getTradingName() {
        return tradingName;
    }

    public void setTradingName(String tradingName) {
        this.tradingName = tradingName;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getDefaultVisitDuration() {
        return defaultVisitDuration;
    }

    public void setDefaultVisitDuration(String defaultVisitDuration) {
        this.defaultVisitDuration = defaultVisitDuration;
    }

    public CompanyConfig getCompanyConfig() {
        return companyConfig;
    }

    public void setCompanyConfig(CompanyConfig companyConfig) {
        this.companyConfig = companyConfig;
    }

    public AppUser getAppUser() {
        return appUser;
    }

    public void setAppUser(AppUser appUser) {
        this.appUser = appUser;
    }

    public List<VisitResult> getVisitResults() {
        return visitResults;
    }

    public void setVisitResults(List<VisitResult> visitResults) {
        this.visitResults = visitResults;
    }

    public List<VisitType> getVisitTypes() {
        return visitTypes;
    }

    public void setVisitTypes(List<VisitType> visitTypes) {
        this.visitTypes = visitTypes;
    }

    public List<VisitCancelReason> getVisitCancelReasons() {
        return visitCancelReasons;
    }

    public void setVisitCancelReasons(List<VisitCancelReason> visitCancelReasons) {
        this.visitCancelReasons = visitCancelReasons;
    }

    public List<Planner> getPlanners() {
        return planners;
    }

    public void setPlanners(List<Planner> planners) {
        this.planners = planners;
    }
}
