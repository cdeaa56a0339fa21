// Stand-in for the CMP's server (its vendor list and user-preferences API), which can't be had
// here: a small working server on 127.0.0.1, over the JDK's com.sun.net.httpserver. Point the SDK
// at it with the system property gartetro.cmp.url (GartetroApiClient.URL_PROPERTY).
package io.galderix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class CmpStubServer {

    private final HttpServer server;
    private final JSONObject vendorList;
    private final List<JSONObject> userPreferences = new CopyOnWriteArrayList<>();

    /**
     * Starts the server on 127.0.0.1 at the port, or at a free one for 0.
     */
    public CmpStubServer(int port) throws IOException {
        try (InputStream in = CmpStubServer.class.getResourceAsStream("vendor-list.json")) {
            vendorList = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/vendor-list", exchange -> answer(exchange, "GET", this::vendorList));
        server.createContext("/api/user-preferences", exchange -> answer(exchange, "POST", this::userPreferences));
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The user preferences posted so far, as kept. */
    public List<JSONObject> getUserPreferences() {
        return userPreferences;
    }

    public void stop() {
        server.stop(0);
    }

    /** The vendors with the ids of the query's "ids" (comma-separated) that the list holds. */
    private JSONObject vendorList(HttpExchange exchange) throws JSONException {
        String query = exchange.getRequestURI().getQuery();
        if (query == null || !query.startsWith("ids=")) throw new IllegalArgumentException("ids required");
        JSONObject all = vendorList.getJSONObject("vendors");
        JSONObject vendors = new JSONObject();
        for (String id : query.substring(4).split(",")) {
            Integer.parseInt(id); // an id that is no number is a bad request
            if (all.has(id)) vendors.put(id, all.get(id));
        }
        return new JSONObject().put("vendorListVersion", vendorList.getInt("vendorListVersion")).put("vendors", vendors);
    }

    /** Keeps a request that carries every field the SDK sends, and answers it. */
    private JSONObject userPreferences(HttpExchange exchange) throws IOException, JSONException {
        JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        request.getString("timestamp");
        request.getBoolean("gdprApplies");
        request.getJSONObject("purposes");
        JSONObject tcfv2Data = request.getJSONObject("tcfv2Data");
        tcfv2Data.getJSONObject("purpose").getJSONObject("consents");
        tcfv2Data.getJSONObject("vendor").getJSONObject("consents");
        tcfv2Data.getJSONObject("publisher").getJSONObject("purposeRestrictions");
        tcfv2Data.getJSONObject("specialFeatureOptins");
        userPreferences.add(request);
        return request;
    }

    private interface Handler {
        JSONObject handle(HttpExchange exchange) throws IOException, JSONException;
    }

    private static void answer(HttpExchange exchange, String method, Handler handler) throws IOException {
        int status = 200;
        String body;
        try {
            if (!exchange.getRequestMethod().equals(method)) {
                status = 405;
                body = "{\"error\":\"method not allowed\"}";
            } else {
                body = handler.handle(exchange).toString();
            }
        } catch (JSONException | IllegalArgumentException e) {
            status = 400;
            body = "{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Runs the server on the port given (8080 by default) until the process ends. */
    public static void main(String[] args) throws IOException {
        CmpStubServer server = new CmpStubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("CMP stub server at " + server.getUrl());
    }
}
