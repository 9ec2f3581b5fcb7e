/*
 * Collects locally stored tasks with sync status "u", groups them by visit into one JSON document
 * and posts it to the check-in/out URL from settings. While building that payload, every task it
 * sends is set to "q" and saved. The success listener then moves all "q" tasks to "a", while the
 * error listener and a failure during building move them back to "u" for a later attempt.
 * buildPostData must therefore run before sendRequest, and a call with no URL set or no "u" tasks
 * changes no status.
 */
package com.brarinix.zoemob.api.sync;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brarinix.zoemob.api.util.Logger;
import com.brarinix.zoemob.api.db.Task2;
import com.brarinix.zoemob.api.db.Visit;
import com.brarinix.zoemob.api.plannedvisit.PlannedVisitStore;
import com.brarinix.zoemob.api.plannedvisit.PlannedVisitStoreFactory;
import com.brarinix.zoemob.api.task.TaskStore;
import com.brarinix.zoemob.api.task.TaskStoreFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CheckInOutSync extends SyncBase {
    private PlannedVisitStore visitStore;
    private TaskStore taskStore;

    public CheckInOutSync(Context context) {
        super(context);
        this.taskStore = TaskStoreFactory.create(this.context);
        this.visitStore = PlannedVisitStoreFactory.create(this.context);
    }

    /**
     * Nothing is sent when the URL setting is empty or buildPostData returns null, which happens
     * when no task has status "u". The request carries two form fields, "cmd" and "data", next to
     * the common fields SyncBase adds.
     */
    public final void sendCheckInOut() {
        String zfCheckInOutURL = this.prefs.getValue("zfCheckInOutURL");

        if (!TextUtils.isEmpty(zfCheckInOutURL)) {
            Map<String, String> checkInOutURLArgs = new HashMap<String, String>();
            checkInOutURLArgs.put("cmd", "POST");

            String strCheckInOutData = buildPostData();
            if (!TextUtils.isEmpty(strCheckInOutData)) {
                checkInOutURLArgs.put("data", strCheckInOutData);
                sendRequest(zfCheckInOutURL, checkInOutURLArgs, responseListener, errorListener);
            }
        }
    }

    private Response.Listener<String> responseListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String data) {
            // Any response counts as success here, whatever its body holds.
            taskStore.updateSyncStatus("q", "a");
        }
    };

    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            markTasksUnsent();
        }
    };

    /**
     * Result shape: {"updates": {"<visitId>": {"zfAccomplishedVisitId", "zfCompanyId", "payload":
     * {"tasks": [...]}}}}, with one entry per visit, keyed by the visit id as a string.
     */
    private String buildPostData() {
        JSONObject holderJSON = new JSONObject();
        JSONObject payloadJSON = new JSONObject();

        try {
            List<Task2> allTasks = taskStore.getTasksByStatus("u");

            if (allTasks == null || allTasks.size() <= 0) {
                return null;
            }

            for (Task2 task : allTasks) {
                // Grouping by visit: with three "u" tasks on visit 7, the first one builds the
                // entry for visit 7 and the other two find its "payload" already present and skip
                // it.
                JSONObject visitJSON = payloadJSON.optJSONObject(String.valueOf(task.getVisitId()));

                if (visitJSON == null) {
                    visitJSON = new JSONObject();
                    Visit visit = visitStore.getById(task.getVisitId());

                    // A visit that is missing or has no accomplished id above zero gets no entry.
                    // Its tasks are left out and keep status "u", and each further task of that
                    // visit repeats the lookup.
                    if (visit != null && visit.getAccomplishedId() > 0) {
                        visitJSON.put("zfAccomplishedVisitId", visit.getAccomplishedId());
                        visitJSON.put("zfCompanyId", visit.getCompanyForeignId());

                        payloadJSON.put(String.valueOf(task.getVisitId()), visitJSON);
                    } else {
                        continue;
                    }
                }

                JSONObject taskListJSON = visitJSON.optJSONObject("payload");

                if (taskListJSON == null) {
                    taskListJSON = new JSONObject();
                    visitJSON.put("payload", taskListJSON);

                    taskListJSON.put("tasks", new JSONArray());
                } else {
                    // The tasks of this visit were already added for an earlier task.
                    continue;
                }

                List<Task2> allVisitTasks;
                // Every task stored for the visit is sent and set to "q", not only the "u" tasks
                // the outer loop started from.
                allVisitTasks = taskStore.getTasksForVisit(task.getVisitId());

                if (allVisitTasks != null && allVisitTasks.size() > 0) {
                    JSONArray visitTaskArray = taskListJSON.getJSONArray("tasks");

                    for (Task2 visitTask : allVisitTasks) {
                        JSONObject objJSON = new JSONObject();

                        objJSON.put("taskTime", visitTask.getTaskTime());
                        objJSON.put("notifyTime", visitTask.getNotifyTime());
                        objJSON.put("toleranceTime", visitTask.getToleranceTime());
                        objJSON.put("task", visitTask.getTask());
                        objJSON.put("answerType", visitTask.getAnswerType());
                        objJSON.put("secondsAfterStartTime", visitTask.getSecondsAfterStartTime());
                        objJSON.put("answerTime", visitTask.getAnswerTime());
                        objJSON.put("answer", visitTask.getAnswer());

                        visitTaskArray.put(objJSON);

                        // Marking each sent task "q" and saving it lets the two listeners move
                        // exactly the tasks that went into this request.
                        visitTask.setSyncStatus("q");
                        taskStore.insertTask(visitTask, true);
                    }
                }
            }

            holderJSON.put("updates", payloadJSON);
        } catch (Exception e) {
            // On any exception, the tasks already set to "q" earlier in this pass go back to "u".
            markTasksUnsent();
            e.printStackTrace();
            Logger.error(getClass().getSimpleName(), "Error to load tasksPostData!");
        }

        return holderJSON.toString();
    }

    private void markTasksUnsent(){
        //Update all tasks in "q" to "u"
        taskStore.updateSyncStatus("q", "u");
    }
}
