/*
 * Stand-in, not product code: the app's server for tests and local runs (stubs/server). Plain
 * JDK (com.sun.net.httpserver), listening on 127.0.0.1 only; keeps everything in memory and answers
 * from what was posted or seeded, never with canned replies.
 *
 * The app reaches each endpoint through a settings key holding a full URL. Set each key to
 * server.url("<path>"); the server routes by the URL path's last segment (a ".php" suffix is
 * ignored) and then by the form field "cmd". Every app endpoint answers HTTP 200 with
 * {"status":{"code":..,"message":..},"data":..}; the app reads status.code (200 ok, 301 phone
 * without company, 401 unknown device, 426 account not activated (sign-up to a company seeded with
 * an activationId), 427 e-mail already has a company, 400/404 bad request).
 *
 *   settings key               path                  client    cmd / data
 *   zfDeviceSignupURL          zfDeviceSignup        Apache    signup; phoneLineNumber, imei, uid, ...
 *   workforceNewCompanyURL     workforceNewCompany   Apache    (none); companyName, userName, userEmail, ...
 *   lifecareNewCompanyURL      lifecareNewCompany    Apache    same handler; zfServiceId 3 / 2
 *   zfTokenLoginURL            zfTokenLogin          Volley    POST {userId, forceLogout}
 *   appUserInviteURL           appUserInvite         Volley    POST {invites:[...]}
 *   appVersionURL              appVersion            Volley    GET
 *   appUsersURL                appUsers              Volley    GET {zfCompanyId}
 *   alertsV2URL                alertsV2              Volley    GET
 *   zfAccomplishedPagURL       zfAccomplishedPag     Volley    GET {zfCustomerId|zfAccomplishedVisitId|startTimestamp,endTimestamp} + currentPage, pageSize
 *   zfCustomerPagURL           zfCustomerPag         Volley    GET {zfCustomerId|zfAppUserId} + paging; POST {customers:[...]}
 *   zfListsURL                 zfLists               Volley    GET {zfListId}
 *   zfVisitsOverviewURL        zfVisitsOverview      Volley    GET {startTime, endTime, zfCompanyId, zfAppUserId}
 *   zfQuizAnswersURL           zfQuizAnswers         Apache    POST {answers:[...]}
 *   zfCompaniesURL             zfCompanies           Volley    GET
 *   zfCheckInOutURL            zfCheckInOut          both      POST {arrivals, checkIns, checkOuts, cancels} (Apache) | {updates} (Volley)
 *   zfPlannedVisitsURL         zfPlannedVisits       Apache    GET {day, month, year} | {zfPlannedVisitId}; POST plan
 *   zfAccomplishedVisitsURL    zfAccomplishedVisits  Apache    GET {day, month, year}
 *   devicesURL                 devices               Apache    POST {"<deviceId>":{...}}; GET
 *   imagesURL                  images                Apache    GET; avatarId, avatarDeviceId (answers the image bytes)
 *   readingsURL                readings              Apache    POST {readings:[...]}; GET
 *   statisticsURL              statistics            Apache    POST {statistics:[...]}; GET
 *   deviceInfoURL              deviceInfo            Apache    POST {...}
 *   deviceCommunicationsURL    deviceCommunications  Apache    GET {lastSync}
 *   zfDistanceMatrixURL        zfDistanceMatrix      GET       origins, destinations ("lat,lon"): great-circle
 *                                                              distance (m) and its time at 40 km/h (s), in the
 *                                                              distance service's {status, rows[{elements[...]}]} form
 *   zfDirectionsURL            zfDirections          GET       waypoints ("lat,lon|lat,lon|..."): one route straight
 *                                                              through them in order, its bounds and great-circle
 *                                                              length (m), as {status, routes[...]}
 *
 * Object store (AWS SDK, path style, endpoint url("")): PUT / GET / HEAD / DELETE /<bucket>/<key>;
 * buckets "zworkforce" and "example-bucket" exist, a PUT makes any other.
 *
 * Admin, for tests and people running the app:
 *   POST /seed/<table>   body: one JSON object or an array of them; answers the stored records
 *                        with their ids. Tables read by the endpoints: companies, appUsers,
 *                        customers, plannedVisits, accomplishedVisits, lists, alerts,
 *                        appVersions, communications, devices.
 *   GET  /state          record count per table;  GET /state/<table>  the records;
 *   GET  /state/s3       stored objects;          POST /reset         empties everything.
 * Tables the server fills itself: devices, invites, panelTokens, checkInOutEvents, taskUpdates,
 * quizAnswers, readings, statistics, deviceInfo, requests (every app call: path, cmd, params).
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StandInServer {
    private final int requestedPort;
    private final Store store = new Store();
    private final S3 s3 = new S3();
    private final AccountEndpoints accounts = new AccountEndpoints(store);
    private final VisitEndpoints visits = new VisitEndpoints(store);
    private HttpServer server;
    private ExecutorService executor;
    private volatile boolean log;

    public StandInServer(int port) {
        this.requestedPort = port;
    }

    public StandInServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 0);
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.start();
        return this;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** "http://127.0.0.1:<port>/<path>", the value to put in a settings key. */
    public String url(String path) {
        String p = path == null ? "" : path.startsWith("/") ? path.substring(1) : path;
        return "http://127.0.0.1:" + getPort() + "/" + p;
    }

    public void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        StandInServer s = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        s.log = true;
        s.start();
        System.out.println("stand-in server listening on " + s.url(""));
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            List<String> segs = new ArrayList<>();
            for (String s : path.split("/")) if (!s.isEmpty()) segs.add(s);
            byte[] body = readAll(ex.getRequestBody());
            if (log) System.out.println(method + " " + path);
            if (s3.handles(method, segs)) {
                s3.handle(ex, body);
                return;
            }
            if (!segs.isEmpty() && (segs.get(0).equals("seed") || segs.get(0).equals("state") || segs.get(0).equals("reset"))) {
                admin(ex, method, segs, body);
                return;
            }
            Map<String, String> form = new LinkedHashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), form);
            parseForm(new String(body, StandardCharsets.UTF_8), form);
            String name = segs.isEmpty() ? "" : segs.get(segs.size() - 1).replaceFirst("\\.php$", "");
            Map<String, Object> reply;
            synchronized (store) {
                Map<String, Object> params = new LinkedHashMap<>(form);
                store.add("requests", Json.obj("path", name, "cmd", form.get("cmd"), "deviceId", form.get("deviceId"), "params", params));
                if (name.equals("images")) {
                    S3.Obj img = accounts.image(s3, form);
                    if (img == null) send(ex, 404, "text/plain", "no such image".getBytes(StandardCharsets.UTF_8));
                    else send(ex, 200, img.type, img.data);
                    return;
                }
                try {
                    reply = route(name, form);
                } catch (Endpoints.Fail f) {
                    reply = Endpoints.failure(f.code, f.getMessage());
                }
            }
            if (reply == null) {
                sendJson(ex, 404, Endpoints.failure(404, "no endpoint named '" + name + "'"));
            } else {
                sendJson(ex, 200, reply);
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendJson(ex, 500, Endpoints.failure(500, String.valueOf(e)));
        }
    }

    private Map<String, Object> route(String name, Map<String, String> f) {
        switch (name) {
            case "zfDeviceSignup": return accounts.signup(f);
            case "workforceNewCompany":
            case "lifecareNewCompany": return accounts.newCompany(f);
            case "zfCompanies": return accounts.companies(f);
            case "appUsers": return accounts.appUsers(f);
            case "appUserInvite": return accounts.invite(f);
            case "zfTokenLogin": return accounts.panelToken(f);
            case "appVersion": return accounts.appVersion(f);
            case "alertsV2": return accounts.alerts(f);
            case "devices": return accounts.devices(f);
            case "deviceInfo": return accounts.deviceInfo(f);
            case "deviceCommunications": return accounts.deviceCommunications(f);
            case "readings":
            case "statistics": return accounts.records(name, f);
            case "zfCustomerPag": return accounts.customers(f);
            case "zfLists": return accounts.lists(f);
            case "zfPlannedVisits": return visits.planned(f);
            case "zfAccomplishedVisits": return visits.accomplishedByDay(f);
            case "zfAccomplishedPag": return visits.accomplishedPage(f);
            case "zfCheckInOut": return visits.checkInOut(f);
            case "zfDistanceMatrix": return distanceMatrix(f);
            case "zfDirections": return directions(f);
            case "zfQuizAnswers": return visits.quizAnswers(f);
            case "zfVisitsOverview": return visits.overview(f);
            default: return null;
        }
    }

    /**
     * The distance service: the great-circle distance between the first origin and destination,
     * travelled at 40 km/h. Not a reply in the app's envelope: {status, rows[{elements[...]}]}.
     */
    private static Map<String, Object> distanceMatrix(Map<String, String> f) {
        double[] from = latLon(f.get("origins")), to = latLon(f.get("destinations"));
        if (from == null || to == null) return Json.obj("status", "INVALID_REQUEST");
        long meters = Math.round(meters(from, to));
        long seconds = Math.round(meters / (40000.0 / 3600));
        Map<String, Object> element = Json.obj("status", "OK", "distance", Json.obj("value", meters),
                "duration", Json.obj("value", seconds));
        return Json.obj("status", "OK", "rows", List.of(Json.obj("elements", List.of(element))));
    }

    /**
     * The directions service: one route straight through the waypoints in the order sent, with its
     * bounds and great-circle length. Not in the app's envelope: {status, routes[{points[{lat, lng}],
     * bounds{northeast, southwest}, distance{value}}]}.
     */
    private static Map<String, Object> directions(Map<String, String> f) {
        String text = f.get("waypoints");
        if (text == null) return Json.obj("status", "INVALID_REQUEST");
        List<Object> points = new ArrayList<>();
        double[] previous = null, north = {-90, -180}, south = {90, 180};
        double meters = 0;
        for (String part : text.split("\\|")) {
            double[] point = latLon(part);
            if (point == null) return Json.obj("status", "INVALID_REQUEST");
            points.add(Json.obj("lat", point[0], "lng", point[1]));
            north = new double[] {Math.max(north[0], point[0]), Math.max(north[1], point[1])};
            south = new double[] {Math.min(south[0], point[0]), Math.min(south[1], point[1])};
            if (previous != null) meters += meters(previous, point);
            previous = point;
        }
        if (points.size() < 2) return Json.obj("status", "ZERO_RESULTS");
        Map<String, Object> route = Json.obj("points", points, "distance", Json.obj("value", Math.round(meters)),
                "bounds", Json.obj("northeast", Json.obj("lat", north[0], "lng", north[1]),
                        "southwest", Json.obj("lat", south[0], "lng", south[1])));
        return Json.obj("status", "OK", "routes", List.of(route));
    }

    /** Great-circle distance in metres. */
    private static double meters(double[] from, double[] to) {
        double dLat = Math.toRadians(to[0] - from[0]), dLon = Math.toRadians(to[1] - from[1]);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(from[0])) * Math.cos(Math.toRadians(to[0])) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static double[] latLon(String text) {
        if (text == null) return null;
        String[] parts = text.split("\\|")[0].split(",");
        try {
            return parts.length == 2 ? new double[] {Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private void admin(HttpExchange ex, String method, List<String> segs, byte[] body) throws IOException {
        String what = segs.get(0);
        if (what.equals("reset") && "POST".equals(method)) {
            synchronized (store) {
                store.clear();
            }
            s3.clear();
            sendJson(ex, 200, Endpoints.ok(Json.obj("reset", Boolean.TRUE)));
            return;
        }
        if (what.equals("state") && "GET".equals(method)) {
            Object data;
            synchronized (store) {
                if (segs.size() == 1) data = store.counts();
                else if (segs.get(1).equals("s3")) data = s3.listing();
                else data = Json.parse(Json.write(store.table(segs.get(1))));
            }
            sendJson(ex, 200, Endpoints.ok(data));
            return;
        }
        if (what.equals("seed") && "POST".equals(method) && segs.size() == 2) {
            Object in;
            try {
                in = Json.parse(new String(body, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                sendJson(ex, 400, Endpoints.failure(400, e.getMessage()));
                return;
            }
            List<Object> items = Json.list(in) != null ? Json.list(in) : List.of(in);
            List<Object> out = new ArrayList<>();
            synchronized (store) {
                for (Object o : items) {
                    if (Json.map(o) == null) continue;
                    out.add(Json.parse(Json.write(store.add(segs.get(1), Json.map(Json.copy(o))))));
                }
            }
            sendJson(ex, 200, Endpoints.ok(out));
            return;
        }
        sendJson(ex, 404, Endpoints.failure(404, "admin: POST /seed/<table>, GET /state[/<table>|/s3], POST /reset"));
    }

    private static void parseForm(String text, Map<String, String> into) {
        if (text == null || text.isEmpty() || text.trim().startsWith("{")) return;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            into.put(k, v);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void sendJson(HttpExchange ex, int code, Map<String, Object> reply) throws IOException {
        send(ex, code, "application/json; charset=utf-8", Json.write(reply).getBytes(StandardCharsets.UTF_8));
    }

    /** Sends a reply; no body for HEAD (its Content-Length header is set by the caller). */
    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equals(ex.getRequestMethod()) || body == null || body.length == 0) {
            ex.sendResponseHeaders(code, -1);
        } else {
            ex.sendResponseHeaders(code, body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
        ex.close();
    }
}
