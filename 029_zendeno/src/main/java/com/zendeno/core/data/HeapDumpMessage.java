/*
 * Receives a heap dump and places it at the path that readHeader takes from the stream. After the
 * parent reader has run, checksum acts as a transfer mode: the dump either arrives inline as
 * blocks copied or inflated into a local file, or arrives as the name of a file that is then moved
 * or copied to the target path. The outcome is reported through the inherited status, error and
 * file fields, and any stored error is printed at the end.
 */
package com.zendeno.core.data;

import com.zendeno.agent.AgentEnvironment;
import com.zendeno.agent.util.AnalysisFiles;
import com.zendeno.agent.util.BufferedFileStream;
import com.zendeno.agent.io.DataReader;
import com.zendeno.core.analysis.BaseConnection;
import com.zendeno.core.events.ProgressState;
import com.zendeno.core.util.fileio.FileUtils;
import com.zendeno.core.util.io.NullOutputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class HeapDumpMessage extends DataStreamReader {

    private String dumpPath;
    private final String format;

    public HeapDumpMessage(BaseConnection connection, ProgressListener progressListener)
    {
        super(connection, progressListener);
        // Fixed once from the target info: PHD when the target reports that format, otherwise
        // HPROF.
        format = connection.getTargetInfo().usesPhdFormat() ? "PHD" : "HPROF";
    }

    @Override
    public void read(DataReader in, int version) throws IOException
    {
        super.read(in, version);
        // Modes 1 and 3 stream the dump data, other non-zero modes send the path of a temporary dump file
        if (checksum == 0) {
        } else if (checksum == 1 || checksum == 3) {
            // Byte count of the dump that follows, handed to the block copy or inflate routine.
            long size = in.readLong();

            // Starts as a NullOutputStream so that, if both file openings below fail, the blocks
            // are still read from the stream through it.
            OutputStream out = new NullOutputStream();
            try {
                file = new File(dumpPath);
                try {
                    out = new BufferedFileStream(new FileOutputStream(file));
                } catch (IOException ex) {
                    // When the requested path can't be opened, the dump goes to a temp file in the
                    // agent's temp directory instead; status marks this as recoverable and the
                    // error is kept.
                    file = File.createTempFile("jpro", ".hprof", AgentEnvironment.getTempDir());
                    error = ex;
                    status = Status.LOCAL_RECOVERABLE;
                    out = new BufferedFileStream(new FileOutputStream(file));
                }
                AnalysisFiles.cleanAnalysis(file);
            } catch (IOException e) {
                error = e;
                // Reached only when the temp-file fallback fails as well; out is still the
                // NullOutputStream.
                status = Status.LOCAL;
            }

            if (checksum == 3) {
                // Mode 3 goes through inflateBlocks; OK is set only when it returns true and
                // status is still GENERAL, so a recoverable or local failure set above is kept.
                if (inflateBlocks(size, in, out, ProgressState.TRANSFERRING_HEAP_DUMP)) {
                    if (status == Status.GENERAL) {
                        status = Status.OK;
                    }
                }
            } else {
                copyBlocks(size, in, out, ProgressState.TRANSFERRING_HEAP_DUMP);
                if (status == Status.GENERAL) {
                    status = Status.OK;
                }
            }
            out.close();
        } else {

            // Other non-zero modes send only the name of a dump file written on the remote side.
            String fileName = in.readUTF();
            file = new File(fileName);
            if (SnapshotFileData.hasContent(file)) {
                status = Status.OK;
                try {
                    File targetFile = new File(dumpPath).getCanonicalFile();
                    File tempFile = file.getCanonicalFile();
                    // Canonical forms are compared so two spellings of the same path count as one
                    // file; when they differ the old target is deleted and the file renamed, with
                    // a copy as fallback when renaming fails, for example across file systems.
                    if (!targetFile.equals(tempFile)) {
                        targetFile.delete();
                        if (!tempFile.renameTo(targetFile)) {
                            FileUtils.copyFile(tempFile, targetFile);
                        }
                    }
                    file = targetFile;
                } catch (IOException ex) {
                    error = ex;
                    status = Status.LOCAL_RECOVERABLE;
                }
                AnalysisFiles.cleanAnalysis(file);
            } else {
                // When SnapshotFileData.hasContent rejects the file, reading ends here without
                // setting status and without printing a stored error.
                System.err.println("cannot read temp file");
                return;
            }
        }
        if (error != null) {
            error.printStackTrace();
        }
    }

    public String getDumpPath()
    {
        return dumpPath;
    }

    @Override
    protected void readHeader(DataReader in, int version) throws IOException
    {
        dumpPath = in.readUTF();
    }

    @Override
    public boolean hasResult()
    {
        return false;
    }

    @Override
    public boolean isReadOnly()
    {
        return false;
    }

    public String getFormat()
    {
        return format;
    }
}
