/*
 * Uploads quiz answers that are stored as forms, adding to each answer the ids of the visit it
 * belongs to. sync writes a default URL setting when none is stored, builds the payload with
 * getDataToSend and sends it synchronously when there is data. Forms put into the payload get the
 * payload flag q. QuizPostCallback then sets every form returned by listPending to s on success or
 * to a on failure, and markPending also runs when sending throws.
 */
package com.brarinix.zoemob.api.sync2;

import android.content.Context;
import android.text.TextUtils;

import com.brarinix.zoemob.api.db.Form;
import com.brarinix.zoemob.api.db.Visit;
import com.brarinix.zoemob.api.formdao.FormDao;
import com.brarinix.zoemob.api.formdao.FormDaoFactory;
import com.brarinix.zoemob.api.http.HttpRequesterFactory;
import com.brarinix.zoemob.api.http.RequestSender;
import com.brarinix.zoemob.api.http.ResponseHandler;
import com.brarinix.zoemob.api.util.Logger;
import com.brarinix.zoemob.api.plannedvisit.PlannedVisitStore;
import com.brarinix.zoemob.api.plannedvisit.PlannedVisitStoreFactory;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class QuizAnswersSync extends BaseSync {
	
	private FormDao formStore;
	private PlannedVisitStore visitStore;

	public QuizAnswersSync(Context context) {
		super(context);
	    formStore = FormDaoFactory.create(context);
	    visitStore = PlannedVisitStoreFactory.create(context);
	}
	
	/**
	 * Returns null when there are no forms; otherwise returns a JSON string that has an answers
	 * array only if some answer qualified, e.g. {} when none did. A form qualifies when its visit
	 * exists and has a positive accomplished id or planned foreign id; its label is parsed as a
	 * JSON array of answer objects, and each object is copied out with those ids added as strings.
	 */
	private String getDataToSend() {
		Logger.error("DanteFormsSync", "getDataToSend(1)");
		JSONArray array = null;
		JSONObject obj = null;
		List<Form> list = formStore.listAll();
		if (list != null) {
			if (list.size() > 0) {
				obj = new JSONObject();
				array = new JSONArray();
				try {
					for (Form e : list) {
						// A JSONException on one form is logged, and only that form is skipped.
						try {
						Visit visit = visitStore.getById(e.getVisitId());												
						if (visit != null) {
							if (visit.getAccomplishedId() > 0 || visit.getPlannedVisitForeignId() > 0) {
								// Example: a label holding two answers, with accomplished id 7 and
								// planned id 0, adds two objects that each carry
								// zfAccomplishedVisitId "7" and no zfPlannedVisitId.
								JSONArray answersJsonArray = new JSONArray(e.getLabel());
								if (answersJsonArray.length() > 0) {
									
									int size = answersJsonArray.length();
									for (int ix = 0; ix < size; ix++) { 
										JSONObject json = answersJsonArray.getJSONObject(ix);
										if (visit.getAccomplishedId() > 0) {
                                            json.put("zfAccomplishedVisitId", String.valueOf(visit.getAccomplishedId()));
										}
										if (visit.getPlannedVisitForeignId() > 0) {
											json.put("zfPlannedVisitId", String.valueOf(visit.getPlannedVisitForeignId()));
										}
										array.put(json);										
									}

									// The q flag is set and stored as soon as the form's answers
									// are added, before any post is attempted.
									e.setPayload("q");
									formStore.insertOrReplace(e,true);
								}
							}
						}
						} catch (JSONException ex) {
							Logger.error(getClass().getSimpleName(), "Error to get data to send!");
						}
					}
					if (array.length() > 0) {
						obj.put("answers", array);
					}
				} catch (JSONException e) {
					Logger.error(getClass().getSimpleName(), "Error to get data to send!");
				}
			}
		}
		if (obj != null) {
			return obj.toString();
		} else {
			return null;
		}
	}
	
	@Override
	public void sync() {		
		String zfQuizAnswersURL = settings.getValue("zfQuizAnswersURL");
		// The default is written only when the setting is null or empty; the request below reads
		// the stored value again.
		if (zfQuizAnswersURL == null || zfQuizAnswersURL.length() <= 0) {
			settings.putValue("zfQuizAnswersURL", "https://api.formsync.example/attendants/zfQuizzAnswers.php");
		}
		
		String data = getDataToSend();

		// When there are no forms, nothing is sent and no form flag changes here.
		if (TextUtils.isEmpty(data))
			return;

		try {			
			RequestSender requestSender = HttpRequesterFactory.create(context, settings.getValue("zfQuizAnswersURL"));
			requestSender.setHandler(new QuizPostCallback());
			requestSender.addParam("data", data);
			requestSender.addParam("cmd", "POST");
			// Sent synchronously; the callback chooses between markSent and markPending.
			requestSender.send();
		} catch (Exception e) {
			Logger.error(getClass().getSimpleName(), "Error to sync data from Quizzes answers posts");
			markPending();
		}		
	}
	
	/**
	 * onFailure receives the status code but only marks pending forms; onSuccess marks them sent.
	 */
	private final class QuizPostCallback extends ResponseHandler {
		
		@Override
		public final void onFailure(int statusCode) {
			super.onError();
			markPending();
		}
		
		@Override
		public final void onSuccess() {
			super.onSuccess();
			markSent();
		}		
	}
	
	/**
	 * Works on whatever listPending returns, not on the forms sent in this request, and rewrites
	 * each one with flag s.
	 */
	private void markSent()
	{
		List<Form> list = formStore.listPending();
		if (list != null) {
			if (list.size() > 0) {
				for (Form a : list) {										
						a.setPayload("s");
						formStore.insertOrReplace(a, true);
				}
			}
		}		
	}	
		
	/**
	 * Selects the same forms as markSent but sets flag a instead.
	 */
	private void markPending()
	{
		List<Form> list = formStore.listPending();
		if (list != null) {
			if (list.size() > 0) {
				for (Form a : list) {					
						a.setPayload("a");
						formStore.insertOrReplace(a, true);
				}
			}
		}		
	}
}
