/*
 * A plain stand-in for the company platform server, not the real server. It answers the app's
 * HTTPS calls on this machine from a JSON data file: sign-in with tokens and a second factor,
 * GET routes, POSTs and uploads (logged and answered ok) and file downloads.
 *
 * Run: java stubs/PlatformStub.java [dataFile] [logFile]   (as root, it listens on 127.0.0.1:443)
 * Defaults: stubs/data.json and target/stub/requests.log. The app's JVM points its host names
 * here with -Djdk.net.hosts.file=stubs/hosts and trusts target/stub/truststore.jks.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class PlatformStub {
    private static final Path DIR = Path.of("target", "stub");
    private static final String PASSWORD = "changeit";
    private static final SecureRandom RANDOM = new SecureRandom();
    /** Issued tokens and pending second-factor challenges; both live only in memory. */
    private static final Map<String, Grant> TOKENS = new ConcurrentHashMap<>();
    private static final Map<String, Grant> CHALLENGES = new ConcurrentHashMap<>();
    private static HttpsServer server;
    private static volatile Path dataFile;
    private static volatile Path logFile;

    private record Grant(String company, String email, boolean refresh, String pair) { }

    private PlatformStub() { }

    public static void main(String[] args) throws Exception {
        start(Path.of(args.length > 0 ? args[0] : "stubs/data.json"),
                Path.of(args.length > 1 ? args[1] : "target/stub/requests.log"));
        System.out.println("Platform stand-in on https://127.0.0.1:443, data " + dataFile + ", log " + logFile);
    }

    /**
     * Starts the server once per JVM; a later call while it runs only switches the files and signs
     * everyone out. A start after stop() keeps the sign-ins, as a server back from an outage would.
     */
    public static synchronized void start(Path data, Path log) throws Exception {
        dataFile = data;
        logFile = log;
        Files.createDirectories(log.toAbsolutePath().getParent());
        if (server != null) {
            TOKENS.clear();
            CHALLENGES.clear();
            return;
        }
        HttpsServer created = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
        created.setHttpsConfigurator(new HttpsConfigurator(tls()));
        created.createContext("/", PlatformStub::handle);
        created.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "platform-stub");
            thread.setDaemon(true);
            return thread;
        }));
        created.start();
        server = created;
    }

    /** Takes the server off the network, as an outage would. */
    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    /** The request log so far, one JSON object a line; a line still being written is left out. */
    public static String log() throws IOException {
        byte[] log = Files.exists(logFile) ? Files.readAllBytes(logFile) : new byte[0];
        int end = log.length;
        while (end > 0 && log[end - 1] != '\n') end--;
        return new String(log, 0, end, StandardCharsets.UTF_8);
    }

    /** Lets every access token lapse, as time would; refresh tokens stay valid. */
    public static void expireAccess() {
        TOKENS.values().removeIf(grant -> !grant.refresh());
    }

    // ---- TLS: key and trust store are made with the JDK's keytool on first start ----

    private static SSLContext tls() throws Exception {
        Path key = DIR.resolve("stub.jks"), trust = DIR.resolve("truststore.jks"), cert = DIR.resolve("stub.crt");
        Files.createDirectories(DIR);
        if (!Files.exists(key)) {
            Files.deleteIfExists(trust);
            StringBuilder san = new StringBuilder("SAN=ip:127.0.0.1");
            for (String line : Files.readAllLines(Path.of("stubs", "hosts"))) {
                String[] words = line.trim().split("\\s+");
                if (line.trim().startsWith("#")) continue;
                for (int i = 1; i < words.length; i++) san.append(",dns:").append(words[i]);
            }
            keytool("-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=api.example", "-ext", san.toString(), "-keystore", key.toString(),
                    "-storetype", "JKS", "-storepass", PASSWORD, "-keypass", PASSWORD);
        }
        if (!Files.exists(trust)) {
            keytool("-exportcert", "-rfc", "-alias", "stub", "-keystore", key.toString(), "-storepass", PASSWORD,
                    "-file", cert.toString());
            keytool("-importcert", "-noprompt", "-alias", "stub", "-file", cert.toString(),
                    "-keystore", trust.toString(), "-storetype", "JKS", "-storepass", PASSWORD);
        }
        KeyStore store = KeyStore.getInstance("JKS");
        try (InputStream input = Files.newInputStream(key)) {
            store.load(input, PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(Path.of(System.getProperty("java.home"), "bin", "keytool").toString());
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) throw new IOException("keytool failed: " + output);
    }

    // ---- Requests ----

    @SuppressWarnings("unchecked")
    private static void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            Map<String, Object> data = (Map<String, Object>) new Json(Files.readString(dataFile)).value();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String method = exchange.getRequestMethod();
            String route = query.remove("r");
            String company = query.getOrDefault("company", "");
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("method", method);
            entry.put("host", String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", ""));
            entry.put("route", route != null ? route : exchange.getRequestURI().getPath());
            entry.put("query", new LinkedHashMap<>(query));
            Map<String, Object> body = body(exchange, entry);
            if (route == null) {
                log(entry);
                Map<String, Object> file = map(map(data.get("files")).get(exchange.getRequestURI().getPath()));
                if (file.isEmpty()) send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                else sendFile(exchange, file);
                return;
            }
            if (route.equals("auth/login") || route.equals("auth/mfa/complete") || route.equals("auth/refresh")) {
                log(entry);
                auth(exchange, route, body, data);
                return;
            }
            Grant grant = bearer(exchange, company);
            Map<String, Object> account = grant == null ? null : account(data, grant.company(), grant.email());
            if (account != null) entry.put("account", account.get("email"));
            log(entry);
            if (account == null) {
                error(exchange, 401, "AUTH_EXPIRED", "Sitzung abgelaufen.");
            } else if (route.equals("auth/logout")) {
                TOKENS.remove(bearerToken(exchange));
                TOKENS.remove(grant.pair());
                ok(exchange, new LinkedHashMap<>());
            } else if (method.equals("GET")) {
                String keyed = route + keyQuery(query);
                Map<String, Object> files = map(data.get("files"));
                Object file = files.containsKey(keyed) ? files.get(keyed) : files.get(route);
                if (file != null) {
                    sendFile(exchange, map(file));
                    return;
                }
                Map<String, Object> own = map(account.get("data")), routes = map(data.get("routes"));
                Object answer = own.containsKey(keyed) ? own.get(keyed) : routes.containsKey(keyed) ? routes.get(keyed)
                        : own.containsKey(route) ? own.get(route) : routes.get(route);
                answer(exchange, answer);
            } else {
                answer(exchange, fill(map(data.get("posts")).get(route), body, account));
            }
        } catch (Exception failure) {
            failure.printStackTrace();
            error(exchange, 500, "STUB_ERROR", String.valueOf(failure.getMessage()));
        }
    }

    private static void auth(HttpExchange exchange, String route, Map<String, Object> body, Map<String, Object> data)
            throws IOException {
        String company = text(body.get("company_code"));
        if (route.equals("auth/login")) {
            Map<String, Object> account = account(data, company, text(body.get("email")));
            if (account == null || !text(account.get("password")).equals(text(body.get("password")))) {
                error(exchange, 401, "INVALID_CREDENTIALS", "Firmencode, E-Mail oder Passwort ist falsch.");
            } else if (!text(account.get("totp")).isEmpty()) {
                String challenge = token();
                CHALLENGES.put(challenge, new Grant(text(account.get("company")), text(account.get("email")), false, ""));
                Map<String, Object> answer = new LinkedHashMap<>();
                answer.put("mfa_required", true);
                answer.put("mfa_challenge", challenge);
                ok(exchange, answer);
            } else {
                ok(exchange, issue(account));
            }
        } else if (route.equals("auth/mfa/complete")) {
            String challenge = text(body.get("mfa_challenge"));
            Grant pending = CHALLENGES.get(challenge);
            Map<String, Object> account = pending == null || !pending.company().equalsIgnoreCase(company) ? null
                    : account(data, pending.company(), pending.email());
            if (account == null || !text(account.get("totp")).equals(text(body.get("totp_code")))) {
                error(exchange, 401, "MFA_INVALID", "Der Bestätigungscode ist ungültig oder abgelaufen.");
            } else {
                CHALLENGES.remove(challenge);
                ok(exchange, issue(account));
            }
        } else {
            String refresh = text(body.get("refresh_token"));
            Grant grant = TOKENS.get(refresh);
            Map<String, Object> account = grant == null || !grant.refresh() || !grant.company().equalsIgnoreCase(company)
                    ? null : account(data, grant.company(), grant.email());
            if (account == null) {
                error(exchange, 401, "AUTH_EXPIRED", "Sitzung abgelaufen.");
            } else {
                TOKENS.remove(refresh);
                TOKENS.remove(grant.pair());
                ok(exchange, issue(account));
            }
        }
    }

    private static Map<String, Object> issue(Map<String, Object> account) {
        String access = token(), refresh = token();
        String company = text(account.get("company")), email = text(account.get("email"));
        TOKENS.put(access, new Grant(company, email, false, refresh));
        TOKENS.put(refresh, new Grant(company, email, true, access));
        OffsetDateTime now = OffsetDateTime.now().truncatedTo(ChronoUnit.SECONDS);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("access_token", access);
        answer.put("refresh_token", refresh);
        answer.put("access_expires_at", now.plusHours(1).toString());
        answer.put("refresh_expires_at", now.plusDays(30).toString());
        answer.put("user", map(account.get("user")));
        return answer;
    }

    private static Map<String, Object> account(Map<String, Object> data, String company, String email) {
        for (Object item : (List<?>) data.getOrDefault("accounts", List.of())) {
            Map<String, Object> account = map(item);
            if (text(account.get("company")).equalsIgnoreCase(company) && !email.isEmpty()
                    && text(account.get("email")).equalsIgnoreCase(email)) return account;
        }
        return null;
    }

    private static String bearerToken(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") ? header.substring(7).trim() : "";
    }

    /** The access grant behind the bearer token, if it belongs to the company the URL names. */
    private static Grant bearer(HttpExchange exchange, String company) {
        Grant grant = TOKENS.get(bearerToken(exchange));
        return grant != null && !grant.refresh() && grant.company().equalsIgnoreCase(company) ? grant : null;
    }

    /** Reads a JSON or multipart body and records it in the log entry. */
    private static Map<String, Object> body(HttpExchange exchange, Map<String, Object> entry) throws IOException {
        byte[] raw = exchange.getRequestBody().readAllBytes();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Map<String, Object> fields = new LinkedHashMap<>();
        if (type.startsWith("multipart/form-data")) {
            List<Object> files = new ArrayList<>();
            String text = new String(raw, StandardCharsets.ISO_8859_1);
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
            for (String part : text.split(Pattern.quote(boundary))) {
                int split = part.indexOf("\r\n\r\n");
                if (split < 0) continue;
                String head = part.substring(0, split), content = part.substring(split + 4);
                if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
                String name = attribute(head, "name"), fileName = attribute(head, "filename");
                if (fileName == null) {
                    fields.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                    continue;
                }
                Matcher partType = Pattern.compile("(?i)Content-Type:\\s*(\\S+)").matcher(head);
                Map<String, Object> file = new LinkedHashMap<>();
                file.put("part", name);
                file.put("name", fileName);
                file.put("type", partType.find() ? partType.group(1) : "");
                file.put("size", (long) content.length());
                files.add(file);
            }
            entry.put("fields", fields);
            entry.put("files", files);
            return fields;
        }
        if (raw.length == 0 && exchange.getRequestMethod().equals("GET")) return fields;
        Object parsed = raw.length == 0 ? fields : new Json(new String(raw, StandardCharsets.UTF_8)).value();
        entry.put("body", parsed);
        return map(parsed);
    }

    private static String attribute(String head, String name) {
        Matcher matcher = Pattern.compile("[;\\s]" + name + "=\"([^\"]*)\"").matcher(head);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new LinkedHashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int equals = pair.indexOf('=');
            query.put(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8),
                    equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    /** "?k=v&k2=v2" of the parameters other than r and company, sorted by name; "" without any. */
    private static String keyQuery(Map<String, String> query) {
        StringBuilder key = new StringBuilder();
        for (Map.Entry<String, String> parameter : new TreeMap<>(query).entrySet()) {
            if (parameter.getKey().equals("company")) continue;
            key.append(key.length() == 0 ? '?' : '&').append(parameter.getKey()).append('=').append(parameter.getValue());
        }
        return key.toString();
    }

    private static synchronized void log(Map<String, Object> entry) throws IOException {
        Files.writeString(logFile, Json.write(entry) + "\n", StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    // ---- Answers ----

    /** In a POST answer "${body}" stands for the JSON body sent and "${user.id}" for the signed-in user's id. */
    private static Object fill(Object value, Map<String, Object> body, Map<String, Object> account) {
        if ("${body}".equals(value)) return body;
        if ("${user.id}".equals(value)) return map(account.get("user")).get("id");
        if (!(value instanceof Map)) return value;
        Map<String, Object> filled = new LinkedHashMap<>();
        map(value).forEach((key, item) -> filled.put(key, fill(item, body, account)));
        return filled;
    }

    /** A data entry answers ok, unless it is {"__error": {status, code, message}}. */
    private static void answer(HttpExchange exchange, Object data) throws IOException {
        Map<String, Object> failure = data instanceof Map ? map(map(data).get("__error")) : Map.of();
        if (failure.isEmpty()) {
            ok(exchange, data == null ? new LinkedHashMap<>() : data);
        } else {
            Object status = failure.getOrDefault("status", 422L);
            error(exchange, ((Number) status).intValue(), text(failure.get("code")), text(failure.get("message")));
        }
    }

    private static void ok(HttpExchange exchange, Object data) throws IOException {
        Map<String, Object> envelope = new LinkedHashMap<>();
        envelope.put("ok", true);
        envelope.put("data", data);
        sendJson(exchange, 200, envelope);
    }

    private static void error(HttpExchange exchange, int status, String code, String message) throws IOException {
        Map<String, Object> error = new LinkedHashMap<>(), envelope = new LinkedHashMap<>();
        error.put("code", code);
        error.put("message", message);
        envelope.put("ok", false);
        envelope.put("error", error);
        sendJson(exchange, status, envelope);
    }

    /** "${today}" in the data file stands for today's date, so a shift can lie on the day of the run. */
    private static void sendJson(HttpExchange exchange, int status, Object value) throws IOException {
        String text = Json.write(value).replace("${today}", LocalDate.now().toString());
        send(exchange, status, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void sendFile(HttpExchange exchange, Map<String, Object> file) throws IOException {
        Path path = dataFile.toAbsolutePath().getParent().resolve(text(file.get("path")));
        send(exchange, 200, text(file.getOrDefault("type", "application/octet-stream")), Files.readAllBytes(path));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) exchange.getResponseBody().write(bytes);
    }

    private static String token() {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte value : bytes) hex.append(String.format("%02x", value));
        return hex.toString();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : new LinkedHashMap<>();
    }

    private static String text(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    /** A small JSON reader (objects become LinkedHashMap, arrays ArrayList, numbers Long or Double) and writer. */
    private static final class Json {
        private final String text;
        private int at;

        Json(String text) {
            this.text = text;
        }

        Object value() {
            Object value = read();
            skip();
            if (at < text.length()) throw fail();
            return value;
        }

        private Object read() {
            skip();
            if (at >= text.length()) throw fail();
            char c = text.charAt(at);
            if (c == '{') {
                Map<String, Object> object = new LinkedHashMap<>();
                at++;
                skip();
                if (text.charAt(at) == '}') { at++; return object; }
                do {
                    skip();
                    String key = string();
                    skip();
                    expect(':');
                    object.put(key, read());
                    skip();
                } while (text.charAt(at++) == ',');
                if (text.charAt(at - 1) != '}') throw fail();
                return object;
            }
            if (c == '[') {
                List<Object> array = new ArrayList<>();
                at++;
                skip();
                if (text.charAt(at) == ']') { at++; return array; }
                do {
                    array.add(read());
                    skip();
                } while (text.charAt(at++) == ',');
                if (text.charAt(at - 1) != ']') throw fail();
                return array;
            }
            if (c == '"') return string();
            for (String word : new String[] {"true", "false", "null"}) {
                if (text.startsWith(word, at)) {
                    at += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = at;
            while (at < text.length() && "+-0123456789.eE".indexOf(text.charAt(at)) >= 0) at++;
            String number = text.substring(start, at);
            if (number.isEmpty()) throw fail();
            // Numbers are read more loosely than JSON allows. "+1" fails the integer pattern and
            // becomes the Double 1.0, and "01" becomes the Long 1, where JSON permits neither a
            // leading plus nor a leading zero.
            return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
        }

        private String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            while (text.charAt(at) != '"') {
                char c = text.charAt(at++);
                if (c != '\\') { out.append(c); continue; }
                char escaped = text.charAt(at++);
                switch (escaped) {
                    case 'n' -> out.append('\n');
                    case 't' -> out.append('\t');
                    case 'r' -> out.append('\r');
                    case 'b' -> out.append('\b');
                    case 'f' -> out.append('\f');
                    case 'u' -> { out.append((char) Integer.parseInt(text.substring(at, at + 4), 16)); at += 4; }
                    // Besides the escapes JSON defines, any other escaped character, such as \q,
                    // is taken as itself instead of being refused.
                    default -> out.append(escaped);
                }
            }
            at++;
            return out.toString();
        }

        private void expect(char c) {
            if (at >= text.length() || text.charAt(at) != c) throw fail();
            at++;
        }

        private void skip() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++;
        }

        private IllegalArgumentException fail() {
            return new IllegalArgumentException("Invalid JSON at " + at);
        }

        static String write(Object value) {
            StringBuilder out = new StringBuilder();
            write(value, out);
            return out.toString();
        }

        private static void write(Object value, StringBuilder out) {
            if (value instanceof Map<?, ?> object) {
                out.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> entry : object.entrySet()) {
                    if (!first) out.append(',');
                    first = false;
                    write(String.valueOf(entry.getKey()), out);
                    out.append(':');
                    write(entry.getValue(), out);
                }
                out.append('}');
            } else if (value instanceof List<?> array) {
                out.append('[');
                for (int i = 0; i < array.size(); i++) {
                    if (i > 0) out.append(',');
                    write(array.get(i), out);
                }
                out.append(']');
            } else if (value instanceof String string) {
                out.append('"');
                for (char c : string.toCharArray()) {
                    if (c == '"' || c == '\\') out.append('\\').append(c);
                    else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                    else out.append(c);
                }
                out.append('"');
            } else {
                out.append(value);
            }
        }
    }
}
