// Stand-in for the UPS network card's own Wi-Fi access point (a device): the four plain-HTTP calls
// ApiClient makes to it (codes 13-16: /about, /get-wifi, /ap-info, /config-result), reached through
// the setting "pppe.device.url" on 127.0.0.1. The card joins a network the test gave it when the
// app sends that network's SSID and password; then it reaches the cloud stand-in, if one is given.
package com.selletra.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class DeviceApServer {

    public String sn, model, firmware = "1.0", mac;
    /** The config the app last sent to /ap-info, or null. */
    public JSONObject lastConfig;
    /** What /config-result answers: 0 pending (nothing sent yet), 1 connected, 2 failed. */
    public int result;
    private final CloudServer cloud;
    private final Map<String, String> networks = new LinkedHashMap<>();
    private final Map<String, Boolean> listed = new LinkedHashMap<>();
    private HttpServer server;

    /** A card with this MAC in a UPS with this serial and model; cloud may be null. */
    public DeviceApServer(CloudServer cloud, String sn, String model, String mac) {
        this.cloud = cloud;
        this.sn = sn;
        this.model = model;
        this.mac = mac;
    }

    /** A network the card can join: password null for an open one; unlisted ones are hidden from the scan. */
    public synchronized void addNetwork(String ssid, String password, boolean visible) {
        networks.put(ssid, password);
        listed.put(ssid, visible);
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::exchange);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void exchange(HttpExchange ex) throws IOException {
        String raw = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String out;
        int status = 200;
        try {
            out = answer(ex.getRequestURI().getPath(), raw).toString();
        } catch (Exception e) {
            status = 400;
            out = "{\"result\":false}";
        }
        byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private synchronized JSONObject answer(String path, String raw) throws Exception {
        switch (path) {
            case "/about":
                return new JSONObject().put("sn", sn).put("model", model).put("firmware_version", firmware).put("mac", mac);
            case "/get-wifi": {
                JSONArray list = new JSONArray();
                for (Map.Entry<String, String> n : networks.entrySet()) {
                    if (listed.get(n.getKey())) {
                        list.put(new JSONObject().put("ssid", n.getKey()).put("password", n.getValue() == null ? 0 : 1));
                    }
                }
                return new JSONObject().put("list", list);
            }
            case "/ap-info": {
                JSONObject config = new JSONObject(raw);
                String ssid = config.getString("ssid");
                lastConfig = config;
                boolean joins = networks.containsKey(ssid) && (networks.get(ssid) == null || networks.get(ssid).equals(config.optString("password", null)));
                result = joins ? 1 : 2;
                if (joins && cloud != null) {
                    cloud.deviceOnline(sn, model, firmware, mac);
                }
                return new JSONObject().put("result", true);
            }
            case "/config-result":
                return new JSONObject().put("result", result);
            default:
                throw new IllegalArgumentException(path);
        }
    }
}
