/*
 * Receives a heap dump after the transfer header read by the superclass, choosing by mode. Mode 0
 * reports a native snapshot error. Mode 1 streams the dump bytes into a new temp file and checks a
 * CRC. Any other mode reads the name of a file already on disk. result is set to ERROR_OK only
 * when the file is in place and, for mode 1, the CRC matches; a mismatch sets ERROR_CRC.
 */
package com.zendeno.core.comm.payload;

import com.zendeno.core.comm.PacketReader;
import com.zendeno.core.comm.internal.TransferContext;
import com.zendeno.core.comm.progress.TransferStatus;
import com.zendeno.core.util.io.CrcOutputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class HeapDumpReceiveReply extends AbstractTransferResponse {

    public HeapDumpReceiveReply(TransferContext context) {
        super(context);
    }

    @Override
    public boolean isComposite() {
        return true;
    }

    @Override
    public boolean isCacheable() {
        return false;
    }

    @Override
    public void readFrom(PacketReader packetReader) throws IOException {
        super.readFrom(packetReader);
        if(mode == 0) {
            System.err.println("native library snapshot error");
            return;
        }
        if(mode == 1) {
            // The byte count comes before the data so copyBlocks knows exactly how many bytes to
            // pull before the CRC.
            long size = packetReader.readLong();
            file = File.createTempFile("jpro", ".hdp");
            CrcOutputStream output = new CrcOutputStream(new FileOutputStream(file));
            copyBlocks(size, packetReader, output, TransferStatus.TRANSFERRING_HEAP_DUMP);
            // The stream is closed before the comparison so every byte has passed through the CRC
            // stream.
            output.close();
            int crc = packetReader.readInt();
            // Only the low 32 bits of the local CRC are compared, matching the int read from the
            // packet.
            if(crc != (int)output.getCrc()) {
                System.err.println("crc error: " + crc + ", local: " + output.getCrc());
                result = TransferResult.ERROR_CRC;
                return;
            }
        } else {
            String tempFileName = packetReader.readUTF();
            file = new File(tempFileName);
            // A named file that is missing or unreadable returns without setting result to
            // ERROR_OK.
            if(!file.exists() || !file.canRead()) {
                System.err.println("cannot read temp file");
                return;
            }
        }
        result = TransferResult.ERROR_OK;
    }
}
