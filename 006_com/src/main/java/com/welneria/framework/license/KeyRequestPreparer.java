/*
 * Prepares the HTTP request that fetches an evaluation key: a form-encoded POST whose body and
 * User-Agent come from LicensePanel. LicensePanel.fetchEvalKey passes it to Downloader.connect.
 */
package com.welneria.framework.license;

import com.install4j.runtime.installer.helper.content.Downloader.ConnectionPreparer;

import java.io.IOException;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;

class KeyRequestPreparer implements ConnectionPreparer {
	final LicensePanel panel;

	KeyRequestPreparer(LicensePanel panel) {
		this.panel = panel;
	}

	public void prepare(URLConnection connection) throws IOException {
		String query = panel.buildRequestBody();
		// The cast assumes an HTTP or HTTPS URL; any other connection type throws
		// ClassCastException.
		HttpURLConnection httpConnection = (HttpURLConnection) connection;
		httpConnection.setRequestMethod("POST");
		httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		httpConnection.setRequestProperty("User-Agent", panel.getUserAgent());
		httpConnection.setRequestProperty("Cache-Control", "no-cache");
		httpConnection.setRequestProperty("Content-Length", String.valueOf(query.length()));
		httpConnection.setDoInput(true);
		httpConnection.setDoOutput(true);
		// The body is written through the connection's output stream, and closing the stream
		// finishes it.
		PrintStream os = new PrintStream(httpConnection.getOutputStream());
		os.print(query);
		os.close();
	}
}
