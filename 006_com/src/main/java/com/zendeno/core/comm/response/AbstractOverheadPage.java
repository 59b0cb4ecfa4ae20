/*
 * Base for responses that carry a call tree. After the shared fields, a one-byte flag decides
 * whether tree data follows and is read into the root made at construction.
 */
package com.zendeno.core.comm.response;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.core.model.CallNode2;

import java.io.IOException;

public abstract class AbstractOverheadPage extends ProfilingData {
    private CallNode2 root;

    public AbstractOverheadPage() {
        root = new CallNode2();
    }

    public CallNode2 getRoot() {
        return root;
    }

    @Override
    public void read(DataReader dataReader, int classVersion)
            throws IOException
    {
        super.read(dataReader, classVersion);
        // Any byte other than 1 leaves the root as the empty node from the constructor, so getRoot
        // never returns null.
        boolean hasRoot = dataReader.readByte() == 1;
        if(hasRoot) {
            root.readFrom(dataReader, null);
        }
    }
}
