package com.zendeno.core.comm.data;

import com.zendeno.agent.util.CommandReader;
import com.zendeno.core.threads.ThreadModel;
import com.zendeno.core.comm.events.ProgressState;
import com.zendeno.core.comm.internal.AgentCommThread;
import com.zendeno.core.comm.internal.LoadPerformer;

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

/**
 * A snapshot data element that is written to disk.
 */
public class SnapshotData extends SnapshotCommand
{
    /**
     * Creates a SnapshotData object.
     *
     * @param comm   the parent communication thread
     * @param file   the file passed to the snapshot command
     * @param writer writes the thread data into the snapshot
     * @param extraFile a file with extra data that is appended, may be null
     */
    public SnapshotData(AgentCommThread comm, File file, ThreadModel writer, File extraFile)
    {
        super(comm, file);

        this.snapshotWriter = writer;
        this.extraFile = extraFile;
    }


    /**
     * Reads the snapshot data, appends the thread data and the extra file and checks the written snapshot.
     *
     */
    public void read(CommandReader reader) throws IOException
    {
        super.read(reader);
        boolean temporary = false;
        FileOutputStream out;
        try
        {
            out = new FileOutputStream(snapshotFile);
        }
        catch(FileNotFoundException e)
        {
            temporary = true;
            snapshotFile = File.createTempFile("zendeno", ".jps");
            out = new FileOutputStream(snapshotFile);
        }

        try
        {
            GZIPOutputStream gzipOut = new GZIPOutputStream(out);
            // 0: error, 1: data follows in the stream, otherwise the data is in a temp file
            if (mode == 0)
            {
                System.err.println("native library snapshot error");
                return;
            }
            else if (mode == 1)
                copyData(reader.readLong(), reader, gzipOut, ProgressState.PRIMARY);
            else
            {
                String tempFileName = reader.readUTF();
                boolean keepFile = reader.readBoolean();
                
                File tempFile = new File(tempFileName);
                if (!tempFile.exists() || !tempFile.canRead())
                {
                    System.err.println("cannot read temp file");
                    return;
                }
                DataInputStream tempIn = new DataInputStream(new BufferedInputStream(new FileInputStream(tempFile)));
                copyData(tempFile.length(), tempIn, gzipOut, ProgressState.PRIMARY);
                tempIn.close();
                
                if (!keepFile)
                    tempFile.delete();    
            }

            BufferedOutputStream bufferedOutputStream2 = new BufferedOutputStream(gzipOut);
            DataOutputStream dataOutputStream2 = new DataOutputStream(bufferedOutputStream2);
            snapshotWriter.writeThreads(dataOutputStream2);
            dataOutputStream2.flush();
            bufferedOutputStream2.flush();
    
            // copy extra information
            if (extraFile != null && extraFile.exists()) {
                DataInputStream tempIn = new DataInputStream(new BufferedInputStream(new FileInputStream(extraFile)));
                copyData(extraFile.length(), tempIn, gzipOut, ProgressState.EXTRA);
                tempIn.close();
            }
            gzipOut.finish();
            out.flush();

        }
        finally
        {
            out.close();
        }

        if (LoadPerformer.checkSnapshot(snapshotFile))
            state = temporary ? Status.TEMPORARY : Status.KEPT;
    }

    public boolean isUnbounded()
    {
        return false;
    }

    public boolean isLocal()
    {
        return false;
    }

    /**
     * Returns the output file, or null if none was set.
     */
    public File getOutputFile()
    {
        return outputFile;
    }

    /**
     * Sets the output file.
     */
    public void setOutputFile(File outputFile)
    {
        this.outputFile = outputFile;
    }

    private ThreadModel snapshotWriter;
    private File extraFile;
    private File outputFile;

}
