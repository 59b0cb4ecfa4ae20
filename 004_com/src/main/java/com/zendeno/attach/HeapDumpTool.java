/*
 * Dumps the heap of an attached JVM to a file and drains the command's reply, running inside
 * TempDirRunner with an optional temp dir. main is the command-line entry: it prepares the
 * libraries, attaches by pid and exits with 0 on success.
 */
package com.zendeno.attach;

import com.zendeno.attach.proxy.attach.AttachNotSupportedException;
import com.zendeno.attach.proxy.attach.VirtualMachineHandle;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;

public class HeapDumpTool {

    /**
     * all passes -all, otherwise -live. Checked exceptions other than IOException and
     * AttachNotSupportedException are wrapped in RuntimeException. detach is skipped if the dump
     * or the drain throws.
     */
    public static void dumpHeap(final VirtualMachineHandle vm, final String path, final boolean all, String tempDir) throws IOException, AttachNotSupportedException {
        try {
            TempDirRunner.runWithTempDir(tempDir, new Callable<Object>() {
                @Override
                public Object call() throws IOException, AttachNotSupportedException {
                    drainStream(vm.dumpHeap(path, all ? "-all" : "-live"));
                    vm.detach();
                    return null;
                }
            });
        } catch (IOException e) {
            throw e;
        } catch (AttachNotSupportedException e) {
            throw e;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads until read signals end of stream, echoing chunks to stderr as UTF-8 only when
     * debugging is on. The stream is closed only after a normal finish.
     */
    public static void drainStream(InputStream inputStream) throws IOException {
        boolean debug = AgentAttacher.DEBUG_ENABLED || Boolean.getBoolean("zendeno.debugHprofDump");
        byte[] buf = new byte[256];
        int readCount;
        do {
            readCount = inputStream.read(buf);
            if (debug && readCount > 0) {
                System.err.print(new String(buf, 0, readCount, "UTF-8"));
            }
        } while (readCount > 0);
        inputStream.close();
    }

    /**
     * Same read loop, but it collects the whole reply as UTF-8 text and returns it.
     */
    public static String readStream(InputStream inputStream) throws IOException {
        StringBuilder stringBuilder = new StringBuilder();
        byte[] buf = new byte[256];
        int readCount;
        do {
            readCount = inputStream.read(buf);
            if (readCount > 0) {
                stringBuilder.append(new String(buf, 0, readCount, "UTF-8"));
            }
        } while (readCount > 0);
        inputStream.close();
        return stringBuilder.toString();
    }

    public static void main(String[] args) {
        try {
            AgentAttacher.redirectDebugOutput();
            AgentAttacher.extractLibraries();
            // Arguments are pid, target file and the all flag, plus an optional fourth temp dir;
            // with any other count the temp dir stays null.
            String tempDir = args.length == 4 ? args[3] : null;
            dumpHeap(VirtualMachineHandle.AttachFactory.getStatic().attach(args[0]), args[1], Boolean.parseBoolean(args[2]), tempDir);
            System.exit(0);
        } catch (Exception ex) {
            AgentAttacher.reportError(ex);
        }
    }
}
