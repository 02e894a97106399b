/*
 * Stand-in for the app's backend (com.mellelia.eng.alwayshome's Retrofit services), which can't
 * be had here: an HTTPS server on 127.0.0.1 with a self-signed certificate for that address made
 * at start, kept in trustStore() for the host to trust. It keeps accounts, trials, plans and
 * sessions itself, seeded from data/backend.json, and answers each endpoint in the app's envelope {code, error, data}.
 * Beside it runs the cloud server that the VPN engine logs in to (plain TCP on 127.0.0.1).
 *
 * Run: java -cp <classes> server.BackendServer [port]   (0 = any free port)
 */
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BackendServer {
    static final int OK = 0;
    static final int NO_SUCH_ACCOUNT = 1;
    static final int WRONG_PASSWORD = 3;
    static final int ALREADY_EXISTS = 6;

    private final Gson gson = new GsonBuilder().create();
    private final JsonObject config;
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    /** Mail the backend sent (a reset password's new password), newest last. */
    public final java.util.List<String> outbox = new java.util.ArrayList<>();
    /** Log lines the app sent, each "username entry", oldest first. */
    public final java.util.List<String> logs = java.util.Collections.synchronizedList(new java.util.ArrayList<>());
    private HttpsServer server;
    private File keystore;
    /** Plain HTTP for media (images), which the app fetches without its TLS client. */
    private com.sun.net.httpserver.HttpServer media;
    private final File dataFolder;
    private final Map<String, String> appMessages = new HashMap<>();
    /** The cloud server, and the engines logged in to it by "account device". */
    private java.net.ServerSocket cloud;
    private final Map<String, java.net.Socket> engines = new HashMap<>();
    private boolean cloudOnline = true;

    /** An account as the backend keeps it. Times are UTC instants; plan null means no plan. */
    static class Account {
        String username;
        String password;
        boolean trial;
        JsonObject plan;
        Instant start;
        Instant expire;
        String referralCode = UUID.randomUUID().toString().substring(0, 8);
        boolean usedFreePlan;
        java.time.LocalDate dayFreeUsedOn;
        /** The devices connected with this account, oldest first. */
        final java.util.LinkedHashSet<String> online = new java.util.LinkedHashSet<>();
        /** The home proxy (another account's node) that this account's traffic leaves through, if fixed. */
        String egressNode = "";
        boolean egressOnline;
    }

    /** A payment order made for an account's plan, booked once it is paid. */
    static class Order {
        final String id = UUID.randomUUID().toString().replace("-", "");
        String username;
        int planId;
        boolean booked;
    }

    private final Map<String, Order> orders = new HashMap<>();
    /** The VPN events (connect, disconnect) recorded, as "email event_type flow_r flow_w". */
    public final java.util.List<String> vpnEvents = new java.util.ArrayList<>();
    /** The push token uploaded for each account. */
    public final Map<String, String> pushTokens = new HashMap<>();
    /** The Sharing-HP devices registered (from the HP page), by device name; each poll is counted. */
    private final java.util.Set<String> sharingHpDevices = new java.util.HashSet<>();
    public final java.util.List<String> sharingHpPolls = java.util.Collections.synchronizedList(new java.util.ArrayList<>());

    public BackendServer(JsonObject config, File dataFolder) {
        this.config = config;
        this.dataFolder = dataFolder;
    }

    public static void main(String[] args) throws Exception {
        File data = new File("stubs/server/data");
        BackendServer backend = new BackendServer(loadConfig(new File(data, "backend.json")), data);
        backend.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("backend listening on " + backend.address());
    }

    public static JsonObject loadConfig(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonObject.class);
        }
    }

    public void start(int port) throws Exception {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext()));
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        media = com.sun.net.httpserver.HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        media.createContext("/media/", media(dataFolder));
        media.start();
        cloud = new java.net.ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(this::acceptEngines, "cloud");
        accept.setDaemon(true);
        accept.start();
    }

    /**
     * The cloud server: an engine logs in with one line "LOGIN`account$product`device". For a
     * known account the server brings the tunnel up (NOTIFY`TUN-Start) and keeps the session, to
     * take the device off later (NOTIFY`offline); otherwise, or while the server is offline, it
     * hangs up without an answer.
     */
    private void acceptEngines() {
        while (!cloud.isClosed()) {
            try {
                java.net.Socket engine = cloud.accept();
                new Thread(() -> logIn(engine), "cloud-session").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void logIn(java.net.Socket engine) {
        try {
            String line = new java.io.BufferedReader(new InputStreamReader(engine.getInputStream(), StandardCharsets.UTF_8)).readLine();
            String[] login = line == null ? new String[0] : line.split("`");
            String username = login.length == 3 && login[0].equals("LOGIN") ? login[1].split("\\$")[0] : "";
            synchronized (this) {
                if (!cloudOnline || !accounts.containsKey(username)) {
                    engine.close();
                    return;
                }
                java.net.Socket old = engines.put(username + " " + login[2], engine);
                if (old != null) old.close();
                engine.getOutputStream().write("NOTIFY`TUN-Start\n".getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            System.err.println("cloud: " + e);
        }
    }

    /** "127.0.0.1:port", the cloud server as the backend names it to the app. */
    public String cloudAddress() {
        return "127.0.0.1:" + cloud.getLocalPort();
    }

    /** Takes the cloud server offline or back (for a test's or a run's own use). */
    public synchronized void setCloudOnline(boolean online) {
        cloudOnline = online;
    }

    /** Serves the files of the data folder under /media/ (here and in the help stand-in). */
    static com.sun.net.httpserver.HttpHandler media(File dataFolder) {
        return exchange -> {
            File file = new File(dataFolder, exchange.getRequestURI().getPath().substring("/media/".length()));
            if (!file.isFile() || !file.getParentFile().equals(dataFolder)) {
                send(exchange, 404, "{}");
                return;
            }
            byte[] bytes = java.nio.file.Files.readAllBytes(file.toPath());
            String type = java.net.URLConnection.guessContentTypeFromName(file.getName());
            if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        };
    }

    /** The address of a file of the data folder, as the media host serves it. */
    public String mediaUrl(String name) {
        return "http://127.0.0.1:" + media.getAddress().getPort() + "/media/" + name;
    }

    /** Holds an in-app message (its image) for the account (for a test's or a run's own use). */
    public synchronized void setAppMessage(String username, String imageName) {
        appMessages.put(username, imageName);
    }

    public void stop() {
        server.stop(0);
        media.stop(0);
        try {
            cloud.close();
        } catch (IOException ignored) {
        }
    }

    /** Forgets every account, session and mail, as a backend with a fresh database. */
    public synchronized void reset() {
        accounts.clear();
        sessions.clear();
        outbox.clear();
        logs.clear();
        appMessages.clear();
        orders.clear();
        pushTokens.clear();
        vpnEvents.clear();
        sharingHpDevices.clear();
        sharingHpPolls.clear();
        for (java.net.Socket engine : engines.values()) {
            try {
                engine.close();
            } catch (IOException ignored) {
            }
        }
        engines.clear();
        cloudOnline = true;
        config.add("guide_pages", new com.google.gson.JsonArray());
    }

    /** Fixes the account's egress at a home proxy, online or not (as its owner sets it up). */
    public synchronized void setHomeProxy(String username, String egressNode, boolean online) {
        accounts.get(username).egressNode = egressNode;
        accounts.get(username).egressOnline = online;
    }

    /**
     * A device of the account connects (or disconnects), as its app reports it; a connect takes
     * over from the oldest devices beyond the plan's limit.
     */
    public synchronized void vpnEvent(String username, String event, String device) {
        Account account = accounts.get(username);
        if (account == null || device == null) return;
        account.online.remove(device);
        if (!"connect".equals(event)) return;
        account.online.add(device);
        int limit = account.plan == null ? 1 : account.plan.get("device_number_limit").getAsInt();
        while (account.online.size() > limit) {
            String oldest = account.online.iterator().next();
            account.online.remove(oldest);
            java.net.Socket engine = engines.remove(username + " " + oldest);
            if (engine == null) continue;
            try {
                engine.getOutputStream().write("NOTIFY`offline\n".getBytes(StandardCharsets.UTF_8));
                engine.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Registers a Sharing-HP device, as its owner does on the HP page. */
    public synchronized void registerSharingHp(String device) {
        sharingHpDevices.add(device);
    }

    /** Sets the start-up guide's page images (for a test's or a run's own use). */
    public synchronized void setGuidePages(String... urls) {
        com.google.gson.JsonArray pages = new com.google.gson.JsonArray();
        for (String url : urls) pages.add(url);
        config.add("guide_pages", pages);
    }

    /** Adds an account as if it had registered earlier (for a test's or a run's own use). */
    public synchronized void addAccount(String username, String password) {
        Account account = new Account();
        account.username = username;
        account.password = password;
        accounts.put(username, account);
    }

    /** "127.0.0.1:port", the form the app keeps in its host list. */
    public String address() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    /** The PKCS12 store (password "backend") that holds this server's certificate. */
    public File trustStore() {
        return keystore;
    }

    private SSLContext selfSignedContext() throws Exception {
        keystore = File.createTempFile("backend", ".p12");
        keystore.delete();
        keystore.deleteOnExit();
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "backend", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "30", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", keystore.getPath(), "-storepass", "backend", "-keypass", "backend")
                .redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        if (p.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, "backend".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "backend".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().replaceAll("^/+", "").replaceAll("/+$", "");
            Map<String, String> form = parseForm(exchange);
            Object answer;
            synchronized (this) {
                answer = SESSION_PATHS.contains(path) && sessionUser(exchange) == null ? FORBIDDEN : route(path, form, exchange);
            }
            if (answer == FORBIDDEN) {
                send(exchange, 403, "{\"code\":403,\"error\":\"Login please.\"}");
            } else if (answer == null) {
                send(exchange, 404, "{\"code\":404,\"error\":\"not found\"}");
            } else {
                send(exchange, 200, gson.toJson(answer));
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "{\"code\":500,\"error\":\"" + e + "\"}");
        }
    }

    /** Paths served only to a logged-in session (the sessionid cookie that login set). */
    private static final java.util.Set<String> SESSION_PATHS = new java.util.HashSet<>(java.util.Arrays.asList(
            "customer-info", "logout", "book-ts", "book", "ali-order-ts", "ali-order"));
    private static final Object FORBIDDEN = new Object();

    private String sessionUser(HttpExchange exchange) {
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookies == null) return null;
        for (String cookie : cookies.split(";")) {
            String[] pair = cookie.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals("sessionid")) return sessions.get(pair[1]);
        }
        return null;
    }

    /** The answer to one request, or null for a path the backend doesn't serve. */
    Object route(String path, Map<String, String> form, HttpExchange exchange) {
        switch (path) {
            case "login-ts":
            case "login":
                return login(form, exchange);
            case "customer-info":
                return customerInfo(form.get("username"));
            case "startup-guide":
                return envelope(OK, null, guidePages());
            case "restful/host-list": {
                JsonObject hosts = new JsonObject();
                hosts.addProperty("ip", address());
                return envelope(OK, null, hosts);
            }
            case "restful/get-app-message": {
                String image = appMessages.get(form.get("username"));
                return envelope(OK, null, image == null ? "" : mediaUrl(image));
            }
            case "log-receiver":
                logs.add(form.get("username") + " " + form.get("log_entry"));
                return envelope(OK, null, "True");
            case "update-ts":
            case "update":
                return envelope(OK, null, release());
            case "logout":
                sessions.values().remove(sessionUser(exchange));
                return envelope(OK, null, null);
            case "register-ts":
            case "register":
                return register(form);
            case "reset-password-ts":
            case "reset-password":
                return resetPassword(form.get("username"));
            case "plans-ts":
            case "plans":
                return envelope(OK, null, config.getAsJsonArray("plans"));
            case "packages":
                return envelope(OK, null, config.getAsJsonArray("packages"));
            case "ali-order-ts":
            case "ali-order":
                return aliOrder(sessionUser(exchange), form);
            case "book-ts":
            case "book":
                return book(accounts.get(sessionUser(exchange)), form);
            case "get_day_free_plan":
                return dayFreePlan(accounts.get(form.get("username")));
            case "use_day_free_plan":
                return useDayFreePlan(accounts.get(form.get("username")));
            case "use-vpn-event":
                vpnEvents.add(form.get("email") + " " + form.get("event_type") + " " + form.get("flow_r") + " " + form.get("flow_w"));
                vpnEvent(form.get("email"), form.get("event_type"), form.get("DeviceIdentifier"));
                return envelope(OK, null, null);
            case "upload-fcm-key":
                pushTokens.put(form.get("username"), form.get("fcm_key"));
                return envelope(OK, null, null);
            case "refprograms": {
                JsonObject program = new JsonObject();
                program.addProperty("device_type", "android");
                program.addProperty("title", "Invite friends");
                program.addProperty("description", "Both of you get 7 days when a friend buys a plan.");
                program.addProperty("notes", "The code works once per new account.");
                program.addProperty("default_msg", "Join me: {{link}} with my code {{code}}");
                com.google.gson.JsonArray programs = new com.google.gson.JsonArray();
                programs.add(program);
                return envelope(OK, null, programs);
            }
            case "get_sharing_hp_register_status": {
                sharingHpPolls.add(form.get("username"));
                JsonObject status = new JsonObject();
                status.addProperty("is_register", sharingHpDevices.contains(form.get("username")));
                return envelope(OK, null, status);
            }
            case "share-url":
                return envelope(OK, null, "https://" + address() + "/invite/");
            default:
                return null;
        }
    }

    private Object login(Map<String, String> form, HttpExchange exchange) {
        String username = form.getOrDefault("username", "");
        String password = form.getOrDefault("password", "");
        Account account = accounts.get(username);
        boolean trial = "trial".equals(form.get("account_type")) && username.endsWith("@trial.ts");
        if (account == null && trial) {
            account = newTrial(username, password);
        }
        // A trial is the device's own identity: it is not kept apart by password.
        if (account == null || (!account.trial && !account.password.equals(password))) {
            JsonObject refused = new JsonObject();
            refused.addProperty("code", WRONG_PASSWORD);
            refused.addProperty("error", "Incorrect email or password.");
            return refused;
        }
        String session = UUID.randomUUID().toString().replace("-", "");
        sessions.put(session, account.username);
        exchange.getResponseHeaders().add("Set-Cookie", "csrftoken=" + UUID.randomUUID().toString().replace("-", "") + "; Path=/");
        exchange.getResponseHeaders().add("Set-Cookie", "sessionid=" + session + "; Path=/");
        JsonObject detail = userDetail(account);
        detail.addProperty("code", OK);
        return detail;
    }

    /** A new account has no plan until it buys one; the referral code of its referrer is kept. */
    private Object register(Map<String, String> form) {
        String username = form.getOrDefault("user.username", "");
        if (!username.matches(".+@.+\\.[a-z]+") || form.getOrDefault("user.password", "").isEmpty()) {
            return envelope(2, "An e-mail address and a password are needed.", null);
        }
        if (accounts.containsKey(username)) return envelope(ALREADY_EXISTS, "This account already exists.", null);
        Account account = new Account();
        account.username = username;
        account.password = form.get("user.password");
        accounts.put(username, account);
        return envelope(OK, null, null);
    }

    private JsonObject plan(int id) {
        for (com.google.gson.JsonElement plan : config.getAsJsonArray("plans")) {
            if (plan.getAsJsonObject().get("id").getAsInt() == id) return plan.getAsJsonObject();
        }
        return null;
    }

    /** An order for the plan, as Alipay's order string; the payment answer carries it back. */
    private Object aliOrder(String username, Map<String, String> form) {
        JsonObject plan = plan(Integer.parseInt(form.getOrDefault("plan_id", "-1")));
        if (plan == null) return envelope(5, "No such plan.", null);
        Order order = new Order();
        order.username = username;
        order.planId = plan.get("id").getAsInt();
        orders.put(order.id, order);
        return envelope(OK, null, "out_trade_no=" + order.id + "&subject=" + plan.get("name").getAsString()
                + "&total_fee=" + plan.get("price").getAsString());
    }

    /**
     * Books a plan: a free one (price 0, "Free_Trial") once per account, a paid one only against
     * a paid order of this account for that plan (pid is the payment's answer, with its order).
     */
    private Object book(Account account, Map<String, String> form) {
        JsonObject plan = plan(Integer.parseInt(form.getOrDefault("plan", "-1")));
        if (plan == null) return envelope(5, "No such plan.", null);
        if (plan.get("price").getAsDouble() == 0) {
            if (account.usedFreePlan) return envelope(7, "The free plan was used already.", null);
            account.usedFreePlan = true;
        } else {
            String pid = form.getOrDefault("pid", "");
            int at = pid.indexOf("out_trade_no=");
            Order order = at < 0 ? null : orders.get(pid.substring(at + 13).split("&")[0]);
            if (order == null || order.booked || !account.username.equals(order.username)
                    || order.planId != plan.get("id").getAsInt()) {
                return envelope(5, "No payment was made for this plan.", null);
            }
            order.booked = true;
        }
        account.plan = plan;
        account.start = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        account.expire = account.start.plus(plan.get("days").getAsLong(), ChronoUnit.DAYS);
        account.trial = false;
        return envelope(OK, null, null);
    }

    /** An expired account may take a few free hours once a day (UTC). */
    private Object dayFreePlan(Account account) {
        if (account == null) return envelope(NO_SUCH_ACCOUNT, "No such account.", null);
        JsonObject offer = new JsonObject();
        offer.addProperty("plan_id", "day-free");
        offer.addProperty("used", java.time.LocalDate.now(java.time.ZoneOffset.UTC).equals(account.dayFreeUsedOn));
        offer.addProperty("free_hours", config.get("day_free_hours").getAsInt());
        return envelope(OK, null, offer);
    }

    private Object useDayFreePlan(Account account) {
        if (account == null) return envelope(NO_SUCH_ACCOUNT, "No such account.", null);
        java.time.LocalDate today = java.time.LocalDate.now(java.time.ZoneOffset.UTC);
        if (today.equals(account.dayFreeUsedOn)) return envelope(8, "Today's free time was used already.", null);
        if (account.plan != null && account.expire.isAfter(Instant.now())) return envelope(9, "The plan has not expired.", null);
        account.dayFreeUsedOn = today;
        if (account.plan == null) account.plan = config.getAsJsonObject("trial_plan");
        account.start = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        account.expire = account.start.plus(config.get("day_free_hours").getAsLong(), ChronoUnit.HOURS);
        return envelope(OK, null, null);
    }

    /** Gives the account a plan that ended the given hours ago, or ends in as many when negative (for a test's or a run's own use). */
    public synchronized void giveExpiredPlan(String username, int planId, long hoursAgo) {
        givePlanEndingIn(username, planId, java.time.Duration.ofHours(-hoursAgo));
    }

    /** Gives the account a plan that ends after the given time, to the second. */
    public synchronized void givePlanEndingIn(String username, int planId, java.time.Duration left) {
        Account account = accounts.get(username);
        account.plan = plan(planId);
        account.expire = Instant.now().truncatedTo(ChronoUnit.SECONDS).plus(left);
        account.start = account.expire.minus(30, ChronoUnit.DAYS);
    }

    /** A reset gives the account a new password and mails it. */
    private Object resetPassword(String username) {
        Account account = accounts.get(username);
        if (account == null || account.trial) return envelope(WRONG_PASSWORD, "No account uses this e-mail address.", null);
        account.password = UUID.randomUUID().toString().substring(0, 10);
        outbox.add("To " + username + ": your new password is " + account.password);
        System.out.println("backend mail: " + outbox.get(outbox.size() - 1));
        return envelope(OK, null, null);
    }

    private Account newTrial(String username, String password) {
        Account account = new Account();
        account.username = username;
        account.password = password;
        account.trial = true;
        account.plan = config.getAsJsonObject("trial_plan");
        account.start = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        account.expire = account.start.plus(config.get("trial_hours").getAsLong(), ChronoUnit.HOURS);
        accounts.put(username, account);
        return account;
    }

    private Object customerInfo(String username) {
        Account account = accounts.get(username);
        if (account == null) return envelope(NO_SUCH_ACCOUNT, "No such account.", null);
        return envelope(OK, null, userDetail(account));
    }

    private JsonObject userDetail(Account account) {
        JsonObject detail = new JsonObject();
        JsonObject user = new JsonObject();
        user.addProperty("username", account.username);
        detail.add("user", user);
        if (account.plan != null) {
            detail.add("plan", account.plan);
            detail.addProperty("start_time", account.start.toString().replace("Z", ""));
            detail.addProperty("expire_time", account.expire.toString().replace("Z", ""));
        }
        detail.addProperty("plan_status", account.plan == null ? "NoPlan"
                : account.expire.isAfter(Instant.now()) ? "Normal" : "Expired");
        detail.addProperty("service_in_use", String.valueOf(!account.online.isEmpty()));
        detail.addProperty("referral_code", account.referralCode);
        detail.addProperty("cloud", cloudAddress());
        detail.addProperty("maintain", "");
        detail.addProperty("upgrade", "");
        detail.addProperty("ntsf", "");
        detail.addProperty("cloud_use_https", "false");
        JsonObject configuration = new JsonObject();
        configuration.addProperty("Username", account.username);
        configuration.addProperty("EgressNodeId", account.egressNode);
        configuration.addProperty("IsHomeproxyOnline", account.egressOnline ? 1 : 0);
        configuration.addProperty("IsFixedEgressNode", account.egressNode.isEmpty() ? 0 : 1);
        configuration.addProperty("MaxDeviceNum", account.plan == null ? 0 : account.plan.get("device_number_limit").getAsInt());
        configuration.addProperty("CurrentDeviceNum", account.online.size());
        String last = null;
        for (String device : account.online) last = device;
        configuration.addProperty("DeviceIdentifier", last == null ? "" : last);
        detail.add("configuration", envelope(OK, null, configuration));
        return detail;
    }

    private JsonObject guidePages() {
        JsonObject guide = new JsonObject();
        int n = config.getAsJsonArray("guide_pages").size();
        guide.addProperty("total_pages", String.valueOf(n));
        for (int i = 0; i < 4; i++) {
            guide.addProperty("page" + (i + 1), i < n ? config.getAsJsonArray("guide_pages").get(i).getAsString() : "");
        }
        return guide;
    }

    private JsonObject release() {
        JsonObject release = config.getAsJsonObject("release");
        String url = mediaUrl(release.get("file").getAsString());
        JsonObject info = new JsonObject();
        info.addProperty("code", OK);
        info.addProperty("isForce", false);
        info.add("current", version(release.get("current").getAsString(), url));
        info.add("latest_compatible", version(release.get("latest_compatible").getAsString(), url));
        return info;
    }

    private static JsonObject version(String number, String url) {
        JsonObject version = new JsonObject();
        version.addProperty("number", number);
        version.addProperty("url", url);
        return version;
    }

    private JsonObject envelope(int code, String error, Object data) {
        JsonObject envelope = new JsonObject();
        envelope.addProperty("code", code);
        if (error != null) envelope.addProperty("error", error);
        if (data != null) envelope.add("data", gson.toJsonTree(data));
        return envelope;
    }

    private static Map<String, String> parseForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/json") && !body.isEmpty()) {
            JsonObject json = new Gson().fromJson(body, JsonObject.class);
            for (String key : json.keySet()) {
                if (json.get(key).isJsonPrimitive()) form.put(key, json.get(key).getAsString());
                if (json.get(key).isJsonObject()) {
                    JsonObject inner = json.getAsJsonObject(key);
                    for (String innerKey : inner.keySet()) {
                        if (inner.get(innerKey).isJsonPrimitive()) form.put(key + "." + innerKey, inner.get(innerKey).getAsString());
                    }
                }
            }
            body = "";
        }
        for (String part : ((query == null ? "" : query) + "&" + body).split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
