/*
 * Reads a tracked-probe response: after the common header come a name and a flag. When the flag is
 * set, it reads an event descriptor shared by all later parts, two flag-led counter lists, a
 * flag-led list of events, node names written to the connection, and finally the frontend data.
 * The HeapSnapshot given to the constructor is filled in place.
 */
package com.zendeno.core.comm.response;

import com.zendeno.agent.probe.event.BaseProbeEvent;
import com.zendeno.agent.probe.event.DurationProbeEvent;
import com.zendeno.agent.probe.structures.EventDescriptor;
import com.zendeno.agent.serial.DataReader;
import com.zendeno.core.comm.internal.AbstractConnection;
import com.zendeno.core.model.HeapSnapshot;
import com.zendeno.core.model.SampleCounter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TrackedProbeResponse extends ProfilingData {
    private AbstractConnection dataStore;
    private List probeList = new ArrayList();
    private String name;
    private HeapSnapshot frontendData;
    private List primaryEntries = new ArrayList();
    private List secondaryEntries = new ArrayList();

    public TrackedProbeResponse(AbstractConnection dataStore, HeapSnapshot frontendData) {
        this.dataStore = dataStore;
        this.frontendData = frontendData;
    }

    public boolean isCacheable() {
        return true;
    }

    public boolean isBlocking() {
        return true;
    }

    public List getProbes() {
        return probeList;
    }

    public String getName() {
        return name;
    }

    public HeapSnapshot getFrontendData() {
        return frontendData;
    }

    public void read(DataReader reader, int protocolVersion) throws IOException {
        super.read(reader, protocolVersion);

        name = reader.readUTF();

        // When the flag is false, only the name is read; all lists stay empty and frontendData is
        // untouched.
        if (reader.readBoolean()) {
            // The same format value is passed to the descriptor and to every event read, so all of
            // them decode alike.
            int format = Integer.MAX_VALUE;
            EventDescriptor objectMap = new EventDescriptor(reader, format);

            // The primary list is always read before the secondary one; both use one descriptor.
            readEntries(reader, objectMap, primaryEntries);

            readEntries(reader, objectMap, secondaryEntries);

            while (reader.readBoolean()) {
                BaseProbeEvent event = DurationProbeEvent.readEvent(reader, null, dataStore, objectMap, format);
                probeList.add(event);
            }

            while (reader.readBoolean()) {
                int id = reader.readInt();
                String description = reader.readUTF();
                dataStore.setNodeName(id, description);
            }

            // Fills the object passed to the constructor rather than creating a new one.
            frontendData.read(reader, protocolVersion, null);
        }
    }

    public List getPrimaryEntries() {
        return primaryEntries;
    }

    public List getSecondaryEntries() {
        return secondaryEntries;
    }

    private void readEntries(DataReader reader, EventDescriptor objectMap, List entries) throws IOException {
        // One scaled time is shared by every counter in the list. Example: a command timestamp of
        // 1234560000 gives 123456.
        int rawTime = (int)(dataStore.getCommandTimestamp() / 10000);
        while (reader.readBoolean()) {
            SampleCounter counter = new SampleCounter(rawTime);
            counter.readFrom(reader, dataStore, objectMap, Integer.MAX_VALUE);
            entries.add(counter);
        }
    }
}
