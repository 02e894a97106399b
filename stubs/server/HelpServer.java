/*
 * Stand-in for the help SDK's servers (com.melvinia.beacon: the config host, the docs API, the UI
 * API), which can't be had here: a plain HTTP server on 127.0.0.1 that routes on the path alone,
 * as the paths of those hosts don't collide. It answers from data/help.json (the beacon's config
 * with its labels, agents, contact-form fields, the articles and the suggested ones) and keeps the
 * customers it is told of, the files uploaded and the conversations created. Agents' pictures
 * are served from the data folder under /media/.
 * The SDK reaches it through its setting com.melvinia.beacon.host ("http://127.0.0.1:port").
 *
 * Run: java -cp <classes> server.HelpServer [port]   (0 = any free port)
 */
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

public class HelpServer {
    private final Gson gson = new Gson();
    private final JsonObject data;
    private final String beaconId;
    /** Customers by e-mail, as the last identify sent them. */
    public final Map<String, JsonObject> customers = new HashMap<>();
    /** Uploaded files by id: filename, mimeType and the bytes. */
    public final Map<String, Upload> uploads = new HashMap<>();
    /** Conversations by customer e-mail, oldest first; each holds its threads, newest first. */
    public final Map<String, List<JsonObject>> conversations = new HashMap<>();
    /** Push tokens by install id, and the install ids subscribed to each conversation. */
    public final Map<String, String> pushTokens = new HashMap<>();
    public final Map<String, java.util.Set<String>> subscribers = new HashMap<>();
    private final File dataFolder;
    private int nextId = 1000;
    private HttpServer server;

    /** A file as uploaded. */
    public static class Upload {
        public final String filename;
        public final String mimeType;
        public final byte[] bytes;

        Upload(String filename, String mimeType, byte[] bytes) {
            this.filename = filename;
            this.mimeType = mimeType;
            this.bytes = bytes;
        }
    }

    public HelpServer(JsonObject data, File dataFolder) {
        this.data = data;
        this.dataFolder = dataFolder;
        this.beaconId = data.getAsJsonObject("beacon").get("id").getAsString();
    }

    public static void main(String[] args) throws Exception {
        File data = new File("stubs/server/data");
        HelpServer help = new HelpServer(BackendServer.loadConfig(new File(data, "help.json")), data);
        help.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("help listening on " + help.address());
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.createContext("/media/", BackendServer.media(dataFolder));
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The value for the SDK's setting com.melvinia.beacon.host. */
    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized void reset() {
        customers.clear();
        uploads.clear();
        conversations.clear();
        pushTokens.clear();
        subscribers.clear();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        Object answer;
        try {
            synchronized (this) {
                answer = path.length >= 2 && path[0].equals("v1") && path[1].equals(beaconId)
                        ? route(exchange.getRequestMethod(), path, query, exchange) : null;
            }
        } catch (RuntimeException e) {
            // A request that the stand-in can't read is answered 400, and said on the console.
            e.printStackTrace();
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        if (answer instanceof Upload) {
            byte[] bytes = ((Upload) answer).bytes;
            exchange.getResponseHeaders().set("Content-Type", ((Upload) answer).mimeType);
            exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
            return;
        }
        if (answer instanceof Created) {
            exchange.getResponseHeaders().set("Resource-Id", ((Created) answer).id);
            exchange.sendResponseHeaders(201, -1);
            exchange.close();
            return;
        }
        byte[] body = answer == null ? new byte[0] : gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Answers the request, or null for 404. */
    private Object route(String method, String[] path, Map<String, String> query, HttpExchange exchange) throws IOException {
        String what = path.length > 2 ? path[2] : "";
        switch (method + " " + what + (path.length > 3 ? "/" : "")) {
            case "GET ":
                return data.get("beacon");
            case "GET agents":
                JsonArray agents = new JsonArray();
                for (JsonElement element : data.getAsJsonArray("agents")) {
                    JsonObject agent = element.getAsJsonObject().deepCopy();
                    if (agent.get("image").isJsonPrimitive()) agent.addProperty("image", address() + "/media/" + agent.get("image").getAsString());
                    agents.add(agent);
                }
                return items(agents);
            case "GET fields/":
                return items(data.getAsJsonArray("customFields"));
            case "POST attachments":
                if (email(exchange) == null) return null;
                return upload(exchange);
            case "POST conversations":
                return email(exchange) == null ? null : createConversation(email(exchange), read(exchange));
            case "GET docs/":
                JsonArray suggestions = new JsonArray();
                for (JsonElement id : data.getAsJsonArray("suggestions")) {
                    JsonObject article = article(id.getAsString());
                    suggestions.add(summary(article, false));
                }
                return items(suggestions);
            case "GET search/":
                return search(query.getOrDefault("query", ""), Integer.parseInt(query.getOrDefault("page", "1")));
            case "GET articles/":
                return article(path[3]);
            case "PUT customers":
                String email = email(exchange);
                if (email == null) return null;
                JsonObject customer = read(exchange);
                JsonObject status = new JsonObject();
                status.addProperty("status", customers.put(email, customer) == null ? "CREATED" : "UPDATED");
                return status;
            case "GET conversations":
                return email(exchange) == null ? null : conversationList(email(exchange), Integer.parseInt(query.getOrDefault("page", "1")));
            case "GET conversations/":
                if (email(exchange) == null) return null;
                if (path[3].equals("count")) {
                    JsonObject count = new JsonObject();
                    count.addProperty("count", conversations.getOrDefault(email(exchange), List.of()).size());
                    return count;
                }
                JsonObject conversation = conversation(email(exchange), path[3]);
                if (conversation == null || path.length == 4) return conversation == null ? null : detail(conversation);
                if (path[4].equals("threads")) {
                    return page(conversation.getAsJsonArray("threads"), Integer.parseInt(query.getOrDefault("page", "1")));
                }
                if (path[4].equals("attachments") && path.length == 6) {
                    for (JsonElement thread : conversation.getAsJsonArray("threads")) {
                        for (JsonElement attachment : thread.getAsJsonObject().getAsJsonArray("attachments")) {
                            if (attachment.getAsJsonObject().get("id").getAsString().equals(path[5])) return uploads.get(path[5]);
                        }
                    }
                }
                return null;
            case "POST conversations/":
                JsonObject replied = email(exchange) == null ? null : conversation(email(exchange), path[3]);
                if (replied == null || path.length != 5 || !path[4].equals("reply")) return null;
                JsonObject reply = read(exchange);
                JsonObject thread = thread("customer", reply.get("text").getAsString(), reply.getAsJsonArray("attachmentIds"), self(email(exchange)));
                if (thread == null) return null;
                replied.getAsJsonArray("threads").add(thread);
                return new JsonObject();
            case "PUT conversations/":
                JsonObject subscribed = email(exchange) == null ? null : conversation(email(exchange), path[3]);
                if (subscribed == null || path.length != 5 || !path[4].equals("mobile-subscriber")) return null;
                subscribers.computeIfAbsent(path[3], key -> new java.util.HashSet<>()).add(read(exchange).get("deviceId").getAsString());
                return new JsonObject();
            case "PUT mobile-apps/":
                if (path.length != 6 || !path[4].equals("push-tokens")) return null;
                pushTokens.put(path[5], read(exchange).get("token").getAsString());
                return new JsonObject();
            default:
                return null;
        }
    }

    /** The id a POST created, answered in the Resource-Id header. */
    private static class Created {
        final String id;

        Created(String id) {
            this.id = id;
        }
    }

    /** Keeps the one file of a multipart upload (its part named "file"). */
    private Object upload(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd < 0 || !part.contains("name=\"file\"")) continue;
            String headers = part.substring(0, headersEnd);
            java.util.regex.Matcher filename = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            java.util.regex.Matcher mime = java.util.regex.Pattern.compile("Content-Type: *(\\S+)", java.util.regex.Pattern.CASE_INSENSITIVE).matcher(headers);
            String content = part.substring(headersEnd + 4, part.length() - 2);
            String id = String.valueOf(nextId++);
            uploads.put(id, new Upload(filename.find() ? filename.group(1) : "file", mime.find() ? mime.group(1) : "application/octet-stream",
                    content.getBytes(StandardCharsets.ISO_8859_1)));
            return new Created(id);
        }
        return null;
    }

    /** A conversation from the contact form: its first thread is the customer's message. */
    private Object createConversation(String email, JsonObject message) {
        String id = String.valueOf(nextId++);
        JsonObject conversation = message.deepCopy();
        conversation.addProperty("id", id);
        conversation.addProperty("createdAt", java.time.Instant.now().toString());
        JsonObject first = thread("customer", message.get("text").getAsString(), message.getAsJsonArray("attachmentIds"), self(email));
        if (first == null) return null;
        conversation.add("threads", new JsonArray());
        conversation.getAsJsonArray("threads").add(first);
        conversations.computeIfAbsent(email, key -> new java.util.ArrayList<>()).add(conversation);
        return new Created(id);
    }

    /** Starts a conversation as the customer would, with files attached (for a test's or a run's own use). */
    public synchronized String addConversation(String email, String subject, String text, Map<String, byte[]> files) {
        JsonObject message = new JsonObject();
        message.addProperty("subject", subject);
        message.addProperty("text", text);
        message.add("fields", new JsonArray());
        JsonArray ids = new JsonArray();
        files.forEach((name, bytes) -> {
            String id = String.valueOf(nextId++);
            uploads.put(id, new Upload(name, "text/plain", bytes));
            ids.add(id);
        });
        message.add("attachmentIds", ids);
        createConversation(email, message);
        List<JsonObject> all = conversations.get(email);
        return all.get(all.size() - 1).get("id").getAsString();
    }

    /** An agent of the data file answers the customer's conversation (for a test's or a run's own use). */
    public synchronized void agentReply(String email, String conversationId, int agent, String text) {
        JsonObject author = data.getAsJsonArray("agents").get(agent).getAsJsonObject().deepCopy();
        author.addProperty("type", "user");
        author.remove("image");
        conversation(email, conversationId).getAsJsonArray("threads").add(thread("reply", text, new JsonArray(), author));
    }

    /** A thread as the API answers it, or null when an attachment id is unknown. */
    private JsonObject thread(String type, String body, JsonArray attachmentIds, JsonObject createdBy) {
        JsonArray attachments = new JsonArray();
        for (JsonElement id : attachmentIds) {
            Upload upload = uploads.get(id.getAsString());
            if (upload == null) return null;
            JsonObject attachment = new JsonObject();
            attachment.addProperty("id", id.getAsString());
            attachment.addProperty("createdAt", java.time.Instant.now().toString());
            attachment.addProperty("mimeType", upload.mimeType);
            attachment.addProperty("filename", upload.filename);
            attachments.add(attachment);
        }
        JsonObject thread = new JsonObject();
        thread.addProperty("id", String.valueOf(nextId++));
        thread.addProperty("createdAt", java.time.Instant.now().toString());
        thread.addProperty("customerViewed", true);
        thread.addProperty("body", body);
        thread.add("createdBy", createdBy);
        thread.add("attachments", attachments);
        thread.addProperty("type", type);
        return thread;
    }

    private JsonObject self(String email) {
        JsonObject customer = customers.getOrDefault(email, new JsonObject());
        String name = customer.has("name") && !customer.get("name").isJsonNull() ? customer.get("name").getAsString() : "";
        if (name.isEmpty()) name = email;
        JsonObject author = new JsonObject();
        author.addProperty("type", "self");
        author.addProperty("name", name);
        author.addProperty("initials", name.substring(0, 1).toUpperCase(Locale.ROOT));
        return author;
    }

    private JsonObject conversation(String email, String id) {
        for (JsonObject conversation : conversations.getOrDefault(email, List.of())) {
            if (conversation.get("id").getAsString().equals(id)) return conversation;
        }
        return null;
    }

    /** The customer's conversations, newest first, one page of previews. */
    private JsonObject conversationList(String email, int page) {
        JsonArray previews = new JsonArray();
        List<JsonObject> all = conversations.getOrDefault(email, List.of());
        for (int i = all.size() - 1; i >= 0; i--) previews.add(preview(all.get(i)));
        return pageOf(previews, page);
    }

    private JsonObject preview(JsonObject conversation) {
        JsonArray threads = conversation.getAsJsonArray("threads");
        JsonObject preview = new JsonObject();
        preview.add("id", conversation.get("id"));
        preview.addProperty("threadCount", threads.size());
        preview.add("subject", conversation.get("subject"));
        preview.add("firstThread", threadPreview(threads.get(0).getAsJsonObject()));
        preview.add("lastThread", threadPreview(threads.get(threads.size() - 1).getAsJsonObject()));
        JsonArray agents = new JsonArray();
        for (JsonElement thread : threads) {
            JsonObject author = thread.getAsJsonObject().getAsJsonObject("createdBy");
            if (!author.get("type").getAsString().equals("self") && !agents.contains(author)) agents.add(author);
        }
        preview.add("agents", agents);
        return preview;
    }

    private static JsonObject threadPreview(JsonObject thread) {
        JsonObject preview = new JsonObject();
        preview.addProperty("preview", plain(thread.get("body").getAsString()));
        for (String key : new String[]{"createdAt", "customerViewed", "type", "createdBy"}) preview.add(key, thread.get(key));
        JsonArray attachments = new JsonArray();
        for (JsonElement element : thread.getAsJsonArray("attachments")) {
            JsonObject attachment = new JsonObject();
            attachment.addProperty("id", element.getAsJsonObject().get("id").getAsInt());
            attachment.add("filename", element.getAsJsonObject().get("filename"));
            attachments.add(attachment);
        }
        preview.add("attachments", attachments);
        return preview;
    }

    /** One conversation with its threads, newest first. */
    private JsonObject detail(JsonObject conversation) {
        JsonObject detail = preview(conversation);
        detail.add("threads", newestFirst(conversation.getAsJsonArray("threads")));
        return detail;
    }

    private static JsonArray newestFirst(JsonArray items) {
        JsonArray reversed = new JsonArray();
        for (int i = items.size() - 1; i >= 0; i--) reversed.add(items.get(i));
        return reversed;
    }

    /** One page of the threads, newest first. */
    private JsonObject page(JsonArray threads, int page) {
        return pageOf(newestFirst(threads), page);
    }

    private JsonObject read(HttpExchange exchange) {
        return gson.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
    }

    /** The articles whose name or text holds the query (any case), one page of them. */
    private JsonObject search(String term, int page) {
        JsonArray found = new JsonArray();
        String needle = term.toLowerCase(Locale.ROOT).trim();
        for (JsonElement element : data.getAsJsonArray("articles")) {
            JsonObject article = element.getAsJsonObject();
            String text = (article.get("name").getAsString() + " " + plain(article.get("text").getAsString())).toLowerCase(Locale.ROOT);
            if (!needle.isEmpty() && text.contains(needle)) found.add(summary(article, true));
        }
        return pageOf(found, page);
    }

    /** The given page of the items, with its paging. */
    private JsonObject pageOf(JsonArray found, int page) {
        int pageSize = data.get("pageSize").getAsInt();
        int pages = Math.max(1, (found.size() + pageSize - 1) / pageSize);
        JsonArray items = new JsonArray();
        for (int i = (page - 1) * pageSize; i >= 0 && i < Math.min(found.size(), page * pageSize); i++) items.add(found.get(i));
        JsonObject answer = items(items);
        JsonObject paging = new JsonObject();
        paging.addProperty("page", page);
        paging.addProperty("pages", pages);
        paging.addProperty("pageSize", pageSize);
        paging.addProperty("count", found.size());
        answer.add("paging", paging);
        return answer;
    }

    private JsonObject article(String id) {
        for (JsonElement element : data.getAsJsonArray("articles")) {
            if (element.getAsJsonObject().get("id").getAsString().equals(id)) return element.getAsJsonObject();
        }
        return null;
    }

    private static JsonObject summary(JsonObject article, boolean withPreview) {
        JsonObject summary = new JsonObject();
        for (String key : new String[]{"id", "name", "url"}) summary.add(key, article.get(key));
        if (withPreview) summary.addProperty("preview", plain(article.get("text").getAsString()));
        return summary;
    }

    private static JsonObject items(JsonArray items) {
        JsonObject answer = new JsonObject();
        answer.add("items", items);
        return answer;
    }

    private static String plain(String html) {
        return html.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
    }

    /** The e-mail of "Authorization: Beacon Email=...,DeviceId=..." (or Signature=...). */
    private static String email(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Beacon ")) return null;
        for (String part : authorization.substring(7).split(",")) {
            if (part.startsWith("Email=") && part.length() > 6) return part.substring(6);
        }
        return null;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return values;
    }
}
