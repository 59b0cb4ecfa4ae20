/*
 * Describes a JVM already prepared for profiling on a port, either built from numbers or read back
 * from an XML element. It writes itself to XML with the same attribute names the XML constructor
 * reads, so the two forms round-trip. Its flags are fixed, except inaccessibility, which is the
 * negation of available.
 */
package com.zendeno.attach;

import net.n3.nanoxml.IXMLElement;
import net.n3.nanoxml.XMLElement;

public class ProfiledJvm implements AttachableInfo {
    public static final String PROFILED_TAG = "profiled";

    private static final String AVAILABLE_TAG = "available";

    private final String jvmId;
    private final String protocolVersion;
    private final int profilingPort;
    private final boolean available;
    private String displayName;
    private String nameWithPort;

    /**
     * Id and protocol version are stored as strings, and the names are built from the port and id.
     * For example, id 1234 on port 8849 gives a nameWithPort of the localized port message
     * followed by " [1234]".
     */
    public ProfiledJvm(int jvmId, int protocolVersion, int profilingPort, boolean available) {
        this.jvmId = String.valueOf(jvmId);
        this.protocolVersion = String.valueOf(protocolVersion);
        this.profilingPort = profilingPort;
        this.available = available;
        initNames();
    }

    /**
     * Names are taken as stored, not rebuilt from the message. A missing id, name or
     * protocolVersion stays null, and a missing port becomes 0 while a non-numeric one throws
     * NumberFormatException. available is true only for the text true in any case.
     */
    public ProfiledJvm(IXMLElement xml) {
        jvmId = xml.getAttribute("id", null);
        displayName = xml.getAttribute("displayName", null);
        nameWithPort = xml.getAttribute("nameWithPort", null);
        profilingPort = Integer.parseInt(xml.getAttribute("profilingPort", "0"));
        protocolVersion = xml.getAttribute("protocolVersion", null);
        available = Boolean.parseBoolean(xml.getAttribute(AVAILABLE_TAG, "false"));
    }

    /**
     * Must run after jvmId and profilingPort are set, since both names are derived from them.
     */
    private void initNames() {
        this.displayName = AttachMessages.getString("jvm.prepared.for.profiling.on.port.0", new Object[]{String.valueOf(profilingPort)});
        this.nameWithPort = displayName + " [" + jvmId + "]";
    }

    @Override
    public String getId() {
        return jvmId;
    }

    @Override
    public String getProtocolVersion() {
        return protocolVersion;
    }

    @Override
    public boolean isTemporary() {
        return false;
    }

    @Override
    public boolean isProfiled() {
        return true;
    }

    @Override
    public boolean isInaccessible() {
        return !available;
    }

    @Override
    public boolean isDumpable() {
        return false;
    }

    @Override
    public int getPort() {
        return profilingPort;
    }

    @Override
    public String getNameWithPort() {
        return nameWithPort;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public boolean isSuspended() {
        return false;
    }

    @Override
    public boolean isLocked() {
        return false;
    }

    @Override
    public boolean isDeleted() {
        return false;
    }

    @Override
    public XMLElement toXml() {
        // profilingPort and available are always written, while the other attributes go through
        // setAttributeIfPresent.
        XMLElement xml = new XMLElement(PROFILED_TAG);
        Attachable.setAttributeIfPresent(xml, "id", jvmId);
        Attachable.setAttributeIfPresent(xml, "displayName", displayName);
        Attachable.setAttributeIfPresent(xml, "nameWithPort", nameWithPort);
        xml.setAttribute("profilingPort", String.valueOf(profilingPort));
        Attachable.setAttributeIfPresent(xml, "protocolVersion", protocolVersion);
        xml.setAttribute(AVAILABLE_TAG, String.valueOf(available));
        return xml;
    }

    @Override
    public String toString() {
        return "ProfiledJvm{" +
                "id=" + jvmId +
                ", port=" + profilingPort +
                ", protocolVersion=" + protocolVersion +
                ", available=" + available +
                '}';
    }
}
