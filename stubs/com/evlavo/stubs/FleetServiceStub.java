package com.evlavo.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * STAND-IN for the fleet web service and the update file, which can't be had here. It answers
 * from its data file (stubs/fleet-data.properties) and the request alone:
 * <ul>
 * <li>POST .../CheckNetivimSupportNew (Password=..&amp;Plate=..): the device's MAC and serial for a
 * registered plate, Result "error code= 222" for a pending one, another Result otherwise;</li>
 * <li>POST .../SendNetivimMessage (Password=..&amp;Plate=..&amp;...): keeps the message with all its fields and answers "OK" for
 * a plate with units, the no-plate or no-permission text otherwise; a wrong password gets 403;</li>
 * <li>GET /netevim.txt: "Netevim|version|Netevim", also as an HTTP proxy for the app's update URL.</li>
 * </ul>
 * The web service is HTTPS on stub.https.port with the keystore stub.keystore (made by keytool at
 * build time); the update file is plain HTTP on stub.http.port. main() runs it until stopped.
 */
public class FleetServiceStub {

    public final Properties data = new Properties();
    /** Every message that SendNetivimMessage took, its fields by name. */
    public final List<Map<String, String>> messages = new CopyOnWriteArrayList<>();
    private HttpsServer https;
    private HttpServer http;

    public FleetServiceStub(String dataFile) throws IOException {
        try (InputStream in = new FileInputStream(dataFile)) {
            data.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
        }
    }

    /** The base URL that Global.g_BASE_URL takes to reach this stand-in. */
    public static String baseUrl() {
        return "https://localhost:" + Integer.getInteger("stub.https.port") + "/mobileservice/mobileservice.asmx/";
    }

    public void start() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        char[] pass = System.getProperty("stub.keystore.password").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress("localhost", Integer.getInteger("stub.https.port")), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", this::handle);
        https.start();
        http = HttpServer.create(new InetSocketAddress("localhost", Integer.getInteger("stub.http.port")), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public void stop() {
        if (https != null) https.stop(0);
        if (http != null) http.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.endsWith("/CheckNetivimSupportNew") && ex.getRequestMethod().equals("POST")) {
            Map<String, String> form = parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            reply(ex, 200, checkSupport(form.get("Password"), form.get("Plate")));
        } else if (path.endsWith("/SendNetivimMessage")) {
            Map<String, String> q = parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (!data.getProperty("message.password").equals(q.get("Password"))) {
                reply(ex, 403, "wrong password");
                return;
            }
            messages.add(q);
            reply(ex, 200, "<?xml version=\"1.0\" encoding=\"utf-8\"?><string>" + sendResult(q.get("Plate")) + "</string>");
        } else if (path.endsWith("/netevim.txt")) {
            reply(ex, 200, "Netevim|" + data.getProperty("version") + "|Netevim\n");
        } else {
            reply(ex, 404, "not found");
        }
    }

    private String[] plate(String plate) {
        String row = plate == null ? null : data.getProperty("plate." + plate);
        return row == null ? null : row.split(",", -1);
    }

    private String checkSupport(String password, String plateNo) {
        String[] plate = plate(plateNo);
        String result, device = "";
        if (!data.getProperty("support.password").equals(password)) {
            result = "error code= 101";
        } else if (plate == null) {
            result = "error code= 404";
        } else if (plate[0].equals("PENDING")) {
            result = "error code= 222";
        } else {
            result = "OK";
            device = "\n\t\t\t<Telephone></Telephone>\n\t\t\t<MacAddress>" + plate[1] + "</MacAddress>\n\t\t\t<Serial>"
                    + plate[2] + "</Serial>\n\t\t\t<History>stub</History>";
        }
        // Laid out as the service answers: the app's parser reads the text between the tags.
        return "<PSLCarDeviceInfoNew request=\"1002\" software=\"01.00\">\n\t<TelephoneCarDevice>\n\t\t<Result>" + result
                + "</Result>" + device + "</TelephoneCarDevice>\n</PSLCarDeviceInfoNew>";
    }

    private String sendResult(String plateNo) {
        String[] plate = plate(plateNo);
        if (plate == null) return "Failed to find plate " + plateNo;
        if (Integer.parseInt(plate[3]) == 0) return "vehicle doesnt have units with netivim permission";
        return "OK";
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> map = new LinkedHashMap<>();
        if (query == null) return map;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception {
        FleetServiceStub stub = new FleetServiceStub(args.length > 0 ? args[0] : "stubs/fleet-data.properties");
        stub.start();
        System.out.println("Fleet web service stand-in at " + baseUrl() + ", update file at http://localhost:"
                + Integer.getInteger("stub.http.port") + "/netevim.txt");
        Thread.currentThread().join();
    }
}
