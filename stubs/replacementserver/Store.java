/*
 * Replacement of the app's back end: its state in memory (users, sessions, car types and fares,
 * bookings, drivers, notifications, favourites, accounts...) and every API call of the app, worked
 * out from what the app sends. The JSON keys are the app's model field names.
 */
package replacementserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import replacementserver.ReplacementServer.Req;
import replacementserver.ReplacementServer.Resp;

class Store {

    static final String CURRENCY = "Rs.", COUNTRY = "101", REGION = "1";
    /** Radius in metres within which drivers are offered a booking and shown as nearby cars. */
    static final double RADIUS = 5000, SERVICE_RADIUS = 60000;
    /** Seconds a driver has to accept an offered job. */
    static final int JOB_EXPIRE = 30;
    static final double TAX = 0.05, COMMISSION = 0.2, SENDER_BENEFIT = 100, RECEIVER_BENEFIT = 50;
    /** A driver who refers a passenger earns this percent of the passenger's first trip fare. */
    static final double DRIVER_SENDER_PERCENT = 10;
    static final Set<String> ACTIVE = new HashSet<>(java.util.Arrays.asList("accepted", "arrived & waiting", "started"));

    final GoogleServices google = new GoogleServices();
    final Payment payment = new Payment();
    SocketServer socket;
    private final SecureRandom random = new SecureRandom();

    static class User {
        String userId, roleId, firstName = "", lastName = "", email, password, phoneNo, phoneNoCode = "", photoUrl;
        String referralCode, referredBy, verificationCode, notificationStatus = "true", tip = "0", deviceToken;
        boolean verified, onDuty, hasPos, cardAvailable;
        double lat, lng, credit, ratingSum, referralBenefit;
        int ratingCount;
        String carTypeId, carModel, carPlate, carColor;
        long createdAt;
        List<String> favouriteDrivers = new ArrayList<>();
        List<JsonObject> favouriteLocations = new ArrayList<>(), contacts = new ArrayList<>(), notices = new ArrayList<>();
        List<JsonObject> accountLogs = new ArrayList<>();
        int unread;

        String name() {
            return (firstName + " " + (lastName == null ? "" : lastName)).trim();
        }

        double rating() {
            return ratingCount == 0 ? 0 : Math.round(ratingSum / ratingCount * 10) / 10.0;
        }
    }

    static class CarType {
        String id, name;
        double initialFare, perKm, perMinute, minimumFare, bookingFees, freeDistance, cancellationCharges, waitingPerMinute;
    }

    static class Tour {
        String tourId, userTourId, passengerId, driverId, carTypeId, status, offeredTo, promoId, surgeId, rentalPackageId, csv;
        int paymentType = 1;
        double sLat, sLng, dLat, dLng, estimate, estimateMeters, surge = 1, tracked, live, lastLat, lastLng;
        String sAddress, dAddress;
        boolean hasDestination, rental, acknowledged, paid, cashNotReceived, driverRated, passengerRated, hasLast;
        long createdAt, updatedAt, offeredAt, pickupTime, acceptedAt, arrivedAt, startedAt, endedAt;
        Set<String> declined = new HashSet<>();
        JsonObject fare, rentalFare;
        double driverRating, passengerRating, cancellationCharge;
        String driverComment, passengerComment;
        boolean rideLater;
    }

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, String> sessions = new HashMap<>();
    final Map<String, Tour> tours = new LinkedHashMap<>();
    final Map<String, CarType> carTypes = new LinkedHashMap<>();
    final Map<String, JsonObject> promos = new LinkedHashMap<>(), rentals = new LinkedHashMap<>();
    final Map<String, double[]> surges = new HashMap<>();
    final Map<String, Set<String>> promoUses = new HashMap<>();
    final Map<String, byte[]> files = new HashMap<>();
    final Map<String, List<String>> outbox = new HashMap<>();
    private int seq = 100;

    Store() {
        reset();
    }

    void reset() {
        users.clear();
        sessions.clear();
        tours.clear();
        surges.clear();
        promoUses.clear();
        files.clear();
        outbox.clear();
        carTypes.clear();
        promos.clear();
        rentals.clear();
        // The fare table: id, name, initial, per km, per minute, minimum, booking fee, free metres, cancellation, waiting per minute
        carType("5", "Micro", 25, 8, 1, 40, 5, 1000, 25, 1);
        carType("2", "Mini", 30, 10, 1.5, 50, 10, 1000, 30, 1);
        carType("3", "Sedan", 40, 12, 2, 80, 10, 1000, 50, 1.5);
        carType("4", "SUV", 60, 16, 2.5, 120, 15, 1000, 75, 2);
        promo("FLAT50", 2, 50);
        promo("SAVE10", 1, 10);
        promo("WELCOME20", 1, 20);
        // Rental packages: hours, km, then base fare / extra per km / extra per minute per car type
        rental("1", 1, 10, new double[][]{{149, 9, 1.5}, {199, 11, 2}, {249, 13, 2.5}, {349, 17, 3}});
        rental("2", 2, 20, new double[][]{{279, 9, 1.5}, {379, 11, 2}, {479, 13, 2.5}, {649, 17, 3}});
        rental("3", 4, 40, new double[][]{{549, 9, 1.5}, {749, 11, 2}, {949, 13, 2.5}, {1249, 17, 3}});
        rental("4", 8, 80, new double[][]{{999, 9, 1.5}, {1399, 11, 2}, {1799, 13, 2.5}, {2399, 17, 3}});
    }

    private void carType(String id, String name, double... v) {
        CarType c = new CarType();
        c.id = id;
        c.name = name;
        c.initialFare = v[0];
        c.perKm = v[1];
        c.perMinute = v[2];
        c.minimumFare = v[3];
        c.bookingFees = v[4];
        c.freeDistance = v[5];
        c.cancellationCharges = v[6];
        c.waitingPerMinute = v[7];
        carTypes.put(id, c);
    }

    private void promo(String code, int mode, double discount) {
        JsonObject p = obj("promoCodeId", String.valueOf(promos.size() + 1), "promoCode", code, "mode", mode, "discount", discount);
        promos.put(code, p);
    }

    private void rental(String id, int hours, int km, double[][] fares) {
        JsonArray list = new JsonArray();
        int i = 0;
        for (String car : carTypes.keySet()) {
            list.add(obj("rentalPackageFareId", id + "-" + car, "baseFare", money(fares[i][0]), "additionalPerKmFare", money(fares[i][1]),
                    "additionalPerMinuteFare", money(fares[i][2]), "carTypeId", car, "packageTime", String.valueOf(hours), "packageDistance", String.valueOf(km)));
            i++;
        }
        rentals.put(id, obj("rentalPackageId", id, "packageTime", String.valueOf(hours), "packageDistance", String.valueOf(km),
                "carWiseFareDetails", list, "rentalPackageType", "0"));
    }

    // ---------------------------------------------------------------- JSON helpers

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            String k = (String) kv[i];
            if (v == null) o.add(k, JsonNull.INSTANCE);
            else if (v instanceof JsonElement) o.add(k, (JsonElement) v);
            else if (v instanceof Number) o.addProperty(k, (Number) v);
            else if (v instanceof Boolean) o.addProperty(k, (Boolean) v);
            else o.addProperty(k, v.toString());
        }
        return o;
    }

    static JsonObject message(String type, int code, String... messages) {
        JsonArray a = new JsonArray();
        for (String m : messages) a.add(m);
        return obj("type", type, "messages", a, "statusCode", code);
    }

    static Resp ok(String msg) {
        return ReplacementServer.json(200, message("SUCCESS", 200, msg).toString());
    }

    /** A business error the app shows (type ERROR-BUSSINESS). */
    static Resp fail(int code, String msg) {
        return ReplacementServer.json(200, message("ERROR-BUSSINESS", code, msg).toString());
    }

    static Resp send(JsonElement e) {
        return ReplacementServer.json(200, e.toString());
    }

    static String money(double v) {
        return String.format(Locale.US, "%.2f", v);
    }

    static double round2(double v) {
        return Math.round(v * 100) / 100.0;
    }

    static String s(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static double d(JsonObject o, String k, double def) {
        try {
            String v = s(o, k);
            return v == null || v.trim().isEmpty() ? def : Double.parseDouble(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static boolean b(JsonObject o, String k) {
        String v = s(o, k);
        return v != null && v.equalsIgnoreCase("true");
    }

    static boolean empty(String s) {
        return s == null || s.trim().isEmpty() || s.trim().equals("null");
    }

    static String normPhone(String p) {
        return p == null ? "" : p.contains("@") ? p.trim().toLowerCase(Locale.ROOT) : p.replaceAll("[^0-9]", "");
    }

    private String code(int digits) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < digits; i++) sb.append(random.nextInt(10));
        return sb.toString();
    }

    private void sendText(String to, String text) {
        if (empty(to)) return;
        List<String> l = outbox.get(normPhone(to));
        if (l == null) outbox.put(normPhone(to), l = new ArrayList<>());
        l.add(text);
    }

    private void notice(User u, String text) {
        if (u == null) return;
        u.notices.add(0, obj("apnsNotificationMessageId", String.valueOf(++seq), "message", text, "createdAt", System.currentTimeMillis()));
        u.unread++;
    }

    // ---------------------------------------------------------------- users and sessions

    User userBySession(String key) {
        synchronized (this) {
            String id = key == null ? null : sessions.get(key.trim());
            return id == null ? null : users.get(id);
        }
    }

    User userByPhone(String phone) {
        String p = normPhone(phone);
        if (p.isEmpty()) return null;
        for (User u : users.values()) {
            String own = normPhone(u.phoneNo), full = normPhone(u.phoneNoCode) + own;
            if (p.equals(own) || p.equals(full)) return u;
        }
        return null;
    }

    User userByLogin(String login) {
        if (empty(login)) return null;
        for (User u : users.values()) {
            if (u.email != null && u.email.equalsIgnoreCase(login.trim())) return u;
        }
        return login.contains("@") ? null : userByPhone(login);
    }

    /** As userByLogin; a phone number given with its country code must have that code. */
    User userByLogin(String login, String phoneNoCode) {
        User u = userByLogin(login);
        boolean codeDiffers = u != null && !empty(phoneNoCode) && !login.contains("@")
                && !normPhone(phoneNoCode).equals(normPhone(u.phoneNoCode));
        return codeDiffers ? null : u;
    }

    private String newSession(User u) {
        String key = UUID.randomUUID().toString().replace("-", "");
        sessions.put(key, u.userId);
        return key;
    }

    private User newUser(String role) {
        User u = new User();
        u.userId = String.valueOf(++seq);
        u.roleId = role;
        u.createdAt = System.currentTimeMillis();
        u.referralCode = "NV" + u.userId + code(3);
        users.put(u.userId, u);
        return u;
    }

    JsonObject userJson(User u, String session) {
        JsonObject o = obj("userId", u.userId, "apiSessionKey", session, "roleId", u.roleId, "firstName", u.firstName,
                "lastName", u.lastName, "fullName", u.name(), "email", u.email, "phoneNo", u.phoneNo, "phoneNoCode", u.phoneNoCode,
                "photoUrl", u.photoUrl, "referralCode", u.referralCode, "notificationStatus", u.notificationStatus, "tip", u.tip,
                "onDuty", u.onDuty, "isVerified", u.verified, "isCardAvailable", u.cardAvailable);
        if ("6".equals(u.roleId)) o.add("carModel", obj("carTypeId", u.carTypeId));
        return o;
    }

    JsonObject seedDriver(String first, String last, String email, String password, String phone, String carTypeId, double lat, double lng) {
        User u = newUser("6");
        u.firstName = first;
        u.lastName = last;
        u.email = email;
        u.password = password;
        u.phoneNo = phone;
        u.phoneNoCode = "+91";
        u.verified = true;
        u.carTypeId = carTypeId;
        u.carModel = carTypes.containsKey(carTypeId) ? carTypes.get(carTypeId).name + " (Model " + (2015 + Integer.parseInt(u.userId) % 8) + ")" : "Car";
        u.carPlate = "KA 01 " + (char) ('A' + Integer.parseInt(u.userId) % 26) + " " + (1000 + Integer.parseInt(u.userId));
        u.carColor = new String[]{"White", "Silver", "Black", "Blue"}[Integer.parseInt(u.userId) % 4];
        u.lat = lat;
        u.lng = lng;
        u.hasPos = true;
        return userJson(u, newSession(u));
    }

    // ---------------------------------------------------------------- routing

    private final List<String> a = new ArrayList<>();
    private String api;

    private boolean is(Req q, String method, String pattern) {
        if (!q.method.equals(method)) return false;
        String[] ps = pattern.split("/"), xs = api.split("/", -1);
        if (ps.length != xs.length) return false;
        a.clear();
        for (int i = 0; i < ps.length; i++) {
            if (ps[i].equals("*")) a.add(xs[i]);
            else if (!ps[i].equals(xs[i])) return false;
        }
        return true;
    }

    Resp route(Req q) {
        tick();
        String p = q.path;
        q.user = userBySession(q.header("X-Api-Key"));
        if (p.startsWith("/norvelia/files/") && q.method.equals("GET")) {
            byte[] f = files.get(p.substring(10));
            String type = p.endsWith(".csv") ? "text/csv" : p.endsWith(".png") ? "image/png" : "image/jpeg";
            return f == null ? ReplacementServer.error(404, "No file " + p) : new Resp(200, type, f);
        }
        if (p.startsWith("/norvelia/payment/")) return paymentRoute(q, p.substring(18));
        if (!p.startsWith("/norvelia/api/")) return ReplacementServer.error(404, "Unknown address " + p);
        api = p.substring(14);
        if (api.endsWith(".json")) api = api.substring(0, api.length() - 5);
        Resp r = open(q);
        if (r != null) return r;
        if (q.user == null) return ReplacementServer.json(401, message("ERROR", 401, "Your session has expired. Please log in again.").toString());
        r = account(q);
        if (r == null && api.startsWith("passenger/")) r = "5".equals(q.user.roleId) ? passenger(q, q.user) : fail(403, "Only passengers can do this.");
        if (r == null && api.startsWith("driver/")) r = "6".equals(q.user.roleId) ? driver(q, q.user) : fail(403, "Only drivers can do this.");
        return r != null ? r : ReplacementServer.error(404, "Unknown call " + q.method + " " + api);
    }

    /** Calls that need no session. */
    private Resp open(Req q) {
        if (is(q, "POST", "login")) return login(q.json());
        if (is(q, "POST", "signup")) return signup(q.json());
        if (is(q, "POST", "forgot-password")) return forgotPassword(q.json());
        if (is(q, "GET", "version/*")) {
            JsonObject m = message("SUCCESS", 200, a.get(0).equals("driver") ? "1.13" : "1.08");
            m.addProperty("version", a.get(0).equals("driver") ? "1.13" : "1.08");
            return send(m);
        }
        if (is(q, "GET", "pages/*")) return page(a.get(0));
        if (is(q, "GET", "vendor-contact-us")) {
            return send(obj("email", "support@norvelia.example", "phoneNo", "+911234567890", "address", "Norvelia Cabs, " + google.places.get(0).address));
        }
        if (is(q, "GET", "states/*")) {
            JsonArray out = new JsonArray();
            JsonArray states = google.statesAndCities().getAsJsonArray();
            for (int i = 0; i < states.size() && a.get(0).equals(COUNTRY); i++) {
                out.add(obj("stateId", i + 1, "countryId", Integer.parseInt(COUNTRY), "stateName", states.get(i).getAsJsonArray().get(0).getAsString()));
            }
            return send(out);
        }
        if (is(q, "GET", "cities/*")) {
            JsonArray out = new JsonArray();
            JsonArray states = google.statesAndCities().getAsJsonArray();
            int st = parseInt(a.get(0));
            if (st >= 1 && st <= states.size()) {
                JsonArray cities = states.get(st - 1).getAsJsonArray().get(1).getAsJsonArray();
                for (int i = 0; i < cities.size(); i++) {
                    JsonArray c = cities.get(i).getAsJsonArray();
                    out.add(obj("cityName", c.get(0).getAsString(), "cityId", st * 100 + i + 1, "stateId", st, "countryId",
                            Integer.parseInt(COUNTRY), "latitude", c.get(1).getAsDouble(), "longitude", c.get(2).getAsDouble()));
                }
            }
            return send(out);
        }
        if (is(q, "GET", "admin-places")) {
            JsonArray out = new JsonArray();
            for (GoogleServices.Place pl : google.places) {
                if (pl.name.matches(".*(Airport|Railway|Bus Station).*")) {
                    out.add(obj("placeName", pl.name, "address", pl.address, "latitude", pl.lat, "longitude", pl.lng));
                }
            }
            return send(out);
        }
        if (is(q, "GET", "car-types/fares")) {
            JsonArray out = new JsonArray();
            for (CarType c : carTypes.values()) out.add(fareJson(c, null));
            return send(out);
        }
        if (is(q, "POST", "upload/profile-image")) return uploadImage(q);
        if (is(q, "POST", "device/register")) {
            if (q.user != null) q.user.deviceToken = s(q.json(), "deviceToken");
            return ok("Device registered.");
        }
        return null;
    }

    /** Items start .. start+len-1 of a list (a page). */
    static <T> List<T> slice(List<T> l, int start, int len) {
        return l.subList(Math.min(l.size(), Math.max(0, start)), Math.min(l.size(), Math.max(0, start) + Math.max(0, len)));
    }

    static JsonArray array(List<? extends JsonElement> l) {
        JsonArray a = new JsonArray();
        for (JsonElement e : l) a.add(e);
        return a;
    }

    static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return -1;
        }
    }

    private Resp page(String name) {
        String city = google.data.get("city").getAsString();
        switch (name) {
            case "about-us":
                return send(obj("aboutUs", "<h3>About Norvelia</h3><p>Norvelia books taxis in " + city + ": now, later or by the hour.</p>"));
            case "privacy-policy":
                return send(obj("privacyPolicy", "<h3>Privacy policy</h3><p>We keep your name, phone number, e-mail and the places of your trips to run your bookings, and share them only with the driver of a trip.</p>"));
            case "refund-policy":
                return send(obj("refundPolicy", "<h3>Refund policy</h3><p>Card payments of cancelled trips are refunded within 7 working days; cancellation charges are not refunded.</p>"));
            case "terms":
                return send(obj("termsConditions", "<h3>Terms and conditions</h3><p>Fares follow the published fare table; a cancellation charge applies once a driver has accepted the booking.</p>"));
            default:
                return ReplacementServer.error(404, "No page " + name);
        }
    }

    // ---------------------------------------------------------------- account

    private Resp login(JsonObject in) {
        User u = userByLogin(s(in, "email"), s(in, "phoneNoCode"));
        if (u == null || u.password == null || !u.password.equals(s(in, "password"))) {
            return fail(400, "Invalid e-mail / phone number or password.");
        }
        String role = s(in, "roleId");
        if (!empty(role) && !role.equals(u.roleId)) {
            return fail(400, "This account is not registered as a " + ("6".equals(role) ? "driver" : "passenger") + ".");
        }
        return send(userJson(u, newSession(u)));
    }

    private Resp signup(JsonObject in) {
        String email = s(in, "email"), phone = s(in, "phoneNo"), password = s(in, "password");
        String role = empty(s(in, "roleId")) ? "5" : s(in, "roleId");
        if (!role.equals("5")) return fail(400, "Drivers are registered by the operator.");
        if (empty(s(in, "firstName"))) return fail(400, "Please enter your name.");
        if (empty(email) || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return fail(400, "Please enter a valid e-mail address.");
        if (empty(phone) || normPhone(phone).length() < 6) return fail(400, "Please enter a valid phone number.");
        if (password == null || password.length() < 6) return fail(400, "The password must have at least 6 characters.");
        if (userByLogin(email) != null) return fail(400, "An account with this e-mail address already exists.");
        if (userByPhone(phone) != null) return fail(400, "An account with this phone number already exists.");
        User referrer = null;
        String ref = s(in, "referralCode");
        if (!empty(ref)) {
            for (User x : users.values()) if (ref.trim().equalsIgnoreCase(x.referralCode)) referrer = x;
            if (referrer == null) return fail(400, "The referral code is not valid.");
        }
        User u = newUser("5");
        u.firstName = s(in, "firstName").trim();
        u.lastName = empty(s(in, "lastName")) ? "" : s(in, "lastName").trim();
        u.email = email.trim();
        u.password = password;
        u.phoneNo = normPhone(phone);
        u.phoneNoCode = empty(s(in, "phoneNoCode")) ? "+91" : s(in, "phoneNoCode").trim();
        u.photoUrl = empty(s(in, "photoUrl")) ? null : s(in, "photoUrl");
        u.cardAvailable = b(in, "isCardAvailable");
        if (referrer != null) {
            u.referredBy = referrer.userId;
            u.credit = RECEIVER_BENEFIT;
            notice(u, "Welcome! " + CURRENCY + " " + money(RECEIVER_BENEFIT) + " were added to your wallet for joining with a referral code.");
        }
        sendCode(u);
        return send(userJson(u, newSession(u)));
    }

    private void sendCode(User u) {
        u.verificationCode = code(4);
        u.verified = false;
        sendText(u.phoneNoCode + u.phoneNo, "Your Norvelia verification code is " + u.verificationCode);
    }

    private Resp forgotPassword(JsonObject in) {
        User u = userByLogin(s(in, "email"), s(in, "phoneNoCode"));
        if (u == null) return fail(400, "No account was found for " + s(in, "email") + ".");
        String role = s(in, "roleId");
        if (!empty(role) && !role.equals(u.roleId)) return fail(400, "No account was found for " + s(in, "email") + ".");
        u.password = "Nv" + code(6);
        String text = "Your new Norvelia password is " + u.password;
        sendText(u.email, text);
        sendText(u.phoneNoCode + u.phoneNo, text);
        return ok("A new password has been sent to your registered e-mail address and phone number.");
    }

    private Resp account(Req q) {
        User u = q.user;
        if (is(q, "DELETE", "logout")) {
            sessions.remove(q.header("X-Api-Key").trim());
            if (!sessions.containsValue(u.userId)) {
                u.onDuty = false;
                if (socket != null) socket.drop(u.userId);
            }
            return ok("You have been logged out.");
        }
        if (is(q, "POST", "user/change-password")) {
            JsonObject in = q.json();
            if (u.password == null || !u.password.equals(s(in, "oldPassword"))) return fail(400, "The old password is not correct.");
            String np = s(in, "newPassword");
            if (np == null || np.length() < 6) return fail(400, "The new password must have at least 6 characters.");
            u.password = np;
            return ok("Your password has been changed.");
        }
        if (is(q, "GET", "user/details")) return send(userJson(u, q.header("X-Api-Key")));
        if (is(q, "PUT", "user/verify-phone")) {
            String c = q.q("verificationCode");
            if (u.verificationCode == null || c == null || !c.trim().equals(u.verificationCode)) {
                return fail(400, "The verification code is not correct.");
            }
            u.verified = true;
            return ok("Your phone number has been verified.");
        }
        if (is(q, "POST", "user/resend-verification-code")) {
            sendCode(u);
            return ok("A new verification code has been sent to " + u.phoneNoCode + " " + u.phoneNo + ".");
        }
        if (is(q, "PUT", "user/phone-number")) {
            String phone = normPhone(q.q("phoneNo"));
            if (phone.length() < 6) return fail(400, "Please enter a valid phone number.");
            User other = userByPhone(phone);
            if (other != null && other != u) return fail(400, "An account with this phone number already exists.");
            u.phoneNo = phone;
            if (!empty(q.q("phoneNoCode"))) u.phoneNoCode = q.q("phoneNoCode").trim();
            sendCode(u);
            return ok("Your phone number has been changed. A verification code has been sent to " + u.phoneNoCode + " " + u.phoneNo + ".");
        }
        if (is(q, "POST", "user/push-notification/*")) {
            u.notificationStatus = String.valueOf(Boolean.parseBoolean(a.get(0)));
            return ok("Notifications are " + (u.notificationStatus.equals("true") ? "on." : "off."));
        }
        if (is(q, "GET", "user/credit-balance")) {
            return send(obj("credit", round2(u.credit), "referralCode", u.referralCode, "senderBenefit", "6".equals(u.roleId) ? DRIVER_SENDER_PERCENT : SENDER_BENEFIT,
                    "receiverBenefit", RECEIVER_BENEFIT, "totalBenefit", round2(u.referralBenefit)));
        }
        if (is(q, "PUT", "passenger/profile") || is(q, "PUT", "driver/profile")) {
            JsonObject in = q.json();
            String email = s(in, "email");
            if (!empty(email)) {
                User other = userByLogin(email);
                if (other != null && other != u) return fail(400, "An account with this e-mail address already exists.");
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return fail(400, "Please enter a valid e-mail address.");
                u.email = email.trim();
            }
            if (!empty(s(in, "firstName"))) u.firstName = s(in, "firstName").trim();
            if (s(in, "lastName") != null) u.lastName = s(in, "lastName").trim();
            // An empty photoUrl removes the photo (a missing one keeps it).
            if (s(in, "photoUrl") != null) u.photoUrl = empty(s(in, "photoUrl")) ? null : s(in, "photoUrl");
            String phone = s(in, "phoneNo");
            if (!empty(phone) && !normPhone(phone).equals(u.phoneNo)) {
                User other = userByPhone(phone);
                if (other != null && other != u) return fail(400, "An account with this phone number already exists.");
                u.phoneNo = normPhone(phone);
                if (!empty(s(in, "phoneNoCode"))) u.phoneNoCode = s(in, "phoneNoCode");
                sendCode(u);
            }
            JsonObject m = message("SUCCESS", 200, "Your profile has been updated.");
            m.addProperty("message", "Your profile has been updated.");
            m.addProperty("isVerified", u.verified);
            return send(m);
        }
        if (is(q, "GET", "notifications")) {
            long after = (long) d(obj("t", q.q("afterTime")), "t", 0);
            int page = Math.max(1, parseInt(String.valueOf(q.q("pageNo"))));
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject n : u.notices) if (n.get("createdAt").getAsLong() > after) list.add(n);
            return send(obj("badgeCount", u.unread, "notificationMap", array(slice(list, (page - 1) * 10, 10)), "totalPages", (list.size() + 9) / 10));
        }
        if (is(q, "DELETE", "notifications")) {
            String id = q.q("apnsNotificationMessageId");
            for (JsonObject n : u.notices) {
                if (s(n, "apnsNotificationMessageId").equals(id)) {
                    u.notices.remove(n);
                    return ok("The notification has been deleted.");
                }
            }
            return fail(404, "The notification was not found.");
        }
        if (is(q, "GET", "notifications/badge-count")) return send(obj("badgeCount", u.unread));
        if (is(q, "POST", "notifications/badge-count/reset")) {
            u.unread = 0;
            return ok("Notifications read.");
        }
        if (is(q, "GET", "tours/invoice/*")) {
            Tour t = tours.get(a.get(0));
            if (t == null || !(u.userId.equals(t.passengerId) || u.userId.equals(t.driverId))) return fail(404, "The trip was not found.");
            return send(invoice(t, u));
        }
        if (is(q, "GET", "tours/live-fare")) {
            Tour t = tours.get(q.q("tourId"));
            if (t == null || !(u.userId.equals(t.passengerId) || u.userId.equals(t.driverId))) return fail(404, "The trip was not found.");
            double fare = t.fare != null ? t.fare.get("total").getAsDouble() : "started".equals(t.status)
                    ? computeFare(t, distanceOf(t), System.currentTimeMillis() - t.startedAt, 0).get("total").getAsDouble() : t.estimate;
            return send(obj("currentFare", round2(fare), "currencySymbol", CURRENCY));
        }
        if (is(q, "GET", "payment/transaction-status/*")) {
            Tour t = tours.get(a.get(0));
            if (t == null || !u.userId.equals(t.passengerId)) return fail(404, "The trip was not found.");
            String st = t.paid && t.paymentType != 1 ? "Success" : payment.status(t.tourId);
            return send(obj("tourId", t.tourId, "orderId", t.tourId, "orderStatus", st, "status", st, "isPaymentPaid", t.paid,
                    "amount", t.fare == null ? null : t.fare.get("finalAmountCollected")));
        }
        if (is(q, "POST", "upload/tour-csv")) return uploadCsv(q);
        return null;
    }

    private Resp uploadImage(Req q) {
        Object[] part = ReplacementServer.multipart(q).get("fileName");
        if (part == null || ((byte[]) part[1]).length == 0) return fail(400, "No image was sent.");
        byte[] data = (byte[]) part[1];
        String ext = data.length > 3 && (data[0] & 0xff) == 0x89 && data[1] == 'P' ? "png"
                : data.length > 2 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8 ? "jpg"
                : data.length > 3 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F' ? "gif"
                : data.length > 11 && data[8] == 'W' && data[9] == 'E' && data[10] == 'B' ? "webp" : null;
        if (ext == null) return fail(400, "The file is not an image (JPEG, PNG, GIF or WebP).");
        String path = "files/profile/" + (q.user == null ? "new" : q.user.userId) + "_" + (++seq) + "." + ext;
        files.put(path, data);
        if (q.user != null) q.user.photoUrl = path;
        JsonObject m = message("SUCCESS", 200, "The image has been uploaded.");
        m.addProperty("profileImageURL", path);
        return send(m);
    }

    /** The driver's GPS track of a trip: lines of time,lat,lng (or lat,lng); its length counts as the trip distance. */
    private Resp uploadCsv(Req q) {
        Object[] part = ReplacementServer.multipart(q).get("fileName");
        if (part == null) return fail(400, "No file was sent.");
        String name = part[0] == null ? "track.csv" : ((String) part[0]).replaceAll(".*[/\\\\]", "");
        byte[] data = (byte[]) part[1];
        files.put("files/tour-csv/" + name, data);
        Tour t = tours.get(name.replace(".csv", ""));
        double meters = 0, pLat = 0, pLng = 0;
        boolean first = true;
        for (String line : new String(data, StandardCharsets.UTF_8).split("\r?\n")) {
            String[] c = line.split(",");
            if (c.length < 2) continue;
            try {
                double lat = Double.parseDouble(c[c.length >= 3 ? 1 : 0].trim()), lng = Double.parseDouble(c[c.length >= 3 ? 2 : 1].trim());
                if (!first) meters += GoogleServices.haversine(pLat, pLng, lat, lng);
                pLat = lat;
                pLng = lng;
                first = false;
            } catch (NumberFormatException ignored) {
            }
        }
        if (t != null && q.user.userId.equals(t.driverId)) {
            t.csv = "files/tour-csv/" + name;
            t.tracked = Math.max(t.tracked, meters);
        }
        return ok("The trip track has been uploaded.");
    }

    // ---------------------------------------------------------------- fares

    JsonObject fareJson(CarType c, Tour t) {
        return obj("carTypeId", c.id, "carType", c.name, "initialFare", c.initialFare, "minimumFare", c.minimumFare, "perKmFare", c.perKm,
                "perMinuteFare", c.perMinute, "bookingFees", c.bookingFees, "discount", 0, "cancellationCharges", c.cancellationCharges,
                "freeDistance", c.freeDistance, "tourId", t == null ? null : t.tourId,
                "approximateDistance", t == null ? 0 : Math.round(t.estimateMeters), "approximateFare", t == null ? 0 : t.estimate);
    }

    /**
     * The fare of a trip: initial fare, distance beyond the free distance at the per-km fare, time at
     * the per-minute fare and waiting at the waiting fare (or the rental package), at least the
     * minimum fare, times the surge, plus the booking fee and tax.
     */
    JsonObject computeFare(Tour t, double meters, long millis, long waitingMillis) {
        CarType c = carTypes.get(t.carTypeId);
        double minutes = millis / 60000.0, waitMin = waitingMillis / 60000.0;
        double initial, distanceFare, timeFare, waitingFare = waitMin * c.waitingPerMinute;
        if (t.rentalFare != null) {
            double hours = d(t.rentalFare, "packageTime", 1), km = d(t.rentalFare, "packageDistance", 10);
            initial = d(t.rentalFare, "baseFare", 0);
            distanceFare = Math.max(0, meters / 1000 - km) * d(t.rentalFare, "additionalPerKmFare", 0);
            timeFare = Math.max(0, minutes - hours * 60) * d(t.rentalFare, "additionalPerMinuteFare", 0);
            waitingFare = 0;
        } else {
            initial = c.initialFare;
            distanceFare = Math.max(0, meters - c.freeDistance) / 1000 * c.perKm;
            timeFare = minutes * c.perMinute;
        }
        double base = Math.max(initial + distanceFare + timeFare + waitingFare, t.rentalFare != null ? initial : c.minimumFare);
        double surgeFare = base * (t.surge - 1);
        double subTotal = base + surgeFare + c.bookingFees;
        double tax = subTotal * TAX;
        double total = subTotal + tax;
        return obj("distance", String.valueOf(Math.round(meters)), "duration", millis, "waitingTime", waitingMillis,
                "avgSpeed", round2(millis > 0 ? meters / 1000 / (millis / 3600000.0) : 0), "initialFare", round2(initial),
                "distanceFare", round2(distanceFare), "timeFare", round2(timeFare), "arrivedWaitingTimeFare", round2(waitingFare),
                "surgeFare", round2(surgeFare), "bookingFees", c.bookingFees, "subTotal", round2(subTotal), "totalTaxAmount", round2(tax),
                "total", round2(total));
    }

    /**
     * Surge multiplier at a pick-up point: bookings of the car type made there in the last 30 minutes
     * (this one included) over the on-duty drivers of that type there, once they outnumber them by 2.
     */
    double surgeAt(double lat, double lng, String carTypeId) {
        int drivers = 0, demand = 1;
        for (User d : users.values()) {
            if ("6".equals(d.roleId) && d.onDuty && d.hasPos && carTypeId.equals(d.carTypeId) && GoogleServices.haversine(lat, lng, d.lat, d.lng) <= RADIUS) drivers++;
        }
        for (Tour t : tours.values()) {
            if (carTypeId.equals(t.carTypeId) && !t.rideLater && System.currentTimeMillis() - t.createdAt < 30 * 60000L && !t.status.startsWith("cancelled")
                    && !"expired".equals(t.status) && GoogleServices.haversine(lat, lng, t.sLat, t.sLng) < RADIUS) demand++;
        }
        if (drivers == 0 || demand < drivers + 2) return 1;
        return Math.min(2.0, Math.floor((double) demand / drivers * 4) / 4.0);
    }

    boolean inService(double lat, double lng) {
        GoogleServices.Place p = google.nearest(lat, lng);
        return GoogleServices.haversine(lat, lng, p.lat, p.lng) < SERVICE_RADIUS;
    }

    /** Amount a promo takes off a fare: mode 2 a flat amount, otherwise a percentage. */
    static double promoDiscount(JsonObject promo, double fare) {
        if (promo == null) return 0;
        double v = promo.get("discount").getAsDouble();
        return round2(Math.min(fare, promo.get("mode").getAsInt() == 2 ? v : fare * v / 100));
    }

    JsonObject usablePromo(String code, User u) {
        if (empty(code)) return null;
        JsonObject p = promos.get(code.trim().toUpperCase(Locale.ROOT));
        if (p == null) return null;
        Set<String> used = promoUses.get(s(p, "promoCodeId"));
        return used != null && used.contains(u.userId) ? null : p;
    }

    JsonObject promoById(String id) {
        for (JsonObject p : promos.values()) if (s(p, "promoCodeId").equals(id)) return p;
        return null;
    }

    // ---------------------------------------------------------------- drivers and dispatch

    Tour currentTourOfDriver(User d) {
        for (Tour t : tours.values()) {
            if (d.userId.equals(t.driverId) && ACTIVE.contains(t.status)) return t;
        }
        for (Tour t : tours.values()) {
            if (d.userId.equals(t.offeredTo) && "new".equals(t.status)) return t;
        }
        return null;
    }

    Tour currentTourOfPassenger(User p) {
        Tour last = null;
        for (Tour t : tours.values()) {
            if (p.userId.equals(t.passengerId) && ("new".equals(t.status) || ACTIVE.contains(t.status))) last = t;
        }
        return last;
    }

    List<User> freeDrivers(double lat, double lng, String carTypeId, Tour forTour) {
        List<User> out = new ArrayList<>();
        for (User d : users.values()) {
            if (!"6".equals(d.roleId) || !d.onDuty || !d.hasPos || currentTourOfDriver(d) != null) continue;
            if (!empty(carTypeId) && !carTypeId.equals(d.carTypeId)) continue;
            if (forTour != null && forTour.declined.contains(d.userId)) continue;
            if (GoogleServices.haversine(lat, lng, d.lat, d.lng) <= RADIUS) out.add(d);
        }
        Collections.sort(out, (x, y) -> Double.compare(GoogleServices.haversine(lat, lng, x.lat, x.lng), GoogleServices.haversine(lat, lng, y.lat, y.lng)));
        return out;
    }

    /** Offers a waiting booking to the nearest free driver of its type who has not turned it down. */
    void dispatch(Tour t) {
        List<User> free = freeDrivers(t.sLat, t.sLng, t.carTypeId, t);
        t.offeredTo = null;
        if (free.isEmpty()) return;
        User d = free.get(0);
        t.offeredTo = d.userId;
        t.offeredAt = System.currentTimeMillis();
        t.updatedAt = t.offeredAt;
        if (socket != null) socket.send(d.userId, "NGB," + tourJson(t, d));
        notice(d, "New job: pick-up at " + t.sAddress + ".");
    }

    /** Time-driven changes, applied whenever the server is asked something. */
    void tick() {
        long now = System.currentTimeMillis();
        for (Tour t : new ArrayList<>(tours.values())) {
            if ("new".equals(t.status)) {
                if (t.offeredTo != null && now - t.offeredAt > JOB_EXPIRE * 1000L) {
                    t.declined.add(t.offeredTo);
                    dispatch(t);
                } else if (t.offeredTo == null) {
                    dispatch(t);
                }
                if (now - t.createdAt > 10 * 60000L) setStatus(t, "expired");
            } else if (t.status.startsWith("rl-")) {
                if (t.driverId != null && "rl-accepted".equals(t.status) && now >= t.pickupTime - 15 * 60000L) {
                    t.acceptedAt = now;
                    setStatus(t, "accepted");
                } else if (t.driverId == null && now > t.pickupTime) {
                    setStatus(t, "expired");
                    notice(users.get(t.passengerId), "No driver was found for your booking " + t.userTourId + ".");
                }
            }
        }
    }

    /** Changes a trip's status and tells the passenger over the socket. */
    void setStatus(Tour t, String status) {
        t.status = status;
        t.updatedAt = System.currentTimeMillis();
        if (socket != null) socket.send(t.passengerId, "PCB," + driverLocation(t));
    }

    JsonObject driverLocation(Tour t) {
        User d = t.driverId == null ? null : users.get(t.driverId);
        return obj("tourId", t.tourId, "latitude", d != null && d.hasPos ? d.lat : -1, "longitude", d != null && d.hasPos ? d.lng : -1,
                "slatitude", t.sLat, "slongitude", t.sLng, "dlatitude", t.hasDestination ? t.dLat : 0, "dlongitude", t.hasDestination ? t.dLng : 0,
                "status", t.status);
    }

    void registered(User u) {
        synchronized (this) {
            tick();
            if ("6".equals(u.roleId)) {
                Tour t = currentTourOfDriver(u);
                if (t != null && "new".equals(t.status)) socket.send(u.userId, "NGB," + tourJson(t, u));
            } else {
                Tour t = currentTourOfPassenger(u);
                if (t != null) socket.send(u.userId, "PCB," + driverLocation(t));
            }
        }
    }

    /** A position from the socket or the location API. */
    void moved(User u, double lat, double lng) {
        synchronized (this) {
            if (u.hasPos && "6".equals(u.roleId)) {
                Tour t = currentTourOfDriver(u);
                if (t != null && "started".equals(t.status)) {
                    if (t.hasLast) t.tracked += GoogleServices.haversine(t.lastLat, t.lastLng, lat, lng);
                    t.lastLat = lat;
                    t.lastLng = lng;
                    t.hasLast = true;
                }
            }
            u.lat = lat;
            u.lng = lng;
            u.hasPos = true;
            if ("6".equals(u.roleId)) {
                Tour t = currentTourOfDriver(u);
                if (t != null && ACTIVE.contains(t.status) && socket != null) socket.send(t.passengerId, "PCB," + driverLocation(t));
                tick();
            }
        }
    }

    // ---------------------------------------------------------------- tour views

    static Calendar cal(long t) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(t);
        return c;
    }

    /** A trip as TourDetailModel: the names and phone are the other party's (the passenger's for a driver). */
    JsonObject tourJson(Tour t, User viewer) {
        boolean driverView = viewer != null && "6".equals(viewer.roleId);
        User p = users.get(t.passengerId), d = t.driverId == null ? null : users.get(t.driverId);
        User other = driverView ? p : d;
        String status = driverView && "new".equals(t.status) && viewer.userId.equals(t.offeredTo) ? "assigned" : t.status;
        CarType c = carTypes.get(t.carTypeId);
        double total = t.fare == null ? 0 : t.fare.get("total").getAsDouble();
        return obj("tourId", t.tourId, "userTourId", t.userTourId, "status", status,
                "dateTime", String.valueOf(t.rideLater ? t.pickupTime : t.createdAt), "startTime", t.startedAt, "updatedAt", t.updatedAt,
                "rideLaterPickupTime", t.pickupTime, "jobExpireTime", JOB_EXPIRE,
                "firstName", other == null ? null : other.firstName, "lastName", other == null ? null : other.lastName,
                "email", other == null ? null : other.email, "phone", other == null ? null : other.phoneNo,
                "phoneCode", other == null ? null : other.phoneNoCode, "pPhone", p.phoneNo, "pPhoneCode", p.phoneNoCode,
                "photoUrl", other == null ? null : other.photoUrl, "rating", other == null ? 0 : other.rating(),
                "driverId", t.driverId, "passengerId", t.passengerId,
                "sourceLatitude", t.sLat, "sourceLongitude", t.sLng, "sourceAddress", t.sAddress,
                "destinationLatitude", t.hasDestination ? t.dLat : 0, "destinationLongitude", t.hasDestination ? t.dLng : 0,
                "destinationAddress", t.hasDestination ? t.dAddress : "Not defined",
                "charges", money(t.fare == null ? t.estimate : total), "total", money(total), "carType", c.name, "carTypeId", c.id,
                "paymentType", String.valueOf(t.paymentType), "isAcknowledged", t.acknowledged, "isInvoice", t.fare != null,
                "isSurgePriceApplied", t.surge > 1, "surgePrice", t.surge, "isAirportFixedFareApplied", false,
                "isRentalBooking", t.rental, "rentalPackageDetails", t.rentalFare);
    }

    JsonObject invoice(Tour t, User viewer) {
        User p = users.get(t.passengerId), d = t.driverId == null ? null : users.get(t.driverId);
        CarType c = carTypes.get(t.carTypeId);
        JsonObject f = t.fare != null ? t.fare : obj("distance", "0", "duration", 0, "waitingTime", 0, "avgSpeed", 0, "initialFare", 0,
                "distanceFare", 0, "timeFare", 0, "arrivedWaitingTimeFare", 0, "surgeFare", 0, "subTotal", 0, "totalTaxAmount", 0, "total", 0,
                "promoDiscount", 0, "usedCredits", 0, "finalAmountCollected", t.cancellationCharge, "driverAmount", 0);
        JsonObject o = obj("tourId", t.tourId, "userTourId", t.userTourId, "status", t.status,
                "dateTime", t.rideLater ? t.pickupTime : t.createdAt, "carTypeId", t.carTypeId, "driverId", t.driverId,
                "firstName", d == null ? null : d.firstName, "lastName", d == null ? null : d.lastName,
                "phoneNo", d == null ? null : d.phoneNo, "photoUrl", d == null ? null : d.photoUrl, "dPhotoUrl", d == null ? null : d.photoUrl,
                "pFirstName", p.firstName, "pLastName", p.lastName, "pPhotoUrl", p.photoUrl,
                "sourceLatitude", t.sLat, "sourceLongitude", t.sLng, "sourceAddress", t.sAddress,
                "destinationLatitude", t.hasDestination ? t.dLat : 0, "destinationLongitude", t.hasDestination ? t.dLng : 0,
                "destinationAddress", t.hasDestination ? t.dAddress : null, "staticMapImgUrl", null,
                "freeDistance", t.rental ? 0 : c.freeDistance, "perMinuteFare", c.perMinute, "surgePrice", t.surge,
                "airportBookingFare", 0, "vendorMarkupFare", 0,
                "charges", t.cancellationCharge, "fine", t.cancellationCharge,
                "isCard", t.paymentType == 2, "isPaymentPaid", t.paid, "isCashNotReceived", t.cashNotReceived,
                "isSurgePriceApplied", t.surge > 1, "isAirportFixedFareApplied", false, "isRentalBooking", t.rental,
                "rentalPackageDetails", t.rentalFare,
                "isFavouriteDriver", d != null && p.favouriteDrivers.contains(d.userId),
                "isDriverRated", t.driverRated, "driverRatings", t.driverRating, "driverComments", t.driverComment,
                "isPassengerRated", t.passengerRated, "passengerRatings", t.passengerRating, "passengerComments", t.passengerComment);
        for (Map.Entry<String, JsonElement> e : f.entrySet()) if (!o.has(e.getKey())) o.add(e.getKey(), e.getValue());
        o.add("discount", f.has("promoDiscount") ? f.get("promoDiscount") : new JsonPrimitive(0));
        return o;
    }

    double distanceOf(Tour t) {
        return Math.max(t.tracked, t.live);
    }

    boolean hasPendingPayment(User p) {
        return pendingTour(p) != null;
    }

    /** An ended trip the passenger still has to pay: card trips and cash trips whose cash was not received. */
    Tour pendingTour(User p) {
        for (Tour t : tours.values()) {
            if (p.userId.equals(t.passengerId) && "ended".equals(t.status) && !t.paid && t.fare != null
                    && (t.paymentType == 2 || t.cashNotReceived)) return t;
        }
        return null;
    }

    JsonObject tourList(List<Tour> list, int start, int length, User viewer) {
        JsonArray out = new JsonArray();
        for (Tour t : slice(list, start, length)) out.add(tourJson(t, viewer));
        return obj("afterTime", String.valueOf(System.currentTimeMillis()), "tourList", out);
    }

    // ---------------------------------------------------------------- passenger

    private Resp passenger(Req q, User u) {
        if (is(q, "POST", "passenger/pre-booking")) {
            JsonObject in = q.json();
            CarType c = carTypes.get(s(in, "carTypeId"));
            if (c == null) return fail(400, "Please choose a car type.");
            if (!inService(d(in, "sLatitude", 0), d(in, "sLongitude", 0))) return fail(400, "We do not serve this pick-up point yet.");
            return send(obj("fixedFare", 0, "isFixedFare", false, "minimumRechargeAmount", 100, "walletAmount", round2(u.credit),
                    "distanceType", "km", "paymentGatewayId", 1, "multicityCountryId", Integer.parseInt(COUNTRY), "carFare", fareJson(c, null),
                    "currencySymbol", CURRENCY, "multicityCityRegionId", REGION, "isCardAvailable", u.cardAvailable));
        }
        if (is(q, "POST", "passenger/estimate-fare")) return estimate(q.json(), u);
        if (is(q, "POST", "passenger/promo-code")) {
            JsonObject p = usablePromo(s(q.json(), "promoCode"), u);
            return p == null ? fail(400, "The promo code is not valid.") : send(p);
        }
        if (is(q, "GET", "passenger/nearby-cars") || is(q, "GET", "passenger/nearby-cars/rental")) {
            double lat = d(obj("v", q.q("lati")), "v", 0), lng = d(obj("v", q.q("longi")), "v", 0);
            JsonArray out = new JsonArray();
            String type = api.endsWith("rental") || empty(q.q("carTypeId")) ? null : q.q("carTypeId");
            for (User d : freeDrivers(lat, lng, type, null)) {
                if (out.size() < 10) out.add(obj("driverId", d.userId, "carTypeId", d.carTypeId, "latitude", d.lat, "longitude", d.lng));
            }
            return send(out);
        }
        if (is(q, "GET", "passenger/booking-time-window/*") || is(q, "GET", "passenger/rental-time-window")) {
            CarType c = carTypes.get(a.isEmpty() ? "5" : a.get(0));
            if (c == null) return fail(400, "Unknown car type.");
            boolean rental = api.contains("rental");
            return send(obj("minBookingTime", rental ? 60 : 30, "maxBookingTime", 7 * 24 * 60, "isCardAvailable", u.cardAvailable,
                    "walletAmount", round2(u.credit), "minimumRechargeAmount", 100, "distanceType", "km", "paymentGatewayId", 1,
                    "multicityCountryId", Integer.parseInt(COUNTRY), "carFare", fareJson(c, null), "currencySymbol", CURRENCY,
                    "isFixedFare", false, "fixedFare", 0, "multicityCityRegionId", REGION));
        }
        if (is(q, "POST", "passenger/rental-packages/*/*")) {
            JsonObject in = q.json();
            if (!inService(d(in, "sLatitude", 0), d(in, "sLongitude", 0))) return fail(400, "Rentals are not offered at this pick-up point.");
            List<JsonObject> all = new ArrayList<>(rentals.values());
            return send(obj("rentalPackageList", array(slice(all, parseInt(a.get(0)), parseInt(a.get(1)))), "multicityCityRegionId", REGION, "multicityCountryId", COUNTRY));
        }
        if (is(q, "POST", "passenger/book-now")) return book(q.json(), u, false);
        if (is(q, "POST", "passenger/book-later")) return book(q.json(), u, true);
        if (is(q, "GET", "passenger/bookings/*/*")) {
            List<Tour> list = new ArrayList<>();
            for (Tour t : tours.values()) if (u.userId.equals(t.passengerId)) list.add(0, t);
            return send(tourList(list, parseInt(a.get(0)), parseInt(a.get(1)), u));
        }
        if (is(q, "GET", "passenger/booking-status")) {
            Tour t = currentTourOfPassenger(u);
            if (t == null) return fail(404, "You have no current booking.");
            User d = t.driverId == null ? null : users.get(t.driverId);
            return send(obj("tourId", t.tourId, "status", t.status, "driverId", t.driverId, "fullName", d == null ? null : d.name(),
                    "dPhotoUrl", d == null ? null : d.photoUrl, "rating", d == null ? null : String.valueOf(d.rating()),
                    "carTypeId", t.carTypeId, "modelName", d == null ? null : d.carModel, "carColor", d == null ? null : d.carColor,
                    "carPlateNo", d == null ? null : d.carPlate, "phoneNo", d == null ? null : d.phoneNoCode + d.phoneNo));
        }
        if (is(q, "GET", "passenger/driver-location")) {
            Tour t = currentTourOfPassenger(u);
            return t == null ? fail(404, "You have no current booking.") : send(driverLocation(t));
        }
        if (is(q, "PUT", "passenger/location")) {
            JsonObject in = q.json();
            moved(u, d(in, "latitude", u.lat), d(in, "longitude", u.lng));
            return ok("Location updated.");
        }
        if (is(q, "PUT", "passenger/tours/cancel/*") || is(q, "PUT", "passenger/advance-bookings/cancel/*")) {
            Tour t = tours.get(a.get(0));
            if (t == null || !u.userId.equals(t.passengerId)) return fail(404, "The booking was not found.");
            if (!("new".equals(t.status) || t.status.startsWith("rl-") || "accepted".equals(t.status) || "arrived & waiting".equals(t.status))) {
                return fail(400, "This booking can no longer be cancelled (it is " + t.status + ").");
            }
            String msg = "Your booking " + t.userTourId + " has been cancelled.";
            if ("accepted".equals(t.status) || "arrived & waiting".equals(t.status)) {
                t.cancellationCharge = carTypes.get(t.carTypeId).cancellationCharges;
                u.credit -= t.cancellationCharge;
                msg += " A cancellation charge of " + CURRENCY + " " + money(t.cancellationCharge) + " was taken from your wallet.";
            }
            String driver = t.driverId != null ? t.driverId : t.offeredTo;
            setStatus(t, "cancelled by passenger");
            t.offeredTo = null;
            if (driver != null) {
                if (socket != null) socket.send(driver, "CGB," + t.tourId);
                notice(users.get(driver), "The passenger cancelled the trip " + t.userTourId + ".");
            }
            return ok(msg);
        }
        if (is(q, "PUT", "passenger/tours/expire/*")) {
            Tour t = tours.get(a.get(0));
            if (t == null || !u.userId.equals(t.passengerId)) return fail(404, "The booking was not found.");
            if ("new".equals(t.status)) {
                String driver = t.offeredTo;
                setStatus(t, "expired");
                t.offeredTo = null;
                if (driver != null && socket != null) socket.send(driver, "CGB," + t.tourId);
            }
            return send(obj("tourId", t.tourId, "status", t.status));
        }
        if (is(q, "GET", "passenger/cancellation-charges")) {
            Tour t = currentTourOfPassenger(u);
            boolean charged = t != null && ("accepted".equals(t.status) || "arrived & waiting".equals(t.status));
            return send(obj("cancellationCharges", charged ? carTypes.get(t.carTypeId).cancellationCharges : 0));
        }
        if (is(q, "POST", "passenger/rate-driver")) return rate(q.json(), u, false);
        if (is(q, "POST", "passenger/favourite-drivers/*")) {
            User d = users.get(a.get(0));
            if (d == null || !"6".equals(d.roleId)) return fail(404, "The driver was not found.");
            boolean drove = false;
            for (Tour t : tours.values()) drove |= u.userId.equals(t.passengerId) && d.userId.equals(t.driverId);
            if (!drove) return fail(400, "You can only mark drivers of your trips as favourite.");
            if (!u.favouriteDrivers.contains(d.userId)) u.favouriteDrivers.add(d.userId);
            return ok(d.name() + " is now one of your favourite drivers.");
        }
        if (is(q, "DELETE", "passenger/favourite-drivers/*")) {
            if (!u.favouriteDrivers.remove(a.get(0))) return fail(404, "The driver is not one of your favourites.");
            return ok("The driver has been removed from your favourites.");
        }
        if (is(q, "GET", "passenger/favourite-driver-list/*/*")) {
            JsonArray out = new JsonArray();
            for (String id : slice(u.favouriteDrivers, parseInt(a.get(0)), parseInt(a.get(1)))) {
                User d = users.get(id);
                out.add(obj("driverId", d.userId, "firstName", d.firstName, "lastName", d.lastName, "photoUrl", d.photoUrl, "isSelected", false));
            }
            return send(out);
        }
        if (is(q, "GET", "passenger/favourite-locations/*/*")) {
            String text = q.q("searchText") == null ? "" : q.q("searchText").trim().toLowerCase(Locale.ROOT);
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject l : u.favouriteLocations) {
                if ((s(l, "favouriteNickname") + " " + s(l, "favouriteAddress")).toLowerCase(Locale.ROOT).contains(text)) list.add(l);
            }
            return send(array(slice(list, parseInt(a.get(0)), parseInt(a.get(1)))));
        }
        if (is(q, "DELETE", "passenger/favourite-locations/*")) {
            for (JsonObject l : u.favouriteLocations) {
                if (s(l, "favouriteLocationsId").equals(a.get(0))) {
                    u.favouriteLocations.remove(l);
                    return ok("The location has been removed from your favourites.");
                }
            }
            return fail(404, "The location was not found.");
        }
        if (is(q, "POST", "passenger/favourite-locations") || is(q, "PUT", "passenger/favourite-locations")) {
            JsonObject in = q.json();
            boolean add = q.method.equals("POST");
            if (empty(s(in, "favouriteNickname"))) return fail(400, "Please give the location a name.");
            JsonObject l = null;
            for (JsonObject x : u.favouriteLocations) {
                if (!add && s(x, "favouriteLocationsId").equals(s(in, "favouriteLocationsId"))) l = x;
                else if (s(x, "favouriteNickname").equalsIgnoreCase(s(in, "favouriteNickname").trim())) {
                    return fail(400, "You already have a favourite location named " + s(in, "favouriteNickname").trim() + ".");
                }
            }
            if (add) {
                if (empty(s(in, "favouriteAddress")) || in.get("favouriteLatitude") == null) return fail(400, "Please choose the location.");
                l = obj("favouriteLocationsId", String.valueOf(++seq), "isSelected", false);
                u.favouriteLocations.add(l);
            } else if (l == null) {
                return fail(404, "The location was not found.");
            }
            for (String k : new String[]{"favouriteNickname", "favouriteAddress", "favouriteLatitude", "favouriteLongitude", "favouritePlaceId"}) {
                if (in.get(k) != null && !in.get(k).isJsonNull()) l.add(k, in.get(k));
            }
            l.addProperty("favouriteNickname", s(l, "favouriteNickname").trim());
            if (!add) return ok("The location has been updated.");
            return send(obj("type", "SUCCESS", "message", "The location has been added to your favourites.", "favouriteLocationsId", s(l, "favouriteLocationsId")));
        }
        if (is(q, "GET", "passenger/emergency-contacts")) return send(contacts(u));
        if (is(q, "POST", "passenger/emergency-contacts")) {
            JsonElement list = q.json().get("contactNumberList");
            if (list == null || !list.isJsonArray() || list.getAsJsonArray().size() == 0) return fail(400, "Please choose a contact.");
            List<JsonObject> added = new ArrayList<>();
            for (JsonElement e : list.getAsJsonArray()) {
                JsonObject c = e.getAsJsonObject();
                String name = first(c, "name", "contactName"), phone = first(c, "phoneNo", "contactNumber", "phone");
                if (empty(phone)) return fail(400, "A contact has no phone number.");
                for (JsonObject x : u.contacts) if (normPhone(s(x, "phoneNo")).equals(normPhone(phone))) return fail(400, phone + " is already an emergency contact.");
                added.add(obj("name", empty(name) ? phone : name, "phoneNo", phone.trim(), "isSelected", false, "emergencyNumberPersonalId", String.valueOf(++seq)));
            }
            if (u.contacts.size() + added.size() > 2) return fail(400, "You can have at most 2 emergency contacts.");
            u.contacts.addAll(added);
            return ok(added.size() == 1 ? "The emergency contact has been added." : "The emergency contacts have been added.");
        }
        if (is(q, "DELETE", "passenger/emergency-contacts/*")) {
            for (JsonObject c : u.contacts) {
                if (s(c, "emergencyNumberPersonalId").equals(a.get(0))) {
                    u.contacts.remove(c);
                    return send(contacts(u));
                }
            }
            return fail(404, "The contact was not found.");
        }
        if (is(q, "POST", "passenger/emergency-sms")) {
            String id = q.q("emergencyNumberPersonalId");
            List<JsonObject> to = new ArrayList<>();
            for (JsonObject c : u.contacts) if (id == null || id.equals(s(c, "emergencyNumberPersonalId")) || id.equals("-1")) to.add(c);
            if (to.isEmpty()) return fail(404, "The contact was not found.");
            Tour t = currentTourOfPassenger(u);
            String where = t != null && ACTIVE.contains(t.status) && users.get(t.driverId).hasPos
                    ? google.addressOf(users.get(t.driverId).lat, users.get(t.driverId).lng) : u.hasPos ? google.addressOf(u.lat, u.lng) : "an unknown place";
            String text = "Emergency: " + u.name() + " needs help near " + where
                    + (t != null && t.driverId != null ? ", in trip " + t.userTourId + " with driver " + users.get(t.driverId).name() + " (" + users.get(t.driverId).carPlate + ")" : "") + ".";
            for (JsonObject c : to) sendText(s(c, "phoneNo"), text);
            return ok("Your location has been sent to your emergency contact" + (to.size() > 1 ? "s." : "."));
        }
        if (is(q, "GET", "passenger/pending-payment")) {
            Tour t = pendingTour(u);
            return send(t == null ? obj("tourId", "-1") : invoice(t, u));
        }
        return null;
    }

    private static String first(JsonObject o, String... keys) {
        for (String k : keys) if (!empty(s(o, k))) return s(o, k);
        return null;
    }

    private JsonObject contacts(User u) {
        return obj("emergencyContact", array(u.contacts));
    }

    private Resp estimate(JsonObject in, User u) {
        CarType c = carTypes.get(s(in, "carTypeId"));
        double sLat = d(in, "sLatitude", 0), sLng = d(in, "sLongitude", 0);
        if (c == null) return send(message("ERROR-TECHNICAL", 400, "Please choose a car type."));
        if (!inService(sLat, sLng)) return send(message("ERROR-TECHNICAL", 400, "We do not serve this pick-up point yet."));
        Tour t = new Tour();
        t.carTypeId = c.id;
        boolean dest = !empty(s(in, "dLatitude")) && d(in, "dLatitude", 0) != 0;
        double meters = dest ? GoogleServices.roadMeters(sLat, sLng, d(in, "dLatitude", 0), d(in, "dLongitude", 0)) : 0;
        double surge = b(in, "isRideLater") ? 1 : surgeAt(sLat, sLng, c.id);
        t.surge = surge;
        double fare = dest ? computeFare(t, meters, (long) (GoogleServices.roadSeconds(meters) * 1000), 0).get("total").getAsDouble()
                : (c.minimumFare * surge + c.bookingFees) * (1 + TAX);
        JsonObject promo = usablePromo(s(in, "promoCode"), u);
        double off = promoDiscount(promo, fare);
        String surgeId = null;
        if (surge > 1) {
            surgeId = "SRG" + (++seq);
            surges.put(surgeId, new double[]{surge});
        }
        return send(obj("type", "SUCCESS", "estimateFareWithoutDiscount", round2(fare), "estimateFareWithDiscount", round2(fare - off), "carTypeId", c.id,
                "mode", promo == null ? null : s(promo, "mode"), "promoCodeId", promo == null ? null : s(promo, "promoCodeId"),
                "promoCode", s(in, "promoCode"), "surgePriceId", surgeId, "multicityCityRegionId", REGION, "multicityCountryId", COUNTRY,
                "currencySymbol", CURRENCY, "carFareDetails", fareJson(c, null), "minBookingTime", 30, "maxBookingTime", 7 * 24 * 60,
                "distanceInMeters", Math.round(meters), "discount", promo == null ? 0 : promo.get("discount").getAsDouble(), "surgePrice", surge,
                "isSurgePriceApplied", surge > 1, "isPromoCodeApplied", promo != null, "isPaymentPaid", !hasPendingPayment(u),
                "airportBookingType", null, "isAirportFixedFareApplied", false,
                "surgeMessage", surge > 1 ? "Demand is high: fares are " + surge + "x the normal fare." : null));
    }

    /** Booking answers carry "messages" as one string (BookingResponseModel). */
    private static Resp bookingAnswer(String type, int code, String msg, Object... more) {
        JsonObject o = obj("type", type, "statusCode", code, "messages", msg);
        for (int i = 0; i < more.length; i += 2) o.add((String) more[i], obj("v", more[i + 1]).get("v"));
        return send(o);
    }

    static long parseTime(String s) {
        if (empty(s)) return 0;
        if (s.trim().matches("\\d{10,}")) return Long.parseLong(s.trim());
        for (String f : new String[]{"dd/MM/yyyy HH:mm:ss", "dd/MM/yyyy, hh:mm aa", "dd/MM/yyyy hh:mm aa", "dd/MM/yyyy HH:mm", "yyyy-MM-dd HH:mm:ss"}) {
            try {
                SimpleDateFormat df = new SimpleDateFormat(f, Locale.ENGLISH);
                df.setLenient(false);
                return df.parse(s.trim()).getTime();
            } catch (Exception ignored) {
            }
        }
        return 0;
    }

    private Resp book(JsonObject in, User u, boolean later) {
        if (hasPendingPayment(u)) return bookingAnswer("ERROR-BUSSINESS", 202, "Please pay for your last trip before booking a new one.");
        CarType c = carTypes.get(s(in, "carTypeId"));
        if (c == null) return bookingAnswer("ERROR-BUSSINESS", 400, "Please choose a car type.");
        double sLat = d(in, "sLatitude", 0), sLng = d(in, "sLongitude", 0);
        if (empty(s(in, "sLatitude")) || !inService(sLat, sLng)) return bookingAnswer("ERROR-BUSSINESS", 400, "We do not serve this pick-up point yet.");
        int payment = (int) d(in, "paymentType", 1);
        if (payment < 1 || payment > 3) payment = 1;
        if (payment == 3 && u.credit <= 0) return bookingAnswer("ERROR-BUSSINESS", 400, "Your wallet is empty; please choose cash or card.");
        Tour cur = currentTourOfPassenger(u);
        if (!later && cur != null) return bookingAnswer("ERROR-BUSSINESS", 400, "You already have a booking in progress (" + cur.userTourId + ").");
        long pickup = 0;
        if (later) {
            pickup = parseTime(s(in, "rideLaterPickupTimeLogs"));
            long now = System.currentTimeMillis();
            int min = b(in, "isRentalBooking") ? 60 : 30;
            if (pickup == 0) return bookingAnswer("ERROR-BUSSINESS", 400, "Please choose the pick-up time.");
            if (pickup < now + (min - 1) * 60000L || pickup > now + 7 * 24 * 3600000L) {
                return bookingAnswer("ERROR-BUSSINESS", 400, "The pick-up time must be between " + min + " minutes and 7 days from now.");
            }
        }
        JsonObject rentalFare = null;
        if (b(in, "isRentalBooking")) {
            JsonObject pack = rentals.get(s(in, "rentalPackageId"));
            if (pack == null) return bookingAnswer("ERROR-BUSSINESS", 400, "Please choose a rental package.");
            for (JsonElement e : pack.getAsJsonArray("carWiseFareDetails")) if (c.id.equals(s(e.getAsJsonObject(), "carTypeId"))) rentalFare = e.getAsJsonObject();
        }
        double surge = 1;
        String surgeId = null;
        if (!later) {
            List<User> free = freeDrivers(sLat, sLng, c.id, null);
            if (free.isEmpty()) return bookingAnswer("ERROR-BUSSINESS", 400, "No " + c.name + " is available near your pick-up point right now.");
            surge = surgeAt(sLat, sLng, c.id);
            if (surge > 1) {
                double[] accepted = b(in, "isSurgePriceApplied") ? surges.get(s(in, "surgePriceId")) : null;
                if (accepted == null || accepted[0] < surge) {
                    surgeId = "SRG" + (++seq);
                    surges.put(surgeId, new double[]{surge});
                    return bookingAnswer("SUCCESS", 200, "Demand is high right now: fares are " + surge + "x the normal fare. Do you want to book?",
                            "isSurgePriceApplied", true, "surgePrice", surge, "surgePriceId", surgeId, "estimateFareWithoutDiscount",
                            round2(d(in, "charges", c.minimumFare) * surge));
                }
                surge = accepted[0];
                surgeId = s(in, "surgePriceId");
            }
        }
        JsonObject promo = b(in, "isPromoCodeApplied") ? promoById(s(in, "promoCodeId")) : null;
        if (promo != null && usablePromo(s(promo, "promoCode"), u) == null) promo = null;
        Tour t = new Tour();
        t.tourId = String.valueOf(++seq);
        t.userTourId = "NV" + (100000 + tours.size() + 1);
        t.passengerId = u.userId;
        t.carTypeId = c.id;
        t.paymentType = payment;
        t.sLat = sLat;
        t.sLng = sLng;
        t.sAddress = empty(s(in, "sourceAddress")) ? google.addressOf(sLat, sLng) : s(in, "sourceAddress");
        t.hasDestination = !empty(s(in, "dLatitude")) && d(in, "dLatitude", 0) != 0;
        if (t.hasDestination) {
            t.dLat = d(in, "dLatitude", 0);
            t.dLng = d(in, "dLongitude", 0);
            t.dAddress = empty(s(in, "destinationAddress")) ? google.addressOf(t.dLat, t.dLng) : s(in, "destinationAddress");
            t.estimateMeters = GoogleServices.roadMeters(sLat, sLng, t.dLat, t.dLng);
        }
        t.surge = surge;
        t.surgeId = surgeId;
        t.promoId = promo == null ? null : s(promo, "promoCodeId");
        t.rental = rentalFare != null;
        t.rentalFare = rentalFare;
        t.rentalPackageId = t.rental ? s(in, "rentalPackageId") : null;
        t.createdAt = t.updatedAt = System.currentTimeMillis();
        t.rideLater = later;
        t.pickupTime = pickup;
        t.estimate = t.rental ? d(rentalFare, "baseFare", 0) : t.hasDestination
                ? computeFare(t, t.estimateMeters, (long) (GoogleServices.roadSeconds(t.estimateMeters) * 1000), 0).get("total").getAsDouble()
                : (c.minimumFare * surge + c.bookingFees) * (1 + TAX);
        t.estimate = round2(t.estimate - promoDiscount(promo, t.estimate));
        tours.put(t.tourId, t);
        if (later) {
            t.status = "rl-new";
            for (User d : users.values()) {
                if ("6".equals(d.roleId) && c.id.equals(d.carTypeId)) {
                    if (socket != null) socket.send(d.userId, "RLNJ," + t.tourId);
                    notice(d, "New advance booking for " + new SimpleDateFormat("dd/MM/yyyy, hh:mm aa", Locale.ENGLISH).format(pickup) + ".");
                }
            }
            return bookingAnswer("SUCCESS", 200, "Your booking " + t.userTourId + " is confirmed; a driver will be assigned before the pick-up time.",
                    "tourId", t.tourId, "isSurgePriceApplied", false, "surgePrice", 1.0);
        }
        t.status = "new";
        dispatch(t);
        return bookingAnswer("SUCCESS", 200, "We are finding a driver for you.", "tourId", t.tourId,
                "isSurgePriceApplied", surge > 1, "surgePrice", surge, "surgePriceId", surgeId, "estimateFareWithoutDiscount", t.estimate);
    }

    private Resp rate(JsonObject in, User u, boolean byDriver) {
        Tour t = tours.get(s(in, "tripId"));
        if (t == null || !u.userId.equals(byDriver ? t.driverId : t.passengerId)) return fail(404, "The trip was not found.");
        if (!"ended".equals(t.status)) return fail(400, "Only finished trips can be rated.");
        double r = d(in, "rate", -1);
        if (r < 1 || r > 5) return fail(400, "Please give a rating from 1 to 5.");
        if (byDriver ? t.passengerRated : t.driverRated) return fail(400, "You have already rated this trip.");
        User rated = users.get(byDriver ? t.passengerId : t.driverId);
        rated.ratingSum += r;
        rated.ratingCount++;
        if (byDriver) {
            t.passengerRated = true;
            t.passengerRating = r;
            t.passengerComment = s(in, "note");
        } else {
            t.driverRated = true;
            t.driverRating = r;
            t.driverComment = s(in, "note");
        }
        return ok("Thank you for rating the trip.");
    }

    // ---------------------------------------------------------------- driver

    private Tour driverTour(User d, String id, String... statuses) {
        Tour t = tours.get(id);
        if (t == null) return null;
        boolean mine = d.userId.equals(t.driverId) || ("new".equals(t.status) && d.userId.equals(t.offeredTo));
        if (!mine) return null;
        for (String s : statuses) if (s.equals(t.status)) return t;
        return null;
    }

    private void log(User d, String type, String status, double amount, String remark) {
        d.accountLogs.add(0, obj("date", String.valueOf(System.currentTimeMillis()), "transactionType", type, "transactionStatus", status,
                "creditedAmount", type.equals("CREDIT") ? round2(amount) : 0, "debitedAmount", type.equals("DEBIT") ? round2(amount) : 0, "remark", remark));
    }

    double balance(User d) {
        double b = 0;
        for (JsonObject l : d.accountLogs) {
            if (!"REJECTED".equals(s(l, "transactionStatus"))) b += l.get("creditedAmount").getAsDouble() - l.get("debitedAmount").getAsDouble();
        }
        return round2(b);
    }

    private Resp driver(Req q, User d) {
        if (is(q, "PUT", "driver/duty/*")) {
            boolean on = Boolean.parseBoolean(a.get(0));
            Tour t = currentTourOfDriver(d);
            if (!on && t != null && ACTIVE.contains(t.status)) return fail(400, "Please finish your current trip before going off duty.");
            if (on && !carTypes.containsKey(d.carTypeId)) return fail(400, "No car is registered for you; please contact the operator.");
            d.onDuty = on;
            if (!on && t != null) {
                t.declined.add(d.userId);
                dispatch(t);
            }
            tick();
            return ok(on ? "You are on duty." : "You are off duty.");
        }
        if (is(q, "GET", "driver/current-job")) {
            Tour t = currentTourOfDriver(d);
            return ReplacementServer.json(200, t == null ? "null" : tourJson(t, d).toString());
        }
        if (is(q, "PUT", "driver/tours/accept/*")) {
            Tour t = driverTour(d, a.get(0), "new");
            if (t == null) return fail(400, "This trip is no longer available.");
            t.driverId = d.userId;
            t.offeredTo = null;
            t.acceptedAt = System.currentTimeMillis();
            setStatus(t, "accepted");
            notice(users.get(t.passengerId), d.name() + " accepted your booking " + t.userTourId + " (" + d.carModel + ", " + d.carPlate + ").");
            return send(fareJson(carTypes.get(t.carTypeId), t));
        }
        if (is(q, "PUT", "driver/tours/acknowledge/*")) {
            Tour t = driverTour(d, a.get(0), "accepted", "arrived & waiting", "started");
            if (t == null) return fail(404, "The trip was not found.");
            t.acknowledged = true;
            t.updatedAt = System.currentTimeMillis();
            return ok("Trip acknowledged.");
        }
        if (is(q, "PUT", "driver/tours/waiting/*")) {
            Tour t = driverTour(d, a.get(0), "accepted");
            if (t == null) return fail(400, "The trip cannot be set to arrived now.");
            t.arrivedAt = System.currentTimeMillis();
            setStatus(t, "arrived & waiting");
            notice(users.get(t.passengerId), d.name() + " has arrived at your pick-up point.");
            return send(fareJson(carTypes.get(t.carTypeId), t));
        }
        if (is(q, "PUT", "driver/tours/start/*")) {
            Tour t = driverTour(d, a.get(0), "accepted", "arrived & waiting");
            if (t == null) return fail(400, "The trip cannot be started now.");
            t.startedAt = System.currentTimeMillis();
            t.lastLat = d.lat;
            t.lastLng = d.lng;
            t.hasLast = d.hasPos;
            setStatus(t, "started");
            return ok("Your trip has started.");
        }
        if ((is(q, "PUT", "driver/tours/cancel/*") || is(q, "PUT", "driver/bookings/cancel/*"))
                && !(tours.containsKey(a.get(0)) && tours.get(a.get(0)).status.startsWith("rl-"))) {
            Tour t = driverTour(d, a.get(0), "new", "accepted", "arrived & waiting");
            if (t == null) return fail(400, "This trip cannot be cancelled now.");
            if ("new".equals(t.status)) {
                t.declined.add(d.userId);
                dispatch(t);
                return ok("You have declined the trip.");
            }
            t.driverId = null;
            t.declined.add(d.userId);
            setStatus(t, "cancelled by driver");
            notice(users.get(t.passengerId), "The driver cancelled your booking " + t.userTourId + ". Please book again.");
            return ok("The trip has been cancelled.");
        }
        if (is(q, "PUT", "driver/tours/passenger-unavailable/*")) {
            Tour t = driverTour(d, a.get(0), "arrived & waiting", "rl-accepted", "accepted");
            if (t == null) return fail(400, "You can report the passenger unavailable only at the pick-up point.");
            User p = users.get(t.passengerId);
            t.cancellationCharge = carTypes.get(t.carTypeId).cancellationCharges;
            p.credit -= t.cancellationCharge;
            log(d, "CREDIT", "APPROVED", t.cancellationCharge * (1 - COMMISSION), "Cancellation charge of trip " + t.userTourId);
            setStatus(t, "passenger unavailable");
            notice(p, "The driver could not find you at the pick-up point; a charge of " + CURRENCY + " " + money(t.cancellationCharge) + " applies.");
            return ok("The trip has been closed: passenger unavailable.");
        }
        if (is(q, "POST", "driver/tours/end")) return endTrip(q.json(), d);
        if (is(q, "PUT", "driver/tours/live-distance")) {
            JsonObject in = q.json();
            Tour t = driverTour(d, s(in, "tourId"), "started");
            if (t == null) return fail(404, "The trip was not found.");
            t.live = Math.max(t.live, d(in, "distanceLive", 0));
            return ok("Distance updated.");
        }
        if (is(q, "GET", "driver/jobs/*/*")) {
            long after = (long) d(obj("t", q.q("afterTime")), "t", 0);
            List<Tour> list = new ArrayList<>();
            for (Tour t : tours.values()) {
                if (d.userId.equals(t.driverId) && !t.status.startsWith("rl-") && t.updatedAt > after) list.add(0, t);
            }
            return send(tourList(list, parseInt(a.get(0)), parseInt(a.get(1)), d));
        }
        if (is(q, "GET", "driver/advance-bookings/*/*")) {
            List<Tour> list = new ArrayList<>();
            for (Tour t : tours.values()) {
                boolean open = ("rl-new".equals(t.status) || "rl-reassigned".equals(t.status)) && t.carTypeId.equals(d.carTypeId) && !t.declined.contains(d.userId);
                if (open || ("rl-accepted".equals(t.status) && d.userId.equals(t.driverId))) list.add(t);
            }
            Collections.sort(list, (x, y) -> Long.compare(x.pickupTime, y.pickupTime));
            return send(tourList(list, parseInt(a.get(0)), parseInt(a.get(1)), d));
        }
        if (is(q, "PUT", "driver/advance-bookings/accept/*")) {
            Tour t = tours.get(a.get(0));
            if (t == null || !t.status.startsWith("rl-")) return fail(404, "The booking was not found.");
            if (t.driverId != null) return fail(400, "This booking has already been accepted by another driver.");
            if (!t.carTypeId.equals(d.carTypeId)) return fail(400, "This booking is for another car type.");
            for (Tour o : tours.values()) {
                if (d.userId.equals(o.driverId) && "rl-accepted".equals(o.status) && Math.abs(o.pickupTime - t.pickupTime) < 3600000L) {
                    return fail(400, "You already have an advance booking within an hour of this pick-up time.");
                }
            }
            t.driverId = d.userId;
            t.acceptedAt = System.currentTimeMillis();
            setStatus(t, "rl-accepted");
            notice(users.get(t.passengerId), d.name() + " will pick you up for your booking " + t.userTourId + ".");
            return ok("You have accepted the advance booking " + t.userTourId + ".");
        }
        if (is(q, "PUT", "driver/advance-bookings/cancel/*") || (is(q, "PUT", "driver/bookings/cancel/*") && tours.containsKey(a.get(0))
                && tours.get(a.get(0)).status.startsWith("rl-"))) {
            Tour t = tours.get(a.get(0));
            if (t == null || !"rl-accepted".equals(t.status) || !d.userId.equals(t.driverId)) return fail(400, "This booking is not assigned to you.");
            t.driverId = null;
            t.declined.add(d.userId);
            setStatus(t, "rl-reassigned");
            for (User o : users.values()) {
                if ("6".equals(o.roleId) && t.carTypeId.equals(o.carTypeId) && !t.declined.contains(o.userId) && socket != null) socket.send(o.userId, "RLNJ," + t.tourId);
            }
            notice(users.get(t.passengerId), "Your driver cancelled the booking " + t.userTourId + "; we are finding another driver.");
            return ok("The advance booking has been given back.");
        }
        if (is(q, "POST", "driver/rate-passenger")) return rate(q.json(), d, true);
        if (is(q, "PUT", "driver/location")) {
            JsonObject in = q.json();
            moved(d, d(in, "latitude", d.lat), d(in, "longitude", d.lng));
            return ok("Location updated.");
        }
        if (is(q, "GET", "driver/car")) {
            return send(obj("carTypeId", d.carTypeId, "carType", carTypes.containsKey(d.carTypeId) ? carTypes.get(d.carTypeId).name : null,
                    "modelName", d.carModel, "carPlateNo", d.carPlate, "carColor", d.carColor));
        }
        if (is(q, "GET", "driver/dashboard-summary")) return dashboard(q, d);
        if (is(q, "GET", "driver/referrals/*/*")) {
            List<JsonObject> list = new ArrayList<>();
            double total = 0;
            for (Tour t : tours.values()) {
                User p = users.get(t.passengerId);
                if (d.userId.equals(p.referredBy) && "ended".equals(t.status) && t.fare != null && t.fare.has("referrerBenefit")) {
                    double benefit = t.fare.get("referrerBenefit").getAsDouble();
                    total += benefit;
                    list.add(obj("passengerName", p.name(), "date", t.endedAt, "userTourId", t.userTourId, "passengerPhotoUrl", p.photoUrl,
                            "referrerDriverBenefit", benefit));
                }
            }
            return send(obj("referralList", array(slice(list, parseInt(a.get(0)), parseInt(a.get(1)))), "totalBenefit", round2(total)));
        }
        if (is(q, "GET", "driver/account/logs")) {
            int len = parseInt(String.valueOf(q.q("length")));
            return send(obj("accountDetails", obj("currentBalance", balance(d)), "accountLogsList",
                    array(slice(d.accountLogs, parseInt(String.valueOf(q.q("start"))), len <= 0 ? 10 : len))));
        }
        if (is(q, "POST", "driver/account/encash")) {
            JsonObject in = q.json();
            double amount = d(in, "requestedAmount", 0);
            boolean held = false;
            for (JsonObject l : d.accountLogs) held |= "HOLD".equals(s(l, "transactionStatus"));
            if (amount <= 0) return fail(400, "Please enter the amount to encash.");
            if (held) return fail(400, "You already have an encash request in process.");
            if (amount > balance(d)) return fail(400, "You can encash at most " + CURRENCY + " " + money(Math.max(0, balance(d))) + ".");
            log(d, "DEBIT", "HOLD", amount, empty(s(in, "remark")) ? "Encash request" : s(in, "remark"));
            return ok("Your encash request of " + CURRENCY + " " + money(amount) + " has been sent.");
        }
        return null;
    }

    private Resp endTrip(JsonObject in, User d) {
        Tour t = tours.get(s(in, "tourId"));
        if (t == null || !d.userId.equals(t.driverId)) return fail(404, "The trip was not found.");
        if ("started".equals(t.status)) {
            long now = System.currentTimeMillis();
            double sent = d(in, "distance", 0);
            double meters = Math.max(distanceOf(t), sent);
            long waiting = (long) Math.max(0, d(in, "waitingTime", 0));
            JsonObject f = computeFare(t, meters, now - t.startedAt, waiting);
            double total = f.get("total").getAsDouble();
            JsonObject promo = promoById(t.promoId);
            User p = users.get(t.passengerId);
            if (promo != null && usablePromo(s(promo, "promoCode"), p) == null) promo = null;
            double promoOff = promoDiscount(promo, total);
            if (promo != null) {
                Set<String> used = promoUses.get(t.promoId);
                if (used == null) promoUses.put(t.promoId, used = new HashSet<>());
                used.add(p.userId);
            }
            double due = round2(total - promoOff);
            // Wallet trips pay from the wallet first; any trip settles a negative wallet (cancellation charges).
            double credits = t.paymentType == 3 ? Math.min(Math.max(0, p.credit), due) : 0;
            double walletNegative = p.credit < 0 ? -p.credit : 0;
            p.credit += walletNegative - credits;
            double finalAmount = round2(due - credits + walletNegative);
            f.addProperty("promoDiscount", promoOff);
            f.addProperty("promoCodeDiscount", promoOff);
            f.addProperty("usedCredits", round2(credits));
            f.addProperty("walletNegative", round2(walletNegative));
            f.addProperty("remainingPromoDiscount", 0);
            f.addProperty("finalAmountCollected", finalAmount);
            f.addProperty("driverAmount", round2(total * (1 - COMMISSION)));
            t.fare = f;
            t.endedAt = now;
            if (d.hasPos) {
                t.dLat = d.lat;
                t.dLng = d.lng;
                t.dAddress = google.addressOf(d.lat, d.lng);
                t.hasDestination = true;
            }
            t.paid = finalAmount <= 0;
            setStatus(t, "ended");
            if (t.paid) settle(t);
            if (p.referredBy != null) {
                boolean firstTrip = true;
                for (Tour o : tours.values()) firstTrip &= o == t || !(p.userId.equals(o.passengerId) && "ended".equals(o.status));
                User ref = users.get(p.referredBy);
                if (firstTrip && ref != null) {
                    double benefit = "6".equals(ref.roleId) ? round2(total * DRIVER_SENDER_PERCENT / 100) : SENDER_BENEFIT;
                    ref.referralBenefit += benefit;
                    f.addProperty("referrerBenefit", benefit);
                    if ("6".equals(ref.roleId)) log(ref, "CREDIT", "APPROVED", benefit, "Referral benefit for " + p.name());
                    else ref.credit += benefit;
                    notice(ref, p.name() + " took a first trip: " + CURRENCY + " " + money(benefit) + " referral benefit.");
                }
            }
            notice(p, "Your trip " + t.userTourId + " has ended. Fare: " + CURRENCY + " " + money(total) + ".");
        } else if (!"ended".equals(t.status)) {
            return fail(400, "The trip has not started.");
        }
        JsonObject f = t.fare;
        double finalAmount = f.get("finalAmountCollected").getAsDouble();
        int code;
        String msg;
        if (t.paid) {
            code = 200;
            msg = finalAmount > 0 ? "The fare of this trip is already settled." : "The trip has ended; the fare is settled from the wallet and discounts.";
        } else if (b(in, "cashReceived") && t.paymentType != 2) {
            t.paid = true;
            t.cashNotReceived = false;
            settle(t);
            code = 200;
            msg = "Cash of " + CURRENCY + " " + money(finalAmount) + " collected.";
        } else if (t.paymentType == 2) {
            code = 200;
            msg = "The passenger pays " + CURRENCY + " " + money(finalAmount) + " by card.";
        } else {
            code = 201;
            msg = "Please collect " + CURRENCY + " " + money(finalAmount) + " in cash.";
        }
        JsonObject o = message("SUCCESS", 200, msg);
        o.addProperty("message", msg);
        o.addProperty("paymentStatusCode", code);
        o.addProperty("amountToCollect", finalAmount);
        o.addProperty("cashCollected", t.paid && t.paymentType != 2 ? (int) Math.round(finalAmount) : 0);
        o.addProperty("cashReceived", t.paid && t.paymentType != 2);
        o.addProperty("usedCredits", f.get("usedCredits").getAsDouble());
        o.addProperty("promoCodeDiscount", f.get("promoDiscount").getAsDouble());
        o.addProperty("invoiceTotal", f.get("total").getAsDouble());
        o.addProperty("remainingPromoDiscount", 0);
        o.addProperty("totalTaxAmount", f.get("totalTaxAmount").getAsDouble());
        o.addProperty("finalAmountCollected", finalAmount);
        o.addProperty("total", f.get("total").getAsDouble());
        o.addProperty("walletNegative", f.get("walletNegative").getAsDouble());
        o.addProperty("tourId", t.tourId);
        return send(o);
    }

    /** Books a paid trip into the driver's account: his share, less the commission on cash he kept. */
    void settle(Tour t) {
        User d = users.get(t.driverId);
        double share = t.fare.get("driverAmount").getAsDouble();
        double cash = t.paymentType != 2 ? t.fare.get("finalAmountCollected").getAsDouble() : 0;
        double net = round2(share - cash);
        if (net != 0) log(d, net > 0 ? "CREDIT" : "DEBIT", "APPROVED", Math.abs(net), "Trip " + t.userTourId + ": your share "
                + money(share) + (cash > 0 ? ", cash kept " + money(cash) : ""));
    }

    private Resp dashboard(Req q, User d) {
        String type = q.q("summaryType") == null ? "DAY" : q.q("summaryType").toUpperCase(Locale.ROOT);
        int year = parseInt(String.valueOf(q.q("year")));
        int offset = Math.max(0, parseInt(String.valueOf(q.q("offset")))), len = parseInt(String.valueOf(q.q("length")));
        if (len <= 0) len = 10;
        Map<Long, double[]> groups = new HashMap<>();
        for (Tour t : tours.values()) {
            if (!d.userId.equals(t.driverId) || !"ended".equals(t.status)) continue;
            Calendar c = cal(t.endedAt);
            if (year > 0 && c.get(Calendar.YEAR) != year) continue;
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            if (type.startsWith("WEEK")) c.add(Calendar.DAY_OF_MONTH, -((c.get(Calendar.DAY_OF_WEEK) - c.getFirstDayOfWeek() + 7) % 7));
            if (type.startsWith("MONTH")) c.set(Calendar.DAY_OF_MONTH, 1);
            double[] g = groups.get(c.getTimeInMillis());
            if (g == null) groups.put(c.getTimeInMillis(), g = new double[4]);
            g[0]++;
            g[1] += t.fare.get("driverAmount").getAsDouble();
            if (t.passengerRated) {
                g[2] += t.passengerRating;
                g[3]++;
            }
        }
        List<Long> keys = new ArrayList<>(groups.keySet());
        Collections.sort(keys, Collections.reverseOrder());
        JsonArray out = new JsonArray();
        for (int i = offset; i < Math.min(keys.size(), offset + len); i++) {
            double[] g = groups.get(keys.get(i));
            out.add(obj("date", keys.get(i), "tripCount", (int) g[0], "avgRating", (float) (g[3] == 0 ? 0 : g[2] / g[3]), "totalEarning", round2(g[1])));
        }
        return send(obj("dashboardSummary", out));
    }

    // ---------------------------------------------------------------- payment gateway

    private Resp paymentRoute(Req q, String sub) {
        if (sub.equals("rsa-key")) {
            User u = q.user;
            if (u == null) return ReplacementServer.json(401, message("ERROR", 401, "Your session has expired. Please log in again.").toString());
            Tour t = tours.get(s(q.json(), "orderId"));
            if (t == null || !u.userId.equals(t.passengerId)) return fail(404, "The order was not found.");
            if (t.paid || t != pendingTour(u)) return fail(400, "This trip has nothing left to pay.");
            return send(obj("rsaKey", payment.publicKey(), "orderId", t.tourId, "amount", money(t.fare.get("finalAmountCollected").getAsDouble())));
        }
        if (sub.equals("page")) {
            Tour t = tours.get(q.q("order_id"));
            String due = t == null || t.paid || t.fare == null ? null : money(t.fare.get("finalAmountCollected").getAsDouble());
            return Resp.html(payment.page(q.query, due, "INR", t == null ? "Unknown order" : "Trip " + t.userTourId));
        }
        if (sub.equals("pay")) {
            Tour t = tours.get(q.q("order_id"));
            String due = t == null || t.paid || t.fare == null ? null : money(t.fare.get("finalAmountCollected").getAsDouble());
            String status = payment.attempt(String.valueOf(q.q("order_id")), q.q("action"), q.q("amount"), due);
            if ("Success".equals(status)) {
                t.paid = true;
                settle(t);
                notice(users.get(t.passengerId), "Payment of " + CURRENCY + " " + due + " for trip " + t.userTourId + " received.");
            }
            return Resp.html(Payment.forward(q.q("redirect_url") == null ? "response" : q.q("redirect_url"), q.q("order_id"), status));
        }
        if (sub.equals("response")) return Resp.html(payment.redirectPage(String.valueOf(q.q("order_id"))));
        return ReplacementServer.error(404, "Unknown payment address " + sub);
    }
}
