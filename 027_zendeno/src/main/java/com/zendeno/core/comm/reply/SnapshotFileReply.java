/*
 * Writes a gzip-compressed snapshot file from data the agent sends or points to, then adds
 * serialized options and an optional extra file to the same gzip stream. The inherited status
 * decides the source: 1 streams the bytes inline, other non-zero values name a temp file to copy,
 * and 0 stops early. When the target file cannot be opened, a temp file takes its place, and a
 * passing check then sets the result to TEMP_FILE instead of OK.
 */
package com.zendeno.core.comm.reply;

import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.event.ProgressState;
import com.zendeno.core.comm.internal.AgentCommunication;
import com.zendeno.core.comm.LoadPerformer;
import com.zendeno.core.telemetry.SnapshotOptions;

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

public class SnapshotFileReply extends FileTransferResponse
{
	private SnapshotOptions writer;
	private File extraFile;

	public SnapshotFileReply(AgentCommunication comm, File file, SnapshotOptions writer, File extraFile)
	{
		super(comm, file);

		this.writer = writer;
		this.extraFile = extraFile;
	}

	public void read(DataReader input) throws IOException
	{
		super.read(input);

		// fall back to a temp file if the requested target cannot be written
		boolean failover = false;
		FileOutputStream out;
		try {
			out = new FileOutputStream(file);
		} catch(FileNotFoundException e) {
			failover = true;
			file = File.createTempFile("zendeno", ".jps");
			out = new FileOutputStream(file);
		}
		try {
			GZIPOutputStream gzipOut = new GZIPOutputStream(out);

			long snapshotFileLen;

			// Returning here still runs the finally block, which closes the stream, and skips the
			// snapshot check, so this method does not set result.
			if (status == 0) {
				System.err.println("native library snapshot error");
				return;
			} else if (status == 1) {
				snapshotFileLen = input.readLong();
				copyBytes(snapshotFileLen, input, gzipOut, ProgressState.TRANSFERRING_SNAPSHOT);
			} else {
				String tempFileName = input.readUTF();
				// This flag decides whether the agent's temp file is deleted after copying; true
				// keeps it on disk.
				boolean holdConnection = input.readBoolean();
				File tempFile = new File(tempFileName);
				if (! tempFile.exists() || ! tempFile.canRead()) {
					System.err.println("cannot read temp file");
					return;
				}
				DataInputStream din = new DataInputStream(new BufferedInputStream(new FileInputStream(tempFile)));
				copyBytes(tempFile.length(), din, gzipOut, ProgressState.TRANSFERRING_SNAPSHOT);
				din.close();
				if (! holdConnection) {
					tempFile.delete();
				}
			}

			// The options are written through buffered wrappers around the same gzip stream. Both
			// wrappers are flushed so their bytes reach gzipOut before the extra file is copied
			// after them.
			BufferedOutputStream bout = new BufferedOutputStream(gzipOut);
			DataOutputStream dout = new DataOutputStream(bout);
			writer.writeTo(dout);
			dout.flush();
			bout.flush();

			if (extraFile != null && extraFile.exists()) {
				DataInputStream din = new DataInputStream(new BufferedInputStream(new FileInputStream(extraFile)));
				copyBytes(extraFile.length(), din, gzipOut, ProgressState.TRANSFERRING_HEAP_DUMP);
				din.close();
			}
			// finish writes the gzip trailer without closing out; the finally block closes it.
			gzipOut.finish();
			out.flush();
		} finally {
			out.close();
		}

		if(LoadPerformer.checkSnapshot(file)) {
			if(failover) {
				result = FileTransferResponse.ErrorCode.TEMP_FILE;
			} else {
				result = FileTransferResponse.ErrorCode.OK;
			}
		}
	}

	public boolean isLive()
	{
		return false;
	}

	public boolean isSummary()
	{
		return false;
	}
}
