/*
 * Base for an open attach connection to one process; it carries the pid and elevation flag, and
 * subclasses supply the actual commands. dumpToFile wraps the subclass dumpTo. When TempFiles
 * gives a staging directory, the dump is written there under a reserved unique name and then moved
 * or copied to the requested file.
 */
package com.zendeno.attach;

import com.zendeno.attach.hotspot.AttachException;
import com.zendeno.agent.a.EncodingUtil;
import com.zendeno.attach.elevated.TempFiles;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public abstract class AttachSession implements Closeable {
    public static final String JMX_LOCAL_ADDRESS_PROPERTY = "com.sun.management.jmxremote.localConnectorAddress";

    protected final int pid;
    private final boolean elevated;

    protected AttachSession(int pid, boolean elevated) {
        this.pid = pid;
        this.elevated = elevated;
    }

    public abstract String getOutput() throws IOException, AttachException;
    public abstract void complete() throws IOException;
    @Override
    public abstract void close();
    public abstract void attachAgent(String jmxUrl, String messageDigest) throws AgentLaunchException, AgentAttachException, IOException;
    public abstract void loadAgent(String s, String profilingId) throws AgentLaunchException, AgentAttachException, IOException;
    public abstract Properties getProperties() throws IOException;
    public abstract InputStream openStream() throws IOException;
    protected abstract void dumpTo(String fileName, boolean live) throws IOException;

    public final int getPid() {
        return pid;
    }

    public final boolean isElevated() {
        return elevated;
    }

    // If a temp dir is required, the dump is written there first and then moved to fileName
    public void dumpToFile(String fileName, boolean live) throws IOException {
        // A null directory means the dump goes straight to fileName.
        final File dir = TempFiles.tempDirFor(fileName, pid, elevated);
        if (dir != null) {
            // The empty temp file reserves a unique name, and the dump uses that name plus .dump,
            // for example jphp123.check.dump. The reservation file is deleted in the finally
            // block.
            final File dummy = File.createTempFile("jphp", ".check", dir);
            try {
                final File dump = new File(dummy.getAbsolutePath() + ".dump");
                // The path handed to the target is first passed through TempFiles.stripProcRoot
                // with the pid and elevation flag.
                dumpTo(TempFiles.stripProcRoot(dump.getAbsolutePath(), pid, elevated), live);
                if (!dump.isFile()) {
                    throw new IOException("could not create dump in " + dump);
                }
                final File targetFile = new File(fileName);
                // renameTo can fail, for example across file systems. The fallback creates the
                // parent directories, copies the dump, then deletes the staged dump or schedules
                // it for deletion on exit.
                if (!dump.renameTo(targetFile)) {
                    targetFile.getParentFile().mkdirs();
                    copyFile(dump, targetFile);
                    if (!dump.delete()) {
                        dump.deleteOnExit();
                    }
                }
            } finally {
                dummy.delete();
            }
        } else {
            dumpTo(fileName, live);
        }
    }

    /**
     * Streams are closed in nested finally blocks, output before input, so both close even if the
     * copy throws.
     */
    private static void copyFile(File oldFile, File newFile) throws IOException {
        final InputStream in = new BufferedInputStream(new FileInputStream(oldFile));
        try {
            final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(newFile)));
            try {
                EncodingUtil.copy(in, out);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
