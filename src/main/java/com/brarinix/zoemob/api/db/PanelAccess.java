package com.brarinix.zoemob.api.db;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.brarinix.zoemob.api.util.Logger;

/**
 * Reads permissions from two AppUser2 string fields. config holds a JSON object of flags, and the
 * avatarUrl field holds a JSON array whose first element describes the represented user.
 */
public final class PanelAccess extends AppUser2 {
    /**
     * Check if application user has a privilege given a privilege key
     *
     * @param privilegeKey String with the key to check
     * @return boolean with true if it has the privilege, false otherwise
     */
    public final boolean hasFlag(final String privilegeKey) {
        String configString = getConfig();

        if (TextUtils.isEmpty(configString)) {
            return false;
        }

        try {
            final JSONObject json = new JSONObject(configString);
            // Only the value "1" grants the flag; true, "yes" or 2 do not. A numeric 1 also passes
            // because getString converts it to "1".
            if (json.has(privilegeKey) && json.getString(privilegeKey).equalsIgnoreCase("1")) {
                return true;
            }
        } catch (JSONException e) {
            Logger.error("", "");
        }

        return false;
    }

    /**
     * return true if the given app user has a user permission to access a panel
     *
     * @return boolean
     */
    public final boolean hasPanelAccess() {
        // Access means the field parses as a non-empty JSON array. The elements themselves are not
        // checked.
        String accessPrivilege = getAvatarUrl();
        if (TextUtils.isEmpty(accessPrivilege)) {
            return false;
        }
        try {
            final JSONArray userJson = new JSONArray(accessPrivilege);
            if (userJson.length() <= 0) {
                return false;
            }
        } catch (Exception e) {
            Logger.error(getClass().getName(), "Error to check appuser has access to the panel!");
            return false;
        }
        return true;
    }

    /**
     * Gets panel request user id
     *
     * @return The user id
     */
    public final Long getRepresentedUserId() {
        String accessPrivilege = getAvatarUrl();
        // Returns -1 when the field is empty, does not parse, has no first object with "userId",
        // or holds a userId that is not a number.
        Long userId = -1L;
        if (TextUtils.isEmpty(accessPrivilege)) {
            return userId;
        }
        try {
            final JSONArray userJson = new JSONArray(accessPrivilege);
            if (userJson.length() > 0) {
                final JSONObject userObject = userJson.getJSONObject(0);
                if (userObject.has("userId")) {
                    return Long.valueOf(userObject.getString("userId"));
                }
            }
        } catch (Exception e) {
            Logger.error(getClass().getName(), "Error to get represented user id access to the panel!");
        }
        return userId;
    }

    /**
     * Gets panel request user email
     *
     * @return The user email
     */
    public final String getRepresentedUserEmail() {
        // Returns null in the same cases in which the id lookup returns -1.
        String accessPrivilege = getAvatarUrl();

        if (TextUtils.isEmpty(accessPrivilege)) {
            return null;
        }
        try {
            final JSONArray userJson = new JSONArray(accessPrivilege);
            if (userJson.length() > 0) {
                final JSONObject userObject = userJson.getJSONObject(0);
                if (userObject.has("email")) {
                    return userObject.getString("email");
                }
            }
        } catch (Exception e) {
            Logger.error(getClass().getName(), "Error to get represented user email access to the panel!");
        }
        return null;
    }
}
