/*
 * Stand-in for the study's backend server, used by the tests and by the start command.
 *
 * It serves HTTPS on 127.0.0.1 with a self-signed PKCS12 keystore (alias "backend") and keeps
 * its state (tokens, logins, devices, uploads, logs) in files under the state folder it is given.
 * Participants come from stubs/backend/data/participants.csv and survey definitions from
 * stubs/backend/data/surveys/<commonIdentifier>.json (the data folder is resolved against the
 * working directory and can be overridden with -Dstub.data=<folder>).
 *
 * Run from the repository root:
 *   java stubs/backend/backend/Backend.java <port> <stateDir> [keystore] [storepass]
 * From tests: Backend b = Backend.start(0, dir); ... b.port() ...; b.stop();
 * The keystore comes from -Dstub.keystore / -Dstub.keystore.password (defaults:
 * target/stub-keystore.p12 / stubpass).
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Every request goes through handle, which calls one endpoint method per path. The endpoints keep
 * their state only in files under stateDir. Each read-modify-write of those files runs inside
 * synchronized (this), so requests to one instance do not interleave. Two instances sharing a
 * state folder are not coordinated.
 */
public class Backend {

    /** One row of participants.csv. An empty host means this server's own "localhost:port". */
    record Participant(String email, String password, String id, String name, String host) {}

    /** One part of a multipart/form-data body; filename is null for plain fields. */
    record Part(String name, String filename, byte[] data) {}

    /**
     * Source of the 16 random bytes behind each login token.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * A survey identifier must match this in full. That allows letters, digits, underscore and
     * hyphen only, so no slash or dot reaches the file name built from it.
     */
    private static final Pattern SURVEY_ID = Pattern.compile("[A-Za-z0-9_-]+");

    private final HttpsServer server;
    private final ExecutorService executor;
    private final Path stateDir;
    private final Path dataDir;
    private final Map<String, Participant> participants;

    private Backend(HttpsServer server, ExecutorService executor, Path stateDir, Path dataDir,
                    Map<String, Participant> participants) {
        this.server = server;
        this.executor = executor;
        this.stateDir = stateDir;
        this.dataDir = dataDir;
        this.participants = participants;
    }

    /**
     * Expects the port and the state folder, then an optional keystore path and password.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: java stubs/backend/backend/Backend.java <port> <stateDir> [keystore] [storepass]");
            System.exit(2);
        }
        // These become system properties before start runs, because start reads the keystore
        // settings only from there.
        if (args.length > 2) System.setProperty("stub.keystore", args[2]);
        if (args.length > 3) System.setProperty("stub.keystore.password", args[3]);
        // A port of 0 lets the system pick a free one. A non-numeric port throws
        // NumberFormatException before anything is bound.
        Backend backend = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Backend stand-in serving https://localhost:" + backend.port()
                + " (state in " + backend.stateDir().toAbsolutePath() + ")");
        for (Participant p : backend.participants.values()) {
            System.out.println("  log in as " + p.email() + " / " + p.password() + " (id " + p.id() + ", " + p.name() + ")");
        }
    }

    /**
     * Participants are read before the keystore or socket, so a missing or empty participants.csv
     * fails start without binding a port.
     */
    public static Backend start(int port, Path stateDir) throws Exception {
        Path dataDir = Paths.get(System.getProperty("stub.data", "stubs/backend/data"));
        Map<String, Participant> participants = readParticipants(dataDir.resolve("participants.csv"));
        Files.createDirectories(stateDir);

        // The same password opens the keystore and unlocks its key.
        char[] pass = System.getProperty("stub.keystore.password", "stubpass").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("stub.keystore", "target/stub-keystore.p12")))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Null trust managers and random source make the context use the platform defaults. No
        // client certificate is requested.
        ssl.init(kmf.getKeyManagers(), null, null);

        // Binds to loopback only. A backlog of 0 means the system default.
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // Handler threads are daemons, so they alone do not keep the JVM alive.
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        Backend backend = new Backend(server, executor, stateDir, dataDir, participants);
        // A single context at "/" sends every path to handle, which does its own routing.
        server.createContext("/", backend::handle);
        server.start();
        return backend;
    }

    /**
     * Reports the port actually bound, which is the one to use after start(0, ...).
     */
    public int port() {
        return server.getAddress().getPort();
    }

    /**
     * stop(0) does not wait for open exchanges. shutdownNow then interrupts any handler still
     * running.
     */
    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public Path stateDir() {
        return stateDir;
    }

    // ---- request dispatch ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            // Paths match exactly, and the method is checked only after the path is found. A wrong
            // method on a known path gives 405, and an unknown path gives 404.
            switch (path) {
                case "/api/checkAll" -> { if (expect(ex, method, "POST")) checkAll(ex); }
                case "/api/login" -> { if (expect(ex, method, "POST")) login(ex); }
                case "/api/v2/api/logout" -> { if (expect(ex, method, "DELETE")) logout(ex); }
                case "/api/user/devices" -> { if (expect(ex, method, "POST")) devices(ex); }
                case "/api/v2/api/upload" -> { if (expect(ex, method, "POST")) storeFile(ex, "uploads"); }
                case "/api/v2/api/logs" -> { if (expect(ex, method, "POST")) storeFile(ex, "logs"); }
                default -> {
                    // The survey identifier is the rest of the decoded path. An empty or nested
                    // identifier fails SURVEY_ID and becomes 404, but only once the token check
                    // has passed.
                    if (!path.startsWith("/api/surveys/")) send(ex, 404, "Not found");
                    else if (expect(ex, method, "GET")) survey(ex, path.substring("/api/surveys/".length()));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A response code of -1 means no headers were sent yet. Only then can a 500 still go
            // out, since sending headers twice would throw.
            if (ex.getResponseCode() == -1) send(ex, 500, "Server error: " + e);
        } finally {
            // Closing here ends the exchange on every path, including early returns and errors.
            ex.close();
        }
    }

    /**
     * On a mismatch this already sends 405, so the caller only has to skip its endpoint.
     */
    private boolean expect(HttpExchange ex, String method, String wanted) throws IOException {
        if (method.equals(wanted)) return true;
        send(ex, 405, "Method not allowed");
        return false;
    }

    // ---- endpoints ----

    private void checkAll(HttpExchange ex) throws IOException {
        // A missing email field looks up "", which finds no participant unless the CSV has an
        // empty email.
        Participant p = participants.get(form(ex).getOrDefault("email", ""));
        if (p == null) { send(ex, 403, "Unknown participant"); return; }
        // A participant without a host is pointed back at this server, for example
        // "localhost:8443".
        String host = p.host().isEmpty() ? "localhost:" + port() : p.host();
        // Backslashes are escaped before quotes. In the other order, the backslash added for a
        // quote would be doubled again; with this order, a"b becomes a\"b.
        send(ex, 200, "application/json", "{\"host\": \"" + host.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}");
    }

    private void login(HttpExchange ex) throws IOException {
        Map<String, String> f = form(ex);
        Participant p = participants.get(f.getOrDefault("email", ""));
        // A missing password field gives null, which never equals the stored password.
        if (p == null || !p.password().equals(f.get("password"))) { send(ex, 403, "Wrong email or password"); return; }
        // 16 random bytes become 32 lowercase hex characters.
        String token = HexFormat.of().formatHex(randomBytes());
        // Each login adds a token and leaves earlier ones valid, so one participant can hold
        // several. The logins file keeps only the latest login.
        synchronized (this) {
            Properties tokens = load(stateDir.resolve("tokens.properties"));
            tokens.setProperty(token, p.id());
            store(tokens, stateDir.resolve("tokens.properties"));
            Properties login = new Properties();
            login.setProperty("token", token);
            login.setProperty("device_model", f.getOrDefault("device_model", ""));
            login.setProperty("device_os_version", f.getOrDefault("device_os_version", ""));
            login.setProperty("time", String.valueOf(System.currentTimeMillis()));
            store(login, stateDir.resolve("logins").resolve(p.id() + ".properties"));
        }
        // The reply is plain text in the form id,token,name, for example "p1,3fa0...,Ana".
        send(ex, 200, p.id() + "," + token + "," + p.name());
    }

    private void logout(HttpExchange ex) throws IOException {
        String token = form(ex).getOrDefault("token", "");
        synchronized (this) {
            Properties tokens = load(stateDir.resolve("tokens.properties"));
            // An empty or unknown token returns 403 right away, and the tokens file is left as it
            // was.
            if (token.isEmpty() || tokens.remove(token) == null) { send(ex, 403, "Unknown token"); return; }
            store(tokens, stateDir.resolve("tokens.properties"));
        }
        send(ex, 200, "Logged out");
    }

    private void devices(HttpExchange ex) throws IOException {
        Map<String, String> f = form(ex);
        // A request passes only when its token maps to exactly this id. That also makes sure id is
        // non-null when it is used in the path below.
        if (!authorized(f.get("id"), f.get("token"))) { send(ex, 403, "Invalid token"); return; }
        String identifier = f.getOrDefault("identifier", "");
        if (identifier.isEmpty()) { send(ex, 400, "Missing identifier"); return; }
        Properties device = new Properties();
        // Only these six fields are saved, and a missing one is saved as "". Any other form field
        // is dropped.
        for (String key : List.of("id", "push_token", "platform", "identifier", "environment", "locale")) {
            device.setProperty(key, f.getOrDefault(key, ""));
        }
        synchronized (this) {
            // One file per device identifier, so registering the same identifier again overwrites
            // it. safeName turns "a/b c" into "a_b_c".
            store(device, stateDir.resolve("devices").resolve(f.get("id")).resolve(safeName(identifier) + ".properties"));
        }
        send(ex, 200, "Device registered");
    }

    /** Upload and log endpoints: multipart with id, token and a "datafile" file part. */
    private void storeFile(HttpExchange ex, String folder) throws IOException {
        Map<String, Part> parts = multipart(ex);
        // A body that is not multipart, has no boundary or is malformed comes back as null here.
        if (parts == null) { send(ex, 400, "Expected multipart/form-data"); return; }
        String id = text(parts.get("id"));
        // A missing id or token part becomes null, which authorized rejects.
        if (!authorized(id, text(parts.get("token")))) { send(ex, 403, "Invalid token"); return; }
        Part file = parts.get("datafile");
        // The datafile must be a file part, meaning one with a filename, and not a plain field.
        if (file == null || file.filename() == null) { send(ex, 400, "Missing datafile"); return; }
        // Only the last path element of the client's filename is kept, for example "x/y/data.zip"
        // becomes "data.zip". A later upload with the same name overwrites the earlier one.
        String name = Paths.get(file.filename()).getFileName().toString();
        Path target = stateDir.resolve(folder).resolve(id).resolve(name);
        synchronized (this) {
            Files.createDirectories(target.getParent());
            Files.write(target, file.data());
        }
        send(ex, 200, "Stored " + name + " (" + file.data().length + " bytes)");
    }

    private void survey(HttpExchange ex, String identifier) throws IOException {
        // For surveys, id and token come from the query string rather than a body.
        Map<String, String> q = parseForm(ex.getRequestURI().getRawQuery());
        if (!authorized(q.get("id"), q.get("token"))) { send(ex, 403, "Invalid token"); return; }
        Path file = dataDir.resolve("surveys").resolve(identifier + ".json");
        if (!SURVEY_ID.matcher(identifier).matches() || !Files.isRegularFile(file)) { send(ex, 404, "Unknown survey"); return; }
        send(ex, 200, "application/json", Files.readString(file));
    }

    // ---- state ----

    /** True if the token is currently valid and belongs to the user id. */
    private synchronized boolean authorized(String id, String token) throws IOException {
        if (id == null || token == null || token.isEmpty()) return false;
        return id.equals(load(stateDir.resolve("tokens.properties")).getProperty(token));
    }

    /**
     * A missing file gives empty Properties, so the first login starts from no tokens.
     */
    private static Properties load(Path file) throws IOException {
        Properties p = new Properties();
        if (Files.exists(file)) {
            try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) { p.load(r); }
        }
        return p;
    }

    /**
     * Rewrites the whole file. Properties.store also writes a timestamp comment line.
     */
    private static void store(Properties p, Path file) throws IOException {
        Files.createDirectories(file.getParent());
        try (Writer w = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) { p.store(w, null); }
    }

    /**
     * Any character outside letters, digits, dot, underscore and hyphen becomes an underscore.
     */
    private static String safeName(String s) {
        return s.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    private static byte[] randomBytes() {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        return b;
    }

    /**
     * Columns are found by header name, so their order is free. Keys come in CSV order, and a
     * repeated email replaces the earlier row's values.
     */
    private static Map<String, Participant> readParticipants(Path csv) throws IOException {
        Map<String, Participant> result = new LinkedHashMap<>();
        List<String> lines = Files.readAllLines(csv, StandardCharsets.UTF_8);
        List<String> header = List.of(lines.get(0).trim().split(",", -1));
        for (String line : lines.subList(1, lines.size())) {
            if (line.isBlank()) continue;
            // The -1 limit keeps trailing empty fields, so "a@x,pw,p1,Ana," yields an empty host.
            String[] v = line.trim().split(",", -1);
            Map<String, String> row = new HashMap<>();
            // Values beyond the header are ignored. A short row leaves its missing columns null,
            // except host, which then defaults to "".
            for (int i = 0; i < header.size() && i < v.length; i++) row.put(header.get(i), v[i].trim());
            Participant p = new Participant(row.get("email"), row.get("password"), row.get("id"), row.get("name"),
                    row.getOrDefault("host", ""));
            result.put(p.email(), p);
        }
        return result;
    }

    // ---- HTTP helpers ----

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        send(ex, code, "text/plain; charset=utf-8", body);
    }

    /**
     * The length is counted in UTF-8 bytes, not characters: "é" counts as 2. Headers must be sent
     * before the body stream is written.
     */
    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        return parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    /**
     * A pair without '=' gets "", a repeated key keeps its last value, and '+' decodes to a space.
     * For example, "a=1&b&a=2" gives a=2 and b="".
     */
    private static Map<String, String> parseForm(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    private static String text(Part p) {
        return p == null ? null : new String(p.data(), StandardCharsets.UTF_8);
    }

    /** Parses a multipart/form-data body into parts by name; null if the request is not multipart. */
    private static Map<String, Part> multipart(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.toLowerCase().startsWith("multipart/form-data")) return null;
        // The boundary may be quoted, as in boundary="x y", or bare up to the next ';' or
        // whitespace.
        Matcher bm = Pattern.compile("boundary=(?:\"([^\"]+)\"|([^;\\s]+))", Pattern.CASE_INSENSITIVE).matcher(type);
        if (!bm.find()) return null;
        String boundary = bm.group(1) != null ? bm.group(1) : bm.group(2);
        byte[] body = ex.getRequestBody().readAllBytes();
        // ISO-8859-1 maps each character to one byte, which keeps the byte search exact.
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        // Each delimiter after the first includes the CRLF before it. That way the CRLF ending a
        // part's data is not counted as data.
        byte[] nextDelim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Map<String, Part> parts = new HashMap<>();
        int pos = indexOf(body, delim, 0);
        if (pos < 0) return null;
        pos += delim.length;
        // Two dashes right after a delimiter mark the closing delimiter and end the loop, as does
        // running out of bytes.
        while (pos + 2 <= body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
            // Assumes exactly CRLF follows each delimiter. Any other two bytes are skipped the
            // same way.
            int hStart = pos + 2; // skip CRLF after the delimiter
            int hEnd = indexOf(body, headerEnd, hStart);
            if (hEnd < 0) return null;
            // A part's data runs from after the blank line up to the next CRLF--boundary. If none
            // is found, the whole body is rejected.
            int end = indexOf(body, nextDelim, hEnd + 4);
            if (end < 0) return null;
            String name = null, filename = null;
            for (String h : new String(body, hStart, hEnd - hStart, StandardCharsets.UTF_8).split("\r\n")) {
                if (!h.toLowerCase().startsWith("content-disposition:")) continue;
                // The leading ';' keeps "filename" from also counting as "name". Quoted values may
                // be empty.
                Matcher pm = Pattern.compile(";\\s*(name|filename)=(?:\"([^\"]*)\"|([^;\\s]*))", Pattern.CASE_INSENSITIVE).matcher(h);
                while (pm.find()) {
                    String value = pm.group(2) != null ? pm.group(2) : pm.group(3);
                    if (pm.group(1).equalsIgnoreCase("name")) name = value; else filename = value;
                }
            }
            // For headers ending at 100, hEnd + 4 is 104. With the next delimiter at 110, data is
            // the 6 bytes from 104 to 109.
            byte[] data = new byte[end - (hEnd + 4)];
            System.arraycopy(body, hEnd + 4, data, 0, data.length);
            // A part without a name is dropped. When a name repeats, the first part with it wins.
            if (name != null) parts.putIfAbsent(name, new Part(name, filename, data));
            pos = end + nextDelim.length;
        }
        return parts;
    }

    /**
     * Naive byte search. It returns -1 when the needle is longer than what is left, and a negative
     * from is treated as 0.
     */
    private static int indexOf(byte[] haystack, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= haystack.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (haystack[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }
}
