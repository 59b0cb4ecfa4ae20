package com.zendeno.agent.probe;

import com.zendeno.agent.probe.structures.MetaDataImpl;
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
