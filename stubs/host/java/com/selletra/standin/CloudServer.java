// Stand-in for the cloud service the app talks to (a server that commands UPS devices, which cannot
// be had): a small HTTP server on 127.0.0.1 with its state in memory. It answers every path that
// ApiClient sends to the base URL (the setting "pppe.api.url"), the way the app reads each answer.
// It checks what it can see: password hashes, the "Code" and request signatures, session tokens
// (an unknown one gets HTTP 401). Unpaid by default: an account has the lowest plan and no
// modules, a device no paid period; licence, plan-key and trial activation are always refused.
// Only the test API below gives plans, modules, paid periods and purchases.
package com.selletra.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class CloudServer {

    // ---- state a test may read or set -------------------------------------------------------

    public String appVersion = "0";
    final List<String> countries = new ArrayList<>(Arrays.asList("United States", "Taiwan", "Germany", "Japan", "United Kingdom"));
    /** Region id to IsMsp. */
    public final Map<Integer, Boolean> regions = new LinkedHashMap<>();
    final int trialDays = 30;
    final long firmwareMillis = 1000, batteryTestMillis = 1000;
    /** What the licence server refused: licence check and activation, plan key, trial (path and body, in order). */
    public final List<String> refused = new CopyOnWriteArrayList<>();

    public static final String[] PACKAGES = {"Standard", "Advanced", "Plus", "Premium", "Superb"};
    static final int[] LEVELS = {10, 20, 25, 30, 41};
    static final String[] MODULES = {"Plan Node Limit", "Group limit", "Email limit", "Floor Map", "Global Map", "Battery Test", "Share Device"};
    static final String[][] FEATURES = {
            {"3", "3", "2", "0", "0", "0", "0"}, {"10", "10", "3", "0", "1", "1", "0"}, {"20", "20", "5", "0", "1", "1", "1"},
            {"50", "50", "10", "1", "1", "1", "1"}, {"100", "100", "20", "1", "1", "1", "1"}};
    static final Set<Integer> CRITICAL = ints("22,32,39,47,50,51,52,66,80,128,129,131");
    static final Set<Integer> WARNING = ints("0,2,3,6,8,16,18,20,25,26,29,34,43,45,48,58,60,63,69,70,71,84,85,86,87,88,89,96,98,112,113,114,144,145,147,148,149,150,151,152,153");

    public static class Account {
        public final String email;
        public final int acode;
        public String first, last, occupation = "", country, contactEmail, topic;
        public int regionId = 1;
        public boolean twoFactor, validated = true, locked, marketing;
        public int failedLogins;
        public final int[] push = {1, 1, 1, 1, 1};
        public final Set<String> modules = new HashSet<>();
        /** Mail the service sent: "validate", "reset", "otp <code>". */
        public final List<String> mails = new ArrayList<>();
        public final List<String> feedback = new ArrayList<>();
        String h, m;
        final List<Plan> plans = new ArrayList<>();
        final List<JSONObject> links = new ArrayList<>(), orders = new ArrayList<>();

        Account(String email, int acode) {
            this.email = email;
            this.acode = acode;
            contactEmail = email;
            topic = "topic" + acode;
        }
    }

    static class Plan {
        int id, level, nodes, status = 1;
        String pkg;
        long paidUntil;
        final List<Integer> devices = new ArrayList<>();
    }

    public static class Card {
        public final String sn, mac, key;
        public int moduleType, region = 1, dcode;
        public String fw = "1.0";
        Integer owner;
        String upsSn;

        Card(String mac, String key, int moduleType) {
            this.mac = mac;
            this.sn = mac.replace(":", "").substring(6).toUpperCase();
            this.key = key;
            this.moduleType = moduleType;
        }
    }

    public static class Device {
        public final int dcode;
        public final String sn;
        public String name, model, fw = "";
        public float timeZone;
        /** 0 normal, 1 warning, 2 critical, 3 offline (not yet reporting). */
        public int status = 3;
        public volatile JSONObject readings = new JSONObject();
        public long paidUntil, connected, batteryReplaced;
        public int paidLevel = 10, batteryMonths = 36;
        public boolean bhi, trialUsed, batteryTestPasses = true, appActive;
        Integer owner;
        Card card;
        long testStart, testEnd;
        final List<JSONObject> events = new CopyOnWriteArrayList<>(), log = new CopyOnWriteArrayList<>();

        Device(int dcode, String sn) {
            this.dcode = dcode;
            this.sn = sn;
            connected = System.currentTimeMillis();
        }

        /** The UPS reports its state: web status level, and the readings the details call gives ("event": the events on). */
        public Device report(int status, String readingsJson) throws JSONException {
            this.status = status;
            readings = new JSONObject(readingsJson);
            return this;
        }

        public Device event(long tsSeconds, int number) throws JSONException {
            events.add(new JSONObject().put("sn", sn).put("ts", tsSeconds).put("event_number", number));
            return this;
        }

        public Device errorEvent(long tsSeconds, String code, String levelCode, boolean occur) throws JSONException {
            events.add(new JSONObject().put("sn", sn).put("ts", tsSeconds).put("ErrorCode", code).put("LevelCode", levelCode).put("IsHardwareOccur", occur));
            return this;
        }

        /** A status-log reading (InVolt, OutVolt, Event, ErrorCodeEvent, ...) taken at tsSeconds. */
        public Device log(long tsSeconds, String readingJson) throws JSONException {
            JSONObject r = new JSONObject(readingJson).put("ts", tsSeconds);
            log.add(r);
            return this;
        }
    }

    static class Session {
        final Account account;
        final boolean preAuth;

        Session(Account account, boolean preAuth) {
            this.account = account;
            this.preAuth = preAuth;
        }
    }

    private static class Deny extends RuntimeException {
        final int status;

        Deny(int status) {
            this.status = status;
        }
    }

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Map<String, Card> cards = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private final Set<String> online = new HashSet<>();
    private final List<JSONObject> groups = new ArrayList<>(), sites = new ArrayList<>(), shares = new ArrayList<>(),
            rules = new ArrayList<>(), firmware = new ArrayList<>(), jobs = new ArrayList<>(), challenges = new ArrayList<>(),
            purchases = new ArrayList<>(), levelColors = new ArrayList<>();
    private int seq = 100, nextAcode = 1001, nextDcode = 5001;
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;
    private ExecutorService executor;

    public CloudServer() {
        regions.put(1, false);
        try {
            levelColors.add(new JSONObject().put("Level", 1).put("LevelCode", "1").put("ColorCode", "#DD3138"));
            levelColors.add(new JSONObject().put("Level", 2).put("LevelCode", "2").put("ColorCode", "#FCC70C"));
            levelColors.add(new JSONObject().put("Level", 3).put("LevelCode", "3").put("ColorCode", "#9C9C9C"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- test API ---------------------------------------------------------------------------

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "cloud-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::exchange);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public synchronized Account addAccount(String email, String password, String first, String last, String country, boolean twoFactor) {
        Account a = newAccount(email, first, last, country);
        a.h = sign(password);
        a.m = md5(password).toUpperCase();
        a.twoFactor = twoFactor;
        return a;
    }

    public synchronized Account account(String email) {
        return accounts.get(email);
    }

    /** A UPS that reports to the service; email is its owner, or null while nobody has added it. */
    public synchronized Device addDevice(String email, String sn, String model, String name) {
        Device d = device(sn, model);
        d.name = name;
        d.owner = email == null ? null : accounts.get(email).acode;
        return d;
    }

    public synchronized Device device(String sn) {
        return devices.get(sn);
    }

    /** A network card as its QR code gives it (MAC, 20-char key), seeing the UPS upsSn (or none). */
    public synchronized Card registerCard(String mac, String key, int moduleType, String upsSn) {
        Card c = new Card(mac, key.toUpperCase(), moduleType);
        c.dcode = nextDcode++;
        c.upsSn = upsSn;
        cards.put(c.sn, c);
        return c;
    }

    /** The UPS sn reports through a network card (ModuleType ordinal) running firmware fw. */
    public synchronized Card attachCard(String sn, String mac, int moduleType, String fw) {
        Device d = devices.get(sn);
        d.card = registerCard(mac, "", moduleType, sn);
        d.card.owner = d.owner;
        d.card.fw = fw;
        return d.card;
    }

    /** A group of the account's devices sns: its own under "devices", those shared with it under "shared_devices". */
    public synchronized int addGroup(String email, String name, String... sns) throws JSONException {
        Account a = accounts.get(email);
        JSONArray own = new JSONArray(), shared = new JSONArray();
        for (String sn : sns) {
            Device d = devices.get(sn);
            (d.owner != null && d.owner == a.acode ? own : shared).put(d.dcode);
        }
        JSONObject g = new JSONObject().put("Id", seq++).put("owner", a.acode).put("gName", name).put("TimeZone", 0.0)
                .put("devices", own.toString()).put("shared_devices", shared.toString());
        groups.add(g);
        return g.getInt("Id");
    }

    /** A map site of the account on its device sn (Type 0), or on its group groupId (Type 1) when sn is null. */
    public synchronized int addSite(String email, String name, String country, String sn, int groupId, double lat, double lon) throws JSONException {
        JSONObject s = new JSONObject().put("Id", seq++).put("owner", accounts.get(email).acode).put("Name", name).put("Country", country)
                .put("Type", sn == null ? 1 : 0).put("OwnerId", sn == null ? groupId : devices.get(sn).dcode).put("Address", "").put("Lat", lat).put("Lon", lon);
        sites.add(s);
        return s.getInt("Id");
    }

    /** Gives an account a paid plan for days (recording an order when amount > 0), with devices on it. */
    public synchronized int givePlan(String email, String pkg, int days, double amount, String... sns) throws JSONException {
        Account a = accounts.get(email);
        Plan p = newPlan(a, pkg, System.currentTimeMillis() + days * 86400000L);
        for (String sn : sns) {
            assign(a, p, devices.get(sn).dcode);
        }
        if (amount > 0) {
            a.orders.add(new JSONObject().put("ItemType", 2).put("OrderId", "GPA." + seq++).put("CreateTime", System.currentTimeMillis() / 1000)
                    .put("Amount", amount).put("Period", days).put("CurrencyCode", "USD").put("CurrencySymbol", "$").put("PlanInfoId", p.id));
        }
        return p.id;
    }

    /** The account's plans end: each stays listed, as available (Status 0), and none is left in use. */
    public synchronized void endPlans(String email) {
        for (Plan p : accounts.get(email).plans) {
            p.status = 0;
        }
    }

    public synchronized void giveModules(String email, String... modules) {
        accounts.get(email).modules.addAll(Arrays.asList(modules));
    }

    /** Links a sign-in (Platform 0 Apple, 1 Google, 2 Facebook; PId its user id) to the account, as code 73 does. */
    public synchronized void addLink(String email, int platform, String pid, String linkEmail) throws JSONException {
        accounts.get(email).links.add(new JSONObject().put("Id", seq++).put("PId", pid).put("Platform", platform).put("Email", linkEmail));
    }

    /** The account's linked sign-ins, as code 74 lists them. */
    public synchronized JSONArray linkedSignIns(String email) {
        return new JSONArray(accounts.get(email).links);
    }

    public synchronized void givePaidPeriod(String sn, int days, int level) {
        Device d = devices.get(sn);
        d.paidUntil = System.currentTimeMillis() + days * 86400000L;
        d.paidLevel = level;
    }

    /** A store purchase (its token) the receipt check (48) accepts once, giving the plan bought for days. */
    public synchronized void recordPurchase(String email, String purchaseToken, int days, double amount) throws JSONException {
        purchases.add(new JSONObject().put("acode", accounts.get(email).acode).put("Receipt", purchaseToken).put("Period", days).put("Amount", amount));
    }

    public synchronized int addFirmware(int cardType, String version, Integer region, String releaseNote) throws JSONException {
        JSONObject f = new JSONObject().put("Id", seq++).put("DeviceType", cardType).put("Version", version).put("ReleaseNote", releaseNote);
        firmware.add(region == null ? f : f.put("RegionCode", region));
        return f.getInt("Id");
    }

    /** Called by the access-point stand-in when a card it configured reaches the service. */
    public synchronized void deviceOnline(String sn, String model, String fw, String mac) {
        Device d = device(sn, model);
        d.fw = fw;
        if (d.status == 3) {
            d.status = 0;
        }
        String cardSn = mac.replace(":", "").substring(6).toUpperCase();
        if (!cards.containsKey(cardSn)) {
            registerCard(mac, "", 1, sn);
        }
        online.add(sn);
    }

    public synchronized boolean signedIn(String email) {
        for (Session s : sessions.values()) {
            if (!s.preAuth && s.account.email.equals(email)) {
                return true;
            }
        }
        return false;
    }

    public synchronized JSONArray groups(String email) throws JSONException {
        return mine(groups, accounts.get(email));
    }

    public synchronized JSONArray sites(String email) throws JSONException {
        return mine(sites, accounts.get(email));
    }

    public synchronized JSONArray alertRules(String email) throws JSONException {
        return mine(rules, accounts.get(email));
    }

    public synchronized JSONArray shares(String email) throws JSONException {
        return shareRows(accounts.get(email), null);
    }

    /** A share the owner made earlier of device sn with account to: status 0 waiting, 1 accepted, 2 rejected. */
    public synchronized void addShare(String owner, String to, String sn, int status) throws JSONException {
        shares.add(new JSONObject().put("Id", seq++).put("acode", accounts.get(owner).acode).put("shared_acode", accounts.get(to).acode)
                .put("dcode", devices.get(sn).dcode).put("status", status));
    }

    /** The service ends the account's sessions (it signed in elsewhere, or its session timed out). */
    public synchronized void endSessions(String email) {
        sessions.values().removeIf(s -> s.account.email.equals(email));
    }

    public synchronized JSONArray plans(String email) throws JSONException {
        return planRows(accounts.get(email));
    }

    // ---- HTTP -------------------------------------------------------------------------------

    private void exchange(HttpExchange ex) throws IOException {
        String raw = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = ex.getRequestURI().getPath().replaceFirst("^/+", "").replaceFirst("^Personal/api/Service/", "");
        int status = 200;
        String out;
        synchronized (this) {
            try {
                out = String.valueOf(handle(path, raw));
            } catch (Exception e) {
                status = e instanceof Deny ? ((Deny) e).status : 200;
                out = "{\"result\":false,\"Flag\":false}";
            }
        }
        byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private Object handle(String path, String raw) throws Exception {
        Object in = raw.trim().isEmpty() ? new JSONObject() : new JSONTokener(raw).nextValue();
        JSONObject b = in instanceof JSONObject ? (JSONObject) in : new JSONObject();
        switch (path) {
            case "ReadWebsiteCountryList": return new JSONArray(countries);
            case "version": return ok(new JSONObject().put("version", appVersion));
            case "RegisterAccount": return register(b);
            case "SendResetEmail": return mail(b.getString("account"), b, "reset", null);
            case "account/resendvalidationemail": return mail(b.getString("account"), b, "validate", "0");
            case "LoginAccountWithDeviceInfo": return login(b, true);
            case "LoginAccount": return login(b, false);
            case "LogoutAccount": sessions.remove(b.optString("otp")); return flag(true);
            case "ChangePassword": return changePassword(b);
            case "ReadClientAccount": { Account a = who(in); return new JSONObject().put("Email", a.contactEmail).put("Country", a.country); }
            case "account/update": return updateEmail(b);
            case "account/preference/read": return ok(new JSONObject().put("body", new JSONObject().put("EnableOTP", who(b).twoFactor ? 1 : 0)));
            case "region/read/all": return regionList(b);
            case "account/oauth/login": return socialLogin(b);
            case "account/add/oauth": return socialSignUp(b);
            case "account/oauth/add": return link(b);
            case "account/oauth/read": return links(b);
            case "account/oauth/delete": return unlink(b);
            case "authotp/add": return otpAdd(raw);
            case "authotp/check": return otpCheck(raw);
            case "account/authotp/enable": return otpEnable(raw);
            case "otp_check": who(b); return ok(new JSONObject());
            case "ReadDeviceInforByAccount": return deviceInfos(who(in));
            case "web_status": return webStatus(who(b));
            case "device/read/details": case "device/detail/read": return details(b);
            case "device": return liveMode(raw, b);
            case "web_events": return events(b);
            case "events/read/summary": return summary(who(b));
            case "status/log": return statusLog(b);
            case "device/mgt/list/read": return cardInfo(who(b));
            case "device/update": return updateDevice(raw);
            case "device/delete": return deleteDevice(b);
            case "add_rmc_new": return addCard(b, true);
            case "card/emb/add": return addCard(b, false);
            case "AddUpdateDevice": return addUpdateDevice(b);
            case "check_plug_success": who(b); return new JSONObject().put("result", online.contains(b.getString("sn")));
            case "group/read/all": return okBody(mine(groups, who(b)));
            case "group/add": return saveGroup(b, null);
            case "group/update/devices": return saveGroup(b, b.getInt("gId"));
            case "group/delete": return deleteMine(groups, who(b), b.getInt("gId"), true);
            case "globalmap/read": return okBody(mine(sites, who(b)));
            case "globalmap/add": case "globalmap/update": return saveSite(b, path.endsWith("add"));
            case "globalmap/delete": return deleteMine(sites, who(b), b.getInt("id"), true);
            case "device/share/read": return okBody(shareRows(who(b), b.has("owner_acode") ? b.getInt("owner_acode") : null));
            case "device/share/add": return addShare(b);
            case "device/share/update": return answerShare(b);
            case "device/share/delete": return deleteShare(b);
            case "ReadAlertInfoByAccount": return mine(rules, who(in));
            case "AddAlertInfo": case "UpdateAlertInfo": return saveRule(b, path.startsWith("Add"));
            case "DeleteAlertInfo": return deleteMine(rules, who(b), b.getInt("Id"), false);
            case "read/push/notification": return pushRead(who(b));
            case "update/push/notification": return pushWrite(b);
            case "contact/add": return contact(b);
            case "module/read/user": return modules(who(b));
            case "module/read/all": return features(b);
            case "node/read/all": return limits(b);
            case "plan/mgt/read": return catalogue(b);
            case "plan/read": case "package/read": return okBody(planRows(who(b)));
            case "plan/update": return assignPlan(b);
            case "order/read": return okBody(new JSONArray(who(b).orders));
            case "order/check/receipt": return receipt(raw);
            case "license/mgt/list/read": who(b); return okBody(new JSONArray());
            case "license/check": who(b); refused.add(path + " " + b); return ok(new JSONObject().put("body", new JSONObject().put("msgType", 1)));
            case "license/activate": case "plan/key/activate": case "license/trial/activate": case "order/update/node": case "order/add":
                who(b); refused.add(path + " " + b); return new JSONObject().put("result", false);
            case "change/read/all": who(b); return okBody(new JSONArray());
            case "firmware/read": return firmwareList(b);
            case "firmware/info/read": return releaseNote(b);
            case "firmware/log/read": return firmwareLog(b);
            case "firmware/upgrade": return firmwareUpgrade(raw);
            case "battery/test": return batteryTest(raw);
            case "battery/test/status": return batteryTestStatus(b);
            case "battery/replace/read": return batteryReplace(b);
            case "hardwarefault/level/read/all": who(b); return ok(new JSONObject().put("data", new JSONArray(levelColors).toString()));
            default: throw new Deny(404);
        }
    }

    // ---- replies ----------------------------------------------------------------------------

    private static JSONObject ok(JSONObject msg) throws JSONException {
        return new JSONObject().put("result", true).put("msg", msg);
    }

    private static JSONObject okBody(JSONArray body) throws JSONException {
        return ok(new JSONObject().put("body", body.toString()));
    }

    private static JSONObject fail() throws JSONException {
        return new JSONObject().put("result", false);
    }

    private static JSONObject flag(boolean flag) throws JSONException {
        return new JSONObject().put("Flag", flag);
    }

    private static JSONObject flag(boolean flag, String message) throws JSONException {
        return flag(flag).put("Message", message);
    }

    // ---- checks -----------------------------------------------------------------------------

    static String hmac(String key, String message) {
        try {
            Mac mac = Mac.getInstance("HmacSHA512");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA512"));
            return hex(mac.doFinal(message.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String md5(String message) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(message.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            out[2 * i] = Character.forDigit((bytes[i] >> 4) & 0xf, 16);
            out[2 * i + 1] = Character.forDigit(bytes[i] & 0xf, 16);
        }
        return new String(out);
    }

    /** The password hash the app sends: upper-case HMAC-SHA512 of the password. */
    static String sign(String password) {
        return hmac("HMAC_KEY_PLACEHOLDER", password).toUpperCase();
    }

    private static boolean withinWindow(java.util.function.LongPredicate matches) {
        long now = System.currentTimeMillis() / 1000;
        for (long d = 0; d <= 300; d++) {
            if (matches.test(now - d) || matches.test(now + d)) {
                return true;
            }
        }
        return false;
    }

    private static boolean codeOk(JSONObject b) {
        String code = b.optString("Code");
        return withinWindow(t -> hmac("CODE_KEY_PLACEHOLDER", Long.toString(t)).equals(code));
    }

    private boolean passwordOk(Account a, String sent) {
        sent = sent.toUpperCase();
        if (a.h == null || sent.length() < 128 || !sent.substring(sent.length() - 128).equals(a.h)) {
            return false;
        }
        if (sent.length() == 160) {
            if (a.m == null) {
                a.m = sent.substring(0, 32);
            }
            return sent.startsWith(a.m);
        }
        return sent.length() == 128;
    }

    private Session session(String token) {
        Session s = sessions.get(token);
        if (s == null) {
            throw new Deny(401);
        }
        return s;
    }

    /** The account of a full session: "otp" in the body, or the whole body as a JSON string. */
    private Account who(Object in) {
        String token = in instanceof String ? (String) in : ((JSONObject) in).optString("otp");
        Session s = session(token);
        if (s.preAuth) {
            throw new Deny(401);
        }
        return s.account;
    }

    private static final Pattern OTP = Pattern.compile("\"otp\":\"([^\"]*)\"");

    /** A signed body: "otp" holds token + HMAC-SHA512(key = Unix seconds, message = the body with the bare token). */
    private Session signed(String raw) {
        Matcher m = OTP.matcher(raw);
        if (!m.find() || m.group(1).length() < 128) {
            throw new Deny(401);
        }
        String value = m.group(1), token = value.substring(0, value.length() - 128), sig = value.substring(value.length() - 128);
        String command = raw.substring(0, m.start(1)) + token + raw.substring(m.end(1));
        Session s = session(token);
        if (!withinWindow(t -> hmac(Long.toString(t), command).equals(sig))) {
            throw new Deny(401);
        }
        return s;
    }

    private Account signedWho(String raw) {
        Session s = signed(raw);
        if (s.preAuth) {
            throw new Deny(401);
        }
        return s.account;
    }

    // ---- accounts and sign-in ---------------------------------------------------------------

    private Account newAccount(String email, String first, String last, String country) {
        Account a = new Account(email, nextAcode++);
        a.first = first;
        a.last = last;
        a.country = country;
        Plan free = newPlan(a, PACKAGES[0], 0);
        free.status = 1;
        accounts.put(email, a);
        return a;
    }

    private Plan newPlan(Account a, String pkg, long paidUntil) {
        int i = Arrays.asList(PACKAGES).indexOf(pkg);
        Plan p = new Plan();
        p.id = seq++;
        p.pkg = pkg;
        p.level = LEVELS[i];
        p.nodes = Integer.parseInt(FEATURES[i][0]);
        p.paidUntil = paidUntil;
        a.plans.add(p);
        return p;
    }

    private Object register(JSONObject b) throws JSONException {
        String email = b.getString("Account");
        if (!codeOk(b) || accounts.containsKey(email) || b.getString("Password").length() != 128) {
            return flag(false);
        }
        Account a = newAccount(email, b.getString("FirstName"), b.getString("LastName"), b.getString("Country"));
        a.h = b.getString("Password").toUpperCase();
        a.occupation = b.optString("Occupation");
        a.marketing = b.optBoolean("IsMarketingMail");
        a.validated = false;
        a.mails.add("validate");
        return flag(true);
    }

    private Object mail(String email, JSONObject b, String kind, String sentMessage) throws JSONException {
        Account a = accounts.get(email);
        if (!codeOk(b)) {
            return flag(false);
        }
        if (sentMessage == null) {
            if (a != null) {
                a.mails.add(kind);
            }
            return flag(a != null);
        }
        if (a == null || a.validated) {
            return flag(true, a == null ? "2" : "1");
        }
        a.mails.add(kind);
        return flag(true, sentMessage);
    }

    private Object login(JSONObject b, boolean withTwoFactor) throws JSONException {
        Account a = accounts.get(b.getString("Account"));
        if (a == null) {
            return flag(false, "Account or password is incorrect");
        }
        if (a.locked) {
            return flag(false, "Your account has been locked");
        }
        if (!passwordOk(a, b.getString("Password"))) {
            a.locked = ++a.failedLogins >= 5;
            return flag(false, a.locked ? "Your account has been locked" : "Account or password is incorrect");
        }
        a.failedLogins = 0;
        if (!a.validated) {
            return flag(false, "Account is not validated");
        }
        return signIn(a, withTwoFactor);
    }

    private Object signIn(Account a, boolean withTwoFactor) throws JSONException {
        if (a.twoFactor) {
            if (!withTwoFactor) {
                return flag(false, "Two-factor sign-in required");
            }
            String pre = token();
            sessions.put(pre, new Session(a, true));
            return flag(true).put("EnableOtp", true).put("OtpKey", pre);
        }
        return loginReply(a);
    }

    private JSONObject loginReply(Account a) throws JSONException {
        String token = token();
        sessions.put(token, new Session(a, false));
        return flag(true, "").put("EnableOtp", a.twoFactor).put("OtpKey", token).put("TopicId", a.topic).put("Account", a.email)
                .put("acode", a.acode).put("RegionId", a.regionId).put("Package", packageOf(a)).put("DevicesInfor", deviceInfos(a).toString());
    }

    private String token() {
        return new java.math.BigInteger(160, random).toString(36);
    }

    private Object changePassword(JSONObject b) throws JSONException {
        Account a = accounts.get(b.getString("Account"));
        if (a == null || !passwordOk(a, b.getString("Password")) || b.getString("NewPassword").length() != 128) {
            return flag(false);
        }
        a.h = b.getString("NewPassword").toUpperCase();
        a.m = null;
        return flag(true);
    }

    private Object updateEmail(JSONObject b) throws JSONException {
        Account a = who(b);
        String email = b.getString("Email");
        if (!codeOk(b) || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return flag(false);
        }
        a.contactEmail = email;
        return flag(true);
    }

    private Object regionList(JSONObject b) throws JSONException {
        who(b);
        JSONArray list = new JSONArray();
        for (Map.Entry<Integer, Boolean> r : regions.entrySet()) {
            list.put(new JSONObject().put("Id", r.getKey()).put("IsMsp", r.getValue()));
        }
        return okBody(list);
    }

    private Account linked(int platform, String pid) throws JSONException {
        for (Account a : accounts.values()) {
            for (JSONObject l : a.links) {
                if (l.getInt("Platform") == platform && l.getString("PId").equals(pid)) {
                    return a;
                }
            }
        }
        return null;
    }

    private Object socialLogin(JSONObject b) throws JSONException {
        if (!codeOk(b)) {
            return flag(false);
        }
        int platform = b.getInt("Platform");
        Account a = linked(platform, b.getString("PId"));
        if (a != null) {
            return a.locked ? flag(false, "3") : signIn(a, !b.optBoolean("PassOTP"));
        }
        Account same = accounts.get(b.getString("Email"));
        if (same == null) {
            return flag(false, "0");
        }
        for (JSONObject l : same.links) {
            if (l.getInt("Platform") == platform) {
                return flag(false, "1");
            }
        }
        return flag(false, "2");
    }

    private Object socialSignUp(JSONObject b) throws JSONException {
        String email = b.getString("Email");
        if (!codeOk(b) || linked(b.getInt("Platform"), b.getString("PId")) != null || accounts.containsKey(email)) {
            return flag(false);
        }
        Account a = newAccount(email, b.getString("FirstName"), b.getString("LastName"), b.getString("Country"));
        a.links.add(new JSONObject().put("Id", seq++).put("PId", b.getString("PId")).put("Platform", b.getInt("Platform")).put("Email", email));
        return loginReply(a);
    }

    private Object link(JSONObject b) throws JSONException {
        Account a = who(b);
        int platform = b.getInt("Platform");
        if (!codeOk(b) || linked(platform, b.getString("PId")) != null) {
            return flag(false);
        }
        for (JSONObject l : a.links) {
            if (l.getInt("Platform") == platform) {
                return flag(false);
            }
        }
        a.links.add(new JSONObject().put("Id", seq++).put("PId", b.getString("PId")).put("Platform", platform).put("Email", b.getString("Email")));
        return flag(true);
    }

    private Object links(JSONObject b) throws JSONException {
        Account a = who(b);
        return codeOk(b) ? new JSONArray(a.links) : flag(false);
    }

    private Object unlink(JSONObject b) throws JSONException {
        Account a = who(b);
        return flag(codeOk(b) && a.links.removeIf(l -> l.optInt("Id") == b.optInt("Id", -1)));
    }

    // 2FA: AuthType 0 enable, 1 disable, 2 sign-in (with the pre-auth key from the sign-in reply).
    private Session otpSession(String raw, int authType) {
        Session s = signed(raw);
        if (s.preAuth != (authType == 2)) {
            throw new Deny(401);
        }
        return s;
    }

    private Object otpAdd(String raw) throws JSONException {
        JSONObject b = new JSONObject(raw);
        int type = b.getInt("AuthType");
        Account a = otpSession(raw, type).account;
        if (a.locked) {
            return flag(false, "0");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        JSONObject c = new JSONObject().put("Id", seq++).put("acode", a.acode).put("AuthType", type).put("code", code)
                .put("expires", System.currentTimeMillis() + 600000).put("tries", 0).put("verified", false);
        challenges.add(c);
        a.mails.add("otp " + code);
        return flag(true).put("Id", c.getInt("Id"));
    }

    private JSONObject challenge(Account a, int id, int type) throws JSONException {
        for (JSONObject c : challenges) {
            if (c.getInt("Id") == id && c.getInt("acode") == a.acode && c.getInt("AuthType") == type && c.getLong("expires") > System.currentTimeMillis()) {
                return c;
            }
        }
        return null;
    }

    private Object otpCheck(String raw) throws JSONException {
        JSONObject b = new JSONObject(raw);
        int type = b.getInt("AuthType");
        Session s = otpSession(raw, type);
        JSONObject c = challenge(s.account, b.getInt("AuthId"), type);
        if (s.account.locked) {
            return flag(false, "1");
        }
        if (c == null) {
            return flag(false, "2");
        }
        if (!c.getString("code").equals(b.getString("AuthOTP"))) {
            c.put("tries", c.getInt("tries") + 1);
            s.account.locked = c.getInt("tries") >= 5;
            return flag(false, s.account.locked ? "1" : "");
        }
        c.put("verified", true);
        if (type != 2) {
            return flag(true);
        }
        sessions.values().remove(s);
        return loginReply(s.account);
    }

    private Object otpEnable(String raw) throws JSONException {
        JSONObject b = new JSONObject(raw);
        Account a = signedWho(raw);
        int type = b.getInt("AuthType");
        JSONObject c = challenge(a, b.getInt("AuthId"), type);
        if (type > 1 || c == null || !c.getBoolean("verified")) {
            return flag(false);
        }
        challenges.remove(c);
        a.twoFactor = type == 0;
        return flag(true);
    }

    private Object pushRead(Account a) throws JSONException {
        JSONObject s = new JSONObject();
        String[] names = {"Normal", "Warning", "Critical", "Offline", "Hardware"};
        for (int i = 0; i < names.length; i++) {
            s.put(names[i], a.push[i]);
        }
        return flag(true).put("Setting", s);
    }

    private Object pushWrite(JSONObject b) throws JSONException {
        Account a = who(b);
        String[] names = {"Normal", "Warning", "Critical", "Offline", "Hardware"};
        for (int i = 0; i < names.length; i++) {
            a.push[i] = b.getInt(names[i]) == 1 ? 1 : 0;
        }
        return flag(true);
    }

    private Object contact(JSONObject b) throws JSONException {
        Account a = who(b);
        if (b.optString("category").isEmpty() || b.optString("msg").isEmpty()) {
            return flag(false);
        }
        a.feedback.add(b.getString("category") + ": " + b.getString("msg"));
        return flag(true);
    }

    // ---- devices ----------------------------------------------------------------------------

    private Device device(String sn, String model) {
        Device d = devices.get(sn);
        if (d == null) {
            d = new Device(nextDcode++, sn);
            d.model = model;
            d.name = sn;
            devices.put(sn, d);
        }
        return d;
    }

    private Device byDcode(int dcode) {
        for (Device d : devices.values()) {
            if (d.dcode == dcode) {
                return d;
            }
        }
        return null;
    }

    private Device owned(Account a, int dcode) {
        Device d = byDcode(dcode);
        return d != null && d.owner != null && d.owner == a.acode ? d : null;
    }

    /** The share through which a reaches d, or null; rejected shares give no access. */
    private JSONObject shareOf(Account a, Device d) throws JSONException {
        for (JSONObject s : shares) {
            if (s.getInt("dcode") == d.dcode && s.getInt("shared_acode") == a.acode && s.getInt("status") != 2) {
                return s;
            }
        }
        return null;
    }

    private List<Device> visible(Account a) throws JSONException {
        List<Device> list = new ArrayList<>();
        for (Device d : devices.values()) {
            if ((d.owner != null && d.owner == a.acode) || shareOf(a, d) != null) {
                list.add(d);
            }
        }
        return list;
    }

    private Device visible(Account a, String sn) throws JSONException {
        Device d = devices.get(sn);
        return d != null && visible(a).contains(d) ? d : null;
    }

    private Plan planOf(Device d) {
        Account owner = d.owner == null ? null : accountByAcode(d.owner);
        if (owner != null) {
            for (Plan p : owner.plans) {
                if (p.status == 1 && p.paidUntil > System.currentTimeMillis() && p.devices.contains(d.dcode)) {
                    return p;
                }
            }
        }
        return null;
    }

    private boolean expired(Device d) {
        return d.paidUntil <= System.currentTimeMillis() && planOf(d) == null;
    }

    private Account accountByAcode(int acode) {
        for (Account a : accounts.values()) {
            if (a.acode == acode) {
                return a;
            }
        }
        return null;
    }

    private JSONArray deviceInfos(Account a) throws JSONException {
        JSONArray list = new JSONArray();
        for (Device d : visible(a)) {
            list.put(new JSONObject().put("DeviceType", 0).put("DeviceName", d.name).put("DeviceSN", d.sn).put("Id", d.dcode)
                    .put("Model", d.model).put("is_shared", !Integer.valueOf(a.acode).equals(d.owner)));
        }
        return list;
    }

    private static String utc(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    private JSONObject statusEntry(Device d) throws JSONException {
        Plan plan = planOf(d);
        boolean expired = expired(d);
        JSONObject e = new JSONObject().put("device_sn", d.sn).put("device_status", d.status)
                .put("level", plan != null ? plan.level : d.paidUntil > System.currentTimeMillis() ? d.paidLevel : LEVELS[0])
                .put("connectedDate", utc(d.connected)).put("timeZone", d.timeZone).put("isExpired", expired)
                .put("canTrial", expired && !d.trialUsed).put("trial_remainday", trialDays)
                .put("plan_activate", plan != null).put("msp_plan_activate", false);
        long until = Math.max(d.paidUntil, plan != null ? plan.paidUntil : 0);
        if (until > 0) {
            e.put("expiredDate", utc(until));
        }
        if (d.readings.has("BatCap")) {
            e.put("BatCap", d.readings.getInt("BatCap"));
        }
        // The events the UPS reports on, as comma-separated numbers.
        if (d.readings.has("event")) {
            e.put("event", d.readings.getString("event"));
        }
        // Hardware faults still on: error codes whose last record says IsHardwareOccur.
        Map<String, JSONObject> last = new LinkedHashMap<>();
        for (JSONObject ev : d.events) {
            if (ev.has("ErrorCode")) {
                last.put(ev.getString("ErrorCode"), ev);
            }
        }
        JSONArray codes = new JSONArray();
        String level = null;
        for (JSONObject ev : last.values()) {
            if (ev.getBoolean("IsHardwareOccur")) {
                codes.put(ev.getString("ErrorCode"));
                level = ev.getString("LevelCode");
            }
        }
        if (level != null) {
            e.put("hardwarefault_event", new JSONObject().put("levelcode", level).put("errorcodes", codes.toString()));
        }
        return e;
    }

    private Object webStatus(Account a) throws JSONException {
        JSONArray own = new JSONArray(), shared = new JSONArray();
        for (Device d : visible(a)) {
            JSONObject s = shareOf(a, d);
            if (s == null) {
                own.put(statusEntry(d));
            } else {
                shared.put(statusEntry(d).put("share_status", s.getInt("status")).put("share_id", s.getInt("Id")).put("owner_acode", s.getInt("acode")));
            }
        }
        return ok(new JSONObject().put("device_status", own.toString()).put("shared_devices", shared.toString()));
    }

    private Object details(JSONObject b) throws JSONException {
        Account a = who(b);
        Device d = b.has("sn") ? visible(a, b.getString("sn")) : byDcode(b.getInt("dcode"));
        if (d == null || !visible(a).contains(d)) {
            return fail().put("errmsg", new JSONObject().put("body", "device not exist"));
        }
        JSONObject s = new JSONObject(d.readings.toString()).put("Model", d.model).put("FV", d.fw).put("BHI_Enable", d.bhi);
        if (!s.has("upsState")) {
            s.put("upsState", d.status == 3 ? 3 : 0);
        }
        return ok(new JSONObject().put("device_status", s.toString()));
    }

    private Object liveMode(String raw, JSONObject b) throws JSONException {
        Device d = visible(signedWho(raw), b.getString("sn"));
        if (d == null) {
            return fail();
        }
        d.appActive = "appactive".equals(b.getJSONObject("command").getString("cmd"));
        return new JSONObject().put("result", true);
    }

    private List<JSONObject> eventsOf(Account a, long from, long to) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (Device d : visible(a)) {
            JSONObject s = shareOf(a, d);
            if (s != null && s.getInt("status") != 1) {
                continue;
            }
            for (JSONObject ev : d.events) {
                if (ev.getLong("ts") >= from && ev.getLong("ts") <= to) {
                    list.add(ev);
                }
            }
        }
        list.sort((x, y) -> Long.compare(y.optLong("ts"), x.optLong("ts")));
        return list;
    }

    private Object events(JSONObject b) throws JSONException {
        Account a = who(b);
        List<JSONObject> list = eventsOf(a, b.getLong("startDate"), b.getLong("endDate"));
        return ok(new JSONObject().put("device_events", new JSONArray(list).toString()));
    }

    private JSONObject period(Account a, long from, long to) throws JSONException {
        int critical = 0, warning = 0, failed = 0, buck = 0, boost = 0, overload = 0;
        Map<Long, Integer> criticalDays = new LinkedHashMap<>(), warningDays = new LinkedHashMap<>();
        for (long day = from - from % 86400; day <= to; day += 86400) {
            criticalDays.put(day, 0);
            warningDays.put(day, 0);
        }
        for (JSONObject ev : eventsOf(a, from, to)) {
            if (!ev.has("event_number")) {
                continue;
            }
            int n = ev.getInt("event_number");
            long day = ev.getLong("ts") - ev.getLong("ts") % 86400;
            if (CRITICAL.contains(n)) {
                critical++;
                criticalDays.merge(day, 1, Integer::sum);
            } else if (WARNING.contains(n)) {
                warning++;
                warningDays.merge(day, 1, Integer::sum);
            }
            failed += n == 0 ? 1 : 0;
            boost += n == 2 ? 1 : 0;
            buck += n == 3 ? 1 : 0;
            overload += n == 22 || n == 32 ? 1 : 0;
        }
        return new JSONObject().put("CriticalEventCount", critical).put("WarningEventCount", warning).put("UtilityPowerFailedCount", failed)
                .put("BuckCount", buck).put("BoostCount", boost).put("OverloadCount", overload)
                .put("CriticalEventChart", chart(criticalDays)).put("WarningEventChart", chart(warningDays));
    }

    private static String chart(Map<Long, Integer> days) throws JSONException {
        JSONArray list = new JSONArray();
        for (Map.Entry<Long, Integer> e : days.entrySet()) {
            list.put(new JSONObject().put("x", e.getKey()).put("y", e.getValue()));
        }
        return list.toString();
    }

    private Object summary(Account a) throws JSONException {
        long now = System.currentTimeMillis() / 1000, week = now - 7 * 86400, month = now - 30 * 86400;
        return ok(new JSONObject().put("body", new JSONObject().put("end_ts", now).put("last_7_days_ts", week).put("last_30_days_ts", month)
                .put("weekly_data", period(a, week, now)).put("monthly_data", period(a, month, now))));
    }

    private Object statusLog(JSONObject b) throws JSONException {
        Account a = who(b);
        Device d = byDcode(b.getInt("dcode"));
        if (d == null || !visible(a).contains(d)) {
            return fail();
        }
        JSONArray list = new JSONArray();
        for (JSONObject r : d.log) {
            long ts = r.getLong("ts");
            if (ts >= b.getLong("from") && ts <= b.getLong("to")) {
                JSONObject row = new JSONObject(r.toString()).put("id", ts).put("timestamp", utc(ts * 1000));
                row.remove("ts");
                list.put(row);
            }
        }
        return okBody(list);
    }

    private Object cardInfo(Account a) throws JSONException {
        JSONArray list = new JSONArray();
        for (Device d : visible(a)) {
            JSONObject row = new JSONObject().put("dcode", d.dcode).put("CardType", d.card == null ? 0 : cardType(d.card.moduleType));
            if (d.card != null) {
                row.put("CardDcode", d.card.dcode).put("CardFWVersion", d.card.fw).put("CardRegionCode", d.card.region);
            }
            list.put(row);
        }
        return okBody(list);
    }

    /** ModuleType ordinal (rmc205, wifiCard, miniCard, embedded) to DeviceType ordinal. */
    private static int cardType(int moduleType) {
        return new int[]{4, 5, 2, 6}[moduleType];
    }

    private Object updateDevice(String raw) throws JSONException {
        Account a = signedWho(raw);
        JSONObject b = new JSONObject(raw);
        Device d = owned(a, b.getInt("dcode"));
        if (d == null) {
            return fail();
        }
        if (b.has("deviceName")) {
            if (b.getString("deviceName").trim().isEmpty()) {
                return fail();
            }
            d.name = b.getString("deviceName");
            d.timeZone = (float) b.getDouble("timeZone");
            return new JSONObject().put("result", true);
        }
        d.batteryReplaced = b.getLong("BtyReplaceDate");
        d.bhi |= b.optBoolean("BHI_Enable");
        return ok(new JSONObject().put("data", batteryRows(List.of(d)).toString()));
    }

    private Object deleteDevice(JSONObject b) throws JSONException {
        Device d = owned(who(b), b.getInt("dcode"));
        if (d == null) {
            return fail();
        }
        d.owner = null;
        shares.removeIf(s -> s.optInt("dcode") == d.dcode);
        for (JSONObject g : groups) {
            g.put("devices", without(g.getString("devices"), d.dcode)).put("shared_devices", without(g.getString("shared_devices"), d.dcode));
        }
        if (d.card != null) {
            d.card.owner = null;
        }
        return new JSONObject().put("result", true);
    }

    private static String without(String list, int id) throws JSONException {
        JSONArray in = new JSONArray(list), out = new JSONArray();
        for (int i = 0; i < in.length(); i++) {
            if (in.getInt(i) != id) {
                out.put(in.getInt(i));
            }
        }
        return out.toString();
    }

    // QR card: 1 name the UPS it sees (then 17), 2 already yours, 3 other card type, 4 added without
    // a UPS, 8 bound to another account; an unknown card or a wrong key is refused.
    private Object addCard(JSONObject b, boolean miniCard) throws JSONException {
        Account a = who(b);
        Card c = cards.get(b.getString("mac").toUpperCase());
        if (c == null || !c.key.equals(b.getString("key").toUpperCase())) {
            return fail();
        }
        Device ups = c.upsSn == null ? null : devices.get(c.upsSn);
        JSONObject msg = new JSONObject().put("haveUPS", ups != null);
        if (miniCard != (c.moduleType == 2)) {
            return ok(msg.put("result_code", 3));
        }
        if (c.owner != null) {
            return ok(msg.put("result_code", c.owner == a.acode ? 2 : 8));
        }
        c.owner = a.acode;
        if (ups == null) {
            return ok(msg.put("result_code", 4));
        }
        return ok(msg.put("result_code", 1).put("lastest_log", new JSONObject().put("SN", ups.sn).put("Model", ups.model).put("FV", ups.fw).toString()));
    }

    private Object addUpdateDevice(JSONObject b) throws JSONException {
        Account a = who(new JSONObject().put("otp", b.optString("OtpKey")));
        Device d = devices.get(b.getString("DeviceSn"));
        if (d == null || (d.owner != null && d.owner != a.acode) || b.getString("DeviceName").trim().isEmpty()) {
            return flag(false);
        }
        d.owner = a.acode;
        d.name = b.getString("DeviceName");
        d.model = b.getString("Model");
        d.fw = b.getString("FirmwareVersion");
        // rSN is the card's serial (QR) or its whole MAC (Wi-Fi setup): both end in the serial.
        String rSN = b.optString("rSN").replace(":", "").toUpperCase();
        Card c = cards.get(rSN.substring(Math.max(0, rSN.length() - 6)));
        if (c != null && (c.owner == null || c.owner == a.acode)) {
            c.owner = a.acode;
            c.upsSn = d.sn;
            c.moduleType = b.getInt("rType");
            d.card = c;
        }
        return flag(true);
    }

    // ---- groups, sites, shares, alert rules -------------------------------------------------

    private static JSONArray mine(List<JSONObject> rows, Account a) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject r : rows) {
            if (r.getInt("owner") == a.acode) {
                JSONObject copy = new JSONObject(r.toString());
                copy.remove("owner");
                list.put(copy);
            }
        }
        return list;
    }

    private JSONObject row(List<JSONObject> rows, Account a, int id, String idKey) throws JSONException {
        for (JSONObject r : rows) {
            if (r.getInt(idKey) == id && r.getInt("owner") == a.acode) {
                return r;
            }
        }
        return null;
    }

    private Object deleteMine(List<JSONObject> rows, Account a, int id, boolean resultStyle) throws JSONException {
        boolean done = rows.removeIf(r -> r.optInt("Id") == id && r.optInt("owner") == a.acode);
        return resultStyle ? new JSONObject().put("result", done) : flag(done);
    }

    private int limit(Account a, int module) {
        return Integer.parseInt(FEATURES[Arrays.asList(PACKAGES).indexOf(packageOf(a))][module]);
    }

    private Object saveGroup(JSONObject b, Integer id) throws JSONException {
        Account a = who(b);
        JSONArray own = b.getJSONArray("devices"), shared = b.optJSONArray("shared_devices");
        shared = shared == null ? new JSONArray() : shared;
        for (int i = 0; i < own.length(); i++) {
            if (owned(a, own.getInt(i)) == null) {
                return fail();
            }
        }
        for (int i = 0; i < shared.length(); i++) {
            Device d = byDcode(shared.getInt(i));
            if (d == null || shareOf(a, d) == null) {
                return fail();
            }
        }
        JSONObject g = id == null ? null : row(groups, a, id, "Id");
        if ((id != null && g == null) || b.getString("gName").trim().isEmpty()) {
            return fail();
        }
        if (id == null) {
            if (mine(groups, a).length() >= limit(a, 1)) {
                return fail().put("msg", new JSONObject().put("ExtMsg", "Group limit reached"));
            }
            g = new JSONObject().put("Id", seq++).put("owner", a.acode);
            groups.add(g);
        }
        g.put("gName", b.getString("gName")).put("TimeZone", b.getDouble("timeZone")).put("devices", own.toString()).put("shared_devices", shared.toString());
        return new JSONObject().put("result", true);
    }

    private Object saveSite(JSONObject b, boolean add) throws JSONException {
        Account a = who(b);
        int type = b.getInt("Type"), ownerId = b.getInt("OwnerId");
        boolean target = type == 0 ? byDcode(ownerId) != null && visible(a).contains(byDcode(ownerId)) : row(groups, a, ownerId, "Id") != null;
        JSONObject s = add ? new JSONObject().put("Id", seq++).put("owner", a.acode) : row(sites, a, b.optInt("id", -1), "Id");
        if (s == null || !target || b.getString("Name").trim().isEmpty()) {
            return fail();
        }
        s.put("Name", b.getString("Name")).put("Country", b.getString("Country")).put("Type", type).put("OwnerId", ownerId)
                .put("Address", b.isNull("Address") ? "" : b.getString("Address")).put("Lat", b.getDouble("Lat")).put("Lon", b.getDouble("Lon"));
        if (add) {
            sites.add(s);
        }
        return new JSONObject().put("result", true);
    }

    private JSONArray shareRows(Account a, Integer owner) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject s : shares) {
            boolean mine = s.getInt("acode") == a.acode, toMe = s.getInt("shared_acode") == a.acode;
            if ((mine || toMe) && (owner == null || s.getInt("acode") == owner)) {
                Account o = accountByAcode(s.getInt("acode")), r = accountByAcode(s.getInt("shared_acode"));
                list.put(new JSONObject(s.toString()).put("FirstName", o.first).put("LastName", o.last)
                        .put("SharedFirstName", r.first).put("SharedLastName", r.last));
            }
        }
        return list;
    }

    private Object addShare(JSONObject b) throws JSONException {
        Account a = who(b);
        Device d = owned(a, b.getInt("dcode"));
        Account to = accounts.get(b.getString("shared_user"));
        if (d == null || to == null || to == a || limit(a, 6) != 1 || planOf(d) == null) {
            return flag(false);
        }
        int open = 0;
        for (JSONObject s : shares) {
            if (s.getInt("dcode") == d.dcode && s.getInt("status") != 2) {
                if (s.getInt("shared_acode") == to.acode) {
                    return flag(false);
                }
                open++;
            }
        }
        if (open >= 3) {
            return flag(false);
        }
        shares.add(new JSONObject().put("Id", seq++).put("acode", a.acode).put("shared_acode", to.acode).put("dcode", d.dcode).put("status", 0));
        return flag(true);
    }

    private JSONObject share(int id, int owner) throws JSONException {
        for (JSONObject s : shares) {
            if (s.getInt("Id") == id && s.getInt("acode") == owner) {
                return s;
            }
        }
        return null;
    }

    private Object answerShare(JSONObject b) throws JSONException {
        Account a = who(b);
        JSONObject s = share(b.getInt("share_id"), b.getInt("owner_acode"));
        if (s == null || s.getInt("shared_acode") != a.acode) {
            return flag(false);
        }
        s.put("status", b.getBoolean("is_confirm") ? 1 : 2);
        return flag(true);
    }

    private Object deleteShare(JSONObject b) throws JSONException {
        Account a = who(b);
        JSONObject s = share(b.getInt("share_id"), b.getInt("owner_acode"));
        if (s == null || (s.getInt("acode") != a.acode && s.getInt("shared_acode") != a.acode)) {
            return flag(false);
        }
        shares.remove(s);
        return flag(true);
    }

    private Object saveRule(JSONObject b, boolean add) throws JSONException {
        Account a = who(b);
        for (String sn : b.getString("DeviceSN").split(";")) {
            if (!sn.isEmpty() && visible(a, sn) == null) {
                return flag(false);
            }
        }
        for (String level : b.getString("AlertLevel").split(";")) {
            if (!level.matches("[0-4]")) {
                return flag(false);
            }
        }
        if (add && mine(rules, a).length() >= limit(a, 2)) {
            return flag(false);
        }
        JSONObject r = add ? new JSONObject().put("Id", seq++).put("owner", a.acode) : row(rules, a, b.getInt("Id"), "Id");
        if (r == null || !b.getString("Email").contains("@")) {
            return flag(false);
        }
        r.put("Name", b.getString("Name")).put("Email", b.getString("Email")).put("AlertLevel", b.getString("AlertLevel"))
                .put("DeviceSN", b.getString("DeviceSN")).put("IsAlertAllDevices", b.getBoolean("IsAlertAllDevices"));
        if (add) {
            rules.add(r);
        }
        return flag(true);
    }

    // ---- plans, modules, purchases ----------------------------------------------------------

    private String packageOf(Account a) {
        int best = 0;
        for (Plan p : a.plans) {
            if (p.status == 1 && p.paidUntil > System.currentTimeMillis()) {
                best = Math.max(best, Arrays.asList(PACKAGES).indexOf(p.pkg));
            }
        }
        return PACKAGES[best];
    }

    private JSONArray planRows(Account a) throws JSONException {
        JSONArray list = new JSONArray();
        long now = System.currentTimeMillis();
        boolean paid = !packageOf(a).equals(PACKAGES[0]);
        for (Plan p : a.plans) {
            int status = p.paidUntil == 0 ? (paid ? 0 : p.status) : p.paidUntil <= now ? 2 : p.status;
            list.put(new JSONObject().put("Id", p.id).put("Package", p.pkg).put("PlanName", p.pkg).put("Status", status)
                    .put("UsingDevices", new JSONArray(p.devices).toString()).put("Level", p.level).put("NodeTotal", p.nodes)
                    .put("RemainDay", p.paidUntil == 0 ? 0 : Math.max(0, (p.paidUntil - now + 86399999) / 86400000)));
        }
        return list;
    }

    private void assign(Account a, Plan plan, int dcode) {
        for (Plan p : a.plans) {
            p.devices.remove(Integer.valueOf(dcode));
        }
        plan.devices.add(dcode);
    }

    private Object assignPlan(JSONObject b) throws JSONException {
        Account a = who(b);
        Plan plan = null;
        for (Plan p : a.plans) {
            plan = p.id == b.getInt("PlanInfoId") ? p : plan;
        }
        JSONArray ids = b.getJSONArray("dcodes");
        if (plan == null || ids.length() > plan.nodes || (plan.paidUntil > 0 && plan.paidUntil <= System.currentTimeMillis())) {
            return fail();
        }
        for (int i = 0; i < ids.length(); i++) {
            if (owned(a, ids.getInt(i)) == null) {
                return fail();
            }
        }
        plan.devices.clear();
        for (int i = 0; i < ids.length(); i++) {
            assign(a, plan, ids.getInt(i));
        }
        plan.status = 1;
        return okBody(planRows(a));
    }

    private Object catalogue(JSONObject b) throws JSONException {
        who(b);
        JSONArray list = new JSONArray();
        for (int i = 0; i < PACKAGES.length; i++) {
            list.put(new JSONObject().put("Id", i + 1).put("Package", PACKAGES[i]).put("PlanName", PACKAGES[i]).put("Level", LEVELS[i]));
        }
        return okBody(list);
    }

    private Object features(JSONObject b) throws JSONException {
        who(b);
        JSONArray list = new JSONArray();
        for (int region : regions.keySet()) {
            for (int i = 0; i < PACKAGES.length; i++) {
                for (int m = 0; m < MODULES.length; m++) {
                    list.put(new JSONObject().put("RegionId", region).put("Package", PACKAGES[i]).put("Module", MODULES[m]).put("Value", FEATURES[i][m]).put("IsShowItem", 1));
                }
            }
        }
        return okBody(list);
    }

    private Object limits(JSONObject b) throws JSONException {
        who(b);
        JSONArray list = new JSONArray();
        for (int region : regions.keySet()) {
            for (int i = 0; i < LEVELS.length; i++) {
                list.put(new JSONObject().put("RegionId", region).put("Level", LEVELS[i]).put("EventLogLimit", 720 * (i + 1)).put("EventLogRecordLimit", 1000 * (i + 1))
                        .put("StatusLogLimit", 24 * (i + 1)).put("StatusLogRecordLimit", 1000 * (i + 1)).put("DataFrequency", 300 / (i + 1)));
            }
        }
        return okBody(list);
    }

    private Object modules(Account a) throws JSONException {
        JSONArray list = new JSONArray();
        for (String m : new String[]{"Battery Test", "Firmware Update", "Global Map"}) {
            list.put(new JSONObject().put("Module", m).put("Value", a.modules.contains(m) ? "1" : "0"));
        }
        return ok(new JSONObject().put("body", new JSONObject().put("Modules", list.toString())));
    }

    /** Receipt check (48) of the plan InfoId (catalogue Id): only a purchase a test recorded, once. */
    private Object receipt(String raw) throws JSONException {
        Account a = signedWho(raw);
        JSONObject b = new JSONObject(raw);
        int plan = b.getInt("InfoId") - 1;
        for (JSONObject p : purchases) {
            if (p.getInt("acode") == a.acode && b.optString("Receipt").contains(p.getString("Receipt")) && plan >= 0 && plan < PACKAGES.length) {
                purchases.remove(p);
                givePlan(a.email, PACKAGES[plan], p.getInt("Period"), p.getDouble("Amount"));
                return new JSONObject().put("result", true);
            }
        }
        return fail();
    }

    // ---- firmware and battery ---------------------------------------------------------------

    private Object firmwareList(JSONObject b) throws JSONException {
        who(b);
        JSONArray list = new JSONArray();
        for (JSONObject f : firmware) {
            JSONObject row = new JSONObject(f.toString());
            row.remove("ReleaseNote");
            list.put(row);
        }
        return okBody(list);
    }

    private JSONObject firmware(int id) throws JSONException {
        for (JSONObject f : firmware) {
            if (f.getInt("Id") == id) {
                return f;
            }
        }
        return null;
    }

    private Object releaseNote(JSONObject b) throws JSONException {
        who(b);
        JSONObject f = firmware(b.getInt("id"));
        return f == null ? fail() : okBody(new JSONArray().put(new JSONObject().put("Version", f.getString("Version")).put("ReleaseNote", f.getString("ReleaseNote"))));
    }

    private Object firmwareLog(JSONObject b) throws JSONException {
        Account a = who(b);
        JSONArray list = new JSONArray();
        for (JSONObject j : jobs) {
            if (j.getInt("acode") == a.acode && j.getInt("DeviceDcode") == b.getInt("DeviceDcode") && j.getInt("CardDcode") == b.getInt("CardDcode")) {
                Device d = byDcode(j.getInt("DeviceDcode"));
                if (j.getInt("Status") == 0 && System.currentTimeMillis() >= j.getLong("start") + firmwareMillis && d != null && d.card != null) {
                    j.put("Status", 1);
                    d.card.fw = j.getString("Version");
                }
                if (!b.has("Status") || b.getInt("Status") == j.getInt("Status")) {
                    JSONObject row = new JSONObject(j.toString());
                    row.remove("start");
                    list.put(row);
                }
            }
        }
        return okBody(list);
    }

    private Object firmwareUpgrade(String raw) throws JSONException {
        Account a = signedWho(raw);
        JSONObject job = new JSONObject(raw).getJSONArray("data").getJSONObject(0);
        Device d = owned(a, job.getInt("DeviceDcode"));
        JSONObject f = firmware(job.getInt("InfoId"));
        if (d == null || d.card == null || d.card.dcode != job.getInt("CardDcode") || f == null || job.getInt("acode") != a.acode
                || !a.modules.contains("Firmware Update") || f.getInt("DeviceType") != cardType(d.card.moduleType)) {
            return fail();
        }
        for (JSONObject j : jobs) {
            if (j.getInt("CardDcode") == d.card.dcode && j.getInt("Status") == 0) {
                return fail();
            }
        }
        jobs.add(new JSONObject().put("acode", a.acode).put("DeviceDcode", d.dcode).put("CardDcode", d.card.dcode).put("InfoId", f.getInt("Id"))
                .put("DeviceType", f.getInt("DeviceType")).put("Version", f.getString("Version")).put("RegionCode", f.opt("RegionCode"))
                .put("Status", 0).put("start", System.currentTimeMillis()));
        return new JSONObject().put("result", true);
    }

    private Object batteryTest(String raw) throws JSONException {
        Account a = signedWho(raw);
        JSONObject b = new JSONObject(raw);
        Device d = visible(a, b.getString("upsSn"));
        if (d == null) {
            return fail();
        }
        long now = System.currentTimeMillis();
        int code = 0;
        if (expired(d) || !a.modules.contains("Battery Test")) {
            code = 2;
        } else if (d.testStart > 0 && now < d.testEnd) {
            code = 1;
        } else {
            d.testStart = now + b.getLong("WaitingTime") * 60000;
            d.testEnd = d.testStart + batteryTestMillis;
        }
        return ok(new JSONObject().put("body", new JSONObject().put("code", code)));
    }

    private Object batteryTestStatus(JSONObject b) throws JSONException {
        Device d = visible(who(b), b.getString("upsSn"));
        if (d == null) {
            return fail();
        }
        JSONObject body = new JSONObject().put("code", d.testStart == 0 ? 3 : System.currentTimeMillis() < d.testEnd ? 1 : d.batteryTestPasses ? 0 : 2);
        if (d.testStart > 0 && System.currentTimeMillis() >= d.testEnd) {
            body.put("date", d.testEnd / 1000);
        }
        return ok(new JSONObject().put("body", body));
    }

    private JSONArray batteryRows(List<Device> list) throws JSONException {
        JSONArray rows = new JSONArray();
        for (Device d : list) {
            JSONObject r = new JSONObject().put("dcode", d.dcode).put("BR_Months", d.batteryMonths);
            rows.put(d.batteryReplaced > 0 ? r.put("BR_Date", d.batteryReplaced) : r);
        }
        return rows;
    }

    private Object batteryReplace(JSONObject b) throws JSONException {
        Account a = who(b);
        List<Device> list = new ArrayList<>();
        for (Device d : visible(a)) {
            if (!b.has("dcode") || d.dcode == b.getInt("dcode")) {
                list.add(d);
            }
        }
        return ok(new JSONObject().put("data", batteryRows(list).toString()));
    }

    private static Set<Integer> ints(String csv) {
        Set<Integer> set = new HashSet<>();
        for (String s : csv.split(",")) {
            set.add(Integer.parseInt(s));
        }
        return set;
    }
}
