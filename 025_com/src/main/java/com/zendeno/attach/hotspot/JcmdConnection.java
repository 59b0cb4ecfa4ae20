/*
 * Base for HotSpot attach connections, where a subclass implements execute to send a command of
 * one to four strings and return the response stream. This class builds the commands (jcmd,
 * dumpheap, load, agentProperties, inspectheap, threaddump) and parses their text replies into
 * properties, strings or return codes. Public methods that declare only IOException go through
 * executeIo, which wraps ProtocolException. The static helpers and CommandInputStream give
 * subclasses shared code for reading a status line, an error text and a chunked response.
 */
package com.zendeno.attach.hotspot;

import com.zendeno.agent.a.EncodingUtil;
import com.zendeno.attach.AgentLoadException;
import com.zendeno.attach.AttachConnection;
import com.zendeno.attach.AttachFailedException;
import com.zendeno.attach.ProtocolException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

public abstract class JcmdConnection extends AttachConnection {

    /**
     * Static and mutable, so any change applies to every connection; it is not read in this class.
     */
    protected static long attachTimeout = 10000;

    protected JcmdConnection(int pid) {
        super(pid);
    }

    protected abstract InputStream execute(String... args) throws ProtocolException, IOException;

    /**
     * Wraps ProtocolException as the cause of an IOException for methods that may throw only
     * IOException.
     */
    private InputStream executeIo(String... args) throws IOException {
        try {
            return executeChecked(args);
        }

        catch (ProtocolException e) {
            throw new IOException(e);
        }
    }

    protected final InputStream executeChecked(String... args) throws ProtocolException, IOException {
        // Allows one command name plus up to three arguments; "load" uses all four. A bad count
        // throws before anything is sent.
        if (args.length < 1 || args.length > 4) {
            throw new IllegalArgumentException("wrong argument length: " + args.length);
        }

        return execute(args);
    }

    public InputStream jcmd(String cmd) throws IOException {
        return executeIo("jcmd", cmd);
    }

    @Override
    public String getJmxAddress() throws IOException, AttachFailedException {
        // The start_local output is fully drained and closed before the agent properties are
        // requested. The result is null if that property is absent.
        InputStream in = jcmd("ManagementAgent.start_local");
        drain(in);

        String address = getAgentProperties().getProperty("com.sun.management.jmxremote.localConnectorAddress");
        return address;
    }

    @Override
    protected void dumpHeap(String fileName, boolean allObjects) throws IOException {
        // "-all" includes unreachable objects in the dump, while "-live" keeps only reachable
        // ones.
        InputStream in = executeIo("dumpheap", fileName, allObjects ? "-all" : "-live");
        drain(in);
    }

    /**
     * Return codes reported by a failed "load" of the instrument agent; loadAgentJar maps them to
     * exceptions.
     */
    private static final int ERR_OUT_OF_MEMORY = -4;    /* System out of memory */
    private static final int ERR_AGENT_JAR_NOT_FOUND = 100;
    private static final int ERR_CLASS_PATH = 101;
    private static final int ERR_AGENT_INIT = 102;

    @Override
    public void loadAgentJar(String remoteJarPath, String arguments) throws ProtocolException, AgentLoadException, IOException {
        // For example, jar "/tmp/a.jar" with arguments "x=1" is sent as "/tmp/a.jar=x=1", and null
        // arguments send the bare path.
        String arg = remoteJarPath;

        if (arguments != null) {
            arg += "=" + arguments;
        }

        try {
            // Passes false as the second value, so "instrument" is named as a library rather than
            // as a path; loadAgentLibrary passes true instead.
            loadAgent("instrument", false, arg);
        }

        catch (AgentLoadException e) {
            // Only ERR_AGENT_INIT stays an AgentLoadException. Every other code becomes a
            // ProtocolException, and an unknown code such as 7 gives "could not load agent 7".
            int retCode = e.getReturnCode();
            switch (retCode) {
                case ERR_OUT_OF_MEMORY:
                    throw new ProtocolException("out of memory");
                case ERR_AGENT_JAR_NOT_FOUND:
                    throw new ProtocolException("agent jar not found");
                case ERR_CLASS_PATH:
                    throw new ProtocolException("unable to add jar to class path");
                case ERR_AGENT_INIT:
                    throw new AgentLoadException("agent failed to initialize");
                default:
                    throw new ProtocolException("could not load agent " + retCode);
            }
        }
    }

    @Override
    public void loadAgentLibrary(String agentLib, String agentArgs) throws ProtocolException, AgentLoadException, IOException {
        loadAgent(agentLib, true, agentArgs);
    }

    private void loadAgent(String name, boolean isAbsolute, String options) throws ProtocolException, AgentLoadException, IOException {
        String returnCode = "return code: ";

        InputStream in = executeChecked("load", name, String.valueOf(isAbsolute), options);
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        try {
            int rc = 0;
            // The first line is either "return code: N" or a bare number. For example, "return
            // code: 0" gives 0; a non-numeric line is thrown back as a ProtocolException carrying
            // its text, and no line at all gives "no response".
            String line = reader.readLine();

            try {
                if (line == null) throw new ProtocolException("no response");

                if (line.startsWith(returnCode)) {
                    rc = Integer.parseInt(line.substring(returnCode.length()));
                } else {
                    rc = Integer.parseInt(line);
                }
            }

            catch (NumberFormatException e) {
                throw new ProtocolException(line);
            }

            // A nonzero code is carried in the AgentLoadException so that loadAgentJar can map it.
            if (rc != 0) {
                throw new AgentLoadException("OnAttach failed", rc);
            }
        }

        finally {
            try {
                // Closing the reader also closes the command stream. Close errors are ignored so
                // they cannot replace an exception already being thrown.
                reader.close();
            }

            catch (IOException ignored) {}
        }
    }

    @Override
    public Properties getAgentProperties() throws IOException {
        InputStream in = executeIo("agentProperties");
        try {
            Properties props = new Properties();
            // The stream is parsed as key=value lines and closed whatever happens.
            props.load(in);

            return props;
        }

        finally {
            try {
                in.close();
            }

            catch (Exception ignored) {}
        }
    }

    public InputStream inspectHeap() throws IOException {
        return executeIo("inspectheap");
    }

    @Override
    public InputStream threadDump() throws IOException {
        return executeIo("threaddump", "-l");
    }

    @Override
    public void close() {
        try {
            // Any failure while detaching is swallowed, so close never throws.
            detach();
        }

        catch (Exception ignored) {}
    }

    /**
     * For a "load" command, an empty line gives a message without the colon suffix; every other
     * command gets a plain IOException. command must have at least one element.
     */
    protected static void handleErrorResponse(String line, String[] command) throws ProtocolException, IOException {
        if (command[0].equals("load")) {
            throw new ProtocolException("failed to load agent library" + (line.isEmpty() ? "" : ": " + line));
        }

        throw new IOException("command failed: " + line);
    }

    /**
     * Reads one byte at a time up to a newline or end of stream, casting each byte to a char. For
     * example, "0\n" gives 0, while an empty line or "abc" throws IOException; the initial -1 is
     * never returned.
     */
    protected static int readReturnCode(InputStream in) throws IOException {
        int ret = -1;

        StringBuilder sb = new StringBuilder();
        while (true) {
            int c = in.read();
            if (c == -1 || (char) c == '\n') {
                break;
            }

            sb.append((char) c);
        }

        if (sb.length() == 0) {
            throw new IOException("status not found");
        }

        try {
            ret = Integer.parseInt(sb.toString());
        }

        catch (NumberFormatException e) {
            throw new IOException("status not found: " + sb);
        }

        return ret;
    }

    /**
     * Reads the rest of the stream in the platform default charset and joins its lines with '\n'
     * without a trailing newline. It does not close the stream.
     */
    protected static String readErrorMessage(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();

        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        String line;
        while ((line = reader.readLine()) != null) {
            if (sb.length() > 0) {
                sb.append('\n');
            }

            sb.append(line);
        }

        return sb.toString();
    }

    /**
     * Adapts chunk reads to InputStream. Subclasses implement only readChunk, and both read
     * methods are synchronized because they share the one-byte buffer.
     */
    protected static abstract class CommandInputStream extends InputStream {
        private final byte[] single = new byte[1];

        @Override
        public synchronized int read() throws IOException {
            int n = readChunk(single, 0, 1);
            // Masking with 0xff turns byte 0xFF into 255, so it is not mistaken for end of stream.
            // Any count other than 1 from readChunk is treated as end of stream.
            if (n == 1) return single[0] & 0xff;
            return -1;
        }

        @Override
        public synchronized int read(byte[] b, int off, int len) throws IOException {
            // The bounds checks follow the InputStream contract, and a zero length returns 0
            // without calling readChunk.
            if (off < 0 || len < 0 || len > b.length - off) {
                throw new IndexOutOfBoundsException();
            } else if (len == 0) {
                return 0;
            }

            return readChunk(b, off, len);
        }

        protected abstract int readChunk(byte[] b, int off, int len) throws IOException;
    }

    /**
     * Reads in 256-byte chunks until read returns zero or less, then closes the stream. With
     * either debug flag set, each chunk is echoed to stderr as UTF-8.
     */
    public static void drain(InputStream in) throws IOException {
        boolean doOutput = AttachFactory.EXTERNAL_ATTACH_DEBUG || Boolean.getBoolean("zendeno.debugHprofDump");

        byte[] buf = new byte[256];
        for (;;) {
            int n = in.read(buf);
            if (doOutput && n > 0) {
                System.err.print(new String(buf, 0, n, "UTF-8"));
            }

            if (n <= 0) break;
        }

        in.close();
    }

    public Properties getSystemProperties() throws IOException {
        // The command output is parsed as a properties file and the stream is always closed.
        InputStream in = jcmd("VM.system_properties");
        try {
            Properties props = new Properties();
            props.load(in);

            return props;
        }

        finally {
            try {
                in.close();
            }

            catch (Exception ignored) {}
        }
    }

    /**
     * Copies the whole VM.flags output into memory and decodes it as UTF-8.
     */
    public String getVmFlags() throws IOException {
        InputStream in = jcmd("VM.flags");
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            EncodingUtil.copy(in, new DataOutputStream(out));

            return out.toString("UTF-8");
        }

        finally {
            try {
                in.close();
            }

            catch (Exception ignored) {}
        }
    }
}
