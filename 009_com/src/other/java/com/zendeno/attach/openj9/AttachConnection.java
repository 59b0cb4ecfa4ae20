/*
 * Speaks the attach protocol over a socket already accepted from the target VM. Each operation
 * writes one command as UTF-8 text ending in a zero byte through sendCommand and writeBytes, then
 * reads one zero-terminated reply with AttachProvider.readMessage. Public operations are
 * synchronized, so requests and replies on the shared socket do not interleave. Replies are parsed
 * either as a properties document by readProperties or as a status string by checkResponse or
 * startLocalManagementAgent. detach sends a detach command, waits for the reply and closes the
 * socket even on failure, and close wraps detach and discards its errors.
 */
package com.zendeno.attach.openj9;

import com.zendeno.attach.AgentInitializationException;
import com.zendeno.attach.AgentLoadException;
import com.zendeno.attach.AgentNotSupportedException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.Properties;

/**
 * Communicates with an attached OpenJ9 VM over the socket on which it replied.
 */
public class AttachConnection extends com.zendeno.attach.AttachConnection {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Owned by this connection and closed only by detach; commands cannot be sent after that.
     */
    private final Socket socket;

    AttachConnection(int vmId, boolean newTempFolder, Socket socket) {
        super(vmId, newTempFolder);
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
     * Reads exactly one reply and parses it with Properties.load, which decodes the bytes as
     * ISO-8859-1 with backslash escapes.
     */
    private Properties readProperties() throws IOException {
        Properties result = new Properties();
        byte[] bytes = AttachProvider.readMessage(socket);
        result.load(new ByteArrayInputStream(bytes));
        return result;
    }

    @Override
    public synchronized InputStream getThreadDump() throws IOException {
        // Runs the Thread.print diagnostic and takes the text from the string_result key; a reply
        // without that key becomes an IOException, and the text is re-encoded as UTF-8 for the
        // caller.
        String dump = runDiagnostics("Thread.print").getProperty("openj9_diagnostics.string_result");
        if (dump == null) {
            throw new IOException("did not receive result");
        }
        return new ByteArrayInputStream(dump.getBytes(UTF8));
    }

    @Override
    public synchronized void instrumentAgent(String agentLibrary, String arguments) throws IOException, AgentLoadException, AgentInitializationException {
        // The instrument agent is loaded with the jar path and arguments joined by '='; null
        // arguments become an empty string, e.g. agent.jar with null arguments sends
        // ATTACH_LOADAGENT(instrument,agent.jar=).
        sendCommand("ATTACH_LOADAGENT(instrument," + agentLibrary + '=' + (arguments == null ? "" : arguments) + ')');
        checkResponse();
    }

    @Override
    public synchronized void loadAgent(String agentLibrary, String arguments) throws IOException, AgentLoadException, AgentInitializationException {
        // Unlike instrumentAgent, arguments follow a comma and are left out entirely when null,
        // e.g. lib.so with x=1 sends ATTACH_LOADAGENTPATH(lib.so,x=1).
        sendCommand("ATTACH_LOADAGENTPATH(" + agentLibrary + (arguments == null ? "" : ("," + arguments)) + ')');
        checkResponse();
    }

    public synchronized void loadAgentLibrary(String libname, String options) throws IOException, AgentLoadException, AgentInitializationException {
        sendCommand("ATTACH_LOADAGENTLIBRARY(" + libname + (options == null ? "" : ("," + options)) + ')');
        checkResponse();
    }

    public synchronized void startManagementAgent(Properties properties) throws IOException, AgentLoadException, AgentInitializationException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The properties are serialized before the command is sent, so a store failure happens
        // before anything reaches the socket; the serialized bytes then follow the command as a
        // second zero-terminated message.
        properties.store(bos, null);
        sendCommand("ATTACH_START_MANAGEMENT_AGENT");
        writeBytes(bos.toByteArray());
        checkResponse();
    }

    private synchronized Properties runDiagnostics(String command) throws IOException {
        sendCommand("ATTACH_DIAGNOSTICS:" + command);
        Properties reply = readProperties();
        // A reply whose error key holds the string true becomes an IOException with the errormsg
        // value; any other reply is returned whole so the caller can pick its keys.
        if ("true".equals(reply.getProperty("openj9_diagnostics.error"))) {
            throw new IOException("could not dump heap: " + reply.getProperty("openj9_diagnostics.errormsg"));
        }
        return reply;
    }

    @Override
    protected synchronized void dumpHeap(String file, boolean live) throws IOException {
        runDiagnostics("Dump.heap," + file);
    }

    @Override
    public String startManagementAgent() throws IOException, AgentNotSupportedException {
        // A result starting with service:jmx is treated as a remote connector URL and returned as
        // is; anything else costs a second request for the agent properties to read the local
        // connector address, which may be null.
        String result = startLocalManagementAgent();
        if (result.startsWith("service:jmx")) {
            // remote
            return result;
        } else {
            // local connector address
            return getAgentProperties().getProperty("com.sun.management.jmxremote.localConnectorAddress");
        }
    }

    synchronized String startLocalManagementAgent() throws IOException, AgentNotSupportedException {
        sendCommand("ATTACH_START_LOCAL_MANAGEMENT_AGENT");
        // Three reply forms are handled: ATTACH_ERR becomes AgentNotSupportedException, and
        // ATTACH_ACK or ATTACH_RESULT= have their prefix stripped, e.g. ATTACH_RESULT=abc returns
        // abc; any other reply is rejected.
        String response = new String(AttachProvider.readMessage(socket), "UTF-8");
        if (response.startsWith("ATTACH_ERR")) {
            throw new AgentNotSupportedException("Target VM could not start management agent: " + response);
        }
        if (response.startsWith("ATTACH_ACK")) {
            return response.substring("ATTACH_ACK".length());
        }
        if (response.startsWith("ATTACH_RESULT=")) {
            return response.substring("ATTACH_RESULT=".length());
        }
        throw new AgentNotSupportedException("unexpected response: " + response);
    }

    /**
     * Returns normally only for replies starting with ATTACH_ACK or ATTACH_RESULT=, and turns
     * every other reply into an exception.
     */
    private void checkResponse() throws IOException, AgentLoadException, AgentInitializationException {
        String response = new String(AttachProvider.readMessage(socket), "UTF-8");
        if (response.startsWith("ATTACH_ERR")) {
            String exception = response.substring("ATTACH_ERR".length());
            if (exception.startsWith(" AgentInitializationException")) {
                // The text after the exception name is read as the agent's return code, e.g.
                // ATTACH_ERR AgentInitializationException12 yields 12; an empty or non-numeric
                // suffix leaves 0, and any other error text becomes AgentLoadException.
                String numberSegment = exception.substring(" AgentInitializationException".length());
                int number = 0;
                if (!numberSegment.isEmpty()) {
                    try {
                        number = Integer.parseInt(numberSegment);
                    } catch (NumberFormatException e) {
                        // keep 0
                    }
                }
                throw new AgentInitializationException(number);
            } else {
                throw new AgentLoadException("agent load failed: " + exception);
            }
        } else if (!response.startsWith("ATTACH_ACK") && !response.startsWith("ATTACH_RESULT=")) {
            throw new AgentLoadException("unexpected response: " + response);
        }
    }

    @Override
    public synchronized void detach() throws IOException {
        // The reply is read only to wait for the target to acknowledge, and its content is
        // ignored; the finally block closes the socket even when sending or reading fails.
        try {
            sendCommand("ATTACH_DETACH");
            // await reply
            AttachProvider.readMessage(socket);
        } finally {
            socket.close();
        }
    }

    @Override
    public void close() {
        try {
            detach();
        } catch (Exception e) {
            // ignore
        }
    }

    private void sendCommand(String command) throws IOException {
        writeBytes(command.getBytes(UTF8));
    }

    private void writeBytes(byte[] bytes) throws IOException {
        // Every message is followed by a single zero byte, the terminator readMessage also expects
        // on replies; flush sends the message out before the caller blocks on the reply.
        socket.getOutputStream().write(bytes);
        socket.getOutputStream().write(0);
        socket.getOutputStream().flush();
    }
}
