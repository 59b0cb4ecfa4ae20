package com.zendeno.attach.process;

import com.zendeno.agent.a.EncodingUtil;
import com.zendeno.attach.AgentAttachException;
import com.zendeno.attach.AgentLaunchException;
import com.zendeno.attach.hotspot.AttachException;
import com.zendeno.attach.AttachSession;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * A connection to the attach interface of a JVM process. Submits commands.
 */
public abstract class AttachChannel extends AttachSession {

	/**
	 * Defaults to 10 s (10 * 1000 ms). The value is static, so all channels share it.
	 */
	protected static long timeoutMillis = 10 * 1000;

	protected AttachChannel(int pid, boolean isInProcessFileSystem) {
		super(pid, isInProcessFileSystem);
	}

	/**
	 * Implementations always receive between 1 and 4 arguments, because execute enforces that
	 * range.
	 */
	protected abstract InputStream runCommand(String... args) throws AgentLaunchException, IOException;

	/**
	 * For commands other than agent loads, AgentLaunchException is wrapped as IOException.
	 */
	private InputStream runCommandChecked(String... args) throws IOException {
		try {
			return execute(args);
		} catch (AgentLaunchException e) {
			throw new IOException(e);
		}
	}

	protected final InputStream execute(String... args) throws AgentLaunchException, IOException {
		// A command is its name plus at most three arguments. An empty or longer array is a
		// programming error.
		if (args.length < 1 || args.length > 4) {
			throw new IllegalArgumentException("wrong argument length: " + args.length);
		}

		return runCommand(args);
	}

	public InputStream runJcmd(String cmd) throws IOException {
		return runCommandChecked("jcmd", cmd);
	}

	@Override
	public String getOutput() throws IOException, AttachException {
		// Starting the local management agent publishes the connector address as an agent
		// property, which is read next. The command output is drained only to let the command
		// finish.
		drainStream(runJcmd("ManagementAgent.start_local"));
		Properties p = getProperties();
		return p.getProperty("com.sun.management.jmxremote.localConnectorAddress");
	}

	@Override
	protected void dumpTo(String filename, boolean includeGarbage) throws IOException {
		// "-all" includes unreachable objects, while "-live" dumps only reachable ones.
		drainStream(runCommandChecked("dumpheap", filename, includeGarbage ? "-all" : "-live"));
	}

	@Override
	public void attachAgent(String libPath, String paramsString) throws AgentLaunchException, AgentAttachException, IOException {
		// Produces "path=params", or the path alone when params is null.
		String agentString = libPath;
		if (paramsString != null) {
			agentString += '=' + paramsString;
		}

		try {
			// Loads through the "instrument" library with a non-absolute path. Failure codes are
			// mapped to specific exceptions below.
			loadAgentLibrary("instrument", false, agentString);
		} catch (AgentAttachException e) {
			int aaec = e.getReturnCode();
			switch (aaec) {
				case ERR_OUT_OF_MEMORY:
					throw new AgentLaunchException("out of memory");

				case ERR_AGENT_JAR_NOT_FOUND:
					throw new AgentLaunchException("agent jar not found");
				case ERR_CLASS_PATH:
					throw new AgentLaunchException("unable to add jar to class path");

				case ERR_AGENT_INIT_FAILED:
					throw new AgentAttachException("agent failed to initialize");

				default:
					throw new AgentLaunchException("could not load agent " + aaec);
			}
		}
	}

	@Override
	public void loadAgent(String agentLibPath, String arguments) throws AgentLaunchException, AgentAttachException, IOException {
		loadAgentLibrary(agentLibPath, true, arguments);
	}

	private void loadAgentLibrary(String agentLibPath, boolean isAbsolute, String arguments) throws AgentLaunchException, AgentAttachException, IOException {
		String returnCodeStart = "return code: ";

		InputStream in = execute("load", agentLibPath, String.valueOf(isAbsolute), arguments);
		BufferedReader r = new BufferedReader(new InputStreamReader(in));
		try {
			int status;
			String line = r.readLine();
	        try {
				if (line == null) {
					throw new AgentLaunchException("no response");
				}
				// Accepts either "return code: N" or a bare N. A non-numeric line becomes the
				// AgentLaunchException message. Zero means success, and any other status raises
				// AgentAttachException carrying that status.
				if (line.startsWith(returnCodeStart)) {
					status = Integer.parseInt(line.substring(returnCodeStart.length()));
				} else {
					status = Integer.parseInt(line);
				}
			} catch (NumberFormatException e) {
	        	throw new AgentLaunchException(line);
	        }
            if (status != 0) {
                throw new AgentAttachException("OnAttach failed", status);
            }
		} finally {
			try {
				r.close();
			} catch (IOException e) {
			}
		}
	}

	@Override
	public Properties getProperties() throws IOException {
		InputStream in = runCommandChecked("agentProperties");
		try {
			Properties properties = new Properties();
			properties.load(in);
			return properties;
		} finally {
			try {
				in.close();
			} catch (Exception e) {
			}
		}
	}

	public InputStream inspectHeap() throws IOException {
		return runCommandChecked("inspectheap");
	}

	@Override
	public InputStream openStream() throws IOException {
		return runCommandChecked("threaddump", "-l");
	}

	@Override
	public void close() {
		try {
			complete();
		} catch (Exception e) {
			// ignore
		}
	}

	/**
	 * Throws the error for a failed command.
	 */
	protected static void checkCommandError(String errorText, String[] args) throws AgentLaunchException, IOException {
		// args must be non-empty. "load" failures become AgentLaunchException and all others
		// IOException. An empty errorText omits the colon suffix.
		if (args[0].equals("load")) {
			throw new AgentLaunchException("failed to load agent library" + (errorText.isEmpty() ? "" : ": " + errorText));
		} else {
			throw new IOException("command failed: " + errorText);
		}
	}

	/**
	 * Reads the first line of a command's output stream as a decimal status code.
	 *
	 * @param in input stream to read the status line from
	 *
	 */
	protected static int readStatusCode(InputStream in) throws IOException {
		// Reads byte by byte up to '\n' so the following output stays unread in the stream. Bytes
		// map straight to chars, and a trailing '\r' makes parsing fail. An empty line or
		// immediate end of stream throws "status not found".
		StringBuilder sb = new StringBuilder();
		int b;
		while ((b = in.read()) != -1) {
			char c = (char) b;
			if (c == '\n') {
				break;
			}
			sb.append(c);
		}
		if (sb.length() == 0) {
			throw new IOException("status not found");
		}
		int status;
		try {
			status = Integer.parseInt(sb.toString());
		} catch (NumberFormatException e) {
			throw new IOException("status not found: " + sb);
		}
		return status;
	}

	/**
	 * Reads all data from a command's output stream and returns it as a string.
	 *
	 * @param in input stream to read from
	 *
	 */
	protected static String readAllLines(InputStream in) throws IOException {
		// Lines are joined with '\n' and no trailing newline. Decoding uses the platform default
		// charset.
		StringBuilder sb = new StringBuilder();
		BufferedReader br = new BufferedReader(new InputStreamReader(in));
		String line;
		while ((line = br.readLine()) != null) {
			if (sb.length() > 0) {
				sb.append('\n');
			}
			sb.append(line);
		}
		return sb.toString();
	}

	public Properties getSystemProperties() throws IOException {
		InputStream in = runJcmd("VM.system_properties");
		try {
			Properties properties = new Properties();
			properties.load(in);
			return properties;
		} finally {
			try {
				in.close();
			} catch (Exception e) {
			}
		}
	}

	public String getVmFlags() throws IOException {
		InputStream in = runJcmd("VM.flags");
		try {
			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bao);
			EncodingUtil.copy(in, out);
			// The flags output is decoded as UTF-8 regardless of the platform charset.
			return bao.toString("UTF-8");
		} finally {
			try {
				in.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Reads until read returns 0 or -1, then closes the stream. With debugging on, the output is
	 * echoed to stderr. If read throws, the stream is left open.
	 */
	public static void drainStream(InputStream in) throws IOException {
		boolean debugEnabled = AttachFactory.DEBUG_ENABLED || Boolean.getBoolean("zendeno.debugHprofDump");
		byte[] buffer = new byte[256];
		for (;;) {
			int read = in.read(buffer);
			if (debugEnabled && read > 0) {
				System.err.print(new String(buffer, 0, read, "UTF-8"));
			}
			if (read <= 0) break;
		}
		in.close();
	}

	/**
	 * Input stream that delegates all reads to {@link #readRaw(byte[], int, int)}.
	 */
	protected abstract static class AttachInputStream extends InputStream {

		/**
		 * Shared one-byte buffer. Both read methods are synchronized so concurrent calls cannot
		 * clobber it.
		 */
		private final byte[] singleByte = new byte[1];

		@Override
		public synchronized int read() throws IOException {
			int count = readRaw(singleByte, 0, 1);
			// Masking keeps results in 0..255, so a 0xFF byte comes back as 255 instead of being
			// mistaken for -1 end of stream.
			return count == 1 ? singleByte[0] & 0xff : -1;
		}

		@Override
		public synchronized int read(byte[] b, int off, int len) throws IOException {
			// Same bounds rules as InputStream.read. A zero length returns 0 without calling
			// readRaw.
			if ((off < 0) || (len < 0) || (len > b.length - off)) {
				throw new IndexOutOfBoundsException();
			}
			if (len == 0) {
				return 0;
			}

			return readRaw(b, off, len);
		}

		/**
		 * Reads at most <code>len</code> bytes of data from the input stream
		 * into an array of bytes. An attempt is made to read as many as
		 * <code>len</code> bytes, but a smaller number may be read.
		 *
		 * @param      b     the buffer into which the data is read.
		 * @param      off   the start offset of the data.
		 * @param      len   the maximum number of bytes to read.
		 * @return     the total number of bytes read into the buffer, or
		 *             <code>-1</code> if there is no more data because the end
		 *             of the stream has been reached.
		 * @see        java.io.InputStream#read()
		 */
		protected abstract int readRaw(byte[] b, int off, int len) throws IOException;
	}

	private static final int ERR_OUT_OF_MEMORY = -4;
	private static final int ERR_AGENT_JAR_NOT_FOUND = 100;
	private static final int ERR_CLASS_PATH = 101;
	private static final int ERR_AGENT_INIT_FAILED = 102;

}
