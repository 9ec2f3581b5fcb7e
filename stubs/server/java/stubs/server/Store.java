/*
 * Stand-in, not product code: part of the app's local test server (stubs/server). The in-memory
 * data it holds: named tables of JSON objects, id counters, and the lookups the endpoints share
 * (device -> app users by phone, account -> company). Nothing is written to disk.
 */
package stubs.server;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class Store {
    /** First value of each kind of id, so ids of different kinds do not look alike. */
    private static final Map<String, Long> BASES = new HashMap<>();
    static {
        BASES.put("zfCompanyId", 100L);
        BASES.put("accountId", 500L);
        BASES.put("zfAppUserId", 1000L);
        BASES.put("deviceId", 7000L);
        BASES.put("zfCustomerId", 3000L);
        BASES.put("zfCustomerContactId", 3500L);
        BASES.put("zfPlannedVisitId", 4000L);
        BASES.put("zfAccomplishedVisitId", 6000L);
        BASES.put("zfListId", 800L);
        BASES.put("zfListItemId", 900L);
        BASES.put("zfVisitResultId", 200L);
        BASES.put("zfVisitTypeId", 300L);
        BASES.put("zfVisitCancelReasonId", 400L);
    }

    /** Id field of each table; tables not listed use "id". */
    private static final Map<String, String> ID_FIELDS = new HashMap<>();
    static {
        ID_FIELDS.put("companies", "zfCompanyId");
        ID_FIELDS.put("appUsers", "zfAppUserId");
        ID_FIELDS.put("devices", "deviceId");
        ID_FIELDS.put("customers", "zfCustomerId");
        ID_FIELDS.put("plannedVisits", "zfPlannedVisitId");
        ID_FIELDS.put("accomplishedVisits", "zfAccomplishedVisitId");
        ID_FIELDS.put("lists", "zfListId");
        ID_FIELDS.put("alerts", "alertId");
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    private final Map<String, List<Map<String, Object>>> tables = new TreeMap<>();
    private final Map<String, Long> counters = new HashMap<>();

    List<Map<String, Object>> table(String name) {
        return tables.computeIfAbsent(name, k -> new ArrayList<>());
    }

    Map<String, Object> counts() {
        Map<String, Object> m = new LinkedHashMap<>();
        for (Map.Entry<String, List<Map<String, Object>>> e : tables.entrySet()) m.put(e.getKey(), (long) e.getValue().size());
        return m;
    }

    void clear() {
        tables.clear();
        counters.clear();
    }

    static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    long nextId(String field) {
        long n = Math.max(counters.getOrDefault(field, 0L), BASES.getOrDefault(field, 0L)) + 1;
        counters.put(field, n);
        return n;
    }

    /** Gives rec[field] a new id when it has none (absent, empty or a number <= 0). */
    Object ensureId(Map<String, Object> rec, String field) {
        Object v = rec.get(field);
        long n = Json.lng(v, Long.MIN_VALUE);
        if (Json.blank(v) || (n != Long.MIN_VALUE && n <= 0)) {
            v = nextId(field);
            rec.put(field, v);
        } else if (n > counters.getOrDefault(field, 0L)) {
            counters.put(field, n);
        }
        return v;
    }

    Map<String, Object> find(String table, String field, Object value) {
        if (value == null) return null;
        for (Map<String, Object> r : table(table)) if (Json.same(r.get(field), value)) return r;
        return null;
    }

    List<Map<String, Object>> all(String table, String field, Object value) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> r : table(table)) if (Json.same(r.get(field), value)) out.add(r);
        return out;
    }

    /** Fills defaults and ids the endpoints rely on, then stores the record. */
    Map<String, Object> add(String table, Map<String, Object> r) {
        ensureId(r, ID_FIELDS.getOrDefault(table, "id"));
        switch (table) {
            case "companies":
                ensureId(r, "accountId");
                r.putIfAbsent("status", "a");
                r.putIfAbsent("cTime", now());
                if (Json.map(r.get("config")) == null) r.put("config", new LinkedHashMap<String, Object>());
                child(r, "visitResults", "zfVisitResultId");
                child(r, "visitTypes", "zfVisitTypeId");
                child(r, "visitCancelReasons", "zfVisitCancelReasonId");
                break;
            case "appUsers":
            case "customers":
            case "plannedVisits":
            case "accomplishedVisits":
            case "lists":
                linkAccount(r);
                r.putIfAbsent("status", "a");
                break;
            case "alerts":
                r.putIfAbsent("status", "a");
                break;
            case "devices":
                r.putIfAbsent("deviceKey", randomHex(16));
                r.putIfAbsent("status", "a");
                r.putIfAbsent("cTime", now());
                break;
            default:
                r.putIfAbsent("time", now());
        }
        if (table.equals("plannedVisits")) {
            r.put("status", Json.blank(r.get("status")) || "a".equals(r.get("status")) ? "p" : r.get("status"));
            if (r.get("duration") == null && r.get("startTime") != null && r.get("endTime") != null) {
                r.put("duration", Json.lng(r.get("endTime"), 0) - Json.lng(r.get("startTime"), 0));
            }
        }
        if (table.equals("customers")) {
            for (Map<String, Object> c : Json.maps(r.get("contacts"))) {
                ensureId(c, "zfCustomerContactId");
                c.put("zfCustomerId", r.get("zfCustomerId"));
                for (Map<String, Object> m : Json.maps(c.get("methods"))) {
                    ensureId(m, "zfCustomerContactMethodId");
                    m.put("zfCustomerContactId", c.get("zfCustomerContactId"));
                }
            }
        }
        if (table.equals("lists")) {
            for (Map<String, Object> it : Json.maps(r.get("items"))) {
                ensureId(it, "zfListItemId");
                it.put("zfListId", r.get("zfListId"));
                it.putIfAbsent("status", "a");
                if (Json.lng(it.get("value"), Long.MIN_VALUE) == Long.MIN_VALUE && !(it.get("value") instanceof Double)) it.put("value", "0");
            }
        }
        table(table).add(r);
        return r;
    }

    private void child(Map<String, Object> company, String key, String idField) {
        if (Json.list(company.get(key)) == null) company.put(key, new ArrayList<Object>());
        for (Map<String, Object> m : Json.maps(company.get(key))) {
            ensureId(m, idField);
            m.putIfAbsent("accountId", company.get("accountId"));
            m.putIfAbsent("status", "a");
        }
    }

    /** Completes accountId / zfCompanyId from each other or from the record's app user. */
    private void linkAccount(Map<String, Object> r) {
        if (r.get("accountId") == null && r.get("zfAppUserId") != null) {
            Map<String, Object> u = find("appUsers", "zfAppUserId", r.get("zfAppUserId"));
            if (u != null) r.put("accountId", u.get("accountId"));
        }
        if (r.get("accountId") == null && r.get("zfCompanyId") != null) {
            Map<String, Object> c = company(r.get("zfCompanyId"));
            if (c != null) r.put("accountId", c.get("accountId"));
        }
        if (r.get("zfCompanyId") == null && r.get("accountId") != null) {
            Map<String, Object> c = companyOfAccount(r.get("accountId"));
            if (c != null) r.put("zfCompanyId", c.get("zfCompanyId"));
        }
    }

    // ---- shared lookups ------------------------------------------------------------------------

    Map<String, Object> company(Object zfCompanyId) {
        return find("companies", "zfCompanyId", zfCompanyId);
    }

    Map<String, Object> companyOfAccount(Object accountId) {
        return find("companies", "accountId", accountId);
    }

    Map<String, Object> device(Object deviceId) {
        return find("devices", "deviceId", deviceId);
    }

    Map<String, Object> appUser(Object zfAppUserId) {
        return find("appUsers", "zfAppUserId", zfAppUserId);
    }

    /** App users of a device: those it signed up for (same phone) or that name it as active device. */
    List<Map<String, Object>> usersOfDevice(Object deviceId) {
        List<Map<String, Object>> out = new ArrayList<>();
        Map<String, Object> d = device(deviceId);
        if (d == null) return out;
        for (Map<String, Object> u : table("appUsers")) {
            if (Json.same(u.get("activeDeviceId"), deviceId) || samePhone(u.get("phoneNumber"), d.get("phoneNumber"))) out.add(u);
        }
        return out;
    }

    Map<String, Object> userOfDeviceIn(Object deviceId, Object accountId) {
        for (Map<String, Object> u : usersOfDevice(deviceId)) if (Json.same(u.get("accountId"), accountId)) return u;
        return null;
    }

    List<Object> accountsOfDevice(Object deviceId) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> u : usersOfDevice(deviceId)) if (!containsSame(out, u.get("accountId"))) out.add(u.get("accountId"));
        return out;
    }

    static boolean containsSame(List<?> l, Object v) {
        for (Object o : l) if (Json.same(o, v)) return true;
        return false;
    }

    static String digits(Object phone) {
        return phone == null ? "" : Json.str(phone).replaceAll("\\D", "");
    }

    /** Same number, allowing one side to carry a country or area prefix the other lacks. */
    static boolean samePhone(Object a, Object b) {
        String x = digits(a), y = digits(b);
        if (x.isEmpty() || y.isEmpty()) return false;
        if (x.equals(y)) return true;
        return Math.min(x.length(), y.length()) >= 8 && (x.endsWith(y) || y.endsWith(x));
    }
}
