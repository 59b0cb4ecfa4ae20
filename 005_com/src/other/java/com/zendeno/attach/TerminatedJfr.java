/*
 * Represents a JFR recording left behind by a terminated JVM as an AgentSettings entry, so it can
 * be listed, saved as a terminatedJfr XML element and restored. loadFromFile moves the recording
 * file named by the pid's status entry to the requested file name. If setAutoStart has switched
 * the object to deferred mode, that work is handed to ElevatedAttach.applyOption instead. getPort
 * reports the pid, getUser the name with pid and getLogFile the display name.
 */
package com.zendeno.attach;

import com.zendeno.attach.hotspot.AttachException;
import com.exe4j.runtime.util.FileUtil;
import com.zendeno.attach.support.ElevatedAttach;
import com.zendeno.attach.process.ProcessTarget;
import com.zendeno.attach.process.VmDescriptorStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import net.n3.nanoxml.IXMLElement;
import net.n3.nanoxml.XMLElement;

public class TerminatedJfr implements AgentSettings {
    public static final String ELEMENT_NAME = "terminatedJfr";

    private final int id;
    private final String nameWithPort;
    private final String tempDir;
    private final String displayName;
    private final String jfrRecording;
    /**
     * Set only through setAutoStart and not written by toXml, so an object restored from XML
     * starts as not deferred.
     */
    private transient boolean deferred;

    public TerminatedJfr(ProcessTarget target, String tempDir) {
        this.id = target.getVmId();
        // The display name gets a fixed prefix, and the name with port appends the pid, for
        // example " [4711]".
        this.displayName = "Terminated JFR: " + AgentHandle.formatName(target.getDisplayName());
        this.nameWithPort = displayName + " [" + id + "]";
        this.tempDir = tempDir;
        this.jfrRecording = target.getDescription();
    }

    public TerminatedJfr(IXMLElement xmlElement) {
        // A missing id restores as 0 and other missing attributes as null; a non-numeric id throws
        // NumberFormatException.
        id = Integer.parseInt(xmlElement.getAttribute("id", "0"));
        displayName = xmlElement.getAttribute("displayName", null);
        nameWithPort = xmlElement.getAttribute("nameWithPort", null);
        tempDir = xmlElement.getAttribute("tempDir", null);
        jfrRecording = xmlElement.getAttribute("jfrRecording", null);
    }

    @Override
    public int getPort() {
        return id;
    }

    @Override
    public boolean isVerbose() {
        return false;
    }

    @Override
    public boolean isAutoStart() {
        return false;
    }

    @Override
    public boolean isDebug() {
        return false;
    }

    @Override
    public boolean isSecure() {
        return false;
    }

    @Override
    public boolean isLocal() {
        return true;
    }

    @Override
    public boolean isCompressed() {
        return true;
    }

    @Override
    public int getBufferSize() {
        return -1;
    }

    @Override
    public String getHost() {
        return null;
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

    @Override
    public XMLElement toXml() {
        final XMLElement xmlElement = new XMLElement(ELEMENT_NAME);
        // The id is always written; the other attributes go through
        // AgentHandle.setOptionalAttribute.
        xmlElement.setAttribute("id", String.valueOf(id));
        AgentHandle.setOptionalAttribute(xmlElement, "displayName", displayName);
        AgentHandle.setOptionalAttribute(xmlElement, "nameWithPort", nameWithPort);
        AgentHandle.setOptionalAttribute(xmlElement, "tempDir", tempDir);
        AgentHandle.setOptionalAttribute(xmlElement, "jfrRecording", jfrRecording);
        return xmlElement;
    }

    @Override
    public void loadFromFile(String fileName) throws IOException, AttachException {
        if (deferred) {
            ElevatedAttach.applyOption(this, fileName);
        } else {
            final VmDescriptorStore.StatusFileEntry descriptor = VmDescriptorStore.readStatus(id);
            // The status entry is deleted right after reading, before any check, so it is gone
            // even when a later check throws.
            VmDescriptorStore.deleteStatus(id);
            if (descriptor == null) {
                throw new IOException("terminated entry not found anymore");
            }
            if (descriptor.getDescription() == null) {
                throw new IOException("terminated entry has no file info");
            }
            // The status entry's description holds the path of the recording file.
            final File jfrFile = new File(descriptor.getDescription());
            if (!jfrFile.isFile()) {
                throw new FileNotFoundException(jfrFile.getAbsolutePath() + " not found.");
            }
            final File file = new File(fileName);
            // An existing target is removed first so the rename does not collide with it.
            file.delete();
            // When the rename fails, the recording is copied and the source deleted, or scheduled
            // for deletion on exit if it still exists.
            if (!jfrFile.renameTo(file)) {
                FileUtil.copyFile(jfrFile, file);
                if (!jfrFile.delete()) {
                    if (jfrFile.isFile()) {
                        jfrFile.deleteOnExit();
                    }
                }
            }
        }
    }

    @Override
    public void setAutoStart(boolean deferred) {
        this.deferred = deferred;
    }
}
