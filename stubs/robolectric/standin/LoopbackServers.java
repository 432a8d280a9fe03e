// Stand-in for the servers the code names by host: the tester survey (www.survey-host.example, https only), the
// promo server (www.promo-server.example), the upload server (upload.example, http and https) and the SDK
// activation log (www.activation.example). One JDK HttpServer on 127.0.0.1:80 and one HttpsServer on
// 127.0.0.1:443 serve them; stubs/hosts (-Djdk.net.hosts.file) points the names at this machine.
// Data: survey.json (the survey served) and promo_codes.txt (code, days, device limit) beside this file.
// TLS: stubs/upload.example.p12, a self-signed certificate for upload.example and www.survey-host.example,
// PKCS12, password "standin"; the test JVM trusts it with -Djavax.net.ssl.trustStore=stubs/upload.example.p12
// -Djavax.net.ssl.trustStorePassword=standin.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class LoopbackServers implements HttpHandler {
    public static final String DATA_DIR = "stubs/robolectric/standin/";
    public static final String KEYSTORE = "stubs/upload.example.p12";
    public static final String KEYSTORE_PASSWORD = "standin";
    // Robolectric loads this class once per sandbox; the running servers' stop is kept JVM-wide so a
    // later sandbox can take the ports over.
    private static final String RUNNING_KEY = "standin.LoopbackServers.stop";

    private static LoopbackServers instance;

    /** One multipart upload as received. */
    public static class Upload {
        public String path;
        public Map<String, String> fields = new LinkedHashMap<String, String>();
        public String fileField;
        public String fileName;
        public String fileType;
        public byte[] file;
    }

    private final String surveyJson;
    private final String surveyTable;
    private final Map<String, int[]> promoCodes = new HashMap<String, int[]>(); // code -> {days, device limit}
    private final Map<String, Integer> promoActivations = new HashMap<String, Integer>();
    private final List<Map<String, String>> promoRequests = new ArrayList<Map<String, String>>();
    private final List<Map<String, String>> surveyResults = new ArrayList<Map<String, String>>();
    private final Set<String> surveyDevices = new HashSet<String>(); // table + "/" + device id
    private final List<Upload> uploads = new ArrayList<Upload>();
    private final List<Map<String, String>> activations = new ArrayList<Map<String, String>>();
    private HttpServer http;
    private HttpsServer https;

    private LoopbackServers() throws IOException {
        surveyJson = new String(Files.readAllBytes(new File(DATA_DIR + "survey.json").toPath()), StandardCharsets.UTF_8);
        surveyTable = JsonParser.parseString(surveyJson).getAsJsonObject().get("table").getAsString();
        for (String line : Files.readAllLines(new File(DATA_DIR + "promo_codes.txt").toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.trim().split("\\s+");
            if (f.length == 3 && !f[0].startsWith("#")) {
                promoCodes.put(f[0].toUpperCase(), new int[] { Integer.parseInt(f[1]), Integer.parseInt(f[2]) });
            }
        }
    }

    /** Starts both servers (once) and returns the stand-in. */
    public static synchronized LoopbackServers start() throws Exception {
        if (instance == null) {
            instance = new LoopbackServers();
        }
        if (instance.http == null) {
            Object other = System.getProperties().get(RUNNING_KEY);
            if (other instanceof Runnable) {
                ((Runnable) other).run();
            }
            instance.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            instance.http.createContext("/", instance);
            instance.http.start();
            instance.https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            instance.https.setHttpsConfigurator(new HttpsConfigurator(serverContext()));
            instance.https.createContext("/", instance);
            instance.https.start();
            System.getProperties().put(RUNNING_KEY, new Runnable() {
                public void run() {
                    stop();
                }
            });
        }
        return instance;
    }

    /** Stops both servers; what they received stays readable until reset(). */
    public static synchronized void stop() {
        if (instance != null && instance.http != null) {
            instance.http.stop(0);
            instance.https.stop(0);
            instance.http = null;
            instance.https = null;
            System.getProperties().remove(RUNNING_KEY);
        }
    }

    private static SSLContext serverContext() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(KEYSTORE);
        try {
            ks.load(in, KEYSTORE_PASSWORD.toCharArray());
        } finally {
            in.close();
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    /** Forgets every survey answer, promo activation, upload and activation received. */
    public synchronized void reset() {
        promoActivations.clear();
        promoRequests.clear();
        surveyResults.clear();
        surveyDevices.clear();
        uploads.clear();
        activations.clear();
    }

    public String surveyJson() { return surveyJson; }
    public String surveyTable() { return surveyTable; }
    public synchronized List<Map<String, String>> surveyResults() { return new ArrayList<Map<String, String>>(surveyResults); }
    public synchronized List<Map<String, String>> promoRequests() { return new ArrayList<Map<String, String>>(promoRequests); }
    public synchronized int promoActivations(String code) {
        Integer n = promoActivations.get(code.toUpperCase());
        return n == null ? 0 : n;
    }
    public synchronized List<Upload> uploads() { return new ArrayList<Upload>(uploads); }
    public synchronized List<Map<String, String>> activations() { return new ArrayList<Map<String, String>>(activations); }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase();
            String path = ex.getRequestURI().getPath();
            String route = host + path;
            boolean post = "POST".equals(ex.getRequestMethod());
            boolean tls = ex instanceof HttpsExchange;
            byte[] body = readAll(ex.getRequestBody());
            if (route.equals("www.survey-host.example/survey.json") && tls) {
                answer(ex, 200, "application/json", surveyJson);
            } else if (route.equals("www.survey-host.example/survey_results.php") && post && tls) {
                surveyResult(ex, body);
            } else if (route.equals("www.promo-server.example/group_promo.php") && post) {
                promo(ex, parseForm(new String(body, StandardCharsets.UTF_8)));
            } else if ((route.equals("upload.example/errors.php") || route.equals("upload.example/photomode_upload.php")) && post) {
                upload(ex, path, body);
            } else if (route.equals("www.activation.example/sdkActivation.php") && post) {
                activation(ex, parseForm(ex.getRequestURI().getRawQuery()));
            } else {
                answer(ex, 404, "text/plain", "Not Found");
            }
        } catch (RuntimeException e) {
            answer(ex, 400, "text/plain", "Bad Request: " + e.getMessage());
        }
    }

    private void surveyResult(HttpExchange ex, byte[] body) throws IOException {
        JsonObject o = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        Map<String, String> result = new LinkedHashMap<String, String>();
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            result.put(e.getKey(), e.getValue().isJsonNull() ? null : e.getValue().getAsString());
        }
        if (result.get("table") == null) {
            answer(ex, 400, "text/plain", "Missing table");
            return;
        }
        // the device id comes as "MAC"; a device without one is the device ""
        String device = result.get("MAC") == null ? "" : result.get("MAC");
        synchronized (this) {
            if (!surveyDevices.add(result.get("table") + "/" + device)) {
                answer(ex, 200, "text/html", "Duplicate Device");
                return;
            }
            surveyResults.add(result);
        }
        answer(ex, 200, "text/html", "Survey results recorded");
    }

    // The request carries no device id: the app never sends a code it has used before, so each
    // activation of a code counts as one more device.
    private void promo(HttpExchange ex, Map<String, String> form) throws IOException {
        String answer;
        synchronized (this) {
            promoRequests.add(form);
            String code = form.get("code_name") == null ? "" : form.get("code_name").toUpperCase();
            int[] entry = promoCodes.get(code);
            if (!"activate".equals(form.get("action"))) {
                answer = "Unknown Action";
            } else if (entry == null) {
                answer = "Invalid Promo Code";
            } else if (promoActivations(code) >= entry[1]) {
                answer = "Device Limit Reached";
            } else {
                promoActivations.put(code, promoActivations(code) + 1);
                answer = String.valueOf(entry[0]);
            }
        }
        answer(ex, 200, "text/plain", answer);
    }

    private void upload(HttpExchange ex, String path, byte[] body) throws IOException {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        String boundary = param(type, "boundary");
        if (!type.toLowerCase().startsWith("multipart/form-data") || boundary == null) {
            answer(ex, 400, "text/plain", "Expected multipart/form-data");
            return;
        }
        Upload upload = new Upload();
        upload.path = path;
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break; // closing delimiter
            }
            start = indexOf(body, "\r\n".getBytes(StandardCharsets.ISO_8859_1), start) + 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headersEnd);
            if (headersEnd < 0 || next < 0) {
                answer(ex, 400, "text/plain", "Malformed multipart body");
                return;
            }
            String disposition = null;
            String partType = null;
            for (String h : new String(body, start, headersEnd - start, StandardCharsets.UTF_8).split("\r\n")) {
                int colon = h.indexOf(':');
                if (colon < 0) continue;
                String name = h.substring(0, colon).trim();
                if (name.equalsIgnoreCase("Content-Disposition")) disposition = h.substring(colon + 1).trim();
                if (name.equalsIgnoreCase("Content-Type")) partType = h.substring(colon + 1).trim();
            }
            String name = param(disposition, "name");
            String fileName = param(disposition, "filename");
            byte[] content = new byte[next - headersEnd - 4];
            System.arraycopy(body, headersEnd + 4, content, 0, content.length);
            if (fileName != null) {
                upload.fileField = name;
                upload.fileName = fileName;
                upload.fileType = partType;
                upload.file = content;
            } else if (name != null) {
                upload.fields.put(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = next + 2;
        }
        if (upload.file == null || upload.file.length == 0) {
            answer(ex, 400, "text/plain", "No image");
            return;
        }
        synchronized (this) {
            uploads.add(upload);
        }
        answer(ex, 200, "text/plain", "OK");
    }

    private void activation(HttpExchange ex, Map<String, String> query) throws IOException {
        if (query.get("platform") == null || query.get("MAC") == null || query.get("company") == null) {
            answer(ex, 400, "text/plain", "Missing platform, MAC or company");
            return;
        }
        synchronized (this) {
            activations.add(query);
        }
        answer(ex, 200, "text/plain", "Activation logged");
    }

    private static Map<String, String> parseForm(String s) throws IOException {
        Map<String, String> form = new LinkedHashMap<String, String>();
        if (s == null || s.isEmpty()) return form;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return form;
    }

    // value of a ;-separated header parameter such as boundary=... or name="..."
    private static String param(String header, String name) {
        if (header == null) return null;
        for (String p : header.split(";")) {
            int eq = p.indexOf('=');
            if (eq > 0 && p.substring(0, eq).trim().equalsIgnoreCase(name)) {
                String v = p.substring(eq + 1).trim();
                return v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"") ? v.substring(1, v.length() - 1) : v;
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void answer(HttpExchange ex, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        ex.sendResponseHeaders(code, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
