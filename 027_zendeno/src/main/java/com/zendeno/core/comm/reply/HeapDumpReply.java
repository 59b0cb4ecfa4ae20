/*
 * Receives a heap dump after the inherited file-transfer header, and the status field decides how
 * the dump arrives. Status 0 ends the read. Status 1 streams the bytes into a new temp file and
 * checks them against a trailing CRC. Any other status names a file already on disk.
 */
package com.zendeno.core.comm.reply;

import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.event.ProgressState;
import com.zendeno.core.comm.internal.AgentCommunication;
import com.zendeno.agent.util.CrcOutputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class HeapDumpReply extends FileTransferResponse
{
	public HeapDumpReply(AgentCommunication comm)
	{
		super(comm);
	}

	public void read(DataReader input) throws IOException
	{
		super.read(input);

		long snapshotFileLen;

		// On status 0, and when the named file is unreadable, the method returns before result is
		// set to OK.
		if (status == 0) {
			System.err.println("native library snapshot error");
			return;
		} else if (status == 1) {
			snapshotFileLen = input.readLong();

			file = File.createTempFile("jpro", ".hdp");
			CrcOutputStream crcOut = new CrcOutputStream(new FileOutputStream(file));
			copyBytes(snapshotFileLen, input, crcOut, ProgressState.TRANSFERRING_HEAP_DUMP);
			crcOut.close();
			// the agent sends the checksum of the transferred dump after the data
			int crc = input.readInt();
			// The local CRC is cast to int before the compare, so only its low 32 bits are matched
			// against the agent's value.
			if (crc != (int) crcOut.getCrc()) {
				System.err.println("crc error: " + crc + ", local: " + crcOut.getCrc());
				result = FileTransferResponse.ErrorCode.CRC;
				return;
			}
		} else {
			String tempFileName = input.readUTF();
			file = new File(tempFileName);
			if (! file.exists() || ! file.canRead()) {
				System.err.println("cannot read temp file");
				return;
			}
		}
		result = FileTransferResponse.ErrorCode.OK;
	}

	public boolean isLive()
	{
		return true;
	}

	public boolean isSummary()
	{
		return false;
	}
}
