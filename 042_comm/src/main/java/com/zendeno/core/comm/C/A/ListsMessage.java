/*
 * Sends type byte 4, an int count and then groups. The group count is sent as a short. Each group
 * sends its enabled flag, its class count as a short, and then calls z on each g in list order.
 */
package com.zendeno.core.comm.C.A;

import com.zendeno.core.C.g;
import com.zendeno.core.comm.CommandWriter;

import java.io.IOException;
import java.util.List;

public class ListsMessage extends BaseMessage {

    private static final int TYPE = 4;

    private List<Group> groups;
    private int count;

    /**
     * count1 becomes the BaseMessage type, which is never written. count2 is the int that write
     * sends after the type byte.
     */
    public ListsMessage(int count1, List<Group> groups, int count2) {
        super(count1);
        this.groups = groups;
        this.count = count2;
    }

    public void read(com.zendeno.agent.util.CommandReader dataInput) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void write(CommandWriter dataOutput) throws IOException {
        super.write(dataOutput);

        dataOutput.writeByte(TYPE);
        dataOutput.writeInt(count);
        
        // A null group list writes a count of 0, the same as an empty list.
        if (groups == null) {
            dataOutput.writeShort(0);
        } else {
            dataOutput.writeShort(groups.size());
            for (Group group : groups) {
                group.write(dataOutput);
            }
        }
    }

    /**
     * classes must be non-null, since write calls size() on it without a check.
     */
    public static class Group {
        
        private List<g> classes;
        private boolean enabled;

        public Group(List<g> classes, boolean enabled) {
            this.classes = classes;
            this.enabled = enabled;
        }

        public void write(CommandWriter dataOutput) throws IOException {
            dataOutput.writeBoolean(enabled);
            dataOutput.writeShort(classes.size());
            for (g item : classes) {
                item.z(dataOutput);
            }
        }
    }
}
