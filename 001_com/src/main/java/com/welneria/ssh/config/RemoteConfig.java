package com.welneria.ssh.config;

import com.welneria.framework.config.AbstractConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jdom2.Element;

/**
 * SSH configuration state.
 */
public abstract class RemoteConfig extends AbstractConfig {

	public static final String LOCALHOST = "127.0.0.1";
	
	private static final String SSH_ELEMENT_NAME = "ssh";
	
	private static final String ENTRY_ELEMENT_NAME = "entry";

	/** The tunnel mode key. */
	public static final String KEY_TUNNEL_MODE = "tunnelMode";

	/** The hostName key. */
	public static final String KEY_HOST_NAME = "hostName";
	
	/** The port key. */
	public static final String KEY_PORT = "port";
	
	private static final String KEY_VERIFY_HOSTS = "verifyHosts";
	
	/** The known hosts key. */
	private static final String KEY_KNOWN_HOSTS = "knownHosts";
	
	/** The user name key. */
	public static final String KEY_USER_NAME = "userName";

	public static final String DEFAULT_TEXT = "";

	public static final int DEFAULT_PORT = 22;
	
	private static final TunnelMode DEFAULT_TUNNEL_MODE = TunnelMode.DIRECT;

	private static final String DEFAULT_HOST = LOCALHOST;

	private OpenSshConfig openSsh = new OpenSshConfig();
	
	private List<AuthConfig> entries = new ArrayList<>();
	
	private TunnelMode tunnelMode = DEFAULT_TUNNEL_MODE;
	
	private String hostName = DEFAULT_HOST;
	
	/**
	 * Field initialisers run in order: tunnelMode and knownHosts must be set before verifyHosts
	 * calls hasKnownHosts. The abstract getDefaultPort is called during construction, before
	 * subclass fields are initialised.
	 */
	private int port = getDefaultPort();
	
	private String knownHosts = getKnownHostsPath();

	/**
	 * True only in DIRECT mode with an existing known_hosts file at the default path.
	 */
	private boolean verifyHosts = hasKnownHosts();

	/**
	 * @return The default port number.
	 */
	protected abstract int getDefaultPort();

	/**
	 * Call to refresh the state of verifyHosts based on the presence of known_hosts file.
	 */
	public void refreshVerifyHosts() {
		verifyHosts = hasKnownHosts();
	}
	
	/**
	 * @return the openSsh
	 */
	public OpenSshConfig getOpenSsh() {
		return openSsh;
	}

	/**
	 * Returns the specified file in the .ssh directory.
	 * @param name The file name.
	 * @return The file object.
	 */
	private File sshFile(String name) {
		// Resolves relative to the user's home, e.g. name "known_hosts" gives ~/.ssh/known_hosts.
		return new File(System.getProperty("user.home"), ".ssh" + File.separator + name);
	}
	
	/** 
	 * Writes the entire state of this config into a new ssh element.
	 * @param dataElement The element to write into.
	 */
	public void writeInto(Element dataElement) {
		Element sshEle = new Element(SSH_ELEMENT_NAME);
		write(sshEle);
		addChild(sshEle, dataElement);
	}
	
    /**
     * Writes the state of this config object into an ssh element.
     *
     * @param element Element to store this ssh config state into.
     */
    @Override
    public void write(Element element) {
    	super.write(element);
        writeValue(element, KEY_TUNNEL_MODE, tunnelMode, DEFAULT_TUNNEL_MODE);
        writeValue(element, KEY_HOST_NAME, hostName, DEFAULT_HOST);
        writeValue(element, KEY_PORT, port, getDefaultPort());
        // The default compared against is computed from the current mode and file, so a stored
        // flag may be left out when it matches.
        writeValue(element, KEY_VERIFY_HOSTS, verifyHosts, hasKnownHosts());
        writeValue(element, KEY_KNOWN_HOSTS, knownHosts, getKnownHostsPath());
        
        // OpenSSH settings go into their own child element inside this one.
        openSsh.write(element);
        
        // Entries are written in list order; read restores the same order, which the multi-hop
        // description and host key depend on.
        for (AuthConfig entry : entries) {
        	Element entryElem = new Element(ENTRY_ELEMENT_NAME);
        	entry.write(entryElem);
        	element.addContent(entryElem);
        }
    }

    /**
     * Clears the current entries of this config and reads the
     * ssh entries from the root element.
     * @param dataElement The element to read from.
     */
    public void readFrom(Element dataElement) {
    	Element sshRoot = dataElement.getChild(SSH_ELEMENT_NAME);
    	if (sshRoot != null) {
    		read(sshRoot);
    	}
    }
    
    /**
     * Reads the state of this config object from a Jdom ssh element.
     * The {@link #entries} are cleared before being added.
     *
     * @param element The element to read this state from.
     */
    @Override
    public void read(Element element) {
    	super.read(element);
        tunnelMode = (TunnelMode) readEnum(element, KEY_TUNNEL_MODE, tunnelMode);
        hostName = readString(element, KEY_HOST_NAME, hostName);
        port = readValue(element, KEY_PORT, port);
        // Missing values fall back to the computed defaults, not to the current fields.
        knownHosts = readString(element, KEY_KNOWN_HOSTS, getKnownHostsPath());
        // Read after knownHosts so the fallback checks the newly read path and mode.
        verifyHosts = readValue(element, KEY_VERIFY_HOSTS, hasKnownHosts());
        // A fresh object is built so no earlier OpenSSH settings survive a read without that
        // child.
        openSsh = new OpenSshConfig();
        openSsh.read(element);
        // Entries are replaced, never merged with existing ones.
        entries.clear();
        for (Element entryEle : element.getChildren(ENTRY_ELEMENT_NAME)) {
        	AuthConfig entry = new AuthConfig();
        	entry.read(entryEle);
        	entries.add(entry);
        }
    }



	/**
	 * Get the default path to the known_hosts file.
	 * @return The default path.
	 */
	private String getKnownHostsPath() {
		return getKnownHostsFile().getPath();
	}

	/**
	 * @return The default known hosts file.
	 */
	private File getKnownHostsFile() {
		return sshFile("known_hosts");
	}

	/**
	 * @return true if in direct mode and the known hosts file exists.
	 */
	private boolean hasKnownHosts() {
		return tunnelMode == TunnelMode.DIRECT && new File(knownHosts).exists();
	}
	
	/**
     * @return the entries
     */
    public List<AuthConfig> getEntries() {
		return entries;
	}

	/**
	 * @param entries the entries to set
	 */
	public void setEntries(List<AuthConfig> entries) {
		this.entries = entries;
	}

	/**
	 * @return the tunnelMode
	 */
	public TunnelMode getTunnelMode() {
		return tunnelMode;
	}

	/**
	 * @param tunnelMode the tunnelMode to set
	 */
	public void setTunnelMode(TunnelMode tunnelMode) {
	    firePropertyChange("tunnelMode", this.tunnelMode, tunnelMode);
		this.tunnelMode = tunnelMode;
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
	    firePropertyChange("hostName", this.hostName, hostName);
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
	    firePropertyChange("port", this.port, port);
		this.port = port;
	}
	
	/**
     * @return the verifyHosts
     */
    public boolean isVerifyHosts() {
        return verifyHosts;
    }

    /**
     * @param verifyHosts the verifyHosts to set
     */
    public void setVerifyHosts(boolean verifyHosts) {
        firePropertyChange("verifyHosts", this.verifyHosts, verifyHosts);
        this.verifyHosts = verifyHosts;
    }

    /**
     * @return the knownHosts
     */
    public String getKnownHosts() {
        return knownHosts;
    }

    /**
     * @param knownHosts the knownHosts to set
     */
    public void setKnownHosts(String knownHosts) {
    	firePropertyChange("knownHosts", this.knownHosts, knownHosts);
        this.knownHosts = knownHosts;
    }
	
    /**
     * @return A formatted description of these remote settings.
     */
    public String getDescription() {
        // A non-OpenSSH mode with no entries is unconfigured, which also keeps getFirst below from
        // meeting an empty list.
        if (isUnconfigured()) {
            // Styled markup: grey text; the label is user-visible.
            return "{[" + SshMessages.getString("not.configured.label") + "]:f:(128,128,128)}";
        }
        
        StringBuilder description = new StringBuilder();
        switch (tunnelMode) {
	        case DIRECT: {
	        	AuthConfig first = entries.getFirst();
				// Only the first entry names the host, but the port shown is this config's own
				// port.
				description.append(formatDirectLabel(first, first.getHostName() + (isPortShown() ? ":" + port : "")));
	        	break;
	        }
	        case MULTI_HOP: {
	        	description.append(getMultiHopLabel());
				// Colons in user data are escaped inside the styled braces
				description.append(" {");
				for (AuthConfig entry : entries) {
					// Hops appear in list order, e.g. "a\:22 -> b\:22 -> target\:2222".
					description.append(entry.getHostName()).append("\\:").append(entry.getPort()).append(" -> ");
				}
				description.append(hostName);
				if (isPortShown()) {
					description.append("\\:");
					description.append(port);
				}
				// Closes the brace opened above, marking the chain bold.
				description.append(":b}");
	        	break;
	        }
	        case OPENSSH: {
				description.append(formatOpenSshLabel((openSsh.isUseUserName() ? openSsh.getUserName() + "@" : "" ) + openSsh.getHostName()  + (openSsh.isUsePort() ? ":" + openSsh.getPort() : "")));
	        	break;
	        }
	        default:
	        	// Guards against tunnel modes added later without a branch here.
	        	throw new RuntimeException(tunnelMode.name());
        }
        return description.toString();
    }

    protected String formatDirectLabel(AuthConfig first, String serverInfo) {
    	return SshMessages.getBoldArgumentsFormat("direct.ssh.to.0.label", serverInfo);
    }
    
    protected String getMultiHopLabel() {
    	return SshMessages.getString("multi.hop.label");
    }
    
	protected String formatOpenSshLabel(String serverInfo) {
		return SshMessages.getString("openssh.to.0.label", serverInfo);
	}
	
    protected boolean isPortShown() {
    	return true;
    }
    
    /**
     * @return true if this remote is not configured.
     */
    public boolean isUnconfigured() {
        // OpenSSH mode needs no entries, so it always counts as configured.
        return (tunnelMode != TunnelMode.OPENSSH && entries.isEmpty());
    }

    /* (non-Javadoc)
     * @see AbstractConfig#createCopy()
     */
    public RemoteConfig copy() {
        return (RemoteConfig) super.createCopy();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RemoteConfig other = (RemoteConfig) o;
        // openSsh is not compared, so configs that differ only in OpenSSH settings are equal;
        // hashCode matches this.
        return port == other.port &&
               verifyHosts == other.verifyHosts &&
               Objects.equals(entries, other.entries) &&
               tunnelMode == other.tunnelMode &&
               Objects.equals(hostName, other.hostName) &&
               Objects.equals(knownHosts, other.knownHosts);
    }

    @Override
    public int hashCode() {
        return Objects.hash(entries, tunnelMode, hostName, port, verifyHosts, knownHosts);
    }
    
    /**
     * @return An ssh connection key for this remote config.
     */
    public String getHostKey() {
		StringBuilder key = new StringBuilder();
		for (AuthConfig entry : entries) {
			key.append(entry.getHostName());
			key.append("#");
		}
		// Example: entries "a","b" and host "c" give "a#b#c".
		key.append(hostName);
		return key.toString();
    }
    
    /* (non-Javadoc)
     * @see AbstractConfig#createCopy()
     */
    @Override
    public AbstractConfig createCopy() {
        // Delegates to copy, which calls super.createCopy; the two overrides must not both
        // delegate to each other.
        return copy();
    }

}
