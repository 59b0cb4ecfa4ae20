/*
 * Configuration for the RMI probe: a split mode and switches for recording client and server
 * calls. It is read from XML attributes or a property source, written back as properties, and
 * compared by value. By default the split mode is 1 and both switches are on, and each reader
 * passes the current value as the default for its key.
 */
package com.zendeno.agent.probe.hooks;

import com.zendeno.agent.probe.Probe2;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.io.IOException;

public class RmiSettings extends Probe2 {
    private static final String SPLIT_KEY = "split";
    private static final String RECORD_CLIENT_KEY = "recordClient";
    private static final String RECORD_SERVER_KEY = "recordServer";
    /**
     * The split modes are 0 (off), 1 (by side, the default) and 2 (by call). No setter or reader
     * limits the value to this range.
     */
    public static final int SPLIT_OFF = 0;
    public static final int SPLIT_BY_SIDE = 1;
    public static final int SPLIT_BY_CALL = 2;
    private int splitMode = 1;
    private boolean recordClient = true;
    private boolean recordServer = true;

    public int getSplitMode() {
        return this.splitMode;
    }

    public void setSplitMode(int splitMode) {
        this.splitMode = splitMode;
    }

    public boolean isRecordClient() {
        return this.recordClient;
    }

    public void setRecordClient(boolean recordClient) {
        this.recordClient = recordClient;
    }

    public boolean isRecordServer() {
        return this.recordServer;
    }

    public void setRecordServer(boolean recordServer) {
        this.recordServer = recordServer;
    }

    @Override
    public void readSettings(XMLElement element) throws IOException {
        super.readSettings(element);
        // The current values are passed as defaults, so an attribute missing from the element
        // keeps what the fields already hold.
        this.splitMode = element.getIntAttribute("split", this.splitMode);
        this.recordClient = element.getBooleanAttribute("recordClient", this.recordClient);
        this.recordServer = element.getBooleanAttribute("recordServer", this.recordServer);
    }

    @Override
    public void readFrom(Object source) {
        // Integer.parseInt throws NumberFormatException for a non-numeric split value.
        // Boolean.valueOf gives false for any text other than "true", ignoring case.
        this.splitMode = Integer.parseInt(this.getProperty(source, "split", String.valueOf(this.splitMode)));
        this.recordClient = Boolean.valueOf(this.getProperty(source, "recordClient", String.valueOf(this.recordClient)));
        this.recordServer = Boolean.valueOf(this.getProperty(source, "recordServer", String.valueOf(this.recordServer)));
    }

    @Override
    public void writeTo(Object target) {
        this.setProperty(target, "split", String.valueOf(this.splitMode));
        this.setProperty(target, "recordClient", String.valueOf(this.recordClient));
        this.setProperty(target, "recordServer", String.valueOf(this.recordServer));
    }

    @Override
    public boolean equals(Object o) {
        // Only the three RMI fields are compared, the same ones hashCode combines.
        if (this == o) {
            return true;
        } else if (!(o instanceof RmiSettings)) {
            return false;
        } else {
            RmiSettings other = (RmiSettings) o;
            if (this.recordClient != other.recordClient) {
                return false;
            } else if (this.recordServer != other.recordServer) {
                return false;
            } else {
                if (this.splitMode != other.splitMode) {
                    return false;
                }

                return true;
            }
        }
    }

    @Override
    public int hashCode() {
        // For example, split mode 1 with both switches on gives (1*31+1)*31+1 = 993.
        int result = this.splitMode;
        result = 31 * result + (this.recordClient ? 1 : 0);
        result = 31 * result + (this.recordServer ? 1 : 0);
        return result;
    }
}
