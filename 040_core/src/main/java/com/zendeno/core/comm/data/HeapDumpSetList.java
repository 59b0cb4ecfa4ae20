/*
 * Reads a list of ProfileSummary records after the base command fields, keeping only those that
 * report themselves valid; the command is flagged multi-part and compressed.
 */
package com.zendeno.core.comm.data;

import com.zendeno.core.heap.ProfileSummary;
import com.zendeno.agent.util.CommandReader;

import java.io.IOException;
import java.util.ArrayList;

public class HeapDumpSetList extends AgentCommand {
    private ArrayList<ProfileSummary> sets = new ArrayList<>();

    public ArrayList<ProfileSummary> getSets() {
        return sets;
    }

    public void read(CommandReader reader) throws IOException {
        super.read(reader);
        // Each record is preceded by a true boolean and a false ends the list; invalid records are
        // still fully read, so the stream stays aligned, but are dropped.
        while (reader.readBoolean()) {
            ProfileSummary summary = new ProfileSummary();
            summary.read(reader);
            if (summary.isValid()) {
                sets.add(summary);
            }
        }
    }

    public boolean isMultiPart() {
        return true;
    }

    public boolean isCompressed() {
        return true;
    }
}
