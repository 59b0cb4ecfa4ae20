package com.zendeno.core.comm.internal;

import com.zendeno.agent.probe.JavaCollector;
import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.comm.CommConfig;
import com.zendeno.core.comm.response.SnapshotLoadResponse;

import java.awt.GraphicsEnvironment;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

import javax.swing.SwingUtilities;

/**
 * Loads a ZendeNo snapshot (.jps) on its own thread: the native loader reads the file and serves
 * it to the owning communication on the given port, as a profiled VM would. A refused load is a
 * license error, which ends the application.
 */
public class JpsLoadPerformer extends SnapshotLoadPerformer {

    private static final byte[] ZENDENO_MAGIC_NUMBER = {(byte) 0xCA, (byte) 0xFE, (byte) 0xD0, (byte) 0x0D};

    private final int port;
    private final File tmpUncompressed;
    private final CommConfig loadMode;

    public JpsLoadPerformer(File file, SnapshotCommunication agentCommunication, int port, int usedSections,
                            File tmpUncompressed, CommConfig loadMode) {
        super(file, agentCommunication, usedSections);
        this.port = port;
        this.tmpUncompressed = tmpUncompressed;
        this.loadMode = loadMode;
    }

    /**
     * A loader that fails without an answer still hands over null, so that threads waiting for the
     * backend wake up.
     */
    @Override
    public void run() {
        try {
            if (!loadSnapshot(file.getAbsolutePath(), port, getUsedSections(), javaCollector,
                    tmpUncompressed == null ? null : tmpUncompressed.getAbsolutePath())) {
                if (GraphicsEnvironment.isHeadless()) {
                    System.err.println("License error: aborting");
                    System.exit(1);
                } else {
                    SwingUtilities.invokeLater(new LicenseErrorNotifier(this));
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            setHeapDump(null);
        }
    }

    /**
     * Opens the heap dump that followed the snapshot data (used section flag 4), with the load
     * response mapping the snapshot's times. Without a dump, or when it cannot be opened, null is
     * handed over, which still wakes the threads waiting for the backend.
     */
    @Override
    public void snapshotLoaded(SnapshotLoadResponse response) throws IOException {
        try {
            setHeapDump(HeapAnalysis.openWithOptions(response.getTempDumpFile(), agentCommunication, response,
                    response.getProtocolVersion(), loadMode, 0, null));
        } catch (Throwable e) {
            e.printStackTrace();
            setHeapDump(null);
        }
    }

    /**
     * Whether the file looks like a complete ZendeNo snapshot: it holds the ZendeNo magic number at
     * least six times. The file may be gzip compressed.
     */
    public static boolean resolveConfigFile(File file) {
        try {
            DataInputStream dis;
            try {
                dis = new DataInputStream(new GZIPInputStream(new BufferedInputStream(new FileInputStream(file))));
            } catch (IOException e) {
                dis = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
            }
            try {
                return countMagicNumbers(dis) >= 6;
            } finally {
                dis.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reads in chunks and carries the last three bytes over, so that magic numbers across chunk
     * boundaries are found too.
     */
    private static int countMagicNumbers(DataInputStream dis) throws IOException {
        int result = 0;
        byte[] buf = new byte[10240];
        int k;
        while ((k = dis.read(buf, 3, buf.length - 3)) > 0) {
            result += countMagicNumbers(buf, k + 3);
            buf[0] = buf[k];
            buf[1] = buf[k + 1];
            buf[2] = buf[k + 2];
        }
        return result;
    }

    private static int countMagicNumbers(byte[] buf, int maxIndex) {
        int result = 0;
        for (int i = 0; i < maxIndex - 3; i++) {
            if (buf[i] == ZENDENO_MAGIC_NUMBER[0] && buf[i + 1] == ZENDENO_MAGIC_NUMBER[1]
                    && buf[i + 2] == ZENDENO_MAGIC_NUMBER[2] && buf[i + 3] == ZENDENO_MAGIC_NUMBER[3]) {
                result++;
            }
        }
        return result;
    }

    /**
     * Loads the snapshot in the native loader, which connects to the port and sends the snapshot's
     * data; the uncompressed copy goes to tempFile when one is given. False when the license
     * refuses the load.
     */
    private native boolean loadSnapshot(String fileName, int port, int sections, JavaCollector collector, String tempFile);
}
