/*
 * Runs as a helper process that attaches an agent to another JVM. main reads a VM type code, a
 * pid, an agent type name, an agent path, options and an optional command line. It then opens a
 * session, attaches, prints each returned property as key=value and exits with 0. Any exception
 * goes to reportFailure, which exits with 1. Three system properties control impersonation,
 * namespaced mounts and failure on an already-loaded agent.
 */
package com.zendeno.attach;

import com.zendeno.attach.process.ProcessSupport;
import com.zendeno.probe.NativeLibraryLoader;
import com.zendeno.probe.SystemEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Map;
import java.util.Properties;

public class AttachLauncher {

    public final static String FAIL_ON_ALREADY_LOADED_PROPERTY = "zendeno.failOnAlreadyLoaded";
    public final static String ATTACH_IMPERSONATE_PROPERTY = "zendeno.attachImpersonate";
    public final static String NAMESPACED_MOUNT_PROPERTY = "zendeno.namespacedMount";

    public static final boolean ATTACH_IMPERSONATE =
            Boolean.getBoolean(ATTACH_IMPERSONATE_PROPERTY);
    public static final boolean NAMESPACED_MOUNT =
            Boolean.getBoolean(NAMESPACED_MOUNT_PROPERTY);

    /**
     * Unlike the two constants above this field is mutable, and attach reads it on every call.
     */
    public static boolean failOnAlreadyLoaded = Boolean.getBoolean(FAIL_ON_ALREADY_LOADED_PROPERTY);

    /**
     * Attaches an agent to the session's JVM with the given agent type.
     *
     * @param m attach session
     * @param type the agent type
     * @param agentPath the path to the agent file
     * @param options the arguments to the agent
     *
     * @return the settings of the agent if the agent type is AgentType.JAVA,
     * the empty Properties instance otherwise
     *
     * @throws AgentAttachException if the attach failed
     * @throws AgentLaunchException if the agent file does not exist
     */
    public static Properties attach(AttachSession m,
                                    AgentType type,
                                    String agentPath,
                                    String options)
            throws AgentAttachException, IOException, AgentLaunchException {
        // In elevated mode, the agent path is passed on unchanged
        String path;
        // Elevated sessions pass the path through unchecked. Otherwise the file must exist
        // locally, and its canonical path is used, so ./agent.jar becomes absolute.
        if (m.isElevated()) {
            path = agentPath;
        } else {
            File f = new File(agentPath);
            if (f.exists()) {
                path = f.getCanonicalPath();
            } else {
                throw new AgentLaunchException("Agent file " + agentPath + " not found");
            }
        }

        try {
            try {
                switch (type) {
                    case JAVA:
                        m.attachAgent(path, options);
                        break;
                    case NATIVE:
                        m.loadAgent(path, options);
                        break;
                    default:
                        throw new RuntimeException(type.toString());
                }
            } catch (AgentAttachException e1) {
                // While failOnAlreadyLoaded is false, an AgentAttachException with code 74 is only
                // reported on stderr and the attach carries on; any other code is rethrown.
                if (!failOnAlreadyLoaded && e1.getErrorCode() == 74) {
                    System.err.println("agent already loaded");
                } else {
                    throw e1;
                }
            }

            Properties properties;
            // Only Java agents return properties. complete runs only after they are read, and it
            // is skipped when any earlier step throws.
            if (type == AgentType.JAVA) {
                properties = m.getProperties();
            } else {
                properties = new Properties();
            }
            m.complete();
            return properties;
        } catch (IOException e1) {
            throw e1;
        } catch (AgentLaunchException e1) {
            throw e1;
        } catch (AgentAttachException e1) {
            throw e1;
        } catch (RuntimeException e1) {
            throw e1;
        } catch (Exception e1) {
            throw new RuntimeException(e1);
        }
    }

    /**
     * Initialises ProfilerPaths and calls preloadMsvcrt before the Windows helper resolves its
     * directory; a path failure becomes a RuntimeException. The result is the platform directory,
     * not an agent file.
     */
    public static File resolveAgentFile() {
        try {
            ProfilerPaths.initialize();
            NativeLibraryLoader.preloadMsvcrt();
        } catch (ProfilerPaths.ProfilerPathException e1) {
            throw new RuntimeException(e1);
        }
        File platformDir = ProfilerPaths.resolvePlatformDir(SystemEnvironment.isSupportedArch());
        Win32Helper.loadNativeLibrary();
        return platformDir;
    }

    public static void redirectOutputIfDebug() {
        try {
            if (ProcessSupport.debug) {
                // In debug mode stdout and stderr both go to a new temporary attach*.txt file; any
                // failure here is printed and ignored.
                File f = File.createTempFile("attach", ".txt");
                if (f.isFile()) {
                    System.setOut(new PrintStream(f));
                    System.setErr(new PrintStream(f));
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public static void main(String[] args) throws InterruptedException {
        try {
            redirectOutputIfDebug();
            resolveAgentFile();
            // Only exactly six arguments supply a command line; with five it is null.
            String cmdLine = args.length == 6 ? args[5] : null;
            AttachSession session = AttachProvider.VmType.fromCode(args[0]).getProvider().attach(
                Integer.parseInt(args[1]), cmdLine, ATTACH_IMPERSONATE, NAMESPACED_MOUNT);
            Properties props = attach(session,
                    AgentType.fromName(args[2]), args[3], args[4]);
            for (Map.Entry entry : props.entrySet()) {
                System.out.println(entry.getKey() + "=" + entry.getValue());
            }
            System.exit(0);
        } catch (Exception e1) {
            reportFailure(e1);
        }
    }

    public static void reportFailure(Exception e1) {
        if (ProcessSupport.debug) {
            e1.printStackTrace();
        } else {
            // Attach-related exceptions with a non-empty message print just that message;
            // everything else prints toString, which includes the class name.
            if ((e1 instanceof AgentLaunchException
                    || e1 instanceof AgentAttachException
                    || e1 instanceof AttachException)
                    && e1.getMessage() != null && !e1.getMessage().isEmpty()) {
                System.err.println(e1.getMessage());
            } else {
                System.err.println(e1.toString());
            }
        }
        System.exit(1);
    }
}
