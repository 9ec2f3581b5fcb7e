/*
 * Turns the JSON text in the inherited payload into a list of Planner objects with name, last
 * name, email and phone. parsePlanners walks the "planners" array and fills a new Planner per
 * element from whichever of the four keys are present and not null. Planner is an inner,
 * non-static class, so each instance is bound to the Company2 that created it.
 */
package com.brarinix.zoemob.api.db;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.brarinix.zoemob.api.util.Logger;

/**
 * Company record with helpers to read its payload.
 */
public final class Company2 extends CompanyData {

    /**
     * Converts the company payload into planners list.
     *
     * @return the company planners list.
     */
    public List<Planner> parsePlanners() {
        List<Planner> planners = new ArrayList<Planner>();
        String payload = getPayload();
        // A null or empty payload skips parsing, so the caller gets an empty list, never null.
        if (!TextUtils.isEmpty(payload)) {
            try {
                JSONObject payloadObject = new JSONObject(payload);
                // isNull is true both for a missing key and for a JSON null, and either case
                // returns an empty list.
                if (!payloadObject.isNull("planners")) {
                    // If "planners" is not an array, getJSONArray throws and the catch below
                    // handles it.
                    JSONArray plannersJson = payloadObject.getJSONArray("planners");
                    if (plannersJson != null && plannersJson.length() > 0) {
                        for (int i = 0; i < plannersJson.length(); i++) {
                            // If an element is not an object this throws; because the catch wraps
                            // the whole loop, planners added before that element stay in the
                            // result.
                            JSONObject plannerJson = plannersJson.getJSONObject(i);
                            Planner planner = new Planner();
                            // Each field is set only when its key exists and is not null, so
                            // absent fields stay null on the Planner.
                            if (!plannerJson.isNull("name")) {
                                planner.setName(plannerJson.getString("name"));
                            }
                            if (!plannerJson.isNull("lastName")) {
                                planner.setLastName(plannerJson.getString("lastName"));
                            }
                            if (!plannerJson.isNull("email")) {
                                planner.setEmail(plannerJson.getString("email"));
                            }
                            if (!plannerJson.isNull("phone")) {
                                planner.setPhone(plannerJson.getString("phone"));
                            }
                            planners.add(planner);
                        }
                    }
                }
            } catch (JSONException ex) {
                // Parse errors are logged and not rethrown, so the method still returns the list
                // built so far.
                Logger.error(getClass().getName(), "Error to load payload from company");
            }
        }
        return planners;
    }

    public final class Planner {
        private String name;
        private String lastName;
        private String email;
        private String phone;

        public final void setName(String name) {
            this.name = name;
        }


        /**
         * Joins the two names with a space, skipping empty parts: "Jo" and "Ray" give "Jo Ray",
         * only "Ray" gives " Ray" with a leading space, and neither gives "".
         */
        public final String getFullName() {
            String res = "";
            if (!TextUtils.isEmpty(name)) {
                res += name;
            }
            if (!TextUtils.isEmpty(lastName)) {
                res += " " + lastName;
            }
            return res;
        }

        public final void setLastName(String lastName) {
            this.lastName = lastName;
        }

        public final String getEmail() {
            return email;
        }

        public final void setEmail(String email) {
            this.email = email;
        }

        public final String getPhone() {
            return phone;
        }

        public final void setPhone(String phone) {
            this.phone = phone;
        }
    }

}
