package com.zendeno.attach;

import java.io.IOException;

/**
 * Writes a heap dump of a target VM to a file. The main method does the same in a helper JVM.
 */
public class HeapDumpHelper {

    /**
     * With liveObjectsOnly, only reachable objects are written. The connection is closed
     * afterwards.
     */
    public static void dumpHeap(AttachConnection connection, String fileName, boolean liveObjectsOnly) throws IOException {
        try {
            connection.dumpHeap(fileName, !liveObjectsOnly);
        } finally {
            connection.close();
        }
    }

    /**
     * Arguments: VM type key, pid, file name, live objects only and, optionally, the temp
     * directory of the target.
     */
    public static void main(String[] args) {
        try {
            NativeLibraryLocator.initialize();
            NativeLibraryLocator.loadLibrary();

            String tempDir = args.length > 4 ? args[4] : null;
            AttachConnection connection = VmProvider.VmType.fromKey(args[0]).getAttachProvider()
                    .attach(Integer.parseInt(args[1]), tempDir, NativeLibraryLocator.attachOptions);
            dumpHeap(connection, args[2], Boolean.parseBoolean(args[3]));
            System.exit(0);
        } catch (Exception e) {
            NativeLibraryLocator.handleException(e);
        }
    }
}
