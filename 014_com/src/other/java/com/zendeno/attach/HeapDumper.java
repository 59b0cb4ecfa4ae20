/*
 * Command-line tool and helper that attach to a VM and have it write a heap dump to a file. The
 * work runs inside ProgressRunner with an optional message. main takes pid, output file, the
 * includeUnreachable flag and an optional message, then exits 0 on success or 1 on any exception.
 */
package com.zendeno.attach;

import com.zendeno.attach.vm.api.AttachUnsupportedException;
import com.zendeno.attach.vm.api.VirtualMachine;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;

public class HeapDumper {

    /**
     * Requests "-all" when includeUnreachable is set, otherwise "-live". The reply is drained
     * before detaching; the declared checked exceptions and runtime exceptions are rethrown as
     * they are, and any other exception is wrapped.
     */
    public static void dumpHeapToFile(final VirtualMachine vm, final String outputFile, final boolean includeUnreachable, String progressMessage) throws IOException, AttachUnsupportedException {
        try {
            ProgressRunner.run(progressMessage, new Callable<Object>() {
                @Override
                public Object call() throws IOException, AttachUnsupportedException {
                    copyToStderr(vm.dumpHeap(outputFile, includeUnreachable ? "-all" : "-live"));
                    vm.detach();
                    return null;
                }
            });
        } catch (IOException ex) {
            throw ex;
        } catch (AttachUnsupportedException ex) {
            throw ex;
        } catch (RuntimeException ex) {
            throw ex;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads until read returns 0 or -1, even when nothing is echoed. Chunks are printed as UTF-8
     * to stderr only when a debug flag is on, and the stream is closed afterwards.
     */
    static void copyToStderr(InputStream inputStream) throws IOException {
        boolean echo = AttachBootstrap.debug || Boolean.getBoolean("zendeno.debugHprofDump");
        byte[] buffer = new byte[256];
        int n;
        do {
            n = inputStream.read(buffer);
            if (echo && n > 0) {
                System.err.print(new String(buffer, 0, n, "UTF-8"));
            }
        } while (n > 0);
        inputStream.close();
    }

    public static void main(String[] args) {
        try {
            AttachBootstrap.setUp();
            AttachBootstrap.initialize();

            String progressMessage = null;
            // Only exactly four arguments supply a message; fewer than three fail on indexing and
            // end in exit code 1.
            if (args.length == 4) progressMessage = args[3];

            dumpHeapToFile(VirtualMachine.Provider.getStatic().attach(args[0]), args[1], Boolean.parseBoolean(args[2]), progressMessage);
            System.exit(0);
        } catch (Exception e) {
            //noinspection CallToPrintStackTrace
            e.printStackTrace();
            System.exit(1);
        }
    }
}
