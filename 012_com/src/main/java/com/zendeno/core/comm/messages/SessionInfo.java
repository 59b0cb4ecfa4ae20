/*
 * Reads method references until the marker byte is not 1, keeping each one both in a map by id and
 * in a list in arrival order. applyTo must run after a ContextHolder has been read, because it
 * links each reference to its declaring class through the holder's id map.
 */
package com.zendeno.core.comm.messages;

import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.comm.Streamable;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.MethodRef;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SessionInfo implements Streamable, NodeMapSource {

    private Map<Long, MethodRef> recordsById;
    /**
     * Holds the refs read since the last applyTo, including any whose id was later replaced in
     * recordsById.
     */
    private List<MethodRef> recordList = new ArrayList<MethodRef>();

    public SessionInfo() {
        this.recordsById = new HashMap<Long, MethodRef>();
    }

    public Map<Long, MethodRef> getNodeMap() {
        return recordsById;
    }

    public void readFrom(DataReader reader) throws IOException {
        while (reader.readByte() == 1) {
            MethodRef node = new MethodRef();
            node.readFrom(reader);
            recordsById.put(node.getId(), node);
            recordList.add(node);
        }
    }

    public void writeTo(DataWriter writer) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void applyTo(ContextHolder index) {
        Map<Long, ClassInfo> classMap = index.getObjectsById();
        Collection<Long> doubleIds = index.getDuplicateIds();
        // Without duplicate class ids, only the refs read since the last applyTo are linked. With
        // duplicates, every ref kept in the map is relinked and the holder's duplicate set is
        // cleared.
        if (doubleIds.size() == 0) {
            for (MethodRef node : recordList) {
                node.linkDeclaringClass(classMap);
            }
        } else {
            for (MethodRef node : recordsById.values()) {
                node.linkDeclaringClass(classMap);
            }
            doubleIds.clear();
        }
        // Clearing the list means the next applyTo without duplicates links only the refs read
        // after this call; the map keeps everything.
        recordList.clear();
    }
}
