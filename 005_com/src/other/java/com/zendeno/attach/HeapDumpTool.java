/*
 * Command-line entry that attaches to a process, writes a heap dump to a file, and completes the
 * session.
 */
package com.zendeno.attach;

import java.io.IOException;

public class HeapDumpTool {
    public static void dumpHeap(AttachSession session, String fileName, boolean live) throws IOException, AttachException {
        try {
            session.dumpToFile(fileName, live);
            session.complete();
        } catch (IOException e) {
            throw e;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void main(String[] args) {
        try {
            AttachLauncher.redirectOutputIfDebug();
            AttachLauncher.resolveAgentFile();
            String tempDir = null;
            // Arguments are type code, pid, dump file, live flag and an optional temp dir, which
            // is used only with exactly five arguments.
            if (args.length == 5) {
                tempDir = args[4];
            }
            final AttachSession node = AttachProvider.VmType.fromCode(args[0]).getProvider().attach(Integer.parseInt(args[1]), tempDir, AttachLauncher.ATTACH_IMPERSONATE, AttachLauncher.NAMESPACED_MOUNT);
            // Boolean.parseBoolean makes the live flag true only for "true", in any case.
            dumpHeap(node, args[2], Boolean.parseBoolean(args[3]));
            System.exit(0);
        } catch (Exception e) {
            AttachLauncher.reportFailure(e);
        }
    }
}
