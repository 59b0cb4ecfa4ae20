/*
 * Writes a snapshot received from the agent to a gzip-compressed file: first the snapshot bytes,
 * then the AnalysisSettings header, then an optional heap dump file. If the target file cannot be
 * opened, a temporary file is used instead. After writing, LoadPerformer.checkSnapshot decides
 * whether a status is set. The file recorded with setSnapshotFile is kept apart from the one
 * written here, and getSnapshotFile returns only that recorded file.
 */
package com.zendeno.core.comm.response;

import com.zendeno.agent.util.ProfilerDataInput;
import com.zendeno.core.comm.events.CommEventKind;
import com.zendeno.core.comm.internal.AgentCommunicationThread;
import com.zendeno.core.comm.internal.LoadPerformer;
import com.zendeno.core.statistics.AnalysisSettings;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public class SnapshotResponse extends SnapshotBase
{
    private AnalysisSettings profileHeader;
    private File heapDumpFile;

    private File savedSnapshotFile;

    public SnapshotResponse(AgentCommunicationThread communicationThread, File snapshotFile, AnalysisSettings profileHeader, File heapDumpFile)
    {
        super(communicationThread, snapshotFile);
        this.profileHeader = profileHeader;
        this.heapDumpFile = heapDumpFile;
    }

    @Override
    public void read(ProfilerDataInput in) throws IOException
    {
        super.read(in);

        boolean isTempFile = false;
        FileOutputStream targetOut;
        try
        {
            targetOut = new FileOutputStream(snapshotFile);
        }
        catch (FileNotFoundException ex)
        {
            // fall back to a temporary file if the target cannot be opened
            isTempFile = true;
            // snapshotFile is replaced, so checkSnapshot and later readers see the temporary path.
            snapshotFile = File.createTempFile("zendeno", ".jps");
            targetOut = new FileOutputStream(snapshotFile);
        }
        try
        {
            GZIPOutputStream gzipOut = new GZIPOutputStream(targetOut);
            // The inherited sourceType selects the source. 0 ends the read with no data, 1 means a
            // byte count and the bytes follow in the stream, and any other value names a local
            // file to copy.
            if (sourceType == 0)
            {
                System.err.println("native library snapshot error");
                // The finally block still closes the target, and the status assignment below is
                // skipped.
                return;
            }
            else if (sourceType == 1)
                transfer(in.readLong(), in, gzipOut, CommEventKind.TRANSFERRING_SNAPSHOT);
            else
            {
                String from = in.readUTF();
                boolean keepFile = in.readBoolean();
                File fromFile = new File(from);
                if (!fromFile.exists() || !fromFile.canRead())
                {
                    System.err.println("cannot read temp file");
                    return;
                }
                else
                {
                    DataInputStream fileIn = new DataInputStream(new BufferedInputStream(new FileInputStream(fromFile)));
                    transfer(fromFile.length(), fileIn, gzipOut, CommEventKind.TRANSFERRING_SNAPSHOT);
                    fileIn.close();
                    // The source file is deleted after copying unless the stream asked to keep it.
                    if (!keepFile)
                        fromFile.delete();
                }
            }
            BufferedOutputStream bufIn = new BufferedOutputStream(gzipOut);
            DataOutputStream out = new DataOutputStream(bufIn);
            profileHeader.write(out);
            // Both buffers are flushed before the heap dump is written directly to gzipOut, so the
            // header bytes precede the dump in the compressed output.
            out.flush();
            bufIn.flush();
            if (heapDumpFile != null && heapDumpFile.exists())
            {
                DataInputStream fileIn = new DataInputStream(new BufferedInputStream(new FileInputStream(heapDumpFile)));
                transfer(heapDumpFile.length(), fileIn, gzipOut, CommEventKind.TRANSFERRING_HEAP_DUMP);
                fileIn.close();
            }
            // finish writes the gzip trailer without closing targetOut, which the finally block
            // closes.
            gzipOut.finish();
            targetOut.flush();
        }
        finally
        {
            targetOut.close();
        }

        // When the check fails, the status stays as the base class left it.
        if (LoadPerformer.checkSnapshot(snapshotFile))
        {
            if (isTempFile)
                status = SnapshotBase.Status.ERROR_TEMP_FILE;
            else
                status = SnapshotBase.Status.ERROR_OK;
        }
    }

    @Override
    public boolean isStreamed()
    {
        return false;
    }

    @Override
    public boolean isSelfContained()
    {
        return false;
    }

    public File getSnapshotFile()
    {
        return savedSnapshotFile;
    }

    public void setSnapshotFile(File snapshotFile)
    {
        this.savedSnapshotFile = snapshotFile;
    }
}
