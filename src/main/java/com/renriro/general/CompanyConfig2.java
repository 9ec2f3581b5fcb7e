package com.renriro.general;

import android.content.Context;
import android.text.TextUtils;

import com.brarinix.zoemob.api.company2.CompanyStore;
import com.brarinix.zoemob.api.company2.CompanyStoreFactory;
import com.brarinix.zoemob.api.db.Company2;
import com.brarinix.zoemob.api.settings.SettingsFactory;
import com.brarinix.zoemob.api.settings.SettingsStore;
import com.brarinix.zoemob.api.util.Logger;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Classe que gerencia o objeto JSONObject utilizado para guardar as configurações da Company
 * na {@link com.brarinix.zoemob.api.company2.CompanyStore}.
 */
public final class CompanyConfig2 {

    /**
     * This is the "config" object inside the company's jsonData. While it is null, every getter
     * returns its default.
     */
    private JSONObject companyConfig;
    private CompanyStore companyRepository;

    /**
     * Chooses a company and loads its config. Any exception is logged, leaving companyConfig null.
     */
    public CompanyConfig2(Context context) {
        try {
            this.companyRepository = CompanyStoreFactory.create(context);

            SettingsStore settingsStore = SettingsFactory.create(context);

            Long id = null;

            String appUserSelected = settingsStore.getValue("appUserSelected");

            if (!TextUtils.isEmpty(appUserSelected)) {
                Long currentAppUserId = -1L;

                List<Company2> appUsers = this.companyRepository.getAll();
                // Keeps the foreign id of each non-null company in turn and stops on a
                // case-insensitive match with appUserSelected. If nothing matches, the last
                // company's foreign id is used.
                for (Company2 appUser : appUsers) {
                    if (appUser != null) {
                        currentAppUserId = appUser.getAppUserId();

                        if (String.valueOf(appUser.getAppUserId()).equalsIgnoreCase(appUserSelected)) {
                            break;
                        }
                    }
                }

                // Covers an empty list and non-positive foreign ids; config stays unloaded.
                if (currentAppUserId <= 0) {
                    return;
                }

                Company2 localCompany = this.companyRepository.getByAppUserId(currentAppUserId);

                // A null lookup result throws here and is caught by the outer handler.
                id = localCompany.getCompanyForeignId();
            } else {
                List<Company2> appUsersList = this.companyRepository.getAll();

                if (appUsersList != null && appUsersList.size() > 0) {
                    // With no selected user, the first stored company is used.
                    id = appUsersList.get(0).getCompanyForeignId();
                }
            }

            if (id != null) {
                loadConfig(id);
            }
        } catch (Exception e) {
            Logger.logError(getClass().getSimpleName(), "Error to load ZmCompanyConfig!");
            Logger.logException(e);
        }
    }

    /**
     * A company without a "config" key leaves the previously loaded config in place. A null or
     * malformed jsonData only logs.
     */
    public void loadConfig(long companyId) {
        Company2 company = companyRepository.getById(companyId);

        if (company != null) {
            String config = company.getPayload();
            try {
                JSONObject configJson = new JSONObject(config);
                if (configJson.has("config")) {
                    companyConfig = configJson.getJSONObject("config");
                }
            } catch (JSONException | NullPointerException e) {
                Logger.logError(getClass().getSimpleName(), "Error to load company config!");
            }
        }
    }

    /**
     * defaultValue applies only when no config is loaded or the key is unmapped. A mapped key that
     * is absent or non-numeric yields false, not the default.
     */
    public boolean isEnabled(int key, boolean defaultValue) {
        boolean result = false;

        if (key < -1) {
            return defaultValue;
        }

        if (companyConfig == null) {
            return defaultValue;
        }

        String configProperty = getConfigKey(key);
        if (TextUtils.isEmpty(configProperty)) {
            return defaultValue;
        }

        if (companyConfig.has(configProperty)) {
            try {
                Integer tryResult = companyConfig.getInt(configProperty);
                // Only integers greater than 0 enable a flag, so 0 and negatives are false.
                if (tryResult != null && tryResult > 0) {
                    result = true;
                }
            } catch (JSONException exception) {
                Logger.logError(getClass().getSimpleName(), "Error to load consigJSON - companyConfig" +
                        "isEnable() - " + getConfigKey(key));
            }
        }

        return result;
    }

    /**
     * Returns null when no config is loaded, the key is unmapped or the key is absent. optInt
     * gives 0 for a present but non-numeric value.
     */
    public Integer getInt(int key) {
        Integer result = null;

        if (key < -1) {
            return result;
        }

        if (companyConfig == null) {
            return result;
        }

        String configProperty = getConfigKey(key);
        if (TextUtils.isEmpty(configProperty)) {
            return result;
        }

        if (companyConfig.has(configProperty)) {
            result = companyConfig.optInt(configProperty);
        }

        return result;
    }

    /**
     * optString returns present non-string values as text, e.g. 30 becomes "30".
     */
    public String getString(int key) {
        String result = null;

        if (key < -1) {
            return result;
        }

        if (companyConfig == null) {
            return result;
        }

        String configProperty = getConfigKey(key);
        if (TextUtils.isEmpty(configProperty)) {
            return result;
        }

        if (companyConfig.has(configProperty)) {
            result = companyConfig.optString(configProperty);
        }

        return result;
    }

    /**
     * Keys 1–22 map to property names; any other key returns null.
     */
    private static String getConfigKey(int key) {
        String property = null;

        switch (key) {
            case 1:
                property = "allowCustomResults";
                break;
            case 2:
                property = "allowNewCustomersAddition";
                break;
            case 3:
                property = "allowUnplannedVisits";
                break;
            case 4:
                property = "allowVisitCustomType";
                break;
            case 5:
                property = "allowVisitTypeChanges";
                break;
            case 6:
                property = "allowCustomVisitDescription";
                break;
            case 7:
                property = "customVisitDescriptionRequired";
                break;
            case 8:
                property = "allowFutureVisitsCancels";
                break;
            case 9:
                property = "usePersistentTasksNotifications";
                break;
            case 10:
                property = "useCalendarExchangeEmail";
                break;
            case 11:
                property = "globalVisitDuration";
                break;
            case 12:
                property = "calendarExchangeEmail";
                break;
            case 13:
                property = "showTagsField";
                break;
            case 14:
                property = "showCustomerForeignIdField";
                break;
            case 15:
                property = "askAppRatingAfterTime";
                break;
            case 16:
                property = "defaultVisitDuration";
                break;
            case 17:
                property = "allowPlannedVisitsUpdatesFromAppUser";
                break;
            case 18:
                property = "allowPlannedVisitsUpdatesFromAppUserLimit";
                break;
            case 19:
                property = "showCustomerStageOnApp";
                break;
            case 20:
                property = "showCustomerTypeOnApp";
                break;
            case 21:
                property = "showWaitingOptionsOnCheckin";
                break;
            case 22:
                property = "allowVisitPdfSharing";
                break;
        }

        return property;
    }
}
