/*
 * Describes how to reach a profiled JVM over SSH: an ordered list of host entries, the tunnel
 * layout, the target host and port, host-key checking, and how the profiling port is chosen. It
 * saves and restores itself to XML, with each host entry written as its own child element.
 * setHostEntries is the only setter that does not call notifyChange. describe turns the current
 * state into a one-line markup summary.
 */
package com.zendeno.ssh;

import com.welneria.framework.util.ModelObject;
import com.welneria.framework.util.XmlEnum;
import com.zendeno.settings.PathListSupport;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

public class TunnelSettings extends PathListSupport {
	private static final String ENTRY_TAG = "entry";
	public static final String TUNNEL_MODE_TAG = "tunnelMode";
	public static final String HOST_NAME_TAG = "hostName";
	public static final String PORT_TAG = "port";
	private static final String VERIFY_HOSTS_TAG = "verifyHosts";
	private static final String KNOWN_HOSTS_TAG = "knownHosts";
	private static final String SSH_MODE_TAG = "sshMode";

	private List<SshHostEntry> hostEntries = new ArrayList<>();
	private TunnelMode tunnelMode = TunnelMode.DIRECT;
	private String hostName = "127.0.0.1";
	/**
	 * The default profiling target is port 8849 on the loopback address.
	 */
	private int port = 8849;
	private ProfilingPortMode sshMode = ProfilingPortMode.ATTACH;
	private boolean verifyHosts = false;
	private String knownHosts = "";

	/**
	 * Host-key checking is switched on only when ~/.ssh/known_hosts exists and the mode is DIRECT;
	 * otherwise it is switched off. When the file is missing, knownHosts keeps its old value.
	 */
	public void loadKnownHosts() {
		File knownHostsFile = sshFile("known_hosts");

		if (knownHostsFile.exists()) {
			knownHosts = knownHostsFile.getPath();
			verifyHosts = tunnelMode == TunnelMode.DIRECT;
		} else {
			verifyHosts = false;
		}
	}

	private File sshFile(String child) {
		return new File(System.getProperty("user.home"), ".ssh" + File.separator + child);
	}

	@Override
	public void writeSettings(Element element) {
		super.writeSettings(element);
		writeValue(element, TUNNEL_MODE_TAG, (XmlEnum) tunnelMode);
		writeValue(element, HOST_NAME_TAG, hostName);
		writeValue(element, PORT_TAG, port);
		writeValue(element, VERIFY_HOSTS_TAG, verifyHosts);
		writeValue(element, KNOWN_HOSTS_TAG, knownHosts);
		writeValue(element, SSH_MODE_TAG, (XmlEnum) sshMode);

		for (SshHostEntry hostEntry : hostEntries) {
			Element entry = new Element(ENTRY_TAG);
			hostEntry.writeSettings(entry);
			element.addContent(entry);
		}
	}

	@Override
	public void readSettings(Element element) {
		super.readSettings(element);
		tunnelMode = (TunnelMode) readValue(element, TUNNEL_MODE_TAG, tunnelMode);
		hostName = readValue(element, HOST_NAME_TAG, hostName);
		port = readValue(element, PORT_TAG, port);
		verifyHosts = readValue(element, VERIFY_HOSTS_TAG, verifyHosts);
		knownHosts = readValue(element, KNOWN_HOSTS_TAG, knownHosts);
		// When the tag is missing this reads MANUAL, not the current value, so old files without
		// it load as manual port mode even though new objects start as ATTACH.
		sshMode = (ProfilingPortMode) readValue(element, SSH_MODE_TAG, ProfilingPortMode.MANUAL);
		// Cleared first so that reading twice does not duplicate entries.
		hostEntries.clear();

		for (Element entry : (List<Element>) element.getChildren()) {
			SshHostEntry hostEntry = new SshHostEntry();
			hostEntry.readSettings(entry);
			hostEntries.add(hostEntry);
		}
	}

	public List<SshHostEntry> getHostEntries() {
		return hostEntries;
	}

	public void setHostEntries(List<SshHostEntry> hostEntries) {
		this.hostEntries = hostEntries;
	}

	public TunnelMode getTunnelMode() {
		return tunnelMode;
	}

	public void setTunnelMode(TunnelMode tunnelMode) {
		notifyChange("tunnelMode", this.tunnelMode, tunnelMode);
		this.tunnelMode = tunnelMode;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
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

	public boolean isVerifyHosts() {
		return verifyHosts;
	}

	public void setVerifyHosts(boolean strictHostKeyChecking) {
		notifyChange("verifyHosts", this.verifyHosts, strictHostKeyChecking);
		this.verifyHosts = strictHostKeyChecking;
	}

	public String getKnownHosts() {
		return knownHosts;
	}

	public void setKnownHosts(String knownHosts) {
		notifyChange("knownHosts", this.knownHosts, knownHosts);
		this.knownHosts = knownHosts;
	}

	public ProfilingPortMode getSshMode() {
		return sshMode;
	}

	public void setSshMode(ProfilingPortMode sshMode) {
		notifyChange("sshMode", this.sshMode, sshMode);
		this.sshMode = sshMode;
	}

	public String describe() {
		if (hasNoHosts()) {
			// Returns a fixed placeholder when there are no host entries, before any mode check.
			return "{[not configured]:f:(128,128,128)}";
		}

		StringBuilder builder = new StringBuilder();

		switch (tunnelMode) {
			case DIRECT:
				// DIRECT describes only the first entry's host, and pairs it with this object's
				// own port, not that entry's port.
				SshHostEntry hostEntry = hostEntries.get(0);

				if (sshMode == ProfilingPortMode.ATTACH) {
					builder.append("Attach with direct");
				} else {
					builder.append("Direct");
				}

				builder.append(" SSH to {");
				builder.append(hostEntry.getHostName());

				if (sshMode == ProfilingPortMode.MANUAL) {
					// Colons inside the braces are written as backslash-colon; only the closing
					// ":b}" is written without one.
					builder.append("\\:");
					builder.append(port);
				}

				builder.append(":b}");
				break;

			case MULTI_HOP:
				if (sshMode == ProfilingPortMode.ATTACH) {
					builder.append("Attach with multi-hop");
				} else {
					builder.append("Multi-hop");
				}

				builder.append(" {");

				for (SshHostEntry entry : hostEntries) {
					builder.append(entry.getHostName()).append("\\:").append(entry.getPort()).append(" -> ");
				}

				builder.append(hostName);

				if (sshMode == ProfilingPortMode.MANUAL) {
					builder.append("\\:");
					builder.append(port);
				}

				builder.append(":b}");
				break;

			default:
				throw new RuntimeException(tunnelMode.name());
		}

		return builder.toString();
	}

	public boolean hasNoHosts() {
		return hostEntries.isEmpty();
	}

	public TunnelSettings asTunnelSettings() {
		// Calls the superclass method directly, so the overrides below that use this method do not
		// recurse.
		return (TunnelSettings) super.asPathList();
	}

	@Override
	public PathListSupport asPathList() {
		return asTunnelSettings();
	}

	@Override
	public ModelObject asModelObject() {
		return asTunnelSettings();
	}
}
