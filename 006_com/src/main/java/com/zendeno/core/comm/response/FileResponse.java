package com.zendeno.core.comm.response;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.agent.util.CrcOutputStream;
import com.zendeno.core.comm.event.ProgressState;
import com.zendeno.core.comm.internal.AbstractConnection;

import java.io.DataInput;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public abstract class FileResponse extends ProfilingData {

    /**
     * Shared by all instances; when null, File.createTempFile uses the system's default temp
     * directory.
     */
    protected static File tempDirectory;
    private static final int BUFFER_SIZE = 16384;

    /**
     * the connection that is notified of the transfer progress
     */
    private final AbstractConnection connection;
    /**
     * result - references the received file on disk
     */
    protected File file;
    /**
     * what kind of Result have we ?
     */
    protected int code;
    /**
     * Some state.
     */
    protected ResultCode resultCode;

    /**
     * set the directory to write temp files.
     *
     * @param dir
     */
    public static void setTempDirectory(File dir) {
        tempDirectory = dir;
    }


    /**
     * instatiate.
     *
     * @param connection the connection
     */
    protected FileResponse(AbstractConnection connection) {
        this.connection = connection;
        // Stays ERROR_GENERAL unless readFile reaches its end or records a specific error.
        resultCode = ResultCode.ERROR_GENERAL;
    }


    protected FileResponse(AbstractConnection connection, File flame) {
        this (connection);
        file = flame;
    }


    /**
     * what did happen while we obtained the file ?
     *
     * @return the state
     */
    public ResultCode getResultCode() {
        return resultCode;
    }


    /**
     * @return handle to the file that stores the data.
     */
    public File getFile() {
        return file;
    }


    @Override
    public void read(DataReader reader, int serialVersionId) throws IOException {
        super.read(reader, serialVersionId);
        // Only records the code; subclasses call readFile afterwards to act on it.
        code = reader.readInt();
    }


    protected File getTempDirectory() {
        return tempDirectory;
    }


    /**
     * Code 10 means no data, 0 a native error, 1 bytes sent inline; any other value means a local
     * file path follows.
     */
    protected void readFile(DataReader reader) throws IOException {

        if (code == 10) {
            resultCode = ResultCode.ERROR_NO_DATA;
            return;
        }

        if (code == 0) {
            // snapshot error in native code
            System.err.println("native library snapshot error");
            return;
        }

        if (code == 1) {
            long size = reader.readLong();
            // The declared number of bytes follows, with the CRC after them, so the CRC can only
            // be read once the copy finishes.
            file = File.createTempFile("jpro", ".jps", getTempDirectory());
            OutputStream out = new CrcOutputStream(new FileOutputStream(file));
            copy(size, reader, out, ProgressState.TRANSFERRING_SNAPSHOT);

            out.close();
            // check crc

            int crc1 = reader.readInt();
            // Compares the low 32 bits of the local CRC with the int that was sent.
            if (crc1 != (int) ((CrcOutputStream) out).getCrc()) {
                System.err.println("crc error: " + crc1 + ", local: " + ((CrcOutputStream) out).getCrc());
                resultCode = ResultCode.ERROR_CRC;
                return;
            }
        } else {
            // local file, simply read the filename
            String fileName = reader.readUTF();
            file = new File(fileName);
            // A missing or unreadable file keeps ERROR_GENERAL.
            if (!file.exists() || !file.canRead()) {
                System.err.println("cannot read temp file");
                return;
            }
        }

        // if we reach here we know that we did all read the packet
        this.resultCode = ResultCode.ERROR_OK;
    }


    /**
     * Reads exactly size bytes in pieces of at most 16384, and readFully throws if the stream ends
     * early. A size of zero or less copies nothing and reports no progress.
     */
    protected void copy(long size, DataInput in, OutputStream out, ProgressState progressState) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long todo = size;
        while (todo > 0) {
            int toRead = (int) Math.min(todo, BUFFER_SIZE);
            in.readFully(buffer, 0, toRead);
            out.write(buffer, 0, toRead);
            todo -= toRead;

            if (progressState != null) {
                // Percent done, computed in long arithmetic; with size 40000 the steps are 40, 81,
                // 100.
                connection.notifyProgressDetail(progressState, (int)(((size - todo)*100L)/size) ,getEventId(), null );

            }
        }
    }

}
