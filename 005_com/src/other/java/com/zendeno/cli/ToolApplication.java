/*
 * Shared base for console tools that act on local JVMs: it lists them, filters them by profiling
 * state and pid, lets the user pick one, and provides exit and error helpers. selectJvm gathers
 * handles through listJvms and collectJvms, where addUnique drops repeated port values. On Windows
 * it can add service JVMs, then filters through addIfMatching and matches against a JvmScope, and
 * for a given pid it falls back to a direct process lookup. Both shown tools call initialize
 * before selecting. After failures they call warnIfDifferentUser, which suggests rerunning as the
 * owner of the JVM's hsperfdata directory and uses getProgramName for that hint.
 */
package com.zendeno.cli;

import com.welneria.framework.listener.StringUtil;
import com.zendeno.agent.util.AnsiSupport;
import com.zendeno.attach.AgentHandle;
import com.zendeno.attach.AgentSettings;
import com.zendeno.attach.hotspot.AttachException;
import com.zendeno.attach.VmProvider;
import com.zendeno.attach.VmDescriptor;
import com.zendeno.attach.AttachMessages;
import com.zendeno.attach.ProfilerPaths;
import com.zendeno.attach.StatusReporter;
import com.zendeno.attach.elevated.AgentTempDirs;
import com.zendeno.attach.support.ElevatedAttach;
import com.zendeno.attach.hotspot.AttachAccessDeniedException;
import com.zendeno.attach.ProcessInfoLookup;
import com.zendeno.attach.hotspot.HsperfdataProvider;
import com.zendeno.cli.console.Console;
import com.zendeno.cli.console.InputClosedException;
import com.zendeno.elevation.AdminRightsException;
import com.zendeno.elevation.ElevationCanceledException;
import com.zendeno.probe.NativeLibraryLoader;
import com.zendeno.probe.SystemEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Base class for command line tools that work with locally running JVMs.
 */
abstract public class ToolApplication extends CommandLine implements StatusReporter {
    /**
     * Read from the system property zendeno.debugAttach; turns on extra console output while JVMs
     * are collected and when the service search fails.
     */
    protected static final boolean debugAttach = Boolean.getBoolean("zendeno.debugAttach");

    protected Console console = Console.getInstance();

    @Override
    protected boolean allowsNoArgs() {
        return true;
    }

    @Override
    public void printMessage(String message) {
        console.println(message);
    }

    /**
     * accepts treats isAutoStart as the profiled state: PROFILED needs true, UNPROFILED needs
     * false and ALL takes every handle. The constructor message is printed when nothing matches
     * without a pid. Because ALL always accepts, matches never asks it for its pid message.
     */
    public enum JvmScope {
        PROFILED(AttachMessages.getString("no.profiled.jvms.console")) {
            @Override
            public String getMessageForPid(int pid) {
                return AttachMessages.getString("jvm.0.not.profiled.console", pid);
            }
        },
        UNPROFILED(AttachMessages.getString("no.unprofiled.jvms.console")) {
            @Override
            public String getMessageForPid(int pid) {
                return AttachMessages.getString("jvm.0.not.unprofiled", pid);
            }
        },
        ALL(AttachMessages.getString("no.jvms.console")) {
            @Override
            public String getMessageForPid(int pid) {
                return "<error>";
            }
        };

        private final String message;

        JvmScope(String message) {
            this.message = message;
        }

        public abstract String getMessageForPid(int pid);

        public String getMessage() {
            return message;
        }

        public boolean accepts(AgentHandle handle) {
            boolean profiled = handle.isAutoStart();
            return (this == PROFILED && profiled) ||
                   (this == UNPROFILED && !profiled) ||
                   (this == ALL);
        }
    }

    protected final AgentHandle selectJvm(JvmScope scope, Integer pid) throws InputClosedException {
        List<AgentHandle> all = listJvms(VmProvider.SessionScope.ALL_SESSIONS);
        // Sorted ascending by getPort, so the selection list always appears in the same order.
        Collections.sort(all, new Comparator<AgentHandle>() {
            public int compare(AgentHandle handle1, AgentHandle handle2) {
                return handle1.getPort() - handle2.getPort();
            }
        });

        // Offered only on Windows, without a pid and when RMI classes are present, and only if the
        // user agrees (default no). A canceled elevation is ignored, other failures print a
        // message, and selection continues with the JVMs found so far.
        if (pid == null && SystemEnvironment.isWindows() && hasRmi()) {
            if (console.askYesNo(AttachMessages.getString("search.for.jvms.as.service.console"), false)) {
                try {
                    ElevatedAttach.addServiceJvms(all);
                } catch (ElevationCanceledException ex) {
                    // ignored
                } catch (AdminRightsException ex) {
                    console.println(AttachMessages.getString("service.helper.admin.error.console"));
                } catch (IOException e) {
                    console.println(AttachMessages.getString("service.helper.error.console"));
                    if (debugAttach) {
                        console.println("Exception: ");
                        e.printStackTrace(System.out);
                    }
                }
            }
        }

        // restrict to given pid
        List<AgentHandle> matchingHandles = new ArrayList<AgentHandle>();
        List<String> matchingJvms = new ArrayList<String>();
        for (AgentHandle handle : all)
            addIfMatching(handle, scope, pid, matchingHandles, matchingJvms);

        // look up the given pid directly if it was not among the listed JVMs
        if (matchingJvms.size() == 0 && pid != null && AnsiSupport.isSupported()) {
            try {
                VmDescriptor processInfo = ProcessInfoLookup.lookup(pid, null);
                if (processInfo != null) {
                    AgentSettings settings = AgentHandle.fromProcess(processInfo);
                    if (settings instanceof AgentHandle) {
                        addIfMatching((AgentHandle)settings, scope, pid, matchingHandles, matchingJvms);
                    }
                }
            } catch (AttachAccessDeniedException access) {
                console.println("Access was denied for process with id " + pid + ".");
            } catch (FileNotFoundException notFound) {
                // ignore
            } catch (IOException ioe) {
                console.println(ioe.getMessage());
            } catch (AttachException e) {
                console.println("Attach is not supported for process with id " + pid + ".");
            }
        }
        
        // With no match the tool exits with failure; the null return is what the callers treat as
        // cancelled input.
        if (matchingJvms.size() == 0) {
            if (pid == null) {
                console.println(scope.getMessage());
            } else {
                console.println(AttachMessages.getString("no.jvm.0.found.as.same.user", pid));
            }
            if (!SystemEnvironment.isWindows()) {
                console.newLine();
                console.println(AttachMessages.getString("jvm.running.as.different.user.restart.as"));
                console.println("    sudo -u [user] " + getProgramName());
            }
            exitFailure();
            return null;
        } else if (matchingJvms.size() == 1) {
            console.println(AttachMessages.getString("connecting.to.0.console", matchingJvms.get(0)));
            return matchingHandles.get(0).resolve();
        } else {
            int selectedIndex = console.select(AttachMessages.getString("select.jvm.console"),
                    matchingJvms.toArray(new String[0]), null, -1, true, true);
            // An index of -1 from select means no choice was made.
            if (selectedIndex == -1) {
                console.println(AttachMessages.getString("no.jvm.selected.console"));
                exitFailure();
            }
            AgentHandle handle = matchingHandles.get(selectedIndex);
            return handle.resolve();
        }
    }

    /**
     * Keeps both lists parallel, so the index that select returns for a label also finds its
     * handle. Each label is getUser() truncated by StringUtil.truncate with a limit of 70.
     */
    private void addIfMatching(AgentHandle handle, JvmScope scope, Integer pid,
                               List<AgentHandle> matchingHandles, List<String> matchingJvms) {
        if (matches(handle, scope, pid)) {
            matchingHandles.add(handle);
            matchingJvms.add(StringUtil.truncate(handle.getUser(), 70));
        }
    }

    /**
     * Without a pid, a handle qualifies when the scope accepts it and isEnabled is false. With a
     * pid, only the handle whose getPort equals it counts. If that handle has the wrong state, the
     * scope's pid message is printed and the tool exits with failure instead of just skipping it.
     */
    private boolean matches(AgentHandle handle, JvmScope scope, Integer pid) {
        if (pid == null) {
            return scope.accepts(handle) && !handle.isEnabled();
        } else {
            if (handle.getPort() == pid) {
                if (scope.accepts(handle)) {
                    return true;
                } else {
                    console.println(scope.getMessageForPid(pid));
                    exitFailure();
                }
            }
            return false;
        }

    }

    /**
     * Keeps only AgentHandle results, whereas listAllJvms keeps every AgentSettings.
     */
    protected List<AgentHandle> listJvms(VmProvider.SessionScope sessionScope) {
        List<AgentHandle> handles = new ArrayList<AgentHandle>();
        collectJvms(handles, AgentHandle.class, sessionScope);
        return handles;
    }

    protected List<AgentSettings> listAllJvms(VmProvider.SessionScope sessionScope) {
        List<AgentSettings> settings = new ArrayList<AgentSettings>();
        collectJvms(settings, AgentSettings.class, sessionScope);
        return settings;
    }

    /**
     * Converts each descriptor with AgentHandle.fromJvmInfo and keeps those of the requested type.
     * The port set is local to this call, so when two descriptors report port 4711 the first is
     * kept and the second is skipped.
     */
    protected <T extends AgentSettings> void collectJvms(List<T> results, Class<T> clazz, VmProvider.SessionScope sessionScope) {
        HashSet<Integer> ports = new HashSet<Integer>();
        List<VmDescriptor> infos = VmProvider.listAllVms(sessionScope);
        for (VmDescriptor info : infos) {
            if (debugAttach) {
                console.println("Checking " + info.getVmId() + " " + info.getDisplayName());
            }
            AgentSettings settings = AgentHandle.fromJvmInfo(info);
            if (clazz.isInstance(settings)) {
                addUnique(results, ports, clazz.cast(settings));
            }
        }
    }

    private <T extends AgentSettings> void addUnique(List<T> settings, Set<Integer> ports, T candidate) {
        if (debugAttach) {
            logJvmDetails(candidate);
        }
        int port = candidate.getPort();
        if (ports.contains(port)) {
            if (debugAttach) {
                console.println("Skip " + port + " because it was already processed");
            }
        } else {
            ports.add(port);
            settings.add(candidate);
        }
    }

    private void logJvmDetails(AgentSettings handle) {
        console.println("Profiled: " + handle.isAutoStart());
        console.println("Offline: " + handle.isSecure());
        console.println("Connected: " + handle.isDebug());
        console.println("Port: " + handle.getBufferSize());
    }

    /**
     * Prints a hint to rerun the tool as another user if the JVM's hsperfdata entry belongs to that user.
     */
    protected void warnIfDifferentUser(AgentHandle handle) {
        if (handle != null) {
            // No hint is printed when no owner is found or when the owner equals the USER
            // environment variable.
            String differentOwner = findProcessOwner(handle.getPort());
            if (differentOwner != null) {
                console.println(AttachMessages.getString("jvm.running.with.different.user.console"));
                console.println(AttachMessages.getString("run.tool.with.console"));
                console.println("    sudo -u " + differentOwner + " " + getProgramName());
            }
        }
    }

    /**
     * Checked only outside Windows and macOS and when AgentTempDirs.isLinuxRoot is false. The
     * first hsperfdata_ directory holding a file named after the number decides:
     * hsperfdata_build/4711 yields build, or null if build equals $USER.
     */
    public static String findProcessOwner(int port) {
        if (!SystemEnvironment.isWindows() && !SystemEnvironment.isMac() && !AgentTempDirs.isLinuxRoot) {
            File[] children = HsperfdataProvider.getTempDir().listFiles();
            if (children != null) {
                for (File child : children) {
                    if (child.isDirectory() && child.getName().startsWith("hsperfdata_") &&
                            containsPid(port, child)) {
                        String fileOwner = child.getName().substring("hsperfdata_".length());
                        if (fileOwner.equals(System.getenv("USER"))) {
                            return null;
                        } else {
                            return fileOwner;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Any Throwable, linkage errors included, counts as RMI being unavailable.
     */
    private static boolean hasRmi() {
        try {
            Class.forName("java.rmi.RemoteException");
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * A null from listFiles, as for an unreadable directory, counts as no match.
     */
    private static boolean containsPid(int pid, File hsperfdataDir) {
        File[] files = hsperfdataDir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().equals(String.valueOf(pid))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Prints the stack trace to standard error and exits with status 1.
     */
    protected void handleError(Throwable e) {
        e.printStackTrace();
        exitFailure();
    }

    protected void exitSuccess() {
        exit(0);
    }

    protected void exitFailure() {
        exit(1);
    }

    /**
     * A path setup error is printed and execution continues; preloadMsvcrt then does not run,
     * since it follows in the same try.
     */
    protected void initialize() {
        try {
            ProfilerPaths.initialize();
            NativeLibraryLoader.preloadMsvcrt();
        } catch (ProfilerPaths.ProfilerPathException e) {
            printError(e.getTitleKey());
            printError(e.getMessage());
        }
    }

    abstract protected String getProgramName();

}
