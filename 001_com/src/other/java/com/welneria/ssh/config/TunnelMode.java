/*
 * Lists the ssh tunnel modes, each with a localized label, a key and an optional description.
 * Labels and descriptions are fetched from SshMessages once, when the enum is initialised, so
 * later locale changes do not reach them. toString returns the label, getKey returns the key, and
 * getEnumValues returns every constant.
 */
package com.welneria.ssh.config;

import com.welneria.framework.config.DescribedEnum;
import com.welneria.framework.config.KeyedEnum;
import com.install4j.api.Util;

/**
 * Type of ssh tunnel mode.
 */
public enum TunnelMode implements DescribedEnum, KeyedEnum {

	/**
	 * DIRECT has a null description, so callers of getDescription must handle null.
	 */
	DIRECT(SshMessages.getString("tunnel.mode.direct.radio"), "direct", null),
	MULTI_HOP(SshMessages.getString("tunnel.mode.multi.hop.radio"), "multi", SshMessages.getHtml("openssh.mode.info.multi.hop", "Choose this option to configure an SSH tunnel with one or more hops.<p>This is more general that a direct connection, where you can only define one hop.</p>")),
	/**
	 * The Windows check runs once, at class load, and decides which description text OPENSSH
	 * keeps.
	 */
	OPENSSH(SshMessages.getString("tunnel.mode.openssh.radio"), "openssh", Util.isWindows() ? SshMessages.getHtml("openssh.mode.info.windows", "If selected, your local OpenSSH client will be used and no further setup is required.<p>On Windows, only the built-in OpenSSH client by Microsoft is supported.</p>") : SshMessages.getHtml("openssh.mode.info", "If selected, your local OpenSSH client will be used and no further setup is required."));
	
	/**
	 * The key is kept separate from the localized label, so the identifier given by getKey does
	 * not depend on the display language.
	 */
	private final String key;
	private final String label;
    private final String description;
	
	/**
	 * Create new tunnel mode.
	 * @param label The label.
	 * @param key The key.
	 * @param description The description.
	 */
	TunnelMode(String label, String key, String description) {
		this.key = key;
		this.label = label;
		this.description = description;
	}

    /**
     * @see DescribedEnum#getDescription()
     */
    @Override
    public String getDescription() {
        return description;
    }

	/**
	 * @see Object#toString()
	 */
	@Override
	public String toString() {
		return label;
	}
    
    /* (non-Javadoc)
     * @see KeyedEnum#getKey()
     */
    @Override
    public String getKey() {
        return key;
    }

	/** @return All values of this type. */
	public TunnelMode[] allValues() {
		return values();
	}

    /* (non-Javadoc)
     * @see KeyedEnum#getEnumValues()
     */
    @Override
    public Enum[] getEnumValues() {
        return allValues();
    }
}
