/*
 * Pulls the company list from the endpoint stored under zfCompaniesURL and mirrors it into the
 * local stores. sync calls fetchCompanies, which throttles by the saved last sync time, stamps a
 * new time and sends a GET through sendRequest with companiesListener and errorListener as
 * callbacks. The listener parses the body with the shared Gson, removes local companies missing
 * from the reply through deleteCompany, then writes each remote company with its app user access,
 * visit results, visit types and cancel reasons. It starts an AvatarDownloader thread when a
 * logotype is present, and reports the outcome through SyncDispatcher messages, plus a ModeHolder
 * event on full success.
 */
package com.brarinix.zoemob.api.sync;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.brarinix.zoemob.api.account2.AccountStore;
import com.brarinix.zoemob.api.account2.AccountStoreFactory;
import com.brarinix.zoemob.api.db.PanelAccess;
import com.brarinix.zoemob.api.db.Visit;
import com.brarinix.zoemob.api.db.VisitCancelReason2;
import com.brarinix.zoemob.api.db.VisitResult2;
import com.brarinix.zoemob.api.db.VisitTypeEntity;
import com.brarinix.zoemob.api.db.Company2;
import com.brarinix.zoemob.api.db.CustomerInfo;
import com.brarinix.zoemob.api.appusers.AppUserStore;
import com.brarinix.zoemob.api.appusers.AppUserStoreFactory;
import com.brarinix.zoemob.api.formdao.FormDao;
import com.brarinix.zoemob.api.formdao.FormDaoFactory;
import com.brarinix.zoemob.api.company2.CompanyStore;
import com.brarinix.zoemob.api.company2.CompanyStoreFactory;
import com.brarinix.zoemob.api.contact.ContactStore;
import com.brarinix.zoemob.api.contact.ContactStoreFactory;
import com.brarinix.zoemob.api.items.ItemStore;
import com.brarinix.zoemob.api.items.ItemStoreFactory;
import com.brarinix.zoemob.api.customer.CustomerStore;
import com.brarinix.zoemob.api.customer.CustomerStoreFactory;
import com.brarinix.zoemob.api.engine.ModeHolder;
import com.brarinix.zoemob.api.engine.SyncDispatcher;
import com.brarinix.zoemob.api.records.RecordStore;
import com.brarinix.zoemob.api.records.RecordStoreFactory;
import com.brarinix.zoemob.api.plannedvisit.PlannedVisitStore;
import com.brarinix.zoemob.api.plannedvisit.PlannedVisitStoreFactory;
import com.brarinix.zoemob.api.settings.SettingsFactory;
import com.brarinix.zoemob.api.settings.SettingsStore;
import com.brarinix.zoemob.api.util.CommonUtils;
import com.brarinix.zoemob.api.util.Logger;
import com.brarinix.zoemob.api.sync.responseObjects.Users.User;
import com.brarinix.zoemob.api.sync.responseObjects.appUsers.AppUser;
import com.brarinix.zoemob.api.sync.responseObjects.appUsers.Config;
import com.brarinix.zoemob.api.sync.responseObjects.companies.Companies;
import com.brarinix.zoemob.api.sync.responseObjects.companies.CompaniesResponse;
import com.brarinix.zoemob.api.sync.responseObjects.companies.Company;
import com.brarinix.zoemob.api.sync.responseObjects.companies.CompanyConfig;
import com.brarinix.zoemob.api.sync.responseObjects.visitCancelReasons.VisitCancelReason;
import com.brarinix.zoemob.api.sync.responseObjects.visitResults.ConfigPayload;
import com.brarinix.zoemob.api.sync.responseObjects.visitResults.VisitResult;
import com.brarinix.zoemob.api.sync.responseObjects.visitTypes.VisitType;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * context, prefs, sendRequest and the last-sync-time helpers used below are inherited from
 * SyncBase.
 */
public final class CompanySyncManager extends SyncBase {

    /**
     * One Gson instance parses the reply and also serializes nested reply objects into the
     * payload, config, schedule-related and JSON-list fields stored locally.
     */
    private Gson gson;

    public CompanySyncManager(Context context) {
        super(context);
        gson = new GsonBuilder().create();

        // Gives the inherited lastSyncTimeKey a value of its own for companies.
        lastSyncTimeKey = "companiesLastSyncTime";
    }

    /**
     * Public entry point; force set to true skips the throttle in fetchCompanies but still
     * restamps the last sync time.
     */
    public final void sync(boolean force) {
        fetchCompanies(force);
    }

    private void fetchCompanies(boolean force) {
        if (!force) {
            int lastSyncTime = getLastSyncTime();
            int now = CommonUtils.currentSeconds();
            // Skips the sync while the last one is less than 20 units old
            if (lastSyncTime > 0) {
                // Example: a stored time of 1000 becomes 1020, so a call at now 1015 or 1020
                // returns and one at 1021 goes on; a stored value of 0 or less never throttles.
                lastSyncTime += 20;
                if (now <= lastSyncTime)
                    return;
            }
        }

        // Updates the last sync time
        saveLastSyncTime();

        // The time is stamped before the endpoint is checked, so an empty zfCompaniesURL still
        // counts as a sync and holds off the next unforced call, and that return sends neither a
        // finish nor a failure message.
        String urlBase = prefs.getValue("zfCompaniesURL");

        // Make sure we have the endpoint before we try to access the network
        if (TextUtils.isEmpty(urlBase))
            return;

        // Only cmd=GET is sent; the reply arrives in companiesListener, or in errorListener on a
        // transport error.
        Map<String, String> params = new HashMap<>();
        params.put("cmd", "GET");

        sendRequest(urlBase, params, companiesListener, errorListener);
    }

    /**
     * Field initializers run before the constructor body, so this listener already exists when
     * fetchCompanies hands it to sendRequest.
     */
    private Response.Listener<String> companiesListener = new Response.Listener<String>() {
        @Override
        public final void onResponse(String response) {
            // An empty body ends the handler without sending any finish or failure message; an
            // unreadable body, a status other than 200 or null data send the failure message.
            if (!TextUtils.isEmpty(response)) {

                // Inside the anonymous listener, getClass().getName() yields the anonymous class
                // name rather than CompanySyncManager, so log tags from here differ from the outer
                // class.
                if (Logger.enabled)
                    Logger.log(getClass().getName(), response);

                CompaniesResponse companiesResponse;
                try {
                    // A malformed body yields null here instead of an exception, which sends it
                    // down the failure branch below.
                    companiesResponse = gson.fromJson(response, CompaniesResponse.class);
                } catch (JsonParseException e) {
                    companiesResponse = null;
                }

                if (companiesResponse != null && companiesResponse.getStatus() != null
                        && companiesResponse.getStatus().getCode() == 200) {

                    Companies companiesData = companiesResponse.getData();
                    if (companiesData != null) {
                        // Checks for deleted companies
                        CompanyStore companyStore = CompanyStoreFactory.create(context);
                        // The stores are created once per reply and reused for every company in
                        // the loop and for the deletion check.
                        AppUserStore appUserDao = AppUserStoreFactory.create(context);
                        ItemStore itemStore = ItemStoreFactory.create(context);
                        AccountStore accountStore = AccountStoreFactory.create(context);
                        RecordStore recordStore = RecordStoreFactory.create(context);


                        List<Company> remoteCompanies = companiesData.getCompanies();
                        List<Company2> localCompanies = companyStore.getAll();
                        // Remote ids are kept as strings, and local foreign ids are compared after
                        // String.valueOf. Example: local id 42 matches remote "42" but not "042".
                        // A remote company with an empty id joins no list, so it keeps no local
                        // company alive.
                        List<String> remoteCompanyIds = new ArrayList<>();


                        // prepares the list of remote companyIds
                        for (Company rc : remoteCompanies) {
                            if (!TextUtils.isEmpty(rc.getZfCompanyId()))
                                remoteCompanyIds.add(rc.getZfCompanyId());
                        }

                        // Deletes local companies that aren't within the remote companies list
                        for (Company2 lc : localCompanies) {
                            // Deletion runs before the write loop, so a local company that is
                            // still in the reply is written again afterwards and not removed.
                            if (lc != null && !remoteCompanyIds.contains(String.valueOf(lc.getCompanyForeignId()))) {
                                deleteCompany(lc);
                            }
                        }

                        // An empty id list means every local company was just removed. The method
                        // then calls count on the settings store, sends the finish message and
                        // returns without posting the ModeHolder event.
                        if (remoteCompanyIds.size() <= 0) {
                            SettingsFactory.create(context).count();
                            SyncDispatcher.sendMessage(53);
                            return;
                        }
                        // Each remote company becomes a new Company2, and fields that are empty in
                        // the reply are simply not set on it.
                        for (Company remoteCompany : remoteCompanies) {
                            Company2 c = new Company2();

                            if (!TextUtils.isEmpty(remoteCompany.getAccountId())) {
                                // Long.valueOf throws NumberFormatException on a non-numeric id;
                                // nothing in this handler catches it, so such a reply ends without
                                // a finish or failure message, here and at every other id
                                // conversion below.
                                Long accountId = Long.valueOf(remoteCompany.getAccountId());

                                // These three stores are called with the account id before the
                                // company's visit results, types and cancel reasons are saved into
                                // them further down.
                                accountStore.countByAccount(accountId);
                                itemStore.countByAccount(accountId);
                                recordStore.countByAccount(accountId);

                                c.setAccountId(accountId);
                            }

                            if (!TextUtils.isEmpty(remoteCompany.getStatus())) {
                                c.setStatus(remoteCompany.getStatus());
                            }

                            if (!TextUtils.isEmpty(remoteCompany.getZfCompanyId())) {
                                c.setCompanyForeignId(Long.valueOf(remoteCompany.getZfCompanyId()));
                            }

                            if (!TextUtils.isEmpty(remoteCompany.getLanguageCode())) {
                                c.setLanguageCode(remoteCompany.getLanguageCode());
                            }

                            if (!TextUtils.isEmpty(remoteCompany.getCompanyName())) {
                                c.setName(remoteCompany.getCompanyName());
                            }

                            if (!TextUtils.isEmpty(remoteCompany.getTradingName())) {
                                c.setTradingName(remoteCompany.getTradingName());
                            }

                            if (!TextUtils.isEmpty(remoteCompany.getNote())) {
                                c.setNote(remoteCompany.getNote());
                            }

                            CompanyConfig config = remoteCompany.getCompanyConfig();
                            if (config != null) {
                                // The default visit duration is copied into the config object
                                // before the whole company is serialized into the payload, so the
                                // stored payload carries it inside the config too.
                                if (!TextUtils.isEmpty(remoteCompany.getDefaultVisitDuration()) && config != null) {
                                    config.setDefaultVisitDuration(remoteCompany.getDefaultVisitDuration());
                                }

                                String logotype = config.getLogotype();
                                if (!TextUtils.isEmpty(logotype)) {
                                    // Example: foreign id 42 downloads into 42/Avatar/ under the
                                    // files directory with the name company_avatar_42, the same
                                    // folder deleteCompany removes.
                                    final String fileName = "company_avatar_" + c.getCompanyForeignId();
                                    final File targetDirectory = new File(context.getFilesDir(), c.getCompanyForeignId() + "/Avatar/");
                                    // The download runs on its own thread, so neither this loop
                                    // nor the finish message waits for it; the thread later looks
                                    // the company up by this foreign id and saves the returned
                                    // path as its avatar.
                                    new Thread(new AvatarDownloader(CompanySyncManager.this, logotype, targetDirectory, fileName, companyStore, c.getCompanyForeignId())).start();
                                }
                            }

                            // The payload is the full remote company as JSON, including its app
                            // user and nested lists.
                            c.setPayload(gson.toJson(remoteCompany));

                            AppUser appUser = remoteCompany.getAppUser();

                            // An app user status of i, in any letter case, skips the rest of this
                            // iteration: the company is not added to the store, and its access
                            // record, visit results, types and cancel reasons are not saved.
                            if (!TextUtils.isEmpty(appUser.getStatus()) && appUser.getStatus().equalsIgnoreCase("i")) {
                                continue;
                            }

                            // activeDeviceId goes into the customer id of the access record, and
                            // the app user id is set both here and on the company.
                            PanelAccess panelAccess = new PanelAccess();
                            if (!TextUtils.isEmpty(appUser.getAccountId())) {
                                panelAccess.setAccountId(Long.valueOf(appUser.getAccountId()));
                            }

                            if (!TextUtils.isEmpty(appUser.getActiveDeviceId())) {
                                panelAccess.setCustomerId(Long.valueOf(appUser.getActiveDeviceId()));
                            }

                            if (!TextUtils.isEmpty(appUser.getZfAppUserId())) {
                                Long userId = Long.valueOf(appUser.getZfAppUserId());
                                panelAccess.setAppUserId(userId);
                                c.setAppUserId(userId);
                            }

                            if (!TextUtils.isEmpty(appUser.getName())) {
                                panelAccess.setName(appUser.getName());
                            }

                            if (!TextUtils.isEmpty(appUser.getJobTitle())) {
                                panelAccess.setJobTitle(appUser.getJobTitle());
                            }

                            if (!TextUtils.isEmpty(appUser.getPhoneNumber())) {
                                panelAccess.setPhoneNumber(appUser.getPhoneNumber());
                            }

                            if (!TextUtils.isEmpty(appUser.getStatus())) {
                                panelAccess.setStatus(appUser.getStatus());
                            }

                            // The company is stored only after its app user passed the status
                            // check, and before the access record is finished and saved.
                            companyStore.add(c);

                            // Only days with a non-empty value become keys. Example: only Monday
                            // set as 08-12 gives {"vigencyMon":"08-12"}, and no days set gives {}.
                            JSONObject object = new JSONObject();
                            try {
                                if (!TextUtils.isEmpty(appUser.getVigencyMon())) {
                                    object.put("vigencyMon", appUser.getVigencyMon());
                                }


                                if (!TextUtils.isEmpty(appUser.getVigencyTue())) {
                                    object.put("vigencyTue", appUser.getVigencyTue());
                                }

                                if (!TextUtils.isEmpty(appUser.getVigencyWed())) {
                                    object.put("vigencyWed", appUser.getVigencyWed());
                                }

                                if (!TextUtils.isEmpty(appUser.getVigencyThu())) {
                                    object.put("vigencyThu", appUser.getVigencyThu());
                                }

                                if (!TextUtils.isEmpty(appUser.getVigencyFri())) {
                                    object.put("vigencyFri", appUser.getVigencyFri());
                                }

                                if (!TextUtils.isEmpty(appUser.getVigencySat())) {
                                    object.put("vigencySat", appUser.getVigencySat());
                                }

                                if (!TextUtils.isEmpty(appUser.getVigencySun())) {
                                    object.put("vigencySun", appUser.getVigencySun());
                                }
                            } catch (JSONException ex) {
                                Logger.logError(getClass().getName(), "Error to load scheduleWork json - appuser");
                            }

                            // If a put fails, the keys added before it are still saved as the
                            // schedule.
                            panelAccess.setSchedule(object.toString());

                            Config config1 = appUser.getConfig();
                            if (config1 != null) {
                                panelAccess.setConfig(gson.toJson(config1));
                            }

                            List<User> representedUser = appUser.getRepresentedUsers();
                            if (representedUser != null && representedUser.size() > 0) {
                                // The represented users list, when it has entries, is stored as a
                                // JSON array string in the avatar URL field.
                                panelAccess.setAvatarUrl(gson.toJson(representedUser));
                            }

                            // Saved once, after schedule, config and represented users are set on
                            // the record.
                            appUserDao.save(panelAccess);

                            List<VisitResult> visitResults = remoteCompany.getVisitResults();
                            if (visitResults != null) {
                                for (VisitResult visitResult : visitResults) {
                                    if (visitResult != null) {
                                        // Every visit result, visit type and cancel reason saved
                                        // here is marked status a whatever the reply holds, and
                                        // null list entries are skipped.
                                        VisitResult2 result2 = new VisitResult2();
                                        result2.setStatus("a");

                                        if (!TextUtils.isEmpty(visitResult.getZfCustomerId())) {
                                            result2.setCustomerForeignId(Long.valueOf(visitResult.getZfCustomerId()));
                                        }

                                        if (!TextUtils.isEmpty(visitResult.getZfVisitResultId())) {
                                            result2.setVisitResultForeignId(Long.valueOf(visitResult.getZfVisitResultId()));
                                        }

                                        if (!TextUtils.isEmpty(visitResult.getAccountId())) {
                                            result2.setAccountId(Long.valueOf(visitResult.getAccountId()));
                                        }

                                        if (!TextUtils.isEmpty(visitResult.getResult())) {
                                            result2.setDesc(visitResult.getResult());
                                        }

                                        if (!TextUtils.isEmpty(visitResult.getMonthlyOccurrenceTarget())) {
                                            result2.setMonthlyOccurrenceTarget(Long.valueOf(visitResult.getMonthlyOccurrenceTarget()));
                                        }

                                        if (!TextUtils.isEmpty(visitResult.getMonthlyMetricTarget())) {
                                            result2.setMonthlyMetricTarget(Long.valueOf(visitResult.getMonthlyMetricTarget()));
                                        }

                                        ConfigPayload configPayload = visitResult.getConfigPayload();
                                        if (configPayload != null) {
                                            List<String> visitTypesRestriction = configPayload.getVisitTypesRestriction();
                                            if (visitTypesRestriction != null && visitTypesRestriction.size() > 0) {
                                                // The visit type restriction is kept as a JSON
                                                // string array and only set when the list has
                                                // entries.
                                                result2.setVisitTypeRestriction(gson.toJson(visitTypesRestriction));
                                            }
                                        }

                                        // Visit results go to itemStore, visit types to
                                        // accountStore and cancel reasons to recordStore, the same
                                        // three stores called with the account id at the top of
                                        // the loop.
                                        itemStore.save(result2);
                                    }
                                }
                            }

                            List<VisitType> visitTypes = remoteCompany.getVisitTypes();
                            if (visitTypes != null) {
                                for (VisitType visitType : visitTypes) {
                                    if (visitType != null) {
                                        VisitTypeEntity visitTypeEntity = new VisitTypeEntity();
                                        visitTypeEntity.setResultStatus("a");

                                        if (!TextUtils.isEmpty(visitType.getZfVisitTypeId())) {
                                            // The visit type id is written into the visit result
                                            // foreign id field of VisitTypeEntity, and type and
                                            // description into its result description fields.
                                            visitTypeEntity.setVisitResultForeignId(Long.valueOf(visitType.getZfVisitTypeId()));
                                        }

                                        if (!TextUtils.isEmpty(visitType.getAccountId())) {
                                            visitTypeEntity.setAccountId(Long.valueOf(visitType.getAccountId()));
                                        }

                                        if (!TextUtils.isEmpty(visitType.getType())) {
                                            visitTypeEntity.setResultDesc(visitType.getType());
                                        }

                                        if (!TextUtils.isEmpty(visitType.getMonthlyOccurrenceTarget())) {
                                            visitTypeEntity.setMonthlyOccurrenceTarget(Long.valueOf(visitType.getMonthlyOccurrenceTarget()));
                                        }

                                        if (!TextUtils.isEmpty(visitType.getDescription())) {
                                            visitTypeEntity.setResultFullDesc(visitType.getDescription());
                                        }

                                        accountStore.insert(visitTypeEntity);
                                    }
                                }
                            }

                            List<VisitCancelReason> cancelReasons = remoteCompany.getVisitCancelReasons();
                            if (cancelReasons != null) {
                                for (VisitCancelReason cancelReason : cancelReasons) {
                                    if (cancelReason != null) {
                                        VisitCancelReason2 reason2 = new VisitCancelReason2();
                                        reason2.setStatus("a");

                                        if (!TextUtils.isEmpty(cancelReason.getZfVisitCancelReasonId())) {
                                            reason2.setForeignId(Long.valueOf(cancelReason.getZfVisitCancelReasonId()));
                                        }

                                        if (!TextUtils.isEmpty(cancelReason.getAccountId())) {
                                            reason2.setAccountId(Long.valueOf(cancelReason.getAccountId()));
                                        }

                                        if (!TextUtils.isEmpty(cancelReason.getReason())) {
                                            reason2.setDesc(cancelReason.getReason());
                                        }

                                        if (!TextUtils.isEmpty(cancelReason.getMonthlyOccurrenceTarget())) {
                                            reason2.setMonthlyOccurTarget(Long.valueOf(cancelReason.getMonthlyOccurrenceTarget()));
                                        }

                                        if (!TextUtils.isEmpty(cancelReason.getDescription())) {
                                            reason2.setFullDesc(cancelReason.getDescription());
                                        }

                                        // Each cancel reason is saved on its own, so entries
                                        // before a failing id conversion are already stored.
                                        recordStore.save(reason2);
                                    }
                                }
                            }
                        }
                        // notifies that the sync has finished
                        SyncDispatcher.sendMessage(53);
                        // The ModeHolder(1) event is posted on the default EventBus only on this
                        // path, after the loop and the finish message, never on the empty-list or
                        // failure paths.
                        org.greenrobot.eventbus.EventBus.getDefault().post(new ModeHolder(1));
                    } else {
                        // notifies that the sync has failed
                        SyncDispatcher.sendMessage(54);
                    }
                } else {
                    // notifies that the sync has failed
                    SyncDispatcher.sendMessage(54);
                }
            }
        }
    };

    /**
     * Any Volley transport or HTTP error sends the failure message; the error itself is not
     * logged.
     */
    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public final void onErrorResponse(VolleyError error) {
            // notifies that the sync has failed
            SyncDispatcher.sendMessage(54);
        }
    };

    // Removes every local record and file that belongs to the given company
    private void deleteCompany(Company2 company) {
        // A null company is ignored. The method creates its own store instances instead of sharing
        // the listener's, and runs once for each stale company.
        if (company != null) {
            CompanyStore companyStore = CompanyStoreFactory.create(context);
            PlannedVisitStore plannedVisitStore = PlannedVisitStoreFactory.create(context);
            AppUserStore appUserDao = AppUserStoreFactory.create(context);
            FormDao formDao = FormDaoFactory.create(context);
            CustomerStore customerStore = CustomerStoreFactory.create(context);
            ContactStore contactStore = ContactStoreFactory.create(context);
            com.brarinix.zoemob.api.company.CompanyStore companyStoreLegacy = com.brarinix.zoemob.api.company.CompanyStoreFactory.create(context);
            ItemStore itemStore = ItemStoreFactory.create(context);
            AccountStore accountStore = AccountStoreFactory.create(context);
            RecordStore recordStore = RecordStoreFactory.create(context);
            SettingsStore settingsStore = SettingsFactory.create(context);

            // The customer list is read first, because the per-customer calls below need each
            // customer's foreign id.
            List<CustomerInfo> customerInfoList = customerStore.listByAccount(company.getAccountId(), true);
            List<Visit> plannedVisits = plannedVisitStore.getByCompany(company.getCompanyForeignId());
            if (plannedVisits != null) {
                // formDao is called with each planned visit's row id before deleteByCompany runs,
                // so the visits are still readable then; a null list skips both steps.
                for (Visit visit : plannedVisits)
                    formDao.countForVisit(visit.getRowId());

                plannedVisitStore.deleteByCompany(company.getCompanyForeignId());
            }

            if (customerInfoList != null) {
                for (CustomerInfo customerInfo: customerInfoList) {
                    // For each customer, contactStore and the legacy company store are called with
                    // its foreign id before customerStore is called once for the whole account.
                    contactStore.countAll(customerInfo.getForeignId());
                    contactStore.countByCustomer(customerInfo.getForeignId());
                    companyStoreLegacy.countByCustomer(customerInfo.getForeignId());
                }

                customerStore.countByAccount(company.getAccountId());
            }

            itemStore.countByAccount(company.getAccountId());
            accountStore.countByAccount(company.getAccountId());
            recordStore.countByAccount(company.getAccountId());
            // The deviceId setting is parsed with Long.valueOf, so a missing or non-numeric value
            // throws here; the company store call and the folder removal below are then skipped,
            // and the exception reaches the listener.
            appUserDao.deleteByDeviceAndAccount(Long.valueOf(settingsStore.getValue("deviceId")), company.getAccountId());
            // The company's own store is called last among the stores, after all data keyed by its
            // account.
            companyStore.countByAccount(company.getAccountId());

            // An exception in either removal is logged and swallowed, so deleteCompany returns
            // normally; if the first removal throws, the Avatar folder is left in place.
            try {
                // This removes the company folder in public external storage named after the
                // package and foreign id, and the Avatar folder in the files directory the
                // avatar download writes to.
                File targetDirectory = Environment.getExternalStoragePublicDirectory(context.getApplicationContext().getPackageName() + "/" + company.getCompanyForeignId());
                CommonUtils.deleteRecursively(targetDirectory);
                CommonUtils.deleteRecursively(new File(context.getFilesDir(), company.getCompanyForeignId() + "/Avatar/"));
            } catch (Exception e) {
                Logger.logError(getClass().getSimpleName(), "Error to deleteAllFilesFromCompany()");
                Logger.logException(e);
            }
        }
    }
}
