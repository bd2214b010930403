/*
 * Stand-in for the app's remote JSON API, which can't be had. A small HTTP server (JDK
 * com.sun.net.httpserver + Gson) on 127.0.0.1 that answers {"Status","Message","Result"} as the
 * app reads it, computed from the request, the seed data in stubs/server/data and in-memory state.
 * It also answers the paths of the barcode and QR image services (CodeImages).
 * Run: java stub.ApiServer [port]; the app finds it through the system properties helix.host,
 * barcode.host and qr.host.
 */
package stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ApiServer {
    public static final Gson GSON = new GsonBuilder().serializeNulls().create();

    /** One endpoint: returns the Result of a Success answer, or throws Fail for an Error answer. */
    public interface Handler {
        Object handle(Req req) throws IOException;
    }

    /** An Error answer with its message. */
    public static class Fail extends RuntimeException {
        public Fail(String message) {
            super(message);
        }
    }

    /** A request's parameters, from the query string and a form body. */
    public static class Req {
        public final String method;
        public final Map<String, String> params = new HashMap<>();

        Req(String method) {
            this.method = method;
        }

        /** The value, or null when it is absent, empty or "null". */
        public String str(String name) {
            String v = params.get(name);
            return v == null || v.isEmpty() || v.equals("null") ? null : v;
        }

        public String need(String name) {
            String v = str(name);
            if (v == null) throw new Fail("Не задан параметр " + name);
            return v;
        }

        public int num(String name) {
            try {
                return Integer.parseInt(need(name));
            } catch (NumberFormatException e) {
                throw new Fail("Неверный параметр " + name);
            }
        }

        public double dbl(String name) {
            try {
                return Double.parseDouble(need(name));
            } catch (NumberFormatException e) {
                throw new Fail("Неверный параметр " + name);
            }
        }
    }

    public final Map<String, Handler> routes = new HashMap<>();
    /** Raw files served under /files/ (photos, result PDFs). */
    public final Map<String, byte[]> files = new HashMap<>();
    /** The accounts of accounts.json by webAccountId, with their live tokens. */
    public final Map<String, AuthApi.Account> accounts = new LinkedHashMap<>();
    public final File dir;
    private final HttpServer http;

    public ApiServer(int port) throws IOException {
        dir = new File(System.getProperty("stub.dir", "stubs/server"));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        AuthApi.register(this);
        RegionApi.register(this);
        CatalogApi.register(this);
        KbApi.register(this);
        ProfileApi.register(this);
        PreOrderApi.register(this);
        CardApi.register(this);
    }

    public static ApiServer start(int port) throws IOException {
        ApiServer server = new ApiServer(port);
        server.http.start();
        return server;
    }

    /** The account of webAccountId; a token, when sent, must be the one issued to it. */
    public AuthApi.Account account(Req req) {
        AuthApi.Account account = accounts.get(req.need("webAccountId"));
        if (account == null) throw new Fail("Пользователь не найден");
        String token = req.str("token");
        if (token != null && !token.equals(account.token)) throw new Fail("Сессия устарела, войдите снова");
        return account;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The base URL, for the app's helix.host, barcode.host and qr.host properties. */
    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
    }

    /** A seed file of stubs/server/data, parsed. */
    public JsonElement seed(String name) throws IOException {
        byte[] bytes = Files.readAllBytes(new File(dir, "data/" + name + ".json").toPath());
        return JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8));
    }

    public <T> T seed(String name, Class<T> cls) throws IOException {
        return GSON.fromJson(seed(name), cls);
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body;
        String type = "application/json; charset=utf-8";
        if (path.startsWith("/files/") && files.containsKey(path.substring(7))) {
            body = files.get(path.substring(7));
            type = path.endsWith(".pdf") ? "application/pdf" : "image/png";
        } else if (path.equals(CodeImages.BARCODE) || path.equals(CodeImages.QR)) {
            Map<String, String> query = new HashMap<>();
            parse(ex.getRequestURI().getRawQuery(), query);
            body = CodeImages.png(path, query);
            type = "image/png";
        } else {
            Req req = new Req(ex.getRequestMethod());
            parse(ex.getRequestURI().getRawQuery(), req.params);
            parse(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), req.params);
            JsonObject answer = new JsonObject();
            Handler handler = routes.get(path);
            try {
                if (handler == null) throw new Fail("Неизвестный метод " + path);
                Object result;
                synchronized (this) {
                    result = handler.handle(req);
                }
                answer.addProperty("Status", "Success");
                answer.add("Message", null);
                answer.add("Result", GSON.toJsonTree(result));
            } catch (Fail e) {
                answer.addProperty("Status", "Error");
                answer.addProperty("Message", e.getMessage());
                answer.add("Result", null);
            }
            body = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static void parse(String text, Map<String, String> into) throws IOException {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            into.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        ApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("API stand-in on " + server.url());
    }
}
