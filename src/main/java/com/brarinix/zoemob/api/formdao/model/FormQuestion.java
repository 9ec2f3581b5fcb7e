/*
 * Builds a view of one form question from a server JSON object by copying each present, non-null
 * key into a field and leaving defaults for the rest. Flags arrive as strings, and only "1" in any
 * case counts as true. Numeric ids arrive as strings and are parsed with Long.valueOf. After
 * construction, only the two column types can change, through their setters.
 */
package com.brarinix.zoemob.api.formdao.model;

import android.text.TextUtils;

import com.brarinix.zoemob.api.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public final class FormQuestion {
	/**
	 * -1 marks an id or sequence that the JSON did not supply.
	 */
	private long quizId = -1;
	private long questionId = -1;
	private long sequence = -1;
	private String status = null;
	private boolean multipleRows = false;
	private boolean enabled = false;
	private boolean hasColumnB = false;
	/**
	 * When the JSON omits these keys, both columns stay optional and column A keeps type string.
	 */
	private boolean columnAOptional = true;
	private boolean columnBOptional = true;
	private String question = null;
	private String columnAType = "string";
	private String columnBType = null;
	private String formName = null;
	private String formType = null;
	private Integer formOrder = null;
	
	public FormQuestion(JSONObject object) {
	
		// A null object leaves every field at its default.
		if (object == null)	{
			return;
		}
		
		try {

			if (!object.isNull("zfVisitQuizId")) {
				// A non-numeric string raises NumberFormatException, which the JSONException
				// handler does not catch, so it escapes the constructor.
				quizId = Long.valueOf(object.getString("zfVisitQuizId"));
			}

			if (!object.isNull("zfVisitQuizQuestionId")) {
				questionId = Long.valueOf(object.getString("zfVisitQuizQuestionId"));
			}

			if (!object.isNull("status")) {
				status = object.getString("status");
			}

			if (!object.isNull("sequence")) {
				sequence = Long.valueOf(object.getString("sequence"));
			}

			if (!object.isNull("useMultipleRows")) {
				multipleRows = object.getString("useMultipleRows").equalsIgnoreCase("1");
			}

			if (!object.isNull("columnBAnswerType")) {
				columnBType = object.getString("columnBAnswerType");
				// An empty columnBAnswerType is stored but leaves hasColumnB false; only a
				// non-empty type marks the second column as present.
				if (!TextUtils.isEmpty(columnBType)) {
					hasColumnB = true;
				}
			}

			if (!object.isNull("question")) {
				question = object.getString("question");
			}

			if (!object.isNull("columnAAnswerType")) {
				columnAType = object.getString("columnAAnswerType");
			}

			if (!object.isNull("columnAIsOptional")) {
				if (object.getString("columnAIsOptional").equalsIgnoreCase("1")) {
					columnAOptional = true;
				} else {
					columnAOptional = false;
				}
			}

			if (!object.isNull("columnBIsOptional")) {
				if (object.getString("columnBIsOptional").equalsIgnoreCase("1")) {
					columnBOptional = true;
				} else {
					columnBOptional = false;
				}
			}

		} catch (JSONException je) {
			// Fields read before the failing key keep their values and later ones stay at
			// defaults, so a malformed object yields a partly filled question.
			Logger.error(getClass().getName(), "Error to load question from forms");
		}
	}
	
	public final long getQuestionId() {
	
		return questionId;
	}
	
	public final String getStatus() {
	
		return status;
	}
	
	public final boolean isMultipleRows() {
	
		return multipleRows;
	}
	
	public final boolean hasColumnB() {
	
		return hasColumnB;
	}

	public final String getQuestion() {
	
		return question;
	}
	
	public final String getColumnAType() {
	
		return columnAType;
	}
	
	public final void setColumnAType(String type) {
	
		columnAType = type;
	}
	
	public final String getColumnBType() {
	
		return columnBType;
	}
	
	public final void setColumnBType(String type) {
	
		columnBType = type;
	}
	
	public final boolean isColumnAOptional() {
	
		return columnAOptional;
	}
	
	public final boolean isColumnBOptional() {
	
		return columnBOptional;
	}
}
