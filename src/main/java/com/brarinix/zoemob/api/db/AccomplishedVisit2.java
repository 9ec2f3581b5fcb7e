package com.brarinix.zoemob.api.db;

/**
 * Data holder for one accomplished visit. The ids and the created and updated times start at -1,
 * while the other int times, offset and flags start at 0. The string payloads start as null. These
 * defaults mark fields that were never filled.
 */
public class AccomplishedVisit2 {

	private long id = -1L;
    private long customerId = -1L;
    private long createdTime = -1L;
    private long updatedTime = -1L;
    private long accomplishedVisitId = -1L;
    /**
     * These times are ints, while the created and updated times are longs. Values beyond the int
     * range cannot be stored here.
     */
    private int startTime = 0;
    private int endTime = 0;
    private int occurStartTime = 0;
    private int occurEndTime = 0;
    private int dstOffset = 0;
    private int visitFlags = 0;
    private String proffName = null;
    private String proffCategory = null;
    private String payload = null;
    private String quizzes = null;
    private String customerPayload = null;
    private String appUserPayload = null;
    private String tasksPayload = null;
    private String arrivalPayload = null;
    private String startPayload = null;
    private String finishPayload = null;

	/**
	 * @return the id
	 */
	public final long getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public final void setId(long id) {
		this.id = id;
	}

	/**
	 * @return the created_time
	 */
	public final long getCreatedTime() {
		return createdTime;
	}

	/**
	 * @param created_time the created_time to set
	 */
	public final void setCreatedTime(long created_time) {
		this.createdTime = created_time;
	}

	/**
	 * @return the updated_time
	 */
	public final long getUpdatedTime() {
		return updatedTime;
	}

	/**
	 * @param updated_time the updated_time to set
	 */
	public final void setUpdatedTime(long updated_time) {
		this.updatedTime = updated_time;
	}

	/**
	 * @return the customer_id
	 */
	public final long getCustomerId() {
		return customerId;
	}

	/**
	 * @param customer_id the customer_id to set
	 */
	public final void setCustomerId(long customer_id) {
		this.customerId = customer_id;
	}

	/**
	 * @return the accomplishedVisitId
	 */
	public final long getAccomplishedVisitId() {
		return accomplishedVisitId;
	}

	/**
	 * @param accomplishedVisitId the accomplishedVisitId to set
	 */
	public final void setAccomplishedVisitId(long accomplishedVisitId) {
		this.accomplishedVisitId = accomplishedVisitId;
	}

	/**
	 * @return the payload
	 */
	public final String getPayload() {
		return payload;
	}

	/**
	 * @param payload the payload to set
	 */
	public final void setPayload(String payload) {
		this.payload = payload;
	}

	/**
	 * @return the start_time
	 */
	public final int getStartTime() {
		return startTime;
	}

	/**
	 * @param start_time the start_time to set
	 */
	public final void setStartTime(int start_time) {
		this.startTime = start_time;
	}

	/**
	 * @return the end_time
	 */
	public final int getEndTime() {
		return endTime;
	}

	/**
	 * @param end_time the end_time to set
	 */
	public final void setEndTime(int end_time) {
		this.endTime = end_time;
	}

	/**
	 * @return the occur_start_time
	 */
	public final int getOccurStartTime() {
		return occurStartTime;
	}

	/**
	 * @param occur_start_time the occur_start_time to set
	 */
	public final void setOccurStartTime(int occur_start_time) {
		this.occurStartTime = occur_start_time;
	}

	/**
	 * @return the occur_end_time
	 */
	public final int getOccurEndTime() {
		return occurEndTime;
	}

	/**
	 * @param occur_end_time the occur_end_time to set
	 */
	public final void setOccurEndTime(int occur_end_time) {
		this.occurEndTime = occur_end_time;
	}

	/**
	 * @return the prof_name
	 */
	public final String getProffName() {
		return proffName;
	}

	/**
	 * @param prof_name the prof_name to set
	 */
	public final void setProffName(String prof_name) {
		this.proffName = prof_name;
	}

	/**
	 * @return the prof_category
	 */
	public final String getProffCategory() {
		return proffCategory;
	}

	/**
	 * @param prof_category the prof_category to set
	 */
	public final void setProffCategory(String prof_category) {
		this.proffCategory = prof_category;
	}

	/**
	 * @return the quizzes
	 */
	public final String getQuizzes() {
		return quizzes;
	}

	/**
	 * @param quizzes the quizzes to set
	 */
	public final void setQuizzes(String quizzes) {
		this.quizzes = quizzes;
	}

	/**
	 * @return the dst_offset
	 */
	public final int getDstOffset() {
		return dstOffset;
	}

	/**
	 * @param dst_offset the dst_offset to set
	 */
	public final void setDstOffset(int dst_offset) {
		this.dstOffset = dst_offset;
	}

	/**
	 * @return the customerPayload
	 */
	public final String getCustomerPayload() {
		return customerPayload;
	}

	/**
	 * @param customerPayload the customerPayload to set
	 */
	public final void setCustomerPayload(String customerPayload) {
		this.customerPayload = customerPayload;
	}

	/**
	 * @return the appUserPayload
	 */
	public final String getAppUserPayload() {
		return appUserPayload;
	}

	/**
	 * @param appUserPayload the appUserPayload to set
	 */
	public final void setAppUserPayload(String appUserPayload) {
		this.appUserPayload = appUserPayload;
	}

	/**
	 * @return the tasksPayload
	 */
	public final String getTasksPayload() {
		return tasksPayload;
	}

	/**
	 * @param tasksPayload the tasksPayload to set
	 */
	public final void setTasksPayload(String tasksPayload) {
		this.tasksPayload = tasksPayload;
	}

	/**
	 * @return the arrivalPayload
	 */
	public final String getArrivalPayload() {
		return arrivalPayload;
	}

	/**
	 * @param arrivalPayload the arrivalPayload to set
	 */
	public final void setArrivalPayload(String arrivalPayload) {
		this.arrivalPayload = arrivalPayload;
	}

	/**
	 * @return the tiStartPayload
	 */
	public final String getStartPayload() {
		return startPayload;
	}

	/**
	 * @param tiStartPayload the tiStartPayload to set
	 */
	public final void setStartPayload(String tiStartPayload) {
		this.startPayload = tiStartPayload;
	}

	/**
	 * @return the tiFinishPayload
	 */
	public final String getFinishPayload() {
		return finishPayload;
	}

	/**
	 * @param tiFinishPayload the tiFinishPayload to set
	 */
	public final void setFinishPayload(String tiFinishPayload) {
		this.finishPayload = tiFinishPayload;
	}

	/**
	 * The flags are kept as a raw int; this class never reads or sets any single bit.
	 */
	public final int getVisitFlags() {
		return visitFlags;
	}

	public final void setVisitFlags(int visitFlags) {
		this.visitFlags = visitFlags;
	}

	/**
	 * Lists every field except createdTime, updatedTime and visitFlags, and prints each payload
	 * string in full, so large payloads give long output. A long run of '=' characters after the
	 * closing brace separates entries visually.
	 */
	@Override
	public String  toString() {
		return "AccomplishedVisitDTO{"+
				"id="+id+
				", customerId="+customerId+
				", accomplishedVisitId="+accomplishedVisitId+
				", startTime="+startTime+
				", endTime="+endTime+
				", occurStartTime="+occurStartTime+
				", occurEndTime="+occurEndTime+
				", dstOffset="+dstOffset+
				", proffName='"+proffName+'\''+
				", proffCategory='"+proffCategory+'\''+
				", payload='"+payload+'\''+
				", quizzes='"+quizzes+'\''+
				", customerPayload='"+customerPayload+'\''+
				", appUserPayload='"+appUserPayload+'\''+
				", tasksPayload='"+tasksPayload+'\''+
				", arrivalPayload='"+arrivalPayload+'\''+
				", startPayload='"+startPayload+'\''+
				", finishPayload='"+finishPayload+'\''+
				'}'+
				"=================================================================================================================================================================================================================================";
	}
}
