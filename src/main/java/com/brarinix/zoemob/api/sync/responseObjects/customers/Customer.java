/*
 * Represents one customer record from a JSON response as Gson binds it: thirty-one scalar fields
 * held as strings, a list of Contact objects, and nested CustomerStage and CustomerType objects.
 * Gson builds the nested values from their own JSON keys, so id fields such as zfCustomerStageId
 * and the embedded objects are filled independently, and nothing here checks that they match. The
 * accessors only read and replace references, and toString renders every field in declaration
 * order.
 */
package com.brarinix.zoemob.api.sync.responseObjects.customers;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.brarinix.zoemob.api.sync.responseObjects.contacts.Contact;

import java.util.List;

public class Customer {

    @Expose
    @SerializedName("zfCustomerId")
    private String zfCustomerId;

    @Expose
    @SerializedName("accountId")
    private String accountId;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("address")
    private String address;

    /**
     * The address is split over several string fields that the class never joins or validates, so
     * a caller building a full address must handle any of them being null or empty.
     */
    @Expose
    @SerializedName("addrNumber")
    private String addrNumber;

    @Expose
    @SerializedName("addrComp")
    private String addrComp;

    @Expose
    @SerializedName("addrArea")
    private String addrArea;

    @Expose
    @SerializedName("addrCity")
    private String addrCity;

    @Expose
    @SerializedName("addrState")
    private String addrState;

    @Expose
    @SerializedName("addrCountry")
    private String addrCountry;

    @Expose
    @SerializedName("addrCountryCode")
    private String addrCountryCode;

    @Expose
    @SerializedName("addrZipcode")
    private String addrZipcode;

    /**
     * Coordinates are kept as text, so a JSON number like -23.5 arrives as "-23.5".
     * Double.parseDouble works on that, but it throws NullPointerException on null and
     * NumberFormatException on "", so callers must check before parsing.
     */
    @Expose
    @SerializedName("lat")
    private String lat;

    @Expose
    @SerializedName("lon")
    private String lon;

    /**
     * Numeric-looking values such as weight and the importance fields are strings too, and
     * comparing them as text orders "10" before "9", so sorting needs parsing first.
     */
    @Expose
    @SerializedName("weight")
    private String weight;

    @Expose
    @SerializedName("strategicImportance")
    private String strategicImportance;

    @Expose
    @SerializedName("status")
    private String status;

    @Expose
    @SerializedName("zfCustomerTypeId")
    private String zfCustomerTypeId;

    /**
     * This value and visitCycleStartDate are stored as received: no date or day arithmetic happens
     * here, and no format is imposed on either.
     */
    @Expose
    @SerializedName("maxDaysBetweenVisit")
    private String maxDaysBetweenVisit;

    @Expose
    @SerializedName("visitCycleStartDate")
    private String visitCycleStartDate;

    @Expose
    @SerializedName("color")
    private String color;

    @Expose
    @SerializedName("volumetricImportance")
    private String volumetricImportance;

    @Expose
    @SerializedName("zfCustomerStageId")
    private String zfCustomerStageId;

    @Expose
    @SerializedName("foreignId")
    private String foreignId;

    @Expose
    @SerializedName("needForReturn")
    private String needForReturn;

    /**
     * This is held separately from the defaultVisitDuration inside zfCustomerStage, and the class
     * does not pick one over the other.
     */
    @Expose
    @SerializedName("defaultVisitDuration")
    private String defaultVisitDuration;

    /**
     * Gson maps these by field, so the getters getcTime and getmTime, with their lowercase second
     * letter, play no part in parsing; renaming them affects only Java callers.
     */
    @Expose
    @SerializedName("cTime")
    private String cTime;

    @Expose
    @SerializedName("mTime")
    private String mTime;

    /**
     * This is typed String, so Gson accepts only a JSON string, number, boolean or null here. A
     * JSON array or object under categories or extraFields makes parsing of the whole customer
     * fail rather than yielding a structure.
     */
    @Expose
    @SerializedName("categories")
    private String categories;

    @Expose
    @SerializedName("extraFields")
    private String extraFields;

    @Expose
    @SerializedName("portfolio")
    private String portfolio;

    /**
     * Gson fills this from a JSON array, one Contact per element. A missing key leaves it null
     * rather than an empty list, so callers that iterate need a null check.
     */
    @Expose
    @SerializedName("contacts")
    private List<Contact> contacts;

    /**
     * Embedded objects are parsed with their own field bindings; this CustomerStage carries its
     * own zfCustomerStageId, which may or may not equal the one held above.
     */
    @Expose
    @SerializedName("zfCustomerStage")
    private CustomerStage zfCustomerStage;

    @Expose
    @SerializedName("zfCustomerType")
    private CustomerType zfCustomerType;

    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    public String getZfCustomerId() {
        return zfCustomerId;
    }

    public void setZfCustomerId(String zfCustomerId) {
        this.zfCustomerId = zfCustomerId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAddrNumber() {
        return addrNumber;
    }

    public void setAddrNumber(String addrNumber) {
        this.addrNumber = addrNumber;
    }

    public String getAddrComp() {
        return addrComp;
    }

    public void setAddrComp(String addrComp) {
        this.addrComp = addrComp;
    }

    public String getAddrArea() {
        return addrArea;
    }

    public void setAddrArea(String addrArea) {
        this.addrArea = addrArea;
    }

    public String getAddrCity() {
        return addrCity;
    }

    public void setAddrCity(String addrCity) {
        this.addrCity = addrCity;
    }

    public String getAddrState() {
        return addrState;
    }

    public void setAddrState(String addrState) {
        this.addrState = addrState;
    }

    public String getAddrCountry() {
        return addrCountry;
    }

    public void setAddrCountry(String addrCountry) {
        this.addrCountry = addrCountry;
    }

    public String getAddrCountryCode() {
        return addrCountryCode;
    }

    public void setAddrCountryCode(String addrCountryCode) {
        this.addrCountryCode = addrCountryCode;
    }

    public String getAddrZipcode() {
        return addrZipcode;
    }

    public void setAddrZipcode(String addrZipcode) {
        this.addrZipcode = addrZipcode;
    }

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public String getLon() {
        return lon;
    }

    public void setLon(String lon) {
        this.lon = lon;
    }

    public String getStrategicImportance() {
        return strategicImportance;
    }

    public void setStrategicImportance(String strategicImportance) {
        this.strategicImportance = strategicImportance;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getZfCustomerTypeId() {
        return zfCustomerTypeId;
    }

    public void setZfCustomerTypeId(String zfCustomerTypeId) {
        this.zfCustomerTypeId = zfCustomerTypeId;
    }

    public String getMaxDaysBetweenVisit() {
        return maxDaysBetweenVisit;
    }

    public void setMaxDaysBetweenVisit(String maxDaysBetweenVisit) {
        this.maxDaysBetweenVisit = maxDaysBetweenVisit;
    }

    public String getVisitCycleStartDate() {
        return visitCycleStartDate;
    }

    public void setVisitCycleStartDate(String visitCycleStartDate) {
        this.visitCycleStartDate = visitCycleStartDate;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getVolumetricImportance() {
        return volumetricImportance;
    }

    public void setVolumetricImportance(String volumetricImportance) {
        this.volumetricImportance = volumetricImportance;
    }

    public String getZfCustomerStageId() {
        return zfCustomerStageId;
    }

    public void setZfCustomerStageId(String zfCustomerStageId) {
        this.zfCustomerStageId = zfCustomerStageId;
    }

    public String getForeignId() {
        return foreignId;
    }

    public void setForeignId(String foreignId) {
        this.foreignId = foreignId;
    }

    public String getNeedForReturn() {
        return needForReturn;
    }

    public void setNeedForReturn(String needForReturn) {
        this.needForReturn = needForReturn;
    }

    public String getDefaultVisitDuration() {
        return defaultVisitDuration;
    }

    public void setDefaultVisitDuration(String defaultVisitDuration) {
        this.defaultVisitDuration = defaultVisitDuration;
    }

    public String getcTime() {
        return cTime;
    }

    public void setcTime(String cTime) {
        this.cTime = cTime;
    }

    public String getmTime() {
        return mTime;
    }

    public void setmTime(String mTime) {
        this.mTime = mTime;
    }

    public String getCategories() {
        return categories;
    }

    public void setCategories(String categories) {
        this.categories = categories;
    }

    public String getExtraFields() {
        return extraFields;
    }

    public void setExtraFields(String extraFields) {
        this.extraFields = extraFields;
    }

    public String getPortfolio() {
        return portfolio;
    }

    public void setPortfolio(String portfolio) {
        this.portfolio = portfolio;
    }

    /**
     * Returns the stored list itself, so changes a caller makes to it show up in this customer;
     * likewise setContacts keeps the reference it is passed.
     */
    public List<Contact> getContacts() {
        return contacts;
    }

    public void setContacts(List<Contact> contacts) {
        this.contacts = contacts;
    }

    public CustomerStage getZfCustomerStage() {
        return zfCustomerStage;
    }

    public void setZfCustomerStage(CustomerStage zfCustomerStage) {
        this.zfCustomerStage = zfCustomerStage;
    }

    public CustomerType getZfCustomerType() {
        return zfCustomerType;
    }

    public void setZfCustomerType(CustomerType zfCustomerType) {
        this.zfCustomerType = zfCustomerType;
    }

    /**
     * Each string field prints between single quotes, so a null name shows as name='null', the
     * same as the literal text "null". The list and the nested objects print through their own
     * toString; CustomerStage does not override it, so it shows as the default class name and
     * hash.
     */
    @Override
    public String toString() {
        // The concatenation follows declaration order, so a field added to the class appears here
        // only if it is also added to this chain.
        return "Customer{" +
                "zfCustomerId='" + zfCustomerId + '\'' +
                ", accountId='" + accountId + '\'' +
                ", name='" + name + '\'' +
                ", address='" + address + '\'' +
                ", addrNumber='" + addrNumber + '\'' +
                ", addrComp='" + addrComp + '\'' +
                ", addrArea='" + addrArea + '\'' +
                ", addrCity='" + addrCity + '\'' +
                ", addrState='" + addrState + '\'' +
                ", addrCountry='" + addrCountry + '\'' +
                ", addrCountryCode='" + addrCountryCode + '\'' +
                ", addrZipcode='" + addrZipcode + '\'' +
                ", lat='" + lat + '\'' +
                ", lon='" + lon + '\'' +
                ", weight='" + weight + '\'' +
                ", strategicImportance='" + strategicImportance + '\'' +
                ", status='" + status + '\'' +
                ", zfCustomerTypeId='" + zfCustomerTypeId + '\'' +
                ", maxDaysBetweenVisit='" + maxDaysBetweenVisit + '\'' +
                ", visitCycleStartDate='" + visitCycleStartDate + '\'' +
                ", color='" + color + '\'' +
                ", volumetricImportance='" + volumetricImportance + '\'' +
                ", zfCustomerStageId='" + zfCustomerStageId + '\'' +
                ", foreignId='" + foreignId + '\'' +
                ", needForReturn='" + needForReturn + '\'' +
                ", defaultVisitDuration='" + defaultVisitDuration + '\'' +
                ", cTime='" + cTime + '\'' +
                ", mTime='" + mTime + '\'' +
                ", categories='" + categories + '\'' +
                ", extraFields='" + extraFields + '\'' +
                ", portfolio='" + portfolio + '\'' +
                ", contacts=" + contacts +
                ", zfCustomerStage=" + zfCustomerStage +
                ", zfCustomerType=" + zfCustomerType +
                '}';
    }
}
