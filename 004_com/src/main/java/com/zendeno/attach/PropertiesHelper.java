package com.zendeno.attach;

import com.zendeno.attach.hotspot.AttachException;

import java.io.IOException;
import java.util.Properties;

/**
 * Loads an agent into a target VM and returns the VM's agent properties afterwards. The main
 * method does the same in a helper JVM and prints the properties as key=value lines.
 */
public class PropertiesHelper {
    /**
     * Set with -Dzendeno.failOnAlreadyLoaded=true, which the starting process passes on to the
     * helper JVM.
     */
    public static final boolean FAIL_ON_ALREADY_LOADED = Boolean.getBoolean("zendeno.failOnAlreadyLoaded");

    /**
     * Closes the connection in any case. A failed load becomes an AttachException with the
     * target's message.
     */
    public static Properties queryProperties(AttachConnection connection, AgentType agentType, String libFile, String options)
            throws IOException, ProtocolException, AttachException {
        try {
            if (FAIL_ON_ALREADY_LOADED && isAgentLoaded(connection.getVmId())) {
                throw new AttachException("ZendeNo agent already loaded in VM " + connection.getVmId());
            }
            try {
                if (agentType == AgentType.JAVA) {
                    connection.loadAgentJar(libFile, options);
                } else {
                    connection.loadAgentLibrary(libFile, options);
                }
            } catch (AgentLoadException e) {
                throw new AttachException(e.getMessage());
            }
            return connection.getAgentProperties();
        } finally {
            connection.close();
        }
    }

    /**
     * A profiled VM publishes the zendeno.loaded performance counter, which its descriptor in the
     * default temp directory reports.
     */
    private static boolean isAgentLoaded(int pid) {
        for (VmDescriptor descriptor : VmProvider.listAllVms(VmProvider.SessionScope.ALL_SESSIONS)) {
            if (descriptor.getVmId() == pid) {
                return descriptor.isLoaded();
            }
        }
        return false;
    }

    /**
     * Arguments: VM type key, pid, agent type, library file, options and, optionally, the temp
     * directory of the target.
     */
    public static void main(String[] args) {
        try {
            NativeLibraryLocator.initialize();
            NativeLibraryLocator.loadLibrary();

            String tempDir = args.length > 5 ? args[5] : null;
            AttachConnection connection = VmProvider.VmType.fromKey(args[0]).getAttachProvider()
                    .attach(Integer.parseInt(args[1]), tempDir, NativeLibraryLocator.attachOptions);
            Properties properties = queryProperties(connection, AgentType.fromName(args[2]), args[3], args[4]);
            for (String name : properties.stringPropertyNames()) {
                System.out.println(name + "=" + properties.getProperty(name));
            }
            System.exit(0);
        } catch (Exception e) {
            NativeLibraryLocator.handleException(e);
        }
    }
}
