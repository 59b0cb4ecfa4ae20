/*
 * Receives a heap dump from the stream and ends with either a local file or a status. readHeader
 * first sets instance sizes on known class records. read then uses the checksum value set by the
 * parent read to pick a mode: no data, a snapshot error, a transfer of one or more file parts into
 * a temp file with optional CRC checks, or the path of a file that already exists.
 */
package com.zendeno.core.data;

import com.zendeno.agent.AgentEnvironment;
import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.util.CrcOutputStream;
import com.zendeno.core.analysis.BaseConnection;
import com.zendeno.core.heap2.ClassRecord;
import com.zendeno.core.events.ProgressState;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class HeapDumpResponse extends DataStreamReader {

    public HeapDumpResponse(BaseConnection connection, ProgressListener progressListener) {
        super(connection, progressListener);
    }


    @Override
    protected void readHeader(DataReader dataReader, int serverVersion) throws IOException {
        ClassRegistry registry = connection.getClassRegistry();
        // Entries are flag-prefixed. A class ID the registry does not know is skipped, but its
        // size is still read so the stream stays aligned.
        while (dataReader.readBoolean()) {
            long classId = dataReader.readId();
            int instanceSize = dataReader.readInt();

            ClassRecord desc = registry.getClassDesc(classId);
            if (desc != null) {
                desc.setInstanceSize(instanceSize);
            }
        }
    }


    @Override
    public void read(DataReader dataReader, int serverVersion) throws IOException {
        super.read(dataReader, serverVersion);
        // Only the fall-through paths set OK. The no-data and CRC cases set their own status, and
        // the error and invalid-file cases return without changing it.
        if (checksum == 10) {
            status = DataStreamReader.Status.NO_DATA;
            return;
        } else if (checksum == 0) {
            System.err.println("native library snapshot error");
            return;
        } else if (checksum == 1) {
            long transferSize = dataReader.readLong();
            long transferred = 0;
            int fileCount = dataReader.readInt();

            file = File.createTempFile("jpro", ".hdp", AgentEnvironment.getTempDir());
            // All parts go into one file. transferred grows after each part so progress is
            // reported against the total size; with parts of 100 and 50 bytes, the second starts
            // at 100 of 150.
            try (CrcOutputStream output = new CrcOutputStream(new FileOutputStream(file))) {
                for (int i = 0; i < fileCount; i++) {
                    long thisFileSize = dataReader.readLong();
                    copyBlocks(thisFileSize, transferSize, transferred, dataReader, output, 20480, false,
                            ProgressState.TRANSFERRING_HEAP_DUMP);
                    transferred += thisFileSize;
                    if (dataReader.readBoolean()) {
                        int crc = dataReader.readInt();
                        if (crc != (int) output.getCrc()) {
                            System.err.println("crc error: " + crc + ", local: " + output.getCrc());
                            status = DataStreamReader.Status.CRC;
                            return;
                        }
                    }
                    // The CRC is reset after each part, so each optional checksum covers only that
                    // part's bytes.
                    output.reset();
                }
            }
        } else {
            // In any other mode the stream carries the path of an existing file, which is used
            // instead of a transfer.
            String filename = dataReader.readUTF();
            file = new File(filename);
            if (!FileValidator.isValid(file)) {
                System.err.println("cannot read temp file");
                return;
            }
        }

        status = DataStreamReader.Status.OK;
    }


    @Override
    public boolean hasResult() {
        return true;
    }


    @Override
    public boolean isReadOnly() {
        return true;
    }


    @Override
    public boolean isStreaming() {
        return true;
    }
}
