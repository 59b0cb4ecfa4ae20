/*
 * Receives a heap dump from the agent and records the file that holds it, along with a status. The
 * base reader's read runs first and sets index, which chooses the outcome. Either the dump bytes
 * arrive inline and are copied into a temp file and checked against a checksum, or the agent sends
 * the path of a file it has already written. readBody also passes per-class instance counts on to
 * the heap data's classes.
 */
package com.zendeno.core.snapshot;

import com.zendeno.agent.io.AgentEvent;
import com.zendeno.agent.AgentEnvironment;
import com.zendeno.agent.io.AgentDataInput;
import com.zendeno.agent.util.ChecksumOutputStream;
import com.zendeno.core.calltree.ClassData;
import com.zendeno.core.comm.AgentCommunication;
import com.zendeno.core.comm.progress.ProgressPhase;
import com.zendeno.core.util.primitive.map.ClassLookup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class HeapDumpResponse extends CompressedDataReader {
    public HeapDumpResponse(AgentCommunication source) {
        super(source);
    }

    @Override
    protected void readBody(AgentDataInput in, int firstSnapshot) throws IOException {
        ClassLookup classes = source.getHeapData().getClasses();
        while (in.readBoolean()) {
            long id = in.readId();
            int count = in.readInt();
            ClassData cls = (ClassData) classes.get(id);
            if (cls != null) {
                cls.setSizeHint(count);
            }
        }
    }

    @Override
    public void read(AgentEvent in, int firstSnapshot) throws IOException {
        super.read(in, firstSnapshot);
        // 10 sets NO_DATA, 0 only logs, 1 streams the bytes inline, and any other value reads a
        // path.
        if (index == 10) {
            status = Status.NO_DATA;
        } else if (index == 0) {
            // native library error
            System.err.println("native library snapshot error");
        } else {
            if (index == 1) {
                // rawLen bytes are copied through a checksumming stream into a new temp file in
                // the agent's temp directory, with progress reported in the transfer phase. The
                // stream is closed before the trailing int checksum is compared with the local
                // checksum cast to int.
                long rawLen = in.readLong();
                file = File.createTempFile(
                        "jpro",
                        ".hdp",
                        AgentEnvironment.getTempDir());
                ChecksumOutputStream outputStream = new ChecksumOutputStream(new FileOutputStream(file));
                copyRaw(rawLen, in, outputStream, ProgressPhase.TRANSFERRING_HEAP_DUMP);
                outputStream.close();
                int expectedCheckSum = in.readInt();
                if (expectedCheckSum != (int) outputStream.getChecksum()) {
                    System.err.println("crc error: " + expectedCheckSum + ", local: " + outputStream.getChecksum());
                    status = Status.CRC;
                    return;
                }
            } else {
                // If this file is missing or cannot be read, the method returns before status is
                // set to OK.
                String path = in.readUTF();
                file = new File(path);
                if (!file.exists() || !file.canRead()) {
                    System.err.println("cannot read temp file");
                    return;
                }
            }
            status = Status.OK;
        }
    }

    @Override
    public boolean expectsResponse() {
        return true;
    }

    @Override
    public boolean isRequest() {
        return true;
    }

    @Override
    public boolean isPersistent() {
        return true;
    }
}
