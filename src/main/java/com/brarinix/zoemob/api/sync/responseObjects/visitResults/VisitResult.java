/*
 * Describes one visit result entry returned by sync, with its ids, result text, status,
 * description, monthly targets and a nested ConfigPayload. Gson binds each private field to the
 * JSON key in its SerializedName annotation, and the getters and setters read and write the same
 * fields with no checks or conversion.
 */
package com.brarinix.zoemob.api.sync.responseObjects.visitResults;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class VisitResult {

	/**
	 * Ids stay as strings, so leading zeros or non-numeric ids pass through unchanged.
	 */
	@SerializedName("zfVisitResultId")
	@Expose
	private String zfVisitResultId;
	@SerializedName("accountId")
	@Expose
	private String accountId;
	@SerializedName("zfCustomerId")
	@Expose
	private String zfCustomerId;
	@SerializedName("result")
	@Expose
	private String result;
	@SerializedName("status")
	@Expose
	private String status;
	@SerializedName("description")
	@Expose
	private String description;
	/**
	 * Monthly targets are kept as strings, so any comparison or sum needs a parse first; as text,
	 * "9" compares greater than "10".
	 */
	@SerializedName("monthlyOccurrenceTarget")
	@Expose
	private String monthlyOccurrenceTarget;
	@SerializedName("monthlyMetricTarget")
	@Expose
	private String monthlyMetricTarget;
	/**
	 * Null when the response omits configPayload, so reaching visitTypesRestriction needs a null
	 * check at both levels.
	 */
	@SerializedName("configPayload")
	@Expose
	private ConfigPayload configPayload;

	public String getZfVisitResultId() {
		return zfVisitResultId;
	}

	public void setZfVisitResultId(String zfVisitResultId) {
		this.zfVisitResultId = zfVisitResultId;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getZfCustomerId() {
		return zfCustomerId;
	}

	public void setZfCustomerId(String zfCustomerId) {
		this.zfCustomerId = zfCustomerId;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getMonthlyOccurrenceTarget() {
		return monthlyOccurrenceTarget;
	}

	public void setMonthlyOccurrenceTarget(String monthlyOccurrenceTarget) {
		this.monthlyOccurrenceTarget = monthlyOccurrenceTarget;
	}

	public String getMonthlyMetricTarget() {
		return monthlyMetricTarget;
	}

	public void setMonthlyMetricTarget(String monthlyMetricTarget) {
		this.monthlyMetricTarget = monthlyMetricTarget;
	}

	public ConfigPayload getConfigPayload() {
		return configPayload;
	}

	public void setConfigPayload(ConfigPayload configPayload) {
		this.configPayload = configPayload;
	}

}
