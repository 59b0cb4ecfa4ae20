package com.zendeno.core.comm.reply;

import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.event.ProgressState;
import com.zendeno.core.comm.internal.AgentCommunication;

import java.io.DataInput;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Base of the replies that bring a file from the agent (a snapshot or a heap dump). The status
 * read first tells how: 0 a native error, 1 the bytes follow inline, any other value a local file
 * path follows. Subclasses read the rest after super.read and set the result.
 */
public abstract class FileTransferResponse extends Response
{
	public enum ErrorCode
	{
		GENERAL, OK, CRC, TEMP_FILE
	}

	private static final int BUFFER_SIZE = 16384;

	private final AgentCommunication comm;
	protected File file;
	protected int status;
	// Stays GENERAL unless the subclass reaches the end of its read or records a specific error.
	protected ErrorCode result = ErrorCode.GENERAL;

	public FileTransferResponse(AgentCommunication comm)
	{
		this.comm = comm;
	}

	public FileTransferResponse(AgentCommunication comm, File file)
	{
		this(comm);
		this.file = file;
	}

	public void read(DataReader input) throws IOException
	{
		super.read(input);
		status = input.readInt();
	}

	public ErrorCode getResult()
	{
		return result;
	}

	public File getFile()
	{
		return file;
	}

	/**
	 * Copies exactly length bytes in pieces of at most 16384 and reports the percentage done to
	 * the connection after each piece.
	 */
	protected void copyBytes(long length, DataInput in, OutputStream out, ProgressState state) throws IOException
	{
		byte[] buffer = new byte[BUFFER_SIZE];
		long todo = length;
		while (todo > 0) {
			int n = (int) Math.min(todo, BUFFER_SIZE);
			in.readFully(buffer, 0, n);
			out.write(buffer, 0, n);
			todo -= n;
			comm.fireEvent(state, (int) (((length - todo) * 100L) / length));
		}
	}
}
