/*
 * Reads a visits summary object into a VisitsOverview: nine integer totals and averages, an
 * optional portfolioVisits.all block with size, visits and uniqueVisits, and an optional days
 * list. Each integer goes through parseIntOrDefault, so a bad number becomes 0 with a logged error
 * instead of failing the parse. The nested object and array are cast directly, so a wrong shape
 * there throws out of deserialize.
 */
package com.brarinix.zoemob.api.sync.deserializers;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.brarinix.zoemob.api.sync.responseObjects.visitsOverview.VisitOverviewDay;
import com.brarinix.zoemob.api.sync.responseObjects.visitsOverview.VisitsOverview;
import com.brarinix.zoemob.api.sync.responseObjects.visitsOverview.portfolio.AllPortfolioVisits;
import com.brarinix.zoemob.api.sync.responseObjects.visitsOverview.portfolio.PortfolioVisits;
import com.brarinix.zoemob.api.util.Logger;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * The Class VisitsOverviewDeserializer.
 */
public final class VisitsOverviewDeserializer implements JsonDeserializer {

    // parse int
    private int parseIntOrDefault(final JsonElement element, final int defaultValue) {
        // The result is 0 for JSON null and for any value getAsInt rejects; the defaultValue
        // argument is not read. For example "12" gives 12, and "abc" gives 0 with a logged error.
        int value = 0;
        try {
            value = element.isJsonNull() ? 0 : element.getAsInt();
        } catch (UnsupportedOperationException | NumberFormatException e) {
            Logger.logError(this.getClass().getSimpleName(), "Error to fill json property, is not a int value!");
        }

        return value;
    }

    @Override
    public final Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

        VisitsOverview visitOverview = new VisitsOverview();

        // Get the JsonObject (root)
        final JsonObject visitOverviewJsonObject = json.getAsJsonObject();

        // Populate visitOverview elements
        if (visitOverviewJsonObject.has("totalPlanned")) {
            visitOverview.setTotalPlanned(parseIntOrDefault(visitOverviewJsonObject.get("totalPlanned"), 0));
        }

        if (visitOverviewJsonObject.has("totalAccomplishedNotPlanned")) {
            visitOverview.setTotalAccomplishedNotPlanned(parseIntOrDefault(visitOverviewJsonObject.get("totalAccomplishedNotPlanned"), 0));
        }

        if (visitOverviewJsonObject.has("totalAccomplished")) {
            visitOverview.setTotalAccomplished(parseIntOrDefault(visitOverviewJsonObject.get("totalAccomplished"), 0));
        }

        if (visitOverviewJsonObject.has("totalAccomplishedPlanned")) {
            visitOverview.setTotalAccomplishedPlanned(parseIntOrDefault(visitOverviewJsonObject.get("totalAccomplishedPlanned"), 0));
        }

        if (visitOverviewJsonObject.has("totalPlannedCanceled")) {
            visitOverview.setTotalPlannedCanceled(parseIntOrDefault(visitOverviewJsonObject.get("totalPlannedCanceled"), 0));
        }

        if (visitOverviewJsonObject.has("totalDurationInSeconds")) {
            visitOverview.setTotalDurationInSeconds(parseIntOrDefault(visitOverviewJsonObject.get("totalDurationInSeconds"), 0));
        }

        if (visitOverviewJsonObject.has("averageVisitDuration")) {
            visitOverview.setAverageVisitDuration(parseIntOrDefault(visitOverviewJsonObject.get("averageVisitDuration"), 0));
        }

        if (visitOverviewJsonObject.has("averageVisitInterval")) {
            visitOverview.setAverageVisitInterval(parseIntOrDefault(visitOverviewJsonObject.get("averageVisitInterval"), 0));
        }

        if (visitOverviewJsonObject.has("averageVisitWaitingTime")) {
            visitOverview.setAverageVisitWaitingTime(parseIntOrDefault(visitOverviewJsonObject.get("averageVisitWaitingTime"), 0));
        }

        // Inner JsonObject
        if (visitOverviewJsonObject.has("portfolioVisits")) {

            // getAsJsonObject casts, so any non-object value, JSON null included, throws
            // ClassCastException here.
            JsonObject portfollioVisits = visitOverviewJsonObject.getAsJsonObject("portfolioVisits");

            if (portfollioVisits != null) {

                PortfolioVisits portfolioVisitsObj = new PortfolioVisits();

                if (portfollioVisits.has("all")) {

                    // The same cast applies to all: a non-object value throws rather than skipping
                    // the block.
                    JsonObject all = portfollioVisits.getAsJsonObject("all");

                    if (all != null) {

                        AllPortfolioVisits allPortfolioVisitsObj = new AllPortfolioVisits();

                        if (all.has("size")) {
                            allPortfolioVisitsObj.setSize(parseIntOrDefault(all.get("size"), 0));
                        }

                        if (all.has("visits")) {
                            allPortfolioVisitsObj.setVisits(parseIntOrDefault(all.get("visits"), 0));
                        }

                        if (all.has("uniqueVisits")) {
                            allPortfolioVisitsObj.setUniqueVisits(parseIntOrDefault(all.get("uniqueVisits"), 0));
                        }

                        // all is attached even if none of size, visits or uniqueVisits were
                        // present, each then keeping its default.
                        portfolioVisitsObj.setAll(allPortfolioVisitsObj);

                    }

                }

                // portfolioVisits is attached even when it had no all key.
                visitOverview.setPortfolioVisits(portfolioVisitsObj);

            }
        }

        // Inner JsonArray

        if (visitOverviewJsonObject.has("days")) {
            // A non-array days value, JSON null included, throws ClassCastException here.
            final JsonArray jsonArray = visitOverviewJsonObject.getAsJsonArray("days");
            List<VisitOverviewDay> days = new ArrayList<VisitOverviewDay>();
            for (int i = 0; i < jsonArray.size(); i++) {
                JsonElement jsonAssignment = jsonArray.get(i);
                // Non-object entries in days are skipped.
                if (jsonAssignment.isJsonObject()) {
                    JsonObject dayJSONObject = jsonAssignment.getAsJsonObject();
                    VisitOverviewDay day = new VisitOverviewDay();

                    if (dayJSONObject.has("totalAccomplished")) {
                        day.setTotalAccomplished(parseIntOrDefault(dayJSONObject.get("totalAccomplished"), 0));
                    }

                    if (dayJSONObject.has("day")) {
                        // day is read with getAsString directly, so a JSON null day throws instead
                        // of becoming "".
                        day.setDay(dayJSONObject.get("day").getAsString());
                    }

                    days.add(day);
                }
            }

            // The list is set even when empty, so an empty days array yields an empty list rather
            // than none.
            visitOverview.setDays(days);
        }

        return visitOverview;
    }

}
