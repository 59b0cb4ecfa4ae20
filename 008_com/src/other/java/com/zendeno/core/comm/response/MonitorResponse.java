/*
 * Reads monitor entries from the stream into a list after the base result fields, with a cap on
 * how many are kept. One ClassIdSet and one map of ClassIdSet instances are shared by every entry
 * this response reads. readEntries is open to subclasses so they can fill lists of their own with
 * the same shared state.
 */
package com.zendeno.core.comm.response;

import com.zendeno.agent.util.ProfilerDataInput;
import com.zendeno.core.model.MonitorEntry;
import com.zendeno.core.ids.collections.sets.ClassIdSet;
import com.zendeno.core.ids.collections.sets.ClassIdSetImpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MonitorResponse extends CommResult
{
    protected ArrayList<MonitorEntry> monitorEntries;

    private ClassIdSet classIdSet = new ClassIdSetImpl();
    private Map<ClassIdSet, ClassIdSet> classIdMap = new HashMap();

    /**
     * Taken from the zendeno.maxMonitorEntries system property when the class loads, defaulting to
     * 500000.
     */
    private static int maxMonitorEntries = Integer.getInteger("zendeno.maxMonitorEntries", 500000);


    public ArrayList<MonitorEntry> getMonitorEntries()
    {
        return monitorEntries;
    }

    @Override
    public void read(ProfilerDataInput response) throws IOException
    {
        super.read(response);

        monitorEntries = new ArrayList();
        readEntries(response, monitorEntries);
    }

    protected final void readEntries(ProfilerDataInput in, List<MonitorEntry> monitorEntries) throws IOException {
        while (in.readBoolean()) {
            MonitorEntry monitorEntry = new MonitorEntry();
            monitorEntry.readFrom(in, classIdSet, classIdMap);
            // Entries past the cap are still read in full so the stream stays aligned, but they
            // are not stored.
            if (monitorEntries.size() < maxMonitorEntries)
                monitorEntries.add(monitorEntry);
        }
    }

    @Override
    public boolean isStreamed()
    {
        return false;
    }

    @Override
    public boolean isSelfContained()
    {
        return false;
    }

    @Override
    public boolean isFlat()
    {
        return true;
    }
}
