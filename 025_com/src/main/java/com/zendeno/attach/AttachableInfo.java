/*
 * Declares the serializable, read-only view of one attachable JVM: its id, profiling,
 * GUI-connection and offline flags, port, protocol version, names, filter and agent state, and its
 * XML form.
 */
package com.zendeno.attach;

import java.io.Serializable;

import net.n3.nanoxml.XMLElement;

public interface AttachableInfo extends Serializable {
    public int getId();

    public boolean isProfiled();

    public boolean isConnectedToGui();

    public boolean isOffline();

    public int getProfilingPort();

    public String getProtocolVersion();

    public String getNameWithPort();

    public String getDisplayName();

    public boolean isFilteredOut();

    public boolean isAgentLoaded();

    public boolean isAgentLoadable();

    public XMLElement toXml();
}
