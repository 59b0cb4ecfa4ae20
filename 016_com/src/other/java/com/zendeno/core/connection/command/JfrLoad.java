/*
 * Loads a JFR recording in-process. openRecording reads the file into a JfrRecording, and from
 * then on, commands the base class does not answer itself are offered to that recording first,
 * falling back to createCommandResponse. When a recording response carries data, its thread dumps
 * are registered and a DATA_AVAILABLE event is fired. Time-based progress values and probe
 * resolution come from the recording, and cleanup closes and clears it. openRecording must run
 * before load data is requested or probes are resolved, since those paths use the recording
 * directly.
 */
package com.zendeno.core.connection.command;

import com.zendeno.agent.probe.Probe;
import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.core.connection.Library;
import com.zendeno.core.connection.LoadType;
import com.zendeno.core.connection.RecordingOption;
import com.zendeno.core.connection.SessionOptions;
import com.zendeno.core.connection.event.ConnectionEvent;
import com.zendeno.core.connection.event.ConnectionHost;
import com.zendeno.core.connection.response.CommandResponse;
import com.zendeno.core.connection.response.LoadDataResponse;
import com.zendeno.core.connection.response.ThreadDumpResponse;
import com.zendeno.core.data.DataSink;
import com.zendeno.core.dump.ClassDesc;
import com.zendeno.core.dump.ProbeDescriptor;
import com.zendeno.core.dump.SessionHandler;
import com.zendeno.core.dump.ThreadDump;
import com.zendeno.core.jfr.JfrRecording;
import com.zendeno.core.jfr.JfrRecordingReader;
import com.zendeno.core.jfr.RecordingInfo;
import com.zendeno.core.jfr.event.JfrEvent;
import com.zendeno.core.snapshot.DataHandler;
import com.zendeno.core.snapshot.SnapshotHost;
import com.zendeno.core.util.collection.primitive.LongHashMap;
import com.zendeno.core.util.collection.primitive.LongMap;

import java.io.File;
import java.io.IOException;
import java.util.EnumSet;

public class JfrLoad extends AbstractLoad {
    /**
     * Null until openRecording succeeds, and null again after runCleanupTasks closes it.
     */
    private JfrRecording recording;
    /**
     * Names consulted for virtual threads ahead of the parent's naming; empty unless
     * setThreadNames replaces it.
     */
    private LongMap<String> threadNames=new LongHashMap<>();

    public JfrLoad(ConnectionHost host, File output, SessionOptions sessionOptions, DataSink dataSink, File primaryHintId,
            String primaryHintText, DataHandler dataHandler, File dw)
    {
        // Background and import flags are always false for JFR loads.
        super(host, false, output, sessionOptions, dataSink, primaryHintId, primaryHintText, false,
                dataHandler, dw);
    }

    public void setThreadNames(LongMap<String> threadNames) {
        this.threadNames=threadNames;
        // Supplying thread names also swaps in the library variant created with true, replacing
        // the default built with false.
        library=new LibrarySupport.BasicLibrary(true);
    }

    @Override protected Library createDefaultLibrary() {
        return new LibrarySupport.BasicLibrary(false);
    }

    @Override protected String virtualThreadName(long threadId) {
        String s=threadNames.get(threadId);
        return s!=null ? s : super.virtualThreadName(threadId);
    }

    @Override public boolean isPaused() {
        return true;
    }

    @Override protected void negotiateIdSize() throws IOException {
        // Fixed at 8 bytes, so unlike the parent this never waits for a snapshot reader.
        idSize=8;
    }

    @Override protected CommandResponse handleDefaultCommand(Command command) throws IOException {
        CommandResponse dataResponse=null;
        if (recording!=null) {
            dataResponse=recording.handleCommand(command.type, command.argument);
            storeProbeDescriptions(dataResponse);
        }
        // Covers both a missing recording and a command the recording answers with null.
        if (dataResponse==null)
            dataResponse=createCommandResponse(command);
        return dataResponse;
    }

    private void storeProbeDescriptions(CommandResponse dataResponse) {
        // Responses without data leave the thread dumps and listeners untouched.
        if (dataResponse==null || !dataResponse.hasData())
            return;

        ThreadDumpResponse p=recording.getThreadDumpData();
        for (ThreadDump threadDump : p.getThreadDumps())
            addThreadDump(threadDump);
        onThreadDumps(p);
        fireEvent(new ConnectionEvent(this, ConnectionEvent.Type.DATA_AVAILABLE, p));
    }

    @Override public LoadType getLoadType() {
        return LoadType.JFR;
    }

    @Override public long getBytesReceived() {
        // The end time divided by one billion, e.g. 3,000,000,000 gives 3; the result is 0 before
        // a recording is open.
        return recording!=null ? recording.getEndTime()/1000/1000/1000 : 0;
    }

    @Override public long getStartTime() {
        return recording!=null ? recording.getStartTime()/1000/1000/1000 : 0;
    }

    public RecordingInfo getRecordingInfo() {
        return recording!=null ? recording.getRecordingInfo() : null;
    }

    public JfrRecording getRecording() {
        return recording;
    }

    @Override public long getBytesSent() {
        if (recording!=null)
            return (recording.getEndTime()-recording.getStartTime())/1000;
        return 0;
    }

    @Override protected void runCleanupTasks() {
        try {
            // Closing and nulling happen under this object's monitor, so repeated cleanup calls
            // close the recording only once.
            synchronized (this) {
                if (recording!=null) {
                    recording.close();
                    recording=null;
                }
            }
        }
        finally {
            // Runs the parent cleanup even when closing the recording throws.
            super.runCleanupTasks();
        }
    }

    @Override protected LoadDataResponse sendResyncPadding() {
        LoadDataResponse dataResponse= super.sendResyncPadding();
        // Attaches the recording summary, then passes the response to onLoadData before returning
        // it.
        dataResponse.setSummary(recording.getSummary());
        onLoadData(dataResponse);
        return dataResponse;
    }

    public void openRecording(File dumpWriter, EnumSet<RecordingOption> options, SnapshotHost owner) throws Exception {
        recording =new JfrRecordingReader(this, options).read(dumpWriter, owner);
    }

    @Override public boolean isCancelRequested() {
        return super.isCancelRequested();
    }

    @Override public Probe resolveProbe(ProbeEvent probeId) {
        Object userData= probeId.getUserData();
        if (userData instanceof Probe)
            return (Probe)userData;
        // Events without user data map to Probe.NONE; any other value is looked up in the
        // recording by its string form.
        if (userData == null)
            return Probe.NONE;
        return recording.getProbe(userData.toString());
    }

    @Override protected SessionHandler createSessionHandler() {
        return new SessionHandler(this) {
            @Override protected ProbeDescriptor resolveDescriptor(ProbeEvent probeId) {
                // Assumes every non-null event handed to this session handler is a JfrEvent.
                return probeId==null ? null : ((JfrEvent)probeId).getDescriptor();
            }
        };
    }

    public void putThreadDump(long id, ClassDesc desc) {
        getClassDescRegistry().put(id, desc);
    }
}
