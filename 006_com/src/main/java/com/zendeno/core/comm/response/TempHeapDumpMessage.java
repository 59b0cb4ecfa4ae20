/*
 * Receives a heap dump after the common file response fields and turns the code read there into a
 * result code. Code 10 means no data. Code 0 logs an error and returns without setting a result.
 * Code 1 means the dump bytes follow inline; they are copied to a temp file and checked against a
 * trailing CRC. Any other code means a file name follows, and that file is used in place.
 */
package com.zendeno.core.comm.response;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.agent.util.CrcOutputStream;
import com.zendeno.core.comm.internal.AbstractConnection;
import com.zendeno.core.comm.event.ProgressState;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class TempHeapDumpMessage extends FileResponse {
    public TempHeapDumpMessage(AbstractConnection connection)  {
        super(connection);
    }

    @Override
    public void read(DataReader inputStream, int classVersion) throws IOException {
        super.read(inputStream, classVersion);
        if(code == 10) {
            resultCode = ResultCode.ERROR_NO_DATA;
            return;
        } else if(code == 0) {
            System.err.println("native library snapshot error");
            return;
        } else if(code == 1) {
            // the dump is sent inline, followed by its checksum
            long length = inputStream.readLong();

            // The file is created in tempDirectory, which comes from the base class.
            file = File.createTempFile("jpro", ".hdp", tempDirectory);

            CrcOutputStream out = new CrcOutputStream(new FileOutputStream(file));
            // Writing through CrcOutputStream computes the checksum of exactly the copied bytes
            // while they go to disk.
            copy(length, inputStream, out, ProgressState.TRANSFERRING_HEAP_DUMP);
            out.close();
            // The sender's checksum follows the dump bytes. The local CRC is narrowed to int
            // before the two are compared.
            int clientCrc = inputStream.readInt();
            int localCrc = (int)out.getCrc();
            if(clientCrc != localCrc) {
                System.err.println("crc error: " + clientCrc + ", local: " + out.getCrc());
                resultCode = ResultCode.ERROR_CRC;
                return;
            }
        } else {
            // the dump was written to a file that is readable locally
            String fileName = inputStream.readUTF();
            file = new File(fileName);
            // A missing or unreadable file returns before the result is set to OK.
            if(!file.exists() || !file.canRead()) {
                System.err.println("cannot read temp file");
                return;
            }
        }

        // Reached only by the inline path with a matching checksum or by the file path with a
        // readable file.
        resultCode = ResultCode.ERROR_OK;
    }

    @Override
    public boolean isCacheable() {
        return true;
    }

    @Override
    public boolean isBlocking() {
        return true;
    }

    @Override
    public boolean isStreamed() {
        return true;
    }
}
