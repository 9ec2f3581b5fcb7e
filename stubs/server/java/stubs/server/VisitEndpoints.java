/*
 * Stand-in, not product code: part of the app's local test server (stubs/server). Endpoints about
 * visits: planned visits by day or id and saving a plan, the arrival / check-in / check-out /
 * cancel events that build finished ("accomplished") visits, task answers, form answers, finished
 * visits by day and paged, and the visits overview. Everything is answered from the Store.
 */
package stubs.server;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class VisitEndpoints extends Endpoints {
    private static final String PLAN_ORDER = "pwsf";

    VisitEndpoints(Store store) {
        super(store);
    }

    private static LocalDate dayOf(long epochSeconds, Map<String, Object> rec) {
        ZoneId zone = ZoneId.systemDefault();
        try {
            if (rec != null && !Json.blank(rec.get("timezoneId"))) zone = ZoneId.of(Json.str(rec.get("timezoneId")));
        } catch (Exception ignored) {
            // unknown zone id: the server's zone
        }
        return Instant.ofEpochSecond(epochSeconds).atZone(zone).toLocalDate();
    }

    private static LocalDate requestedDay(Map<String, Object> d) {
        try {
            return LocalDate.of((int) Json.lng(d.get("year"), -1), (int) Json.lng(d.get("month"), -1), (int) Json.lng(d.get("day"), -1));
        } catch (Exception e) {
            throw new Fail(400, "day, month and year needed");
        }
    }

    /** When a finished visit happened: its start, else its arrival, else its finish. */
    private static long when(Map<String, Object> av) {
        return Json.lng(firstNonNull(av.get("startTime"), av.get("arrivalTime"), av.get("finishTime")), 0);
    }

    private static List<Object> ids(List<Map<String, Object>> users) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> u : users) out.add(u.get("zfAppUserId"));
        return out;
    }

    private Map<String, Object> accomplishedOfPlan(Object planId) {
        return Json.lng(planId, -1) > 0 ? store.find("accomplishedVisits", "zfPlannedVisitId", planId) : null;
    }

    private Map<String, Object> plan(Object planId) {
        return Json.lng(planId, -1) > 0 ? store.find("plannedVisits", "zfPlannedVisitId", planId) : null;
    }

    // ---- planned visits -------------------------------------------------------------------------

    /**
     * zfPlannedVisits. cmd=GET data {day, month, year}: this device's plans of that day; data
     * {zfPlannedVisitId}: that plan. Reply data {visits: {"<zfCompanyId>": [{plan, customer,
     * contacts, results, user}]}}, or visits [] when there is none. cmd=POST: saves a plan (new
     * when zfPlannedVisitId is not a known id) and answers the plan object itself.
     */
    Map<String, Object> planned(Map<String, String> f) {
        Map<String, Object> d = data(f);
        if ("POST".equals(cmd(f))) return savePlan(d);
        List<Map<String, Object>> plans = new ArrayList<>();
        if (!Json.blank(d.get("zfPlannedVisitId"))) {
            Map<String, Object> p = plan(d.get("zfPlannedVisitId"));
            if (p != null) plans.add(p);
        } else {
            knownDevice(f);
            LocalDate day = requestedDay(d);
            List<Object> users = ids(store.usersOfDevice(f.get("deviceId")));
            for (Map<String, Object> p : store.table("plannedVisits")) {
                if (Store.containsSame(users, p.get("zfAppUserId")) && p.get("startTime") != null
                        && dayOf(Json.lng(p.get("startTime"), 0), p).equals(day)) plans.add(p);
            }
        }
        plans.sort(Comparator.comparingLong(p -> Json.lng(p.get("startTime"), 0)));
        return ok(Json.obj("visits", grouped(plans, "plan")));
    }

    private Map<String, Object> savePlan(Map<String, Object> d) {
        Map<String, Object> p = plan(d.get("zfPlannedVisitId"));
        if (p == null) {
            Map<String, Object> user = store.appUser(d.get("zfAppUserId"));
            if (user == null) throw new Fail(404, "unknown app user");
            Map<String, Object> rec = Json.copyMap(d);
            rec.remove("zfPlannedVisitId");
            if (Json.lng(rec.get("zfVisitTypeId"), -1) < 0) rec.remove("zfVisitTypeId");
            rec.put("accountId", user.get("accountId"));
            rec.put("status", "p");
            rec.put("createdByApp", Boolean.TRUE);
            p = store.add("plannedVisits", rec);
        } else {
            for (String k : new String[] {"startTime", "endTime", "dstOffset", "timezoneId", "duration", "title", "zfCustomerId", "zfVisitTypeId"}) {
                if (d.containsKey(k) && !(k.equals("zfVisitTypeId") && Json.lng(d.get(k), -1) < 0)) p.put(k, d.get(k));
            }
            p.put("mTime", Store.now());
        }
        return ok(planOut(p));
    }

    /** A plan as the app's savePlannedVisit reads it, with what its finished visit adds. */
    private Map<String, Object> planOut(Map<String, Object> p) {
        Map<String, Object> m = Json.copyMap(p);
        Map<String, Object> av = accomplishedOfPlan(p.get("zfPlannedVisitId"));
        if (av != null) {
            m.put("zfAccomplishedVisitId", av.get("zfAccomplishedVisitId"));
            if (av.get("finishTime") != null) m.put("finishTime", av.get("finishTime"));
            Object in = readingOf(av.get("startPayload"), "readingCheckin");
            if (in != null) m.put("startPayload", Json.obj("result", Json.obj("readingCheckin", in)));
            Object out = readingOf(av.get("finishPayload"), "readingCheckout");
            if (out != null) m.put("finishPayload", Json.obj("result", Json.obj("readingCheckin", out)));
            if (av.get("customVisitResult") != null) m.put("customVisitResult", av.get("customVisitResult"));
        }
        return m;
    }

    private static Object readingOf(Object payload, String key) {
        Map<String, Object> m = Json.map(payload);
        return m == null ? null : Json.copy(m.get(key));
    }

    /** {"<zfCompanyId>": [bag, ...]}, or an empty array when there is nothing (the app reads that as "none"). */
    private Object grouped(List<Map<String, Object>> recs, String kind) {
        if (recs.isEmpty()) return new ArrayList<>();
        Map<String, Object> byCompany = new LinkedHashMap<>();
        for (Map<String, Object> r : recs) {
            String company = Json.str(firstNonNull(r.get("zfCompanyId"), "0"));
            List<Object> l = Json.list(byCompany.computeIfAbsent(company, k -> new ArrayList<>()));
            Map<String, Object> bag = Json.obj(kind, kind.equals("plan") ? planOut(r) : visitAsPlan(r));
            Map<String, Object> c = store.find("customers", "zfCustomerId", r.get("zfCustomerId"));
            if (c != null) {
                Map<String, Object> co = customerOut(c, false);
                Object contacts = co.remove("contacts");
                bag.put("customer", co);
                if (contacts != null) bag.put("contacts", contacts);
            }
            Map<String, Object> companyRec = store.companyOfAccount(r.get("accountId"));
            if (companyRec != null) bag.put("results", Json.copy(companyRec.get("visitResults")));
            Map<String, Object> user = store.appUser(r.get("zfAppUserId"));
            if (user != null) bag.put("user", appUserOut(user));
            if (kind.equals("visit") && companyRec != null && r.get("zfVisitResultId") != null) {
                for (Map<String, Object> vr : Json.maps(companyRec.get("visitResults"))) {
                    if (Json.same(vr.get("zfVisitResultId"), r.get("zfVisitResultId"))) {
                        bag.put("result", Json.obj("zfVisitResultId", vr.get("zfVisitResultId"), "zfCustomerId", r.get("zfCustomerId"),
                                "result", vr.get("result"), "status", vr.get("status"), "accountId", vr.get("accountId")));
                    }
                }
            }
            l.add(bag);
        }
        return byCompany;
    }

    // ---- finished visits ------------------------------------------------------------------------

    /** A finished visit in the plan form that zfAccomplishedVisits (by day) answers with. */
    private Map<String, Object> visitAsPlan(Map<String, Object> av) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("zfAccomplishedVisitId", av.get("zfAccomplishedVisitId"));
        m.put("zfPlannedVisitId", av.get("zfPlannedVisitId"));
        m.put("zfCustomerId", av.get("zfCustomerId"));
        m.put("zfVisitTypeId", av.get("zfVisitTypeId"));
        long start = when(av);
        m.put("startTime", start);
        if (av.get("finishTime") != null) {
            long finish = Json.lng(av.get("finishTime"), start);
            m.put("finishTime", finish);
            m.put("endTime", finish);
            m.put("duration", Math.max(0, finish - start));
        }
        m.put("dstOffset", av.get("dstOffset"));
        m.put("customVisitResult", av.get("customVisitResult"));
        m.put("customVisitDescription", av.get("customVisitDescription"));
        Map<String, Object> p = plan(av.get("zfPlannedVisitId"));
        if (p != null) m.put("title", p.get("title"));
        Object in = readingOf(av.get("startPayload"), "readingCheckin");
        if (in != null) m.put("startPayload", Json.obj("result", Json.obj("readingCheckin", in)));
        if (av.get("finishTime") != null) {
            Object out = readingOf(av.get("finishPayload"), "readingCheckout");
            m.put("finishPayload", Json.obj("result", out == null ? new LinkedHashMap<>() : Json.obj("readingCheckin", out)));
        }
        Map<String, Object> inner = new LinkedHashMap<>();
        Object tags = readingOf(av.get("finishPayload"), "tags");
        Object tasks = readingOf(av.get("arrivalPayload"), "tasks");
        if (tags != null) inner.put("tags", tags);
        if (tasks != null) inner.put("tasks", tasks);
        if (!inner.isEmpty()) m.put("payload", inner);
        m.values().removeIf(v -> v == null);
        return m;
    }

    /** zfAccomplishedVisits, cmd=GET, data {day, month, year}: this device's finished visits of that day. */
    Map<String, Object> accomplishedByDay(Map<String, String> f) {
        knownDevice(f);
        LocalDate day = requestedDay(data(f));
        List<Object> users = ids(store.usersOfDevice(f.get("deviceId")));
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> av : store.table("accomplishedVisits")) {
            if (Store.containsSame(users, av.get("zfAppUserId")) && when(av) > 0 && !"c".equals(av.get("status"))
                    && dayOf(when(av), av).equals(day)) found.add(av);
        }
        found.sort(Comparator.comparingLong(VisitEndpoints::when));
        return ok(Json.obj("visits", grouped(found, "visit")));
    }

    /**
     * zfAccomplishedPag, cmd=GET, currentPage (from 0), pageSize, data {zfAccomplishedVisitId} |
     * {zfCustomerId} | {startTimestamp, endTimestamp}: finished visits of this device's accounts
     * (the time range only its own), newest first. Reply {data:{visits:[...]}, pagination}.
     */
    Map<String, Object> accomplishedPage(Map<String, String> f) {
        Map<String, Object> d = data(f);
        boolean known = store.device(f.get("deviceId")) != null;
        List<Object> accounts = store.accountsOfDevice(f.get("deviceId"));
        List<Object> users = ids(store.usersOfDevice(f.get("deviceId")));
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> av : store.table("accomplishedVisits")) {
            if ("c".equals(av.get("status")) || (known && !Store.containsSame(accounts, av.get("accountId")))) continue;
            if (!Json.blank(d.get("zfAccomplishedVisitId"))) {
                if (!Json.same(av.get("zfAccomplishedVisitId"), d.get("zfAccomplishedVisitId"))) continue;
            } else if (!Json.blank(d.get("zfCustomerId"))) {
                if (!Json.same(av.get("zfCustomerId"), d.get("zfCustomerId"))) continue;
            } else if (d.get("startTimestamp") != null && d.get("endTimestamp") != null) {
                long t = when(av);
                if (t < Json.lng(d.get("startTimestamp"), 0) || t > Json.lng(d.get("endTimestamp"), 0)) continue;
                if (known && !Store.containsSame(users, av.get("zfAppUserId"))) continue;
            }
            found.add(av);
        }
        found.sort(Comparator.comparingLong(VisitEndpoints::when).reversed());
        Map<String, Object> pagination = new LinkedHashMap<>();
        List<Object> out = new ArrayList<>();
        for (Object av : page(found, f, 20, pagination)) out.add(visitOut(Json.map(av)));
        Map<String, Object> reply = ok(Json.obj("visits", out));
        reply.put("pagination", pagination);
        return reply;
    }

    /** A finished visit as the app's Gson AccomplishedVisit reads it. */
    private Map<String, Object> visitOut(Map<String, Object> av) {
        Map<String, Object> m = Json.copyMap(av);
        for (String k : new String[] {"arrivalPayload", "startPayload", "finishPayload"}) {
            if (m.containsKey(k) && Json.map(m.get(k)) == null) m.remove(k);
        }
        if (m.containsKey("dstOffset") && Json.lng(m.get("dstOffset"), Long.MIN_VALUE) == Long.MIN_VALUE) m.remove("dstOffset");
        Map<String, Object> user = appUserOut(store.appUser(av.get("zfAppUserId")));
        if (user != null) m.put("zfAppUser", user);
        Map<String, Object> c = customerOut(store.find("customers", "zfCustomerId", av.get("zfCustomerId")), true);
        if (c != null) m.put("customer", c);
        m.put("quizzes", quizzesOf(av));
        return m;
    }

    /** The form answers given for this visit, laid out as quizzes with their questions' answers. */
    private List<Object> quizzesOf(Map<String, Object> av) {
        List<Map<String, Object>> answers = new ArrayList<>();
        for (Map<String, Object> a : store.table("quizAnswers")) {
            if (Json.same(a.get("zfAccomplishedVisitId"), av.get("zfAccomplishedVisitId"))
                    || (Json.lng(av.get("zfPlannedVisitId"), -1) > 0 && Json.same(a.get("zfPlannedVisitId"), av.get("zfPlannedVisitId")))) answers.add(a);
        }
        List<Object> quizzes = new ArrayList<>();
        if (answers.isEmpty()) return quizzes;
        Set<Integer> used = new HashSet<>();
        Map<String, Object> p = plan(av.get("zfPlannedVisitId"));
        for (Map<String, Object> quiz : Json.maps(p == null ? null : p.get("ZfVisitQuizzes"))) {
            Object qs = quiz.get("questions");
            if (qs instanceof String) {
                try {
                    qs = Json.parse((String) qs);
                } catch (IllegalArgumentException e) {
                    qs = null;
                }
            }
            List<Object> outQs = new ArrayList<>();
            for (Map<String, Object> q : Json.maps(qs)) {
                List<Object> ans = new ArrayList<>();
                for (int k = 0; k < answers.size(); k++) {
                    if (Json.same(answers.get(k).get("zfQuizQuestionId"), q.get("zfVisitQuizQuestionId"))) {
                        ans.add(answerOut(answers.get(k)));
                        used.add(k);
                    }
                }
                if (ans.isEmpty()) continue;
                Map<String, Object> qq = Json.copyMap(q);
                qq.putIfAbsent("zfVisitQuizId", firstNonNull(quiz.get("zfQuizId"), "0"));
                qq.putIfAbsent("status", "a");
                qq.put("answers", ans);
                outQs.add(qq);
            }
            if (!outQs.isEmpty()) quizzes.add(Json.obj("title", Json.str(quiz.get("title")), "zfQuizId", quiz.get("zfQuizId"), "questions", outQs));
        }
        Map<String, Object> loose = new LinkedHashMap<>();
        for (int k = 0; k < answers.size(); k++) {
            if (used.contains(k)) continue;
            Map<String, Object> a = answers.get(k);
            Map<String, Object> q = Json.map(loose.computeIfAbsent(Json.str(a.get("zfQuizQuestionId")), key -> Json.obj(
                    "zfVisitQuizId", Json.str(firstNonNull(a.get("zfVisitQuizId"), a.get("zfQuizId"), "0")),
                    "zfVisitQuizQuestionId", a.get("zfQuizQuestionId"), "status", "a", "answers", new ArrayList<>())));
            Json.list(q.get("answers")).add(answerOut(a));
        }
        if (!loose.isEmpty()) quizzes.add(Json.obj("title", "", "questions", new ArrayList<>(loose.values())));
        return quizzes;
    }

    private static Map<String, Object> answerOut(Map<String, Object> a) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (String k : new String[] {"timestamp", "lat", "lon", "columnAAnswer", "columnBAnswer"}) {
            if (a.get(k) != null) m.put(k, Json.copy(a.get(k)));
        }
        return m;
    }

    // ---- check-in / check-out -------------------------------------------------------------------

    /**
     * zfCheckInOut, cmd=POST. data {arrivals, checkIns, checkOuts, cancels}, each keyed by the
     * app's local row id: builds the finished visit (one per row, reused across requests) and
     * answers {arrivals|checkIns|checkOuts: {rowId: {zfAccomplishedVisitId, zfPlannedVisitId,
     * ZfCustomer?}}, cancelations: {rowId: {zfPlannedVisitId}}}. data {updates: {rowId:
     * {zfAccomplishedVisitId, zfCompanyId, payload:{tasks}}}}: stores task answers.
     */
    Map<String, Object> checkInOut(Map<String, String> f) {
        Map<String, Object> d = data(f);
        if (d.containsKey("updates")) return taskUpdates(f, d);
        String deviceId = Json.str(knownDevice(f).get("deviceId"));
        Map<String, Object> reply = Json.obj("arrivals", new LinkedHashMap<>(), "checkIns", new LinkedHashMap<>(),
                "checkOuts", new LinkedHashMap<>(), "cancelations", new LinkedHashMap<>());
        String[][] sections = {{"arrivals", "arrival"}, {"checkIns", "checkIn"}, {"checkOuts", "checkOut"}};
        for (String[] s : sections) {
            Map<String, Object> entries = Json.map(d.get(s[0]));
            if (entries == null) continue;
            for (Map.Entry<String, Object> row : entries.entrySet()) {
                Map<String, Object> e = Json.map(row.getValue());
                if (e == null) continue;
                Map<String, Object> av = resolve(deviceId, row.getKey(), e);
                Map<String, Object> newCustomer = ensureCustomer(av, e);
                apply(s[1], av, e);
                Map<String, Object> out = Json.obj("zfAccomplishedVisitId", av.get("zfAccomplishedVisitId"));
                if (av.get("zfPlannedVisitId") != null) out.put("zfPlannedVisitId", av.get("zfPlannedVisitId"));
                if (newCustomer != null) out.put("ZfCustomer", customerOut(newCustomer, false));
                Json.map(reply.get(s[0])).put(row.getKey(), out);
                logEvent(s[1], deviceId, row.getKey(), av.get("zfAccomplishedVisitId"), e);
            }
        }
        Map<String, Object> cancels = Json.map(firstNonNull(d.get("cancels"), d.get("cancelations")));
        if (cancels != null) {
            for (Map.Entry<String, Object> row : cancels.entrySet()) {
                Map<String, Object> e = Json.map(row.getValue());
                if (e == null) continue;
                Map<String, Object> info = Json.obj("zfVisitCancelReasonId", e.get("zfVisitCancelReasonId"),
                        "customVisitCancelReason", e.get("customVisitCancelReason"), "infoVisitCancelReason", e.get("infoVisitCancelReason"),
                        "time", e.get("time"), "lat", e.get("lat"), "lon", e.get("lon"), "payload", Json.copy(e.get("payload")), "deviceId", deviceId);
                info.values().removeIf(v -> v == null);
                Map<String, Object> p = plan(e.get("zfPlannedVisitId"));
                if (p != null) {
                    p.put("status", "c");
                    p.put("cancel", info);
                }
                Map<String, Object> av = Json.lng(e.get("zfAccomplishedVisitId"), -1) > 0
                        ? store.find("accomplishedVisits", "zfAccomplishedVisitId", e.get("zfAccomplishedVisitId")) : byRow(deviceId, row.getKey());
                if (av != null) {
                    av.put("status", "c");
                    av.put("cancel", info);
                }
                Json.map(reply.get("cancelations")).put(row.getKey(), Json.obj("zfPlannedVisitId", p == null ? null : p.get("zfPlannedVisitId")));
                logEvent("cancel", deviceId, row.getKey(), av == null ? null : av.get("zfAccomplishedVisitId"), e);
            }
        }
        return ok(reply);
    }

    private void logEvent(String kind, String deviceId, String rowId, Object accomplishedId, Map<String, Object> entry) {
        store.add("checkInOutEvents", Json.obj("kind", kind, "deviceId", deviceId, "rowId", rowId,
                "zfAccomplishedVisitId", accomplishedId, "zfPlannedVisitId", entry.get("zfPlannedVisitId"), "entry", Json.copy(entry)));
    }

    private Map<String, Object> byRow(String deviceId, String rowId) {
        for (Map<String, Object> x : store.table("accomplishedVisits")) {
            List<Object> rows = Json.list(x.get("_rows"));
            if (rows != null && Store.containsSame(rows, deviceId + ":" + rowId)) return x;
        }
        return null;
    }

    /** The finished visit of this event: by its id, by the app's row, by the plan, or a new one. */
    private Map<String, Object> resolve(String deviceId, String rowId, Map<String, Object> e) {
        Map<String, Object> av = null;
        if (Json.lng(e.get("zfAccomplishedVisitId"), -1) > 0) av = store.find("accomplishedVisits", "zfAccomplishedVisitId", e.get("zfAccomplishedVisitId"));
        if (av == null) av = byRow(deviceId, rowId);
        long planId = Json.lng(e.get("zfPlannedVisitId"), -1);
        if (av == null) av = accomplishedOfPlan(planId);
        if (av == null) {
            Map<String, Object> p = plan(planId);
            Map<String, Object> company = store.company(e.get("zfCompanyId"));
            Object account = company != null ? company.get("accountId") : p != null ? p.get("accountId") : null;
            Map<String, Object> user = account != null ? store.userOfDeviceIn(deviceId, account) : null;
            if (user == null && p != null) user = store.appUser(p.get("zfAppUserId"));
            if (user == null && !store.usersOfDevice(deviceId).isEmpty()) user = store.usersOfDevice(deviceId).get(0);
            if (account == null && user != null) account = user.get("accountId");
            av = Json.obj("accountId", account, "zfCompanyId", company != null ? company.get("zfCompanyId") : null,
                    "zfAppUserId", user == null ? null : user.get("zfAppUserId"), "zfPlannedVisitId", p == null ? null : p.get("zfPlannedVisitId"),
                    "zfCustomerId", Json.lng(e.get("zfCustomerId"), -1) > 0 ? e.get("zfCustomerId") : p == null ? null : p.get("zfCustomerId"),
                    "dstOffset", p == null ? null : p.get("dstOffset"), "_rows", new ArrayList<>());
            av.values().removeIf(v -> v == null);
            av = store.add("accomplishedVisits", av);
        }
        List<Object> rows = Json.list(av.get("_rows"));
        if (rows == null) av.put("_rows", rows = new ArrayList<>());
        if (!Store.containsSame(rows, deviceId + ":" + rowId)) rows.add(deviceId + ":" + rowId);
        if (av.get("zfPlannedVisitId") == null && planId > 0 && plan(planId) != null) av.put("zfPlannedVisitId", planId);
        return av;
    }

    /** Creates the customer a visit names only by text (customCustomer or payload.customer). */
    private Map<String, Object> ensureCustomer(Map<String, Object> av, Map<String, Object> e) {
        if (Json.lng(av.get("zfCustomerId"), -1) > 0) return null;
        if (Json.lng(e.get("zfCustomerId"), -1) > 0) {
            av.put("zfCustomerId", e.get("zfCustomerId"));
            return null;
        }
        Map<String, Object> payload = Json.map(e.get("payload"));
        Map<String, Object> given = payload == null ? null : Json.map(payload.get("customer"));
        Object name = firstNonNull(e.get("customCustomer"), given == null ? null : given.get("name"));
        if (Json.blank(name)) return null;
        Map<String, Object> c = given == null ? new LinkedHashMap<>() : Json.copyMap(given);
        c.remove("zfCustomerId");
        c.put("name", Json.str(name));
        c.put("accountId", av.get("accountId"));
        if (e.get("lat") != null) c.putIfAbsent("lat", e.get("lat"));
        if (e.get("lon") != null) c.putIfAbsent("lon", e.get("lon"));
        c.put("createdBy", av.get("zfAppUserId"));
        c = store.add("customers", c);
        av.put("zfCustomerId", c.get("zfCustomerId"));
        return c;
    }

    private void apply(String kind, Map<String, Object> av, Map<String, Object> e) {
        Map<String, Object> payload = Json.map(Json.copy(e.get("payload")));
        if (Json.lng(e.get("zfVisitTypeId"), -1) >= 0) av.put("zfVisitTypeId", e.get("zfVisitTypeId"));
        for (String k : new String[] {"customVisitType", "customVisitDescription", "customVisitResult"}) {
            if (e.get(k) != null) av.put(k, e.get(k));
        }
        Object time = firstNonNull(e.get("time"), Store.now());
        String prefix = kind.equals("arrival") ? "arrival" : kind.equals("checkIn") ? "start" : "finish";
        av.put(prefix + "Time", time);
        if (e.get("lat") != null) av.put(prefix + "Lat", e.get("lat"));
        if (e.get("lon") != null) av.put(prefix + "Lon", e.get("lon"));
        if (payload != null) {
            Map<String, Object> old = Json.map(av.get(prefix + "Payload"));
            if (old != null && old.get("tasks") != null) payload.putIfAbsent("tasks", old.get("tasks"));
            av.put(prefix + "Payload", payload);
        }
        if (kind.equals("checkOut") && Json.lng(e.get("zfVisitResultId"), -1) >= 0) av.put("zfVisitResultId", e.get("zfVisitResultId"));
        Map<String, Object> p = plan(av.get("zfPlannedVisitId"));
        if (p != null) {
            p.put("zfAccomplishedVisitId", av.get("zfAccomplishedVisitId"));
            String now = Json.str(p.get("status"));
            String next = kind.equals("arrival") ? "w" : kind.equals("checkIn") ? "s" : "f";
            if (!"c".equals(now) && PLAN_ORDER.indexOf(next) > PLAN_ORDER.indexOf(now == null ? "p" : now)) p.put("status", next);
        }
    }

    private Map<String, Object> taskUpdates(Map<String, String> f, Map<String, Object> d) {
        long updated = 0;
        Map<String, Object> updates = Json.map(d.get("updates"));
        for (Map.Entry<String, Object> row : (updates == null ? new LinkedHashMap<String, Object>() : updates).entrySet()) {
            Map<String, Object> u = Json.map(row.getValue());
            if (u == null) continue;
            Map<String, Object> inner = Json.map(u.get("payload"));
            Object tasks = Json.copy(inner == null ? null : inner.get("tasks"));
            Map<String, Object> av = store.find("accomplishedVisits", "zfAccomplishedVisitId", u.get("zfAccomplishedVisitId"));
            if (av != null && tasks != null) {
                Map<String, Object> ap = Json.map(av.get("arrivalPayload"));
                if (ap == null) av.put("arrivalPayload", ap = new LinkedHashMap<>());
                ap.put("tasks", tasks);
                updated++;
            }
            store.add("taskUpdates", Json.obj("deviceId", f.get("deviceId"), "rowId", row.getKey(),
                    "zfAccomplishedVisitId", u.get("zfAccomplishedVisitId"), "zfCompanyId", u.get("zfCompanyId"), "tasks", tasks));
        }
        return ok(Json.obj("updated", updated));
    }

    /** zfQuizAnswers, cmd=POST, data {answers:[...]}: stores each answer (it names its visit). */
    Map<String, Object> quizAnswers(Map<String, String> f) {
        long saved = 0;
        for (Map<String, Object> a : Json.maps(data(f).get("answers"))) {
            Map<String, Object> m = Json.copyMap(a);
            m.put("deviceId", f.get("deviceId"));
            m.put("receivedAt", Store.now());
            store.add("quizAnswers", m);
            saved++;
        }
        return ok(Json.obj("saved", saved));
    }

    // ---- overview -------------------------------------------------------------------------------

    /** zfVisitsOverview, cmd=GET, data {startTime, endTime, zfCompanyId, zfAppUserId}: figures for that user and period. */
    Map<String, Object> overview(Map<String, String> f) {
        Map<String, Object> d = data(f);
        long from = Json.lng(d.get("startTime"), 0), to = Json.lng(d.get("endTime"), Store.now());
        Object user = d.get("zfAppUserId");
        Map<String, Object> company = store.company(d.get("zfCompanyId"));
        Object account = company != null ? company.get("accountId") : null;
        if (account == null && store.appUser(user) != null) account = store.appUser(user).get("accountId");
        long planned = 0, canceled = 0;
        for (Map<String, Object> p : store.table("plannedVisits")) {
            long t = Json.lng(p.get("startTime"), -1);
            if (!Json.same(p.get("zfAppUserId"), user) || (account != null && !Json.same(p.get("accountId"), account)) || t < from || t > to) continue;
            planned++;
            if ("c".equals(p.get("status"))) canceled++;
        }
        List<Map<String, Object>> visits = new ArrayList<>();
        for (Map<String, Object> av : store.table("accomplishedVisits")) {
            long t = when(av);
            if (Json.same(av.get("zfAppUserId"), user) && (account == null || Json.same(av.get("accountId"), account))
                    && !"c".equals(av.get("status")) && t >= from && t <= to) visits.add(av);
        }
        visits.sort(Comparator.comparingLong(VisitEndpoints::when));
        long fromPlan = 0, durSum = 0, durCount = 0, waitSum = 0, waitCount = 0, gapSum = 0, gapCount = 0;
        Set<String> customers = new HashSet<>();
        Map<String, Object> prev = null;
        for (Map<String, Object> av : visits) {
            if (Json.lng(av.get("zfPlannedVisitId"), -1) > 0) fromPlan++;
            if (av.get("zfCustomerId") != null) customers.add(Json.str(av.get("zfCustomerId")));
            long start = Json.lng(av.get("startTime"), -1), finish = Json.lng(av.get("finishTime"), -1), arrival = Json.lng(av.get("arrivalTime"), -1);
            if (start > 0 && finish >= start) { durSum += finish - start; durCount++; }
            if (arrival > 0 && start >= arrival) { waitSum += start - arrival; waitCount++; }
            long prevFinish = prev == null ? -1 : Json.lng(prev.get("finishTime"), -1);
            if (prevFinish > 0 && when(av) > prevFinish) { gapSum += when(av) - prevFinish; gapCount++; }
            prev = av;
        }
        List<Object> days = new ArrayList<>();
        LocalDate last = dayOf(to, null);
        for (LocalDate day = dayOf(from, null); !day.isAfter(last) && days.size() < 400; day = day.plusDays(1)) {
            long n = 0;
            for (Map<String, Object> av : visits) if (dayOf(when(av), av).equals(day)) n++;
            days.add(Json.obj("day", day.toString(), "totalAccomplished", n));
        }
        long portfolio = 0;
        for (Map<String, Object> c : store.all("customers", "accountId", account)) if (!"d".equalsIgnoreCase(Json.str(c.get("status")))) portfolio++;
        return ok(Json.obj(
                "totalPlanned", planned,
                "totalAccomplished", (long) visits.size(),
                "totalAccomplishedPlanned", fromPlan,
                "totalAccomplishedNotPlanned", visits.size() - fromPlan,
                "totalPlannedCanceled", canceled,
                "totalDurationInSeconds", durSum,
                "averageVisitDuration", durCount == 0 ? 0L : durSum / durCount,
                "averageVisitInterval", gapCount == 0 ? 0L : gapSum / gapCount,
                "averageVisitWaitingTime", waitCount == 0 ? 0L : waitSum / waitCount,
                "portfolioVisits", Json.obj("all", Json.obj("size", portfolio, "visits", (long) visits.size(), "uniqueVisits", (long) customers.size())),
                "days", days));
    }
}
