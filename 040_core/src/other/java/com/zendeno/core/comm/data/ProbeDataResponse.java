/*
 * Decodes a named probe snapshot. It reads the name and a presence flag; if the flag is set, a
 * probe structure table is read first, and every later part is decoded against it. Then come two
 * lists of thread samples, a run of probe entries and a run of descriptor text updates. The
 * updates are written into descriptors held by the communication thread, so their effect outlives
 * this object. An optional call tree is read last into the node and loader given to the
 * constructor.
 */
package com.zendeno.core.comm.data;

import com.zendeno.agent.probe.model.ProbeEntry;
import com.zendeno.agent.probe.structures.ProbeStructures;
import com.zendeno.agent.util.CommandReader;
import com.zendeno.core.comm.internal.AgentCommThread;
import com.zendeno.core.heap.CallTreeNode;
import com.zendeno.core.heap.ThreadSamples;
import com.zendeno.core.model.base.lookup.TreeLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ProbeDataResponse extends AgentCommand {
    /**
     * These lists are created once and never cleared, so a second read appends to them.
     */
    private List<ProbeEntry> probes = new ArrayList<ProbeEntry>();
    private List<ThreadSamples> primaryEntries = new ArrayList<ThreadSamples>();
    private List<ThreadSamples> secondaryEntries = new ArrayList<ThreadSamples>();
    private String name;

    /**
     * Supplies the last timestamp, descriptors and decoding context used while reading.
     */
    private AgentCommThread context;
    private CallTreeNode structure;
    private TreeLoader<CallTreeNode> sink;

    public ProbeDataResponse(AgentCommThread context,
                             CallTreeNode structure, TreeLoader<CallTreeNode> sink) {
        this.context = context;
        this.structure = structure;
        this.sink = sink;
    }

    public List<ProbeEntry> getProbes() {
        return probes;
    }

    public String getName() {
        return name;
    }

    public TreeLoader<CallTreeNode> getSink() {
        return sink;
    }

    public CallTreeNode getStructure() {
        return structure;
    }

    public void read(CommandReader in) throws IOException {
        super.read(in);
        name = in.readUTF();

        if (in.readBoolean()) {
            // Must be built before the entries and probes, since each of those reads is decoded
            // against this table.
            ProbeStructures structureReader =
                    new ProbeStructures(in, Integer.MAX_VALUE);

            // Primary samples come before secondary ones on the wire, and each list ends with a
            // false flag.
            readEntries(in, structureReader, primaryEntries);
            readEntries(in, structureReader, secondaryEntries);

            while (in.readBoolean()) {
                ProbeEntry probe =
                        ProbeEntry.read(in, null,
                                context, structureReader, Integer.MAX_VALUE);
                probes.add(probe);
            }

            // Each update is an index followed by text, and it replaces the text of the context's
            // descriptor at that index.
            while (in.readBoolean()) {
                int index = in.readInt();
                String descriptorText = in.readUTF();
                context.getDescriptor(index).setText(descriptorText);
            }

            if (in.readBoolean()) {
                // An id and a short precede the tree; they are read only to skip them.
                in.readId();
                in.readShort();

                structure.readTree(in, sink);
            }
        }
    }

    public List<ThreadSamples> getPrimaryEntries() {
        return primaryEntries;
    }

    public List<ThreadSamples> getSecondaryEntries() {
        return secondaryEntries;
    }

    private void readEntries(CommandReader reader,
                             ProbeStructures structureReader, List<ThreadSamples> entries)
            throws IOException {
        // Every sample object built by this call receives the same value, the context's last
        // timestamp divided by 10000 and cast to int; for example, 50000 gives 5.
        int seconds = (int) (context.getLastTimestamp() / 10000L);

        while (reader.readBoolean()) {
            ThreadSamples statistics = new ThreadSamples(seconds);
            statistics.read(reader, context, structureReader,
                    Integer.MAX_VALUE);
            entries.add(statistics);
        }
    }

    public boolean isTimed() {
        return true;
    }

    public boolean isCumulative() {
        return true;
    }
}
