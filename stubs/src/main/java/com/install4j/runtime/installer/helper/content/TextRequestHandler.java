// Stand-in for the installer runtime's com.install4j.runtime.installer.helper.content.TextRequestHandler (not the real product): only the members this project calls.
package com.install4j.runtime.installer.helper.content;

import com.install4j.api.context.UserCanceledException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Fetches a text over HTTP(S) with a GET request. The number given to the constructor is the
 * connect and read timeout in minutes.
 */
public class TextRequestHandler implements AutoCloseable {

    private final int timeoutMillis;
    private TextResponse response;

    public TextRequestHandler(int timeoutMinutes) {
        this.timeoutMillis = Math.max(1, timeoutMinutes) * 60_000;
    }

    public TextRequestHandler connect(String url) throws IOException, UserCanceledException {
        if (Thread.currentThread().isInterrupted()) {
            throw new UserCanceledException();
        }
        URLConnection urlConnection;
        try {
            urlConnection = new URI(url).toURL().openConnection();
        } catch (URISyntaxException | IllegalArgumentException e) {
            throw new IOException("invalid URL " + url, e);
        }
        if (!(urlConnection instanceof HttpURLConnection connection)) {
            throw new IOException("not an HTTP URL: " + url);
        }
        connection.setConnectTimeout(timeoutMillis);
        connection.setReadTimeout(timeoutMillis);
        try {
            int code = connection.getResponseCode();
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String text = "";
            if (in != null) {
                try (InputStream body = in) {
                    text = new String(body.readAllBytes(), charsetOf(connection.getContentType()));
                }
            }
            response = new TextResponse(code, text);
        } finally {
            connection.disconnect();
        }
        return this;
    }

    private static Charset charsetOf(String contentType) {
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                String trimmed = part.trim();
                if (trimmed.toLowerCase(Locale.ROOT).startsWith("charset=")) {
                    try {
                        return Charset.forName(trimmed.substring("charset=".length()).replace("\"", ""));
                    } catch (IllegalArgumentException e) {
                        break;
                    }
                }
            }
        }
        return StandardCharsets.UTF_8;
    }

    public TextResponse getTextResponse() {
        return response;
    }

    @Override
    public void close() {
        response = null;
    }

    public static class TextResponse {
        private final int responseCode;
        private final String text;

        TextResponse(int responseCode, String text) {
            this.responseCode = responseCode;
            this.text = text;
        }

        public boolean isSuccess() {
            return responseCode >= 200 && responseCode <= 299;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public String getText() {
            return text;
        }
    }
}
