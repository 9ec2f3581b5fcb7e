/*
 * Stand-in, not product code: part of the app's local test server (stubs/server). Shared pieces of
 * the endpoint classes: the reply envelope {"status":{"code","message"},"data"}, reading the "data"
 * form field, paging, and the reply forms of app users and customers.
 */
package stubs.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

abstract class Endpoints {
    /** Thrown by an endpoint to answer with a status code other than 200. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    final Store store;

    Endpoints(Store store) {
        this.store = store;
    }

    static Map<String, Object> ok(Object data) {
        return Json.obj("status", Json.obj("code", 200L, "message", "OK"), "data", data);
    }

    static Map<String, Object> failure(int code, String message) {
        return Json.obj("status", Json.obj("code", (long) code, "message", message));
    }

    /** The "data" form field as a JSON object (empty when absent). */
    static Map<String, Object> data(Map<String, String> form) {
        String text = form.get("data");
        if (Json.blank(text)) return new LinkedHashMap<>();
        Object v;
        try {
            v = Json.parse(text);
        } catch (IllegalArgumentException e) {
            throw new Fail(400, "data is not JSON");
        }
        if (Json.map(v) == null) throw new Fail(400, "data is not a JSON object");
        return Json.map(v);
    }

    static String cmd(Map<String, String> form) {
        String c = form.get("cmd");
        return c == null ? "" : c.toUpperCase();
    }

    /** The device named by the request's deviceId, or 401 when the server does not know it. */
    Map<String, Object> knownDevice(Map<String, String> form) {
        Map<String, Object> d = store.device(form.get("deviceId"));
        if (d == null) throw new Fail(401, "unknown device");
        return d;
    }

    /** One page of a list; currentPage counts from 0 as the app sends it. */
    static List<Object> page(List<?> all, Map<String, String> form, int defaultSize, Map<String, Object> pagination) {
        int size = (int) Math.max(1, Json.lng(form.get("pageSize"), defaultSize));
        int current = (int) Math.max(0, Json.lng(form.get("currentPage"), 0));
        int lastPage = Math.max(0, (all.size() + size - 1) / size - 1);
        pagination.put("currentPage", (long) current);
        pagination.put("lastPage", (long) lastPage);
        pagination.put("pageSize", (long) size);
        pagination.put("totalRecords", (long) all.size());
        List<Object> out = new ArrayList<>();
        for (int k = current * size; k < all.size() && k < (current + 1) * size; k++) out.add(all.get(k));
        return out;
    }

    /** App user as the Gson AppUser reads it (config must be an object; string-typed fields). */
    static Map<String, Object> appUserOut(Map<String, Object> u) {
        if (u == null) return null;
        Map<String, Object> m = Json.copyMap(u);
        if (m.get("config") instanceof String) {
            try {
                m.put("config", Json.parse((String) m.get("config")));
            } catch (IllegalArgumentException e) {
                m.remove("config");
            }
        }
        if (m.containsKey("config") && Json.map(m.get("config")) == null) m.remove("config");
        for (String k : new String[] {"categories", "representedUsers"}) {
            if (m.containsKey(k) && Json.list(m.get(k)) == null) m.remove(k);
        }
        return m;
    }

    /**
     * Customer for a reply. gsonTyped: the plain Gson Customer class reads categories, extraFields
     * and portfolio as text, so those are sent as their JSON text (an empty array as "").
     */
    static Map<String, Object> customerOut(Map<String, Object> c, boolean gsonTyped) {
        if (c == null) return null;
        Map<String, Object> m = Json.copyMap(c);
        for (String k : new String[] {"zfCustomerType", "zfCustomerStage"}) {
            if (m.containsKey(k) && Json.map(m.get(k)) == null) m.remove(k);
        }
        if (gsonTyped) {
            for (String k : new String[] {"categories", "extraFields", "portfolio"}) {
                Object v = m.get(k);
                if (v instanceof Map || v instanceof List) {
                    String t = Json.write(v);
                    m.put(k, "[]".equals(t) ? "" : t);
                }
            }
        }
        return m;
    }

    static Object firstNonNull(Object... v) {
        for (Object o : v) if (o != null) return o;
        return null;
    }
}
