/*
 * Declares an agent's configuration: getters for connection, logging, recording and security
 * settings, plus XML export, loading from a file and one setter for the auto-start flag. Being
 * Serializable, implementations can be passed around as objects.
 */
package com.zendeno.attach;

import com.zendeno.attach.hotspot.AttachException;

import java.io.IOException;
import java.io.Serializable;

import net.n3.nanoxml.XMLElement;

public interface AgentSettings extends Serializable {
    int getPort();
    
    boolean isVerbose();
    
    boolean isAutoStart();
    
    boolean isDebug();

    boolean isSecure();

    boolean isLocal();
    
    boolean isCompressed();
    
    int getBufferSize();
    
    String getHost();
    
    String getUser();
    
    String getLogFile();

    boolean isEnabled();
    
    boolean isRecordAllocations();
    
    boolean isRecordCpu();

    XMLElement toXml();

    void loadFromFile(String path) throws IOException, AttachException;

    void setAutoStart(boolean autoStart);
}
