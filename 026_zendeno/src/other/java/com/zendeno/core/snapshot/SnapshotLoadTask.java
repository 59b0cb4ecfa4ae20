package com.zendeno.core.snapshot;

import com.zendeno.agent.AgentEnvironment;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.util.MarkableInputStream;
import com.zendeno.agent.util.ModuleHelper;
import com.zendeno.agent.util.NativePaths;
import com.zendeno.agent.util.UnsafeProxy;
import com.zendeno.core.deobfuscation.Deobfuscator;
import com.zendeno.core.deobfuscation.MappingDeobfuscator;
import com.zendeno.core.deobfuscation.MethodMapping;
import com.zendeno.core.settings.ProbeConfig;
import com.zendeno.core.settings.SnapshotFormat;
import com.zendeno.core.settings.data.LoadDataRequest;
import com.zendeno.core.settings.snapshot.codec.DecodingInputStream;
import com.zendeno.core.source.factory.SnapshotFactory;
import com.zendeno.core.util.DebugRegistry;

import java.awt.GraphicsEnvironment;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class SnapshotLoadTask extends SnapshotTask {

    static {
        DebugRegistry.register(SnapshotLoadTask.class, 1);

        // The zendeno.snapshotDebug system property defaults to -1, which leaves the native debug
        // level untouched; any value from 0 up is passed on.
        int debugLevel = Integer.getInteger("zendeno.snapshotDebug", -1);
        if (debugLevel > -1) {
            setDebugLevel(debugLevel, null, null);
        }

        ModuleHelper.setImplementation(new AgentModuleHelper());
        ProbeHandler.snapshotProbeRecorderClass = SnapshotProbeRecorder.class;
    }

    private final File snapshotFile;
    private final String snapshotName;
    private final boolean sampleAgent;

    /**
     * Paths cross to native code as byte arrays produced by NativePaths.encode, and run treats the
     * boolean result as license verification.
     */
    private static native boolean loadSnapshot(Object exitHandler, byte[] libraryPath, int probeFlags, Object probeSession, Object deobfuscator, byte[] snapshotFile, String snapshotName, boolean sampleAgent, byte[] tmpDir);

    private static native void setDebugLevel(int level, String log, String mask);

    public SnapshotLoadTask(File libraryPath, AbstractSnapshot probeStore,
                            ProbeConfig probeConfig, File snapshotFile,
                            String snapshotName, boolean sampleAgent,
                            boolean isRecording, Deobfuscator deobfuscator, File rewritePath, Callback backgroundCaller) {
        super(libraryPath, probeStore, probeConfig, isRecording, deobfuscator, rewritePath, backgroundCaller);
        this.snapshotFile = snapshotFile;
        this.snapshotName = snapshotName;
        this.sampleAgent = sampleAgent;
    }

    @Override
    public void run() {
        // On platforms other than Windows the task waits 500 ms before loading; an interrupt ends
        // the wait early and is otherwise ignored.
        if (!AgentEnvironment.isWindows()) {
            try {
                Thread.sleep(500L);
            } catch (InterruptedException e) {
            }
        }

        DeobfuscationMapper deobfuscationMapper = null;
        // If the mapping fails to load, the task reports the mapping file name, calls the exit
        // handler with -1 and returns before the native load; a mapping without entries leaves the
        // mapper null.
        try {
            MappingDeobfuscator deobfuscator = loadMapping();
            if (deobfuscator.hasMapping()) {
                deobfuscationMapper = new DeobfuscationMapper(deobfuscator);
            }
        } catch (Throwable exception) {
            exception.printStackTrace();
            config.report("Deobfuscation mapping file could not be loaded:\t\n" + getMappingFileName(), exception, false);
            exitHandler.run(-1);
            return;
        }

        config.report(null, null, false);

        // The sample-agent flag passed here is read from the zendeno.sampleAgent system property,
        // which is false when unset.
        boolean verified = loadSnapshot(exitHandler, NativePaths.encode(libraryPath, true), getProbeConfig().getFlags(),
                probeSession, deobfuscationMapper,
                NativePaths.encode(snapshotFile, true), snapshotName, Boolean.getBoolean("zendeno.sampleAgent"),
                NativePaths.encode(AgentEnvironment.getTempDir(), true));

        if (!verified) {
            // Without a display the process exits with status 1 immediately. Otherwise the dialog
            // and exit are queued on the Swing event thread, and run returns at once.
            if (GraphicsEnvironment.isHeadless()) {
                System.err.println("License error: aborting");
                System.exit(1);
            } else {
                SwingUtilities.invokeLater(() -> {
                    try {
                        JOptionPane.showMessageDialog(null, "License error. Please check your ZendeNo license key and restart the application.");
                        System.err.println("License error: aborting");
                        System.exit(1);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                });
            }
        }
    }

    private static class DeobfuscationMapper {

        private MappingDeobfuscator deobfuscator;

        public DeobfuscationMapper(MappingDeobfuscator deobfuscator) {
            this.deobfuscator = deobfuscator;
        }

        public String transformClass(String className) {
            className = className.replace('/', '.');
            String deobfuscated = deobfuscator.deobfuscateClass(className);
            // For example "a/b/C" becomes "a.b.C"; if the mapping gives back "a.b.C", null is
            // returned.
            if (!className.equals(deobfuscated)) {
                return deobfuscated;
            } else {
                return null;
            }
        }

        public String transformField(String className, String fieldName) {
            try {
                className = className.replace('/', '.');
                String deobfuscated = deobfuscator.deobfuscateField(className, true, fieldName);
                if (!fieldName.equals(deobfuscated)) {
                    return deobfuscated;
                } else {
                    return null;
                }
            } catch (IOException e) {
                // Lookup failures are reported as null, the same as an unchanged field.
                return null;
            }
        }

        public String[] transformMethod(String className, String methodName, String methodSig) {
            try {
                className = className.replace('/', '.');
                MethodMapping deobfuscated = deobfuscator.deobfuscateMethod(className, true, methodName, methodSig);
                if (deobfuscated == null) {
                    return null;
                }
                boolean methodNameChanged = !methodName.equals(deobfuscated.getName());
                boolean methodSigChanged = !methodSig.equals(deobfuscated.getSignature());
                // Only the changed parts are filled in: a new name with the same signature yields
                // {newName, null}, and if neither changed null is returned.
                if (methodNameChanged || methodSigChanged) {
                    return new String[]{methodNameChanged ? deobfuscated.getName() : null,
                            methodSigChanged ? deobfuscated.getSignature() : null};
                } else {
                    return null;
                }
            } catch (IOException e) {
                return null;
            }
        }

        public void close() {
            deobfuscator.close();
            deobfuscator = null;
        }
    }

    /**
     * Module operations requested from the agent are only logged to standard error and not
     * performed; addReadsUnnamed always reports false and isFrontend true.
     */
    private static class AgentModuleHelper implements ModuleHelper.Implementation {

        @Override
        public void addOpens(Class type, String packageName) {
            System.err.println("add opens called from agent for " + type + ": " + packageName);
        }

        @Override
        public void addExports(Class type, String packageName) {
            System.err.println("add exports called from agent for " + type + ": " + packageName);
        }

        @Override
        public boolean addReadsUnnamed(Object module, ClassLoader classLoader) {
            System.err.println("add reads unnamed called from agent for " + module + ": " + classLoader);
            return false;
        }

        @Override
        public void addReads(Object module, Object target) {
            System.err.println("add reads called from agent for " + module + ": " + target);
        }

        @Override
        public boolean isFrontend() {
            return true;
        }

        @Override
        public UnsafeProxy getFrontendUnsafeProxy() {
            return new FrontendUnsafeProxy();
        }
    }

    static boolean hasSupportedVersion(File file) {
        try {
            MarkableInputStream in = new MarkableInputStream(new FileInputStream(file));
            // peek at the header to pick the matching decoder
            in.mark(4);
            // The four bytes are read and the stream reset, so the chosen decoder sees the file
            // from its start.
            byte[] header = in.readNBytes(4);
            in.reset();

            InputStream is;
            // Encrypted headers get a DecodingInputStream, gzip headers a GZIPInputStream, and
            // anything else is read directly.
            if (SnapshotFormat.isEncrypted(header)) {
                is = new DecodingInputStream(in);
            } else if (SnapshotFormat.isGzipped(header)) {
                is = new GZIPInputStream(in);
            } else {
                is = in;
            }

            try {
                int version = SnapshotHeader.readVersion(new DataInputStream(is));
                // Files below version 6 are unsupported, and any IOException, including one from
                // the header check, yields false.
                return version >= 6;
            } finally {
                is.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void populate(LoadDataRequest loadData) throws IOException {
        // Nothing happens for a cancelled request or for a file that is missing or not a regular
        // file.
        if (!loadData.isCancelled() && loadData.getFile() != null && loadData.getFile().isFile()) {
            // The range must span more than 2. Start 10 and end 12 is skipped, and the file is
            // deleted only when the request asks for that; end 13 creates a source.
            if (loadData.getEnd() - loadData.getStart() > 2) {
                try {
                    setSource(SnapshotFactory.create(loadData.getFile(), loadData.getStart(), loadData.getEnd(), loadData.shouldDeleteFile(),
                            config, loadData, loadData.getOptions(), sampleAgent, getProbeConfig().getConfig(), libraryPath, sampleStore));
                } catch (Throwable t) {
                    // A SnapshotException is recorded without a stack trace, while every other
                    // throwable is printed first; both are stored on the request with the
                    // configured logging level.
                    if (!(t instanceof SnapshotException)) {
                        t.printStackTrace();
                    }
                    loadData.setError(t, config.getLoggingLevel());
                }
            } else {
                if (loadData.shouldDeleteFile()) {
                    loadData.getFile().delete();
                }
            }
        }
    }
}
