// A stand-in for the SolleTia account (sign-in) service at account.player.example, used by runs and
// tests through TvAccount. It keeps real state in memory: TV pairings that a GET of the pairing page
// approves, accounts with an email and a premium end, viewing profiles, synced entries per profile,
// one playback lease per account and uploaded profile pictures. Premium is bought through billing,
// which this stand-in does not do: it grants none, only tests call grantPremium.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONObject;

public final class AccountService implements HttpHandler {
    public static final String HOST = "account.player.example";
    static final long PAIRING_MS = 600_000, LEASE_MS = 20_000;
    /** Pairing starts allowed per device in a minute; more are answered with HTTP 429. */
    static final int STARTS_PER_MINUTE = 5;
    /** Profiles an account may have besides the default viewer. */
    static final int MAX_PROFILES = 8;

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Pairing> pairings = new HashMap<>();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, String[]> uploads = new HashMap<>();
    private final Map<String, Deque<Long>> starts = new HashMap<>();

    private static final class Pairing {
        String token, device, approval;
        long expires;
        boolean approved;
    }

    private static final class Session {
        Account account;
        String device;
    }

    private static final class Account {
        String email, premiumDevice, leaseToken;
        long premiumUntil, leaseUntil;
        boolean leaseRevoked;
        final Map<String, JSONObject> profiles = new LinkedHashMap<>();
        final Map<String, JSONObject> entries = new HashMap<>();
        final Map<String, byte[]> avatars = new HashMap<>();
    }

    /** Starts serving account.player.example through HttpsFront. */
    public static AccountService start() throws Exception {
        AccountService service = new AccountService();
        HttpsFront.serve(HOST, service);
        return service;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Account service stand-in on https://" + HOST
                + "/ (pair page: GET /pair?pair=..&approval=..[&create=1]&email=..)");
    }

    /** Gives the account premium until untilMs (Long.MAX_VALUE is lifetime), tied to one device code. */
    public synchronized void grantPremium(String email, long untilMs, String device) {
        Account account = accounts.get(email);
        account.premiumUntil = untilMs;
        account.premiumDevice = device;
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
            String token = auth.startsWith("Bearer ") ? auth.substring(7) : "";
            byte[] raw = exchange.getRequestBody().readAllBytes();
            if (path.equals("/pair")) {
                approve(exchange, query);
            } else if (path.equals("/avatar")) {
                upload(exchange, query.get("token"), raw);
            } else if (path.equals("/api/start") || path.equals("/api/status") || path.equals("/api/signout")) {
                JSONObject body = new JSONObject(new String(raw, StandardCharsets.UTF_8));
                JSONObject reply = session(path.substring(5), token, body);
                if (reply == null) send(exchange, 429, "text/plain", "rate limited");
                else send(exchange, 200, "application/json", reply.toString());
            } else {
                Session session = sessions.get(token);
                if (session == null) {
                    send(exchange, 401, "text/plain", "not signed in");
                } else if (path.equals("/api/avatar")) {
                    byte[] image = session.account.avatars.get(query.get("profile"));
                    if (image == null) send(exchange, 404, "text/plain", "no picture");
                    else send(exchange, 200, "application/octet-stream", image);
                } else if (path.startsWith("/api/data/")) {
                    JSONObject body = new JSONObject(new String(raw, StandardCharsets.UTF_8));
                    JSONObject reply = data(path.substring(10), session.account, token, body);
                    if (reply == null) send(exchange, 404, "text/plain", "unknown operation");
                    else send(exchange, 200, "application/json", reply.toString());
                } else {
                    send(exchange, 404, "text/plain", "not found");
                }
            }
        } catch (Exception error) {
            send(exchange, 400, "text/plain", String.valueOf(error));
        }
    }

    /** start, status and signout; null means too many starts. */
    private JSONObject session(String action, String token, JSONObject body) throws Exception {
        long now = System.currentTimeMillis();
        if (action.equals("start")) {
            String device = body.optString("device");
            Deque<Long> recent = starts.computeIfAbsent(device, key -> new ArrayDeque<>());
            while (!recent.isEmpty() && recent.peekFirst() < now - 60_000) recent.removeFirst();
            if (recent.size() >= STARTS_PER_MINUTE) return null;
            recent.addLast(now);
            Pairing pairing = new Pairing();
            pairing.token = token;
            pairing.device = device;
            pairing.approval = hex(32);
            pairing.expires = now + PAIRING_MS;
            String pair = UUID.randomUUID().toString();
            pairings.put(pair, pairing);
            return new JSONObject().put("pair", pair).put("approval", pairing.approval);
        }
        if (action.equals("signout")) {
            Session session = sessions.remove(token);
            if (session != null && token.equals(session.account.leaseToken)) session.account.leaseToken = null;
            return new JSONObject().put("state", "ok");
        }
        if (body.has("pair")) {
            Pairing pairing = pairings.get(body.getString("pair"));
            if (pairing == null || !pairing.token.equals(token)) return new JSONObject().put("state", "expired");
            if (!pairing.approved) {
                return new JSONObject().put("state", pairing.expires > now ? "pending" : "expired");
            }
        }
        Session session = sessions.get(token);
        if (session == null) return new JSONObject().put("state", "expired");
        Account account = session.account;
        boolean premium = account.premiumUntil > now;
        boolean mine = premium && session.device.equals(account.premiumDevice);
        return new JSONObject().put("state", "linked").put("email", account.email)
                .put("device_mismatch", premium && !mine)
                .put("lifetime", mine && account.premiumUntil == Long.MAX_VALUE)
                .put("premium_until_ms", mine ? account.premiumUntil : 0L);
    }

    /** The pairing page: a GET approves the pairing, signing in to the email's account or creating it. */
    private void approve(HttpExchange exchange, Map<String, String> query) throws IOException {
        Pairing pairing = pairings.get(query.get("pair"));
        if (pairing == null || pairing.approved || pairing.expires <= System.currentTimeMillis()
                || !pairing.approval.equals(query.get("approval"))) {
            send(exchange, 410, "text/html", "<p>Koodi on vanhentunut.</p>");
            return;
        }
        boolean create = "1".equals(query.get("create"));
        String email = query.getOrDefault("email", create ? "user" + (accounts.size() + 1) + "@player.example" : "");
        Account account = accounts.get(email);
        if (create == (account != null)) {
            send(exchange, create ? 409 : 404, "text/html", create ? "<p>Tili on jo olemassa.</p>" : "<p>Tiliä ei löytynyt.</p>");
            return;
        }
        if (create) {
            account = new Account();
            account.email = email;
            accounts.put(email, account);
        }
        Session session = new Session();
        session.account = account;
        session.device = pairing.device;
        sessions.put(pairing.token, session);
        pairing.approved = true;
        send(exchange, 200, "text/html", "<p>TV yhdistetty tiliin " + email + ".</p>");
    }

    /** The picture page: a GET shows the form, a POST of the image bytes stores the picture once. */
    private void upload(HttpExchange exchange, String token, byte[] image) throws Exception {
        String[] target = uploads.get(token);
        Account account = target == null ? null : accounts.get(target[0]);
        JSONObject profile = account == null ? null : account.profiles.get(target[1]);
        if (profile == null) {
            send(exchange, 410, "text/html", "<p>Linkki on vanhentunut.</p>");
        } else if (!exchange.getRequestMethod().equals("POST")) {
            send(exchange, 200, "text/html", "<input type=file accept=image/* onchange=\"fetch(location.href,"
                    + "{method:'POST',body:this.files[0]}).then(r=>document.body.append(r.ok?'OK':'Virhe'))\">");
        } else if (image.length == 0) {
            send(exchange, 400, "text/html", "<p>Kuva puuttuu.</p>");
        } else {
            uploads.remove(token);
            account.avatars.put(target[1], image);
            profile.put("avatar", "custom");
            send(exchange, 200, "text/html", "<p>Kuva tallennettu.</p>");
        }
    }

    /** One data operation of the account; null for an unknown operation. */
    private JSONObject data(String op, Account account, String token, JSONObject body) throws Exception {
        JSONObject ok = new JSONObject().put("state", "ok"), invalid = new JSONObject().put("state", "invalid");
        long now = System.currentTimeMillis();
        String id = body.optString("profile");
        JSONObject profile = account.profiles.get(id);
        String name = body.optString("name").trim();
        boolean goodName = !name.isEmpty() && name.length() <= 32;
        switch (op) {
            case "profiles":
                return ok.put("profiles", new JSONArray(account.profiles.values()));
            case "create_profile":
                if (!goodName || body.optString("avatar").isEmpty()) return invalid;
                if (account.profiles.size() >= MAX_PROFILES) return new JSONObject().put("state", "limit");
                String created = UUID.randomUUID().toString();
                account.profiles.put(created, new JSONObject().put("id", created).put("name", name)
                        .put("avatar", body.getString("avatar")));
                return ok.put("id", created);
            case "rename_profile":
                if (profile == null || !goodName) return invalid;
                profile.put("name", name);
                return ok;
            case "delete_profile":
                if (account.profiles.remove(id) == null) return invalid;
                account.entries.remove(id);
                account.avatars.remove(id);
                return ok;
            case "avatar_builtin":
                if (profile == null || body.optString("avatar").isEmpty()) return invalid;
                profile.put("avatar", body.getString("avatar"));
                account.avatars.remove(id);
                return ok;
            case "avatar_start":
                if (profile == null) return invalid;
                String upload = hex(32);
                uploads.put(upload, new String[] {account.email, id});
                return ok.put("token", upload);
            case "put":
            case "get":
                // "shared" holds account-wide settings and "default" the viewer without a profile.
                if (profile == null && !id.equals("shared") && !id.equals("default")) return invalid;
                JSONObject entries = account.entries.computeIfAbsent(id, key -> new JSONObject());
                if (op.equals("get")) return ok.put("entries", new JSONObject(entries.toString()));
                if (body.optString("key").isEmpty() || !body.has("value")) return invalid;
                // A null value stays as a deletion that other devices pull.
                entries.put(body.getString("key"), body.get("value"));
                return ok;
            case "lease_acquire":
            case "lease_takeover":
                if (account.leaseToken == null || account.leaseUntil <= now || account.leaseToken.equals(token)) {
                    account.leaseToken = token;
                    account.leaseUntil = now + LEASE_MS;
                    account.leaseRevoked = false;
                    return ok;
                }
                // A takeover makes the holder's next renewal fail, after which the lease is free.
                if (op.equals("lease_takeover")) account.leaseRevoked = true;
                return new JSONObject().put("state", "busy");
            case "lease_renew":
                if (!token.equals(account.leaseToken) || account.leaseUntil <= now || account.leaseRevoked) {
                    if (token.equals(account.leaseToken)) account.leaseToken = null;
                    return new JSONObject().put("state", "lost");
                }
                account.leaseUntil = now + LEASE_MS;
                return ok;
            case "lease_release":
                if (token.equals(account.leaseToken)) account.leaseToken = null;
                return ok;
            default:
                return null;
        }
    }

    private String hex(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        StringBuilder text = new StringBuilder();
        for (byte b : value) text.append(String.format("%02x", b));
        return text.toString();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw == null) return values;
        for (String part : raw.split("&")) {
            int split = part.indexOf('=');
            if (split > 0) values.put(URLDecoder.decode(part.substring(0, split), StandardCharsets.UTF_8),
                    URLDecoder.decode(part.substring(split + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    private static void send(HttpExchange exchange, int code, String type, String text) throws IOException {
        send(exchange, code, type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) exchange.getResponseBody().write(body);
        exchange.close();
    }
}
