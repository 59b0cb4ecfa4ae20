/*
 * Wraps a VirtualMachineHandle and builds agent loading on its generic execute command, passing
 * every other call to the delegate. loadAgent and loadAgentPath both end in loadAgentInternal,
 * which sends a load request and reads a single reply line. loadAgent sends a Java agent through
 * the instrument library and turns that library's return codes into exceptions.
 */
package com.zendeno.attach;

import com.zendeno.attach.proxy.attach.AgentInitializationException;
import com.zendeno.attach.proxy.attach.AgentLoadException;
import com.zendeno.attach.proxy.attach.VirtualMachineHandle;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

public class VmAgentLoader implements VirtualMachineHandle {
    private final VirtualMachineHandle delegate;

    /**
     * Return codes that loadAgent maps to messages when loading through the instrument library
     * fails.
     */
    private static final int ERR_NO_MEMORY = -4;
    private static final int ERR_AGENT_JAR_NOT_FOUND = 100;
    private static final int ERR_ADD_TO_CLASSPATH = 101;
    private static final int ERR_AGENT_INIT_FAILED = 102;

    public VmAgentLoader(VirtualMachineHandle delegate) {
        this.delegate = delegate;
    }

    private void loadAgentInternal(String agent,
                                   boolean isAbsolute,
                                   String options)
            throws AgentLoadException, AgentInitializationException, IOException {
        if (agent == null) {
            throw new NullPointerException("agentLibrary cannot be null");
        }

        String msgPrefix = "return code: ";
        // The request carries the name, an absolute-path flag as "true" or "false", and the
        // options, which may be null.
        InputStream ch = delegate.execute("load", agent, isAbsolute ? "true" : "false", options);
        BufferedReader in = new BufferedReader(new InputStreamReader(ch));

        String result;
        try {
            // The reply must be a line such as "return code: 0". No line means the target did not
            // respond, any other text becomes the load error, and a non-zero code becomes an
            // AgentInitializationException that carries it. A non-numeric code throws
            // NumberFormatException.
            result = in.readLine();
            if (result == null) {
                throw new AgentLoadException("Target VM did not respond");
            }
            if (!result.startsWith(msgPrefix)) {
                throw new AgentLoadException(result);
            }
            int retCode = Integer.parseInt(result.substring(msgPrefix.length()));
            if (retCode != 0) {
                throw new AgentInitializationException("Agent_OnAttach failed", retCode);
            }
        } finally {
            // Closing the reader also closes the reply stream. A close failure is ignored so that
            // it cannot replace the result or the exception.
            try {
                in.close();
            } catch (IOException ioe) {
            }
        }
    }

    /**
     * isAbsolute is false, so the name is sent as a library name rather than a path.
     */
    private void loadAgentLibrary(String agentLibrary, String options)
            throws AgentLoadException, AgentInitializationException, IOException {
        loadAgentInternal(agentLibrary, false, options);
    }

    @Override
    public void loadAgentPath(String agentPath, String options)
            throws AgentLoadException, AgentInitializationException, IOException {
        loadAgentInternal(agentPath, true, options);
    }

    @Override
    public Properties getAgentProperties() {
        return delegate.getAgentProperties();
    }

    @Override
    public InputStream dumpHeap(Object... args) throws IOException {
        return delegate.dumpHeap(args);
    }

    @Override
    public InputStream executeCommand(String cmd, Object... args) throws IOException {
        return delegate.executeCommand(cmd, args);
    }

    @Override
    public InputStream execute(String cmd, Object... args) throws AgentLoadException, IOException {
        return delegate.execute(cmd, args);
    }

    @Override
    public void detach() {
        delegate.detach();
    }

    @Override
    public void loadAgent(String agent, String options)
            throws AgentLoadException, AgentInitializationException, IOException {
        if (agent == null) {
            throw new NullPointerException("agent cannot be null");
        }

        // Agent and options are joined with '=': agent /a/agent.jar with options x=1 gives
        // /a/agent.jar=x=1, and null options send the agent alone.
        String opt = agent;
        if (options != null) {
            opt = opt + "=" + options;
        }
        try {
            loadAgentLibrary("instrument", opt);
        } catch (AgentInitializationException x) {
            // Only AgentInitializationException is translated. Each known code gets its own
            // message, and any other code, such as 7, gives an unknown-reason AgentLoadException.
            int rc = x.returnValue();
            switch(rc) {
                case ERR_NO_MEMORY :
                    throw new AgentLoadException("Insuffient memory");
                case ERR_AGENT_JAR_NOT_FOUND :
                    throw new AgentLoadException("Agent JAR not found or no Agent-Class attribute");
                case ERR_ADD_TO_CLASSPATH :
                    throw new AgentLoadException("Unable to add JAR file to system class path");
                case ERR_AGENT_INIT_FAILED :
                    throw new AgentInitializationException("Agent JAR loaded but agent failed to initialize");
                default :
                    throw new AgentLoadException("Failed to load agent - unknown reason: " + rc);
            }
        }
    }
}
