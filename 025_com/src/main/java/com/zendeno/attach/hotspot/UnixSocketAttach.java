/*
 * Attaches to a target VM over a Unix domain socket named .java_pid<pid> in the work dir. The
 * constructor triggers the socket if needed, checks its permissions and makes one test connection.
 * Each execute opens a new connection and writes the attach command, then four NUL-terminated
 * arguments. readResponse turns the reply into a stream or an error. socketPath being null marks
 * the detached state. uid and gid stay -1 unless changed elsewhere, in which case the attach file
 * is given that owner.
 */
package com.zendeno.attach.hotspot;

import com.zendeno.attach.ProtocolException;
import com.zendeno.attach.elevated.FilePermissions;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

class UnixSocketAttach extends JcmdConnection {
	private static final Charset UTF8 = Charset.forName("UTF-8");
	protected static final String TEMP_DIR = NativeAttach.getDefaultTempDir().getAbsolutePath();
	private static final String ATTACH_COMMAND = "1";
	/**
	 * Return code the target sends when it does not understand the request format.
	 */
	private static final int PROTOCOL_MISMATCH_CODE = 101;

	protected final String workDir;
	protected int uid = -1;
	protected int gid = -1;
	/**
	 * Volatile because execute reads it without the lock that detach holds.
	 */
	private volatile String socketPath;

	public UnixSocketAttach(int pid) throws com.zendeno.attach.AttachFailedException, IOException {
		this(pid, null, false);
	}

	protected UnixSocketAttach(int pid, File tmpDir, boolean accessible) throws com.zendeno.attach.AttachFailedException, IOException {
		super(pid);
		if (tmpDir == null) {
			workDir = TEMP_DIR;
		} else {
			workDir = tmpDir.getAbsolutePath();
		}
		// Permissions are checked only after openSocket has set socketPath.
		openSocket(new PidPair(pid, resolvePid(pid)), accessible);
		NativeAttach.checkPermissions(socketPath);

		// The test connection is closed right away; it only proves the socket accepts connections.
		if (!NativeAttach.posixClose(connectSocket())) {
			throw new IOException("could not close socket");
		}
	}

	// creates the attach file and signals the target VM until it has opened its socket
	protected void openSocket(PidPair pidPair, boolean accessible) throws IOException, com.zendeno.attach.AttachFailedException {
		File socketFile = getSocketFile(pidPair);
		socketPath = socketFile.getPath();
		// An existing socket file skips the signal handshake entirely.
		if (!socketFile.exists()) {
			File attachFile = prepareAttachFile(pidPair).getCanonicalFile();
			try {
				NativeAttach.sendQuit(pidPair.pid);
				long sleepTime = 0;
				long totalTime = 0;
				// Same schedule as the door attach: sleeps of 100, 200, 300..., and the signal is
				// sent again once the total passes half of attachTimeout.
				do {
					sleepTime += 100;
					try {
						Thread.sleep(sleepTime);
					} catch (InterruptedException e) {
					}
					totalTime += sleepTime;
					if (totalTime > attachTimeout / 2L && !socketFile.exists()) {
						NativeAttach.sendQuit(pidPair.pid);
					}
				} while (totalTime <= attachTimeout && !socketFile.exists());
				if (!socketFile.exists()) {
					throw new com.zendeno.attach.AttachFailedException("could not open socket " + socketPath);
				}
			} finally {
				attachFile.delete();
			}
		}
	}

	/**
	 * Returns the pid unchanged here; the result becomes nsPid in the attach file name.
	 */
	protected int resolvePid(int pid) throws com.zendeno.attach.AttachFailedException {
		return pid;
	}

	protected File getSocketFile(PidPair pidPair) {
		return new File(workDir, ".java_pid" + pidPair.pid);
	}

	@Override
	public synchronized void detach() throws IOException {
		if (socketPath != null) {
			socketPath = null;
		}
	}

	@Override
	protected InputStream execute(String... cmdArgs) throws ProtocolException, IOException {
		if (socketPath == null) {
			throw new IOException("already detached");
		}

		int socket = connectSocket();
		IOException firstException;
		try {
			writeString(socket, ATTACH_COMMAND);
			// Exactly four arguments are always sent: missing or null ones become empty strings,
			// and any beyond the fourth are dropped. {"jcmd","VM.version"} is sent as
			// "1\0jcmd\0VM.version\0\0\0".
			for (int i = 0; i < 4; ++i) {
				if (i < cmdArgs.length && cmdArgs[i] != null) {
					writeString(socket, cmdArgs[i]);
				} else {
					writeString(socket, "");
				}
			}
			firstException = null;
		} catch (IOException e) {
			// A write failure is held back so the reply is still read; it is rethrown only if
			// reading the return code also fails.
			firstException = e;
		}

		return readResponse(socket, firstException, cmdArgs);
	}

	static SocketStream readResponse(int socket, IOException firstException, String[] cmdArgs) throws IOException, ProtocolException {
		SocketStream socketStream = new SocketStream(socket);

		int retCode;
		try {
			retCode = readReturnCode(socketStream);
		} catch (IOException e) {
			socketStream.close();
			if (firstException != null) {
				throw firstException;
			}
			throw e;
		}
		// On a nonzero code the error text is read and the stream closed before the code is
		// examined; code 101 becomes an IOException, and other codes go to handleErrorResponse.
		if (retCode != 0) {
			String errorMsg = readErrorMessage(socketStream);
			socketStream.close();
			if (retCode == PROTOCOL_MISMATCH_CODE) {
				throw new IOException("Protocol mismatch with target VM");
			}
			handleErrorResponse(errorMsg, cmdArgs);
		}
		// On success the stream is returned open, and the caller must close it.
		return socketStream;
	}

	private int connectSocket() throws IOException {
		int socket = NativeAttach.connectSocket(uid, gid, socketPath);
		if (socket < 0) {
			throw new IOException("could not connect to socket " + socket);
		}
		return socket;
	}

	static class SocketStream extends CommandInputStream {

		private int fd;

		public SocketStream(int fd) {
			this.fd = fd;
		}

		@Override
		protected int readChunk(byte[] buf, int start, int length) throws IOException {
			int result = NativeAttach.posixReadSocket(fd, buf, start, length);
			// -1 is passed through unchanged, and any lower value becomes an IOException.
			if (result < -1) {
				throw new IOException();
			}
			return result;
		}

		@Override
		public synchronized void close() throws IOException {
			if (fd != -1) {
				int fd2 = fd;
				// The field is cleared before the native close, so a second close is a no-op even
				// if the first one failed.
				fd = -1;
				if (!NativeAttach.posixClose(fd2)) {
					throw new IOException();
				}
			}
		}
	}

	public static class PidPair {
		/**
		 * pid builds the /proc paths and receives signals; nsPid appears only in the attach file
		 * name.
		 */
		public final int pid;
		public final int nsPid;
		public PidPair(int pid, int nsPid) {
			this.pid = pid;
			this.nsPid = nsPid;
		}
	}

	protected File prepareAttachFile(PidPair pidPair) throws IOException {
		File file = createAttachFileInDir(pidPair, workDir);
		// Ownership and mode 0644 are applied only when a uid has been set.
		if (uid != -1) {
			FilePermissions.setPermissions(file, 0644, uid, gid);
		}
		return file;

	}

	/**
	 * For pid 1234 and nsPid 7, /proc/1234/cwd/.attach_pid7 is tried first. On IOException it
	 * falls back to dir, reached as /proc/1234/root/<dir> when the two pids differ. An existing
	 * file does not throw from createNewFile, so it is returned as is.
	 */
	static File createAttachFileInDir(PidPair pidPair, String dir) throws IOException {
		String name = ".attach_pid" + pidPair.nsPid;
		File file = new File("/proc/" + pidPair.pid + "/cwd/" + name);
		try {
			file.createNewFile();
		} catch (IOException e) {
			String dir2;
			if (pidPair.pid == pidPair.nsPid) {
				dir2 = dir;
			} else {
				dir2 = "/proc/" + pidPair.pid + "/root/" + dir;
			}
			file = new File(dir2, name);
			file.createNewFile();
		}
		return file;
	}

	private void writeString(int socket, String value) throws IOException {
		byte[] b;

		// Empty strings write only the NUL terminator.
		if (value.length() > 0) {
			b = value.getBytes(UTF8);
			if (!NativeAttach.posixWriteSocket(socket, b, 0, b.length)) {
				throw new IOException();
			}
		}
		if (!NativeAttach.posixWriteSocket(socket, new byte[1], 0, 1)) {
			throw new IOException();
		}
	}
}
