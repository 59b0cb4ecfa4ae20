/*
 * Decodes a probe setup message in one pass: the probe name, then, if a flag is set, an event
 * descriptor, method and class ProbedObjects, probe events, a timestamp, optional JDBC details,
 * client descriptors and finally a call tree. It is a request that expects a response and reports
 * itself as async. The client supplies the value limit and is passed to each nested reader, and
 * the target must be an ArrayTable because readFrom casts it.
 */
package com.zendeno.core.snapshot;

import com.zendeno.agent.io.AgentEvent;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.builtin.JdbcProbeDetails;
import com.zendeno.agent.probe.details.ProbeDetails;
import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.agent.probe.event.DurationProbeEvent;
import com.zendeno.agent.probe.structures.EventDescriptor;
import com.zendeno.core.client.ClientBase;
import com.zendeno.core.model.ArrayTable;
import com.zendeno.core.model.CallTreeBuilder;
import com.zendeno.core.heap2.ProbedObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ProbeSetupData extends ProfilingData {

    private List<ProbeEvent> probes = new ArrayList();

    private String probeName;

    private CallTreeBuilder target;

    private ProbeDetails jdbcProbe;

    private long timestamp;

    private List<ProbedObject> methodEvents;

    private List<ProbedObject> classEvents;

    private ClientBase client;

    public ProbeSetupData(ClientBase client, CallTreeBuilder target) {
        this.methodEvents = new ArrayList<ProbedObject>();
        this.classEvents = new ArrayList<ProbedObject>();
        this.client = client;
        this.target = target;
    }

    /**
     * The caller's lists are kept by reference, so readFrom appends to them and the getters return
     * those same lists.
     */
    public ProbeSetupData(ClientBase client, CallTreeBuilder target, String name,
                          List<ProbeEvent> probes, List<ProbedObject> methodEvents, List<ProbedObject> classEvents) {
        this.methodEvents = new ArrayList<ProbedObject>();
        this.classEvents = new ArrayList<ProbedObject>();
        this.client = client;
        this.target = target;
        this.probeName = name;
        this.probes = probes;
        this.methodEvents = methodEvents;
        this.classEvents = classEvents;
    }

    public boolean isAsync() {
        return true;
    }

    public List<ProbeEvent> getProbes() {
        return this.probes;
    }

    public boolean isRequest() {
        return true;
    }

    public boolean expectsResponse() {
        return true;
    }

    public String getProbeName() {
        return this.probeName;
    }

    public CallTreeBuilder getTarget() {
        return this.target;
    }

    public void readFrom(AgentEvent in, int freqMarker) throws IOException {
        this.probeName = in.readUTF();
        if(in.readBoolean()) {
            // One EventDescriptor is read first and shared by both readEvents calls and every
            // probe event, so it has to precede them in the stream.
            EventDescriptor events = new EventDescriptor(in, Integer.MAX_VALUE);
            this.readEvents(in,events, this.methodEvents);
            this.readEvents(in, events, this.classEvents);

            while(in.readBoolean()) {
                ProbeEvent probe = DurationProbeEvent.readEvent(in, null, this.client, events, Integer.MAX_VALUE);
                this.probes.add(probe);
            }

            this.timestamp = in.readLong();
            // A JDBC details block is read only when the probe is named builtin.JdbcProbe; any
            // other name reads no such block.
            if(this.probeName.equals("builtin.JdbcProbe")) {
                this.jdbcProbe = new JdbcProbeDetails();
                this.jdbcProbe.read(in, null, this.client, Integer.MAX_VALUE);
            }

            // Descriptors are read into the client before the call tree, which is the last item in
            // the stream.
            ProbeHandler.readDescriptors(in, this.client);
            ((ArrayTable)this.target).read(in, freqMarker, null);
        }

    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public ProbeDetails getJdbcProbe() {
        return this.jdbcProbe;
    }

    public List<ProbedObject> getMethodEvents() {
        return this.methodEvents;
    }

    public List<ProbedObject> getClassEvents() {
        return this.classEvents;
    }

    /**
     * Appends ProbedObjects to the target until a false flag is read.
     */
    private void readEvents(AgentEvent in, EventDescriptor events, List<ProbedObject> target) throws IOException {
        // Integer division by 10000: a value limit of 25000 gives 2, and any limit below 10000
        // gives 0.
        int valueSetCount = (int)(this.client.getValueLimit() / 10000L);
        while(in.readBoolean()) {
            ProbedObject probedObject = new ProbedObject(in, this.client, events, Integer.MAX_VALUE);
            probedObject.addToStateTimes(valueSetCount);
            target.add(probedObject);
        }

    }
}
