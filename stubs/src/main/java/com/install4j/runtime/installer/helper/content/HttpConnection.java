// Stand-in for the installer runtime's com.install4j.runtime.installer.helper.content.HttpConnection (not the real product): only the members this project calls.
package com.install4j.runtime.installer.helper.content;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;

/**
 * An HTTP connection opened by the {@link Downloader}. The object behind it is also a
 * {@link java.net.HttpURLConnection}.
 */
public interface HttpConnection {

    void setRequestMethod(String method) throws ProtocolException;

    void setRequestProperty(String key, String value);

    /**
     * Announces a request body of the given length; write it to {@link #getOutputStream()}.
     */
    void setDoOutput(int contentLength);

    /**
     * Sends the given bytes as the request body.
     */
    void setDoOutput(byte[] body) throws IOException;

    OutputStream getOutputStream() throws IOException;

    int getResponseCode() throws IOException;

    InputStream getInputStream() throws IOException;
}
