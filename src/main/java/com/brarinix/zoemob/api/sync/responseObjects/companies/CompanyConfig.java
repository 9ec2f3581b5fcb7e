/*
 * Holds one JSON object of company-level settings as Gson fills it: each field is bound to the key
 * named in its @SerializedName, so the JSON key, not the Java field name, decides which value
 * lands in which field. Every value is typed String, the on/off flags included, and nothing here
 * parses, checks or defaults them; a key absent from the JSON leaves its field null. The getters
 * and setters only read and replace the stored reference, so two related settings can disagree,
 * and callers decide how to read each text value.
 */
package com.brarinix.zoemob.api.sync.responseObjects.companies;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CompanyConfig {

    @Expose
    @SerializedName("globalVisitDuration")
    private String globalVisitDuration;

    /**
     * Flags like this one stay text: Gson's String adapter turns a JSON true into "true" and a
     * JSON 1 into "1". Boolean.parseBoolean gives true for the first and false for the second, so
     * a caller must match the exact form the server sends.
     */
    @Expose
    @SerializedName("allowCustomResults")
    private String allowCustomResults;

    @Expose
    @SerializedName("allowNewCustomersAddition")
    private String allowNewCustomersAddition;

    @Expose
    @SerializedName("allowVisitCustomType")
    private String allowVisitCustomType;

    @Expose
    @SerializedName("allowVisitPdfSharing")
    private String allowVisitPdfSharing;

    @Expose
    @SerializedName("allowUnplannedVisits")
    private String allowUnplannedVisits;

    @Expose
    @SerializedName("allowVisitTypeChanges")
    private String allowVisitTypeChanges;

    @Expose
    @SerializedName("allowCustomVisitDescription")
    private String allowCustomVisitDescription;

    /**
     * This requirement is stored independently of allowCustomVisitDescription above, and the class
     * never checks one against the other, so a pair such as allow "false" with required "true" is
     * kept exactly as received.
     */
    @Expose
    @SerializedName("customVisitDescriptionRequired")
    private String customVisitDescriptionRequired;

    @Expose
    @SerializedName("allowFutureVisitsCancels")
    private String allowFutureVisitsCancels;

    /**
     * This flag and the address in calendarExchangeEmail below are separate fields with no link
     * enforced here, so either may be null while the other is set.
     */
    @Expose
    @SerializedName("useCalendarExchangeEmail")
    private String useCalendarExchangeEmail;

    @Expose
    @SerializedName("calendarExchangeEmail")
    private String calendarExchangeEmail;

    @Expose
    @SerializedName("usePersistentTasksNotifications")
    private String usePersistentTasksNotifications;

    @Expose
    @SerializedName("showTagsField")
    private String showTagsField;

    @Expose
    @SerializedName("showCustomerForeignIdField")
    private String showCustomerForeignIdField;

    @Expose
    @SerializedName("askAppRatingAfterTime")
    private String askAppRatingAfterTime;

    /**
     * This is held alongside globalVisitDuration above, and nothing in this class chooses between
     * the two or converts either to a number. A duration such as "30" stays the string "30" until
     * a caller parses it, and Integer.parseInt on null or "" throws NumberFormatException.
     */
    @Expose
    @SerializedName("defaultVisitDuration")
    private String defaultVisitDuration;

    @Expose
    @SerializedName("allowPlannedVisitsUpdatesFromAppUser")
    private String allowPlannedVisitsUpdatesFromAppUser;

    /**
     * This companion to the preceding setting is read as plain text like the rest and is neither
     * parsed nor range-checked, so an empty or negative value passes through unchanged.
     */
    @Expose
    @SerializedName("allowPlannedVisitsUpdatesFromAppUserLimit")
    private String allowPlannedVisitsUpdatesFromAppUserLimit;

    @Expose
    @SerializedName("showCustomerStageOnApp")
    private String showCustomerStageOnApp;

    @Expose
    @SerializedName("showCustomerTypeOnApp")
    private String showCustomerTypeOnApp;

    @Expose
    @SerializedName("showWaitingOptionsOnCheckin")
    private String showWaitingOptionsOnCheckin;

    /**
     * The value is stored exactly as the JSON string arrives, and no decoding or loading happens
     * in this class.
     */
    @Expose
    @SerializedName("logotype")
    private String logotype;

    public String getGlobalVisitDuration() {
        return globalVisitDuration;
    }

    /**
     * Setters assign without validation, so passing null clears the value just as a missing JSON
     * key would.
     */
    public void setGlobalVisitDuration(String globalVisitDuration) {
        this.globalVisitDuration = globalVisitDuration;
    }

    public String getAllowCustomResults() {
        return allowCustomResults;
    }

    public void setAllowCustomResults(String allowCustomResults) {
        this.allowCustomResults = allowCustomResults;
    }

    public String getAllowNewCustomersAddition() {
        return allowNewCustomersAddition;
    }

    public void setAllowNewCustomersAddition(String allowNewCustomersAddition) {
        this.allowNewCustomersAddition = allowNewCustomersAddition;
    }

    public String getAllowUnplannedVisits() {
        return allowUnplannedVisits;
    }

    public void setAllowUnplannedVisits(String allowUnplannedVisits) {
        this.allowUnplannedVisits = allowUnplannedVisits;
    }

    public String getAllowVisitCustomType() {
        return allowVisitCustomType;
    }

    public void setAllowVisitCustomType(String allowVisitCustomType) {
        this.allowVisitCustomType = allowVisitCustomType;
    }

    public String getAllowVisitTypeChanges() {
        return allowVisitTypeChanges;
    }

    public void setAllowVisitTypeChanges(String allowVisitTypeChanges) {
        this.allowVisitTypeChanges = allowVisitTypeChanges;
    }

    public String getAllowCustomVisitDescription() {
        return allowCustomVisitDescription;
    }

    public void setAllowCustomVisitDescription(String allowCustomVisitDescription) {
        this.allowCustomVisitDescription = allowCustomVisitDescription;
    }

    public String getCustomVisitDescriptionRequired() {
        return customVisitDescriptionRequired;
    }

    public void setCustomVisitDescriptionRequired(String customVisitDescriptionRequired) {
        this.customVisitDescriptionRequired = customVisitDescriptionRequired;
    }

    public String getAllowFutureVisitsCancels() {
        return allowFutureVisitsCancels;
    }

    public void setAllowFutureVisitsCancels(String allowFutureVisitsCancels) {
        this.allowFutureVisitsCancels = allowFutureVisitsCancels;
    }

    public String getUseCalendarExchangeEmail() {
        return useCalendarExchangeEmail;
    }

    public void setUseCalendarExchangeEmail(String useCalendarExchangeEmail) {
        this.useCalendarExchangeEmail = useCalendarExchangeEmail;
    }

    public String getCalendarExchangeEmail() {
        return calendarExchangeEmail;
    }

    public void setCalendarExchangeEmail(String calendarExchangeEmail) {
        this.calendarExchangeEmail = calendarExchangeEmail;
    }

    public String getUsePersistentTasksNotifications() {
        return usePersistentTasksNotifications;
    }

    public void setUsePersistentTasksNotifications(String usePersistentTasksNotifications) {
        this.usePersistentTasksNotifications = usePersistentTasksNotifications;
    }

    public String getShowTagsField() {
        return showTagsField;
    }

    public void setShowTagsField(String showTagsField) {
        this.showTagsField = showTagsField;
    }

    public String getShowCustomerForeignIdField() {
        return showCustomerForeignIdField;
    }

    public void setShowCustomerForeignIdField(String showCustomerForeignIdField) {
        this.showCustomerForeignIdField = showCustomerForeignIdField;
    }

    public String getAskAppRatingAfterTime() {
        return askAppRatingAfterTime;
    }

    public void setAskAppRatingAfterTime(String askAppRatingAfterTime) {
        this.askAppRatingAfterTime = askAppRatingAfterTime;
    }

    public String getDefaultVisitDuration() {
        return defaultVisitDuration;
    }

    public void setDefaultVisitDuration(String defaultVisitDuration) {
        this.defaultVisitDuration = defaultVisitDuration;
    }

    public String getAllowPlannedVisitsUpdatesFromAppUser() {
        return allowPlannedVisitsUpdatesFromAppUser;
    }

    public void setAllowPlannedVisitsUpdatesFromAppUser(String allowPlannedVisitsUpdatesFromAppUser) {
        this.allowPlannedVisitsUpdatesFromAppUser = allowPlannedVisitsUpdatesFromAppUser;
    }

    public String getAllowPlannedVisitsUpdatesFromAppUserLimit() {
        return allowPlannedVisitsUpdatesFromAppUserLimit;
    }

    public void setAllowPlannedVisitsUpdatesFromAppUserLimit(String allowPlannedVisitsUpdatesFromAppUserLimit) {
        this.allowPlannedVisitsUpdatesFromAppUserLimit = allowPlannedVisitsUpdatesFromAppUserLimit;
    }

    public String getShowCustomerStageOnApp() {
        return showCustomerStageOnApp;
    }

    public void setShowCustomerStageOnApp(String showCustomerStageOnApp) {
        this.showCustomerStageOnApp = showCustomerStageOnApp;
    }

    public String getShowCustomerTypeOnApp() {
        return showCustomerTypeOnApp;
    }

    public void setShowCustomerTypeOnApp(String showCustomerTypeOnApp) {
        this.showCustomerTypeOnApp = showCustomerTypeOnApp;
    }

    /**
     * The getter and setter pairs follow a different order from the field declarations; they pair
     * by name, and Gson ignores these methods because it reads and writes the fields directly.
     */
    public String getAllowVisitPdfSharing() {
        return allowVisitPdfSharing;
    }

    public void setAllowVisitPdfSharing(String allowVisitPdfSharing) {
        this.allowVisitPdfSharing = allowVisitPdfSharing;
    }

    public String getShowWaitingOptionsOnCheckin() {
        return showWaitingOptionsOnCheckin;
    }

    public void setShowWaitingOptionsOnCheckin(String showWaitingOptionsOnCheckin) {
        this.showWaitingOptionsOnCheckin = showWaitingOptionsOnCheckin;
    }

    /**
     * Returns null when the response had no logotype key or sent JSON null for it.
     */
    public String getLogotype() {
        return logotype;
    }

    public void setLogotype(String logotype) {
        this.logotype = logotype;
    }
}
