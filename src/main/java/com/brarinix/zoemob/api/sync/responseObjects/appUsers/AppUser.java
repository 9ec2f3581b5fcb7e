/*
 * Gson maps one app user from the sync response onto this record. It holds identity and contact
 * fields, seven per-weekday vigency strings, a category list, a Config of colleague flags and a
 * list of represented User entries. All values are kept as received, with null for absent keys.
 * The class does no validation, and its getters return the stored references. It is also nested
 * inside AccomplishedVisit, so the same shape is parsed wherever a visit carries its user.
 */
package com.brarinix.zoemob.api.sync.responseObjects.appUsers;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.brarinix.zoemob.api.sync.responseObjects.Users.User;

import java.util.List;

/**
 * Gson builds this through its implicit no-argument constructor and sets fields reflectively, so
 * the SerializedName values, not the Java names, must match the JSON keys.
 */
public class AppUser {

    @Expose
    @SerializedName("zfAppUserId")
    private String zfAppUserId;
    @Expose
    @SerializedName("accountId")
    private String accountId;
    @Expose
    @SerializedName("activeDeviceId")
    private String activeDeviceId;
    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("jobTitle")
    private String jobTitle;
    @Expose
    @SerializedName("phoneNumber")
    private String phoneNumber;
    @Expose
    @SerializedName("status")
    private String status;
    /**
     * One String per weekday, each read from its own key; Gson's string adapter also accepts a
     * JSON number or boolean here and keeps its text, so true arrives as "true".
     */
    @Expose
    @SerializedName("vigencyMon")
    private String vigencyMon;
    @Expose
    @SerializedName("vigencyTue")
    private String vigencyTue;
    @Expose
    @SerializedName("vigencyWed")
    private String vigencyWed;
    @Expose
    @SerializedName("vigencyThu")
    private String vigencyThu;
    @Expose
    @SerializedName("vigencyFri")
    private String vigencyFri;
    @Expose
    @SerializedName("vigencySat")
    private String vigencySat;
    @Expose
    @SerializedName("vigencySun")
    private String vigencySun;
    /**
     * Kept as plain text; nothing in this class ties it to zfAppUserId or checks its format.
     */
    @Expose
    @SerializedName("foreignId")
    private String foreignId;
    @Expose
    @SerializedName("email")
    private String email;
    /**
     * The generic element types of these lists let Gson build Category and User entries; an empty
     * array gives an empty list and a missing key gives null.
     */
    @Expose
    @SerializedName("categories")
    private List<Category> categories;
    /**
     * Nested object mapped to Config in this package; null when the key is absent.
     */
    @Expose
    @SerializedName("config")
    private Config config;
    @Expose
    @SerializedName("representedUsers")
    private List<User> representedUsers;

    public String getZfAppUserId() {
        return zfAppUserId;
    }

    public void setZfAppUserId(String zfAppUserId) {
        this.zfAppUserId = zfAppUserId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getActiveDeviceId() {
        return activeDeviceId;
    }

    public void setActiveDeviceId(String activeDeviceId) {
        this.activeDeviceId = activeDeviceId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public void setJobTitle(String jobTitle) {
        this.jobTitle = jobTitle;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getVigencyMon() {
        return vigencyMon;
    }

    public void setVigencyMon(String vigencyMon) {
        this.vigencyMon = vigencyMon;
    }

    public String getVigencyTue() {
        return vigencyTue;
    }

    public void setVigencyTue(String vigencyTue) {
        this.vigencyTue = vigencyTue;
    }

    public String getVigencyWed() {
        return vigencyWed;
    }

    public void setVigencyWed(String vigencyWed) {
        this.vigencyWed = vigencyWed;
    }

    public String getVigencyThu() {
        return vigencyThu;
    }

    public void setVigencyThu(String vigencyThu) {
        this.vigencyThu = vigencyThu;
    }

    public String getVigencyFri() {
        return vigencyFri;
    }

    public void setVigencyFri(String vigencyFri) {
        this.vigencyFri = vigencyFri;
    }

    public String getVigencySat() {
        return vigencySat;
    }

    public void setVigencySat(String vigencySat) {
        this.vigencySat = vigencySat;
    }

    public String getVigencySun() {
        return vigencySun;
    }

    public void setVigencySun(String vigencySun) {
        this.vigencySun = vigencySun;
    }

    public String getForeignId() {
        return foreignId;
    }

    public void setForeignId(String foreignId) {
        this.foreignId = foreignId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Returns the held list itself, so callers that change it change this user's data.
     */
    public List<Category> getCategories() {
        return categories;
    }

    public void setCategories(List<Category> categories) {
        this.categories = categories;
    }

    public Config getConfig() {
        return config;
    }

    public void setConfig(Config config) {
        this.config = config;
    }

    public List<User> getRepresentedUsers() {
        return representedUsers;
    }

    /**
     * Keeps the caller's list reference without copying it.
     */
    public void setRepresentedUsers(List<User> representedUsers) {
        this.representedUsers = representedUsers;
    }

    /**
     * Prints every field, including email and phoneNumber, so any log of this string carries them.
     * Config does not override toString, so config prints in the inherited Object form. Each
     * represented User prints through its own toString.
     */
    @Override
    public String toString() {

        return "AppUser{" +
                "zfAppUserId='" + zfAppUserId + '\'' +
                ", accountId='" + accountId + '\'' +
                ", activeDeviceId='" + activeDeviceId + '\'' +
                ", name='" + name + '\'' +
                ", jobTitle='" + jobTitle + '\'' +
                ", phoneNumber='" + phoneNumber + '\'' +
                ", status='" + status + '\'' +
                ", vigencyMon='" + vigencyMon + '\'' +
                ", vigencyTue='" + vigencyTue + '\'' +
                ", vigencyWed='" + vigencyWed + '\'' +
                ", vigencyThu='" + vigencyThu + '\'' +
                ", vigencyFri='" + vigencyFri + '\'' +
                ", vigencySat='" + vigencySat + '\'' +
                ", vigencySun='" + vigencySun + '\'' +
                ", foreignId='" + foreignId + '\'' +
                ", email='" + email + '\'' +
                ", categories=" + categories +
                ", config=" + config +
                ", representedUsers=" + representedUsers +
                '}';
    }
}
