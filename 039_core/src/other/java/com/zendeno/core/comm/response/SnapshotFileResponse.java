/*
 * Writes a snapshot into a gzip-compressed output file in three parts: the snapshot bytes, then
 * the session data, then the heap dump file if one exists. The snapshot bytes come either from the
 * connection or from a temporary file named in the stream. If the requested output file cannot be
 * opened, a new temporary file is used instead. Status is set only when
 * LoadPerformer.checkSnapshot accepts the finished file: ERROR_TEMP_FILE if the substitute was
 * used, otherwise ERROR_OK.
 */
package com.zendeno.core.comm.response;

import com.zendeno.core.comm.CommInputStream;
import com.zendeno.core.comm.internal.Connection;
import com.zendeno.core.comm.internal.LoadPerformer;
import com.zendeno.core.comm.transfer.TransferPhase;
import com.zendeno.core.session.SessionData;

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

public class SnapshotFileResponse extends SnapshotResponseBase {
	private SessionData snapshotSource;
	private File heapDumpFile;

	public SnapshotFileResponse(Connection owner, File profilingLogFile, SessionData snapshotSource, File heapDumpFile) {
		super(owner, profilingLogFile);
		this.snapshotSource = snapshotSource;
		this.heapDumpFile = heapDumpFile;
	}

	@Override
	public void readFrom(CommInputStream in) throws IOException {
		super.readFrom(in);

		// Records whether the substitute file replaced the requested output, so a successful
		// result can still report it.
		boolean fallback = false;
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(this.outputFile);
		} catch (FileNotFoundException ex) {
			fallback = true;
			this.outputFile = File.createTempFile("zendeno", ".jps");
			fos = new FileOutputStream(this.outputFile);
		}
		try {
			GZIPOutputStream gzos = new GZIPOutputStream(fos);
			if (this.transferMode == 0) {
				System.err.println("native library snapshot error");
				// These early returns skip the status update, and the finally block still closes
				// the file stream.
				return;
			} else if (this.transferMode == 1) {
				transfer(in.readLong(), in, gzos, TransferPhase.TRANSFERRING_SNAPSHOT);
			} else {
				String tmpFilePath = in.readUTF();
				// When this flag is false, the source file is deleted after copying; when it is
				// true, the file is kept.
				boolean tmpFileDeleteOnExit = in.readBoolean();
				File tmpFile = new File(tmpFilePath);
				if (!tmpFile.exists() || !tmpFile.canRead()) {
					System.err.println("cannot read temp file");
					return;
				}
				DataInputStream os = new DataInputStream(new BufferedInputStream(new FileInputStream(tmpFile)));
				transfer(tmpFile.length(), os, gzos, TransferPhase.TRANSFERRING_SNAPSHOT);
				os.close();
				if (!tmpFileDeleteOnExit) {
					tmpFile.delete();
				}
			}

			// The session data is written through buffered and data streams stacked on the same
			// gzip stream. Flushing both pushes it into gzos before the heap dump bytes go
			// directly to gzos, which keeps the three parts in order.
			BufferedOutputStream bos = new BufferedOutputStream(gzos);
			DataOutputStream dos = new DataOutputStream(bos);
			this.snapshotSource.writeTo(dos);
			dos.flush();
			bos.flush();

			if (this.heapDumpFile != null && this.heapDumpFile.exists()) {
				DataInputStream heapStream = new DataInputStream(
						new BufferedInputStream(new FileInputStream(this.heapDumpFile)));
				this.transfer(this.heapDumpFile.length(), heapStream, gzos, TransferPhase.TRANSFERRING_HEAP_DUMP);
				heapStream.close();
			}

			// finish writes the gzip trailer without closing fos, which the finally block closes.
			gzos.finish();
			fos.flush();
		} finally {
			fos.close();
		}

		if (LoadPerformer.checkSnapshot(this.outputFile)) {
			if (fallback) {
				this.status = SnapshotResponseBase.Status.ERROR_TEMP_FILE;
			} else {
				this.status = SnapshotResponseBase.Status.ERROR_OK;
			}
		}
	}

	@Override
	public boolean isReady() {
		return false;
	}

	@Override
	public boolean usesMapping() {
		return false;
	}

}
