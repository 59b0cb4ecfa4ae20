package com.zendeno.agent.probe.settings;

import com.zendeno.agent.probe.ProbeConfiguration;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.io.IOException;

/**
 * Settings of the JMS probe: whether synchronously and asynchronously received messages are
 * recorded. The message resolution script is kept as the probe's "jmsResolver" entry.
 */
public class JmsProbeSettings extends ProbeConfiguration {
    private static final String RECORD_SYNCHRONOUS_ATTRIBUTE = "recordSynchronous";
    private static final String RECORD_ASYNCHRONOUS_ATTRIBUTE = "recordAsynchronous";
    private static final boolean DEFAULT_RECORD_SYNCHRONOUS = true;
    private static final boolean DEFAULT_RECORD_ASYNCHRONOUS = true;

    private boolean recordSynchronous = DEFAULT_RECORD_SYNCHRONOUS;
    private boolean recordAsynchronous = DEFAULT_RECORD_ASYNCHRONOUS;

    public boolean isRecordSynchronous() {
        return recordSynchronous;
    }

    public void setRecordSynchronous(boolean recordSynchronous) {
        this.recordSynchronous = recordSynchronous;
    }

    public boolean isRecordAsynchronous() {
        return recordAsynchronous;
    }

    public void setRecordAsynchronous(boolean recordAsynchronous) {
        this.recordAsynchronous = recordAsynchronous;
    }

    @Override
    public void readXml(XMLElement element) throws IOException {
        super.readXml(element);
        recordSynchronous = element.getBooleanAttribute(RECORD_SYNCHRONOUS_ATTRIBUTE, recordSynchronous);
        recordAsynchronous = element.getBooleanAttribute(RECORD_ASYNCHRONOUS_ATTRIBUTE, recordAsynchronous);
    }

    @Override
    public void readData(Object dataObject) {
        recordSynchronous = readBoolean(dataObject, RECORD_SYNCHRONOUS_ATTRIBUTE, recordSynchronous);
        recordAsynchronous = readBoolean(dataObject, RECORD_ASYNCHRONOUS_ATTRIBUTE, recordAsynchronous);
    }

    @Override
    public void writeData(Object dataHolder) {
        writeBoolean(dataHolder, RECORD_SYNCHRONOUS_ATTRIBUTE, recordSynchronous, DEFAULT_RECORD_SYNCHRONOUS);
        writeBoolean(dataHolder, RECORD_ASYNCHRONOUS_ATTRIBUTE, recordAsynchronous, DEFAULT_RECORD_ASYNCHRONOUS);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        JmsProbeSettings that = (JmsProbeSettings) o;
        return recordSynchronous == that.recordSynchronous && recordAsynchronous == that.recordAsynchronous;
    }

    @Override
    public int hashCode() {
        return (recordSynchronous ? 2 : 0) + (recordAsynchronous ? 1 : 0);
    }
}
