/*
 * Holds the RMI probe's three settings: the split mode (SPLIT_OFF, SPLIT_ON or SPLIT_AUTO) and the
 * client and server recording flags, which default to split on with both sides recorded.
 * readSettings loads them from XML attributes and readFrom from a property reader, each using the
 * current value as the default, so a missing key keeps the previous value. writeTo stores them as
 * strings that readFrom parses back, and equals and hashCode compare exactly these three fields.
 */
package com.zendeno.agent.probe.jdbc;

import com.zendeno.agent.probe.Probe2;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.io.IOException;

public class RmiProbeConfig extends Probe2 {

    private static final String SPLIT_ATTR = "split";
    private static final String RECORD_CLIENT_ATTR = "recordClient";
    private static final String RECORD_SERVER_ATTR = "recordServer";

    public static final int SPLIT_OFF = 0;
    public static final int SPLIT_ON = 1;
    public static final int SPLIT_AUTO = 2;

    private int splitMode = SPLIT_ON;
    private boolean recordClient = true;
    private boolean recordServer = true;

    public int getSplit() {
        return splitMode;
    }

    public void setSplit(int splitMode) {
        this.splitMode = splitMode;
    }

    public boolean isRecordClient() {
        return recordClient;
    }

    public void setRecordClient(boolean recordClient) {
        this.recordClient = recordClient;
    }

    public boolean isRecordServer() {
        return recordServer;
    }

    public void setRecordServer(boolean recordServer) {
        this.recordServer = recordServer;
    }

    @Override
    public void readSettings(XMLElement element) throws IOException {
        super.readSettings(element);
        // The split value is taken as given; numbers outside 0 to 2 are not rejected.
        this.splitMode = element.getIntAttribute(SPLIT_ATTR, splitMode);
        this.recordClient = element.getBooleanAttribute(RECORD_CLIENT_ATTR, recordClient);
        this.recordServer = element.getBooleanAttribute(RECORD_SERVER_ATTR, recordServer);
    }

    @Override
    public void readFrom(Object reader) {
        // parseInt throws NumberFormatException on a non-numeric value; Boolean.valueOf gives
        // false for anything but "true", ignoring case.
        this.splitMode = Integer.parseInt(getProperty(reader, SPLIT_ATTR, String.valueOf(this.splitMode)));
        this.recordClient = Boolean.valueOf(getProperty(reader, RECORD_CLIENT_ATTR, String.valueOf(this.recordClient)));
        this.recordServer = Boolean.valueOf(getProperty(reader, RECORD_SERVER_ATTR, String.valueOf(this.recordServer)));
    }

    @Override
    public void writeTo(Object writer) {
        // Writes the values as strings: split 2 with recordClient false gives "2" and "false".
        setProperty(writer, SPLIT_ATTR, String.valueOf(this.splitMode));
        setProperty(writer, RECORD_CLIENT_ATTR, String.valueOf(this.recordClient));
        setProperty(writer, RECORD_SERVER_ATTR, String.valueOf(this.recordServer));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof lets a subclass instance compare equal when the three fields match.
        if (!(o instanceof RmiProbeConfig)) {
            return false;
        }

        RmiProbeConfig that = (RmiProbeConfig) o;

        if (this.recordClient != that.recordClient) {
            return false;
        }
        if (this.recordServer != that.recordServer) {
            return false;
        }
        if (this.splitMode != that.splitMode) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Example: split 1 with both flags true gives 1*31+1 = 32, then 32*31+1 = 993.
        int result = splitMode;
        result = 31 * result + (recordClient ? 1 : 0);
        result = 31 * result + (recordServer ? 1 : 0);
        return result;
    }
}
