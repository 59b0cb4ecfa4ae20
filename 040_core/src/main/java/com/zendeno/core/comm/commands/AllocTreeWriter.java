/*
 * Serializes an allocation tree into a command: the grouping level id, then the tree's type, then
 * one string per node id taken from the tree's cursor. Reading is not supported, so read throws
 * UnsupportedOperationException.
 */
package com.zendeno.core.comm.commands;

import com.zendeno.core.alloc.tree.model.AllocTree;
import com.zendeno.agent.util.CommandReader;
import com.zendeno.core.comm.CommandArgs;
import com.zendeno.core.comm.CommandWriter;
import com.zendeno.core.util.collections2.IntIterator;

import java.io.IOException;

public class AllocTreeWriter implements CommandArgs {

    private GroupingLevel level;
    private AllocTree allocTree;

    public AllocTreeWriter(GroupingLevel level, AllocTree allocTree) {
        this.level = level;
        this.allocTree = allocTree;
    }

    @Override
    public void write(CommandWriter writer) throws IOException {
        writer.writeInt(level.getId());
        writer.writeInt(allocTree.getType());
        IntIterator cursor = allocTree.getCursor();
        while(cursor.hasNext()) {
            int nid = cursor.next();
            // Each id is written in base 36 between a fixed prefix and a colon, so id 100 gives
            // C1:2s:, and no count is written in front of these strings.
            writer.writeUTF("C1:" + Integer.toString(nid, 36) + ":");
        }
    }

    @Override
    public void read(CommandReader reader) throws IOException {
        throw new UnsupportedOperationException();
    }
}
