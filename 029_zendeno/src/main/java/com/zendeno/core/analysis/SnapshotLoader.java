/*
 * Loads a snapshot file through a native loader. handleChunk turns each usable data chunk into a
 * heap analysis and dispatches it on the load connection. A static initializer registers the class
 * for native support, optionally sets a native debug level, and installs a module helper and the
 * probe recorder class before any load. run builds an optional name mapper from the mapping file
 * and calls loadSnapshot; a false result ends the process with exit code 1 after a message.
 * isSnapshotFile detects zstd or gzip compression and counts markers to decide whether a file is
 * loadable.
 */
package com.zendeno.core.analysis;

import com.zendeno.agent.AgentEnvironment;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.util.BufferedReadStream;
import com.zendeno.agent.util.JavaVersion;
import com.zendeno.agent.util.ModuleHelper;
import com.zendeno.agent.util.UnsafeProxy;
import com.zendeno.core.mapping.ObfuscatorType;
import com.zendeno.core.mapping.RecordingWriter;
import com.zendeno.core.mapping.ResolvedName;
import com.zendeno.core.engine.AbstractHeapAnalysis;
import com.zendeno.core.engine.heap.HeapFactory;
import com.zendeno.core.b.connection.Session;
import com.zendeno.core.comm.connection.CancelException;
import com.zendeno.core.config.FileFormat;
import com.zendeno.core.b.d.data.ZstdDecompressInputStream;
import com.zendeno.core.data.FrontendDataReader;
import com.zendeno.core.util.NativeSupport;

import java.awt.GraphicsEnvironment;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class SnapshotLoader extends SnapshotTask {

    /**
     * Module operations requested by the agent code are only logged here, and addReadsUnnamed
     * reports false, so nothing is opened, exported or read.
     */
    private static class ModuleHelperImpl implements ModuleHelper.Implementation {

        @Override
        public void addOpens(Class type, String packageName) {
            System.err.println("add opens called from agent for " + type + ": " + packageName);
        }

        @Override
        public void addExports(Class type, String packageName) {
            System.err.println("add exports called from agent for " + type + ": " + packageName);
        }

        @Override
        public boolean addReadsUnnamed(Object module, ClassLoader loader) {
            System.err.println("add reads unnamed called from agent for " + module + ": " + loader);
            return false;
        }

        @Override
        public void addReads(Object module, Object from) {
            System.err.println("add reads called from agent for " + module + ": " + from);
        }

        /**
         * Reports frontend use; getFrontendUnsafeProxy hands out a new UnsafeAccess on each call.
         */
        @Override
        public boolean isFrontend() {
            return true;
        }

        @Override
        public UnsafeProxy getFrontendUnsafeProxy() {
            return new UnsafeAccess();
        }
    }

    static {
        // Runs once at class load, so the native registration happens before the debug level is
        // set natively.
        NativeSupport.registerAgent(SnapshotLoader.class, 1);
        // The system property zendeno.snapshotDebug controls native debugging. The default -1
        // leaves it off, and any value of 0 or more is passed on with null adapter and table
        // names.
        int debugLevel = Integer.getInteger("zendeno.snapshotDebug", -1);
        if (debugLevel >  -1) {
            setDebugLevel(debugLevel, null, null);
        }
        // Both settings are static, so they apply JVM-wide rather than per loader instance.
        ModuleHelper.setImplementation(new ModuleHelperImpl());
        ProbeHandler.snapshotProbeRecorderClass = ProbeSession.class;
    }

    private final File snapshotFile2;
    private final String label;
    private final boolean includeSampling;

    private static native void setDebugLevel(int debugLevel, String adapterName, String tableName);

    /**
     * File names are passed as null-terminated byte arrays, and exitCallback is passed as the
     * quitter. run treats a false result as a license error.
     */
    private static native boolean loadSnapshot(Object quitter, byte[] fileName1, int sessionId,
            Object collector, Object mapper, byte[] fileName2, String label, boolean bounded, byte[] tempDir);

    public SnapshotLoader(File snapshotFile, LoadConnection sourceConnection, Session session,
            File snapshotFile2, String label, boolean includeSampling, boolean recordingEnabled,
            ObfuscatorType deobfuscationMode, File mappingFile, ExitCallback exitCallback) {

        super(snapshotFile, sourceConnection, session, recordingEnabled, deobfuscationMode, mappingFile, exitCallback);
        this.snapshotFile2 = snapshotFile2;
        this.label = label;
        this.includeSampling = includeSampling;
    }

    public void run() {
        // Outside Windows, the load waits 500 ms first; an interrupt only cuts the wait short.
        if (!AgentEnvironment.isWindows()) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException ignored) {
            }
        }

        MappingTransformer mt = null;
        // The mapper is wrapped only when enabled, so mt stays null when no mapping applies. Any
        // failure while loading the mapping file is reported, the callback receives -1, and no
        // load is attempted.
        try {
            RecordingWriter deobfuscator = createMapper();
            if (deobfuscator.isEnabled()) {
                mt = new MappingTransformer(deobfuscator);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            connection.reportError("Deobfuscation mapping file could not be loaded:\t\n" + getMappingFile(), e, false);
            exitCallback.run(-1);
            return;
        }
        connection.reportError(null, null, false);

        // The bounded argument comes from the zendeno.sampleAgent system property, which is false
        // unless set to true.
        if (!loadSnapshot(exitCallback, JavaVersion.toNullTerminated(snapshotFile, true), getSession().getSessionId(), collector,
                mt, JavaVersion.toNullTerminated(snapshotFile2, true), label, Boolean.getBoolean("zendeno.sampleAgent"),
                JavaVersion.toNullTerminated(AgentEnvironment.getTempDir(), true))) {
            // A headless run exits at once. Otherwise the dialog is shown on the Swing event
            // thread, and because showMessageDialog blocks, the exit follows only after the user
            // dismisses it.
            if (GraphicsEnvironment.isHeadless()) {
                System.err.println("License error: aborting");
                System.exit(1);
            }
            else {
                SwingUtilities.invokeLater(() -> {
                    try {
                        JOptionPane.showMessageDialog(null,
                                "License error. Please check your ZendeNo license key and restart the application.");
                        System.err.println("License error: aborting");
                        System.exit(1);
                    }
                    catch (Throwable t) {
                        t.printStackTrace();
                    }
                });
            }
        }
    }

    static boolean isSnapshotFile(File f) {
        try {
            BufferedReadStream brs = new BufferedReadStream(new FileInputStream(f));
            // Peeks at the first four bytes and then resets, so the chosen stream starts again at
            // byte 0. A zstd or gzip header gets a decompressing wrapper; anything else is read
            // raw.
            brs.mark(4);
            byte[] probe = brs.readNBytes(4);
            brs.reset();
            InputStream is;
            if (FileFormat.isZstdHeader(probe)) {
                is = new ZstdDecompressInputStream(brs);
            }
            else if (FileFormat.isGzipHeader(probe)) {
                is = new GZIPInputStream(brs);
            }
            else {
                is = brs;
            }
            try {
                DataInputStream dis = new DataInputStream(is);
                // The file counts as a snapshot only with at least six markers. Any IOException
                // while opening or reading it is printed and yields false.
                return MarkerScanner.countMarkers(dis) >= 6;
            }
            finally {
                is.close();
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public void handleChunk(FrontendDataReader chunk) throws IOException {
        // Failed chunks, and chunks without an existing regular file, are ignored.
        if (chunk.isFailed() || chunk.getFile() == null || !chunk.getFile().isFile()) {
            return;
        }
        // A range of at most 2 bytes, e.g. start 100 and end 102, counts as empty. Its file is
        // deleted if temporary, and nothing is analysed.
        if (chunk.getEnd() - chunk.getStart() <= 2) {
            if (chunk.isTemporary()) {
                chunk.getFile().delete();
            }
            return;
        }
        try {
            // Passes the chunk's byte range, temporary flag and version, plus the sampling flag,
            // session options and recording flag. The resulting analysis goes to the connection
            // through sendMessage.
            AbstractHeapAnalysis analysis = HeapFactory.create(chunk.getFile(), chunk.getStart(), chunk.getEnd(),
                    chunk.isTemporary(), connection, chunk, chunk.getVersion(), includeSampling,
                    getSession().getSessionOptions(), snapshotFile, recordingEnabled);
            sendMessage(analysis);
        }
        catch (Throwable t) {
            // Cancellation is not printed, but every failure, cancellation included, is recorded
            // on the chunk with the connection's source file.
            if (!(t instanceof CancelException)) {
                t.printStackTrace();
            }
            chunk.fail(t, connection.getSourceFile());
        }
    }

    /**
     * Maps obfuscated class, field and method names for the native snapshot loader.
     */
    private static class MappingTransformer {
        private RecordingWriter deobfuscator;

        public MappingTransformer(RecordingWriter deobfuscator) {
            this.deobfuscator = deobfuscator;
        }

        public String transformClass(String name) {
            // Names arrive in slash form and are converted to dots before lookup. Null signals
            // that the mapping leaves the name unchanged.
            name = name.replace('/', '.');
            String s = deobfuscator.deobfuscate(name);
            return name.equals(s) ? null : s;
        }

        public String transformField(String className, String fieldName) {
            try {
                className = className.replace('/', '.');
                // An unchanged name or a lookup error both yield null.
                String s = deobfuscator.findFieldName(className, true, fieldName);
                return fieldName.equals(s) ? null : s;
            }
            catch (IOException e) {
                return null;
            }
        }

        /**
         * Returns {newName, newDescriptor}, each null when unchanged. It returns null overall when
         * neither changed, when no mapping exists, or on an I/O error. Example: a renamed method
         * with the same descriptor gives {newName, null}.
         */
        public String[] transformMethod(String className, String methodName, String descriptor) {
            try {
                className = className.replace('/', '.');
                ResolvedName mm = deobfuscator.findMethodSignature(className, true, methodName, descriptor);
                if (mm == null) {
                    return null;
                }
                boolean nameDiff = !methodName.equals(mm.getNewName());
                boolean descriptorDiff = !descriptor.equals(mm.getNewDescriptor());
                return nameDiff || descriptorDiff ? new String[] {
                        nameDiff ? mm.getNewName() : null,
                        descriptorDiff ? mm.getNewDescriptor() : null,
                } : null;
            }
            catch (IOException e) {
                return null;
            }
        }

        public void close() {
            deobfuscator.close();
            deobfuscator = null;
        }

    }

}
