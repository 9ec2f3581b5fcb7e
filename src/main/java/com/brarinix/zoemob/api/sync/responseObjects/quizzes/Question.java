/*
 * Holds one quiz question mapped from a JSON sync response. Gson fills each field from the key
 * named in its SerializedName annotation, and the getters and setters read and write those fields
 * directly. The answers arrive on the same question as a nested list of Answer objects.
 */
package com.brarinix.zoemob.api.sync.responseObjects.quizzes;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Question {

	@SerializedName("zfVisitQuizId")
	@Expose
	private String zfVisitQuizId;
	@SerializedName("question")
	@Expose
	private String question;
	/**
	 * Sequence is kept as text, so ordering questions by it needs a numeric parse first: compared
	 * as strings, "10" sorts before "2".
	 */
	@SerializedName("sequence")
	@Expose
	private String sequence;
	@SerializedName("columnAAnswerType")
	@Expose
	private String columnAAnswerType;
	@SerializedName("columnBAnswerType")
	@Expose
	private String columnBAnswerType;
	@SerializedName("useMultipleRows")
	@Expose
	private String useMultipleRows;
	@SerializedName("status")
	@Expose
	private String status;
	/**
	 * Stays null, not an empty list, when the response has no answers key, so callers must
	 * null-check before iterating.
	 */
	@SerializedName("answers")
	@Expose
	private List<Answer> answers = null;

	public String getZfVisitQuizId() {
		return zfVisitQuizId;
	}

	public void setZfVisitQuizId(String zfVisitQuizId) {
		this.zfVisitQuizId = zfVisitQuizId;
	}

	public String getQuestion() {
		return question;
	}

	public void setQuestion(String question) {
		this.question = question;
	}

	public String getSequence() {
		return sequence;
	}

	public void setSequence(String sequence) {
		this.sequence = sequence;
	}

	public String getColumnAAnswerType() {
		return columnAAnswerType;
	}

	public void setColumnAAnswerType(String columnAAnswerType) {
		this.columnAAnswerType = columnAAnswerType;
	}

	public String getColumnBAnswerType() {
		return columnBAnswerType;
	}

	public void setColumnBAnswerType(String columnBAnswerType) {
		this.columnBAnswerType = columnBAnswerType;
	}

	public String getUseMultipleRows() {
		return useMultipleRows;
	}

	public void setUseMultipleRows(String useMultipleRows) {
		this.useMultipleRows = useMultipleRows;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public List<Answer> getAnswers() {
		return answers;
	}

	public void setAnswers(List<Answer> answers) {
		this.answers = answers;
	}

}
