package com.welneria.ssh.config;

public interface TunnelSettings {

	/**
	 * Returns the type of remote connection.
	 */
	RemoteType getRemoteType();

	/**
	 * Set remote type.
	 * @param remoteType Type of remote connection.
	 */
	void setRemoteType(RemoteType remoteType);

	/**
	 * Returns the host name or IP address.
	 */
	String getHostName();

	/**
	 * Sets the host name.
	 * @param hostName Host name/ip address.
	 */
	void setHostName(String hostName);

	/**
	 * Returns the port.
	 */
	int getPort();

	/**
	 * Sets the port.
	 * @param port The port.
	 */
	void setPort(int port);

    /**
     * @return the remote config
     */
    RemoteConfig getRemoteConfig();

    /**
     * Sets the remote config.
     * @param remoteConfig the remote config details to set.
     */
    void setRemoteConfig(RemoteConfig remoteConfig);

}
