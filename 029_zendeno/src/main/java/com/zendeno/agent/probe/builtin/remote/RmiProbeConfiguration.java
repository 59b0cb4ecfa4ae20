package com.zendeno.agent.probe.builtin.remote;

import com.zendeno.agent.probe.ProbeConfiguration;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.io.IOException;

/**
 * Settings of the RMI probe: the split mode and whether client and server calls are recorded, read
 * from the attributes that the RMI probe settings write.
 */
public class RmiProbeConfiguration extends ProbeConfiguration {
    private static final String SPLIT_ATTRIBUTE = "split";
    private static final String RECORD_CLIENT_ATTRIBUTE = "recordClient";
    private static final String RECORD_SERVER_ATTRIBUTE = "recordServer";

    private int split = 1;
    private boolean recordClient = true;
    private boolean recordServer = true;

    public int getSplit() {
        return split;
    }

    public boolean isRecordClient() {
        return recordClient;
    }

    public boolean isRecordServer() {
        return recordServer;
    }

    @Override
    public void readXml(XMLElement element) throws IOException {
        super.readXml(element);
        split = element.getIntAttribute(SPLIT_ATTRIBUTE, split);
        recordClient = element.getBooleanAttribute(RECORD_CLIENT_ATTRIBUTE, recordClient);
        recordServer = element.getBooleanAttribute(RECORD_SERVER_ATTRIBUTE, recordServer);
    }

    @Override
    public void readData(Object dataObject) {
        split = Integer.parseInt(readAttribute(dataObject, SPLIT_ATTRIBUTE, String.valueOf(split)));
        recordClient = readBoolean(dataObject, RECORD_CLIENT_ATTRIBUTE, recordClient);
        recordServer = readBoolean(dataObject, RECORD_SERVER_ATTRIBUTE, recordServer);
    }
}
