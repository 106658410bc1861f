// Stand-in for the services SensorManager calls, none of which can be reached here: the sign-in
// service (auth.example, a plain stand-in), the measurements cloud (server-one.example,
// server-two.example, sensors.example) and Fitbit's OAuth 1.0a and data API (api.fitbit.com,
// www.fitbit.com). One HTTPS server on 127.0.0.1; stubs/hosts points those names here.
//
//   java stubs/StandIn.java KEYSTORE.p12 PASSWORD USERS DAYS [PORT]
//
// USERS has a line "email password" per known user. DAYS has a line per day of activity,
// "yyyy-MM-dd steps caloriesOut distance", and one per night of sleep,
// "yyyy-MM-dd startTime minutesToFallAsleep minutesAsleep minutesAwake restlessCount".
// Both files are read again on every request. JDK only.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandIn {
    static final Pattern OBJECT = Pattern.compile("\\{[^{}]*\\}");
    static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|[^,}\\]\\s]+)");
    static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-M-d");

    static String usersFile, daysFile;
    /** Measurements kept by the cloud, by user, kind and date. */
    static final Map<String, String> kept = new HashMap<>();
    /** Request token: its secret, callback and, once the user consents, the verifier. */
    static final Map<String, String[]> requestTokens = new HashMap<>();
    /** Access token and its secret. */
    static final Map<String, String> accessTokens = new HashMap<>();

    public static void main(String[] args) throws Exception {
        usersFile = args[2];
        daysFile = args[3];
        int port = args.length > 4 ? Integer.parseInt(args[4]) : 443;

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) {
            keyStore.load(in, args[1].toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, args[1].toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", StandIn::handle);
        server.start();
        System.out.println("stand-in listening on 127.0.0.1:" + port);
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (path.startsWith("/AutenticarUsuario/")) {
                signIn(ex, path);
            } else if (path.startsWith("/AnadirLista")) {
                List<String> codes = new ArrayList<>();
                Matcher m = OBJECT.matcher(body);
                while (m.find()) {
                    codes.add("{\"codInsercion\":\"" + (keep(path, m.group()) ? "1" : "-2") + "\"}");
                }
                reply(ex, 200, jsonString("[" + String.join(",", codes) + "]"));
            } else if (path.startsWith("/AnadirMedicion")) {
                reply(ex, 200, keep(path, body) ? "1" : "0");
            } else if (path.startsWith("/oauth/")) {
                oauth(ex, path.substring("/oauth/".length()));
            } else if (path.startsWith("/1/user/-/")) {
                fitbitData(ex, path);
            } else {
                reply(ex, 404, "");
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply(ex, 500, String.valueOf(e));
        }
    }

    /** GET /AutenticarUsuario/{email}/{password}: a known pair gets an id derived from its e-mail. */
    static void signIn(HttpExchange ex, String path) throws IOException {
        String[] parts = path.split("/");
        String email = parts.length > 2 ? decode(parts[2]) : "";
        String password = parts.length > 3 ? decode(parts[3]) : "";
        UUID id = new UUID(0L, 0L);
        for (String line : lines(usersFile)) {
            String[] user = line.split("\\s+", 2);
            if (user.length == 2 && user[0].equals(email) && user[1].equals(password)) {
                id = UUID.nameUUIDFromBytes(email.getBytes(StandardCharsets.UTF_8));
            }
        }
        System.out.println("sign-in " + email + " -> " + id);
        reply(ex, 200, jsonString("{\"idUsuario\":\"" + id + "\"}"));
    }

    /**
     * Keeps an item that names its user and its date, as the app writes it (dd/MM/yyyy HH:mm); a
     * later one of the same user, kind and date replaces it.
     */
    static synchronized boolean keep(String path, String item) {
        Map<String, String> fields = fields(item);
        String fecha = fields.getOrDefault("fecha", "");
        if (!fields.containsKey("idUsuario") || !fecha.matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d")) {
            System.out.println("refused " + path + " " + item);
            return false;
        }
        kept.put(fields.get("idUsuario") + "|" + fields.get("tipo") + "|" + fields.get("fecha"), item);
        System.out.println("kept " + path + " " + item + " (" + kept.size() + " in all)");
        return true;
    }

    static void oauth(HttpExchange ex, String step) throws IOException {
        Map<String, String> params = oauthParams(ex);
        synchronized (StandIn.class) {
            // This stub checks only that an oauth_signature is present, never its value or the
            // consumer key. Fitbit, as an OAuth 1.0a provider, verifies the signature and refuses
            // a wrong one.
            if (step.equals("request_token") && params.containsKey("oauth_signature")) {
                String token = UUID.randomUUID().toString(), secret = UUID.randomUUID().toString();
                requestTokens.put(token, new String[] { secret, params.get("oauth_callback"), null });
                reply(ex, 200, "oauth_token=" + token + "&oauth_token_secret=" + secret
                        + "&oauth_callback_confirmed=true");
                return;
            }
            // This stub redirects to the callback with a verifier at once, with no sign-in or
            // consent page. Fitbit first asks the user to sign in and allow access.
            if (step.equals("authorize")) {
                String query = ex.getRequestURI().getQuery();
                String token = query == null ? "" : query.replaceAll(".*oauth_token=([^&]*).*", "$1");
                String[] request = requestTokens.get(token);
                if (request != null) {
                    request[2] = UUID.randomUUID().toString();
                    String callback = request[1] + (request[1].contains("?") ? "&" : "?");
                    ex.getResponseHeaders().set("Location",
                            callback + "oauth_token=" + token + "&oauth_verifier=" + request[2]);
                    reply(ex, 302, "");
                    return;
                }
            }
            // This stub checks only the token and verifier here, not a signature, unlike Fitbit.
            if (step.equals("access_token")) {
                String[] request = requestTokens.get(params.get("oauth_token"));
                if (request != null && request[2] != null && request[2].equals(params.get("oauth_verifier"))) {
                    requestTokens.remove(params.get("oauth_token"));
                    String token = UUID.randomUUID().toString(), secret = UUID.randomUUID().toString();
                    accessTokens.put(token, secret);
                    reply(ex, 200, "oauth_token=" + token + "&oauth_token_secret=" + secret);
                    return;
                }
            }
        }
        reply(ex, 401, "oauth_problem=token_rejected");
    }

    /** GET /1/user/-/activities/date/{day}.json and /1/user/-/sleep/date/{day}.json. */
    static void fitbitData(HttpExchange ex, String path) throws IOException {
        synchronized (StandIn.class) {
            // This stub accepts any issued access token without checking the request's signature,
            // which Fitbit checks on every call.
            if (!accessTokens.containsKey(oauthParams(ex).get("oauth_token"))) {
                reply(ex, 401, "{\"errors\":[{\"errorType\":\"oauth\"}]}");
                return;
            }
        }
        String name = path.substring(path.lastIndexOf('/') + 1);
        LocalDate day = LocalDate.parse(name.substring(0, name.indexOf('.')), DAY);
        String steps = "0", calories = "0", distance = "0";
        List<String> sleep = new ArrayList<>();
        for (String line : lines(daysFile)) {
            String[] f = line.split("\\s+");
            if (!LocalDate.parse(f[0], DAY).equals(day)) {
                continue;
            }
            if (f.length == 4) {
                steps = f[1];
                calories = f[2];
                distance = f[3];
            } else if (f.length == 6) {
                sleep.add("{\"startTime\":\"" + f[1] + "\",\"minutesToFallAsleep\":" + f[2] + ",\"minutesAsleep\":"
                        + f[3] + ",\"minutesAwake\":" + f[4] + ",\"restlessCount\":" + f[5] + "}");
            }
        }
        if (path.contains("/activities/")) {
            // This stub sends only these few summary and sleep fields, where Fitbit's answers
            // carry many more.
            reply(ex, 200, "{\"summary\":{\"steps\":" + steps + ",\"caloriesOut\":" + calories
                    + ",\"distances\":[{\"activity\":\"total\",\"distance\":" + distance + "}]}}");
        } else {
            reply(ex, 200, "{\"sleep\":[" + String.join(",", sleep) + "]}");
        }
    }

    static Map<String, String> oauthParams(HttpExchange ex) {
        Map<String, String> params = new HashMap<>();
        String header = ex.getRequestHeaders().getFirst("Authorization");
        Matcher m = OAUTH_PARAM.matcher(header == null ? "" : header);
        while (m.find()) {
            params.put(m.group(1), decode(m.group(2)));
        }
        return params;
    }

    static Map<String, String> fields(String object) {
        Map<String, String> fields = new HashMap<>();
        Matcher m = FIELD.matcher(object);
        while (m.find()) {
            String value = m.group(2);
            // A string loses its quotes and its escapes, such as the "\/" that org.json writes.
            fields.put(m.group(1), value.startsWith("\"")
                    ? value.substring(1, value.length() - 1).replaceAll("\\\\(.)", "$1") : value);
        }
        return fields;
    }

    static List<String> lines(String file) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                lines.add(line.trim());
            }
        }
        return lines;
    }

    /** The text as a JSON string, the way the cloud services wrap their JSON answers. */
    static String jsonString(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    static void reply(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
