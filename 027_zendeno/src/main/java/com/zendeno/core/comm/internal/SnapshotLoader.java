/*
 * Runs a snapshot load on its own thread. run creates a temporary dump file, calls loadSnapshot
 * with the snapshot path, port, options, output path and temp path, and ends the process if that
 * call fails. When a HeapDumpResponse arrives, snapshotLoaded picks either the temp file or the
 * response's dump file and builds the heap reader from it. isValidSnapshot checks a file,
 * gzip-compressed or plain, by counting occurrences of a four-byte signature.
 */
package com.zendeno.core.comm.internal;

import com.zendeno.core.comm.LoadPerformer;
import com.zendeno.agent.AgentOptions;
import com.zendeno.agent.probe.JavaCollector;
import com.zendeno.core.comm.reply.HeapDumpResponse;
import com.zendeno.core.data2.AbstractHeapReader;

import java.awt.GraphicsEnvironment;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

import javax.swing.JOptionPane;

/**
 * Load a ZendeNo snapshot.
 */
public class SnapshotLoader extends LoadPerformer {
    private int port;
    private int options;
    private File outputFile;
    private File tempFile;
    
    public SnapshotLoader(File file, AgentCommunication agentCommunication, int port, 
            int options, File outputFile) {
        super(file, agentCommunication);
        this.port = port;
        this.options = options;
        this.outputFile = outputFile;
    }

    @Override
    public void run() {
        try {
            // If creation fails, tempFile stays null, a null temp path is passed to loadSnapshot,
            // and snapshotLoaded later does nothing.
            tempFile = File.createTempFile("jps", ".dmp");
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The 500 ms pause applies only when ports are handed out sequentially.
        if (!AgentOptions.useRandomPort())
            try {
                Thread.sleep(500);
            } catch (InterruptedException ignored) {
            }
        if(!loadSnapshot(file.getAbsolutePath(), port, options, javaCollector, 
                outputFile == null ? null : outputFile.getAbsolutePath(), 
                tempFile == null ? null : tempFile.getAbsolutePath())) {
            // license error
            try {
                if(!GraphicsEnvironment.isHeadless()) JOptionPane.showMessageDialog(null, "License error. Please check your ZendeNo license key and restart the application.");
            } catch (Throwable t) {
                t.printStackTrace();
            }
            System.err.println("License error: aborting");
            System.exit(1);
        }
        // Deletes whatever tempFile refers to now, which is the response's dump file if
        // snapshotLoaded swapped it in.
        if(tempFile != null) tempFile.delete();
    }


    public JavaCollector getJavaCollector() {
        return javaCollector;
    }
    
    private final static byte[] SIGNATURE = new byte[] {
            (byte) 0xCA, (byte) 0xFE, (byte) 0xD0, (byte) 0x0D
    };

    /**
     * Reads into the buffer from offset 3, so the last three bytes of the previous chunk sit in
     * front of the new data. A signature split across reads, such as two bytes at the end of one
     * chunk and two at the start of the next, is still found. Three carried bytes can never hold a
     * full signature, so no match is counted twice.
     */
    private static int countSignatures(DataInputStream in) throws IOException {
        int count = 0;
        byte[] buf = new byte[10 * 1024];
        int len;
        while ((len = in.read(buf, 3, buf.length - 3)) > 0) {
            // The scan covers len+3 bytes: the three carried bytes plus len new ones. Before the
            // first read the carried bytes are zero, which differs from the signature's first
            // byte.
            count += countSignatureMatches(buf, len+3);

            // keep potential very tail of signature
            if (len > 2) {
                buf[0] = buf[len];
            } else {
                buf[0] = 0;
            }
            if (len > 1) {
                buf[1] = buf[len+1];
            } else {
                buf[1] = 0;
            }
            // With len new bytes, the data ends at index len+2, so buf[len], buf[len+1] and
            // buf[len+2] are its last three bytes.
            buf[2] = buf[len+2];
        }

        return count;
    }

    private static int countSignatureMatches(byte[] buf, int len) {
        int count = 0;
        // Stops at i = len-4, so buf[i+3] stays inside the len valid bytes.
        for (int i = 0; i < len-3; i++) {
            if (buf[i] == SIGNATURE[0] &&
                    buf[i+1] == SIGNATURE[1] && 
                    buf[i+2] == SIGNATURE[2] &&
                    buf[i+3] == SIGNATURE[3]) {
                count++;
            }
        }
        return count;
    }

    static boolean isValidSnapshot(File file) {
        try {
            DataInputStream in;
            try {
                in = new DataInputStream(new GZIPInputStream(new BufferedInputStream(new FileInputStream(file))));
            } catch (IOException e) {
                in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
            }

            int sigCount = countSignatures(in);
            in.close();
            // A file counts as a snapshot only with at least six signature occurrences.
            return sigCount >= 6;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public void snapshotLoaded(HeapDumpResponse heapDumpResponse) throws IOException {
        // Only uncompressed responses with a temp file are handled; otherwise no heap dump is set
        // here.
        if(!heapDumpResponse.isCompressed() && tempFile != null) {
            if(tempFile.length() < 2 && heapDumpResponse.getDumpFile() != null) {
                // temp file is empty; use the dump file of the response instead
                tempFile.delete();
                tempFile = heapDumpResponse.getDumpFile();
            } else if(heapDumpResponse.getDumpFile() != null) {
                // The temp file holds data, so the response's own dump file is discarded.
                heapDumpResponse.getDumpFile().delete();
            }
            setHeapDump(AbstractHeapReader.create(tempFile, agentCommunication, heapDumpResponse, heapDumpResponse.getVersion()));       
        }
    }

}
