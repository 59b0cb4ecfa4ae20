/*
 * Models one SSH hop, with host, port, user and either a password or a private key file. It saves
 * and restores these as XML values, reports each setter change through notifyChange, and checks
 * the fields before use. The host and port tags are shared with TunnelSettings, so a hop and the
 * tunnel target store those values under the same names.
 */
package com.zendeno.ssh;

import com.welneria.framework.config.ValidationError;
import com.welneria.framework.util.XmlEnum;
import com.zendeno.settings.PathListSupport;

import java.io.File;

import org.jdom2.Element;

public class SshHostEntry extends PathListSupport {
	public static final int DEFAULT_PORT = 22;
	
	public static final String USER_NAME_TAG = "userName";
	public static final String AUTHENTICATION_TAG = "authentication";
	public static final String KEY_FILE_TAG = "keyFile";

	private String hostName = "";
	private int port = DEFAULT_PORT;
	private String userName = "";
	private AuthMethod authentication = AuthMethod.PASSWORD;
	private String keyFile = "";

	/**
	 * Checks ~/.ssh/id_rsa first, then ~/.ssh/id_dsa. If neither exists, it switches to password
	 * but leaves any earlier keyFile value in place.
	 */
	public void detectDefaultKey() {
		File key = sshFile("id_rsa");

		if (!key.exists()) {
			key = sshFile("id_dsa");
		}

		if (key.exists()) {
			keyFile = key.getPath();
			authentication = AuthMethod.PRIVATE_KEY;
		} else {
			authentication = AuthMethod.PASSWORD;
		}
	}

	private File sshFile(String child) {
		return new File(System.getProperty("user.home"), ".ssh" + File.separator + child);
	}

	@Override
	public void writeSettings(Element element) {
		super.writeSettings(element);
		writeValue(element, TunnelSettings.HOST_NAME_TAG, hostName);
		writeValue(element, TunnelSettings.PORT_TAG, port);
		writeValue(element, USER_NAME_TAG, userName);
		writeValue(element, AUTHENTICATION_TAG, (XmlEnum) authentication);
		writeValue(element, KEY_FILE_TAG, keyFile);
	}

	@Override
	public void readSettings(Element element) {
		// Current field values act as defaults, so tags missing from the element keep what the
		// object already holds.
		super.readSettings(element);
		hostName = readValue(element, TunnelSettings.HOST_NAME_TAG, hostName);
		port = readValue(element, TunnelSettings.PORT_TAG, port);
		userName = readValue(element, USER_NAME_TAG, userName);
		authentication = (AuthMethod) readValue(element, AUTHENTICATION_TAG, authentication);
		keyFile = readValue(element, KEY_FILE_TAG, keyFile);
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		// The old and new values are passed before the field is overwritten.
		notifyChange("hostName", this.hostName, hostName);
		this.hostName = hostName;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		notifyChange("port", this.port, port);
		this.port = port;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		notifyChange("userName", this.userName, userName);
		this.userName = userName;
	}

	public AuthMethod getAuthentication() {
		return authentication;
	}

	public void setAuthentication(AuthMethod authentication) {
		notifyChange("authentication", this.authentication, authentication);
		this.authentication = authentication;
	}

	public String getKeyFile() {
		return keyFile;
	}

	public void setKeyFile(String keyFile) {
		notifyChange("keyFile", this.keyFile, keyFile);
		this.keyFile = keyFile;
	}

	@Override
	public ValidationError validate() {
		if (userName.isEmpty()) {
			return new ValidationError("Please enter a user name", USER_NAME_TAG);
		}

		if (hostName.isEmpty()) {
			return new ValidationError("Please enter a host name", TunnelSettings.HOST_NAME_TAG);
		}

		// Accepts only 1 to 65535, the range of TCP ports.
		if (port <= 0 || port > 65535) {
			return new ValidationError("Please enter a port value between 1 and 65535", TunnelSettings.PORT_TAG);
		}

		switch (authentication) {
			case PRIVATE_KEY:
				// A key file is required only for private-key authentication; password entries
				// skip this check.
				if (keyFile.isEmpty()) {
					return new ValidationError("Please select a private key file", KEY_FILE_TAG);
				}

				break;

			default:
				break;
		}

		return super.validate();
	}
}
