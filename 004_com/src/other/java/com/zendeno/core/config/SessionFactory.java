/*
 * Builds AgentSession implementations: one for a snapshot file, picked by its detected format; a
 * default offline session; and a connection to a host and port. createConnection supplies the
 * platform default SocketFactory and nulls for probe state and object id consumer, then delegates
 * to createConnectionWithFactory. The FLAG constants are distinct single bits that can be
 * OR-combined into a mask.
 */
package com.zendeno.core.config;

import com.zendeno.core.config.command.CommandPayload;
import com.zendeno.core.config.command.ConnectionSettings;
import com.zendeno.core.communication.HprofSession;
import com.zendeno.core.communication.JfrSession;
import com.zendeno.core.communication.ObjectIdConsumer;
import com.zendeno.core.communication.OfflineConnection;
import com.zendeno.core.communication.PhdConnection;
import com.zendeno.core.communication.SnapshotSession;
import com.zendeno.core.communication.SshConnection;
import com.zendeno.core.mapping.MappingSource;
import com.zendeno.core.support.ProgressMonitor;

import java.io.File;

import javax.net.SocketFactory;

/**
 * Provides utility methods for creating concrete AgentSession instances for various kinds of sessions.
 */
public abstract class SessionFactory {

    /**
     * Each flag is a power of two holding its own bit; FLAG_ALL covers only the five bits listed
     * in it, value 31.
     */
    public static final int FLAG_1 = 1;

    public static final int FLAG_2 = 2;

    public static final int FLAG_4 = 4;

    public static final int FLAG_8 = 8;

    public static final int FLAG_16 = 16;

    /** all of the flags above combined */
    public static final int FLAG_ALL = FLAG_1 | FLAG_2 | FLAG_4 | FLAG_8 | FLAG_16;

    /**
     * Creates a snapshot based session whose kind depends on the detected format of the snapshot file.
     *
     * @param snapshotFile           the snapshot file to read the data from
     * @return the session, or null if the format of the file is not recognized
     */
    public static AgentSession createFromFile(CommandPayload commandPayload, boolean firstStart, File snapshotFile, RecordingOptions recordingOptions,
                                              ProgressMonitor progressMonitor, File resultDir, String originalDescription, boolean normalMultiplicities,
                                              MappingSource mappingSource, File sourceDir) {
        // Null from detect covers an unrecognized header, a read error and a file of 20 bytes or
        // fewer, so this method returns null in all those cases alike.
        SnapshotFormat snapshotFormat = SnapshotFormat.detect(snapshotFile);
        if (snapshotFormat != null) {
            // Every case returns, so a format constant without a case here falls through to the
            // final return null.
            switch(snapshotFormat) {
                case ZENDENO:
                    return new SnapshotSession(commandPayload, firstStart, snapshotFile, recordingOptions, progressMonitor,
                            resultDir, originalDescription, normalMultiplicities, mappingSource, sourceDir);
                case HPROF:
                    return new HprofSession(commandPayload, firstStart, snapshotFile, recordingOptions, progressMonitor,
                            resultDir, originalDescription, normalMultiplicities, mappingSource, sourceDir);
                case PHD:
                    return new PhdConnection(commandPayload, firstStart, snapshotFile, recordingOptions, progressMonitor,
                            resultDir, originalDescription, normalMultiplicities, mappingSource, sourceDir);
                // Unlike the other three formats, the JFR session takes neither firstStart nor
                // normalMultiplicities.
                case JFR:
                    return new JfrSession(commandPayload, snapshotFile, recordingOptions, progressMonitor, resultDir,
                            originalDescription, mappingSource, sourceDir);
            }
        }
        return null;
    }

    /**
     * A session built only from the command payload, with no snapshot file or host.
     */
    public static AgentSession createDefaultSession(CommandPayload commandPayload) {
        return new OfflineConnection(commandPayload);
    }

    /**
     * Convenience overload: passes SocketFactory.getDefault() and null for probeState and
     * objectIdConsumer.
     */
    public static AgentSession createConnection(String hostname, int port, int portCount, ConnectionSettings parameters,
                                                CommandPayload commandPayload, boolean normalMultiplicities) {
        return createConnectionWithFactory(hostname, port, portCount, parameters, commandPayload, SocketFactory.getDefault(), null,
                normalMultiplicities, null);
    }

    /**
     * Every remote connection, whichever factory is given, is built as an SshConnection;
     * probeState and objectIdConsumer may arrive as null, as createConnection passes them.
     */
    public static AgentSession createConnectionWithFactory(String hostname, int port, int portCount, ConnectionSettings parameters,
                                                           CommandPayload commandPayload, SocketFactory factory,
                                                           ProbeState probeState, boolean normalMultiplicities, ObjectIdConsumer objectIdConsumer) {
        return new SshConnection(hostname, port, portCount, parameters, commandPayload, factory, probeState,
                normalMultiplicities, objectIdConsumer);
    }

}
