/*
 * Reads a typed payload record. It holds a short type, an interned description, a count and a long
 * array supplied by the base class. readVersioned adjusts for older profiler minor versions and
 * links the call tree and thread manager ids through the read context. groupByType buckets a list
 * of payloads by type.
 */
package com.zendeno.core.model;

import com.zendeno.agent.BasePayloadInfo;
import com.zendeno.api.platform.structures.Payload;
import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.comm.Streamable;
import com.zendeno.core.engine.ReadContext;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.sf.retrotranslator.runtime.java.lang._Integer;

public class ProfilePayload
extends BasePayloadInfo
implements Streamable,
Payload {
    private int type;
    private String description;

    /**
     * Entries keep their list order within each bucket. An empty list gives an empty map.
     */
    public static Map<Integer, List<ProfilePayload>> groupByType(List<ProfilePayload> list) {
        HashMap<Integer, List<ProfilePayload>> result = new HashMap<Integer, List<ProfilePayload>>();
        for (ProfilePayload entry : list) {
            Integer key = _Integer.valueOf(entry.getType());
            List<ProfilePayload> sameType = result.get(key);
            if (sameType == null) {
                sameType = new LinkedList<ProfilePayload>();
                result.put(key, sameType);
            }
            sameType.add(entry);
        }
        return result;
    }

    /**
     * The number of longs read equals the length of the array getData() returns, so that array
     * must be sized before this call.
     */
    public void readFrom(DataReader r) throws IOException {
        this.type = r.readShort();
        this.description = r.readUTF().intern();
        this.count = r.readInt();
        long[] data = this.getData();
        for (int i = 0; i < data.length; ++i) {
            data[i] = r.readLong();
        }
    }

    public void readVersioned(DataReader r, ReadContext ridMapper, int profilerMinorVersion) throws IOException {
        this.readFrom(r);
        // before minor version 13 the type is stored with the opposite sign
        if (profilerMinorVersion < 13) {
            this.type = -this.type;
        }
        // Ids are 4 bytes before minor version 10; from 10 on their size is read from the stream.
        // For example, version 9 negates the type and uses 4-byte ids, while version 12 negates
        // the type and reads the size byte.
        byte idSize = 4;
        if (profilerMinorVersion >= 10) {
            idSize = r.readByte();
        }
        // Both ids are mapped through the read context, so they refer to that context's numbering,
        // not the raw stream ids.
        this.setCallTreeId(ridMapper.mapId(r.readIdOfSize(idSize)));
        this.setThreadManagerId(ridMapper.mapId(r.readIdOfSize(idSize)));
    }

    public void writeTo(DataWriter w) throws IOException {
        throw new UnsupportedOperationException();
    }

    public ProfilePayload getNextPayload() {
        return (ProfilePayload)this.getNext();
    }

    public int getType() {
        return this.type;
    }

    public String getDescription() {
        return this.description;
    }
}
