/*
 * Copies an account JSON payload into local storage: companies go to the company store, app users
 * to the app user store, and account-level values to the settings store as strings. Companies and
 * app users share one try block, so the first exception in either list stops every later entry of
 * both lists. Each settings key has its own try block, so a bad value affects only that key.
 * Companies are linked to app users by matching accountId in the raw ZfAppUsers array, not through
 * the store, so the order in which the two lists are saved does not change the link.
 */
package com.brarinix.zoemob.api.account;

import android.content.Context;
import android.text.TextUtils;

import com.brarinix.zoemob.api.appusers.AppUserStore;
import com.brarinix.zoemob.api.appusers.AppUserStoreFactory;
import com.brarinix.zoemob.api.company2.CompanyStore;
import com.brarinix.zoemob.api.company2.CompanyStoreFactory;
import com.brarinix.zoemob.api.db.Company2;
import com.brarinix.zoemob.api.db.PanelAccess;
import com.brarinix.zoemob.api.settings.SettingsFactory;
import com.brarinix.zoemob.api.settings.SettingsStore;
import com.brarinix.zoemob.api.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class which is responsible to parse an JSONObject and save data on database.
 */
public class AccountParser {

    /**
     * Inspects and account object to save the data associated in the corresponding objects
     * @param accountObject JSONObject with the account information
     * @param context Context for handling preferences
     */
    public static void saveAccountFromJson(JSONObject accountObject, Context context){
        SettingsStore preferences = SettingsFactory.create(context);
        CompanyStore companyDao = CompanyStoreFactory.create(context);
        AppUserStore appUserDao = AppUserStoreFactory.create(context);

        //Add the companies to the db
        try {
            if(accountObject.has("ZfCompanies")){
                JSONArray companies = accountObject.getJSONArray("ZfCompanies");
                for (int i = 0; i < companies.length(); i++){
                    JSONObject company = companies.getJSONObject(i);
                    Company2 item = new Company2();
                    // A company is skipped only when its status is "i" in any letter case; a
                    // missing or empty status keeps it. For example, "I" is skipped, while "a" or
                    // "" is saved.
                    if(!company.has("status") || TextUtils.isEmpty(company.getString("status")) || !company.getString("status").equalsIgnoreCase("i")){
                        if(company.has("accountId")) {
                            // Ids arrive as strings and go through Long.valueOf, so a non-numeric
                            // value throws NumberFormatException. That reaches the outer catch and
                            // ends processing of all later companies and every app user.
                            item.setAccountId(Long.valueOf(company.getString("accountId")));
                        }
                        if(company.has("status")) {
                            item.setStatus(company.getString("status"));
                        }
                        if(company.has("zfCompanyId")) {
                            item.setCompanyForeignId(Long.valueOf(company.getString("zfCompanyId")));
                        }
                        if(company.has("languageCode")) {
                            item.setLanguageCode(company.getString("languageCode"));
                        }
                        if(company.has("companyName")) {
                            item.setName(company.getString("companyName"));
                        }
                        if(company.has("tradingName")) {
                            item.setTradingName(company.getString("tradingName"));
                        }
                        if(company.has("note")) {
                            item.setNote(company.getString("note"));
                        }
                        if(company.has("defaultVisitDuration")) {
                            // When config is absent the duration is not written. Otherwise it is
                            // written into config, and the change reaches the stored payload
                            // because the payload is built afterwards.
                            JSONObject config = company.optJSONObject("config");
                            if(config != null){
                                config.put("defaultVisitDuration", company.getString("defaultVisitDuration"));
                            }
                        }
                        // The company's profile is its app user of the same account.
                        JSONArray users = accountObject.optJSONArray("ZfAppUsers");
                        for (int j = 0; users != null && j < users.length(); j++) {
                            // optLong defaults to -2, so users without an accountId do not match a
                            // real account id. The loop has no break, so when several users share
                            // the account, the last one's zfAppUserId wins. A matching user
                            // without zfAppUserId throws and ends the outer try.
                            if (users.getJSONObject(j).optLong("accountId", -2) == item.getAccountId()) {
                                item.setAppUserId(users.getJSONObject(j).getLong("zfAppUserId"));
                            }
                        }
                        item.setPayload(company.toString());

                        // Only companies that passed the status filter are added.
                        companyDao.add(item);
                    }
                }
            }
            //ZfAppUsers
            if(accountObject.has("ZfAppUsers")){
                JSONArray appUsers = accountObject.getJSONArray("ZfAppUsers");
                for (int i = 0; i < appUsers.length(); i++){
                    JSONObject appUser = appUsers.getJSONObject(i);
                    PanelAccess appUserObject = new PanelAccess();
                    String status = "a";
                    // status starts as "a", so a user without a status key is saved as "a". The
                    // assignment inside the condition replaces it when the key exists: an empty
                    // value is saved as an empty string, and "i" in any letter case skips the
                    // user.
                    if(!appUser.has("status") || TextUtils.isEmpty(status = appUser.getString("status")) || !status.equalsIgnoreCase("i")){
                        appUserObject.setStatus(status);
                        if(appUser.has("accountId")){
                            appUserObject.setAccountId(Long.valueOf(appUser.getString("accountId")));
                        }
                        if(appUser.has("activeDeviceId")) {
                            // The device id is stored through setCustomerId, taken from the user
                            // first and from the account second.
                            appUserObject.setCustomerId(Long.valueOf(appUser.getString("activeDeviceId")));
                        } else if(accountObject.has("deviceId")){
                            // Falls back to the account-level deviceId. If that key is also
                            // missing, the user is saved without a device.
                            appUserObject.setCustomerId(Long.valueOf(accountObject.getString("deviceId")));
                        }
                        if(appUser.has("zfAppUserId")) {
                            appUserObject.setAppUserId(Long.valueOf(appUser.getString("zfAppUserId")));
                        }
                        if(appUser.has("name")) {
                            appUserObject.setName(appUser.getString("name"));
                        }
                        if(appUser.has("jobTitle")) {
                            appUserObject.setJobTitle(appUser.getString("jobTitle"));
                        }
                        if(appUser.has("phoneNumber")) {
                            appUserObject.setPhoneNumber(appUser.getString("phoneNumber"));
                        }
                        //Extract the config object
                        try {
                            if (appUser.has("config")) {
                                JSONObject appUserConfig = appUser.getJSONObject("config");
                                // An empty config object such as {} is not stored.
                                if(appUserConfig != null && appUserConfig.length() > 0){
                                    appUserObject.setConfig(appUserConfig.toString());
                                }
                            }
                        } catch (Exception e){
                            Logger.log(AccountParser.class.getName(), "Error to get config from appusers!");
                        }
                        appUserDao.save(appUserObject);
                    }
                }
            }
        } catch (Exception ex){
            // This catch also receives company failures, whatever its message says.
            Logger.log(AccountParser.class.getName(), "Error saving ZfAppUsers: " + ex.getMessage());
        }

        //Get the accessRules as string
        try{
            if(accountObject.has("accessRules")){
                // The rules are stored as their JSON text.
                preferences.putValue("accountAccessRules", accountObject.getJSONObject("accessRules").toString());
            }
        } catch (Exception e){
            Logger.log(AccountParser.class.getName(), "Error saving accessRules: " + e.getMessage());
        }
        //Get accountCtime
        try {
            if(accountObject.has("accountCtime")){
                // getInt fails on a non-integer value, and the catch below then stores the same
                // cTime fallback used for a missing key.
                preferences.putValue("accountCTime", String.valueOf(accountObject.getInt("accountCtime")));
            } else{
                // Without accountCtime, the stored cTime value is copied.
                preferences.putValue("accountCTime", preferences.getValue("cTime"));
            }
        } catch (Exception e){
            Logger.log(AccountParser.class.getName(), "Error saving accountCtime: " + e.getMessage());
            preferences.putValue("accountCTime", preferences.getValue("cTime"));
        }

        //Get accountId
        try {
            if (accountObject.has("accountId")) {
                preferences.putValue("accountId", String.valueOf(accountObject.getInt("accountId")));
            }
        } catch (Exception e){
            Logger.log(AccountParser.class.getName(), "Error saving accountId: " + e.getMessage());
        }
        //Get accountInstalledDevices
        try {
            if (accountObject.has("accountInstalledDevices")) {
                preferences.putValue("accountInstalledDevices", String.valueOf(accountObject.getInt("accountInstalledDevices")));
            }
        } catch (Exception e){
            Logger.log(AccountParser.class.getName(), "Error saving accountInstalledDevices: " + e.getMessage());
        }
        //Get accountDeviceSlots
        try {
            if (accountObject.has("accountDeviceSlots")) {
                // The slot count is stored under accountMaxDevices.
                preferences.putValue("accountMaxDevices", String.valueOf(accountObject.getInt("accountDeviceSlots")));
            }
        } catch (Exception e){
            Logger.log(AccountParser.class.getName(), "Error saving accountDeviceSlots: " + e.getMessage());
        }
        //Get accountTrialDays
        try {
            if (accountObject.has("accountTrialDays")) {
                // A missing or unreadable value becomes "0", so this key is written in each case.
                preferences.putValue("accountTrialDays", String.valueOf(accountObject.getInt("accountTrialDays")));
            } else{
                preferences.putValue("accountTrialDays", "0");
            }
        } catch (Exception e){
            Logger.log(AccountParser.class.getName(), "Error saving accountTrialDays: " + e.getMessage());
            preferences.putValue("accountTrialDays", "0");
        }
        //Get accountTypeId
        try {
            if (accountObject.has("accountTypeId")) {
                // Stored under the key accountType.
                preferences.putValue("accountType", String.valueOf(accountObject.getInt("accountTypeId")));
            }
        } catch (Exception e){
            Logger.log(AccountParser.class.getName(), "Error saving accountTypeId: " + e.getMessage());
        }
        //Get accountTypeName
        try {
            if (accountObject.has("accountTypeName")) {
                preferences.putValue("accountTypeName", String.valueOf(accountObject.getString("accountTypeName")));
            }
        } catch (Exception e){
            Logger.log(AccountParser.class.getName(), "Error saving accountTypeName: " + e.getMessage());
        }
        //Get userType
        try {
            if (accountObject.has("userType")) {
                preferences.putValue("userType", String.valueOf(accountObject.getString("userType")));
            }
        } catch (Exception e){
            Logger.log(AccountParser.class.getName(), "Error saving userType: " + e.getMessage());
        }
    }
}
