/*
 * Sends one HTTP request per call over HttpURLConnection and returns the body as UTF-8 text. get,
 * json, request and multipart differ only in method, content type and body encoding. All of them
 * go through send(), which adds a bearer token when one is given, applies timeouts and turns any
 * non-2xx status into Failure.
 */
package tv.luma.local;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

/** Plain HTTP calls; every answer comes back as UTF-8 text and a non-2xx status throws Failure. */
final class Network {
    private Network() {}

    /** A non-2xx answer; its message is shown to the user as it is. */
    static final class Failure extends IOException {
        /**
         * The HTTP status behind the message.
         */
        final int status;

        Failure(int status) {
            // 401 and 403 share one message; the body of an error answer is never read.
            super(status == 401 || status == 403 ? "The provider refused the account details."
                    : status == 429 ? "Too many requests. Try again later."
                    : "The server answered with HTTP " + status + ".");
            this.status = status;
        }
    }

    static String get(String url, String token) throws IOException {
        return send("GET", url, token, null, null);
    }

    static String json(String method, String url, String token, String body) throws IOException {
        // body must not be null here; request() instead sends no body for null.
        return send(method, url, token, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    static String request(String method, String url, String token, String body) throws IOException {
        return send(method, url, token, "application/x-www-form-urlencoded",
                body == null ? null : body.getBytes(StandardCharsets.UTF_8));
    }

    static String multipart(String url, String token, Map<String, String> fields) throws IOException {
        // A random UUID without dashes makes a boundary unlikely to occur inside any field value.
        String boundary = "luma" + UUID.randomUUID().toString().replace("-", "");
        StringBuilder body = new StringBuilder();
        // Each field becomes one part: boundary line, a Content-Disposition header naming it, a
        // blank line, then the value and CRLF; the final boundary ends with "--".
        for (Map.Entry<String, String> field : fields.entrySet())
            body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"")
                    .append(field.getKey()).append("\"\r\n\r\n").append(field.getValue()).append("\r\n");
        body.append("--").append(boundary).append("--\r\n");
        return send("POST", url, token, "multipart/form-data; boundary=" + boundary,
                body.toString().getBytes(StandardCharsets.UTF_8));
    }

    static String encode(String value) {
        // Form encoding, so a space becomes "+": user "a b" appears as "a+b".
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private static String send(String method, String url, String token, String type, byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(15_000);
            connection.setRequestProperty("Accept", "application/json");
            // A null or empty token sends no Authorization header.
            if (token != null && !token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
            // Output and Content-Type are set only with a body, so a GET never opens the output
            // stream.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", type);
                try (OutputStream output = connection.getOutputStream()) { output.write(body); }
            }
            // Blocks until the status line arrives; the check below runs before any body is read.
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) throw new Failure(status);
            // 204 has no body, so reading is skipped and the caller gets "".
            if (status == 204) return "";
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                input.transferTo(output);
                return output.toString(StandardCharsets.UTF_8);
            }
        } finally {
            // Runs on success and on Failure alike.
            connection.disconnect();
        }
    }
}
