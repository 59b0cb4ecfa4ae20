/*
 * Serves a snapshot file through the connection command pipeline. The constructor creates a
 * SnapshotLoadPerformer, which start2 runs on its own thread, and the handshake asks for
 * GET_LOAD_DATA. The performer delivers the loaded analysis through setBackend. getBackend blocks
 * under a shared lock until that happens, so commands wait for the load to finish. The load
 * response supplies the protocol version stored in loadedSize and an id map that remapSections
 * applies once to the first object table.
 */
package com.zendeno.core.comm.internal;

import it.unimi.dsi.fastutil.longs.Long2LongMap;
import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.HeapDumpConnection;
import com.zendeno.core.comm.CommConfig;
import com.zendeno.core.comm.EvalRequestType;
import com.zendeno.core.comm.FileFormat;
import com.zendeno.core.comm.event.AgentComListener;
import com.zendeno.core.comm.response.ObjectTable;
import com.zendeno.core.comm.response.ProfilingData;
import com.zendeno.core.comm.response.SnapshotLoadResponse;
import com.zendeno.core.model2.ProfileData;
import com.zendeno.core.model.MethodInfo2;
import com.zendeno.agent.serial.DataReader;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class SnapshotCommunication extends RetryingSocketConnection {
    /**
     * Guards the hand-off of the backend between the performer thread and callers of getBackend.
     */
    private final Object lock = new Object();
    protected SnapshotLoadPerformer performer;
    protected ProfileData settings;
    /**
     * Holds the snapshot's protocol version; isJvmpi and tryConnect compare against it.
     */
    protected int loadedSize;
    private Long2LongMap idMapper;

    public SnapshotCommunication(AgentComListener parentListener, CommConfig commandSource, File file, int usedSections, ProfileData settings, File tmpUncompressed) {
        super(parentListener, commandSource, null, -1, 10000, false);
        this.writeFiller();
        // createPerformer runs before settings is assigned, so overrides must not rely on
        // settings.
        this.performer = this.createPerformer(file, usedSections, tmpUncompressed);
        this.settings = settings;
    }

    @Override
    public void start2() {
        (new Thread(this.performer, "zendeno_LoadPerformer")).start();
        super.start2();
    }

    public File findFreePortRandom() {
        return this.performer.getFile();
    }

    public boolean tryConnect() {
        // True only for loaded protocol versions above 10000.
        return this.loadedSize > 10000;
    }

    public FileFormat negotiate() {
        return FileFormat.ZENDENO;
    }

    public boolean isSnapshotValid() {
        return this.performer.checkSnapshot();
    }

    protected SnapshotLoadPerformer createPerformer(File file, int usedSections, File tmpUncompressed) {
        // The default performer is a JpsLoadPerformer that receives this connection's port and the
        // temporary uncompressed file.
        return new JpsLoadPerformer(file, this, this.getPort(), usedSections, tmpUncompressed, this.getCommandSource());
    }

    @Override
    protected boolean handshake() {
        // Requesting load data immediately makes the first response a SnapshotLoadResponse, which
        // processResponse uses to set loadedSize and idMapper.
        this.send(EvalRequestType.GET_LOAD_DATA);
        return true;
    }

    @Override
    protected ProfilingData processResponse(ProfilingData response, CommandRequest command) throws IOException {
        ProfilingData result = super.processResponse(response, command);
        if (result instanceof SnapshotLoadResponse) {
            SnapshotLoadResponse psr = (SnapshotLoadResponse)result;
            this.loadedSize = psr.getProtocolVersion();
            // The performer is notified before idMapper is replaced, using the same response.
            this.performer.snapshotLoaded(psr);
            this.idMapper = psr.getMergedTimeMap();
        }

        return result;
    }

    @Override
    protected void remapSections(ObjectTable table) {
        // Each primary-map entry with a value and a declaring type is re-keyed through idMapper. A
        // mapped id of 0, the map's default for a missing key, drops the entry. For example key 42
        // mapped to 7 puts 7 -> info in the override map. idMapper is then cleared, so only the
        // first table after a load is remapped.
        if (this.idMapper != null) {
            Map idMap = new HashMap<>();
            Iterator iterator = table.getPrimaryMap().entrySet().iterator();

            while(true) {
                Entry entry;
                do {
                    do {
                        if (!iterator.hasNext()) {
                            table.setOverrideMap(idMap);
                            this.idMapper = null;
                            return;
                        }

                        entry = (Entry)iterator.next();
                    } while(entry.getValue() == null);
                } while(((MethodInfo2)entry.getValue()).getDeclaringType() == null);

                long id = this.idMapper.get(((Long)entry.getKey()).longValue());
                if (id != 0L) {
                    idMap.put(id, entry.getValue());
                }
            }
        }
    }

    @Override
    public boolean isJvmpi() {
        // Snapshots with a protocol version below 17 count as JVMPI even if the superclass says
        // otherwise.
        return super.isJvmpi() || this.loadedSize < 17;
    }

    @Override
    public void setBackend(HeapAnalysis dump) {
        synchronized(this.lock) {
            super.setBackend(dump);
            // Wakes every thread blocked in getBackend, including when a failed load passes null.
            this.lock.notifyAll();
        }
    }

    @Override
    protected HeapDumpConnection getBackend() {
        synchronized(this.lock) {
            // Waits at most once. After an interrupt, or after being woken by setBackend(null),
            // the backend can still be null and null is returned.
            if (super.getBackend() == null) {
                try {
                    this.lock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            return super.getBackend();
        }
    }

    @Override
    public ProfilingData createResponse(EvalRequestType commandType, DataReader reader) throws IOException {
        ProfilingData result;
        switch (commandType) {
            case GET_LOAD_DATA:
                // The settings register this connection before the response is built.
                this.settings.register(this);
                result = new SnapshotLoadResponse(this.settings, this.performer, this);
                break;
            default:
                result = super.createResponse(commandType, reader);
        }

        return result;
    }

    @Override
    public boolean isReady() {
        // Always false for snapshot connections.
        return false;
    }
}
