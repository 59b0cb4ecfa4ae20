/*
 * Decodes a probe's name, payload type and optional extended metadata from a binary stream, and
 * resolves numeric event types to display names. readFrom must run before the getters return
 * anything but field defaults. The type-name lookup relies on the open, close and custom names
 * held by the inherited metadata.
 */
package com.zendeno.core.heap;

import com.zendeno.agent.probe.structures.MetaDataImpl;

import java.io.DataInput;
import java.io.IOException;

/**
 * Extends <code>MetaData</code> with the name of the probe.
 */
public class ProbeMetaData extends MetaDataImpl {

    /**
     * Chooses the namespace from the first character: "3abc" becomes "custom.3abc" and "jdbc"
     * becomes "builtin.jdbc". An empty name makes charAt throw StringIndexOutOfBoundsException.
     */
    public static String prefixProbeName(String name) {
        String prefix;
        if (Character.isDigit(name.charAt(0))) {
            prefix = "custom.";
        } else {
            prefix = "builtin.";
        }

        return prefix + name;
    }

    private String probeName;
    private int payloadType;
    private boolean extendedMetaDataAvailable;

    public void readFrom(DataInput input) throws IOException {
        probeName = input.readUTF();
        payloadType = input.readInt();

        // The flag guards the inherited block; when it is false, the inherited read is skipped and
        // nothing more is consumed from the stream.
        extendedMetaDataAvailable = input.readBoolean();
        if (extendedMetaDataAvailable) {
            super.read(input, Integer.MAX_VALUE);
        }
    }

    public String getProbeName() {
        return probeName;
    }

    public int getPayloadType() {
        return payloadType;
    }

    public boolean isExtendedMetaDataAvailable() {
        return extendedMetaDataAvailable;
    }

    /**
     * Whether the deferred operations of the probe are asynchronous messages. The metadata this
     * class reads carries no such flag (unlike the agent-side structures.ProbeMetaData), so the
     * answer is always false.
     */
    public boolean isAsync() {
        return false;
    }

    public String toString() {
        return "FrontendProbeMetaData{" +
                "probeName='" + probeName + '\'' +
                ", payloadType=" + payloadType +
                ", extendedMetaDataAvailable=" + extendedMetaDataAvailable +
                "} " + super.toString();
    }

    /**
     * Types 0 to 2 are fixed. Type 12 maps to custom name index 2, while types 3 to 9 give a
     * negative index and return the invalid marker.
     */
    public String getTypeName(int type) {
        switch (type) {
            case 0:
                return "Default";
            case 1:
                return getOpenTypeName();
            case 2:
                return getCloseTypeName();
            default:
                // custom type names start at type 10
                int customIndex = type - 10;
                String[] customTypeNames = getCustomTypeNames();
                if (customIndex < 0 || customIndex >= customTypeNames.length) {
                    return "<invalid type " + type + ">";
                } else {
                    return customTypeNames[customIndex];
                }
        }
    }
}
