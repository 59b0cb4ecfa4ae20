package com.zendeno.core.comm.response;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.core.comm.internal.AbstractConnection;
import com.zendeno.core.model.CallNode2;
import com.zendeno.core.model.PayloadTree;

import java.io.IOException;

public abstract class HotspotResponse extends ProfilingData {

    private CallNode2 hotspot;
    private AbstractConnection connection;

    /**
     * tells me whether to use payload trees.
     * @return true if a payload tree should be read.
     */
    protected abstract boolean usePayloadTree ();

    protected HotspotResponse(AbstractConnection connection) {
        this.connection = connection;
    }


    public CallNode2 getHotspot() {
        return hotspot;
    }


    @Override
    public void read(DataReader reader, int serialVersionId) throws IOException {
        super.read(reader, serialVersionId);

        // A node is always created, so getHotspot is non-null after read even when none was
        // sent and the node stays unfilled.
        if (usePayloadTree()) {
            hotspot = new PayloadTree();
        } else {
            hotspot = new CallNode2();
        }
        byte code = reader.readByte();
        // Only code 1 carries node data; any other byte means nothing follows.
        if (code == 0x01) {
            hotspot.readFrom(reader, connection);
        }

    }


    @Override
    public boolean isBlocking() {
        return true;
    }


    @Override
    public boolean isCacheable() {
        return true;
    }

}
