/*
 * Sends a group id, an options word and a counted list of probe samples, each serialized by the
 * sample itself.
 */
package com.zendeno.core.comm.command;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.agent.serial.DataWriter;
import com.zendeno.agent.serial.Message;
import com.zendeno.core.model.ProbeSample;

import java.io.IOException;
import java.util.List;

public class ListCommand implements Message {
    private List entries;
    private int groupId;
    private int options;

    private static final int DEFAULT_GROUP_ID = 12345;

    public ListCommand(List entries, int options,  int groupId) {
        this.entries = entries;
        // A group id of 0 is replaced by DEFAULT_GROUP_ID, so 0 is never sent; any other value,
        // negative included, passes through.
        if (groupId == 0) {
            groupId = DEFAULT_GROUP_ID;
        }
        this.groupId = groupId;
        this.options = options;
    }

    @Override
    public void read(DataReader reader, int messageLength) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void write(DataWriter writer, int messageLength) throws IOException {
        writer.writeInt(groupId);
        writer.writeInt(options);
        // entries must be non-null and hold only ProbeSample objects.
        writer.writeShort(entries.size());
        for (Object entry : entries) {
            ProbeSample probeSample = (ProbeSample) entry;
            probeSample.write(writer, messageLength);
        }
    }
}
