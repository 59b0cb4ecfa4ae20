package com.zendeno.attach;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * An open attach connection to a running JVM, identified by its process id.
 */
public abstract class AttachConnection implements AutoCloseable {
    private final int vmId;

    protected AttachConnection(int vmId) {
        this.vmId = vmId;
    }

    public int getVmId() {
        return vmId;
    }

    public abstract String getJmxAddress() throws IOException, AttachFailedException;

    protected abstract void dumpHeap(String fileName, boolean allObjects) throws IOException;

    public abstract void loadAgentJar(String remoteJarPath, String arguments) throws ProtocolException, AgentLoadException, IOException;

    public abstract void loadAgentLibrary(String agentLib, String agentArgs) throws ProtocolException, AgentLoadException, IOException;

    public abstract Properties getAgentProperties() throws IOException;

    public abstract Properties getSystemProperties() throws IOException;

    public abstract InputStream threadDump() throws IOException;

    public abstract void detach() throws IOException;

    @Override
    public abstract void close();
}
