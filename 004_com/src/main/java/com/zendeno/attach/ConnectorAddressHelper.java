package com.zendeno.attach;

import com.zendeno.attach.hotspot.AttachException;

import java.io.IOException;

/**
 * Reads the address of the local JMX connector of a target VM. The main method does the same in a
 * helper JVM and prints the address, or "null" when the VM has no connector.
 */
public class ConnectorAddressHelper {

    public static String fetchConnectorAddress(VmProvider.VmType vmType, int pid, String tempDir, boolean impersonate)
            throws IOException, AttachException {
        AttachConnection connection = vmType.getAttachProvider().attach(pid, tempDir, impersonate);
        try {
            return connection.getJmxAddress();
        } finally {
            connection.close();
        }
    }

    /**
     * Arguments: VM type key, pid and, optionally, the temp directory of the target.
     */
    public static void main(String[] args) {
        try {
            NativeLibraryLocator.initialize();
            NativeLibraryLocator.loadLibrary();

            String tempDir = args.length > 2 ? args[2] : null;
            String address = fetchConnectorAddress(VmProvider.VmType.fromKey(args[0]), Integer.parseInt(args[1]), tempDir,
                    NativeLibraryLocator.attachOptions);
            System.out.println(address);
            System.exit(0);
        } catch (Exception e) {
            NativeLibraryLocator.handleException(e);
        }
    }
}
