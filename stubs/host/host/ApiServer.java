/*
 * STAND-IN for the app's HTTPS API, which can't be had here: one small server on 127.0.0.1:443.
 * The code's host names reach it only through -Djdk.net.hosts.file=stubs/hosts, and its
 * certificate (target/server.p12, made by the build) is trusted through javax.net.ssl.trustStore.
 * Users come from stubs/users.tsv (e-mail, password, products); the content databases are built
 * from stubs/content. Every request is recorded in REQUESTS for the tests to read.
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ApiServer {

    public static final List<Map<String, String>> REQUESTS = new CopyOnWriteArrayList<>();
    private static final Map<String, String[]> USERS = new ConcurrentHashMap<>();
    private static final File WORK = new File(System.getProperty("user.dir"), "target/api");
    private static HttpsServer server;

    public static synchronized void start() throws Exception {
        if (server != null)
            return;
        for (String line : Files.readAllLines(new File(System.getProperty("user.dir"), "stubs/users.tsv").toPath())) {
            String[] f = line.split("\t");
            USERS.put(f[0], new String[]{f[1], f[2]});
        }
        WORK.mkdirs();
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", ApiServer::handle);
        server.start();
    }

    private static void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> form = parse(ex.getRequestURI().getRawQuery());
            form.putAll(parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            String xjson = ex.getRequestHeaders().getFirst("X-JSON");
            Map<String, String> record = new LinkedHashMap<>(form);
            record.put("path", path);
            if (xjson != null)
                record.put("X-JSON", xjson);
            REQUESTS.add(record);

            if (path.equals("/api/login") || path.equals("/api/register")) {
                String[] user = USERS.get(form.get("username"));
                if (path.equals("/api/register")) {
                    if (user != null) {
                        send(ex, 404, "application/json", new JSONObject().put("appErrorMessage", "Dieser Benutzername ist vergeben.").toString().getBytes(StandardCharsets.UTF_8));
                        return;
                    }
                    user = new String[]{form.get("password"), ""};
                    USERS.put(form.get("username"), user);
                }
                if (user == null || !user[0].equals(form.get("password"))) {
                    send(ex, 403, "application/json", new JSONObject().put("errorMessage", "Benutzername oder Passwort falsch.").toString().getBytes(StandardCharsets.UTF_8));
                    return;
                }
                ex.getResponseHeaders().set("X-JSON", session(form.get("username"), user[1]));
                send(ex, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/api/trackApp") || path.equals("/api/subscriptionApp")) {
                ex.getResponseHeaders().set("X-JSON", holdsSession(xjson) ? xjson : session(null, null));
                send(ex, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/api/feedback/")) {
                for (String field : new String[]{"name", "email", "message", "subject"})
                    if (form.get(field) == null || form.get(field).isEmpty()) {
                        send(ex, 400, "text/plain", ("missing " + field).getBytes(StandardCharsets.UTF_8));
                        return;
                    }
                if (holdsSession(xjson))
                    ex.getResponseHeaders().set("X-JSON", xjson);
                send(ex, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/pdf/export.php")) {
                String html = new String(Base64.getDecoder().decode(form.get("content")), StandardCharsets.UTF_8);
                send(ex, 200, "application/pdf", pdf(html.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim()));
            } else if (path.equals("/db/download/")) {
                send(ex, 200, "application/octet-stream", Files.readAllBytes(ContentDatabase.build(new File(WORK, "full.db"), null).toPath()));
            } else if (path.startsWith("/db/update/file/")) {
                String time = path.substring("/db/update/file/".length());
                send(ex, 200, "application/octet-stream", Files.readAllBytes(ContentDatabase.build(new File(WORK, time + ".db"), time).toPath()));
            } else if (path.equals("/db/update/")) {
                JSONArray list = new JSONArray();
                for (String time : ContentDatabase.updateTimes()) {
                    if (newer(time, form.get("since")) && newer(time, form.get("version"))) {
                        File file = ContentDatabase.build(new File(WORK, time + ".db"), time);
                        list.put(new JSONObject().put("url", "https://www.medlexicon.example/db/update/file/" + time)
                                .put("time", time).put("size", file.length()));
                    }
                }
                send(ex, 200, "application/json", list.toString().getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignored) {
            }
        }
    }

    // Base64 of {"TD-SESSION": "x.<URL-safe Base64 payload>.y"}; no user: an anonymous session
    public static String session(String email, String products) throws Exception {
        JSONObject payload = new JSONObject().put("authenticated", email == null ? "false" : "true");
        if (email != null)
            payload.put("email", email).put("pschy-products", new JSONArray(products.isEmpty() ? new String[0] : products.split(",")));
        String token = "x." + Base64.getUrlEncoder().withoutPadding().encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8)) + ".y";
        return Base64.getEncoder().encodeToString(new JSONObject().put("TD-SESSION", token).toString().getBytes(StandardCharsets.UTF_8));
    }

    private static boolean holdsSession(String xjson) {
        try {
            return new JSONObject(new String(Base64.getDecoder().decode(xjson), StandardCharsets.UTF_8)).has("TD-SESSION");
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean newer(String time, String than) {
        try {
            return new BigDecimal(time).compareTo(new BigDecimal(than)) > 0;
        } catch (Exception e) {
            return than == null || than.isEmpty();
        }
    }

    private static byte[] pdf(String text) throws Exception {
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage();
            doc.addPage(page);
            try (PDPageContentStream out = new PDPageContentStream(doc, page)) {
                out.beginText();
                out.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 11);
                out.newLineAtOffset(50, 740);
                out.setLeading(14);
                for (int i = 0; i < text.length() && i < 90 * 48; i += 90) {
                    out.showText(text.substring(i, Math.min(text.length(), i + 90)).replaceAll("[^\\x20-\\x7E\\u00A0-\\u00FF]", "?"));
                    out.newLine();
                }
                out.endText();
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            doc.save(bytes);
            return bytes.toByteArray();
        }
    }

    private static Map<String, String> parse(String query) throws Exception {
        Map<String, String> map = new LinkedHashMap<>();
        if (query == null || query.isEmpty())
            return map;
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return map;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws Exception {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
