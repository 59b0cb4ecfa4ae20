/*
 * Reads a stream of monitor entries and keeps at most a configured number of them. Key data is
 * interned through a prototype key and a map that stay with the reply instance across reads. The
 * reply is streamed and is neither cacheable nor composite.
 */
package com.zendeno.core.comm.payload;

import com.zendeno.core.comm.PacketReader;
import com.zendeno.core.data.MonitorEntry;
import com.zendeno.core.util.collection.intern.DefaultInternKey;
import com.zendeno.core.util.collection.intern.InternKey;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MonitorReply extends BaseResponse {
    protected ArrayList<MonitorEntry> entries;
    
    /**
     * Both are passed to every entry's readInterned and live as long as this reply, so one map is
     * shared by all entries it reads.
     */
    private InternKey prototype = new DefaultInternKey();
    private Map<InternKey, InternKey> internMap = new HashMap<InternKey, InternKey>();
    /**
     * Read once, when the class loads, from the system property zendeno.maxMonitorEntries, with a
     * default of 500000.
     */
    private static int maxEntries = Integer.getInteger("zendeno.maxMonitorEntries", 500000);

    public ArrayList<MonitorEntry> getEntries() {
        return entries;
    }

    @Override
    public void readFrom(PacketReader packetReader) throws IOException {
        super.readFrom(packetReader);
        // Each read creates a fresh list, so a list returned earlier by getEntries is not changed.
        entries = new ArrayList<MonitorEntry>();
        readEntries(packetReader, entries);
    }
    
    final protected void readEntries(PacketReader packetReader, List<MonitorEntry> listToFill) throws IOException {
        while(packetReader.readBoolean()) {
            MonitorEntry dataEntry = new MonitorEntry();
            dataEntry.readInterned(packetReader, prototype, internMap);
            // Entries past the limit are still read, so the stream stays aligned, but they are
            // discarded. With the default limit the 500001st entry is dropped.
            if(listToFill.size() < maxEntries) {
                listToFill.add(dataEntry);
            }
        }
    }

    @Override
    public boolean isComposite() {
        return false;
    }

    @Override
    public boolean isCacheable() {
        return false;
    }

    @Override
    public boolean isStreamed() {
        return true;
    }
}
