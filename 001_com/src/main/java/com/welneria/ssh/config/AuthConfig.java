package com.welneria.ssh.config;

import com.welneria.framework.config.AbstractConfig;
import com.welneria.framework.config.ValidationError;

import java.io.File;
import java.util.Objects;

import org.jdom2.Element;

/**
 * Configuration of ssh state.
 */
public class AuthConfig extends AbstractConfig {

	public static final String KEY_AUTHENTICATION = "authentication";

	public static final String KEY_KEY_FILE = "keyFile";

	private static final String DEFAULT_HOST_NAME = "";

	private static final AuthType DEFAULT_AUTHENTICATION = AuthType.PASSWORD;

	private static final String DEFAULT_USER_NAME = "";
	
    /**
     * Checked in this order; the first one found in ~/.ssh wins.
     */
    private static String[] DEFAULT_KEY_FILE_NAMES = new String[] { "id_rsa", "id_ecdsa", "id_ecdsa_sk", "id_ed25519", "id_ed25519_sk" };
	
	private String hostName = DEFAULT_HOST_NAME;
	private int port = RemoteConfig.DEFAULT_PORT;
	private String userName = DEFAULT_USER_NAME;
	private AuthType authentication = DEFAULT_AUTHENTICATION;
	private String keyFile = RemoteConfig.DEFAULT_TEXT;
	
	/**
	 * Construct new ssh state.
	 */
	public AuthConfig() {
		super();
	}

	/**
	 * If the identity file exists, set the authentication to
	 * key as the default, otherwise password.
	 */
	public void autoDetectAuthentication() {
		// Runs only when called, not at construction or read.
		File identityFile = findDefaultKeyFile();
		if (identityFile != null) {
			// The key file path is set only when a file is found; with no match the earlier path
			// stays.
			keyFile = identityFile.getPath();
			authentication = AuthType.PRIVATE_KEY;
		} else {
			authentication = AuthType.PASSWORD;
		}
	}
	
	/**
	 * Check for any default keys in the users home {@code .ssh} directory.
	 * @return The detected file, or null if nothing is found.
	 */
	private File findDefaultKeyFile() {
		for (String keyFileItem : DEFAULT_KEY_FILE_NAMES) {
			File keyFileDefault = sshFile(keyFileItem);
			if (keyFileDefault.exists()) {
				return keyFileDefault;
			}
		}
		// Null means no default key exists, leading to password authentication.
		return null;
	}

	/**
	 * Returns the specified file in the .ssh directory.
	 * @param name The file name.
	 * @return The file object.
	 */
	private File sshFile(String name) {
		return new File(System.getProperty("user.home"), ".ssh" + File.separator + name);
	}
	
    /**
     * Writes the state of this config object into an ssh element.
     *
     * @param dataElement the jdom element to store this ssh config state into.
     */
    @Override
    public void write(Element dataElement) {
    	super.write(dataElement);
        writeValue(dataElement, RemoteConfig.KEY_HOST_NAME, hostName, DEFAULT_HOST_NAME);
        writeValue(dataElement, RemoteConfig.KEY_PORT, port, RemoteConfig.DEFAULT_PORT);
        writeValue(dataElement, RemoteConfig.KEY_USER_NAME, userName, DEFAULT_USER_NAME);
        writeValue(dataElement, KEY_AUTHENTICATION, authentication, DEFAULT_AUTHENTICATION);
        writeValue(dataElement, KEY_KEY_FILE, keyFile, RemoteConfig.DEFAULT_TEXT);
    }

    /**
     * Reads the state of this config object from a Jdom ssh element.
     *
     * @param dataElement the element to read this state from.
     */
    @Override
    public void read(Element dataElement) {
    	super.read(dataElement);
        // Current values serve as fallbacks for missing keys.
        hostName = readString(dataElement, RemoteConfig.KEY_HOST_NAME, hostName);
        port = readValue(dataElement, RemoteConfig.KEY_PORT, port);
        userName = readString(dataElement, RemoteConfig.KEY_USER_NAME, userName);
        authentication = (AuthType) readEnum(dataElement, KEY_AUTHENTICATION, authentication);
        keyFile = readString(dataElement, KEY_KEY_FILE, keyFile);
    }

    /**
     * @return the hostName
     */
    public String getHostName() {
        return hostName;
    }

    /**
     * @param hostName the hostName to set
     */
    public void setHostName(String hostName) {
        // Property names reuse the persisted keys, so listeners and storage share one name.
        firePropertyChange(RemoteConfig.KEY_HOST_NAME, this.hostName, hostName);
        this.hostName = hostName;
    }

    /**
     * @return the port
     */
    public int getPort() {
        return port;
    }

    /**
     * @param port the port to set
     */
    public void setPort(int port) {
        firePropertyChange(RemoteConfig.KEY_PORT, this.port, port);
        this.port = port;
    }

    /**
     * @return the userName
     */
    public String getUserName() {
        return userName;
    }

    /**
     * @param userName the userName to set
     */
    public void setUserName(String userName) {
        firePropertyChange(RemoteConfig.KEY_USER_NAME, this.userName, userName);
        this.userName = userName;
    }

    /**
     * @return the authentication
     */
    public AuthType getAuthentication() {
        return authentication;
    }

    /**
     * @param authentication the authentication to set
     */
    public void setAuthentication(AuthType authentication) {
        firePropertyChange(KEY_AUTHENTICATION, this.authentication, authentication);
        this.authentication = authentication;
    }

    /**
     * @return the keyFile
     */
    public String getKeyFile() {
        return keyFile;
    }

    /**
     * @param keyFile the keyFile to set
     */
    public void setKeyFile(String keyFile) {
        firePropertyChange(KEY_KEY_FILE, this.keyFile, keyFile);
        this.keyFile = keyFile;
    }

	/**
	 * @return An error for the first invalid value, otherwise the result of the base validation.
	 */
	@Override
	public ValidationError validate() {
		// Checks run in a fixed order and only the first failure is reported: user, host, port,
		// then key file.
		if (userName.isEmpty()) {
			return new ValidationError(SshMessages.getString("enter.user.name.alert"), RemoteConfig.KEY_USER_NAME);
		}
		if (hostName.isEmpty()) {
			return new ValidationError(SshMessages.getString("enter.host.name.alert"), RemoteConfig.KEY_HOST_NAME);
		}
		// Valid TCP ports are 1 to 65535; 0 and negatives are rejected.
		if (port <= 0 || port > 65535) {
			return new ValidationError(SshMessages.getString("enter.port.value.alert"), RemoteConfig.KEY_PORT);
		}
		switch (authentication) {
			case PRIVATE_KEY:
				// Only key authentication needs a file; password mode skips this check.
				if (keyFile.isEmpty()) {
					return new ValidationError(SshMessages.getString("select.private.key.file.alert"), KEY_KEY_FILE);
				}
				break;
			case PASSWORD:
			default:
				break;
		}
        // Base validation runs only when all SSH-specific checks pass.
        return super.validate();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AuthConfig other = (AuthConfig) o;
        return port == other.port &&
               Objects.equals(hostName, other.hostName) &&
               Objects.equals(userName, other.userName) &&
               authentication == other.authentication &&
               Objects.equals(keyFile, other.keyFile);
    }

    @Override
    public int hashCode() {
        return Objects.hash(hostName, port, userName, authentication, keyFile);
    }
}
