/*
 * Command-line tool that attaches to a running JVM, loads a Java or native agent into it, prints
 * the agent properties the target reports as key=value lines, and exits with status 0 on success
 * or 1 on failure. main first redirects output when debugging, then sets up native libraries
 * before attaching. prepareNativeDir initializes AttachPaths, loads msvcr, adds the native
 * directory to the library path, loads winhelper and then the attach library. attachAgent runs the
 * load inside AttachExecutor with the given resource prefix.
 */
package com.zendeno.attach;

import com.zendeno.agent.AgentEnvironment;
import com.zendeno.agent.util.FileContentReader;
import com.zendeno.attach.api.AgentInitException;
import com.zendeno.attach.api.AgentLoadException;
import com.zendeno.attach.api.VirtualMachine;
import com.zendeno.platform.NativeLibraryLoader;
import com.zendeno.platform.PlatformUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;

public class AttachLauncher {

    public static final String DEBUG_PROPERTY = "zendeno.externalAttachDebug";

    public static final boolean debugEnabled = Boolean.getBoolean(DEBUG_PROPERTY);

    private static final String LIBRARY_BASE_NAME = "attach";

    /**
     * Fails early with AgentLoadException if the agent file does not exist, and passes the
     * canonical path to the target. When base64 is true, every call goes through an AgentLoader
     * wrapped around vm.
     */
    public static Properties attachAgent(final VirtualMachine vm, final AgentType type, final String absoluteJarOrDLLPath,
                                         final String options, boolean base64, String resourcePrefix) throws AgentInitException, IOException, AgentLoadException {
        File f = new File(absoluteJarOrDLLPath);
        if (!f.exists()) {
            throw new AgentLoadException("Agent file " + absoluteJarOrDLLPath + " not found");
        }
        final VirtualMachine target = base64 ? new AgentLoader(vm) : vm;
        final String canonicalPath = f.getCanonicalPath();

        try {
            return AttachExecutor.run(resourcePrefix, new Callable() {
                // Loads the agent, reads the target's agent properties while still attached, then
                // detaches and returns them.
                public Properties loadAndCollect() throws IOException, AgentLoadException, AgentInitException {
                    switch (type) {
                        case JAVA:
                            target.loadAgent(canonicalPath, options);
                            break;
                        case NATIVE:
                            target.loadAgentPath(canonicalPath, options);
                            break;
                        default:
                            // Unreachable for the two constants; a null type already fails at the
                            // switch with NullPointerException.
                            throw new RuntimeException(type.toString());
                    }
                    Properties vmProperties = target.getAgentProperties();
                    target.detach();
                    return vmProperties;
                }

                @Override
                public Object call() throws Exception {
                    return loadAndCollect();
                }
            });
        }
        catch (IOException e) {
            throw e;
        }
        catch (AgentLoadException e) {
            throw e;
        }
        catch (AgentInitException e) {
            throw e;
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Prepares the native dir, and returns the directory.
     *
     * @return the directory for native libraries
     */
    public static File prepareNativeDir() {
        // AttachPaths must be initialized before resolveAgainstBase is used. Its AttachException
        // is turned into an unchecked exception, so callers such as main see a plain failure.
        try {
            AttachPaths.initialize();
            NativeLibraryLoader.loadMsvcr();
        }
        catch (AttachPaths.AttachException e) {
            throw new RuntimeException(e);
        }
        File nativeBase = AttachPaths.resolveAgainstBase(PlatformUtils.hasKnownArch());
        AttachPaths.addLibraryPath(nativeBase);

        // winhelper.dll
        Win32Helper.ensureLoaded();

        loadAttachLibrary();

        return nativeBase;
    }

    /**
     * If the attach library file is not in the native directory, this returns without loading
     * anything. On macOS, unless absolute library paths are required, it first loads by base name
     * and falls back to the absolute path on UnsatisfiedLinkError.
     */
    public static void loadAttachLibrary() {
        File nativeBase = AttachPaths.resolveAgainstBase(PlatformUtils.hasKnownArch());
        try {
            File f = new File(nativeBase, PlatformUtils.getLibraryFileName(LIBRARY_BASE_NAME, true));
            if (!f.isFile()) {
                return;
            }
            if (AgentEnvironment.isMacOS() && !FileContentReader.useAbsoluteLibraryPaths()) {
                // on Mac, try loading without absolute path first
                try {
                    AttachPaths.getAttachLoader().loadLibrary(LIBRARY_BASE_NAME);
                    return;
                }
                catch (UnsatisfiedLinkError e) {
                    // fall back to the absolute path below
                }
            }
            AttachPaths.getAttachLoader().loadLibraryPath(f.getAbsolutePath());
        }
        catch (IOException e) {
            // An IOException is only printed, so the caller carries on without the library.
            e.printStackTrace();
        }
    }

    /**
     * With zendeno.externalAttachDebug set, both stdout and stderr go to a new temp file named
     * attach*.txt. Any failure here is printed and ignored.
     */
    public static void redirectOutputIfDebug() {
        try {
            if (debugEnabled) {
                File f = File.createTempFile(LIBRARY_BASE_NAME, ".txt");
                if (f.isFile()) {
                    System.setOut(new PrintStream(f));
                    System.setErr(new PrintStream(f));
                }
            }
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Expects the target VM id, the agent type name, the agent path, the options and a base64
     * flag, plus an optional sixth argument for the resource prefix. With five arguments the
     * prefix is null. With fewer, the array access throws, the catch prints it and the process
     * exits with 1.
     */
    public static void main(String[] args) throws InterruptedException {
        try {
            redirectOutputIfDebug();

            prepareNativeDir();

            String resourcePrefix = args.length == 6 ? args[5] : null;
            Properties vmValues = attachAgent(VirtualMachine.VirtualMachineHolder.getStatic().attach(args[0]),
                    AgentType.fromName(args[1]), args[2], args[3], Boolean.parseBoolean(args[4]), resourcePrefix);
            // Each property goes to stdout as one key=value line, for the caller to parse.
            for (Map.Entry<Object, Object> entry: vmValues.entrySet()) {
                System.out.println(entry.getKey() + "=" + entry.getValue());
            }
            System.exit(0);
        }
        catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

}
