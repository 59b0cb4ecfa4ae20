package com.zendeno.agent.probe.settings;

import com.zendeno.agent.probe.ProbeConfiguration;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.io.IOException;

/**
 * Settings of the RMI probe: whether client and server calls are recorded and whether, and how,
 * server calls split the call tree. Written as the "split", "recordClient" and "recordServer"
 * attributes that the agent's RMI probe reads; a split of 0 turns splitting off.
 */
public class RmiProbeSettings extends ProbeConfiguration {
    private static final String SPLIT_ATTRIBUTE = "split";
    private static final String RECORD_CLIENT_ATTRIBUTE = "recordClient";
    private static final String RECORD_SERVER_ATTRIBUTE = "recordServer";
    private static final RmiCallSplittingMode DEFAULT_MODE = RmiCallSplittingMode.IP;

    private boolean recordClientCalls = true;
    private boolean recordServerCalls = true;
    private boolean callSplitting = true;
    private RmiCallSplittingMode callSplittingMode = DEFAULT_MODE;

    public boolean isRecordClientCalls() {
        return recordClientCalls;
    }

    public void setRecordClientCalls(boolean recordClientCalls) {
        this.recordClientCalls = recordClientCalls;
    }

    public boolean isRecordServerCalls() {
        return recordServerCalls;
    }

    public void setRecordServerCalls(boolean recordServerCalls) {
        this.recordServerCalls = recordServerCalls;
    }

    public boolean isCallSplitting() {
        return callSplitting;
    }

    public void setCallSplitting(boolean callSplitting) {
        this.callSplitting = callSplitting;
    }

    public RmiCallSplittingMode getCallSplittingMode() {
        return callSplittingMode;
    }

    public void setCallSplittingMode(RmiCallSplittingMode callSplittingMode) {
        this.callSplittingMode = callSplittingMode == null ? DEFAULT_MODE : callSplittingMode;
    }

    private int getSplit() {
        return callSplitting ? callSplittingMode.getSplitValue() : 0;
    }

    private void setSplit(int split) {
        callSplitting = split != 0;
        if (callSplitting) {
            callSplittingMode = RmiCallSplittingMode.fromSplitValue(split, callSplittingMode);
        }
    }

    @Override
    public void readXml(XMLElement element) throws IOException {
        super.readXml(element);
        setSplit(element.getIntAttribute(SPLIT_ATTRIBUTE, getSplit()));
        recordClientCalls = element.getBooleanAttribute(RECORD_CLIENT_ATTRIBUTE, recordClientCalls);
        recordServerCalls = element.getBooleanAttribute(RECORD_SERVER_ATTRIBUTE, recordServerCalls);
    }

    @Override
    public void readData(Object dataObject) {
        setSplit(Integer.parseInt(readAttribute(dataObject, SPLIT_ATTRIBUTE, String.valueOf(getSplit()))));
        recordClientCalls = readBoolean(dataObject, RECORD_CLIENT_ATTRIBUTE, recordClientCalls);
        recordServerCalls = readBoolean(dataObject, RECORD_SERVER_ATTRIBUTE, recordServerCalls);
    }

    @Override
    public void writeData(Object dataHolder) {
        writeAttribute(dataHolder, SPLIT_ATTRIBUTE, String.valueOf(getSplit()), String.valueOf(DEFAULT_MODE.getSplitValue()));
        writeBoolean(dataHolder, RECORD_CLIENT_ATTRIBUTE, recordClientCalls, true);
        writeBoolean(dataHolder, RECORD_SERVER_ATTRIBUTE, recordServerCalls, true);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        RmiProbeSettings that = (RmiProbeSettings) o;
        return recordClientCalls == that.recordClientCalls && recordServerCalls == that.recordServerCalls
                && getSplit() == that.getSplit();
    }

    @Override
    public int hashCode() {
        return 4 * getSplit() + (recordClientCalls ? 2 : 0) + (recordServerCalls ? 1 : 0);
    }
}
