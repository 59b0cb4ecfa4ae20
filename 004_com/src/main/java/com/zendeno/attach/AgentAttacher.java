/*
 * Attaches an agent to a running VM and is also a command-line tool. main first redirects output
 * when debugging and loads the native libraries through extractLibraries. It then attaches to the
 * process named by the first argument and hands off to attachAgent. attachAgent loads a Java agent
 * or a native agent inside TempDirRunner, so that any temp-dir override is in force during the
 * load, and returns the agent properties. Failures go to reportError, which prints a short or a
 * full report and exits with status 1.
 */
package com.zendeno.attach;

import com.zendeno.attach.proxy.attach.AgentInitializationException;
import com.zendeno.attach.proxy.attach.AgentLoadException;
import com.zendeno.attach.proxy.attach.AttachNotSupportedException;
import com.zendeno.attach.proxy.attach.VirtualMachineHandle;
import com.zendeno.platform.NativeLibraryLoader;
import com.zendeno.platform.PlatformDetector;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;

/**
 * <p>A class to attach ZendeNo agents to a VM that is already running.</p>
 *
 * <p>This class can be used as command line application taking parameters as:</p>
 * <pre>
 * *attach pid *type *location &lt;agent options&gt; &lt;use wrapper&gt; &lt;temp dir&gt;
 * </pre>
 * <p><code>*location</code> denotes either an agent JAR file for a Java agent
 * or a native library for a native agent.</p>
 * <p>If <code>&lt;temp dir&gt;</code> is specified, temporary files are placed in this directory.</p>
 *
 */
public class AgentAttacher {

    public static final String DEBUG_PROPERTY_NAME = "zendeno.externalAttachDebug";

    /**
     * Read once, when the class is initialized, from a system property. Setting the property later
     * has no effect.
     */
    public static final boolean DEBUG_ENABLED = Boolean.getBoolean(DEBUG_PROPERTY_NAME);

    private static final String LIBRARY_NAME = "attach";

    /**
     * The agent file must exist, or an AgentLoadException naming the location is thrown before any
     * attach work is done.
     */
    public static Properties attachAgent(final VirtualMachineHandle attachTarget, final AgentType type, String location, String options, boolean wrapAgent, String tempDir) throws AgentInitializationException, IOException, AgentLoadException {
        File locationFile = new File(location);
        if (!locationFile.exists()) {
            throw new AgentLoadException("Agent file " + location + " not found");
        }
        // When wrapAgent is true, the target handle is wrapped in a VmAgentLoader, and every load,
        // property read and detach below goes through the wrapper.
        final VirtualMachineHandle attacher = wrapAgent ? new VmAgentLoader(attachTarget) : attachTarget;
        final String agentDirectory = locationFile.getCanonicalPath();

        try {
            // The work runs as a Callable so that TempDirRunner can point the temp directory at
            // tempDir just while the agent loads, and restore it afterwards.
            return TempDirRunner.runWithTempDir(tempDir, new Callable<Properties>() {
                public Properties loadAndDetach() throws IOException, AgentLoadException, AgentInitializationException {
                    switch (type) {
                        case JAVA:
                            attacher.loadAgent(agentDirectory, options);
                            break;
                        case NATIVE:
                            attacher.loadAgentPath(agentDirectory, options);
                            break;
                        // Only reachable if AgentType gains a constant that this switch does not
                        // handle.
                        default: throw new RuntimeException(type.toString());
                    }
                    // The agent properties are read before detach and become the return value.
                    Properties props = attacher.getAgentProperties();
                    attacher.detach();
                    return props;
                }

                @Override
                public Properties call() throws Exception {
                    return loadAndDetach();
                }

            });
        } catch (IOException e) {
            throw e;
        } catch (AgentLoadException e) {
            throw e;
        } catch (AgentInitializationException e) {
            throw e;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Order matters here. AgentJar is initialized and the runtime library loaded first, then the
     * bin directory for the current 32- or 64-bit architecture is added to the library path before
     * the Windows helper and attach libraries are loaded from it. Returns that directory.
     */
    public static File extractLibraries() {
        try {
            AgentJar.initialize();
            NativeLibraryLoader.loadMsvcr();
        } catch (AgentJar.AlertException e) {
            throw new RuntimeException(e);
        }

        File dir = AgentJar.getPlatformBinDir(PlatformDetector.isCurrentArch64());
        AgentJar.addLibraryPath(dir);
        Win32Helper.loadNativeLibrary();
        loadAttachLibrary();
        return dir;
    }

    /**
     * Loads the attach library only if its file exists in the platform bin directory. An
     * IOException is printed and not rethrown.
     */
    public static void loadAttachLibrary() {
        File dir = AgentJar.getPlatformBinDir(PlatformDetector.isCurrentArch64());
        try {
            File libFile = new File(dir, PlatformDetector.getLibFileName(LIBRARY_NAME, true));
            if (libFile.isFile()) {
                AgentJar.getAttachProxy().loadLibraryPath(LIBRARY_NAME, libFile.getAbsolutePath());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * With debugging on, both System.out and System.err go to a new temp file named attach*.txt.
     * Any failure here is printed and ignored, so attaching still goes ahead.
     */
    public static void redirectDebugOutput() {
        try {
            if (DEBUG_ENABLED) {
                File tempLog = File.createTempFile("attach", ".txt");
                if (tempLog.isFile()) {
                    PrintStream ps = new PrintStream(tempLog);
                    System.setOut(ps);
                    System.setErr(ps);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Arguments by position are pid, agent type, location, options and wrap flag, with an optional
     * sixth temp dir. With fewer than five arguments, the out-of-range index is caught and
     * reported. On success, each property is printed as key=value and the process exits with
     * status 0.
     */
    public static void main(String[] args) throws InterruptedException {
        try {
            redirectDebugOutput();
            extractLibraries();

            String tempDir = args.length == 6 ? args[5] : null;
            Properties props = attachAgent(VirtualMachineHandle.AttachFactory.getStatic().attach(args[0]),
                    AgentType.fromName(args[1]), args[2], args[3],
                    Boolean.parseBoolean(args[4]), tempDir);
            for (Map.Entry<Object, Object> entry : props.entrySet()) {
                System.out.println(entry.getKey() + "=" + entry.getValue());
            }
            System.exit(0);
        } catch (Exception e) {
            reportError(e);
        }
    }

    /**
     * Without debug, the three attach exception types with a non-empty message print only that
     * message, and anything else prints toString, which includes the class name. The exit status
     * is always 1.
     */
    public static void reportError(Exception e) {
        if (DEBUG_ENABLED) {
            e.printStackTrace();
        } else {
            if ((e instanceof AgentLoadException || e instanceof AgentInitializationException
                    || e instanceof AttachNotSupportedException)
                    && e.getMessage() != null && e.getMessage().length() > 0) {
                System.err.println(e.getMessage());
            } else {
                System.err.println(e.toString());
            }
        }

        System.exit(1);
    }

}
