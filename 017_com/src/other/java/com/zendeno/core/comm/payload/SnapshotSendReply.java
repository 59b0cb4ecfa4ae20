/*
 * Builds a gzip-compressed snapshot file in three parts: the snapshot data sent by the agent, then
 * the output of the SnapshotWriter, then an optional heap dump file, all in one gzip stream. Mode
 * 1 carries the data in the packet. Modes other than 0 and 1 name a temp file, which is deleted
 * after copying unless it is a viewpoint. If the target file cannot be opened, a new temp file is
 * used. result is set only after LoadPerformer.checkSnapshot accepts the finished file.
 */
package com.zendeno.core.comm.payload;

import com.zendeno.core.comm.PacketReader;
import com.zendeno.core.comm.internal.LoadPerformer;
import com.zendeno.core.comm.internal.TransferContext;
import com.zendeno.core.comm.progress.TransferStatus;
import com.zendeno.core.snapshot.SnapshotWriter;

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

public class SnapshotSendReply extends AbstractTransferResponse {
    private SnapshotWriter writer;
    private File heapDump;

    public SnapshotSendReply(TransferContext context, File result, SnapshotWriter writer, File heapDump) {
        super(context, result);
        this.writer = writer;
        this.heapDump = heapDump;
    }

    @Override
    public void readFrom(PacketReader packetReader) throws IOException {
        super.readFrom(packetReader);
        FileOutputStream fileOutputStream;
        // Remembers the fallback so the result can report ERROR_TEMP_FILE, telling the caller the
        // snapshot went to a temp file rather than the requested one.
        boolean tempFileNotFound = false;
        try {
            fileOutputStream = new FileOutputStream(file);
        } catch(FileNotFoundException e) {
            tempFileNotFound = true;
            // Created in the default temp directory with a .jps suffix, and file is repointed so
            // later steps and the result use it.
            file = File.createTempFile("zendeno", ".jps");
            fileOutputStream = new FileOutputStream(file);
        }
        try {
            GZIPOutputStream gzipOutputStream = new GZIPOutputStream(fileOutputStream);
            if(mode == 0) {
                System.err.println("native library snapshot error");
                return;
            }
            if(mode == 1) {
                // Inline mode sends a long byte count followed by that many bytes, which are
                // copied straight into the gzip stream.
                long byteCount = packetReader.readLong();
                copyBlocks(byteCount, packetReader, gzipOutputStream, TransferStatus.TRANSFERRING_SNAPSHOT);
            } else {
                String tempFileName = packetReader.readUTF();
                boolean isViewpoint = packetReader.readBoolean();
                File tempFile = new File(tempFileName);
                if (!tempFile.exists() || !tempFile.canRead()) {
                    System.err.println("cannot read temp file");
                    return;
                }
                DataInputStream dataInputStream = new DataInputStream(new BufferedInputStream(new FileInputStream(tempFile)));
                copyBlocks(tempFile.length(), dataInputStream, gzipOutputStream, TransferStatus.TRANSFERRING_SNAPSHOT);
                dataInputStream.close();
                // Viewpoint temp files are kept, and any other temp file is deleted once copied.
                if(!isViewpoint)
                    tempFile.delete();
            }
            // The writer's output goes through buffers over the same gzip stream, so it follows
            // the received data in one compressed file. Both flushes push the buffered bytes into
            // gzip before the heap dump is copied directly into it; without them the parts would
            // be out of order.
            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(gzipOutputStream);
            DataOutputStream dataOutputStream = new DataOutputStream(bufferedOutputStream);
            writer.write(dataOutputStream);
            dataOutputStream.flush();
            bufferedOutputStream.flush();
            // The heap dump is optional; a null or nonexistent file is skipped.
            if(heapDump != null && heapDump.exists()) {
                DataInputStream dataInputStream = new DataInputStream
                        (new BufferedInputStream(new FileInputStream(heapDump)));
                copyBlocks(heapDump.length(), dataInputStream, gzipOutputStream,
                        TransferStatus.TRANSFERRING_HEAP_DUMP);
                dataInputStream.close();
            }
            // finish writes the gzip trailer, which the file must end with to be read back as
            // complete.
            gzipOutputStream.finish();
            fileOutputStream.flush();
        } finally {
            // Runs on every exit from the try block, including the early returns for mode 0 and an
            // unreadable temp file.
            fileOutputStream.close();
        }
        // If the check fails, result is left as it was.
        if(LoadPerformer.checkSnapshot(file))
            result = tempFileNotFound ? TransferResult.ERROR_TEMP_FILE : TransferResult.ERROR_OK;
    }

    @Override
    public boolean isCacheable() {
        return false;
    }

    @Override
    public boolean isComposite() {
        return false;
    }
}
