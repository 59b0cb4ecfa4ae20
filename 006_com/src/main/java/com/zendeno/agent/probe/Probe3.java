package com.zendeno.agent.probe;

import com.zendeno.agent.probe.structures.AdditionalMetricDescriptor;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.probe.structures.ProbeStructure;
import com.zendeno.agent.serial.DataReader;
import com.zendeno.session.ProbeType;

import java.io.DataInput;
import java.io.IOException;

/**
 * A probe as the agent reports it in its probe descriptions: the probe id, the probe's type id and
 * the optional meta data of the probe.
 */
public class Probe3 extends MetaDataImpl {

    private String id;
    private int typeId;
    private boolean uncappedEvents;
    private boolean heapWalkerControlObject;

    /**
     * Maps a probe id as given on the command line to the probe class name: a number is the
     * one-based index of a custom probe, which the agent registers as "custom.N" ("1" becomes
     * "custom.1"), a built-in probe is given without its "builtin." prefix ("JdbcProbe"), anything
     * else is returned unchanged.
     */
    public static String probeClassNameOf(String probeId) {
        if (probeId.length() > 0 && Character.isDigit(probeId.charAt(0))) {
            return "custom." + probeId;
        }
        ProbeType probeType = ProbeType.fromProbeClassName("builtin." + probeId);
        return probeType != null ? probeType.getProbeClassName() : probeId;
    }

    /**
     * The display name of the built-in probe whose id is given without its "builtin." prefix
     * ("JdbcProbe" gives "JDBC"); for any other name the name itself.
     */
    public static String getAlternativeName(String probeName) {
        ProbeType probeType = ProbeType.fromProbeClassName("builtin." + probeName);
        return probeType != null ? probeType.toString() : probeName;
    }

    /**
     * Reads what the agent writes for each probe after the has-next flag: the probe id
     * ("builtin.JdbcProbe", "custom.1"), the type id, then the meta data behind a presence flag.
     */
    public void read(DataReader dataReader, int protocolVersion) throws IOException {
        id = dataReader.readUTF();
        typeId = dataReader.readInt();
        if (dataReader.readBoolean()) {
            read((DataInput) dataReader, protocolVersion);
            readProbeFlags(dataReader, protocolVersion);
        }
    }

    /**
     * The agent writes its probe meta data (structures.ProbeMetaData.write) with more after the
     * custom colors than the meta data block above reads: the probe flags, the special event
     * structures and the payload metrics, each behind the version that brought it. They are read
     * here in that order so the next probe starts at the right place; the event cap and heap
     * walker flags are kept for the views.
     */
    private void readProbeFlags(DataReader in, int protocolVersion) throws IOException {
        if (protocolVersion >= 36) {
            in.readBoolean(); // format payload operation
        }
        if (protocolVersion >= 38) {
            uncappedEvents = in.readBoolean();
            in.readBoolean(); // untimed
            heapWalkerControlObject = in.readBoolean();
        }
        if (protocolVersion >= 54) {
            in.readBoolean(); // payload hot spots
            in.readBoolean(); // uncapped payloads
        }
        if (protocolVersion >= 59) {
            in.readBoolean(); // async
        }
        if (protocolVersion >= 67) {
            in.readBoolean(); // partially timed
        }
        if (protocolVersion >= 47) {
            int specialCount = in.readInt();
            for (int i = 0; i < specialCount; i++) {
                new ProbeStructure().readFrom(in, protocolVersion);
            }
        }
        if (protocolVersion >= 69) {
            int metricCount = in.readInt();
            for (int i = 0; i < metricCount; i++) {
                AdditionalMetricDescriptor.read(in, 10 + i, protocolVersion);
            }
        }
    }

    /**
     * Whether the views keep every event of this probe instead of trimming them at the event cap.
     */
    public boolean isUncappedEvents() {
        return uncappedEvents;
    }

    /**
     * Whether the probe's control objects are heap objects that can be selected in the heap walker.
     */
    public boolean isHeapWalkerControlObject() {
        return heapWalkerControlObject;
    }

    /**
     * The label of an event type: 0 is the default type, 1 and 2 the open and close types, and
     * custom types start at 10 ("12" is the third custom type name).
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
                int customIndex = type - 10;
                String[] customTypeNames = getCustomTypeNames();
                if (customTypeNames == null || customIndex < 0 || customIndex >= customTypeNames.length) {
                    return "<invalid type " + type + ">";
                }
                return customTypeNames[customIndex];
        }
    }

    public String getId() {
        return id;
    }

    public int getTypeId() {
        return typeId;
    }

    /**
     * The agent sends one id per probe: the negative type id of a built-in probe, or the payload
     * id of a custom probe (counted from 1), which is also its type id.
     */
    public int getPayloadId() {
        return typeId;
    }

    public String getProbeClassName() {
        return id;
    }
}
