/*
 * Attaches to a Windows target VM through its process handle and a named pipe per command. The
 * constructor opens the handle and determines the bitness value used for AttachRequest. It then
 * enqueues one empty probe request, and any failure becomes AttachFailedException. execute creates
 * a randomly named pipe and enqueues the command with that pipe name. It then connects the pipe
 * and returns it as a stream once the return code is 0. handle is -1 after detach, and PipeStream
 * closes the pipe on its own.
 */
package com.zendeno.attach.hotspot;

import com.zendeno.attach.ProtocolException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

class WindowsAttach extends JcmdConnection {
	private static final String PIPE_PREFIX = "\\\\.\\pipe\\javatool";

	private volatile long handle;

	private final boolean sameBitness;

	public WindowsAttach(int pid) throws com.zendeno.attach.AttachFailedException, IOException {
		super(pid);

		handle = NativeAttach.openProcess(pid);
		boolean _sameBitness;
		try {
			_sameBitness = NativeAttach.is64Bit(handle, pid);
		} catch (Exception e) {
			e.printStackTrace();
			_sameBitness = true;
		}
		sameBitness = _sameBitness;
		try {
			// A probe with empty pipe name and argument proves enqueueing works before the
			// constructor returns.
			enqueue("", new String[] { "" } );
		} catch (IOException e) {
			throw new com.zendeno.attach.AttachFailedException(e.getMessage());
		}
	}

	@Override
	public synchronized void detach() throws IOException {
		if (handle != -1) {
			NativeAttach.winCloseHandle(handle);
			handle = -1;
		}
	}

	@Override
	protected InputStream execute(String... cmdArgs) throws ProtocolException, IOException {
		Random rand = new Random();
		String pipeName = "";
		long pipe = 0;
		// Up to five random names are tried, and a pipe value of 0 means creation failed.
		for (int i = 0; pipe == 0 && i < 5; ++i) {
			pipeName = PIPE_PREFIX + rand.nextInt();
			pipe = NativeAttach.createPipe(pipeName);
		}
		if (pipe == 0) {
			throw new IOException("could not open pipe");
		}
		// Checked after pipe creation so the new pipe can be closed before reporting detachment.
		if (handle == -1) {
			NativeAttach.winCloseHandle(pipe);
			throw new IOException("already detached");
		}
		try {
			enqueue(pipeName, cmdArgs);
			NativeAttach.winConnectPipe(pipe);
			PipeStream pipeStream = new PipeStream(pipe);
			int retCode = readReturnCode(pipeStream);
			if (retCode != 0) {
				String errorMessage = readErrorMessage(pipeStream);
				pipeStream.close();
				handleErrorResponse(errorMessage, cmdArgs);
			}
			return pipeStream;
		} catch (IOException e) {
			// Any IOException closes the pipe; on success the returned stream owns it.
			NativeAttach.winCloseHandle(pipe);
			throw e;
		}
	}

	private void enqueue(String pipeName, String[] cmdArgs) throws IOException {
		AttachRequest request = AttachRequest.create(pipeName, cmdArgs, sameBitness);
		// Both arrays must be present; otherwise nothing is enqueued and an IOException is thrown.
		if (request.result != null && request.code != null) {
			NativeAttach.enqueue(handle, request.result, request.code);
		} else {
			throw new IOException("code not get enqueue data: " + request.result + request.code);
		}
	}

	private static class PipeStream extends CommandInputStream {

		private long handle;

		public PipeStream(long pipe) {
			handle = pipe;
		}

		@Override
		public int readChunk(byte[] b, int start, int length) throws IOException {
			return NativeAttach.readPipe(handle, b, start, length);
		}

		@Override
		public synchronized void close() throws IOException {
			// Setting -1 makes a second close a no-op.
			if (handle != -1) {
				NativeAttach.winCloseHandle(handle);
				handle = -1;
			}
		}
	}
}
