/*
 * Command-line entry that attaches to a process, prints the text its attach session returns, and
 * completes the session.
 */
package com.zendeno.attach;

import com.zendeno.attach.hotspot.AttachException;
import java.io.IOException;

public class DumpPrinter {
    public static String captureText(AttachProvider.VmType vmType, int pid, String tmpDir, boolean impersonate, boolean namespacedMount) throws IOException, AttachException {
        try {
            // The session is completed only after the output is read; an exception before that
            // point skips complete.
            final AttachSession node = vmType.getProvider().attach(pid, tmpDir, impersonate, namespacedMount);
            final String output = node.getOutput();
            node.complete();
            return output;
        } catch (IOException e) {
            throw e;
        } catch (AttachException e) {
            throw e;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            // Other checked exceptions are wrapped unchecked, while IOException, AttachException
            // and runtime exceptions pass through unchanged.
            throw new RuntimeException(e);
        }
    }

    public static void main(String[] args) {
        try {
            AttachLauncher.redirectOutputIfDebug();
            AttachLauncher.resolveAgentFile();
            String tempDir = null;
            // Arguments are type code, pid and an optional temp dir, which is used only when
            // exactly three arguments are given.
            if (args.length == 3) {
                tempDir = args[2];
            }
            final String controlText = captureText(AttachProvider.VmType.fromCode(args[0]), Integer.parseInt(args[1]), tempDir, AttachLauncher.ATTACH_IMPERSONATE, AttachLauncher.NAMESPACED_MOUNT);
            System.out.println(controlText);
            System.exit(0);
        } catch (Exception e) {
            AttachLauncher.reportFailure(e);
        }
    }
}
