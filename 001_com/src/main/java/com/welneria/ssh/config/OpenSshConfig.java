/*
 * Holds the settings for starting a local OpenSSH client: a host name, a port and a user name,
 * each of the last two paired with a flag, plus a free options string. Each setter fires a
 * property change and only then assigns the field. write puts all six values into one nested
 * "openSsh" element under the given element. read restores them from that child only if it exists,
 * keeping the current values otherwise. RemoteConfig builds a fresh instance and reads it from its
 * own ssh element, so the nesting keeps these keys apart from the host name and port that
 * RemoteConfig writes there too.
 */
package com.welneria.ssh.config;

import com.welneria.framework.config.AbstractConfig;

import org.jdom2.Element;

/**
 * Configuration of how standard OpenSSH is invoked.
 */
@SuppressWarnings("javadoc")
public class OpenSshConfig extends AbstractConfig {
	
	/**
	 * write and read both use this name, so changing it leaves data saved under the old name
	 * unread.
	 */
	private static final String OPEN_SSH_ELEMENT_NAME = "openSsh";
	
	private static final String KEY_USE_PORT = "usePort";
	
	private static final String KEY_USE_USER_NAME = "useUserName";
	
	private static final String KEY_OPTIONS = "options";

    private static final String DEFAULT_TEXT = "";

    /**
     * With both flags false, RemoteConfig's OpenSSH description shows the host name alone, with no
     * user prefix or port suffix, until a flag is set.
     */
    private static final boolean DEFAULT_USE_PORT = false;
    private static final boolean DEFAULT_USE_USER_NAME = false;

    private static final String DEFAULT_USER_NAME = "";

	private String hostName = DEFAULT_TEXT;
	private boolean usePort = DEFAULT_USE_PORT;
	/**
	 * Starts at RemoteConfig.DEFAULT_PORT (22) and keeps its value while usePort is false.
	 */
	private int port = RemoteConfig.DEFAULT_PORT;
	private boolean useUserName = DEFAULT_USE_USER_NAME;
	private String userName = DEFAULT_USER_NAME;
	private String options = DEFAULT_TEXT;
	
	/**
     * Construct new open ssh config.
     */
    public OpenSshConfig() {
        super();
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
    	// The field still holds the old value while the event is fired, because it is assigned
    	// only afterwards; the same order holds in every setter here.
    	firePropertyChange("hostName", this.hostName, hostName);
        this.hostName = hostName;
    }
    
    /**
     * @return the usePort
     */
    public boolean isUsePort() {
        return usePort;
    }

    /**
     * @param usePort the usePort to set
     */
    public void setUsePort(boolean usePort) {
    	firePropertyChange("usePort", this.usePort, usePort);
        this.usePort = usePort;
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
    	firePropertyChange("port", this.port, port);
        this.port = port;
    }
    
    /**
     * @return the useUserName
     */
    public boolean isUseUserName() {
        return useUserName;
    }

    /**
     * @param useUserName the useUserName to set
     */
    public void setUseUserName(boolean useUserName) {
    	firePropertyChange("useUserName", this.useUserName, useUserName);
        this.useUserName = useUserName;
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
    	firePropertyChange("userName", this.userName, userName);
        this.userName = userName;
    }

    /**
     * @return the options
     */
    public String getOptions() {
        return options;
    }

    /**
     * @param options the options to set
     */
    public void setOptions(String options) {
    	firePropertyChange("options", this.options, options);
        this.options = options;
    }

    /* (non-Javadoc)
     * @see AbstractConfig#write(Element)
     */
    @Override
    public void write(Element dataElement) {
        super.write(dataElement);

        // Keeping the values in a separate child stops the hostName and port keys from clashing
        // with the ones RemoteConfig writes into the parent element.
        Element openSshElem = new Element(OPEN_SSH_ELEMENT_NAME);

        writeValue(openSshElem, RemoteConfig.KEY_HOST_NAME, hostName, DEFAULT_TEXT);
        writeValue(openSshElem, KEY_USE_PORT, usePort, DEFAULT_USE_PORT);
        writeValue(openSshElem, RemoteConfig.KEY_PORT, port, RemoteConfig.DEFAULT_PORT);
        writeValue(openSshElem, KEY_USE_USER_NAME, useUserName, DEFAULT_USE_USER_NAME);
        writeValue(openSshElem, RemoteConfig.KEY_USER_NAME, userName, DEFAULT_USER_NAME);
        writeValue(openSshElem, KEY_OPTIONS, options, DEFAULT_TEXT);

        // The child is attached only after all six values have been written into it.
        addChild(openSshElem, dataElement);
    }

    /* (non-Javadoc)
     * @see AbstractConfig#read(Element)
     */
    @Override
    public void read(Element dataElement) {
        super.read(dataElement);
        
        // If this child is absent, all fields keep their current values. If it is present, each
        // read passes the current field as the fallback value.
        Element openSshElem = dataElement.getChild(OPEN_SSH_ELEMENT_NAME);
        if (openSshElem != null) {
	        hostName = readString(openSshElem, RemoteConfig.KEY_HOST_NAME, hostName);
	        usePort = readValue(openSshElem, KEY_USE_PORT, usePort);
	        port = readValue(openSshElem, RemoteConfig.KEY_PORT, port);
	        useUserName = readValue(openSshElem, KEY_USE_USER_NAME, useUserName);
	        userName = readString(openSshElem, RemoteConfig.KEY_USER_NAME, userName);
	        options = readString(openSshElem, KEY_OPTIONS, options);
        }
    }

}
