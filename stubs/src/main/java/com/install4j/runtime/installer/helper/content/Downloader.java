// Stand-in for the installer runtime's com.install4j.runtime.installer.helper.content.Downloader (not the real product): only the members this project calls.
package com.install4j.runtime.installer.helper.content;

import com.install4j.api.context.ProgressInterface;
import com.install4j.api.context.UserCanceledException;

import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

/**
 * Downloads over HTTP(S). The number given to the constructor is the connect and read timeout in
 * minutes. Proxies come from the JVM's proxy selector; there is no proxy dialog, so the proxy
 * options only take effect there.
 */
public class Downloader implements AutoCloseable {

    /**
     * Sets up a connection (request method, headers, body) before it is sent.
     */
    public interface ConnectionPreparer {
        void prepare(URLConnection connection) throws IOException;
    }

    /**
     * Sets up an {@link HttpConnection} before it is sent.
     */
    @FunctionalInterface
    public interface HttpConnectionPreparer {
        void prepare(HttpConnection connection) throws IOException;
    }

    private final int timeoutMillis;
    private final ProgressInterface progressInterface;
    private Window parentWindow;
    private boolean showProxyOnErrorCode;
    private boolean askForProxy;
    private Connection connection;

    public Downloader(int timeoutMinutes, ProgressInterface progressInterface) {
        this.timeoutMillis = Math.max(1, timeoutMinutes) * 60_000;
        this.progressInterface = progressInterface;
    }

    public void setParentWindow(Window parentWindow) {
        this.parentWindow = parentWindow;
    }

    public void setShowProxyOnErrorCode(boolean showProxyOnErrorCode) {
        this.showProxyOnErrorCode = showProxyOnErrorCode;
    }

    public void setAskForProxy(boolean askForProxy) {
        this.askForProxy = askForProxy;
    }

    /**
     * Sends a GET request; a response code outside 2xx fails with an IOException.
     */
    public Downloader connect(String url) throws IOException, UserCanceledException {
        Connection opened = open(url);
        int code = opened.getResponseCode();
        if (code < 200 || code > 299) {
            opened.disconnect();
            throw new IOException("HTTP response code " + code + " for " + url);
        }
        return this;
    }

    /**
     * Opens a connection, lets the preparer set it up and sends it. The caller reads the response
     * from {@link #getConnection()}.
     */
    public Downloader connect(String url, HttpConnectionPreparer preparer) throws IOException, UserCanceledException {
        Connection opened = open(url);
        if (preparer != null) {
            preparer.prepare(opened);
        }
        opened.connect();
        return this;
    }

    public Downloader connect(String url, ConnectionPreparer preparer, boolean followRedirects) throws IOException, UserCanceledException {
        Connection opened = open(url);
        opened.setInstanceFollowRedirects(followRedirects);
        if (preparer != null) {
            preparer.prepare(opened);
        }
        opened.connect();
        return this;
    }

    private Connection open(String url) throws IOException, UserCanceledException {
        if (Thread.currentThread().isInterrupted()) {
            throw new UserCanceledException();
        }
        close();
        URL target;
        try {
            target = new URI(url).toURL();
        } catch (URISyntaxException | IllegalArgumentException e) {
            throw new IOException("invalid URL " + url, e);
        }
        URLConnection urlConnection = target.openConnection();
        if (!(urlConnection instanceof HttpURLConnection http)) {
            throw new IOException("not an HTTP URL: " + url);
        }
        http.setConnectTimeout(timeoutMillis);
        http.setReadTimeout(timeoutMillis);
        connection = new Connection(http);
        return connection;
    }

    public HttpConnection getConnection() {
        return connection;
    }

    /**
     * Writes the response body of the connected request to the file, appending when asked to, and
     * reports the progress. The expected length is used when the server sends none (-1: unknown).
     */
    public void download(File file, long expectedLength, boolean append) throws IOException, UserCanceledException {
        if (connection == null) {
            throw new IOException("not connected");
        }
        long total = connection.getContentLengthLong();
        if (total <= 0) {
            total = expectedLength;
        }
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("cannot create " + parent);
        }
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file, append)) {
            byte[] buffer = new byte[65536];
            long done = 0;
            int lastPercent = -1;
            int read;
            while ((read = in.read(buffer)) != -1) {
                if (Thread.currentThread().isInterrupted()) {
                    throw new UserCanceledException();
                }
                out.write(buffer, 0, read);
                done += read;
                if (progressInterface != null && total > 0) {
                    int percent = (int) Math.min(100, done * 100 / total);
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        progressInterface.setPercentCompleted(percent);
                    }
                }
            }
        }
    }

    @Override
    public void close() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }

    /**
     * An HttpURLConnection that forwards to the JDK's connection and also offers the
     * {@link HttpConnection} methods.
     */
    private static final class Connection extends HttpURLConnection implements HttpConnection {
        private final HttpURLConnection delegate;

        Connection(HttpURLConnection delegate) {
            super(delegate.getURL());
            this.delegate = delegate;
        }

        @Override
        public void setDoOutput(int contentLength) {
            delegate.setDoOutput(true);
            delegate.setFixedLengthStreamingMode(contentLength);
        }

        @Override
        public void setDoOutput(byte[] body) throws IOException {
            setDoOutput(body.length);
            try (OutputStream out = delegate.getOutputStream()) {
                out.write(body);
            }
        }

        @Override
        public void connect() throws IOException {
            delegate.connect();
        }

        @Override
        public void disconnect() {
            delegate.disconnect();
        }

        @Override
        public boolean usingProxy() {
            return delegate.usingProxy();
        }

        @Override
        public void setRequestMethod(String method) throws ProtocolException {
            delegate.setRequestMethod(method);
        }

        @Override
        public String getRequestMethod() {
            return delegate.getRequestMethod();
        }

        @Override
        public void setRequestProperty(String key, String value) {
            delegate.setRequestProperty(key, value);
        }

        @Override
        public void addRequestProperty(String key, String value) {
            delegate.addRequestProperty(key, value);
        }

        @Override
        public String getRequestProperty(String key) {
            return delegate.getRequestProperty(key);
        }

        @Override
        public void setDoOutput(boolean doOutput) {
            delegate.setDoOutput(doOutput);
        }

        @Override
        public boolean getDoOutput() {
            return delegate.getDoOutput();
        }

        @Override
        public void setDoInput(boolean doInput) {
            delegate.setDoInput(doInput);
        }

        @Override
        public boolean getDoInput() {
            return delegate.getDoInput();
        }

        @Override
        public void setUseCaches(boolean useCaches) {
            delegate.setUseCaches(useCaches);
        }

        @Override
        public void setConnectTimeout(int timeout) {
            delegate.setConnectTimeout(timeout);
        }

        @Override
        public void setReadTimeout(int timeout) {
            delegate.setReadTimeout(timeout);
        }

        @Override
        public void setInstanceFollowRedirects(boolean followRedirects) {
            delegate.setInstanceFollowRedirects(followRedirects);
        }

        @Override
        public void setFixedLengthStreamingMode(int contentLength) {
            delegate.setFixedLengthStreamingMode(contentLength);
        }

        @Override
        public void setFixedLengthStreamingMode(long contentLength) {
            delegate.setFixedLengthStreamingMode(contentLength);
        }

        @Override
        public OutputStream getOutputStream() throws IOException {
            return delegate.getOutputStream();
        }

        @Override
        public InputStream getInputStream() throws IOException {
            return delegate.getInputStream();
        }

        @Override
        public InputStream getErrorStream() {
            return delegate.getErrorStream();
        }

        @Override
        public int getResponseCode() throws IOException {
            return delegate.getResponseCode();
        }

        @Override
        public String getResponseMessage() throws IOException {
            return delegate.getResponseMessage();
        }

        @Override
        public String getHeaderField(String name) {
            return delegate.getHeaderField(name);
        }

        @Override
        public String getHeaderField(int n) {
            return delegate.getHeaderField(n);
        }

        @Override
        public String getHeaderFieldKey(int n) {
            return delegate.getHeaderFieldKey(n);
        }

        @Override
        public Map<String, List<String>> getHeaderFields() {
            return delegate.getHeaderFields();
        }

        @Override
        public long getContentLengthLong() {
            return delegate.getContentLengthLong();
        }

        @Override
        public String getContentType() {
            return delegate.getContentType();
        }
    }
}
