/*
 * Reads a call tree as a PayloadTree, reads a level value after it, then applies that level to
 * every CallNode in the tree through LevelVisitor.
 */
package com.zendeno.core.comm.response;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.core.comm.internal.AbstractConnection;
import com.zendeno.core.util.DefaultVisitor;

import java.io.IOException;

public class SizedTreeResponse extends TreeResponse {
    public SizedTreeResponse(AbstractConnection connection) {
        super(connection);
    }

    @Override
    protected boolean useBdTree() {
        return true;
    }

    @Override
    public void read(DataReader in, int version) throws IOException {
        super.read(in, version);

        // The level is read even when the visitor is skipped, so the stream stays aligned for
        // whatever is read next.
        final int level = in.readInt();
        // When the connection-wide omitSanitizeFlag is set, the tree is kept exactly as read.
        if (!AbstractConnection.omitSanitizeFlag) {
            DefaultVisitor visitor = new LevelVisitor(this, level);
            getTree().accept(visitor);
        }
    }
}
