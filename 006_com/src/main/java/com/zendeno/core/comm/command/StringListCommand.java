/*
 * Appends a list of strings after the base class's enabled-flag output.
 */
package com.zendeno.core.comm.command;

import com.zendeno.agent.serial.DataWriter;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class StringListCommand extends BooleanRequest {

    private List names;

    public StringListCommand(boolean enabled, List names) {
        super(enabled);
        this.names = names;
    }

    @Override
    public void write(DataWriter writer, int messageLength) throws IOException {
        super.write(writer, messageLength);
        // The count is an int, unlike the short counts of the tree requests; every element must be
        // a String or the cast fails.
        writer.writeInt(names.size());
        for (Iterator iterator = names.iterator(); iterator.hasNext();) {
            writer.writeUTF((String) iterator.next());
        }
    }
}
