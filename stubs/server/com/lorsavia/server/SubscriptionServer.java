package com.lorsavia.server;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the sign-in and subscription service, which is not rebuilt here: its rules over
 * in-memory state. Alone: java stubs/server/com/lorsavia/server/SubscriptionServer.java [port]
 */
public class SubscriptionServer implements HttpHandler {

    // Starting data: the catalogue (id, short title, single-issue-only) and subscriber 1.
    private static final String[][] DOCUMENTS = {
            {"1", "Budgeting Basics", "false"}, {"2", "Retirement Planning", "false"}, {"3", "Tax Guide 2026", "true"}};
    private static final String SUBSCRIBER = "reader@example.com";
    private static final int DEVICE_LIMIT = 2;
    private static final String OK = "{\"status\":\"success\",\"message\":\"\"";

    private final Map<String, String> subscriberIds = new HashMap<String, String>(); // by e-mail
    private final Map<String, Set<String>> devices = new HashMap<String, Set<String>>(); // by subscriber id
    private final Map<String, Set<String>> owned = new HashMap<String, Set<String>>(); // skus by account
    private final int port;

    private SubscriptionServer(int port) {
        this.port = port;
        subscriberIds.put(SUBSCRIBER, "1");
        owned.computeIfAbsent("1", key -> new HashSet<String>()).add("subscription");
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
    }

    /** Serves on localhost at the port; a no-op when the port is served already. */
    public static void start(int port) throws IOException {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            server.createContext("/", new SubscriptionServer(port));
            server.start();
        } catch (BindException servedAlready) {
        }
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] nameValue = (pair + "=").split("=");
            params.put(nameValue[0], URLDecoder.decode(nameValue.length > 1 ? nameValue[1] : "", StandardCharsets.UTF_8));
        }
        String path = exchange.getRequestURI().getPath();
        String subscriberId = params.get("subscriberId");
        String account = subscriberId != null ? subscriberId : params.get("device");
        String body = path.equals("/login") ? login(params.get("email"), params.get("type"), params.get("device"))
                : path.equals("/authenticate") ? (subscriberIds.containsValue(subscriberId) ? OK + "}" : null)
                : path.equals("/subscriber") ? collection(account, params.get("receipt") != null ? params.get("sku") : null)
                : path.equals("/products") ? products() : null;
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(body == null ? 403 : 200, body == null ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String login(String email, String type, String device) {
        String id = subscriberIds.get(email);
        if (id == null && "createAccount".equals(type)) {
            id = String.valueOf(subscriberIds.size() + 1);
            subscriberIds.put(email, id);
        }
        if (id == null) {
            return "{\"status\":\"failure\",\"message\":\"subscriberNotFound\",\"existingSubscriber\":false}";
        }
        Set<String> used = devices.computeIfAbsent(id, key -> new HashSet<String>());
        if (!used.contains(device) && used.size() >= DEVICE_LIMIT) {
            return "{\"status\":\"failure\",\"message\":\"deviceLimitReached\",\"existingSubscriber\":true}";
        }
        used.add(device);
        return OK + ",\"subscriberId\":\"" + id + "\",\"existingSubscriber\":true}";
    }

    /** The collection as the account sees it, after recording the purchased sku, if any. */
    private String collection(String account, String purchasedSku) {
        Set<String> skus = owned.computeIfAbsent(account, key -> new HashSet<String>());
        if (purchasedSku != null) {
            skus.add(purchasedSku);
        }
        String documents = "";
        for (String[] doc : DOCUMENTS) {
            boolean access = skus.contains("issue_" + doc[0]) || (doc[2].equals("false") && skus.contains("subscription"));
            documents += (documents.isEmpty() ? "" : ",") + "{\"documentId\":" + doc[0] + ",\"shortTitle\":\""
                    + doc[1] + "\",\"singleIssueOnly\":" + doc[2] + ",\"access\":" + access + "}";
        }
        return OK + ",\"contactUs\":\"mailto:help@example.com\",\"manageAccountUrl\":\"http://localhost:" + port
                + "/account\",\"inAppSubscription\":true,\"inAppSingleIssue\":true,\"documents\":[" + documents + "]}";
    }

    private String products() {
        String data = "";
        for (String[] doc : DOCUMENTS) {
            data += (data.isEmpty() ? "" : ",") + "\"" + doc[0] + "\":{"
                    + (doc[2].equals("false") ? "\"subscription\":\"subscription\"," : "")
                    + "\"single_issue\":\"issue_" + doc[0] + "\"}";
        }
        return OK + ",\"androidNonce\":\"" + UUID.randomUUID() + "\",\"documentData\":{" + data + "}}";
    }
}
