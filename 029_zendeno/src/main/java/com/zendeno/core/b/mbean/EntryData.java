package com.zendeno.core.b.mbean;

import com.zendeno.agent.mbean.MBeanInfoSerializer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.management.MBeanInfo;

/**
 * Decoded payload of an MBean snapshot entry. The payload is the agent's gzip-compressed snapshot:
 * a leading int (the request version, 69), then per MBean true, its canonical name, its info (with
 * descriptions) and its attribute values, and a final false.
 */
public class EntryData {
    private final Map<String, MBeanData> dataByName = new LinkedHashMap<>();
    private final MBeanList listResult;

    public EntryData() {
        listResult = new MBeanList(null, Collections.emptySet());
    }

    public EntryData(byte[] payload) throws IOException {
        try (DataInputStream in = new DataInputStream(new GZIPInputStream(new ByteArrayInputStream(payload)))) {
            in.readInt();
            while (in.readBoolean()) {
                String name = in.readUTF();
                MBeanInfo info = MBeanInfoSerializer.readMBeanInfo(in);
                List<Object> values = MBeanInfoSerializer.readValues(in);
                dataByName.put(name, new MBeanData(info, values));
            }
        }
        listResult = new MBeanList(null, Collections.unmodifiableSet(dataByName.keySet()));
    }

    /**
     * The names of the MBeans in the snapshot.
     */
    public MBeanList getListResult() {
        return listResult;
    }

    /**
     * Null for a name the snapshot does not hold.
     */
    public MBeanData getDataFor(String name) {
        return dataByName.get(name);
    }
}
