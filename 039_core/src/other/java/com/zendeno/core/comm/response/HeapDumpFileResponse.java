/*
 * Receives a heap dump in a mode the base class reads. Mode 0 reports an error. Mode 1 streams the
 * dump into a new temporary file and checks a checksum. Any other value names a file already on
 * disk. Status becomes ERROR_OK only when the streamed file's checksum matches or the named file
 * exists and can be read.
 */
package com.zendeno.core.comm.response;

import com.zendeno.core.comm.CommInputStream;
import com.zendeno.core.comm.internal.Connection;
import com.zendeno.core.comm.transfer.TransferPhase;
import com.zendeno.core.io.CheckedOutputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class HeapDumpFileResponse extends SnapshotResponseBase {
	public HeapDumpFileResponse(Connection owner) {
		super(owner);
	}

	@Override
	public void readFrom(CommInputStream in) throws IOException {
		super.readFrom(in);
		// In mode 0, and when the named file cannot be read, the method returns without touching
		// status.
		if (this.transferMode == 0) {
			System.err.println("native library snapshot error");
			return;
		} else if (this.transferMode == 1) {
			long length = in.readLong();
			this.outputFile = File.createTempFile("jpro", ".hdp");
			CheckedOutputStream out = new CheckedOutputStream(new FileOutputStream(this.outputFile));
			transfer(length, in, out, TransferPhase.TRANSFERRING_HEAP_DUMP);
			out.close();
			// The expected checksum follows the dump bytes in the stream. The local checksum is
			// cast to int before comparing, so only its low 32 bits count.
			int requiredChecksum = in.readInt();
			if (requiredChecksum != (int) out.getChecksum()) {
				System.err.println("crc error: " + requiredChecksum + ", local: " + out.getChecksum());
				this.status = SnapshotResponseBase.Status.ERROR_CRC;
				return;
			}
		} else {
			String path = in.readUTF();
			this.outputFile = new File(path);
			if (!this.outputFile.exists() || !this.outputFile.canRead()) {
				System.err.println("cannot read temp file");
				return;
			}
		}
		this.status = SnapshotResponseBase.Status.ERROR_OK;
	}

	@Override
	public boolean isReady() {
		return true;
	}

	@Override
	public boolean usesMapping() {
		return false;
	}
}
