package com.welneria.framework.weblicense;

import com.install4j.api.context.UserCanceledException;
import com.install4j.runtime.installer.helper.content.Downloader;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import static com.welneria.framework.weblicense.LicenseHeaders.RESPONSE_HEADER;

/**
 * Sends the license server's GET requests through the installer runtime's downloader, so proxy
 * settings and cancellation work as for other downloads.
 */
class HttpClient {
    private static final int TIMEOUT_MINUTES = 1;

    /**
     * Opens a connection to the URL and sends it. The headers come as name/value pairs; a pair
     * whose value is null is not sent.
     */
    static HttpResponse open(String url, String... headers) throws IOException, UserCanceledException {
        Downloader downloader = new Downloader(TIMEOUT_MINUTES, null);
        try {
            downloader.connect(url, connection -> {
                for (int i = 0; i + 1 < headers.length; i += 2) {
                    if (headers[i + 1] != null) {
                        connection.setRequestProperty(headers[i], headers[i + 1]);
                    }
                }
            });
            return new HttpResponse(downloader);
        } catch (IOException | UserCanceledException | RuntimeException e) {
            downloader.close();
            throw e;
        }
    }

    /**
     * The server's answer to one request; closing it releases the connection.
     */
    static class HttpResponse implements AutoCloseable {
        private final Downloader downloader;
        private final HttpURLConnection connection;

        private HttpResponse(Downloader downloader) {
            this.downloader = downloader;
            this.connection = (HttpURLConnection) downloader.getConnection();
        }

        int getStatusCode() throws IOException {
            return connection.getResponseCode();
        }

        String getHeader(String name) {
            return connection.getHeaderField(name);
        }

        /**
         * The kind of answer named in the response header; UNKNOWN when it is missing or not known.
         */
        ResponseType getResponseType() throws IOException {
            getStatusCode();
            return ResponseType.fromValue(getHeader(RESPONSE_HEADER));
        }

        InputStream getInputStream() throws IOException {
            return connection.getInputStream();
        }

        @Override
        public void close() {
            downloader.close();
        }
    }
}
