/*
 * Sends a grouping id followed by a counted list of strings, one per location in the id set, each
 * built from the location and an optional object id.
 */
package com.zendeno.core.comm.command;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.agent.serial.DataWriter;
import com.zendeno.agent.serial.Message;
import com.zendeno.core.util.collections.ids.IdSet;

import java.io.IOException;

public class MethodIdsCommand implements Message {

    private GroupingType sessionKey;
    private IdSet locations;
    private final long objectId;

    /**
     * Uses object id 0, which selects the shorter form without the object id.
     */
    public MethodIdsCommand(GroupingType sessionKey, IdSet locations) {
        this(sessionKey, locations, 0L);
    }

    public MethodIdsCommand(GroupingType sessionKey, IdSet locations, long objectId) {
        this.sessionKey = sessionKey;
        this.locations = locations;
        this.objectId = objectId;
    }

    @Override
    public void write(DataWriter writer, int messageLength) throws IOException {
        writer.writeInt(sessionKey.getId());
        writer.writeInt(locations.size());
        for (int i = 0; i < locations.size(); i++) {
            // base-36 encoded location, followed by the object id when one is set
            if (objectId == 0L) {
                // Location 100 in base 36 is "2s", giving "C1:2s:"; with object id 72 the other
                // branch sends "R1:2s:20:".
                writer.writeUTF("C1:" + Integer.toString(locations.get(i), 36) + ":");
            } else {
                writer.writeUTF("R1:" + Integer.toString(locations.get(i), 36) + ":"
                        + Long.toString(objectId, 36) + ":");
            }
        }
    }

    @Override
    public void read(DataReader reader, int messageLength) throws IOException {
        throw new UnsupportedOperationException();
    }
}
