/*
 * Drives a device-pairing sign-in against a dashboard server and keeps the resulting session in a
 * Vault bound to a per-account scoped context. begin validates the address and posts a start
 * request, returning a Pairing; poll is then called with that Pairing, and accept stores server,
 * account id, email and token from a reply that carries them. config, library and revoke reuse a
 * server and token for later calls. clear blanks the identity fields but keeps the server.
 */
package tv.luma.local;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import java.net.URI;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class AccountClient {
    static final List<String> KEYS = List.of("rd", "tb", "tmdb", "xtream_server", "xtream_user", "xtream_pass");

    /**
     * Holds one pairing attempt: the cleaned server plus id, code, secret and expiry from the
     * start reply; a missing field makes the constructor throw JSONException.
     */
    static final class Pairing {
        final String server, id, code, secret;
        final long expires;
        Pairing(String server, JSONObject v) throws JSONException {
            this.server = server; id = v.getString("id"); code = v.getString("code"); secret = v.getString("secret");
            expires = v.getLong("expires");
        }
    }

    final Vault sessionVault;

    /**
     * The session vault uses the scope "login", so its preference files are named "account_login_"
     * followed by the requested name.
     */
    AccountClient(Context base) { sessionVault = new Vault(scope(base, "login")); }

    /**
     * Every getSharedPreferences call is prefixed with "account_<account>_"; account must be
     * letters, digits, underscore or hyphen, so "a/b" or "a.b" throws IllegalArgumentException.
     */
    static Context scope(Context base, String account) {
        if (!account.matches("[a-zA-Z0-9_-]+")) throw new IllegalArgumentException("Invalid account.");
        return new ContextWrapper(base) {
            @Override public SharedPreferences getSharedPreferences(String name, int mode) {
                return super.getSharedPreferences("account_" + account + "_" + name, mode);
            }
        };
    }

    /**
     * An empty stored server falls back to a fixed default address.
     */
    String server() {
        String server = sessionVault.get("server");
        return server.isEmpty() ? "https://dashboard.example" : server;
    }

    String id() { return sessionVault.get("id"); }
    String email() { return sessionVault.get("email"); }
    String token() { return sessionVault.get("token"); }
    /**
     * True only while both the account id and the token are non-empty.
     */
    boolean signedIn() { return !id().isEmpty() && !token().isEmpty(); }

    static String address(String value) {
        try {
            URI url = URI.create(value.trim());
            String host = url.getHost();
            String scheme = url.getScheme();
            boolean privateHost = host != null && (host.equals("localhost") || host.equals("127.0.0.1")
                    || (host.startsWith("10.") && host.matches("10\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}"))
                    || host.matches("192\\.168\\.\\d{1,3}\\.\\d{1,3}")
                    || host.matches("172\\.(1[6-9]|2[0-9]|3[01])\\.\\d{1,3}\\.\\d{1,3}"));
            if (host == null || url.getUserInfo() != null || url.getQuery() != null || url.getFragment() != null
                    || (url.getPath() != null && !url.getPath().isEmpty() && !url.getPath().equals("/"))
                    || !("https".equals(scheme) || ("http".equals(scheme) && privateHost)))
                throw new IllegalArgumentException();
            return value.trim().replaceAll("/+$", "");
        } catch (Exception ignored) {
            throw new IllegalArgumentException("Use an HTTPS dashboard address, or a local HTTP address for testing.");
        }
    }

    /**
     * The start request carries only the device name and an empty token; the reply must hold id,
     * code, secret and expires.
     */
    Pairing begin(String server, String name) throws Exception {
        String clean = address(server);
        return new Pairing(clean, new JSONObject(Network.json("POST", clean + "/api/device/start", "", new JSONObject().put("name", name).toString())));
    }

    /**
     * Sends the pairing id and secret; the caller inspects the returned object to decide when to
     * call accept.
     */
    JSONObject poll(Pairing pair) throws Exception {
        return new JSONObject(Network.json("POST", pair.server + "/api/device/poll", "", new JSONObject().put("id", pair.id).put("secret", pair.secret).toString()));
    }

    void accept(Pairing pair, JSONObject value) throws Exception {
        String account = value.getString("accountId");
        // Uses the same pattern as scope, so a stored account id can later be used to build a
        // scoped context.
        if (!account.matches("[a-zA-Z0-9_-]+")) throw new IllegalArgumentException("Invalid account response.");
        sessionVault.putAll(Map.of("server", pair.server, "id", account,
                "email", value.getString("email"), "token", value.getString("token")));
    }

    JSONObject config(String server, String token) throws Exception {
        return new JSONObject(Network.get(server + "/api/device/config", token));
    }

    static JSONObject library(String server, String token, JSONObject request) throws Exception {
        return new JSONObject(Network.json("POST", server + "/api/device/library/sync", token, request.toString()));
    }

    static void revoke(String server, String token) throws Exception { Network.json("POST", server + "/api/device/logout", token, "{}"); }

    /**
     * The server is left in place, so server() still returns the last dashboard after sign-out.
     */
    void clear() throws Exception {
        sessionVault.putAll(Map.of("id", "", "email", "", "token", ""));
    }
}
