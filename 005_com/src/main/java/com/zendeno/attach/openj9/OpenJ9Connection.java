/*
 * Talks to an attached OpenJ9 VM over the socket handed over by the provider, framing each message
 * in UTF-8 followed by a zero byte. Each operation writes one command and then reads one reply.
 * Property commands parse the reply as a Properties stream, agent-loading commands check it for
 * ATTACH_ACK, ATTACH_RESULT= or ATTACH_ERR, and diagnostics also check an error flag in the
 * returned properties. Every command-and-reply pair runs inside a synchronized method, so pairs
 * from different threads don't interleave on the socket. close runs detach and ignores its errors.
 */
package com.zendeno.attach.openj9;

import com.zendeno.attach.AgentLoadException;
import com.zendeno.attach.AttachConnection;
import com.zendeno.attach.AttachFailedException;
import com.zendeno.attach.ProtocolException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.Properties;

public class OpenJ9Connection extends AttachConnection {

    private static final Charset utf8 = Charset.forName("UTF-8");

    private final Socket socket;

    OpenJ9Connection(int pid, boolean elevatedPermissions, Socket socket) {
        super(pid);
        this.socket = socket;
    }

    public synchronized Properties getSystemProperties() throws IOException {
        sendCommand("ATTACH_GETSYSTEMPROPERTIES");
        return readProperties();
    }

    @Override
    public synchronized Properties getAgentProperties() throws IOException {
        sendCommand("ATTACH_GETAGENTPROPERTIES");
        return readProperties();
    }

    /**
     * Consumes exactly one zero-terminated reply, so it must follow a command that answers with
     * properties.
     */
    private Properties readProperties() throws IOException {
        Properties props = new Properties();
        props.load(new ByteArrayInputStream(OpenJ9AttachProvider.readReply(socket)));
        return props;
    }

    @Override
    public synchronized InputStream threadDump() throws IOException {
        // The dump arrives as a string property of the diagnostics reply; if that property is
        // absent, an IOException is thrown.
        String threadDump = runDiagnostics("Thread.print").getProperty("openj9_diagnostics.string_result");
        if (threadDump != null) {
            return new ByteArrayInputStream(threadDump.getBytes(utf8));
        }
        throw new IOException("did not receive result");
    }

    @Override
    public synchronized void loadAgentJar(String fileName, String options) throws IOException, ProtocolException, AgentLoadException {
        // The agent jar and its options are joined by =, with nothing after = when options is
        // null. For example, /a.jar with options x gives ATTACH_LOADAGENT(instrument,/a.jar=x).
        sendCommand("ATTACH_LOADAGENT(instrument," + fileName + "=" + (options != null ? options : "") + ")");
        checkResponse();
    }

    @Override
    public synchronized void loadAgentLibrary(String file, String options) throws IOException, ProtocolException, AgentLoadException {
        // Options follow a comma only when they are non-null, for example
        // ATTACH_LOADAGENTPATH(/lib.so,x) or ATTACH_LOADAGENTPATH(/lib.so).
        sendCommand("ATTACH_LOADAGENTPATH(" + file + (options != null ? ("," + options) : "") + ")");
        checkResponse();
    }

    public synchronized void loadAgentLibraryByName(String lib, String options) throws IOException, ProtocolException, AgentLoadException {
        sendCommand("ATTACH_LOADAGENTLIBRARY(" + lib + (options != null ? ("," + options) : "") + ")");
        checkResponse();
    }

    /**
     * The properties are serialized before anything is sent. They then go as a second
     * zero-terminated message right after the command, and a single reply covers both messages.
     */
    public synchronized void startManagementAgent(Properties props) throws IOException, ProtocolException, AgentLoadException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        props.store(bout, null);
        sendCommand("ATTACH_START_MANAGEMENT_AGENT");
        writeRaw(bout.toByteArray());
        checkResponse();
    }

    /**
     * A property openj9_diagnostics.error equal to true becomes an IOException carrying the
     * target's error message.
     */
    private synchronized Properties runDiagnostics(String cmd) throws IOException {
        sendCommand("ATTACH_DIAGNOSTICS:" + cmd);
        Properties props = readProperties();
        if ("true".equals(props.getProperty("openj9_diagnostics.error"))) {
            throw new IOException("could not dump heeap: " + props.getProperty("openj9_diagnostics.errormsg"));
        }
        return props;
    }

    @Override
    protected synchronized void dumpHeap(String fileName, boolean allObjects) throws IOException {
        // Sends Dump.heap followed by the file name; the returned properties are only checked for
        // the error flag.
        runDiagnostics("Dump.heap," + fileName);
    }

    /**
     * Uses the result of starting the local management agent when it is a service:jmx URL.
     * Otherwise it falls back to the localConnectorAddress agent property, which can be null.
     */
    @Override
    public String getJmxAddress() throws IOException, AttachFailedException {
        String result = startLocalManagementAgent();
        if (result.startsWith("service:jmx")) {
            return result;
        }

        Properties props = getAgentProperties();
        return props.getProperty("com.sun.management.jmxremote.localConnectorAddress");
    }

    /**
     * Returns the text after ATTACH_ACK or ATTACH_RESULT=. ATTACH_ERR or any other reply becomes
     * an AttachFailedException.
     */
    synchronized String startLocalManagementAgent() throws IOException, AttachFailedException {
        sendCommand("ATTACH_START_LOCAL_MANAGEMENT_AGENT");
        String result = new String(OpenJ9AttachProvider.readReply(socket), "UTF-8");
        if (result.startsWith("ATTACH_ERR")) {
            throw new AttachFailedException("Target VM could not start management agent: " + result);
        } else if (result.startsWith("ATTACH_ACK")) {
            return result.substring("ATTACH_ACK".length());
        } else if (result.startsWith("ATTACH_RESULT=")) {
            return result.substring("ATTACH_RESULT=".length());
        } else {
            throw new AttachFailedException("unexpected response: " + result);
        }
    }

    /**
     * An ATTACH_ERR reply followed by the text AgentInitializationException becomes an
     * AgentLoadException. Its code is the remaining text parsed as an integer, or 0 when that text
     * is empty or not a plain integer. Any other ATTACH_ERR reply, or a reply that starts with
     * neither ATTACH_ACK nor ATTACH_RESULT=, becomes a ProtocolException.
     */
    private void checkResponse() throws IOException, ProtocolException, AgentLoadException {
        String result = new String(OpenJ9AttachProvider.readReply(socket), "UTF-8");
        if (result.startsWith("ATTACH_ERR")) {
            result = result.substring("ATTACH_ERR".length());
            if (result.startsWith(" AgentInitializationException")) {
                String code = result.substring(" AgentInitializationException".length());
                int n = 0;
                if (!code.isEmpty()) {
                    try {
                        n = Integer.parseInt(code);
                    } catch (NumberFormatException ignore) {
                    }
                }
                throw new AgentLoadException("OnAttach failed", n);
            }
            throw new ProtocolException("agent load failed: " + result);
        } else if (!(result.startsWith("ATTACH_ACK") || result.startsWith("ATTACH_RESULT="))) {
            throw new ProtocolException("unexpected response: " + result);
        }
    }

    @Override
    public synchronized void detach() throws IOException {
        try {
            sendCommand("ATTACH_DETACH");
            OpenJ9AttachProvider.readReply(socket);
        } finally {
            socket.close();
        }
    }

    @Override
    public void close() {
        try {
            detach();
        } catch (Exception ignore) {
        }
    }

    private void sendCommand(String cmd) throws IOException {
        writeRaw(cmd.getBytes(utf8));
    }

    /**
     * Each message ends with one zero byte, the same framing that readReply expects of replies.
     */
    private void writeRaw(byte[] buf) throws IOException {
        socket.getOutputStream().write(buf);
        socket.getOutputStream().write(0);
        socket.getOutputStream().flush();
    }
}
