package com.zendeno.agent.probe.structures;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the meta data of a probe to a snapshot stream: a presence flag, then the meta data.
 */
public class MetaDataSerializer {

    private MetaDataSerializer() {
    }

    public static void write(MetaDataImpl metaData, DataOutputStream out) throws IOException {
        if (metaData == null) {
            out.writeBoolean(false);
        } else {
            out.writeBoolean(true);
            metaData.write(out);
        }
    }
}
