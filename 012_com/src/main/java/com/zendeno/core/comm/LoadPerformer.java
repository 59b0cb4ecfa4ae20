package com.zendeno.core.comm;

import com.zendeno.agent.probe.JavaCollector;
import com.zendeno.core.comm.internal.AgentCommunication;
import com.zendeno.core.comm.reply.HeapDumpResponse;
import com.zendeno.core.data2.AbstractHeapReader;

import java.awt.GraphicsEnvironment;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

import javax.swing.JOptionPane;

/**
 * a class for loading saved snapshots from file.
 */
public class LoadPerformer extends Thread {

    /**
     * Reads are buffered 10240 bytes at a time, and each read fills from offset 3, after the
     * carried-over bytes.
     */
    protected File file;
    private int port;
    private int usedSections;
    private File configFile;
    protected JavaCollector javaCollector = new JavaCollector(new HashMap<>(), true);
    protected AgentCommunication agentCommunication;

    // ZendeNo file format defines
    private static final byte[] ZENDENO_MAGIC_NUMBER = {(byte)0xCA, (byte)0xFE, (byte)0xD0, (byte)0x0D};

    public LoadPerformer(File file, int port, int usedSections, File configFile) {
        this.file = file;
        this.port = port;
        this.usedSections = usedSections;
        this.configFile = configFile;
    }

    /**
     * For loaders run by an agent connection: the heap reader they build becomes its session.
     */
    protected LoadPerformer(File file, AgentCommunication agentCommunication) {
        this.file = file;
        this.agentCommunication = agentCommunication;
    }

    /**
     * Called when the agent has answered the load; loaders that build a heap reader from it
     * override this.
     */
    public void snapshotLoaded(HeapDumpResponse heapDumpResponse) throws IOException {
    }

    /**
     * Hands the reader to the connection; null (a failed load) also wakes threads waiting for it.
     */
    protected void setHeapDump(AbstractHeapReader heapDump) {
        agentCommunication.setSession(heapDump);
    }

    public File getFile() {
        return file;
    }

    public boolean checkSnapshot() {
        return checkSnapshot(file);
    }

    public void run() {
        // A false result is treated as a license failure, and the process exits with status 1.
        if (! loadSnapshot(file.getAbsolutePath(), port, usedSections, javaCollector, configFile == null ? null : configFile.getAbsolutePath())) {
            try {
                // The dialog is skipped in headless mode; any UI failure is only printed, so the
                // exit still happens.
                if (! GraphicsEnvironment.isHeadless()) {
                    JOptionPane.showMessageDialog(null, "License error. Please check your ZendeNo license key and restart the application.");
                }
            }
            catch (Throwable e) {
                e.printStackTrace();
            }

            System.err.println("License error: aborting");
            System.exit(1);
        }
    }

    public JavaCollector getJavaCollector() {
        return javaCollector;
    }

    private static int countMagicNumbers(DataInputStream dis) throws IOException {
        int result = 0;
        byte buf[] = new byte[10240];
        int k;
        // On the first chunk, the three leading zero bytes cannot form a match, because the magic
        // number starts with 0xCA.
        while ((k = dis.read(buf, 3, buf.length - 3)) > 0) {
            result += countMagicNumbers(buf, k + 3);
            // carry the last three bytes over so that magic numbers across chunk boundaries are found
            buf[0] = buf[k];
            buf[1] = buf[k + 1];
            buf[2] = buf[k + 2];
        }
        return result;
    }

    private static int countMagicNumbers(byte[] buf, int maxIndex) {
        int result = 0;
        // Checks i from 0 to maxIndex-4, so every four-byte window that lies fully inside the
        // valid data is tested.
        for (int i=0; i<maxIndex-3; i++) {
            if (buf[i] == ZENDENO_MAGIC_NUMBER[0] &&
                buf[i + 1] == ZENDENO_MAGIC_NUMBER[1] &&
                buf[i + 2] == ZENDENO_MAGIC_NUMBER[2] &&
                buf[i + 3] == ZENDENO_MAGIC_NUMBER[3]) {
                result++;
            }
        }
        return result;
    }

    /**
     * Checks whether a snapshot file looks valid; files without the
     * .jps extension are always accepted.
     */
    public static boolean checkSnapshot(File file) {
        if (!file.getName().toLowerCase().endsWith(".jps")) {
            return true;
        }

        try {
            DataInputStream dis;
            try {
                // If the file is not gzip, the GZIP header check throws IOException, and the file
                // is read again uncompressed.
                dis = new DataInputStream(new GZIPInputStream(new BufferedInputStream(new FileInputStream(file))));
            }
            catch (IOException e) {
                dis = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
            }
            // the snapshot is considered valid if there are at least 6 magic numbers in it.
            int count = countMagicNumbers(dis);
            dis.close();
            // Fewer than 6 occurrences of the four-byte marker means the file is rejected.
            return count >= 6;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * loads the given snapshot in the agent
     */
    private native boolean loadSnapshot(String fileName, int port, int sections, JavaCollector attachedTo, String configFile);

    /**
     * loads the given snapshot in the agent, which writes the heap dump of the snapshot to tempDumpFile
     */
    protected native boolean loadSnapshot(String fileName, int port, int sections, JavaCollector attachedTo, String outputFile, String tempDumpFile);
}
