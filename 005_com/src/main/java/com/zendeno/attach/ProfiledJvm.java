/*
 * Describes a JVM that an agent has prepared for profiling, exposes it through the AgentSettings
 * and JvmEntry getters, and round-trips it through a profiled XML element. One constructor builds
 * it from the numeric values read for a pid and derives the two names. The other restores every
 * field, names included, from XML written by toXml. Several getters report fields under other
 * names: getPort gives the pid, getHost the protocol version, getBufferSize the profiling port,
 * getUser the name with port and getLogFile the display name.
 */
package com.zendeno.attach;

import net.n3.nanoxml.IXMLElement;
import net.n3.nanoxml.XMLElement;

public class ProfiledJvm implements AgentSettings, JvmEntry {
    public static final String ELEMENT_NAME = "profiled";

    private static final String TAG_AVAILABLE = "available";
    private static final String TAG_IBM = "ibm";

    private final int pid;
    private final String protocolVersion;
    private final int profilingPort;
    private final boolean available;
    private final boolean ibm;
    private String displayName;
    /**
     * Set in initNames for the numeric constructor; read as stored for the XML one.
     */
    private String nameWithPort;

    public ProfiledJvm(int pid, int protocolVersion, int profilingPort, boolean available, boolean ibm) {
        this.pid = pid;
        // Stored as text; the XML constructor leaves it null when the attribute is absent.
        this.protocolVersion = String.valueOf(protocolVersion);
        this.profilingPort = profilingPort;
        this.available = available;
        this.ibm = ibm;
        initNames();
    }

    public ProfiledJvm(IXMLElement xmlElement) {
        // Missing numeric attributes default to 0 and missing flags to false; a non-numeric id or
        // port throws NumberFormatException.
        pid = Integer.parseInt(xmlElement.getAttribute("id", "0"));
        displayName = xmlElement.getAttribute("displayName", null);
        nameWithPort = xmlElement.getAttribute("nameWithPort", null);
        profilingPort = Integer.parseInt(xmlElement.getAttribute("profilingPort", "0"));
        protocolVersion = xmlElement.getAttribute("protocolVersion", null);
        available = Boolean.parseBoolean(xmlElement.getAttribute(TAG_AVAILABLE, "false"));
        ibm = Boolean.parseBoolean(xmlElement.getAttribute(TAG_IBM, "false"));
    }

    private void initNames() {
        displayName = AttachMessages.getString("jvm.prepared.for.profiling.on.port.0", String.valueOf(profilingPort));
        // With pid 4711 this appends " [4711]" to the localized display name.
        nameWithPort = displayName + " [" + pid + "]";
    }

    public int getId() {
        return pid;
    }

    @Override
    public int getPort() {
        return pid;
    }

    @Override
    public boolean isVerbose() {
        return false;
    }

    @Override
    public String getHost() {
        return protocolVersion;
    }

    @Override
    public boolean isAutoStart() {
        return true;
    }

    @Override
    public boolean isDebug() {
        // Reports true exactly when the JVM is not available.
        return !available;
    }

    @Override
    public boolean isSecure() {
        // True only for an unavailable JVM with no positive profiling port, for example port 0
        // with available false.
        return profilingPort <= 0 && isDebug();
    }

    @Override
    public boolean isLocal() {
        return false;
    }

    @Override
    public boolean isCompressed() {
        return false;
    }

    @Override
    public int getBufferSize() {
        return profilingPort;
    }

    @Override
    public String getUser() {
        return nameWithPort;
    }

    @Override
    public String getLogFile() {
        return displayName;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public boolean isRecordAllocations() {
        return false;
    }

    @Override
    public boolean isRecordCpu() {
        return false;
    }

    public boolean isIbm() {
        return ibm;
    }

    @Override
    public XMLElement toXml() {
        final XMLElement xmlElement = new XMLElement(ELEMENT_NAME);
        // profilingPort, available and ibm are always set; the other attributes go through
        // AttachableVm.setOptionalAttribute.
        AttachableVm.setOptionalAttribute(xmlElement, "id", String.valueOf(pid));
        AttachableVm.setOptionalAttribute(xmlElement, "displayName", displayName);
        AttachableVm.setOptionalAttribute(xmlElement, "nameWithPort", nameWithPort);
        xmlElement.setAttribute("profilingPort", String.valueOf(profilingPort));
        AttachableVm.setOptionalAttribute(xmlElement, "protocolVersion", protocolVersion);
        xmlElement.setAttribute(TAG_AVAILABLE, String.valueOf(available));
        xmlElement.setAttribute(TAG_IBM, String.valueOf(ibm));
        return xmlElement;
    }

    @Override
    public void loadFromFile(String file) {
    }

    @Override
    public void setAutoStart(boolean autoStart) {
    }

    @Override
    public String toString() {
        return "ProfiledJvm{" +
                "id=" + pid +
                ", port=" + profilingPort +
                ", protocolVersion=" + protocolVersion +
                ", available=" + available +
                ", ibm=" + ibm +
                '}';
    }
}
