/*
 * Decodes a stream of stack frames from a packet into two collections: a map keyed by frame id and
 * a list kept in arrival order. readFrom fills both collections. A later reset call registers the
 * frames in the request's method index and clears the ordered list, while the map keeps its
 * entries. Writing is not supported, so this payload is only ever read.
 */
package com.zendeno.core.comm.payload;

import com.zendeno.core.comm.Payload;
import com.zendeno.core.comm.PacketReader;
import com.zendeno.core.comm.PacketWriter;
import com.zendeno.core.data.StackFrame;
import com.zendeno.core.util.collection.index.Index;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ObjectMapReply implements Payload, Resettable{
    private Map<Long, StackFrame> byId;

    private List<StackFrame> ordered = new ArrayList<StackFrame>();

    public ObjectMapReply() {
        byId = new HashMap<Long, StackFrame>();
    }

    public Map<Long, StackFrame> getById() {
        return byId;
    }

    public void readFrom(PacketReader packetReader) throws IOException {
        // Each frame is preceded by a marker byte, and any value other than 1 ends the list.
        while(packetReader.readByte() == 1) {
            StackFrame stackFrame = new StackFrame();
            stackFrame.readFrom(packetReader);
            // A repeated id replaces the earlier frame in the map, but both frames stay in the
            // ordered list.
            byId.put(stackFrame.getId(), stackFrame);
            ordered.add(stackFrame);
        }
    }

    public void write(PacketWriter packetWriter) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * With no requested ids, frames are added in arrival order. Otherwise the map's values are
     * added and the request's id collection is emptied. In both cases the ordered list is cleared,
     * so each readFrom batch is registered once.
     */
    public void reset(ObjectMapRequest request) {
        Index methodIndex = request.getIndex();
        Collection ids = request.getRequestedIds();
        if(ids.size() == 0) {
            for(StackFrame stackFrame : ordered)
                stackFrame.addTo(methodIndex);
        } else {
            for(StackFrame stackFrame : byId.values())
                stackFrame.addTo(methodIndex);
            ids.clear();
        }
        ordered.clear();
    }
}
