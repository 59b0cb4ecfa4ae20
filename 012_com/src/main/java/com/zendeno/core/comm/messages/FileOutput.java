/*
 * Receives a heap snapshot from the stream and writes it gzip-compressed to a file, then appends a
 * TraceStream's data to the same compressed stream. If the target cannot be opened, a temp file is
 * used instead, and getSnapshotFile reports that path. A flag in the stream says whether the
 * snapshot bytes follow inline or sit in a named file; a named file is copied and then deleted
 * unless the stream asks to keep it. result starts as ERROR_GENERAL and changes only when the
 * whole write finishes and LoadPerformer.checkSnapshot accepts the file.
 */
package com.zendeno.core.comm.messages;

import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.LoadPerformer;
import com.zendeno.core.comm.MessagePayload;
import com.zendeno.core.snapshot.TraceStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

public class FileOutput extends MessagePayload {

    /**
     * Outcome codes built in the shape of a Java enum: each constant carries its name and ordinal,
     * and values returns a copy, so callers cannot alter the shared array.
     */
    public static final class WriteResult extends net.sf.retrotranslator.runtime.java.lang.Enum_<WriteResult> {
        public static final WriteResult ERROR_OK = new WriteResult("ERROR_OK", 0);
        public static final WriteResult ERROR_GENERAL = new WriteResult("ERROR_GENERAL", 1);
        public static final WriteResult ERROR_TEMP_FILE = new WriteResult("ERROR_TEMP_FILE", 2);
        private static final WriteResult[] VALUES = {ERROR_OK, ERROR_GENERAL, ERROR_TEMP_FILE};

        static {
            // Registers the constants with the enum runtime so that valueOf can find them by name;
            // this relies on VALUES being assigned above it.
            net.sf.retrotranslator.runtime.java.lang.Enum_.setEnumConstants(WriteResult.class, values());
        }

        public static final WriteResult[] values() {
            return (WriteResult[]) VALUES.clone();
        }

        public static WriteResult valueOf(String name) {
            return (WriteResult) net.sf.retrotranslator.runtime.java.lang.Enum_.valueOf(WriteResult.class, name);
        }

        private WriteResult(String name, int ordinal) {
            super(name, ordinal);
        }
    }

    private static final int FLAG_NONE = 0;
    private static final int FLAG_SET = 1;

    private File snapshotFile;
    private TraceStream snapshotSource;
    private WriteResult result;

    public FileOutput(File target, TraceStream stream) {
        this.snapshotFile = target;
        this.snapshotSource = stream;
        this.result = WriteResult.ERROR_GENERAL;
    }

    public WriteResult getResult() {
        return result;
    }

    public File getSnapshotFile() {
        return snapshotFile;
    }

    public void readFrom(DataReader reader) throws IOException {
        super.readFrom(reader);
        DataOutputStream out;
        boolean tempFile = false;
        FileOutputStream fileOut;
        try {
            // The fallback points snapshotFile at a new temp file; if that file cannot be opened
            // either, the error propagates.
            fileOut = new FileOutputStream(snapshotFile);
        } catch (FileNotFoundException ex) {
            tempFile = true;
            snapshotFile = File.createTempFile("zendeno", ".jps");
            fileOut = new FileOutputStream(snapshotFile);
        }
        try {
            GZIPOutputStream gzout = new GZIPOutputStream(fileOut);
            int flag = reader.readInt();
            // FLAG_NONE ends the read early. The finally block closes the file without finishing
            // the gzip stream, and result keeps ERROR_GENERAL.
            if (flag == FileOutput.FLAG_NONE) {
                System.err.println("native library snapshot error");
                return;
            } else if (flag == FileOutput.FLAG_SET) {
                // direct stream of data
                long streamLength = reader.readLong();
                copyStream(streamLength, reader, gzout);
            } else {
                // file reference
                String tempFile2 = reader.readUTF();
                boolean keepFile = reader.readBoolean();
                File f = new File(tempFile2);
                if (f.exists() && f.canRead()) {
                    DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(f)));
                    // The file's current length decides how many bytes are copied. The file is
                    // closed and, when keepFile is false, deleted only after the copy succeeds.
                    copyStream(f.length(), in, gzout);
                    in.close();
                    if (!keepFile) {
                        f.delete();
                    }
                } else {
                    System.err.println("cannot read temp file");
                    return;
                }
            }
            // The buffered data stream wraps the same gzip stream, so the TraceStream data lands
            // right after the copied bytes in one compressed file.
            BufferedOutputStream bufout = new BufferedOutputStream(gzout);
            out = new DataOutputStream(bufout);
            snapshotSource.writeTo(out);
            out.flush();
            bufout.flush();
            // finish writes the gzip trailer without closing fileOut, which the finally block
            // closes.
            gzout.finish();
            fileOut.flush();
        } finally {
            fileOut.close();
        }
        // Reached only when there was no early return and no exception; a temp-file write that
        // passes the check reports ERROR_TEMP_FILE instead of ERROR_OK.
        if (LoadPerformer.checkSnapshot(snapshotFile)) {
            if (tempFile) {
                result = WriteResult.ERROR_TEMP_FILE;
            } else {
                result = WriteResult.ERROR_OK;
            }
        }
    }
    private static final int BUFFER_SIZE = 16 * 1024;

    /**
     * Copies exactly streamLength bytes in chunks of at most 16 KiB, and readFully throws
     * EOFException if the source runs short. Example: 40000 bytes go as 16384, 16384 and then
     * 7232; a zero or negative length copies nothing.
     */
    private static void copyStream(long streamLength, DataInput in, OutputStream out) throws IOException {
        byte[] buf = new byte[BUFFER_SIZE];
        while (streamLength > 0) {
            // The minimum is at most BUFFER_SIZE, so the int cast cannot overflow.
            int len = (int) Math.min(streamLength, BUFFER_SIZE);
            in.readFully(buf, 0, len);
            out.write(buf, 0, len);
            streamLength -= len;
        }
    }

    public boolean isPending() {
        return false;
    }

    public boolean isFinal() {
        return false;
    }
}
