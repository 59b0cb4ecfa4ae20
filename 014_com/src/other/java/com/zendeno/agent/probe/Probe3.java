/*
 * Probe metadata read from a recording: the name, the payload type and a flag telling whether
 * extended metadata follows, which the inherited read then consumes. Instances sort by probe name,
 * and telemetry groups are indexed lazily, skipping groups of type 0.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.BuiltinProbe;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.probe.structures.TelemetryGroup;
import com.zendeno.agent.util.data.store.DefaultIndexedStore;
import com.zendeno.agent.util.data.store.IndexedStore;

import java.io.DataInput;
import java.io.IOException;

public class Probe3 extends MetaDataImpl implements Comparable {

    private String probeName;
    private int payloadType;
    private boolean extendedAvailable;
    private IndexedStore<TelemetryGroup> telemetries;

    public static String normalizeName(String name) {
        // Example: "42" becomes "script.42". Otherwise "builtin." is put in front and looked up; a
        // match other than ALL_CUSTOM gives that builtin's probe name, and anything else, the
        // empty string included, is returned unchanged.
        if (name.length() > 0 && Character.isDigit(name.charAt(0))) {
            return "script." + name;
        } else {
            BuiltinProbe builtin = BuiltinProbe.lookup("builtin." + name);
            if (builtin != null && builtin != BuiltinProbe.ALL_CUSTOM) {
                return builtin.getProbeName();
            } else {
                return name;
            }
        }
    }

    public void readFrom(DataInput input, int recordingVersion) throws IOException {
        // Fixed field order: UTF name, int payload type, boolean flag. Extended data is read only
        // when the flag is true, so the stream must hold it in that case.
        probeName = input.readUTF();
        payloadType = input.readInt();
        extendedAvailable = input.readBoolean();
        if (extendedAvailable) {
            read(input, probeName, recordingVersion);
        }
    }

    public int compareByName(Probe3 other) {
        return getProbeName().compareTo(other.getProbeName());
    }

    public TelemetryGroup getTelemetry(int index) {
        // Built once, on first use: groups of type 0 are skipped and the rest are numbered from 0.
        // Example: types 0, 3 and 5 put the second group at index 0 and the third at index 1.
        // Later changes to getTelemetries are not seen.
        if (telemetries == null) {
            telemetries = new DefaultIndexedStore<TelemetryGroup>();
            int i = 0;
            for (TelemetryGroup telem : getTelemetries()) {
                if (telem.getType() != 0) {
                    telemetries.put(i++, telem);
                }
            }
        }
        return telemetries.get(index);
    }

    public String getProbeName() {
        return probeName;
    }

    public int getPayloadType() {
        return payloadType;
    }

    public boolean isExtendedAvailable() {
        return extendedAvailable;
    }

    @Override
    public String toString() {
        return "FrontendProbeMetaData{" +
                "probeName='" + probeName + '\'' +
                ", payloadType=" + payloadType +
                ", extendedMetaDataAvailable=" + extendedAvailable +
                "} " + super.toString();
    }

    public int compareTo(Object o) {
        // Throws ClassCastException for anything other than a Probe3.
        return compareByName((Probe3) o);
    }

    public String getEventName(int eventId) {
        return getEventMetaData().getEventName(eventId);
    }
}
