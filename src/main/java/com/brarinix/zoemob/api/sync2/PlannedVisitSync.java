/*
 * Keeps the device's visits in step with the server. Plans for a day come in through
 * fetchPlannedVisits or fetchPlannedVisit, and accomplished visits through
 * fetchAccomplishedVisits, which steps back one day per reply until the static fetchCount reaches
 * its limit; VisitsFetchCallback parses either reply with savePlannedVisit and parseCustomer and
 * removes plans still at "p" that the reply no longer holds. sendCheckInOut first rewinds
 * unanswered visits, then posts arrival, check-in, check-out and cancel entries keyed by local row
 * id, and VisitsSyncCallback writes the returned ids back by those keys before running the sync
 * from SyncFactory.getTypeSync. uploadPendingAttachment sends photo attachments to S3 one at a
 * time, and each completed transfer starts the next; postPlannedVisit posts a single plan.
 * Outcomes go out as PhaseHolder and FlagHolder events on the EventBus, as SyncDispatcher messages
 * and as Handler messages.
 */
package com.brarinix.zoemob.api.sync2;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.brarinix.zoemob.api.visitphoto.RecordStore;
import com.brarinix.zoemob.api.visitphoto.RecordStoreFactory;
import com.brarinix.zoemob.api.contact.ContactStore;
import com.brarinix.zoemob.api.contact.ContactStoreFactory;
import com.brarinix.zoemob.api.customer.CustomerStore;
import com.brarinix.zoemob.api.customer.CustomerStoreFactory;
import com.brarinix.zoemob.api.db.Contact2;
import com.brarinix.zoemob.api.db.ContactMethod;
import com.brarinix.zoemob.api.db.CustomerInfo;
import com.brarinix.zoemob.api.db.Form;
import com.brarinix.zoemob.api.db.PanelAccess;
import com.brarinix.zoemob.api.db.Reading2;
import com.brarinix.zoemob.api.db.Tag;
import com.brarinix.zoemob.api.db.Task2;
import com.brarinix.zoemob.api.db.Visit;
import com.brarinix.zoemob.api.db.VisitPhotoPath;
import com.brarinix.zoemob.api.db.VisitResult2;
import com.brarinix.zoemob.api.engine.FlagHolder;
import com.brarinix.zoemob.api.engine.PhaseHolder;
import com.brarinix.zoemob.api.engine.SyncDispatcher;
import com.brarinix.zoemob.api.formdao.FormDao;
import com.brarinix.zoemob.api.formdao.FormDaoFactory;
import com.brarinix.zoemob.api.http.HttpRequesterFactory;
import com.brarinix.zoemob.api.http.RequestSender;
import com.brarinix.zoemob.api.http.ResponseHandler;
import com.brarinix.zoemob.api.items.ItemStore;
import com.brarinix.zoemob.api.items.ItemStoreFactory;
import com.brarinix.zoemob.api.plannedvisit.PlannedVisitStore;
import com.brarinix.zoemob.api.plannedvisit.PlannedVisitStoreFactory;
import com.brarinix.zoemob.api.task.TaskStore;
import com.brarinix.zoemob.api.task.TaskStoreFactory;
import com.brarinix.zoemob.api.transfer.s3.S3Clients;
import com.brarinix.zoemob.api.util.CommonUtils;
import com.brarinix.zoemob.api.util.Logger;
import com.brarinix.zoemob.api.visit.VisitStore;
import com.brarinix.zoemob.api.visit.VisitStoreFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances share only the static fetchCount and, in sendCheckInOut, the class lock; the stores
 * and the debug fields belong to one instance.
 */
public final class PlannedVisitSync extends BaseSync {

    /**
     * Counts fetchAccomplishedVisits calls across all instances; when it has reached 30, the next
     * call resets it and ends the backward day chain.
     */
    public static int fetchCount;

    /**
     * Photo attachments: read by visit row id and event type for request payloads, walked by
     * uploadPendingAttachment, and marked with setName("a") once handled.
     */
    private RecordStore attachmentStore;
    /**
     * Used here only for getPlannedVisitTasks, which supplies the tags of the check-out payload.
     */
    private VisitStore  tagStore;
    /**
     * threadId, connectTime and appVersionName are refreshed at the start of each
     * buildCheckInOutJson and copied into the debugInfo of every entry; until the first build they
     * keep their initial values.
     */
    public  long        threadId       = -1;
    public  long        connectTime    = -1;
    public  String      appVersionName = "";

    /**
     * Both stores are made once here from the same context; the other stores are made fresh by
     * their factories inside each method.
     */
    public PlannedVisitSync(Context context) {
        super(context);
        this.attachmentStore = RecordStoreFactory.create(context);
        this.tagStore = VisitStoreFactory.create(context);
    }

    /**
     * Lets a caller pass its own day and handler. calledFromServer true skips the 60-second
     * throttle in fetchPlannedVisits; false applies it.
     */
    public final void syncPlannedVisits(boolean calledFromServer, Calendar date, Handler handler) {
        fetchPlannedVisits(calledFromServer, date, handler);
    }

    @Override
    public final void sync() {
        // Fetches today's plans with the throttle on and no handler, so results reach only
        // SyncDispatcher and the event bus.
        Calendar today = Calendar.getInstance();
        today.setTimeInMillis(System.currentTimeMillis());
        fetchPlannedVisits(false, today, null);
    }

    /**
     * Handles the reply to the check-in post from sendCheckInOut; sendCheckInOut also calls
     * onError directly when it has nothing to send.
     */
    private final class VisitsSyncCallback extends ResponseHandler {
        @Override
        public final void onError() {
            super.onError();

            // getByArgs with "q" selects the visits to reset. Each one is set to sync status "e",
            // one of the two arguments that buildCheckInOutJson looks up, so it is sent on a later
            // post.
            String[] args = {"q", };
            PlannedVisitStore planVisitStore = PlannedVisitStoreFactory.create(PlannedVisitSync.this.context);
            List<Visit> lst = planVisitStore.getByArgs(args);
            if (lst != null) {
                for (Visit visit : lst) {
                    visit.setSyncStatus("e");
                    planVisitStore.insert(visit);
                }
            }

            // Posted on every error path, including the empty-data call from sendCheckInOut.
            org.greenrobot.eventbus.EventBus.getDefault().post(new PhaseHolder(3));
        }

        @Override
        public final void onSuccess() {
            super.onSuccess();

            // A status of -1 or 302 is handled as a failure: the visits are reset through onError
            // and no reply is parsed.
            int httpStatus = getStatusCode();
            if (httpStatus == -1 || httpStatus == 302) {
                onError();
                org.greenrobot.eventbus.EventBus.getDefault().post(new PhaseHolder(3));
                return;
            }

            JSONObject responseObj = getDataObject();
            if (null != responseObj) {
                try {
                    // The request names its cancel map "cancels", but the reply is read under
                    // "cancelations". The fixed order of these keys decides which accomplished id
                    // a multi-step visit keeps; see the pStatus branches below.
                    String keyList[] = {"arrivals", "checkIns", "checkOuts", "cancelations"};
                    for (String key : keyList) {
                        JSONObject TempObj = null;
                        if (!responseObj.isNull(key)) {
                            TempObj = responseObj.getJSONObject(key);

                            if (null == TempObj) {
                                continue;
                            }

                            // Entries under arrivals, checkIns and checkOuts carry the
                            // accomplished visit id, while cancelations carry the planned visit
                            // id. Both are stored with setAccomplishedId.
                            String accomplishedIdKey = "zfAccomplishedVisitId";
                            if (key.equalsIgnoreCase("cancelations")) {
                                accomplishedIdKey = "zfPlannedVisitId";
                            }

                            // Made once for each key present in the reply and reused for every
                            // visit entry under that key.
                            PlannedVisitStore visitStore = PlannedVisitStoreFactory.create(PlannedVisitSync.this.context);

                            Iterator<String> visitKeys = TempObj.keys();  //visit keys are local row ids
                            while (visitKeys.hasNext()) {
                                String tempKey = visitKeys.next();
                                if (tempKey == null) {
                                    continue;
                                }

                                // A key that does not parse as a long throws
                                // NumberFormatException, which the catch below takes. The rest of
                                // the reply is dropped, PhaseHolder 3 is posted, and the code
                                // still goes on to PhaseHolder 4.
                                long rowId = Long.valueOf(tempKey);
                                JSONObject objTempData = TempObj.getJSONObject(tempKey);
                                if (objTempData.isNull(accomplishedIdKey)) {
                                    continue;
                                }

                                // optLong falls back to -1 when the value is not numeric, and
                                // negative ids are skipped, so that visit keeps its current state.
                                long tmpAccomplishedId = objTempData.optLong(accomplishedIdKey, -1L);
                                if (tmpAccomplishedId < 0){
                                    continue;
                                }

                                // The key is the row id sent in the request; a visit removed
                                // locally since then is skipped.
                                Visit objVisit = visitStore.getById(rowId);
                                if (null == objVisit) {
                                    continue;
                                }

                                // parseCustomer with ignoreExisting false returns a customer only
                                // when its foreign id was not stored yet. In that case the visit
                                // drops its custom customer text and its customer object and
                                // points at the new customer's foreign id.
                                if (!objTempData.isNull("ZfCustomer")) {
                                    JSONObject customerJson = objTempData.getJSONObject("ZfCustomer");
                                    CustomerInfo customer = parseCustomer(customerJson, false);
                                    if (null != customer) {
                                        objVisit.setCustomCustomer(null);
                                        objVisit.setCustomer(null);
                                        objVisit.setCustomerForeignId(customer.getForeignId());
                                    }
                                }

                                // A visit is written back only when its pStatus is w, s, f, c,
                                // soff or foff; any other status leaves the row unchanged, though
                                // its quizzes below are still saved. Example: a "foff" visit
                                // posted under all three keys becomes "f" at its arrivals entry.
                                // Its checkIns and checkOuts entries then take this first branch,
                                // so the accomplished id from checkOuts is the one kept.
                                if (objVisit.getPStatus().equalsIgnoreCase("w")
                                        || objVisit.getPStatus().equalsIgnoreCase("s")
                                        || objVisit.getPStatus().equalsIgnoreCase("f")
                                        || objVisit.getPStatus().equalsIgnoreCase("c")) {
                                    objVisit.setSyncStatus("a");
                                    objVisit.setAccomplishedId(tmpAccomplishedId);
                                    visitStore.insert(objVisit);
                                } else if (objVisit.getPStatus().equalsIgnoreCase("soff")) {
                                    objVisit.setPStatus("s");
                                    objVisit.setSyncStatus("a");
                                    objVisit.setAccomplishedId(tmpAccomplishedId);
                                    visitStore.insert(objVisit);
                                } else if (objVisit.getPStatus().equalsIgnoreCase("foff")) {
                                    objVisit.setPStatus("f");
                                    objVisit.setSyncStatus("a");
                                    objVisit.setAccomplishedId(tmpAccomplishedId);
                                    visitStore.insert(objVisit);
                                }

                                // get quizzes
                                if (!objTempData.isNull("ZfVisitQuizzes")) {
                                    JSONArray arr = objTempData.getJSONArray("ZfVisitQuizzes");
                                    // modified true makes saveQuizzes store each form with
                                    // dstOffset 0, while the fetch path passes false and stores 1.
                                    // saveQuizzes reloads the visit and stores nothing if the
                                    // visit is gone or has no pStatus.
                                    saveQuizzes(visitStore, arr, rowId, true);
                                }
                            }
                        }
                    }

                } catch (Exception ex) {
                    // After a parse error, PhaseHolder 3 is posted here and PhaseHolder 4 still
                    // follows below. Visits handled before the error keep their updates.
                    org.greenrobot.eventbus.EventBus.getDefault().post(new PhaseHolder(3));
                    Logger.logException(ex);
                    Logger.logError(getClass().getName(), "Error to parse json from planned visits sync response");
                }
            }

            // Posted after every reply that got past the status check, whether or not it parsed.
            org.greenrobot.eventbus.EventBus.getDefault().post(new PhaseHolder(4));

            try{

                // Runs only after a reply that passed the status check; its failures are logged
                // and not passed on.
                SyncFactory.getTypeSync(PlannedVisitSync.this.context).sync();

            } catch (Exception e) {
                Logger.logError(PlannedVisitSync.this.getClass().getName(), "Error to syncForms()");
            }
        }
    }

    /**
     * Builds the body of the check-in post. It returns null when the lookup finds no visits, and
     * "" when visits exist but none yields an entry. Otherwise it returns an object with arrivals,
     * checkIns, checkOuts and cancels, each keyed by the local row id as a string; the reply is
     * matched back by those keys. A JSONException for one visit, for example from a stored payload
     * without "result", leaves that visit out of the request.
     */
    private String buildCheckInOutJson() {
        JSONObject checkIns = new JSONObject();
        JSONObject checkOuts = new JSONObject();
        JSONObject arrivals = new JSONObject();
        JSONObject cancels = new JSONObject();
        JSONObject data = new JSONObject();

        // Made once for the whole build. markPendingVisits writes through it before the lookup, so
        // the visits it rewinds to "e" become part of this request.
        PlannedVisitStore store = PlannedVisitStoreFactory.create(context);

        markPendingVisits(store);

        // Stamped on the calling thread before any entry is built, so every entry of one request
        // carries the same threadId and connTime.
        threadId = Thread.currentThread().getId();
        connectTime = System.currentTimeMillis();

        try {
            // versionName comes from PackageManager; on NameNotFoundException, appVersionName
            // keeps the value from the previous build.
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersionName = pInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            Logger.logError(getClass().getName(), "Error to get app version name!");
        }

        // These are the lookup arguments for visits to send. A null or empty result returns null,
        // which sendCheckInOut treats the same as no data.
        String args[] = {"e", "n", };
        List<Visit> lst = store.getByArgs(args);
        if (lst == null || lst.size() <= 0) {
            return null;
        }

        try {
            for (Visit visit : lst) {
                // Each visit has its own try, so one bad payload drops only that visit; see the
                // catch below.
                try {

                String visitStatus = visit.getPStatus();
                JSONObject checkThis = new JSONObject();


                // The custom fields are read once and used both for the skip test and for the
                // optional keys.
                String customer2 = visit.getCustomCustomer();
                String desc2 = visit.getCustomVisitDesc();
                String visitResult2 = visit.getCustomVisitResult();
                String visitType2 = visit.getCustomVisitType();
                Long customCustomerId = visit.getCustomerForeignId();

                // A visit is skipped when it has no custom customer, no custom description and a
                // customer id of 0 or less. Example: empty texts with id 0 are skipped, but if
                // either text were present, id 0 would still be sent as zfCustomerId by the next
                // test.
                if (TextUtils.isEmpty(customer2) && (TextUtils.isEmpty(desc2) && customCustomerId <= 0)) {
                    continue;
                }

                // checkThis holds the fields shared by every step; the put methods then add time,
                // position and payload to it.
                checkThis.put("zfCompanyId", visit.getCompanyForeignId());

                if (customCustomerId >= 0) {
                    checkThis.put("zfCustomerId", customCustomerId);
                }

                if (!TextUtils.isEmpty(customer2)) {
                    checkThis.put("customCustomer", customer2);
                }

                if (!TextUtils.isEmpty(desc2)) {
                    checkThis.put("customVisitDescription", desc2);
                }

                if (!TextUtils.isEmpty(visitType2)) {
                    checkThis.put("customVisitType", visitType2);
                }

                // add custom result, if exists
                if (!TextUtils.isEmpty(visitResult2)){
                    checkThis.put("customVisitResult", visitResult2);
                }

                // Planned and accomplished ids are sent only when they are not negative.
                if (visit.getPlannedVisitForeignId() >= 0){
                    checkThis.put("zfPlannedVisitId", visit.getPlannedVisitForeignId());
                }

                if (visit.getAccomplishedId() >= 0){
                    checkThis.put("zfAccomplishedVisitId", visit.getAccomplishedId());
                }

                // Cancelled visits build their entry inline, and all other statuses go through the
                // put methods. A cancel is sent only with a readingCanceled reading and either a
                // reason id of 0 or more or a custom reason text; otherwise nothing is added for
                // this visit.
                if (visitStatus.equalsIgnoreCase("c")){
                    if (null != visit) {
                        Reading2 reading = visit.getReadingCanceled();
                        String cancelReason = visit.getCustomVisitCancelReason();
                        long cancelReasonid = visit.getVisitCancelReasonId();

                        if (null != reading) {
                            if (cancelReasonid >= 0 || !TextUtils.isEmpty(cancelReason)) {

                                // org.json removes a key when null is put, so a cancel entry
                                // carries no zfVisitResultId. Its time comes from getRecordFlags.
                                checkThis.put("zfVisitResultId", null);
                                checkThis.put("time", visit.getRecordFlags());
                                checkThis.put("lat", reading.getLocation().getLatitude());
                                checkThis.put("lon", reading.getLocation().getLongitude());

                                // Throws JSONException when the stored payload is not JSON or
                                // lacks "result"; the catch below then leaves this visit out of
                                // the request.
                                JSONObject visitResultObject = new JSONObject(visit.getPayload()).getJSONObject("result");
                                JSONObject visitPayload = new JSONObject();
                                JSONObject debugInfo = new JSONObject();
                                debugInfo.put("foreignVisitId", visit.getRowId());
                                debugInfo.put("threadId", threadId);
                                debugInfo.put("connTime", connectTime);
                                debugInfo.put("appVersionName", appVersionName);
                                visitPayload.put("debugInfo", debugInfo);

                                // get cancel reason id
                                if (cancelReasonid >= 0) {
                                    visitPayload.put("zfVisitCancelReasonId", cancelReasonid);
                                    checkThis.put("zfVisitCancelReasonId", cancelReasonid);
                                }

                                if (!TextUtils.isEmpty(cancelReason)) {
                                    checkThis.put("customVisitCancelReason", cancelReason);
                                }

                                String tmpReason = visit.getCustomInfoVisitCancelReason();
                                if (!TextUtils.isEmpty(tmpReason)) {
                                    checkThis.put("infoVisitCancelReason", tmpReason);
                                }

                                // A reading stored under readingCanceled in the payload is sent
                                // under the key readingCancel.
                                if (null != visitResultObject && !visitResultObject.isNull("readingCanceled")) {
                                    JSONObject readCheckoutObj = visitResultObject.getJSONObject("readingCanceled");
                                    visitPayload.put("readingCancel", readCheckoutObj);
                                }

                                //Put the customer JSON object in the payload
                                JSONObject customer = visit.getCustomer();
                                if (customer != null) {
                                    visitPayload.put("customer", customer);
                                }
                                checkThis.put("payload", visitPayload);
                                cancels.put(String.valueOf(visit.getRowId()), checkThis);
                            }
                        }
                    }

                }else {

                    // w, s and f each send one entry; soff sends an arrival and a check-in, and
                    // foff sends all three. Each put method returns without adding anything when
                    // its reading is missing, so a foff visit with no check-in reading still sends
                    // its arrival and check-out.
                    if (visitStatus.equalsIgnoreCase("w")) {
                        putArrival(arrivals, checkThis, visit);

                    } else if (visitStatus.equalsIgnoreCase("s")) {
                        putCheckIn(checkIns, checkThis, visit);

                    } else if (visitStatus.equalsIgnoreCase("f")) {
                        putCheckOut(checkOuts, checkThis, visit);

                    } else if (visitStatus.equalsIgnoreCase("soff")) {
                        // The copies are taken before any put method runs, because each method
                        // writes time, lat, lon and payload into the object it gets. If one object
                        // were shared, the last step would overwrite the earlier entries already
                        // placed in arrivals or checkIns.
                        JSONObject arrivalCopy = new JSONObject(checkThis.toString());
                        putArrival(arrivals, arrivalCopy, visit);
                        putCheckIn(checkIns, checkThis, visit);

                    } else if (visitStatus.equalsIgnoreCase("foff")) {
                        JSONObject arrivalCopy = new JSONObject(checkThis.toString());
                        JSONObject checkInCopy = new JSONObject(checkThis.toString());
                        putArrival(arrivals, arrivalCopy, visit);
                        putCheckIn(checkIns, checkInCopy, visit);
                        putCheckOut(checkOuts, checkThis, visit);
                    }
                }

                } catch (JSONException ex) {
                    // A visit whose stored data cannot be read is left out of this request.
                    String rowKey = String.valueOf(visit.getRowId());
                    // Removing the row key from all four maps drops the steps already added for
                    // this visit, so a foff visit that fails at check-out sends no arrival either.
                    arrivals.remove(rowKey);
                    checkIns.remove(rowKey);
                    checkOuts.remove(rowKey);
                    cancels.remove(rowKey);
                    Logger.logException(ex);
                }
            }

            // Both this empty string and the null above make sendCheckInOut call onError and skip
            // updateTimestamp, so the 20-second throttle does not start.
            if (arrivals.length() <= 0 && checkIns.length() <= 0 && checkOuts.length() <= 0 && cancels.length() <= 0) {
                return "";
            }

            data.put("arrivals", arrivals);
            data.put("checkIns", checkIns);
            data.put("checkOuts", checkOuts);
            data.put("cancels", cancels);

        } catch (JSONException ex) {
            Logger.logException(ex);
            Logger.logError(getClass().getName(), "Error to get Data to post checkins and checkouts");
        }

        // On a JSONException while filling data, the object as filled so far is returned.
        return data.toString();
    }

    private JSONArray buildImagesJson(Visit visit, String eventType) {

        // Without a device id no file names can be built, so no images are attached at all.
        final String deviceId = SyncConstants.getSetting("deviceId");
        if (TextUtils.isEmpty(deviceId)) {
            return null;
        }

        // Photos are looked up by the visit row id and the event type: "arrived", "checkin" or
        // "checkout", as passed by the put methods.
        List<VisitPhotoPath> images = attachmentStore.getByCompanyAndStatus(visit.getRowId(), eventType);
        if (images == null || images.isEmpty()) {
            return null;
        }

        JSONArray imgArray = new JSONArray();
        try {
            int count = 0;
            for (VisitPhotoPath item : images) {
                // Built from the same device id and company foreign id that
                // uploadPendingAttachment uses for the S3 key, so the posted fileName and the
                // uploaded object share one path.
                String path = item.buildPhotoPath(deviceId, Long.valueOf(visit.getCompanyForeignId()));
                JSONObject obj = new JSONObject();
                // order is the position in the list: three photos get 0, 1 and 2.
                obj.put("order", count);
                obj.put("fileName", path);
                obj.put("description", item.getMimeType());

                // get reading from attachment info
                String readingInfo = item.getRemoteUrl();
                if (!TextUtils.isEmpty(readingInfo)){
                    obj.put("reading", new JSONObject(readingInfo));
                }

                imgArray.put(count, obj);
                count += 1;
            }

        } catch (JSONException e) {
            Logger.logError(getClass().getSimpleName(), "Error to insert imagesAttached inner payload");
        }

        return imgArray;
    }

    /**
     * Starts at most one upload per call. It scans all attachments for the first one whose parent
     * visit has sync status "a", starts that upload and returns; AttachmentUploadListener calls
     * this method again when the transfer completes. The loop repeats only when the chosen
     * attachment has no file to send.
     */
    public final void uploadPendingAttachment() {
        do {
            PendingUpload pendingRecord = null;
            List<VisitPhotoPath> photos = attachmentStore.getAll();

            // GET RECORD
            if (photos != null && photos.size() > 0) {
                PlannedVisitStore visitStore = PlannedVisitStoreFactory.create(context);
                for (VisitPhotoPath photo : photos) {
                    if (null != photo) {
                        // getParentId is used as the visit row id; photos of visits at any other
                        // sync status are passed over.
                        Visit curVisit = visitStore.getById(photo.getParentId());
                        if (null != curVisit) {
                            if (curVisit.getSyncStatus().equalsIgnoreCase("a")) {
                                pendingRecord = new PendingUpload(curVisit, photo);
                                break;
                            }
                        }
                    }
                }
            }

            if (pendingRecord == null){
                break;
            }

            VisitPhotoPath visitAttach = pendingRecord.attachment;
            Visit parentVisit = pendingRecord.visit;

            if (null != parentVisit) {
                // The same key that buildImagesJson sends as fileName, so the posted payload and
                // the uploaded object refer to one path.
                String filePath = visitAttach.buildPhotoPath(SyncConstants.getSetting("deviceId"), Long.valueOf(parentVisit.getCompanyForeignId()));
                TransferUtility transferUtility = S3Clients.getTransferUtility(context);
                TransferObserver observer = null;

                //Check to see if the attached photo is already in the file system or it needs to be created
                if (TextUtils.isEmpty(visitAttach.getFilePath())) {
                    observer = transferUtility.upload("zworkforce", filePath,
                            S3Clients.createFileFromBase64(context, visitAttach.getThumbnailUrl()));
                } else {
                    File file = new File(visitAttach.getFilePath());
                    if (file.exists()) {
                        observer = transferUtility.upload("zworkforce", filePath, file);
                    }
                }

                // When the stored file is gone, no observer exists and no upload starts, so the
                // attachment is marked and the next one is picked.
                if (observer != null) {
                    // The method returns right after attaching the listener, and the next
                    // attachment is picked only when this transfer reports COMPLETED. A failed
                    // transfer is only logged, so the chain stops until this method is called
                    // again.
                    observer.setTransferListener(new AttachmentUploadListener(visitAttach.getRowId()));
                    return;
                }
                visitAttach.setName("a");
                attachmentStore.insert(visitAttach);

            } else {
                visitAttach.setName("a");
                attachmentStore.insert(visitAttach);
            }

        } while (true);
    }

    /**
     * Rewinds the visits left at sync status "q", whose post got no answer. A visit at "s" with an
     * arrival reading becomes "w". A visit at "f" becomes "w" if it has an arrival reading, else
     * "s". Both are set to sync status "e". A visit at "s" without an arrival reading stays as it
     * is. Every visit at "q" is written back, changed or not. "soff" and "foff" are not touched,
     * so they still send all their steps.
     */
    private static void markPendingVisits(PlannedVisitStore store) {
        List<Visit> list = store.getAll();
        if (null != list && list.size() > 0) {
            for (Visit visit : list) {
                boolean hasToSync = false;
                if (!visit.getSyncStatus().equalsIgnoreCase("q")) {
                    continue;
                }
                if (visit.getPStatus().equalsIgnoreCase("s")) {
                    if (null != visit.getReadingArrival()) {
                        visit.setPStatus("w");
                        hasToSync = true;
                    }
                } else if (visit.getPStatus().equalsIgnoreCase("f")) {
                    if (null != visit.getReadingArrival()) {
                        visit.setPStatus("w");
                    } else {
                        visit.setPStatus("s");
                    }
                    hasToSync = true;
                }

                if (hasToSync) {
                    visit.setSyncStatus("e");
                }

                store.insert(visit);
            }
        }
    }

    /**
     * Adds one arrival entry under the visit's row id, or nothing when the visit has no arrival
     * reading. time is getWaitTime, and lat and lon come from the arrival reading. The payload
     * gets debugInfo, the visit type id when it is 0 or more, the stored readingArrival, any
     * "arrived" photos and the customer object. A stored payload without "result" throws
     * JSONException back to buildCheckInOutJson.
     */
    private void putArrival(JSONObject arrivals, JSONObject checkThis, Visit visit) throws JSONException {
        if (null == visit) {
            return;
        }
        Reading2 readingArrival = visit.getReadingArrival();
        if (null == readingArrival) {
            return;
        }

        // Putting null removes the key in org.json, so arrival entries never carry
        // zfVisitResultId.
        checkThis.put("zfVisitResultId", null);
        checkThis.put("time", visit.getWaitTime());
        checkThis.put("lat", readingArrival.getLocation().getLatitude());
        checkThis.put("lon", readingArrival.getLocation().getLongitude());

        JSONObject visitResultObject = new JSONObject(visit.getPayload()).getJSONObject("result");
        JSONObject visitPayload = new JSONObject();
        JSONObject debugInfo = new JSONObject();
        debugInfo.put("foreignVisitId", visit.getRowId());
        debugInfo.put("threadId", threadId);
        debugInfo.put("connTime", connectTime);
        debugInfo.put("appVersionName", appVersionName);
        visitPayload.put("debugInfo", debugInfo);

        long visitTypeId = visit.getVisitTypeId();
        // The visit type id goes both into the payload and into the entry itself.
        if (visitTypeId >= 0) {
            visitPayload.put("zfVisitTypeId", visitTypeId);
            checkThis.put("zfVisitTypeId", visitTypeId);
        }
        String customVisitType = visit.getCustomVisitType();
        if (!TextUtils.isEmpty(customVisitType)) {
            checkThis.put("customVisitType", customVisitType);
        }
        //Check to see if we have the visit payload object coming from the back end when we fetch the plans
        if (null != visitResultObject && !visitResultObject.isNull("readingArrival")) {
            JSONObject readCheckinObj = visitResultObject.getJSONObject("readingArrival");
            visitPayload.put("readingArrival", readCheckinObj);
        }

        JSONArray images = buildImagesJson(visit, "arrived");
        if (null != images && images.length() > 0) {
            visitPayload.put("imagesAttached", images);
        }

        //Put the customer JSON object in the payload
        JSONObject customer = visit.getCustomer();
        if (customer != null) {
            visitPayload.put("customer", customer);
        }

        checkThis.put("payload", visitPayload);
        arrivals.put(String.valueOf(visit.getRowId()), checkThis);
    }

    /**
     * Has the same shape as putArrival, but uses the check-in reading, getCheckinTime, the stored
     * readingCheckin and the "checkin" photos. No entry is added without a check-in reading.
     */
    private void putCheckIn(JSONObject checkIns, JSONObject checkThis, Visit visit) throws JSONException {
        if (null == visit) {
            return;
        }
        Reading2 readingCheckin = visit.getReadingCheckin();
        if (null == readingCheckin) {
            return;
        }

        checkThis.put("zfVisitResultId", null);
        checkThis.put("time", visit.getCheckinTime());
        checkThis.put("lat", readingCheckin.getLocation().getLatitude());
        checkThis.put("lon", readingCheckin.getLocation().getLongitude());

        JSONObject visitResultObject = new JSONObject(visit.getPayload()).getJSONObject("result");
        JSONObject visitPayload = new JSONObject();
        JSONObject debugInfo = new JSONObject();
        debugInfo.put("foreignVisitId", visit.getRowId());
        debugInfo.put("threadId", threadId);
        debugInfo.put("connTime", connectTime);
        debugInfo.put("appVersionName", appVersionName);
        visitPayload.put("debugInfo", debugInfo);

        long visitTypeId = visit.getVisitTypeId();
        if (visitTypeId >= 0) {
            visitPayload.put("zfVisitTypeId", visitTypeId);
            checkThis.put("zfVisitTypeId", visitTypeId);
        }
        String customVisitType = visit.getCustomVisitType();
        if (!TextUtils.isEmpty(customVisitType)) {
            checkThis.put("customVisitType", customVisitType);
        }
        //Check to see if we have the visit payload object coming from the back end when we fetch the plans
        if (null != visitResultObject && !visitResultObject.isNull("readingCheckin")) {
            JSONObject readCheckinObj = visitResultObject.getJSONObject("readingCheckin");
            visitPayload.put("readingCheckin", readCheckinObj);
        }

        JSONArray images = buildImagesJson(visit, "checkin");
        if (null != images && images.length() > 0) {
            visitPayload.put("imagesAttached", images);
        }

        //Put the customer JSON object in the payload
        JSONObject customer = visit.getCustomer();
        if (customer != null) {
            visitPayload.put("customer", customer);
        }

        checkThis.put("payload", visitPayload);
        checkIns.put(String.valueOf(visit.getRowId()), checkThis);
    }

    /**
     * Builds the check-out entry from the check-out reading. Unlike the other steps, it sends the
     * visit result id when a result exists, and it sends time only when the checkout time is
     * today. It copies returnInfo, notes and readingCheckout from the stored result, and adds the
     * "checkout" photos, the visit's tags and the customer.
     */
    private void putCheckOut(JSONObject checkOuts, JSONObject checkThis, Visit visit) throws JSONException {
        if (null == visit) {
            return;
        }
        Reading2 readingCheckout = visit.getReadingCheckout();
        if (null == readingCheckout) {
            return;
        }

        VisitResult2 vr = visit.getVisitResult();
        if (vr != null) {
            checkThis.put("zfVisitResultId", vr.getVisitResultForeignId());
        }

        int checkoutTime = visit.getCheckoutTime();
        // A checkout time that is not today leaves time out of the entry entirely.
        if (CommonUtils.isToday(checkoutTime)) {
            checkThis.put("time", checkoutTime);
        }

        checkThis.put("lat", readingCheckout.getLocation().getLatitude());
        checkThis.put("lon", readingCheckout.getLocation().getLongitude());

        JSONObject visitResultObject = new JSONObject(visit.getPayload()).getJSONObject("result");
        JSONObject visitPayload = new JSONObject();

        JSONObject debugInfo = new JSONObject();
        debugInfo.put("foreignVisitId", visit.getRowId());
        debugInfo.put("threadId", threadId);
        debugInfo.put("connTime", connectTime);
        debugInfo.put("appVersionName", appVersionName);
        visitPayload.put("debugInfo", debugInfo);

        //Copy the result details stored in the visit payload
        if (null != visitResultObject) {

            //Put the returnInfo JSON object in the payload
            if (!visitResultObject.isNull("returnInfo")) {
                JSONObject readCheckoutObj = visitResultObject.getJSONObject("returnInfo");
                visitPayload.put("returnInfo", readCheckoutObj);
            }

            //Put the notes in the payload
            if (!visitResultObject.isNull("notes")) {
                visitPayload.put("notes", visitResultObject.getString("notes"));
            }

            //Put the readingCheckout JSON object in the payload
            if (!visitResultObject.isNull("readingCheckout")) {
                JSONObject readCheckoutObj = visitResultObject.getJSONObject("readingCheckout");
                visitPayload.put("readingCheckout", readCheckoutObj);
            }
        }

        JSONArray images = buildImagesJson(visit, "checkout");
        if (null != images && images.length() > 0) {
            visitPayload.put("imagesAttached", images);
        }

        // Tags are looked up by the visit row id; an empty or null list adds no tags key.
        List<Tag> tags = tagStore.getPlannedVisitTasks(visit.getRowId());
        if (tags != null && tags.size() > 0) {
            JSONArray arrTask = new JSONArray();

            for (Tag tag : tags) {
                arrTask.put(tag.getTag());
            }

            if (arrTask.length() > 0){
                visitPayload.put("tags", arrTask);
            }
        }

        //Put the customer JSON object in the payload
        JSONObject customer = visit.getCustomer();
        if (customer != null) {
            visitPayload.put("customer", customer);
        }

        checkThis.put("payload", visitPayload);
        checkOuts.put(String.valueOf(visit.getRowId()), checkThis);
    }

    /**
     * Throttled to one post every 20 seconds. With the last sync at 1000 s, calls are ignored up
     * to 1020 s. The factory makes an instance per call and the sync engine and the sync job call
     * this at once, so calls take one lock for the class: a check-in is built and posted once.
     */
    public final void sendCheckInOut() {
        synchronized (PlannedVisitSync.class) {
            // A lastSync of 0 or less means no post has been made yet, so the first call always
            // goes through.
            int lastSync = getIntSetting("plannedVisitsCheckinLastSyncTime");
            int currTime = CommonUtils.currentSeconds();

            if (lastSync > 0 && currTime <= lastSync + 20) {
                return;
            }

            try {
                ResponseHandler callback = new VisitsSyncCallback();
                String data = buildCheckInOutJson();
                // if there no data, ignore sync
                if (TextUtils.isEmpty(data)) {
                    callback.onError();
                    return;
                }

                // The timestamp is set only once there is data, right before sending. A post that
                // fails still blocks calls for the next 20 seconds; an empty build does not.
                updateTimestamp("plannedVisitsCheckinLastSyncTime");

                RequestSender http = HttpRequesterFactory.create(context, SyncConstants.getSetting("zfCheckInOutURL"));
                http.setHandler(callback);
                http.addParam("data", data);
                http.addParam("cmd", "POST");
                // With enabled false the request is sent on this thread, still inside the class
                // lock; with true it is sent asynchronously.
                if (!enabled) {
                    http.send();
                } else {
                    http.sendAsync();
                }

            } catch (Exception ex) {
                // Exceptions from building or sending are only logged; one thrown after
                // updateTimestamp leaves the throttle running.
                Logger.logError(getClass().getName(), "get() ERROR: " + ex.getMessage());
            }
        }
    }

    /**
     * Handles replies to both the planned-visit and the accomplished-visit requests. byDate
     * selects the accomplished mode, which saves visits with modified true and chains
     * fetchAccomplishedVisits for the previous day. day, when set, limits removal and change
     * detection to that day.
     */
    private final class VisitsFetchCallback extends ResponseHandler {
        private Handler  handler;
        private Long     visitId;
        /**
         * notifyResult gates the SyncDispatcher messages, the handler messages and commitAll.
         */
        private boolean  notifyResult = true;
        private boolean  byDate       = false;
        private Calendar day;

        /**
         * Single-plan fetch: day stays null, so no removal, change check or chaining follows the
         * reply.
         */
        public VisitsFetchCallback(Handler handler, Long visitId) {
            this.handler = handler;
            this.visitId = visitId;
        }

        /**
         * Accomplished fetch: byDate is true and visitId is null whatever is passed, and
         * notifyResult is true only for the request that ends the chain.
         */
        public VisitsFetchCallback(Handler handler, Long visitId, boolean notifyResult, boolean byDate, Calendar day) {
            this.handler = handler;
            this.visitId = null;
            this.notifyResult = notifyResult;
            this.byDate = true;
            this.day = day;
        }

        /**
         * Daily planned fetch: byDate false and notifyResult true, with day used for removal and
         * change detection.
         */
        public VisitsFetchCallback (Handler handler, Calendar day) {
            this.handler = handler;
            this.day = day;
        }

        @Override
        public final void onError() {
            super.onError();
            if (this.notifyResult) {
                SyncDispatcher.sendMessage(48);
                this.sendMessage(48, this.byDate);
            }

            // A failed day also continues the backward chain, so one error does not stop the walk
            // through earlier days.
            if (byDate && day != null){
                fetchAccomplishedVisits(day, handler, false);
            }
        }

        @Override
        public final void onSuccess() {
            super.onSuccess();

            // Without a context no store is made, so the reply is dropped and no chain follows.
            if (context == null) {
                return;
            }

            PlannedVisitStore plannedVisitStore = PlannedVisitStoreFactory.create(this.context);
            ContactStore contactStore = ContactStoreFactory.create(this.context);
            ItemStore itemStore = ItemStoreFactory.create(context);
            VisitStore visitStore = VisitStoreFactory.create(context);
            TaskStore taskStore = TaskStoreFactory.create(context);
            boolean checkSync = false;
            boolean parseFailed = false;

            // Passed to savePlannedVisit as endGuide. In accomplished mode, a visit without
            // finishTime whose startTime is from 0 up to below this value is not saved.
            int fiveDaysBeforeEnd = CommonUtils.getFiveDaysBeforeEnd(5);

            // Snapshot taken before saving, for notifyIfChanged to compare against. A single-plan
            // reply has no day: nothing to compare, so nothing is notified.
            List<Visit> oldVisits = day == null ? new ArrayList<Visit>() : plannedVisitStore.getForDay(day);

            JSONObject object = getDataObject();

            if (null != object) {
                // Filled with each saved planned id, as text, while the reply is parsed.
                List<String> keepVisits = new ArrayList<String>();
                JSONArray arr;

                try {
                    if (!object.isNull("visits")) {
                        Object obj = object.get("visits");
                        String kindDate = "visit";

                        // An array under "visits" holds no dated entries. Because keepVisits is
                        // still empty, every planned visit of the day still at "p" with a planned
                        // id is removed, and the method returns before notifyIfChanged.
                        if (obj instanceof JSONArray) {
                            removeVisits(plannedVisitStore, keepVisits);

                            if (this.notifyResult){
                                SyncDispatcher.sendMessage(47);
                                sendMessage(47, byDate);
                                plannedVisitStore.commitAll();
                            }

                            if (byDate && day != null) {
                                fetchAccomplishedVisits(day, handler, false);
                            }
                            return;
                        }

                        // Daily plans are read from "plan" and accomplished entries from "visit".
                        if (this.byDate == false) {
                            kindDate = "plan";
                        }

                        // The keys of this object are passed to savePlannedVisit as companyId and
                        // must parse as a long, or that save returns null.
                        JSONObject dates = (JSONObject) obj;
                        Iterator<String> it = dates.keys();
                        while (it.hasNext()) {
                            String intoDate = it.next();
                            // Values that are not arrays are skipped.
                            if (!(dates.get(intoDate) instanceof JSONArray)) {
                                continue;
                            }
                            arr = dates.getJSONArray(intoDate);
                            for (int i = 0; i < arr.length(); i++) {
                                JSONObject tmpDic = arr.getJSONObject(i);
                                if (!tmpDic.isNull(kindDate)) {
                                    JSONObject jsonVisit = tmpDic.getJSONObject(kindDate);
                                    // visitId and byDate go to savePlannedVisit as its visitId and
                                    // modified. A null return leaves that plan id out of
                                    // keepVisits, so a copy of the day still at "p" is removed
                                    // below; the continue also skips this entry's customer,
                                    // contacts and results.
                                    Long savedId = savePlannedVisit(plannedVisitStore, visitStore, taskStore, fiveDaysBeforeEnd,
                                            this.visitId, intoDate, this.byDate, tmpDic, jsonVisit);
                                    if (savedId == null){
                                        continue;
                                    }
                                    // savedId is the planned visit foreign id. It is stored as
                                    // text to match removeVisits, which compares String.valueOf of
                                    // each planned id of the day.
                                    keepVisits.add("" + savedId);
                                    checkSync = true;
                                }
                                // insert new customers if we have
                                if (!tmpDic.isNull("customer")) {
                                    JSONObject kehuoJson = tmpDic.getJSONObject("customer");
                                    // ignoreExisting true saves the customer even when it is
                                    // already stored, which refreshes its fields.
                                    parseCustomer(kehuoJson, true);
                                }
                                // insert contact if present
                                if (!tmpDic.isNull("contacts")) {
                                    JSONArray contactsJson = tmpDic.getJSONArray("contacts");
                                    for (int j = 0; j < contactsJson.length(); j++) {
                                        JSONObject objTmp = contactsJson.getJSONObject(j);
                                        Contact2 tmpContact = new Contact2();

                                        if (!objTmp.isNull("zfCustomerId")) {
                                            tmpContact.setCustomerForeignId(Long.valueOf(objTmp.getString("zfCustomerId")));
                                        }

                                        if (!objTmp.isNull("zfCustomerContactId")) {
                                            tmpContact.setContactForeignId(Long.valueOf(objTmp.getString("zfCustomerContactId")));
                                        }

                                        if (!objTmp.isNull("name")) {
                                            tmpContact.setName(objTmp.getString("name"));
                                        }

                                        if (!objTmp.isNull("jobTitle")) {
                                            tmpContact.setJobTitle(objTmp.getString("jobTitle"));
                                        }

                                        if (!objTmp.isNull("birthday")) {
                                            tmpContact.setBirthday(objTmp.getString("birthday"));
                                        }

                                        // Methods are saved only when add returns an id of 0 or
                                        // more and the entry has "methods"; each method keeps only
                                        // type and value.
                                        long newContactId = contactStore.add(tmpContact);
                                        if (newContactId >= 0 && !objTmp.isNull("methods")) {
                                            List<ContactMethod> newMethodsList = new ArrayList<ContactMethod>();
                                            JSONArray arrContactMethods = objTmp.getJSONArray("methods");
                                            for (int k = 0; k < arrContactMethods.length(); k++) {
                                                JSONObject resultObject = arrContactMethods.getJSONObject(k);

                                                ContactMethod methodObject = new ContactMethod();

                                                if (!resultObject.isNull("type")) {
                                                    methodObject.setType(resultObject.getString("type"));
                                                }

                                                if (!resultObject.isNull("value")) {
                                                    methodObject.setValue(resultObject.getString("value"));
                                                }

                                                newMethodsList.add(methodObject);
                                            }
                                            tmpContact.saveContactMethods(context, newMethodsList);
                                        }
                                    }
                                }

                                // insert results in database if we have
                                if (!tmpDic.isNull("results")) {
                                    JSONArray resultArray = tmpDic.getJSONArray("results");
                                    for (int k = 0; k < resultArray.length(); k++) {
                                        JSONObject resultObject = resultArray.getJSONObject(k);

                                        VisitResult2 vr = new VisitResult2();
                                        // Results from the reply are stored with status "a". A
                                        // visitTypesRestriction array is kept as JSON text only
                                        // when it is not empty.
                                        vr.setStatus("a");

                                        if (!resultObject.isNull("zfCustomerId")) {
                                            vr.setCustomerForeignId(Long.valueOf(resultObject.getString("zfCustomerId")));
                                        }

                                        if (!resultObject.isNull("zfVisitResultId")) {
                                            vr.setVisitResultForeignId(Long.valueOf(resultObject.getString("zfVisitResultId")));
                                        }

                                        if (!resultObject.isNull("accountId")) {
                                            vr.setAccountId(Long.valueOf(resultObject.getString("accountId")));
                                        }

                                        if (!resultObject.isNull("result")) {
                                            vr.setDesc(resultObject.getString("result"));
                                        }

                                        if (!resultObject.isNull("configPayload")) {
                                            JSONObject payloadObj = resultObject.getJSONObject("configPayload");
                                            if (!payloadObj.isNull("visitTypesRestriction")) {
                                                JSONArray payloadArray = payloadObj.getJSONArray("visitTypesRestriction");
                                                if (null != payloadArray && payloadArray.length() > 0) {
                                                    vr.setVisitTypeRestriction(payloadArray.toString());
                                                }

                                            }
                                        }

                                        itemStore.save(vr);
                                    }

                                }
                            }
                        }
                    }

                } catch (JSONException e) {
                    Logger.logError(this.getClass().getName(), "Error to load jsonObject from plannedVisits");
                    Logger.logException(e);
                    // parseFailed stops the removal and the 46 and 47 messages below, because 48
                    // was already sent here.
                    parseFailed = true;
                    if (this.notifyResult) {
                        SyncDispatcher.sendMessage(48);
                        sendMessage(48, byDate);
                    }
                }

                // This is skipped after a JSON error, so planned visits the parse had not reached
                // yet are kept.
                if (!parseFailed) {
                    removeVisits(plannedVisitStore, keepVisits);
                }
            }

            // notify whether any visit was saved
            if (checkSync) {
                if (this.notifyResult) {
                    if (!parseFailed) {
                        SyncDispatcher.sendMessage(46);
                        sendMessage(46, byDate);
                    }
                    plannedVisitStore.commitAll();
                }
            } else {
                if (this.notifyResult && !parseFailed) {
                    SyncDispatcher.sendMessage(47);
                    sendMessage(47, byDate);
                }
            }

            // Runs after every reply except the array case above. For single-plan fetches
            // oldVisits is empty, so nothing is posted.
            notifyIfChanged(plannedVisitStore, day, oldVisits);
            if (byDate && day != null) {
                fetchAccomplishedVisits(day, handler, false);
            }
        }

        /**
         * Posts PhaseHolder 7 when the planned visits of the day differ from the snapshot. Each
         * visit is reduced to one key string made of planned id, customer id, start, end, duration
         * and type id. Nothing is posted when the snapshot is empty. The event is posted when the
         * new list is null or empty, when the counts differ, or when a new key is not among the
         * old keys. Example: three old and three new visits whose keys all match post nothing;
         * changing one start time posts 7.
         */
        private void notifyIfChanged(PlannedVisitStore store, Calendar day, List<Visit> oldVisits) {
            boolean doNotify = true;
            List<String> visitKeys = new ArrayList<String>();
            for (Visit visit : oldVisits) {
                String tmpKey = "" + visit.getPlannedVisitForeignId() + visit.getCustomerForeignId() + visit.getStartTime(false) + visit.getEndTime(false) + visit.getDuration() + visit.getVisitTypeId();
                visitKeys.add(tmpKey);
            }

            if (visitKeys.size() <= 0) {
                return;
            }
            List<Visit> newVisits = store.getForDay(day);
            if (newVisits != null && newVisits.size() > 0) {
                if (newVisits.size() == visitKeys.size()) {
                    doNotify = false;
                    for (Visit visit : newVisits) {
                        String tmpKey = "" + visit.getPlannedVisitForeignId() + visit.getCustomerForeignId() + visit.getStartTime(false) + visit.getEndTime(false) + visit.getDuration() + visit.getVisitTypeId();
                        if (!visitKeys.contains(tmpKey)) {
                            doNotify = true;
                            break;
                        }
                    }
                }
            }
            if (doNotify){
                org.greenrobot.eventbus.EventBus.getDefault().post(new PhaseHolder(7));
            }
        }

        // removes planned visits of the day that the server did not return
        private void removeVisits(PlannedVisitStore store, List<String> keepVisits){
            // Only visits with a planned id of 0 or more and status "p" are removed. Started or
            // finished visits are never removed here, nor anything after a single-plan reply.
            if (null == store || null == day) {
                return;
            }

            List<Visit> visits = store.getForDay(day);
            for (Visit visit : visits) {
                if(null != visit){
                    if (visit.getPlannedVisitForeignId() >= 0) {
                        String plannedVisitId = String.valueOf(visit.getPlannedVisitForeignId());
                        if (visit.getPStatus().equalsIgnoreCase("p") && !keepVisits.contains(plannedVisitId)) {
                            store.removeByCompany(visit.getRowId(), false);
                        }
                    }
                }
            }
        }

        /**
         * Messages go only to a handler. With a visit id, the id is bundled under
         * zfPlannedVisitId, or under zfAccomplishedVisitId when byDate is true; without one, an
         * empty message with the same what is sent.
         */
        private void sendMessage(int type, boolean byDate) {
            if (handler == null) {
                return;
            }

            if (visitId != null) {
                Message msg = new Message();
                Bundle data = new Bundle();
                String key = "zfPlannedVisitId";
                if (byDate) {
                    key = "zfAccomplishedVisitId";
                }
                data.putLong(key, visitId);

                msg.setData(data);
                msg.what = type;
                handler.sendMessage(msg);
            } else if (handler != null) {
                handler.sendEmptyMessage(type);
            }
        }
    }

    public final void fetchAccomplishedVisits(Calendar date, Handler handler, boolean notifyResult) {
        // Moves the caller's Calendar back one day in place. The callback receives the same
        // object, so each chained call steps one more day back. Example: called with the 10th, it
        // requests the 9th, then the 8th, and so on.
        date.add(Calendar.DAY_OF_MONTH, - 1);

        try {
            JSONObject data = new JSONObject();
            data.put("day", date.get(Calendar.DAY_OF_MONTH));
            // Calendar.MONTH counts from 0, hence the +1.
            data.put("month", date.get(Calendar.MONTH) + 1);
            data.put("year", date.get(Calendar.YEAR));

            // don't sync more than 30 days
            boolean byDate = false;
            Calendar tmpDate = date;
            // Once the counter has reached 30, this call resets it and gives the callback a null
            // day and notifyResult true, so that reply is reported and the chain ends. Example: a
            // chain that starts at 0 sends 31 requests; because the reset is followed by the
            // increment below, the next chain starts at 1.
            if (fetchCount >= 30) {
                fetchCount = 0;
                byDate = true;
                tmpDate = null;
            }

            RequestSender http = HttpRequesterFactory.create(context, SyncConstants.getSetting("zfAccomplishedVisitsURL"));
            // The local byDate becomes the callback's notifyResult; the callback itself always
            // runs in accomplished mode.
            http.setHandler(new VisitsFetchCallback(handler, null, byDate, true, tmpDate));
            http.addParam("data", data.toString());
            http.addParam("cmd", "GET");
            if (!enabled) {
                // Both ways of sending allow 10000 ms.
                http.sendWithTimeout(10000);
            } else {
                http.sendAsyncWithTimeout(10000);
            }
        } catch (Exception ex) {
            Logger.logError(getClass().getName(), "get() ERROR: " + ex.getMessage());
        }

        // Incremented after the catch, so a call that failed to send still counts toward the
        // limit.
        fetchCount += 1;
    }

    /**
     * Requests the plans for the day, month and year of date. Unless calledFromServer is true, a
     * call within 60 seconds of the last one is ignored: with the last sync at 1000 s, calls up to
     * 1060 s return at once. The timestamp is stored before the request, so a failed request also
     * starts the 60 seconds.
     */
    private void fetchPlannedVisits(boolean calledFromServer, Calendar date, Handler handler) {

        if (!calledFromServer) {
            int lastSync = getIntSetting("plannedVisitsLastSyncTime");
            int currTime = CommonUtils.currentSeconds();

            if (lastSync > 0 && currTime <= lastSync + 60) {
                return;
            }
        }

        updateTimestamp("plannedVisitsLastSyncTime");

        try {
            // get data to insert on database
            RequestSender http = HttpRequesterFactory.create(context, SyncConstants.getSetting("zfPlannedVisitsURL"));
            http.setHandler(new VisitsFetchCallback(handler, date));

            JSONObject data = new JSONObject();
            data.put("day", date.get(Calendar.DAY_OF_MONTH));
            data.put("month", date.get(Calendar.MONTH) + 1);
            data.put("year", date.get(Calendar.YEAR));
            http.addParam("data", data.toString());

            http.addParam("cmd", "GET");
            if (!enabled) {
                http.sendWithTimeout(10000);
            } else {
                http.sendAsyncWithTimeout(10000);
            }
        } catch (Exception ex) {
            Logger.logError(getClass().getName(), "get() ERROR: " + ex.getMessage());
        }
    }

    /**
     * Requests one plan by its planned visit id, with no throttle. Its callback has no day, so the
     * reply is saved but no visits are removed and no change event is posted; handler messages
     * carry the id under zfPlannedVisitId.
     */
    public final void fetchPlannedVisit(final long planVisitId, Handler handler) {
        try {
            // get data to insert on database
            RequestSender http = HttpRequesterFactory.create(context, SyncConstants.getSetting("zfPlannedVisitsURL"));
            http.setHandler(new VisitsFetchCallback(handler, planVisitId));
            JSONObject data = new JSONObject();
            data.put("zfPlannedVisitId", planVisitId);
            http.addParam("data", data.toString());
            http.addParam("cmd", "GET");
            if (!enabled) {
                http.sendWithTimeout(10000);
            } else {
                http.sendAsyncWithTimeout(10000);
            }
        } catch (Exception ex) {
            Logger.logError(getClass().getName(), "get() ERROR: " + ex.getMessage());
        }
    }

    /**
     * Returns null for an empty object, a negative id, or when ignoreExisting is false and the
     * customer is already stored. With ignoreExisting true, a stored customer is saved again. An
     * exception returns null.
     */
    private CustomerInfo parseCustomer(JSONObject kehuoJson, boolean ignoreExisting) {

        if (null == kehuoJson || kehuoJson.length() <= 0) {
            return null;
        }

        CustomerStore kehuoStore = CustomerStoreFactory.create(context);
        ContactStore contactStore = ContactStoreFactory.create(context);
        CustomerInfo kehuo = null;
        try {

            // A missing zfCustomerId or a value that is not a number throws, and the method
            // returns null.
            Long kehuoId = Long.valueOf(kehuoJson.getString("zfCustomerId"));
            kehuo = null;
            if (null != kehuoId && kehuoId >= 0) {

                // check if is a new customer
                if (!ignoreExisting) {
                    CustomerInfo check = kehuoStore.getByForeignId(kehuoId);
                    //need to ignore if exist
                    if (check != null) {
                        return null;
                    }
                }

                kehuo = new CustomerInfo();
                if (!kehuoJson.isNull("lat")) {
                    kehuo.setLocationLatitude(kehuoJson.getString("lat"));
                }
                if (!kehuoJson.isNull("lon")) {
                    kehuo.setLocationLongitude(kehuoJson.getString("lon"));
                }
                if (!kehuoJson.isNull("address")) {
                    kehuo.setAddress(kehuoJson.getString("address"));
                }
                if (!kehuoJson.isNull("addrNumber")) {
                    kehuo.setAddressNumber(kehuoJson.getString("addrNumber"));
                }
                if (!kehuoJson.isNull("addrComp")) {
                    kehuo.setAddressComp(kehuoJson.getString("addrComp"));
                }
                if (!kehuoJson.isNull("addrState")) {
                    kehuo.setAddressState(kehuoJson.getString("addrState"));
                }
                if (!kehuoJson.isNull("addrArea")) {
                    kehuo.setAddressArea(kehuoJson.getString("addrArea"));
                }
                if (!kehuoJson.isNull("addrCountryCode")) {
                    kehuo.setAddressCountryCode(kehuoJson.getString("addrCountryCode"));
                }
                if (!kehuoJson.isNull("addrCountry")) {
                    kehuo.setAddressCountry(kehuoJson.getString("addrCountry"));
                }
                if (!kehuoJson.isNull("addrCity")) {
                    kehuo.setAddressCity(kehuoJson.getString("addrCity"));
                }
                if (!kehuoJson.isNull("name")) {
                    kehuo.setName(kehuoJson.getString("name"));
                }
                if (!kehuoJson.isNull("addrZipcode")) {
                    kehuo.setAddressZipCode(kehuoJson.getString("addrZipcode"));
                }
                // foreignId is trimmed and kept only when it is not empty after trimming, so a
                // value of spaces leaves foreignCode unset.
                if (!kehuoJson.isNull("foreignId")) {
                    String foreignId = kehuoJson.getString("foreignId");
                    if (!TextUtils.isEmpty(foreignId)) {
                        foreignId = foreignId.trim();
                    }

                    if (!TextUtils.isEmpty(foreignId)) {
                        kehuo.setForeignCode(foreignId);
                    }
                }

                // Only the nested stage and type strings are kept, in externalId and externalKey.
                if (!kehuoJson.isNull("zfCustomerStage")) {
                    JSONObject stageObj = kehuoJson.getJSONObject("zfCustomerStage");
                    if (null != stageObj) {
                        if (!stageObj.isNull("stage")) {
                            kehuo.setExternalId(stageObj.getString("stage"));
                        }
                    }
                }

                if (!kehuoJson.isNull("zfCustomerType")) {
                    JSONObject typeObj = kehuoJson.getJSONObject("zfCustomerType");
                    if (null != typeObj) {
                        if (!typeObj.isNull("type")) {
                            kehuo.setExternalKey(typeObj.getString("type"));
                        }
                    }
                }

                if (!kehuoJson.isNull("extraFields")) {
                    JSONArray extrasObject = kehuoJson.getJSONArray("extraFields");
                    kehuo.setExtraFields(extrasObject.toString());
                }

                // categories is kept only when it is an object; any other value is ignored.
                if (!kehuoJson.isNull("categories") && kehuoJson.get("categories") instanceof JSONObject == true) {
                    JSONObject catObject = kehuoJson.getJSONObject("categories");
                    if (null != catObject) {
                        kehuo.setCategories(catObject.toString());
                    }
                }

                if (!kehuoJson.isNull("accountId")) {
                    kehuo.setAccountId(Long.valueOf(kehuoJson.getString("accountId")));
                }

                if (!kehuoJson.isNull("weight")) {
                    kehuo.setWeight(Integer.valueOf(kehuoJson.getString("weight")));
                }

                // The customer is saved with checkContact false, and the id that save returns is
                // set back on the returned object.
                kehuo.setForeignId(kehuoId);
                contactStore.countByCustomer(kehuoId);
                contactStore.countAll(kehuoId);
                boolean checkContact = false;
                long newId = kehuoStore.save(kehuo, checkContact);
                kehuo.setId(newId);
            }
        } catch (Exception e) {
            Logger.logError(this.getClass().getName(), "addNewCustomerResponse() - Error to save new Customer.");
            kehuo = null;
        }

        return kehuo;
    }

    /**
     * Stores each quiz of the array as a Form tied to visitId, in array order. Nothing is stored
     * when the visit is missing, has an empty pStatus, or the array is null or empty. modified is
     * inverted into saveQuiz's syncFlag. A JSONException on one element stops the remaining ones,
     * and quizzes already inserted stay.
     */
    private void saveQuizzes(PlannedVisitStore store, JSONArray quizzes, long visitId, boolean modified) {

        Visit objVisit = store.getById(visitId);

        if (objVisit == null) {
            return;
        }

        if (TextUtils.isEmpty(objVisit.getPStatus())) {
            return;
        }

        if (quizzes == null || quizzes.length() <= 0) {
            return;
        }

        FormDao formDao = FormDaoFactory.create(context);

        try {
            int arrSize = quizzes.length();

            for (int i = 0; i < arrSize; i++) {
                JSONObject quiz = quizzes.getJSONObject(i);
                if (null != quiz) {
                    saveQuiz(formDao, quiz, visitId, i, modified == false);
                }
            }

        } catch (JSONException e) {
            Logger.logError(getClass().getSimpleName(), "Error to load quiz object!");
        }
    }

    /**
     * Maps one quiz onto Form fields as they stand: visitId, payload "n", sync state 0, dstOffset
     * 1 when syncFlag is set, endTime the array position, priority the current time in seconds,
     * customerName from "when", title, detail, extraPayload the raw questions text, serverId from
     * zfQuizId, and startTime 1 when required is true. Fields from the quiz are set only when
     * present. A JSONException drops this quiz only.
     */
    private void saveQuiz(FormDao formDao, JSONObject quiz, long visitId, int quizOrder, boolean syncFlag) {
        try {
            Form newForm = new Form();
            newForm.setVisitId(visitId);
            newForm.setPayload("n");
            newForm.setSyncState(0);
            newForm.setDstOffset( (syncFlag == true) ? 1 : 0);
            newForm.setEndTime(quizOrder);
            newForm.setPriority(CommonUtils.longMillisToSeconds(System.currentTimeMillis()));

            if (!quiz.isNull("when")) {
                newForm.setCustomerName(quiz.getString("when"));
            }
            if (!quiz.isNull("title")) {
                newForm.setTitle(quiz.getString("title"));
            }
            if (!quiz.isNull("description")) {
                newForm.setDetail(quiz.getString("description"));
            }

            // get questions
            if (!quiz.isNull("questions")) {
                newForm.setExtraPayload(quiz.getString("questions"));
            }
            // get quiz id
            if (!quiz.isNull("zfQuizId")) {
                newForm.setServerId(quiz.getLong("zfQuizId"));
            }

            // get where clausule
            if (!quiz.isNull("where")) {
                // When "where" is present, visitTypes, visitResults and cancelReasons are each
                // stored as JSON text, or as an empty array when missing; without "where", those
                // three fields are not set at all.
                JSONObject whereClausule = quiz.getJSONObject("where");
                JSONArray emptyArr = new JSONArray();

                if (!whereClausule.isNull("visitTypes")) {
                    newForm.setCategory(whereClausule.getJSONArray("visitTypes").toString());
                }else {
                    newForm.setCategory(emptyArr.toString());
                }

                if (!whereClausule.isNull("visitResults")) {
                    newForm.setSubtitle(whereClausule.getJSONArray("visitResults").toString());
                }else {
                    newForm.setSubtitle(emptyArr.toString());
                }

                if (!whereClausule.isNull("cancelReasons")) {
                    newForm.setNote(whereClausule.getJSONArray("cancelReasons").toString());
                }else {
                    newForm.setNote(emptyArr.toString());
                }
            }

            boolean isRequired = false;
            if (!quiz.isNull("required")){
                isRequired = quiz.getBoolean("required");
            }
            newForm.setStartTime((isRequired == true)? 1 : 0);

            // insert new quiz...
            formDao.insert(newForm);

        } catch (JSONException e) {
            Logger.logError(getClass().getSimpleName(), "Error to save form quiz!");
        }

    }

    /**
     * Listens to one S3 transfer. On COMPLETED it marks the attachment with setName("a"), saves it
     * and starts the next upload through uploadPendingAttachment.
     */
    final class AttachmentUploadListener implements TransferListener {
        private long attachmentId;

        public AttachmentUploadListener(Long attachmentId) {
            this.attachmentId = attachmentId;
        }

        /**
         * Progress is not tracked.
         */
        @Override
        public final void onProgressChanged(int id, long bytesTotal, long bytesCurrent) { }

        @Override
        public final void onStateChanged(int id, TransferState transferState) {
            // Every other state leaves the attachment as it is.
            if (transferState.equals(TransferState.COMPLETED)) {
                VisitPhotoPath objAttach = attachmentStore.getById(this.attachmentId);
                objAttach.setName("a");
                attachmentStore.insert(objAttach);
                uploadPendingAttachment();
            }
        }

        @Override
        public final void onError(int id, Exception e) {
            Logger.logError("JordanS3", "FAILED 2: " + e.getMessage());
        }
    }

    /**
     * Posts a plan built from the visit and the panel access: account, app user, customer, times,
     * dstOffset, timezone, duration and title. PlannedVisitSaveCallback saves the reply and
     * reports through a FlagHolder on the event bus.
     */
    public final void postPlannedVisit(boolean addNew, PanelAccess panelAccess, Visit visit) {
        try {
            JSONObject objData = new JSONObject();
            objData.put("accountId", panelAccess.getAccountId());
            objData.put("zfAppUserId", panelAccess.getAppUserId());
            objData.put("zfCustomerId", visit.getCustomerForeignId());
            objData.put("startTime", visit.getStartTime(false));
            objData.put("endTime", visit.getEndTime(false));
            objData.put("dstOffset", visit.getDstOffset());
            objData.put("timezoneId", visit.getTimezoneId());
            objData.put("duration", visit.getDuration());
            objData.put("title", visit.getVisitTitle());

            // Callers set addNew for an existing plan, which sends zfPlannedVisitId so the server
            // updates it; otherwise zfVisitTypeId is sent and the server creates a plan.
            if (addNew) {
                objData.put("zfPlannedVisitId", visit.getPlannedVisitForeignId());
            } else {
                objData.put("zfVisitTypeId", visit.getVisitTypeId());
            }

            // The visit's company foreign id goes to the callback, which passes it on as companyId
            // when it saves the returned plan.
            ResponseHandler callback = new PlannedVisitSaveCallback(this.context, visit.getCompanyForeignId());
            // get data to insert on database
            RequestSender http = HttpRequesterFactory.create(this.context, SyncConstants.getSetting("zfPlannedVisitsURL"));
            http.setHandler(callback);
            http.addParam("data", objData.toString());
            http.addParam("cmd", "POST");
            if (!enabled) {
                http.sendWithTimeout(10000);
            } else {
                http.sendAsyncWithTimeout(10000);
            }
        } catch (Exception ex) {
            Logger.logError(getClass().getName(), "get() ERROR: " + ex.getMessage());
        }
    }

    /**
     * Turns the reply to postPlannedVisit into a FlagHolder event: 1 when the returned plan is
     * saved, 2 for an empty reply or a failed save, and 3 to 7 for failures.
     */
    private final class PlannedVisitSaveCallback extends ResponseHandler {
        long visitId;

        PlannedVisitSaveCallback(Context context, long visitId) {
            // The context is set on the handler itself, and the store factories in onSuccess read
            // it from there.
            this.setContext(context);
            this.visitId = visitId;

        }

        @Override
        public final void onSuccess() {
            super.onSuccess();

            FlagHolder flagHolder = new FlagHolder();

            JSONObject responseObj = getDataObject();
            if (null == responseObj) {

                flagHolder.setFlag(2);
                org.greenrobot.eventbus.EventBus.getDefault().post(flagHolder);
                return;
            }

            PlannedVisitStore planStore = PlannedVisitStoreFactory.create(context);
            VisitStore visitStore = VisitStoreFactory.create(context);
            TaskStore taskStore = TaskStoreFactory.create(context);
            int daysBeforeGuide = CommonUtils.getFiveDaysBeforeEnd(5);

            // The reply body is used as the plan payload, with an empty visit bag and modified
            // false, so the user, the result and the finishPayload rules do not apply.
            Long planId = savePlannedVisit(planStore, visitStore, taskStore, daysBeforeGuide, null, visitId + "", false, new JSONObject(), responseObj);
            if (null != planId) {
                flagHolder.setFlag(1);
            } else {
                flagHolder.setFlag(2);
            }

            org.greenrobot.eventbus.EventBus.getDefault().post(flagHolder);
        }

        @Override
        public final void onFailure(int failureType) {
            FlagHolder flagHolder = new FlagHolder();
            // Failure types 0 to 4, 6 and 7 map to flag 3. Type 5 is split by HTTP status: 309 to
            // 312 give flags 4 to 7, and any other status gives 2. Example: type 5 with status 311
            // posts flag 6. Any other type gives 2. The event is posted before the base handler
            // runs.
            switch (failureType) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 6:
                case 7:
                    flagHolder.setFlag(3);
                    break;
                case 5:
                    switch (getStatusCode()) {
                        case 309:
                            flagHolder.setFlag(4);
                            break;
                        case 310:
                            flagHolder.setFlag(5);
                            break;
                        case 311:
                            flagHolder.setFlag(6);
                            break;
                        case 312:
                            flagHolder.setFlag(7);
                            break;
                        default:
                            flagHolder.setFlag(2);
                            break;
                    }
                    break;
                default:
                    flagHolder.setFlag(2);
                    break;
            }

            org.greenrobot.eventbus.EventBus.getDefault().post(flagHolder);

            super.onFailure(failureType);
        }
    }

    /**
     * Builds one Visit from a server entry, stores it with insertCommit, then adds its tags, tasks
     * and quizzes under the new row id. The entry starts at pStatus "p" and sync status "a";
     * readings, times and "status" can move it on. modified marks an accomplished entry: such an
     * entry needs finishPayload, and its startTime also sets pStatus "f" and checkinTime. Returns
     * the planned visit foreign id, or null when the entry is skipped or an exception occurs
     * before insertion.
     */
    public final Long savePlannedVisit(PlannedVisitStore store, VisitStore visitStore, TaskStore taskStore, int endGuide, Long visitId, String companyId, boolean modified, JSONObject visitBag, JSONObject payload) {
        Long returnedId = null;
        try {
            // Accomplished entries without finishPayload are not saved, and the null return keeps
            // them out of keepVisits.
            if (modified && payload.isNull("finishPayload")) {
                return returnedId;
            }

            Visit objVisit = new Visit();

            // companyId must parse as a long; otherwise the exception is caught below and null is
            // returned.
            objVisit.setCompanyForeignId(Long.valueOf(companyId));
            objVisit.setPStatus("p");
            objVisit.setSyncStatus("a");
            objVisit.setCheckinTime(0);
            objVisit.setCheckoutTime(0);

            if (!payload.isNull("zfAccomplishedVisitId")) {
                objVisit.setAccomplishedId(Long.valueOf(payload.getString("zfAccomplishedVisitId")));
            }

            if (!payload.isNull("zfPlannedVisitId")) {
                objVisit.setPlannedVisitForeignId(Long.valueOf(payload.getString("zfPlannedVisitId")));
            }

            Integer beginTime = null;
            if (!payload.isNull("startTime")) {
                beginTime = Integer.valueOf(payload.getString("startTime"));
                objVisit.setStartTime(beginTime);

                if (modified) {
                    objVisit.setPStatus("f");
                    objVisit.setCheckinTime(beginTime);
                }
            }

            if (!payload.isNull("endTime")) {
                objVisit.setEndTime(Integer.valueOf(payload.getString("endTime")));
            }

            // dstOffset is kept apart from beginTime, which the skip test below uses.
            if (!payload.isNull("dstOffset")) {
                Integer dstOffset = Integer.valueOf(payload.getString("dstOffset"));
                objVisit.setDstOffset(dstOffset);
            }

            // The user object from the visit bag is stripped of the listed keys before it is
            // stored as text.
            if (!visitBag.isNull("user")) {
                JSONObject user = visitBag.getJSONObject("user");
                user.remove("gender");
                user.remove("addrComp");
                user.remove("birth");
                user.remove("addrState");
                user.remove("cTime");
                user.remove("status");
                user.remove("cTime");
                user.remove("addrArea");
                user.remove("languageCode");
                user.remove("addrCountry");
                user.remove("addrCity");
                user.remove("addrNumber");
                user.remove("phoneArea");
                user.remove("addrZipcode");
                user.remove("plannedIdsjdks");
                objVisit.setUserPayload(user.toString());
            }

            // finishTime sets both endTime and checkoutTime. Without it, an accomplished entry
            // with no positive visitId is skipped when its startTime is from 0 up to below
            // endGuide. Example: with endGuide 5000, a startTime of 4000 is skipped and 6000 is
            // saved.
            if (!payload.isNull("finishTime")) {
                Integer finishTime = Integer.valueOf(payload.getString("finishTime"));
                objVisit.setEndTime(finishTime);
                objVisit.setCheckoutTime(finishTime);

            } else if (modified && (visitId == null || visitId <= 0)) {
                if (beginTime != null && beginTime >= 0 && beginTime < endGuide) {
                    return returnedId;
                }
            }

            if (!payload.isNull("customVisitResult")) {
                objVisit.setCustomVisitResult(payload.getString("customVisitResult"));
            }

            if (!payload.isNull("customVisitDescription")) {
                objVisit.setCustomVisitDesc(payload.getString("customVisitDescription"));
            }

            boolean hasStart = false;
            if (!payload.isNull("startPayload")) {
                JSONObject startPayload = payload.getJSONObject("startPayload");
                if (!startPayload.isNull("result")) {
                    JSONObject jsonObject = startPayload.getJSONObject("result");
                    if (!jsonObject.isNull("readingCheckin")) {
                        JSONObject readingCheckin = jsonObject.getJSONObject("readingCheckin");
                        Reading2 reading = new Reading2();
                        reading.setReadings(readingCheckin);
                        objVisit.setReadingCheckin(reading);
                        hasStart = true;
                    }
                }
            }

            boolean hasFinish = false;
            if (!payload.isNull("finishPayload")) {
                JSONObject finishPayload = payload.getJSONObject("finishPayload");
                if (!finishPayload.isNull("result")) {
                    JSONObject jsonObject = finishPayload.getJSONObject("result");
                    if (!jsonObject.isNull("readingCheckin")) {
                        // The check-out reading is read from finishPayload's result under
                        // readingCheckin, the same key as the start reading.
                        JSONObject readingCheckout = jsonObject.getJSONObject("readingCheckin");
                        Reading2 reading = new Reading2();
                        reading.setReadings(readingCheckout);
                        objVisit.setReadingCheckout(reading);
                        hasFinish = true;
                    }
                }
            }

            // Readings in both payloads give "f", and a start reading alone gives "s"; a finish
            // reading alone leaves the status as it was.
            if (hasStart && hasFinish) {
                objVisit.setPStatus("f");
            } else if (hasStart) {
                objVisit.setPStatus("s");
            }

            if (!payload.isNull("duration")) {
                objVisit.setDuration(Integer.valueOf(payload.getString("duration")));
            }

            if (!payload.isNull("zfCustomerId")) {
                objVisit.setCustomerForeignId(Long.valueOf(payload.getString("zfCustomerId")));
            }

            JSONArray arr = null;
            JSONArray arrTask = null;
            // tags and tasks are removed from the nested payload, and quizzes from the top level,
            // before the payload is stored, so the saved text holds none of them.
            if (!payload.isNull("payload")) {
                JSONObject nestedPayload = payload.getJSONObject("payload");
                if (!nestedPayload.isNull("tags")) {
                    arr = nestedPayload.getJSONArray("tags");
                    nestedPayload.remove("tags");
                }

                if (!nestedPayload.isNull("tasks")) {
                    arrTask = nestedPayload.getJSONArray("tasks");
                    nestedPayload.remove("tasks");
                }
            }

            // save quizzes if found on payload
            JSONArray quizArray = null;
            if (!payload.isNull("ZfVisitQuizzes")) {
                quizArray = payload.getJSONArray("ZfVisitQuizzes");
                payload.remove("ZfVisitQuizzes");
            }

            if (!payload.isNull("zfVisitTypeId")) {
                objVisit.setVisitTypeId(Long.valueOf(payload.getString("zfVisitTypeId")));
            }

            if (!payload.isNull("title")) {
                objVisit.setVisitTitle(payload.getString("title"));
            }

            // Applied after the readings, so any server status other than "a" overrides s or f.
            if (!payload.isNull("status")) {
                String tmpStatus = payload.getString("status");
                if (!tmpStatus.equalsIgnoreCase("a")) {
                    objVisit.setPStatus(tmpStatus);
                }
            }

            if (!visitBag.isNull("result")) {
                JSONObject resultJson = visitBag.getJSONObject("result");
                VisitResult2 visitResult = new VisitResult2();
                if (!resultJson.isNull("zfVisitResultId")) {
                    visitResult.setVisitResultForeignId(Long.valueOf(resultJson.getString("zfVisitResultId")));
                }
                if (!resultJson.isNull("zfCustomerId")) {
                    visitResult.setCustomerForeignId(Long.valueOf(resultJson.getString("zfCustomerId")));
                }
                if (!resultJson.isNull("result")) {
                    visitResult.setDesc(resultJson.getString("result"));
                }

                if (!resultJson.isNull("status")) {
                    visitResult.setStatus(resultJson.getString("status"));
                }

                if (!resultJson.isNull("accountId")) {
                    visitResult.setAccountId(Long.valueOf(resultJson.getString("accountId")));
                }

                objVisit.setVisitResult(visitResult);
            }

            // The put methods later read the "result" object of this stored payload when they
            // build check-in requests.
            objVisit.setPayload(payload.toString());

            // Tags, tasks and quizzes are linked to the row id returned here; saveQuizzes gets
            // modified false, so those forms get dstOffset 1. An exception after this point still
            // returns the planned id, because returnedId is set next.
            long visitRowId = store.insertCommit(objVisit, false);

            returnedId = objVisit.getPlannedVisitForeignId();

            // add tags
            if (arr != null && arr.length() > 0) {
                Tag newRecord = null;
                int count = arr.length();
                String lastTitle = null;
                String temp = null;
                for (int i = 0; i < count; i++) {
                    newRecord = new Tag();
                    newRecord.setCompanyId(Long.valueOf(companyId));
                    newRecord.setVisitId(visitRowId);

                    // Tag texts are trimmed, and empty ones are skipped. Example: [" red ", ""]
                    // stores one tag, "red".
                    temp = arr.getString(i);
                    if (!TextUtils.isEmpty(temp)) {
                        lastTitle = temp.trim();
                        if (!TextUtils.isEmpty(lastTitle)) {
                            newRecord.setTag(lastTitle);
                            visitStore.insertVisitTask(newRecord);
                        }
                    }
                }
            }

            // add tasks
            if (arrTask != null && arrTask.length() > 0) {
                List<Task2> lstTasks = new ArrayList<Task2>();
                JSONObject objTaskTemp = null;
                Task2 newTask = null;
                String tempTask = null;
                int count = arrTask.length();
                // A task is kept only when both task and answerType are non-empty. Every kept task
                // starts with status "n" and sync status "a", and all are saved together.
                for (int i = 0; i < count; i++) {
                    objTaskTemp = arrTask.getJSONObject(i);
                    if (objTaskTemp == null) {
                        continue;
                    }

                    newTask = new Task2();
                    newTask.setVisitId(visitRowId);
                    newTask.setStatus("n");
                    newTask.setSyncStatus("a");
                    newTask.setTaskTime(objTaskTemp.optInt("taskTime"));
                    tempTask = objTaskTemp.optString("task");

                    if (!TextUtils.isEmpty(tempTask)) {
                        newTask.setTask(tempTask);

                        tempTask = objTaskTemp.optString("answerType");
                        if (!TextUtils.isEmpty(tempTask)) {
                            newTask.setAnswerType(tempTask);
                            newTask.setNotifyTime(objTaskTemp.optInt("notifyTime"));
                            newTask.setToleranceTime(objTaskTemp.optInt("toleranceTime"));
                            newTask.setSecondsAfterStartTime(objTaskTemp.optInt("secondsAfterStartTime"));
                            lstTasks.add(newTask);
                        }
                    }
                }

                if (lstTasks.size() > 0) {
                    taskStore.saveTasks(lstTasks);
                }
            }

            // save quizzes if have
            saveQuizzes(store, quizArray, visitRowId, false);

        } catch (Exception e) {
            Logger.logError(this.getClass().getName(), "Error to save PlannedVisit!");
        }

        return returnedId;
    }

    /**
     * Pairs the chosen attachment with its parent visit, so uploadPendingAttachment can build the
     * S3 key from the visit's company foreign id.
     */
    public final class PendingUpload {
        public PendingUpload (Visit objVisit, VisitPhotoPath objAttach) {
            this.visit = objVisit;
            this.attachment = objAttach;
        }
        public Visit            visit;
        public VisitPhotoPath   attachment;
    }
}
