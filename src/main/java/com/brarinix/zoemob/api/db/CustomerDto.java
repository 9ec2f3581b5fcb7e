/*
 * Holds one customer record as plain mutable fields, each with a getter and setter that store or
 * return the value unchanged. The numeric ids start at -1 and status starts at "a"; every other
 * reference field starts null and weight starts at 0. The extraFields and categories strings hold
 * raw JSON text, which the CustomerInfo subclass parses when asked. toString prints most fields
 * for logging but leaves out externalId, externalKey and rating.
 */
package com.brarinix.zoemob.api.db;

/**
 * Customer data holder.
 * 
 */
public class CustomerDto extends EntityBase {

	/**
	 * Starts at -1 rather than 0, and foreignId and accountId below do the same, so -1 is what a
	 * reader sees until the matching setter runs.
	 */
	private long id = -1;
	private long foreignId = -1;
	private long accountId = -1;
	private String name = null;
	/**
	 * Defaults to the one-letter code "a" rather than null, so getStatus returns a non-null value
	 * on a fresh instance.
	 */
	private String status = "a";

	/**
	 * Address parts are stored separately; CustomerInfo.formatAddress joins them in a fixed order
	 * and treats an empty value or the text "null" as missing.
	 */
	private String address = null;
	private String addressNumber = null;
	private String addressComp = null;
	private String addressArea = null;
	private String addressCity = null;
	private String addressState = null;
	private String addressCountry = null;
	private String addressCountryCode = null;
	private String addressZipCode = null;
	
	/**
	 * Coordinates are kept as text, so any conversion to numbers happens wherever they are read.
	 */
	private String locationLatitude = null;
	private String locationLongitude = null;
	
	/**
	 * An unset weight reads 0 because the field is a primitive int; CustomerInfo turns it into a
	 * color band (below 4, 4 to 7, 8 and above) and halves it for scaling.
	 */
	private int weight;
	/**
	 * Raw JSON array text; CustomerInfo.loadCustomerInfo parses it into screens, panels and labels
	 * the first time extra fields are requested.
	 */
	private String extraFields = null;
	private String portfolio = null;
	private String foreignCode = null;
	/**
	 * Raw JSON object text whose values each hold a category and optional subcategories;
	 * CustomerInfo.parseCategories parses it again on every call.
	 */
	private String categories = null;
	
	private String externalId = null;
	private String externalKey = null;
	
	/**
	 * Boxed, so null can mean no rating, which is different from a rating of zero.
	 */
	private Double rating = null;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}
	
	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public long getForeignId() {
		return foreignId;
	}

	public void setForeignId(long foreignId) {
		this.foreignId = foreignId;
	}

	public long getAccountId() {
		return accountId;
	}

	public void setAccountId(long accountId) {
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

	public String getAddressNumber() {
		return addressNumber;
	}

	public void setAddressNumber(String addressNumber) {
		this.addressNumber = addressNumber;
	}

	public String getAddressComp() {
		return addressComp;
	}

	public void setAddressComp(String addressComp) {
		this.addressComp = addressComp;
	}

	public String getAddressArea() {
		return addressArea;
	}

	public void setAddressArea(String addressArea) {
		this.addressArea = addressArea;
	}

	public String getAddressCity() {
		return addressCity;
	}

	public void setAddressCity(String addressCity) {
		this.addressCity = addressCity;
	}

	public String getAddressState() {
		return addressState;
	}

	public void setAddressState(String addressState) {
		this.addressState = addressState;
	}

	public String getAddressCountry() {
		return addressCountry;
	}

	public void setAddressCountry(String addressCountry) {
		this.addressCountry = addressCountry;
	}

	public String getAddressCountryCode() {
		return addressCountryCode;
	}

	public void setAddressCountryCode(String addressCountryCode) {
		this.addressCountryCode = addressCountryCode;
	}

	public String getAddressZipCode() {
		return addressZipCode;
	}

	public void setAddressZipCode(String addressZipCode) {
		this.addressZipCode = addressZipCode;
	}

	public String getLocationLatitude() {
		return locationLatitude;
	}

	public void setLocationLatitude(String locationLatitude) {
		this.locationLatitude = locationLatitude;
	}

	public String getLocationLongitude() {
		return locationLongitude;
	}

	public void setLocationLongitude(String locationLongitude) {
		this.locationLongitude = locationLongitude;
	}

	public int getWeight() {
		return weight;
	}

	public void setWeight(int weight) {
		this.weight = weight;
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

	public String getForeignCode() {
		return foreignCode;
	}
	
	public void setForeignCode(String foreignCode) {
		this.foreignCode = foreignCode;
	}

	public String getCategories() {
		return categories;
	}

	public void setCategories(String categories) {
		this.categories = categories;
	}

	public String getExternalId() {
		return externalId;
	}

	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}

	public String getExternalKey() {
		return externalKey;
	}

	public void setExternalKey(String externalKey) {
		this.externalKey = externalKey;
	}

	public Double getRating() {
		return rating;
	}

	public void setRating(Double rating) {
		this.rating = rating;
	}

	@Override
	public String toString() {
		// Lists fields in declaration order and quotes the string fields; a null string field
		// prints as the text null inside the quotes.
		return "CustomerDTO{" +
				"id=" + id +
				", foreignId=" + foreignId +
				", accountId=" + accountId +
				", name='" + name + '\'' +
				", status='" + status + '\'' +
				", address='" + address + '\'' +
				", addressNumber='" + addressNumber + '\'' +
				", addressComp='" + addressComp + '\'' +
				", addressArea='" + addressArea + '\'' +
				", addressCity='" + addressCity + '\'' +
				", addressState='" + addressState + '\'' +
				", addressCountry='" + addressCountry + '\'' +
				", addressCountryCode='" + addressCountryCode + '\'' +
				", addressZipCode='" + addressZipCode + '\'' +
				", locationLatitude='" + locationLatitude + '\'' +
				", locationLongitude='" + locationLongitude + '\'' +
				", weight=" + weight +
				", extraFields='" + extraFields + '\'' +
				", portfolio='" + portfolio + '\'' +
				", foreignCode='" + foreignCode + '\'' +
				", categories='" + categories + '\'' +
				'}';
	}
}
