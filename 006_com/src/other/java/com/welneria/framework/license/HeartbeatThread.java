/*
 * Keeps a license-server connection alive by writing false to the socket about once a second. If a
 * write fails, it shuts down, clears LicenseValidator.activeConnection and posts the expiry
 * handler to the event thread. shutdown writes true and closes the socket. It and sendPing are
 * synchronized, so a ping never interleaves with the shutdown write.
 */
package com.welneria.framework.license;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Date;

import javax.swing.SwingUtilities;

class HeartbeatThread extends Thread {

	private Socket socket;
	private DataOutputStream out;
	LicenseExpiryHandler expiryHandler;
	private String key;
	private int port;
	
	private boolean stopped = false;
	
	public HeartbeatThread(Socket socket, DataOutputStream out, LicenseExpiryHandler handler, String key, int port) {
		this.socket = socket;
		this.out = out;
		expiryHandler = handler;
		this.key = key;
		this.port = port;
		setPriority(MAX_PRIORITY);
	}
	
	@Override
	public void run() {
		while (true) {
			try {
				sleep(1000);
			}
			catch (InterruptedException ex) {}
			
			// stopped is checked after each sleep, so the loop ends within about a second of
			// shutdown and sends no ping after it.
			if (stopped) break;
			sendPing();
		}
	}
	
	public String getKey() {
		return key;
	}
	
	public int getPort() {
		return port;
	}
	
	public synchronized void shutdown() {
		stopped = true;
		
		try {
			// Writes true, unlike the false of each ping, before closing the socket. Write errors
			// are ignored because the socket is being closed anyway.
			out.writeBoolean(true);
			socket.close();
		}
		catch (IOException ex) {}
	}
	
	private synchronized void sendPing() {
		try {
			// When the debug system property is "true", each ping and any failure are logged to
			// stderr.
			if (Boolean.getBoolean(LicenseValidator.DEBUG_TIMEOUT_PROPERTY))
				System.err.println("Checking at " + new Date());
			out.writeBoolean(false);
		}
		catch (Exception e) {

			if (Boolean.getBoolean(LicenseValidator.DEBUG_TIMEOUT_PROPERTY)) {
				System.err.println("Exit");
				e.printStackTrace();
			}

			shutdown();
			LicenseValidator.activeConnection = null;
			SwingUtilities.invokeLater(new HeartbeatFailureHandler(this));
		}
	}
}
