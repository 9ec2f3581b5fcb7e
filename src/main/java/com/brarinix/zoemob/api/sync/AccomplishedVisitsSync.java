/*
 * Downloads accomplished visits page by page and writes each one that has a customer id into the
 * company store as a CustomerVisitInfo. The public sync methods choose a filter (one visit id, one
 * customer id or a time window) and call fetchPage. fetchPage builds the request parameters and
 * records the filter values on a SyncPayload, which comes back with the response. The response
 * listener parses the body with a Gson that has a custom question deserializer, stores the visits,
 * and may then request the next page or post a CountHolder on the EventBus. The CountHolder
 * carries 0 when data was found, 1 for empty, refused or unreadable replies, and 2 for a network
 * error.
 */
package com.brarinix.zoemob.api.sync;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.brarinix.zoemob.api.company.CompanyStore;
import com.brarinix.zoemob.api.company.CompanyStoreFactory;
import com.brarinix.zoemob.api.db.CustomerVisitInfo;
import com.brarinix.zoemob.api.engine.CountHolder;
import com.brarinix.zoemob.api.sync.request.SyncPayload;
import com.brarinix.zoemob.api.sync.deserializers.QuestionDeserializer;
import com.brarinix.zoemob.api.sync.responseObjects.Pagination;
import com.brarinix.zoemob.api.sync.responseObjects.accomplishedvisits.AccomplishedVisit;
import com.brarinix.zoemob.api.sync.responseObjects.accomplishedvisits.AccomplishedVisitsResponse;
import com.brarinix.zoemob.api.sync.responseObjects.accomplishedvisits.VisitsData;
import com.brarinix.zoemob.api.sync.responseObjects.appUsers.AppUser;
import com.brarinix.zoemob.api.sync.responseObjects.appUsers.Category;
import com.brarinix.zoemob.api.sync.responseObjects.appUsers.CategoryInfo;
import com.brarinix.zoemob.api.sync.responseObjects.customers.Customer;
import com.brarinix.zoemob.api.sync.responseObjects.quizzes.Question;
import com.brarinix.zoemob.api.sync.responseObjects.quizzes.Quiz;
import com.brarinix.zoemob.api.sync.responseObjects.tasks.Task;
import com.brarinix.zoemob.api.sync.responseObjects.visits.ArrivalPayload;
import com.brarinix.zoemob.api.sync.responseObjects.visits.FinishPayload;
import com.brarinix.zoemob.api.sync.responseObjects.visits.StartPayload;
import com.brarinix.zoemob.api.util.CommonUtils;
import com.brarinix.zoemob.api.util.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public final class AccomplishedVisitsSync extends SyncBase {

	/**
	 * A single listener serves every request this object sends. It reads the filter values back
	 * from each SyncPayload, which lets it repeat them for the next page.
	 */
	private Response.Listener<SyncPayload> responseListener;
	private Response.ErrorListener errorListener;
	/**
	 * Built in the constructor after the listeners are created. The listeners only read it once a
	 * response arrives, and by then it is set.
	 */
	private Gson gson;

	public AccomplishedVisitsSync(Context context){
		super(context);
		// Sent as the pageSize parameter of every request.
		defaultId = "20";
		lastSyncTimeKey = "alertsLastSyncTime";

		responseListener = new Response.Listener<SyncPayload>() {
			@Override
			public void onResponse(SyncPayload syncPayload) {
        String body = syncPayload.getBody();
        Logger.log("DanaAccomp", ""+ body);
        // An empty body posts 1 straight away, with the visit id filter as lastId, and stores
        // nothing.
        if (TextUtils.isEmpty(body)) {
          CountHolder count = new CountHolder(1);
          count.lastId = syncPayload.getLastFetch();
          EventBus.getDefault().post(count);
          return;
        }
        AccomplishedVisitsResponse response;
        // A body Gson cannot parse becomes a null response, which falls into the branch below that
        // posts 1.
        try {
          response = gson.fromJson(body, AccomplishedVisitsResponse.class);
        } catch (RuntimeException e) {
          response = null;
        }

				// Any other status, an unreadable reply or one without a status posts 1 without
				// touching the store.
				if(response != null && response.getStatus() != null && response.getStatus().getCode() == 200){

          CompanyStore dao = CompanyStoreFactory.create(AccomplishedVisitsSync.this.context);
          VisitsData data = response.getData();
          int objectsFound = 0;
          if(data != null){
            List<AccomplishedVisit> visits = data.getVisits();
            if(visits != null && visits.size() > 0){
              for (AccomplishedVisit visit : visits) {
                CustomerVisitInfo info = new CustomerVisitInfo();
                // Only insert the visit in the DB if the associated customer id is not null or empty.
                if(!TextUtils.isEmpty(visit.getZfCustomerId())){
                  // Each of these four ids must be a numeric string; otherwise Long.valueOf throws
                  // NumberFormatException.
                  info.setCreatedTime(Long.valueOf(visit.getAccountId()));
                  info.setUpdatedTime(Long.valueOf(visit.getZfAppUserId()));
                  info.setCustomerId(Long.valueOf(visit.getZfCustomerId()));
                  info.setAccomplishedVisitId(Long.valueOf(visit.getZfAccomplishedVisitId()));
                  // Start and finish times are copied only when present, and each goes into both
                  // the plain field and the occurrence field.
                  if (visit.getStartTime() != null) {
                    Integer startTime = Integer.valueOf(visit.getStartTime());
                    info.setStartTime(startTime.intValue());
                    info.setOccurStartTime(startTime);
                  }
                  if (visit.getFinishTime() != null) {
                    Integer endTime = Integer.valueOf(visit.getFinishTime());
                    info.setEndTime(endTime.intValue());
                    info.setOccurEndTime(endTime);

                  }
                  if (visit.getDstOffset() != null) {
                    int dstOffset = visit.getDstOffset();
                    info.setDstOffset(dstOffset);
                  }
                  AppUser appUser = visit.getZfAppUser();
                  if (appUser != null) {
                    info.setAppUserPayload(gson.toJson(appUser));
                    info.setProffName(appUser.getName());
                    // Category titles are joined with a comma and a space; for example, titles A
                    // and B give "A, B". With no categories the field is set empty.
                    String categories = "";
                    List<Category> cats = appUser.getCategories();
                    if(cats != null && cats.size() > 0){
                      for(Category cat : cats){
                        CategoryInfo ci = cat.getCategoryInfo();
                        if(!TextUtils.isEmpty(categories)) categories += ", ";
                        categories += ci.getTitle();
                      }
                    }
                    info.setProffCategory(categories);
                  }
                  List<Quiz> quizzes = visit.getQuizzes();
                  if (quizzes != null) {
                    // removing null questions
                    for(Quiz quiz : quizzes){
                      List<Question> questions = quiz.getQuestions();
                      if(questions != null){
                        List<Question> results = new ArrayList<>();
                        for(Question question : questions){
                          if(question != null)
                            results.add(question);
                        }
                        // A quiz whose questions are all null keeps its original list, because the
                        // filtered list replaces it only when it is non-empty.
                        if(results.size() > 0)
                          quiz.setQuestions(results);
                      }
                    }
                    // Serialized after the null filtering, so the stored quiz JSON holds the
                    // filtered question lists.
                    info.setQuizzes(gson.toJson(quizzes));
                  }
                  ArrivalPayload arrivalPayload = visit.getArrivalPayload();
                  if (arrivalPayload  != null) {
                    List<Task> tasks = arrivalPayload.getTasks();
                    if (tasks != null && tasks.size() > 0) {
                      info.setTasksPayload(gson.toJson(tasks));
                    }
                    // The tasks are cleared after being saved separately, so the stored arrival
                    // JSON does not repeat them. This also changes the visit object itself, so the
                    // full payload serialized below has no tasks either.
                    arrivalPayload.setTasks(null);
                    String arrivalJson = gson.toJson(arrivalPayload);
                    info.setArrivalPayload(arrivalJson);
                  }
                  StartPayload startPayload = visit.getStartPayload();
                  if (startPayload  != null) {
                    String startPayloadJson = gson.toJson(startPayload);
                    info.setStartPayload(startPayloadJson);
                  }
                  FinishPayload finishPayload = visit.getFinishPayload();
                  if (finishPayload  != null) {
                    String finishPayloadJson = gson.toJson(finishPayload);
                    info.setFinishPayload(finishPayloadJson);
                  }
                  Customer customer = visit.getCustomer();
                  if (customer  != null) {
                    String customerPayloadJson = gson.toJson(customer);
                    info.setCustomerPayload(customerPayloadJson);
                  }
                  // Setup the sync flag.
                  if (syncPayload.getLastSeen() >= 0) {
                    info.setVisitFlags(1);
                  } else {
                    info.setVisitFlags(0);
                  }
                  String responsePayloadJson = gson.toJson(visit);
                  info.setPayload(responsePayloadJson);
                  // Counts only the visits actually inserted; the non-paged branch below falls
                  // back on it when the reply has no total.
                  objectsFound++;
                  dao.insert(info);

                }

              }
            }
          }

          // With no pagination block in the reply, nothing is posted at all, even when visits were
          // stored.
          Pagination pag = response.getPagination();
          if(pag != null){
              // Only customer-filtered requests (lastSeen zero or more) go on to further pages;
              // all others report once, based on this page.
              if(syncPayload != null && syncPayload.getLastSeen() >= 0){
              // carry on to get the next page
              if (pag.getCurrentPage() < pag.getLastPage()) {
                // If more pages remain but the total is zero, 1 is posted instead of another
                // fetch.
                if (pag.getTotalRecords() > 0) {
                  // Passes back the stored filters along with the current page, which fetchPage
                  // turns into the current page plus one. Example: after page 0 with a last page
                  // of 3, page 1 is requested next.
                  fetchPage(syncPayload.getStatusCode(), syncPayload.getSize(), syncPayload.getLastSeen(), syncPayload.getLastFetch(), pag.getCurrentPage());
                } else {
                  CountHolder count = new CountHolder(1);
                  count.lastId = syncPayload.getLastFetch();
                  count.lastAmount = pag.getTotalRecords();
                  EventBus.getDefault().post(count);
                }
              } else {
                // simply notify the end of job
                CountHolder count = new CountHolder(0);
                count.lastId = syncPayload.getLastFetch();
                count.lastAmount = pag.getTotalRecords();
                EventBus.getDefault().post(count);
              }
              } else {
                // Reports 0 if the server gives a positive total or at least one visit was stored.
                // When the total is null, the stored count is used as lastAmount.
                if((pag.getTotalRecords() != null && pag.getTotalRecords() > 0) || objectsFound > 0){
                  CountHolder count = new CountHolder(0);
                  count.lastId = syncPayload.getLastFetch();
                  count.lastAmount = pag.getTotalRecords() != null ? pag.getTotalRecords() : objectsFound;
                  EventBus.getDefault().post(count);
                }else{
                  CountHolder count = new CountHolder(1);
                  count.lastId = syncPayload.getLastFetch();
                  count.lastAmount = pag.getTotalRecords();
                  EventBus.getDefault().post(count);
                }
              }
          }
        } else {
          CountHolder count = new CountHolder(1);
          count.lastId = syncPayload.getLastFetch();
          EventBus.getDefault().post(count);
        }
      }


		};

		errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// Any Volley error posts 2 with no id or amount, so subscribers can tell it apart
				// from an empty reply, which posts 1.
				EventBus.getDefault().post(new CountHolder(2));
			}
		};

    // Custom deserializer for the quiz questions.
    GsonBuilder builder = new GsonBuilder();
    // Registered before create, because a Gson that has already been built cannot take more
    // adapters.
    builder.registerTypeAdapter(Question.class, new QuestionDeserializer());
    gson = builder.create();
	}

	/**
	 * Asks for a single visit by its id; lastPage -1 makes fetchPage send currentPage 0.
	 */
	public void syncByVisitId(Long lastId){
		fetchPage(null, null, null, lastId, -1);
	}

	/**
	 * Filters by customer id. This is the only entry point that sets lastSeen, so its replies can
	 * trigger further page requests.
	 */
	public void syncByCustomerId(Long lastId){
		fetchPage(null, null, lastId, null, -1);
	}

	/**
	 * Both bounds must be non-null for fetchPage to add the time window; if either is null, the
	 * request carries no filter.
	 */
	public void syncByTimeRange(Integer initTime, Integer endTime) {
		fetchPage(initTime, endTime, null, null, -1);
	}

	public void syncRecent() {
		int endTime = CommonUtils.calendarToSeconds(Calendar.getInstance());
		// 1440 days back
		int initTime = endTime - 124416000;
		fetchPage(initTime, endTime, null, null, -1);
	}

  /**
   * Builds and sends one page request. The URL is read from prefs; when it is empty, the default
   * is used and saved for later calls. Filters go as JSON in the data parameter and are also
   * copied onto the payload, with the start into statusCode and the end into size, so the response
   * listener can repeat them for the next page. If building the JSON fails, the error is logged
   * and the request is sent without data.
   */
  private void fetchPage( Integer initTime, Integer endTime, Long lastId, Long lastVisitId, int lastPage) {
    String url = prefs.getString("zfAccomplishedPagURL");
    if(TextUtils.isEmpty(url)){
      url = "https://api.example/attendants/zfAccomplishedVisitsPag.php";
      prefs.putString("zfAccomplishedPagURL", url);
    }
    Map<String, String> params = new HashMap<>();
    params.put("cmd", "GET");
    SyncPayload payload = new SyncPayload();

    try {
      JSONObject jsonObject = new JSONObject();
      if (lastId != null && lastId >= 0) {
        jsonObject.put("zfCustomerId", lastId);
        payload.setLastSeen(lastId);
      }
      if (lastVisitId != null && lastVisitId >= 0) {
        // one visit retrieve
        jsonObject.put("zfAccomplishedVisitId", lastVisitId);
        payload.setLastFetch(lastVisitId);
      }
      if (initTime != null && endTime != null) {
        jsonObject.put("startTimestamp", initTime);
        jsonObject.put("endTimestamp", endTime);
        payload.setStatusCode(initTime);
        payload.setSize(endTime);
      }
      params.put("data", jsonObject.toString());
    } catch (Exception e) {
      Logger.log(this.getClass().getSimpleName(), "Error to create data!");
    }

    // A lastPage of -1 marks the first request and sends page 0; otherwise the page after lastPage
    // is requested.
    String pagString = "" + 0;
    if (lastPage >= 0) {
      pagString = "" + (lastPage + 1);
    }
    params.put("currentPage", pagString);
    params.put("pageSize", defaultId);
    params.put("cmd", "GET");
    sendModelRequest(url, payload, params, responseListener, errorListener);
  }

}
