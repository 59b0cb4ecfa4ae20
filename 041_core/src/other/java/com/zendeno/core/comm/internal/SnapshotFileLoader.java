/*
 * Runs the native loadSnapshot with a temporary dump file and ends the process if it fails. When
 * the connection later reports load data, snapshotLoaded picks whichever dump file holds data and
 * hands a HeapAnalysis built from it to the connection. isValidSnapshot counts a four-byte marker
 * in the file, read either as gzip or as plain data.
 */
package com.zendeno.core.comm.internal;

import com.zendeno.app.ApplicationUtil;
import com.zendeno.agent.probe.JavaCollector;
import com.zendeno.core.comm.ConnectionMode;
import com.zendeno.core.comm.response.LoadDataResponse;
import com.zendeno.core.heap.HeapAnalysis;

import java.awt.GraphicsEnvironment;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.zip.GZIPInputStream;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class SnapshotFileLoader extends LoadPerformer {

    private int flags;
    private File heapDumpFile;
    private ConnectionMode connection;
    private File tempDumpFile;

    public SnapshotFileLoader(File file, AbstractConnection agentCommunication, int flags,
            int usedSections, File heapDumpFile, ConnectionMode connection) {
        super(file, agentCommunication, usedSections);
        this.flags = flags;
        this.heapDumpFile = heapDumpFile;
        this.connection = connection;
    }

    public void run() {
        try {
            // If creation fails the field stays null, toNativePath then yields null for it, and
            // the cleanup below is skipped.
            tempDumpFile = File.createTempFile("jps", ".dmp");
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (!ApplicationUtil.isEmbedded()) {
            try {
                // Outside embedded mode the native load starts only after a half-second pause; an
                // interrupt just ends the pause early.
                Thread.sleep(500);
            } catch (InterruptedException ex) {
            }
        }
        
        if (!loadSnapshot(toNativePath(file, true), flags, getUsedSections(), javaCollector,
                toNativePath(heapDumpFile, false), toNativePath(tempDumpFile, false))) {
            // A false result from the native loader ends the process with status 1: at once when
            // headless, and otherwise after the user dismisses the modal dialog.
            if (GraphicsEnvironment.isHeadless()) {
                System.err.println("License error: aborting");
                System.exit(1);
            }
            else {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        try {
                            JOptionPane
                                    .showMessageDialog(
                                            null,
                                            "License error. Please check your ZendeNo license key and restart the application.");
                            System.err.println("License error: aborting");
                            System.exit(1);
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                });
            }
        }
        if (tempDumpFile != null) {
            // tempDumpFile may by now be the response's dump file, if snapshotLoaded swapped it
            // in.
            tempDumpFile.delete();
        }
    }

    /**
     * Each path ends in a NUL character. Windows snapshot paths are encoded as UTF-16LE, so
     * C:\a.jps becomes 18 bytes including a two-byte terminator, while all other paths use the
     * platform charset. A null file gives null.
     */
    private static byte[] toNativePath(File f, boolean isSnapshot) {
        try {
            if (f == null) {
                return null;
            }
            if (System.getProperty("os.name").toLowerCase().startsWith("win") && isSnapshot) {
                return (f.getAbsolutePath() + '\000').getBytes("UTF-16LE");
            } else {
                return (f.getAbsolutePath() + '\000').getBytes();
            }
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    public JavaCollector getJavaCollector() {
        return javaCollector;
    }

    private static final byte[] MAGIC = new byte[] { (byte) 0xca, (byte) 0xfe, (byte) 0xd0, (byte) 0x0d };

    /**
     * Reads into the buffer from index 3 on, so each pass scans the three bytes carried over from
     * the last pass plus up to 10237 new ones; on the first pass the carried slots hold the
     * array's initial zeros.
     */
    private static int countMagic(DataInputStream dis) throws IOException {
        int count = 0;
        byte[] buf = new byte[10240];
        int read;
        while ((read = dis.read(buf, 3, buf.length - 3)) > 0) {
            // keep the last 3 bytes of the previous read, in case a marker spans two reads
            count += countMagicIn(buf, read + 3);
            // With read = 10237 the data ends at index 10239, so these are its last three bytes.
            buf[0] = buf[read];
            buf[1] = buf[read + 1];
            buf[2] = buf[read + 2];
        }
        return count;
    }

    private static int countMagicIn(byte[] buf, int endMark) {
        int count = 0;
        for (int i = 0; i < endMark - 3; ++i) {
            if (buf[i] == MAGIC[0] && buf[i + 1] == MAGIC[1] && buf[i + 2] == MAGIC[2]
                    && buf[i + 3] == MAGIC[3]) {
                ++count;
            }
        }
        return count;
    }

    static boolean isValidSnapshot(File f) {
        try {
            DataInputStream dis;
            try {
                // The GZIPInputStream constructor reads the gzip header and throws on data that is
                // not gzip, which sends plain files down the fallback.
                dis = new DataInputStream(new GZIPInputStream(new BufferedInputStream(
                        new FileInputStream(f))));
            } catch (IOException ex) {
                // retry as plain data
                dis = new DataInputStream(new BufferedInputStream(new FileInputStream(f)));
            }
            int count = countMagic(dis);
            dis.close();
            // a valid snapshot contains the marker at least six times
            return count >= 6;
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return false;
    }

    @Override
    public void snapshotLoaded(LoadDataResponse loadDataResponse) throws IOException {
        if (!loadDataResponse.isFailed() && tempDumpFile != null) {
            // A temp file under 2 bytes is treated as empty and replaced by the response's dump
            // file; otherwise the response's file is deleted, so only the temp file remains.
            if (tempDumpFile.length() < 2 && loadDataResponse.getDumpFile() != null) {
                tempDumpFile.delete();
                tempDumpFile = loadDataResponse.getDumpFile();
            } else if (loadDataResponse.getDumpFile() != null) {
                loadDataResponse.getDumpFile().delete();
            }
            // Only files over 2 bytes are loaded, so a file of exactly 2 bytes is neither swapped
            // out above nor analysed here.
            if (tempDumpFile.exists() && tempDumpFile.length() > 2) {
                try {
                    setHeapDump(HeapAnalysis.create(tempDumpFile, agentCommunication,
                           loadDataResponse, loadDataResponse.getSnapshotVersion(), connection,
                           getUsedSections(), file));
                } catch (Throwable ex) {
                    ex.printStackTrace();
                    // A failed HeapAnalysis creation is reported by flagging the response, not by
                    // throwing.
                    loadDataResponse.setFailed(true);
                }
            }
        }
    }
}
