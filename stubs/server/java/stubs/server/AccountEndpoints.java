/*
 * Stand-in, not product code: part of the app's local test server (stubs/server). Endpoints about
 * accounts, devices and reference data: phone sign-up, new company, companies, app users, invites,
 * panel tokens, app version, alerts, devices and avatars, device info and communications, readings,
 * statistics, customers and lists. Each reads the form fields the app's request class sends and
 * answers in the shape its parser reads, from what the Store holds.
 */
package stubs.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class AccountEndpoints extends Endpoints {
    AccountEndpoints(Store store) {
        super(store);
    }

    /** Service code the app checks in ZfCompanies[].zfService.code, from the company or the app's package. */
    private static String serviceCode(Map<String, Object> company, String pkg) {
        Map<String, Object> svc = Json.map(company.get("zfService"));
        if (svc != null && !Json.blank(svc.get("code"))) return Json.str(svc.get("code"));
        long id = Json.lng(company.get("zfServiceId"), -1);
        if (id == 2) return "lifecare";
        if (id == 3) return "workforce";
        return pkg != null && pkg.toLowerCase().contains("lifecare") ? "lifecare" : "workforce";
    }

    /** The account object of the sign-up reply (also sent as "account" by devices GET). */
    private Map<String, Object> account(Map<String, Object> device, List<Map<String, Object>> users, String pkg) {
        List<Object> companies = new ArrayList<>();
        List<Object> seen = new ArrayList<>();
        for (Map<String, Object> u : users) {
            Map<String, Object> c = store.companyOfAccount(u.get("accountId"));
            if (c == null || Store.containsSame(seen, c.get("accountId"))) continue;
            seen.add(c.get("accountId"));
            Map<String, Object> out = Json.copyMap(c);
            String code = serviceCode(c, pkg);
            out.put("zfServiceId", c.get("zfServiceId") != null ? c.get("zfServiceId") : ("lifecare".equals(code) ? 2L : 3L));
            out.put("zfService", Json.obj("code", code));
            companies.add(out);
        }
        List<Object> appUsers = new ArrayList<>();
        for (Map<String, Object> u : users) appUsers.add(appUserOut(u));
        Map<String, Object> first = companies.isEmpty() ? new LinkedHashMap<>() : Json.map(companies.get(0));
        Map<String, Object> a = Json.obj("deviceId", device.get("deviceId"), "deviceKey", device.get("deviceKey"));
        if (first.get("accountId") != null) a.put("accountId", first.get("accountId"));
        a.put("accountCtime", firstNonNull(first.get("cTime"), Store.now()));
        a.put("accountTrialDays", firstNonNull(first.get("trialDays"), 0L));
        a.put("accountInstalledDevices", (long) store.table("devices").size());
        a.put("accessRules", firstNonNull(Json.map(first.get("accessRules")), new LinkedHashMap<>()));
        a.put("ZfCompanies", companies);
        a.put("ZfAppUsers", appUsers);
        return a;
    }

    /**
     * zfDeviceSignup, cmd=signup: registers the device for the app users holding phoneLineNumber;
     * 426 with data.activation.activationId while one of their companies holds an activationId.
     */
    Map<String, Object> signup(Map<String, String> f) {
        String phone = f.get("phoneLineNumber");
        if (Json.blank(phone)) throw new Fail(400, "missing phoneLineNumber");
        List<Map<String, Object>> users = new ArrayList<>();
        for (Map<String, Object> u : store.table("appUsers")) {
            String st = Json.str(u.get("status"));
            if (Store.samePhone(u.get("phoneNumber"), phone) && !"i".equalsIgnoreCase(st) && !"d".equalsIgnoreCase(st)) users.add(u);
        }
        if (users.isEmpty()) throw new Fail(301, "this phone number belongs to no company");
        for (Map<String, Object> u : users) {
            Map<String, Object> c = store.companyOfAccount(u.get("accountId"));
            if (c == null || Json.blank(c.get("activationId"))) continue;
            Map<String, Object> reply = failure(426, "account not activated");
            reply.put("data", Json.obj("activation", Json.obj("activationId", Json.str(c.get("activationId")))));
            return reply;
        }
        Map<String, Object> device = null;
        for (Map<String, Object> d : store.table("devices")) {
            if (!Json.blank(f.get("imei")) && Json.same(d.get("imei"), f.get("imei")) && Store.samePhone(d.get("phoneNumber"), phone)) device = d;
        }
        if (device == null) device = store.add("devices", Json.obj("phoneNumber", phone));
        device.put("imei", f.get("imei"));
        device.put("uid", f.get("uid"));
        device.put("email", f.get("phoneGoogleAccountEmail"));
        device.put("package", f.get("package"));
        device.put("version", f.get("version"));
        for (Map.Entry<String, String> e : f.entrySet()) if (e.getKey().startsWith("sys")) device.put(e.getKey(), e.getValue());
        try {
            device.put("userInfo", Json.parse(f.getOrDefault("userInfo", "{}")));
        } catch (IllegalArgumentException ignored) {
            device.put("userInfo", f.get("userInfo"));
        }
        for (Map<String, Object> u : users) u.put("activeDeviceId", device.get("deviceId"));
        return ok(account(device, users, f.get("package")));
    }

    /** workforceNewCompany / lifecareNewCompany: creates a trial company and its first app user. */
    Map<String, Object> newCompany(Map<String, String> f) {
        for (String k : new String[] {"companyName", "userName", "userEmail", "userPassword", "phoneNumber"}) {
            if (Json.blank(f.get(k))) throw new Fail(400, "missing " + k);
        }
        for (Map<String, Object> c : store.table("companies")) {
            if (f.get("userEmail").equalsIgnoreCase(Json.str(c.get("ownerEmail")))) throw new Fail(427, "e-mail already has a company");
        }
        long service = Json.lng(f.get("zfServiceId"), -1);
        if (service < 0) service = f.getOrDefault("package", "").toLowerCase().contains("lifecare") ? 2 : 3;
        Map<String, Object> company = store.add("companies", Json.obj(
                "companyName", f.get("companyName"), "tradingName", f.getOrDefault("tradingName", f.get("companyName")),
                "languageCode", f.get("languageCode"), "industry", f.get("industry"), "zfServiceId", service,
                "voucher", f.get("voucher"), "trialObjective", f.get("trialObjective"),
                "orderedPanelUsers", f.get("orderedPanelUsers"), "orderedAppUsers", f.get("orderedAppUsers"),
                "ownerEmail", f.get("userEmail"), "createdByApp", Boolean.TRUE));
        Map<String, Object> user = store.add("appUsers", Json.obj(
                "accountId", company.get("accountId"), "zfCompanyId", company.get("zfCompanyId"),
                "name", f.getOrDefault("appUserName", f.get("userName")), "email", f.get("userEmail"),
                "phoneNumber", f.get("phoneNumber"), "jobTitle", "",
                "config", Json.obj("allowColleaguesInvitations", "1", "allowColleaguesDataAccess", "1", "allowColleaguesMapAccess", "1")));
        return ok(Json.obj("zfCompanyId", company.get("zfCompanyId"), "accountId", company.get("accountId"),
                "zfAppUserId", user.get("zfAppUserId")));
    }

    /** zfCompanies, cmd=GET: the companies of this device's app users, each with its appUser. */
    Map<String, Object> companies(Map<String, String> f) {
        Map<String, Object> device = knownDevice(f);
        if ("UPDATE".equals(f.get("cmd"))) {
            // cmd=UPDATE, email: the app users registered under the email move to this device.
            for (Map<String, Object> u : store.table("appUsers"))
                if (Json.same(u.get("email"), f.get("email"))) u.put("activeDeviceId", device.get("deviceId"));
            return ok(null);
        }
        List<Object> out = new ArrayList<>();
        List<Object> seen = new ArrayList<>();
        for (Map<String, Object> u : store.usersOfDevice(f.get("deviceId"))) {
            Map<String, Object> c = store.companyOfAccount(u.get("accountId"));
            if (c == null || Store.containsSame(seen, c.get("accountId"))) continue;
            seen.add(c.get("accountId"));
            Map<String, Object> m = Json.copyMap(c);
            // The app's Gson Company reads "companyConfig"; the stored payload readers read "config".
            m.put("companyConfig", Json.copy(c.get("config")));
            m.put("appUser", appUserOut(u));
            out.add(m);
        }
        return ok(Json.obj("companies", out));
    }

    /** appUsers, cmd=GET, data {zfCompanyId}: the company's app users. */
    Map<String, Object> appUsers(Map<String, String> f) {
        Object id = data(f).get("zfCompanyId");
        Map<String, Object> c = store.company(id);
        Object account = c != null ? c.get("accountId") : id;
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> u : store.all("appUsers", "accountId", account)) out.add(appUserOut(u));
        return ok(out);
    }

    /** appUserInvite, cmd=POST, data {invites:[{fromZfAppUserId, phoneNumber, name}]}: adds app users. */
    Map<String, Object> invite(Map<String, String> f) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> inv : Json.maps(data(f).get("invites"))) {
            Map<String, Object> from = store.appUser(inv.get("fromZfAppUserId"));
            if (from == null || Json.blank(inv.get("phoneNumber"))) continue;
            Map<String, Object> user = null;
            for (Map<String, Object> u : store.all("appUsers", "accountId", from.get("accountId"))) {
                if (Store.samePhone(u.get("phoneNumber"), inv.get("phoneNumber"))) user = u;
            }
            if (user == null) {
                user = store.add("appUsers", Json.obj("accountId", from.get("accountId"), "zfCompanyId", from.get("zfCompanyId"),
                        "name", inv.get("name"), "phoneNumber", inv.get("phoneNumber"), "invitedBy", from.get("zfAppUserId")));
            }
            store.add("invites", Json.obj("fromZfAppUserId", from.get("zfAppUserId"), "phoneNumber", inv.get("phoneNumber"),
                    "name", inv.get("name"), "zfAppUserId", user.get("zfAppUserId"), "accountId", user.get("accountId")));
            out.add(appUserOut(user));
        }
        if (out.isEmpty()) throw new Fail(404, "no invite could be made");
        return ok(out);
    }

    /** zfTokenLogin, cmd=POST, data {userId, forceLogout}: issues a panel token. */
    Map<String, Object> panelToken(Map<String, String> f) {
        Map<String, Object> d = data(f);
        if (Json.blank(d.get("userId"))) throw new Fail(400, "missing userId");
        Map<String, Object> t = store.add("panelTokens", Json.obj("token", Store.randomHex(20), "userId", Json.str(d.get("userId")),
                "validUntil", Store.now() + 600, "forceLogout", d.get("forceLogout"), "deviceId", f.get("deviceId")));
        return ok(List.of(Json.obj("token", t.get("token"), "validUntil", t.get("validUntil"), "userId", t.get("userId"))));
    }

    /** appVersion, cmd=GET: the newest seeded version for this package (updateCode 2 = mandatory). */
    Map<String, Object> appVersion(Map<String, String> f) {
        Map<String, Object> v = null;
        for (Map<String, Object> r : store.table("appVersions")) {
            if (r.get("package") == null || Json.same(r.get("package"), f.get("package"))) v = r;
        }
        if (v == null) return ok(Json.obj("updateCode", 0L, "lastVersion", f.get("version")));
        return ok(Json.obj("updateCode", Json.lng(v.get("updateCode"), 0), "lastVersion", Json.str(v.get("lastVersion"))));
    }

    /** alertsV2, cmd=GET: alerts of this device's accounts (alerts without accountId go to everyone). */
    Map<String, Object> alerts(Map<String, String> f) {
        List<Object> accounts = store.accountsOfDevice(f.get("deviceId"));
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> a : store.table("alerts")) {
            if (a.get("accountId") == null || Store.containsSame(accounts, a.get("accountId"))) out.add(Json.copy(a));
        }
        return ok(out);
    }

    /** devices: cmd=POST data {"<deviceId>":{...}} stores properties; cmd=GET lists the account's devices. */
    Map<String, Object> devices(Map<String, String> f) {
        if ("POST".equals(cmd(f))) {
            Map<String, Object> d = data(f);
            long saved = 0;
            for (Map.Entry<String, Object> e : d.entrySet()) {
                Map<String, Object> dev = store.device(e.getKey());
                if (dev == null || Json.map(e.getValue()) == null) continue;
                Map<String, Object> props = Json.map(dev.get("properties"));
                if (props == null) dev.put("properties", props = new LinkedHashMap<>());
                props.putAll(Json.map(e.getValue()));
                saved++;
            }
            if (saved == 0) throw new Fail(404, "unknown device");
            return ok(Json.obj("saved", saved));
        }
        Map<String, Object> me = knownDevice(f);
        List<Object> accounts = store.accountsOfDevice(me.get("deviceId"));
        Map<String, Object> devices = new LinkedHashMap<>();
        for (Map<String, Object> u : store.table("appUsers")) {
            if (!Store.containsSame(accounts, u.get("accountId")) || u.get("activeDeviceId") == null) continue;
            Map<String, Object> dev = store.device(u.get("activeDeviceId"));
            if (dev == null || devices.containsKey(Json.str(dev.get("deviceId")))) continue;
            Map<String, Object> out = Json.copyMap(Json.map(firstNonNull(dev.get("properties"), new LinkedHashMap<>())));
            out.put("status", dev.get("status"));
            out.putIfAbsent("name", u.get("name"));
            out.put("phoneNumber", dev.get("phoneNumber"));
            if (dev.get("avatarId") != null) out.put("avatarId", dev.get("avatarId"));
            devices.put(Json.str(dev.get("deviceId")), out);
        }
        return ok(Json.obj("devices", devices, "account", account(me, store.usersOfDevice(me.get("deviceId")), f.get("package"))));
    }

    /** images, cmd=GET, avatarId: the stored object's bytes (any bucket), or null for a 404. */
    S3.Obj image(S3 s3, Map<String, String> f) {
        return s3.findByKey(f.get("avatarId"));
    }

    /** deviceInfo, cmd=POST: keeps the device state it reports. */
    Map<String, Object> deviceInfo(Map<String, String> f) {
        Map<String, Object> d = data(f);
        Map<String, Object> dev = store.device(f.get("deviceId"));
        if (dev != null) dev.put("deviceInfo", d);
        store.add("deviceInfo", Json.obj("deviceId", f.get("deviceId"), "info", d));
        return ok(Json.obj("saved", 1L));
    }

    /** deviceCommunications, cmd=GET, data {lastSync}: seeded communications for this device newer than lastSync. */
    Map<String, Object> deviceCommunications(Map<String, String> f) {
        long since = Json.lng(data(f).get("lastSync"), 0);
        List<Object> accounts = store.accountsOfDevice(f.get("deviceId"));
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> c : store.table("communications")) {
            boolean mine = (c.get("deviceId") == null || Json.same(c.get("deviceId"), f.get("deviceId")))
                    && (c.get("accountId") == null || Store.containsSame(accounts, c.get("accountId")));
            long ts = Json.lng(firstNonNull(c.get("timestamp"), c.get("time")), 0);
            if (mine && ts > since) {
                Map<String, Object> m = Json.copyMap(c);
                m.putIfAbsent("timestamp", ts);
                out.add(m);
            }
        }
        return ok(Json.obj("communications", out));
    }

    /**
     * readings / statistics: cmd=POST data {"readings"|"statistics":[...]} stores each entry with the
     * sending deviceId; cmd=GET answers {"<name>":[...]} for data.deviceId (default: the sender).
     */
    Map<String, Object> records(String name, Map<String, String> f) {
        Map<String, Object> d = data(f);
        if ("GET".equals(cmd(f))) {
            Object who = firstNonNull(d.get("deviceId"), f.get("deviceId"));
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> r : store.table(name)) if (Json.same(r.get("deviceId"), who)) out.add(Json.copy(r));
            return ok(Json.obj(name, out));
        }
        long saved = 0;
        for (Map<String, Object> r : Json.maps(d.get(name))) {
            Map<String, Object> m = Json.copyMap(r);
            m.putIfAbsent("deviceId", f.get("deviceId"));
            m.put("_from", f.get("deviceId"));
            store.add(name, m);
            saved++;
        }
        if (name.equals("readings") && saved > 0) {
            Map<String, Object> dev = store.device(f.get("deviceId"));
            if (dev != null) dev.put("lastReading", Json.copy(store.table(name).get(store.table(name).size() - 1)));
        }
        return ok(Json.obj("saved", saved));
    }

    /**
     * zfCustomerPag. cmd=GET data {zfCustomerId}: that customer; data {zfAppUserId} plus
     * currentPage/pageSize: the app user's account customers, paged. cmd=POST data
     * {customers:[...]}: creates (or updates by foreignId) and answers {customers:[...]}.
     */
    Map<String, Object> customers(Map<String, String> f) {
        Map<String, Object> d = data(f);
        if ("POST".equals(cmd(f))) {
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> in : Json.maps(d.get("customers"))) {
                Map<String, Object> user = store.appUser(in.get("zfAppUserId"));
                Object account = firstNonNull(in.get("accountId"), user == null ? null : user.get("accountId"));
                if (account == null || Json.blank(in.get("name"))) continue;
                Map<String, Object> c = null;
                if (!Json.blank(in.get("foreignId"))) {
                    for (Map<String, Object> x : store.all("customers", "accountId", account)) if (Json.same(x.get("foreignId"), in.get("foreignId"))) c = x;
                }
                Map<String, Object> fields = Json.copyMap(in);
                fields.remove("zfCustomerId");
                if (c == null) {
                    fields.put("accountId", account);
                    fields.put("createdBy", in.get("zfAppUserId"));
                    fields.remove("zfAppUserId");
                    c = store.add("customers", fields);
                } else {
                    fields.remove("zfAppUserId");
                    c.putAll(fields);
                    c.put("mTime", Store.now());
                }
                out.add(customerOut(c, false));
            }
            return ok(Json.obj("customers", out));
        }
        Map<String, Object> pagination = new LinkedHashMap<>();
        List<Map<String, Object>> found = new ArrayList<>();
        if (!Json.blank(d.get("zfCustomerId"))) {
            Map<String, Object> c = store.find("customers", "zfCustomerId", d.get("zfCustomerId"));
            if (c != null) found.add(c);
        } else if (!Json.blank(d.get("zfAppUserId"))) {
            Map<String, Object> user = store.appUser(d.get("zfAppUserId"));
            if (user == null) throw new Fail(404, "unknown app user");
            for (Map<String, Object> c : store.all("customers", "accountId", user.get("accountId"))) {
                if (!"d".equalsIgnoreCase(Json.str(c.get("status")))) found.add(c);
            }
            found.sort(Comparator.comparingLong(c -> Json.lng(c.get("zfCustomerId"), 0)));
        } else {
            throw new Fail(400, "zfCustomerId or zfAppUserId needed");
        }
        List<Object> out = new ArrayList<>();
        for (Object c : page(found, f, 100, pagination)) out.add(customerOut(Json.map(c), false));
        Map<String, Object> reply = ok(out);
        reply.put("pagination", pagination);
        return reply;
    }

    /** zfLists, cmd=GET, data {zfListId}: {list:{..., items:[...]}}, or {} when there is no such list. */
    Map<String, Object> lists(Map<String, String> f) {
        Map<String, Object> l = store.find("lists", "zfListId", data(f).get("zfListId"));
        if (l == null) return ok(new LinkedHashMap<>());
        Map<String, Object> out = Json.copyMap(l);
        if (Json.list(out.get("items")) == null) out.put("items", new ArrayList<>());
        return ok(Json.obj("list", out));
    }
}
