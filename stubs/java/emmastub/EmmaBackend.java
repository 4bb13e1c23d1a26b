/*
 * Stand-in for the SDK's web service, which can't be had here: a small working replacement on the
 * JDK's HTTP server. It answers POST <base><operation> with the form fields that eMMaCustomRequest
 * sends (apiUser, apiKey, json, ideMMaUser), keeps users, purchases, events and coupon uses in
 * memory, serves the campaigns of a data file (campaigns.json beside it, or one a test loads), and
 * records every request it gets.
 */
package emmastub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EmmaBackend {

    /** One request as it arrived: the operation, its form fields and the decoded json field. */
    public static class Request {
        public final String operation;
        public final Map<String, String> fields;
        public final JSONObject json;

        Request(String operation, Map<String, String> fields, JSONObject json) {
            this.operation = operation;
            this.fields = fields;
            this.json = json;
        }
    }

    private final HttpServer server;
    private final List<Request> received = new ArrayList<>();
    private final Map<String, JSONObject> users = new HashMap<>();
    private final Map<String, Integer> couponUses = new HashMap<>();
    private final JSONObject data;
    private int nextUserId = 1;

    public EmmaBackend() throws IOException, JSONException {
        data = new JSONObject(resource("campaigns.json"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/ws/", this::handle);
        server.createContext("/images/", this::image);
        server.start();
    }

    /** The url base to hand to eMMa.setAPIeMMaURL. */
    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/ws/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The served data, which a test may change in place. */
    public synchronized JSONObject data() {
        return data;
    }

    public synchronized List<Request> received() {
        return new ArrayList<>(received);
    }

    public synchronized List<Request> received(String operation) {
        List<Request> list = new ArrayList<>();
        for (Request r : received) {
            if (r.operation.equals(operation)) {
                list.add(r);
            }
        }
        return list;
    }

    public synchronized JSONObject user(String udid) {
        return users.get(udid);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String operation = exchange.getRequestURI().getPath().substring("/ws/".length());
        Map<String, String> fields = form(new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8));
        String answer;
        try {
            JSONObject json = fields.containsKey("json") ? new JSONObject(fields.get("json")) : new JSONObject();
            synchronized (this) {
                received.add(new Request(operation, fields, json));
                answer = answer(operation, fields, json);
            }
        } catch (JSONException e) {
            answer = "400";
        }
        if (answer.isEmpty()) {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
            return;
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String answer(String operation, Map<String, String> fields, JSONObject json) throws JSONException {
        String udid = json.optString("udid", "");
        String appKey = fields.get("apiUser") + fields.get("apiKey");
        boolean disabled = contains(data.optJSONArray("disabled_app_keys"), appKey);
        if (contains(data.optJSONArray("failing_operations"), operation)) {
            return "500";
        }
        if (contains(data.optJSONArray("empty_operations"), operation)) {
            return "";
        }

        switch (operation) {
            case "newuser":
            case "updateuser":
                if (disabled) {
                    return "666";
                }
                JSONObject user = userFor(udid);
                merge(user, json);
                if (!"yes".equals(json.optString("emma_retrieve"))) {
                    return "200";
                }
                JSONObject info = new JSONObject(user.toString());
                info.remove("ideMMaUser");
                return ok(new JSONObject().put("ideMMaUser", user.getInt("ideMMaUser")).put("info", info)).toString();
            case "newregister":
            case "firstlogin":
                JSONObject registered = userFor(udid);
                registered.put("customerid", json.optString("customerid"));
                registered.put("email", json.optString("email"));
                return "200";
            case "trackevent":
            case "addpurchase":
            case "updatepurchase":
            case "setviewed":
            case "deletetoken":
            case "setcommunicationinteract":
                return "200";
            case "checkcoupons":
                JSONArray coupons = new JSONArray();
                JSONArray all = data.optJSONArray("coupons");
                for (int i = 0; all != null && i < all.length(); i++) {
                    coupons.put(withUses(all.getJSONObject(i), fields, udid));
                }
                return new JSONObject().put("status", 200).put("response", coupons).toString();
            case "getcoupon":
                JSONObject coupon = coupon(json.optInt("emma_coupon_id"));
                return coupon == null ? error() : new JSONObject().put("status", 214).put("response", withUses(coupon, fields, udid)).toString();
            case "getcouponvalidredeems":
                JSONObject counted = coupon(json.optInt("emma_coupon_id"));
                if (counted == null) {
                    return error();
                }
                int left = counted.optInt("MAX_REDEEM") - couponUses.getOrDefault(couponKey(counted, fields, udid), 0);
                return new JSONObject().put("status", 213).put("response", left).toString();
            case "redeemcoupon":
                JSONObject redeemed = coupon(json.optInt("emma_coupon_id"));
                if (redeemed == null) {
                    return "404";
                }
                String key = couponKey(redeemed, fields, udid);
                int uses = couponUses.getOrDefault(key, 0);
                if (uses >= redeemed.optInt("MAX_REDEEM")) {
                    return "409";
                }
                couponUses.put(key, uses + 1);
                return "200";
            case "cancelcoupon":
                JSONObject cancelled = coupon(json.optInt("emma_coupon_id"));
                if (cancelled == null) {
                    return "404";
                }
                String cancelKey = couponKey(cancelled, fields, udid);
                int count = json.optInt("emma_cancel_count", 1);
                int used = couponUses.getOrDefault(cancelKey, 0);
                if (count > used) {
                    return "409";
                }
                couponUses.put(cancelKey, used - count);
                return "200";
            default:
                // Campaigns and push settings are served as the data file holds them.
                JSONObject campaign = data.optJSONObject(operation);
                if (campaign == null) {
                    return error();
                }
                String text = campaign.toString().replace("{base}", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
                return new JSONObject(text).put("status", 200).put("error", "0").toString();
        }
    }

    private JSONObject userFor(String udid) throws JSONException {
        JSONObject user = users.get(udid);
        if (user == null) {
            user = new JSONObject().put("ideMMaUser", nextUserId++).put("udid", udid);
            users.put(udid, user);
        }
        return user;
    }

    private static void merge(JSONObject into, JSONObject from) throws JSONException {
        for (java.util.Iterator<String> keys = from.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.equals("emma_retrieve")) {
                into.put(key, from.get(key));
            }
        }
    }

    private JSONObject coupon(int id) throws JSONException {
        JSONArray all = data.optJSONArray("coupons");
        for (int i = 0; all != null && i < all.length(); i++) {
            if (all.getJSONObject(i).optInt("ID") == id) {
                return all.getJSONObject(i);
            }
        }
        return null;
    }

    /** Coupon uses are counted per user: the server's id when the SDK sends it, else the udid. */
    private String couponKey(JSONObject coupon, Map<String, String> fields, String udid) {
        String userKey = fields.containsKey("ideMMaUser") ? fields.get("ideMMaUser") : udid;
        return userKey + "/" + coupon.optInt("ID");
    }

    private JSONObject withUses(JSONObject coupon, Map<String, String> fields, String udid) throws JSONException {
        return new JSONObject(coupon.toString()).put("CURRENT_REDEEMS", couponUses.getOrDefault(couponKey(coupon, fields, udid), 0));
    }

    private static JSONObject ok(Object response) throws JSONException {
        return new JSONObject().put("status", 200).put("error", "0").put("response", response);
    }

    private static String error() throws JSONException {
        return new JSONObject().put("status", 404).put("error", "1").toString();
    }

    private static boolean contains(JSONArray array, String value) {
        for (int i = 0; array != null && i < array.length(); i++) {
            if (value.equals(array.optString(i))) {
                return true;
            }
        }
        return false;
    }

    private void image(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/images/".length());
        InputStream in = EmmaBackend.class.getResourceAsStream("/" + name);
        if (in == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = read(in);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> form(String body) throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return fields;
    }

    private static String resource(String name) throws IOException {
        return new String(read(EmmaBackend.class.getResourceAsStream("/" + name)), StandardCharsets.UTF_8);
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
