/* Stand-in for the app's own server (the endpoints of nework.ServerConfig, called by nework/*, NetworkUtils and
 * CountriesUpdater) and for the file server that holds each country's POI file sc_v88_<cc>.zip; neither can be
 * had here. A small local server on a free loopback port (the JDK's HttpServer), started by the tests and by the
 * start example before any app class reads ServerConfig. It keeps what it is sent (users, POIs, ratings, deletes,
 * edits, online POIs, device info) and computes every answer from that state. */
package standin.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public final class StandInServer {

    /** What the server was sent, by call, for tests to inspect. */
    public enum Kind { POI_ADD, POI_RATE, POI_DELETE, POI_EDIT, ONLINE_ADD, ONLINE_RATE, DEVICE_INFO, PROMO, ADS_PERMIT }

    private static final String FILES = "/files";
    private static final Pattern FILE = Pattern.compile(FILES + "/sc_v88_([A-Za-z]+)\\.zip");
    private static final double AROUND_RADIUS_METERS = 30000;
    private static final long TOKEN_LIFETIME_MS = 24L * 60 * 60 * 1000;
    private static final Gson GSON = new Gson();

    /** The error answers of the app server; the same codes as app.model.ApiError.ApiErrorCode. */
    private enum Err {
        USER_IS_NOT_FOUND(102, 403, "User is not found"),
        USER_DISABLED(103, 403, "User is disabled"),
        LOW_USER_RATING(104, 403, "Not allowed because user has low rating"),
        MISSED_COUNTRY_CODE(106, 403, "Skip request because countryCode is not present in request"),
        BAD_SECURITY_KEY(110, 403, "Bad security key"),
        BAD_REQUEST(120, 400, "Bad request. Something went wrong"),
        NOT_FOUND(404, 404, "Not found");

        final int code, httpCode;
        final String message;

        Err(int code, int httpCode, String message) {
            this.code = code;
            this.httpCode = httpCode;
            this.message = message;
        }
    }

    private record Reply(int status, JsonElement body) {}

    private static final class Country {
        String name;
        final List<JsonObject> pois = new ArrayList<>();
        int version;
        boolean fileServed = true;
        long lastUpdateTime = System.currentTimeMillis();

        Country(String name) {
            this.name = name;
        }
    }

    private static HttpServer sServer;
    private static final Map<String, JsonObject> sUsers = new LinkedHashMap<>();
    private static final Map<String, Country> sCountries = new TreeMap<>();
    private static final List<JsonObject> sOnlinePois = new ArrayList<>();
    private static final Map<String, JsonObject> sAdsPermits = new HashMap<>();
    private static final Map<String, String> sMovedFiles = new HashMap<>();
    private static final Set<String> sPromoCodes = new HashSet<>();
    /**
     * Every token issued by /api/secure_token stays here for the life of the class loader. reset
     * leaves it alone, so keys signed before a reset still pass signed.
     */
    private static final List<String> sTokens = new ArrayList<>();
    private static final Map<Kind, List<JsonObject>> sReceived = new EnumMap<>(Kind.class);
    /**
     * One counter serves country and online POIs alike, so no two POIs share an mId. reset sets it
     * to 1000, so the six seeded POIs get 1000 to 1005 in the order they are added.
     */
    private static long sNextId;

    private StandInServer() {}

    /**
     * Starts the server once per class loader and points speedcam.app.server and speedcam.file.server at it.
     */
    public static synchronized void start() {
        if (sServer != null) {
            return;
        }
        try {
            // Port 0 lets the system pick a free port on the loopback address; the port it picks
            // is read back below to build the published addresses.
            sServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException("stand-in server can not start", e);
        }
        sServer.createContext("/", StandInServer::handle);
        sServer.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-server");
            t.setDaemon(true);
            return t;
        }));
        sServer.start();
        // Seeds the starting data before the addresses are published below, so the first request
        // finds the three countries.
        reset();
        String base = "http://localhost:" + sServer.getAddress().getPort();
        System.setProperty("speedcam.app.server", base);
        System.setProperty("speedcam.file.server", base + FILES);
    }

    /** Runs the server on its own, for the start example. */
    public static void main(String[] args) {
        start();
        System.out.println("app server " + System.getProperty("speedcam.app.server")
                + ", file server " + System.getProperty("speedcam.file.server"));
    }

    /** Back to the small starting data: three countries with a few POIs, no users, codes or online POIs. The secure tokens it issued stay valid. */
    public static synchronized void reset() {
        sUsers.clear();
        sCountries.clear();
        sOnlinePois.clear();
        sAdsPermits.clear();
        sMovedFiles.clear();
        sPromoCodes.clear();
        sReceived.clear();
        sNextId = 1000;
        putCountry("de", "Germany");
        addCountryPoi("de", 52.5163, 13.3777, 1, 50, 90);
        addCountryPoi("de", 52.5079, 13.3501, 3, 50, 180);
        addCountryPoi("de", 48.1374, 11.5755, 101, 30, 0);
        putCountry("fr", "France");
        addCountryPoi("fr", 48.8738, 2.2950, 1, 50, 270);
        addCountryPoi("fr", 45.7640, 4.8357, 2, 50, 0);
        putCountry("nl", "Netherlands");
        addCountryPoi("nl", 52.3731, 4.8922, 1, 50, 45);
    }

    /** Adds a user or changes the rating, country and rights of the one it keeps. */
    public static synchronized void addUser(String firebaseId, String displayedName, int rating, String countryCode,
                                            boolean canEditPois, boolean canDeletePois) {
        JsonObject user = sUsers.computeIfAbsent(firebaseId, StandInServer::newUser);
        user.addProperty("displayedName", displayedName);
        user.addProperty("rating", rating);
        user.addProperty("countryCode", countryCode);
        user.addProperty("canEditPois", canEditPois);
        user.addProperty("canDeletePois", canDeletePois);
    }

    public static synchronized void setDisabled(String firebaseId, boolean disabled) {
        sUsers.get(firebaseId).addProperty("disabled", disabled);
    }

    public static synchronized JsonObject user(String firebaseId) {
        JsonObject user = sUsers.get(firebaseId);
        return user == null ? null : user.deepCopy();
    }

    public static synchronized void addPromoCode(String code) {
        sPromoCodes.add(code);
    }

    /** The ads permit answered for a country; every flag is allowed until set here. */
    public static synchronized void setAdsPermit(String countryCode, boolean allowBanner, boolean allowInterstitial) {
        JsonObject permit = adsPermit(countryCode);
        permit.addProperty("allowBanner", allowBanner);
        permit.addProperty("allowInterstitial", allowInterstitial);
        // Stored under the lower-cased code. It starts from adsPermit's current answer, so the
        // eight partner flags keep whatever they had, true unless set before.
        sAdsPermits.put(countryCode.toLowerCase(Locale.ROOT), permit);
    }

    /** Adds a country with no POIs, or renames the one it holds. */
    public static synchronized void putCountry(String countryCode, String countryName) {
        Country country = sCountries.get(countryCode.toLowerCase(Locale.ROOT));
        if (country == null) {
            sCountries.put(countryCode.toLowerCase(Locale.ROOT), new Country(countryName));
        } else {
            country.name = countryName;
            touch(country);
        }
    }

    /** Whether the file server holds the country's file; the country stays listed either way. */
    public static synchronized void setFileServed(String countryCode, boolean served) {
        sCountries.get(countryCode.toLowerCase(Locale.ROOT)).fileServed = served;
    }

    /** Makes the file server answer the country's file with a redirect to location; null ends it. */
    public static synchronized void setFileMovedTo(String countryCode, String location) {
        if (location == null) sMovedFiles.remove(countryCode.toLowerCase(Locale.ROOT));
        else sMovedFiles.put(countryCode.toLowerCase(Locale.ROOT), location);
    }

    /** Adds a POI to a country's file and gives back its server id. */
    public static synchronized long addCountryPoi(String countryCode, double lat, double lon, int type, int speedLimit, int direction) {
        JsonObject poi = new JsonObject();
        poi.addProperty("mLat", lat);
        poi.addProperty("mLon", lon);
        poi.addProperty("mType", type);
        poi.addProperty("mSpeedLimit", speedLimit);
        poi.addProperty("mDirType", 1);
        poi.addProperty("mDirection", direction);
        return addToCountry(countryCode, poi);
    }

    public static synchronized List<JsonObject> countryPois(String countryCode) {
        Country country = sCountries.get(countryCode.toLowerCase(Locale.ROOT));
        return country == null ? new ArrayList<>() : copies(country.pois);
    }

    public static synchronized List<JsonObject> onlinePois() {
        return copies(sOnlinePois);
    }

    public static synchronized List<JsonObject> received(Kind kind) {
        return copies(sReceived.getOrDefault(kind, new ArrayList<>()));
    }

    // ----- HTTP -----

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            Matcher file = FILE.matcher(path);
            byte[] zip;
            String movedTo;
            // The file and move lookups read shared state, so they take the class lock. The HTTP
            // replies are written after the lock is released.
            synchronized (StandInServer.class) {
                zip = file.matches() ? zipCountry(file.group(1)) : null;
                movedTo = file.matches() ? sMovedFiles.get(file.group(1).toLowerCase(Locale.ROOT)) : null;
            }
            // A move set by setFileMovedTo answers HEAD and GET alike. It applies even to a
            // country that is not served or not listed.
            if (movedTo != null) {
                ex.getResponseHeaders().set("Location", movedTo);
                ex.sendResponseHeaders(302, -1);
                return;
            }
            if (method.equals("HEAD")) {
                // NetworkUtils probes the server address and each file URL
                ex.sendResponseHeaders(path.isEmpty() || path.equals("/") || zip != null ? 200 : 404, -1);
                return;
            }
            if (path.startsWith(FILES)) {
                if (zip == null) {
                    ex.sendResponseHeaders(404, -1);
                } else {
                    ex.getResponseHeaders().set("Content-Type", "application/zip");
                    send(ex, 200, zip);
                }
                return;
            }
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // A blank body or a JSON value that is not an object becomes an empty object.
            // Unparsable text throws a RuntimeException from Gson and gets the BAD_REQUEST reply
            // below.
            JsonElement json = text.isBlank() ? null : JsonParser.parseString(text);
            JsonObject body = json != null && json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
            Reply reply;
            synchronized (StandInServer.class) {
                reply = answer(method, path, body, ex);
            }
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            send(ex, reply.status(), GSON.toJson(reply.body()).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            send(ex, 400, GSON.toJson(error(Err.BAD_REQUEST).body()).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, byte[] bytes) throws IOException {
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static Reply answer(String method, String path, JsonObject body, HttpExchange ex) {
        String key = ex.getRequestHeaders().getFirst("secure_key");
        String userId = ex.getRequestHeaders().getFirst("user_id");
        switch (path) {
            case "/api/secure_token": {
                String token = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
                sTokens.add(token);
                JsonObject authToken = new JsonObject();
                authToken.addProperty("token", token);
                authToken.addProperty("expired", System.currentTimeMillis() + TOKEN_LIFETIME_MS);
                return ok(authToken);
            }
            case "/api/sign_in":
                return signIn(method.equals("PUT"), body, key);
            case "/api/leaderboard":
                return leaderBoard(body, key, sUsers.get(userId));
            case "/api/ads_permit":
                record(Kind.ADS_PERMIT, body);
                return ok(adsPermit(str(body, "countryCode")));
            case "/api/promo": {
                String code = str(body, "code");
                if (code == null || !signed(key, code + "Android")) return error(Err.BAD_SECURITY_KEY);
                record(Kind.PROMO, body);
                JsonObject result = new JsonObject();
                if (sPromoCodes.contains(code)) {
                    result.addProperty("type", "REMOVE_ADS");
                    return ok(result);
                }
                result.addProperty("error", "Promo code " + code + " is not valid");
                return new Reply(400, result);
            }
            case "/api/device_info":
                record(Kind.DEVICE_INFO, body);
                return ok(body);
            case "/api/countries": {
                JsonArray list = new JsonArray();
                sCountries.forEach((cc, country) -> {
                    JsonObject item = new JsonObject();
                    item.addProperty("countryCode", cc);
                    item.addProperty("countryName", country.name);
                    item.addProperty("poiCount", country.pois.size());
                    item.addProperty("lastUpdateTime", country.lastUpdateTime);
                    list.add(item);
                });
                JsonObject countryList = new JsonObject();
                countryList.add("countries", list);
                return ok(countryList);
            }
            case "/api/poi/add": {
                record(Kind.POI_ADD, body);
                JsonObject user = sUsers.get(userId);
                if (user != null && is(user, "disabled")) return error(Err.USER_DISABLED);
                String cc = str(body, "countryCode");
                if (cc == null || cc.isEmpty()) return error(Err.MISSED_COUNTRY_CODE);
                JsonObject poi = body.deepCopy();
                poi.remove("localId");
                poi.remove("isMineOwnPoi");
                poi.addProperty("rating", 0);
                addToCountry(cc, poi);
                reward(user);
                return ok(poi);
            }
            case "/api/poi/rate": {
                record(Kind.POI_RATE, body);
                JsonObject poi = countryPoi(num(body, "poi_id"));
                if (poi != null) {
                    poi.addProperty("rating", num(poi, "rating") + num(body, "rating"));
                    touch(sCountries.get(str(poi, "countryCode")));
                }
                return ok(body);
            }
            case "/api/poi/delete": {
                long id = num(body, "poiId");
                if (!signed(key, id + "Android")) return error(Err.BAD_SECURITY_KEY);
                record(Kind.POI_DELETE, body);
                Err denied = denied(sUsers.get(userId != null ? userId : str(body, "userId")), "canDeletePois");
                if (denied != null) return error(denied);
                JsonObject poi = is(body, "isOnlinePoi") ? onlinePoi(id) : countryPoi(id);
                if (poi == null) return error(Err.NOT_FOUND);
                remove(poi);
                return ok(body);
            }
            case "/api/poi/edit":
                return edit(body, key, sUsers.get(userId != null ? userId : str(body, "userId")));
            case "/api/online_poi/add": {
                // the app signs this call only for a signed-in user
                if (key != null && !signed(key, userId + "Android")) return error(Err.BAD_SECURITY_KEY);
                record(Kind.ONLINE_ADD, body);
                JsonObject poi = body.deepCopy();
                poi.addProperty("mId", sNextId++);
                poi.addProperty("rating", 0);
                if (num(poi, "creatingTS") <= 0) poi.addProperty("creatingTS", System.currentTimeMillis());
                sOnlinePois.add(poi);
                reward(sUsers.get(userId));
                return ok(poi);
            }
            case "/api/online_poi/rate": {
                long id = num(body, "onlinePoiId");
                long rating = num(body, "rating");
                if (!signed(key, id + ";" + rating + "Android")) return error(Err.BAD_SECURITY_KEY);
                record(Kind.ONLINE_RATE, body);
                JsonObject poi = onlinePoi(id);
                if (poi != null) poi.addProperty("rating", num(poi, "rating") + rating);
                return ok(body);
            }
            case "/api/online_poi/around":
                return around(ex.getRequestURI().getRawQuery());
            default:
                return error(Err.NOT_FOUND);
        }
    }

    // ----- the calls with more to do -----

    /** POST signs in (a new user starts with rating 0 and no rights), PUT updates a user it keeps and who is not disabled. */
    private static Reply signIn(boolean update, JsonObject body, String key) {
        String id = str(body, "firebaseId");
        if (id == null || !signed(key, id + "Android")) return error(Err.BAD_SECURITY_KEY);
        JsonObject user = sUsers.get(id);
        if (user == null && update) return error(Err.USER_IS_NOT_FOUND);
        if (user == null) sUsers.put(id, user = newUser(id));
        // a disabled user signs in to his profile, which says so; he changes nothing
        if (is(user, "disabled")) return update ? error(Err.USER_DISABLED) : ok(user.deepCopy());
        for (Map.Entry<String, JsonElement> field : body.entrySet()) {
            // rating and rights are the server's own
            if (!Set.of("rating", "disabled", "trusted", "canEditPois", "canDeletePois").contains(field.getKey())) {
                user.add(field.getKey(), field.getValue());
            }
        }
        return ok(user.deepCopy());
    }

    /** TOP: best first from the offset; MY_COUNTRY_TOP: the same within the caller's country; MY_TOP: the caller among his neighbours. */
    private static Reply leaderBoard(JsonObject body, String key, JsonObject me) {
        String type = str(body, "lbType");
        int portion = (int) num(body, "portion");
        if (type == null || !signed(key, type + portion + "Android")) return error(Err.BAD_SECURITY_KEY);
        List<JsonObject> ranked = sUsers.values().stream()
                .filter(u -> !is(u, "disabled"))
                .sorted(Comparator.comparingLong((JsonObject u) -> -num(u, "rating"))
                        .thenComparing(u -> String.valueOf(str(u, "displayedName"))))
                .collect(Collectors.toList());
        int from = (int) num(body, body.has("offset") ? "offset" : "from");
        switch (type) {
            case "TOP":
                break;
            case "MY_COUNTRY_TOP": {
                String cc = me == null ? null : str(me, "countryCode");
                if (cc == null || cc.isEmpty()) return error(Err.MISSED_COUNTRY_CODE);
                ranked.removeIf(u -> !cc.equalsIgnoreCase(str(u, "countryCode")));
                break;
            }
            case "MY_TOP":
                if (me == null) return error(Err.USER_IS_NOT_FOUND);
                // Centres the caller's own row in the page. With 10 ranked users, the caller at
                // index 6 and portion 4, from is min(6 - 2, 10 - 4) = 4, so indices 4 to 7 are
                // answered. A negative from is raised to 0 in the loop below.
                from = Math.min(ranked.indexOf(me) - portion / 2, ranked.size() - portion);
                break;
            default:
                return error(Err.BAD_REQUEST);
        }
        JsonArray list = new JsonArray();
        for (int i = Math.max(0, from); i < Math.min(ranked.size(), Math.max(0, from) + portion); i++) {
            JsonObject entry = new JsonObject();
            for (String field : new String[]{"firebaseId", "displayedName", "photoUrl", "rating", "countryCode"}) {
                if (ranked.get(i).has(field)) entry.add(field, ranked.get(i).get(field));
            }
            list.add(entry);
        }
        JsonObject response = new JsonObject();
        response.add("list", list);
        return ok(response);
    }

    /** Changes a POI in place, or moves it between the country files and the online POIs as convertType says. */
    private static Reply edit(JsonObject body, String key, JsonObject user) {
        long id = num(body, "poi_id");
        if (!signed(key, id + "Android")) return error(Err.BAD_SECURITY_KEY);
        record(Kind.POI_EDIT, body);
        Err denied = denied(user, "canEditPois");
        if (denied != null) return error(denied);
        String convert = body.has("convertType") ? str(body, "convertType") : "NORMAL_TO_NORMAL";
        JsonObject poi = convert.startsWith("ONLINE") ? onlinePoi(id) : countryPoi(id);
        if (poi == null) return error(Err.NOT_FOUND);
        remove(poi);
        poi.add("mType", body.get("type"));
        poi.add("mLat", body.get("lat"));
        poi.add("mLon", body.get("lon"));
        poi.add("mSpeedLimit", body.get("speedLimit"));
        poi.add("mDirType", body.get("dirType"));
        poi.add("mDirection", body.get("direction"));
        if (body.has("linesBitMap")) poi.add("linesBitMask", body.get("linesBitMap"));
        poi.addProperty("updateDateTime", System.currentTimeMillis());
        if (convert.endsWith("TO_ONLINE")) {
            poi.remove("countryCode");
            sOnlinePois.add(poi);
        } else {
            String cc = poi.has("countryCode") ? str(poi, "countryCode") : nearestCountry(lat(poi), lon(poi));
            if (cc == null) return error(Err.MISSED_COUNTRY_CODE);
            sCountries.get(cc).pois.add(poi);
            poi.addProperty("countryCode", cc);
            touch(sCountries.get(cc));
        }
        return ok(poi);
    }

    /** The online POIs within AROUND_RADIUS_METERS of ?latlon=lat;lon, nearest first. */
    private static Reply around(String query) {
        Map<String, String> params = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String latLon = params.get("latlon");
        if (latLon == null || !signed(params.get("secure_key"), latLon + "Android")) return error(Err.BAD_SECURITY_KEY);
        String[] ll = latLon.split(";");
        double lat = Double.parseDouble(ll[0]), lon = Double.parseDouble(ll[1]);
        JsonArray list = new JsonArray();
        sOnlinePois.stream()
                .filter(p -> distance(lat, lon, lat(p), lon(p)) <= AROUND_RADIUS_METERS)
                .sorted(Comparator.comparingDouble(p -> distance(lat, lon, lat(p), lon(p))))
                .forEach(list::add);
        return ok(list);
    }

    /** sc_v88_<cc>.zip holding Speedcam_<cc>.txt: a "#cc_version#" header, then "id,lat,lon,type,direction,dirType,speed,updateTime,rating" lines. */
    private static byte[] zipCountry(String cc) {
        Country country = sCountries.get(cc.toLowerCase(Locale.ROOT));
        if (country == null || !country.fileServed) return null;
        StringBuilder text = new StringBuilder("#").append(cc).append('_').append(country.version).append("#\n");
        for (JsonObject p : country.pois) {
            text.append(num(p, "mId")).append(',').append(lat(p)).append(',').append(lon(p))
                    .append(',').append(num(p, "mType")).append(',').append(num(p, "mDirection"))
                    .append(',').append(num(p, "mDirType")).append(',').append(num(p, "mSpeedLimit"))
                    .append(',').append(num(p, "updateDateTime")).append(',').append(num(p, "rating")).append('\n');
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("Speedcam_" + cc + ".txt"));
            zip.write(text.toString().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /**
     * The secure_key check: the app DES-encrypts the expected text with the secure token it was given, then
     * Base64-encodes it (URL-encoded on most calls). Any token this server issued may have signed it.
     */
    private static boolean signed(String key, String expected) {
        if (key == null) return false;
        byte[] encrypted;
        try {
            encrypted = Base64.getMimeDecoder().decode(key.contains("%") ? URLDecoder.decode(key, StandardCharsets.UTF_8) : key);
        } catch (IllegalArgumentException e) {
            return false;
        }
        // Each issued token is tried in turn as the DES key. A token that fails to decrypt the key
        // throws, which counts as no match, so the check costs more the more tokens have been
        // issued.
        for (String token : sTokens) {
            try {
                Cipher cipher = Cipher.getInstance("DES");
                cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(token.getBytes())));
                if (expected.equals(new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8))) return true;
            } catch (GeneralSecurityException e) {
                // not signed with this token
            }
        }
        return false;
    }

    // ----- state helpers -----

    private static JsonObject newUser(String firebaseId) {
        JsonObject user = new JsonObject();
        user.addProperty("firebaseId", firebaseId);
        user.addProperty("rating", 0);
        user.addProperty("disabled", false);
        user.addProperty("trusted", false);
        user.addProperty("canEditPois", false);
        user.addProperty("canDeletePois", false);
        return user;
    }

    /** A POI added by a user raises his rating by one. */
    private static void reward(JsonObject user) {
        if (user != null) user.addProperty("rating", num(user, "rating") + 1);
    }

    private static Err denied(JsonObject user, String right) {
        if (user == null) return Err.USER_IS_NOT_FOUND;
        if (is(user, "disabled")) return Err.USER_DISABLED;
        return is(user, right) ? null : Err.LOW_USER_RATING;
    }

    private static JsonObject adsPermit(String countryCode) {
        JsonObject permit = countryCode == null ? null : sAdsPermits.get(countryCode.toLowerCase(Locale.ROOT));
        if (permit != null) return permit.deepCopy();
        permit = new JsonObject();
        for (String flag : new String[]{"allowBanner", "allowInterstitial", "partnerIos1", "partnerAndroid1", "partnerIos2",
                "partnerAndroid2", "partnerIos3", "partnerAndroid3", "partnerIos4", "partnerAndroid4"}) {
            permit.addProperty(flag, true);
        }
        return permit;
    }

    private static long addToCountry(String countryCode, JsonObject poi) {
        String cc = countryCode.toLowerCase(Locale.ROOT);
        Country country = sCountries.get(cc);
        if (country == null) {
            // A POI for a country code not held yet creates that country, named by the JDK's
            // English display name for the code. For example, "be" gives Belgium.
            putCountry(cc, new Locale("", cc).getDisplayCountry(Locale.ENGLISH));
            country = sCountries.get(cc);
        }
        long id = sNextId++;
        poi.addProperty("mId", id);
        poi.addProperty("countryCode", cc);
        poi.addProperty("updateDateTime", System.currentTimeMillis());
        country.pois.add(poi);
        touch(country);
        return id;
    }

    private static void touch(Country country) {
        country.version++;
        country.lastUpdateTime = System.currentTimeMillis();
    }

    private static JsonObject countryPoi(long id) {
        for (Country country : sCountries.values()) {
            for (JsonObject poi : country.pois) {
                if (num(poi, "mId") == id) return poi;
            }
        }
        return null;
    }

    private static JsonObject onlinePoi(long id) {
        return sOnlinePois.stream().filter(p -> num(p, "mId") == id).findFirst().orElse(null);
    }

    private static void remove(JsonObject poi) {
        // The online POIs are tried first. Otherwise the POI's countryCode picks the country file,
        // whose version and update time then move on.
        if (!sOnlinePois.remove(poi)) {
            Country country = sCountries.get(str(poi, "countryCode"));
            country.pois.remove(poi);
            touch(country);
        }
    }

    private static String nearestCountry(double lat, double lon) {
        String nearest = null;
        double best = Double.MAX_VALUE;
        for (Map.Entry<String, Country> country : sCountries.entrySet()) {
            for (JsonObject poi : country.getValue().pois) {
                double d = distance(lat, lon, lat(poi), lon(poi));
                if (d < best) {
                    best = d;
                    nearest = country.getKey();
                }
            }
        }
        return nearest;
    }

    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    private static void record(Kind kind, JsonObject body) {
        sReceived.computeIfAbsent(kind, k -> new ArrayList<>()).add(body.deepCopy());
    }

    private static List<JsonObject> copies(List<JsonObject> list) {
        return list.stream().map(JsonObject::deepCopy).collect(Collectors.toList());
    }

    private static Reply ok(JsonElement body) {
        return new Reply(200, body);
    }

    private static Reply error(Err err) {
        JsonObject apiError = new JsonObject();
        apiError.addProperty("code", err.code);
        apiError.addProperty("httpCode", err.httpCode);
        apiError.addProperty("message", err.message);
        return new Reply(err.httpCode, apiError);
    }

    // ----- JSON fields -----

    private static String str(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : null;
    }

    private static long num(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsLong() : 0;
    }

    private static double lat(JsonObject poi) {
        return dbl(poi, "mLat");
    }

    private static double lon(JsonObject poi) {
        return dbl(poi, "mLon");
    }

    private static double dbl(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsDouble() : 0;
    }

    private static boolean is(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() && o.get(name).getAsBoolean();
    }
}
