/*
 * Base for console tools that must pick one local JVM to attach to. selectJvm gathers JVMs from
 * discovery, with at most one entry per process id, and may add Windows service JVMs after asking
 * the user. It filters them by JvmFilter and an optional process id, and falls back to a direct
 * process lookup when a given id found nothing. It then connects to a single match or lets the
 * user choose from a menu. Failures print an error and call exitError, which calls exit(1).
 * findOwnerUser reads hsperfdata directory names to suggest rerunning the tool with sudo as the
 * JVM's owner.
 */
package com.zendeno.cli;

import com.welneria.framework.util.TextWrapper;
import com.install4j.api.context.UserCanceledException;
import com.zendeno.agent.util.AgentUtils;
import com.zendeno.attach.AttachNotSupportedException;
import com.zendeno.attach.AttachPaths;
import com.zendeno.attach.AttachedJvm;
import com.zendeno.attach.DataType;
import com.zendeno.attach.JvmDescriptor;
import com.zendeno.attach.JvmDiscovery;
import com.zendeno.attach.MessageOutput;
import com.zendeno.attach.AttachMessages;
import com.zendeno.attach.local.AccessDeniedException;
import com.zendeno.attach.local.LocalAttach;
import com.zendeno.attach.local.TargetProcess;
import com.zendeno.attach.service.ServiceHelper;
import com.zendeno.attach.service.ServiceJvmSearch;
import com.zendeno.elevation.AdminRequiredException;
import com.zendeno.elevation.ElevationCanceledException;
import com.zendeno.platform.Environment;
import com.zendeno.platform.FeatureFlags;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class AttachConsole extends ConsoleTool implements MessageOutput {

    /**
     * Each constant carries the message printed when nothing matches, and describe gives the error
     * for a requested process id whose JVM fails the filter; ALL matches every JVM, so
     * matchesFilter never asks it to describe a mismatch.
     */
    public enum JvmFilter {
        PROFILED(AttachMessages.getString("no.profiled.jvms.console")) {
            @Override
            public String describe(int processId) {
                return AttachMessages.getString("jvm.0.not.profiled.console", processId);
            }
        },
        UNPROFILED(AttachMessages.getString("no.unprofiled.jvms.console")) {
            @Override
            public String describe(int processId) {
                return AttachMessages.getString("jvm.0.not.unprofiled", processId);
            }
        },
        ALL(AttachMessages.getString("no.jvms.console")) {
            @Override
            public String describe(int processId) {
                return "<error>";
            }
        };
        private final String message;

        private JvmFilter(String message) {
            this.message = message;
        }

        public abstract String describe(int processId);

        public String getMessage() {
            return this.message;
        }

        /**
         * PROFILED accepts only profiled JVMs, UNPROFILED only unprofiled ones, and ALL accepts
         * any JVM.
         */
        public boolean matches(AttachedJvm jvm) {
            boolean alreadyProfiled = jvm.isProfiled();
            return this == PROFILED && alreadyProfiled || this == UNPROFILED && !alreadyProfiled || this == ALL;
        }
    }


    /**
     * Read once at class load, so the debug output is turned on with -Dzendeno.debugAttach=true at
     * startup.
     */
    public static final boolean debugEnabled = Boolean.getBoolean("zendeno.debugAttach");

    protected abstract String getToolCommand();

    @Override
    protected boolean allowsEmptyArgs() {
        return true;
    }

    /**
     * With a null processId every JVM that passes the filter and is not hidden is offered; with an
     * id only that process is considered, hidden or not. The return null is reached only if exit
     * returns.
     */
    protected final AttachedJvm selectJvm(JvmFilter filter, Integer processId) throws UserCanceledException {
        List<AttachedJvm> jvms = AttachConsole.listJvmSessions(JvmDiscovery.SessionFilter.ALL_SESSIONS);
        // Sorting by process id gives the menu an ascending order; service JVMs added below are
        // appended after this sort.
        jvms.sort(Comparator.comparingInt(AttachedJvm::getProcessId));
        // The service search is offered only when no id was given, on Windows, and when RMI
        // classes can be loaded; the question defaults to no.
        if (processId == null && FeatureFlags.isWindows() && isRmiAvailable() && 
                console.askYesNo(AttachMessages.getString("search.for.jvms.as.service.console"), false)) {
            console.setStatusMessage(AttachMessages.getString("searching.for.service.jvms.console"));
            try {
                ServiceJvmSearch.addServiceJvms(jvms);
            }
            catch (ElevationCanceledException ignore) {
            }
            catch (AdminRequiredException ignore) {
                // A canceled elevation prompt is ignored silently and missing admin rights only
                // print an error, so in both cases selection continues with the JVMs already
                // found.
                this.printError(AttachMessages.getString("service.helper.admin.error.console"));
            }
            catch (IOException e) {
                this.printError(AttachMessages.getString("service.helper.error.console"));
                if (debugEnabled) {
                    AttachConsole.logDebug("Exception: ");
                    e.printStackTrace(System.err);
                }
            }
            finally {
                // Runs on success and on every caught failure, so the progress indicator never
                // stays on.
                console.setIndeterminateProgress(false);
            }
        }
        // The two lists stay parallel: entry i of the strings describes JVM i, which the index
        // returned by askOption relies on.
        ArrayList<AttachedJvm> matchingJvms = new ArrayList<AttachedJvm>();
        ArrayList<String> matchingJvmStrings = new ArrayList<String>();
        for (AttachedJvm jvm : jvms) {
            this.addIfMatching(jvm, filter, processId, matchingJvms, matchingJvmStrings);
        }
        // Covers a requested id that discovery did not list; the process is looked up directly,
        // but only when direct attach is available.
        if (matchingJvmStrings.isEmpty() && processId != null && AgentUtils.isDirectAttachAvailable()) {
            try {
                TargetProcess targetProcess = LocalAttach.provider.findProcess(processId);
                if (targetProcess != null) {
                    DataType jvm = AttachedJvm.fromProcess(targetProcess);
                    // fromProcess returns a general DataType, and only AttachedJvm results can be
                    // offered, so others are dropped.
                    if (jvm instanceof AttachedJvm) {
                        this.addIfMatching((AttachedJvm)jvm, filter, processId, matchingJvms, matchingJvmStrings);
                    }
                }
            }
            catch (AccessDeniedException ignore) {
                this.printError("Access was denied for process with id " + processId + ".");
            }
            catch (FileNotFoundException fileNotFoundException) {
            }
            catch (IOException e) {
                // FileNotFoundException is caught first because it is an IOException subclass; it
                // stays silent, leaving only the generic not-found message below.
                this.printError(e.getMessage());
            }
            catch (AttachNotSupportedException notSupportedException) {
                this.printError("Attach is not supported for process with id " + processId + ".");
            }
        }
        if (matchingJvmStrings.isEmpty()) {
            if (processId == null) {
                this.printError(filter.getMessage());
            } else {
                this.printError(AttachMessages.getString("no.jvm.0.found.as.same.user", processId));
            }
            // Outside Windows, a JVM of another user is not visible, so a sudo command line is
            // suggested.
            if (!FeatureFlags.isWindows()) {
                console.println();
                console.println(AttachMessages.getString("jvm.running.as.different.user.restart.as"));
                console.println("    sudo -u [user] " + this.getToolCommand());
            }
            this.exitError();
            return null;
        }
        // A single match is used without asking the user.
        if (matchingJvmStrings.size() == 1) {
            console.println(AttachMessages.getString("connecting.to.0.console", matchingJvmStrings.get(0)));
            return matchingJvms.get(0).resolve();
        }
        int selectedIndex = console.askOption(AttachMessages.getString("select.jvm.console"), matchingJvmStrings.toArray(new String[0]), null, -1, true, true);
        // -1 means the user made no choice.
        if (selectedIndex == -1) {
            this.printError(AttachMessages.getString("no.jvm.selected.console"));
            this.exitError();
        }
        return matchingJvms.get(selectedIndex).resolve();
    }

    private void addIfMatching(AttachedJvm jvm, JvmFilter filter, Integer processId, List<AttachedJvm> matchingJvms, List<String> matchingJvmStrings) {
        if (!this.matchesFilter(jvm, filter, processId)) {
            return;
        }
        matchingJvms.add(jvm);
        // Descriptions are wrapped at 70 columns for the menu; matchingJvms gets the same JVM at
        // the same index.
        matchingJvmStrings.add(TextWrapper.wrap(jvm.getDescription(), 70));
    }

    /**
     * For an explicit id, a JVM with that id that fails the filter is a hard error rather than a
     * skip; e.g. PROFILED with unprofiled process 1234 prints the not-profiled message for 1234
     * and calls exitError.
     */
    private boolean matchesFilter(AttachedJvm jvm, JvmFilter filter, Integer processId) {
        if (processId == null) {
            return filter.matches(jvm) && !jvm.isHidden();
        }
        if (jvm.getProcessId() == (int)processId) {
            if (filter.matches(jvm)) {
                return true;
            }
            this.printError(filter.describe(processId.intValue()));
            this.exitError();
        }
        return false;
    }

    /**
     * Keeps only descriptors that become AttachedJvm instances.
     */
    public static List<AttachedJvm> listJvmSessions(JvmDiscovery.SessionFilter sessionFilter) {
        ArrayList<AttachedJvm> jvms = new ArrayList<AttachedJvm>();
        AttachConsole.collectSessions(jvms, AttachedJvm.class, sessionFilter);
        return jvms;
    }

    /**
     * Unlike listJvmSessions, keeps every DataType built from a descriptor.
     */
    protected List<DataType> listAllJvmSessions(JvmDiscovery.SessionFilter sessionFilter) {
        ArrayList<DataType> jvms = new ArrayList<DataType>();
        AttachConsole.collectSessions(jvms, DataType.class, sessionFilter);
        return jvms;
    }

    /**
     * Each descriptor is converted by fromDescriptor and kept only if it is an instance of type;
     * the process-id set is local, so duplicates are removed within one call only.
     */
    protected static <T extends DataType> void collectSessions(List<T> jvmSessions, Class<T> type, JvmDiscovery.SessionFilter sessionFilter) {
        List<JvmDescriptor> sessions = JvmDiscovery.listJvms(sessionFilter);
        HashSet<Integer> processIds = new HashSet<Integer>();
        for (JvmDescriptor session : sessions) {
            if (debugEnabled) {
                AttachConsole.logDebug("Checking " + session.getId() + " " + session.getName());
            }
            DataType datatype = AttachedJvm.fromDescriptor(session);
            if (!type.isInstance(datatype)) continue;
            AttachConsole.addUnique(jvmSessions, processIds, type.cast(datatype));
        }
    }

    /**
     * The first entry for a process id wins; e.g. two descriptors for pid 42 add only the first,
     * and the second is logged as skipped.
     */
    private static <T extends DataType> void addUnique(List<T> jvms, Set<Integer> processIdSet, T datatype) {
        if (debugEnabled) {
            AttachConsole.logSession(datatype);
        }
        int processId = datatype.getProcessId();
        if (processIdSet.contains(processId)) {
            if (debugEnabled) {
                AttachConsole.logDebug("Skip " + processId + " because it was already processed");
            }
        } else {
            processIdSet.add(processId);
            jvms.add(datatype);
        }
    }

    /**
     * Checks the flag itself, so callers test debugEnabled only to avoid building the message
     * strings.
     */
    public static void logDebug(String text) {
        if (debugEnabled) {
            System.err.println("DEBUG> " + text);
        }
    }

    private static void logSession(DataType datatype) {
        AttachConsole.logDebug("Profiled: " + datatype.isProfiled());
        AttachConsole.logDebug("Offline: " + datatype.isOffline());
        AttachConsole.logDebug("Connected: " + datatype.isConnected());
        AttachConsole.logDebug("Port: " + datatype.getPort());
    }

    /**
     * Prints the sudo hint only when findOwnerUser names a user other than the current one; a null
     * jvm does nothing.
     */
    protected void warnIfDifferentUser(AttachedJvm jvm) {
        if (jvm == null) {
            return;
        }
        String user = AttachConsole.findOwnerUser(jvm.getProcessId());
        if (user != null) {
            console.println(AttachMessages.getString("jvm.running.with.different.user.console"));
            console.println(AttachMessages.getString("run.tool.with.console"));
            console.println("    sudo -u " + user + " " + this.getToolCommand());
        }
    }

    /**
     * Returns null on Windows, on macOS and while ServiceHelper.running is set; otherwise it
     * returns the user suffix of the first hsperfdata_ directory holding an entry named after the
     * pid, e.g. hsperfdata_svc holding 1234 gives "svc".
     */
    public static String findOwnerUser(int processId) {
        if (FeatureFlags.isWindows() || FeatureFlags.isMacOs() || ServiceHelper.running) {
            return null;
        }
        // listFiles returns null when the path is not a readable directory, which falls through to
        // null.
        File[] files = LocalAttach.getTempDirectory().listFiles();
        if (files != null) {
            // the owner is taken from the name of the hsperfdata directory that contains the process id
            for (File hsperfdata : files) {
                if (hsperfdata.isDirectory() && hsperfdata.getName().startsWith("hsperfdata_") && AttachConsole.hasPidDir(processId, hsperfdata)) {
                    String user = hsperfdata.getName().substring("hsperfdata_".length());
                    // When the owner is the current USER, the search ends with null instead of
                    // checking further directories.
                    if (user.equals(System.getenv("USER"))) {
                        return null;
                    }
                    return user;
                }
            }
        }
        return null;
    }

    /**
     * Catching Throwable also catches the Error raised when the class cannot be loaded, so a
     * runtime without java.rmi just skips the service search.
     */
    private static boolean isRmiAvailable() {
        try {
            Class.forName("java.rmi.RemoteException");
            return true;
        }
        catch (Throwable e) {
            return false;
        }
    }

    private static boolean hasPidDir(int processId, File hsperfdata) {
        File[] dirsInPerfDataOfOtherUser = hsperfdata.listFiles();
        if (dirsInPerfDataOfOtherUser != null) {
            for (File dirInPerfDataOfOtherUser : dirsInPerfDataOfOtherUser) {
                // Compares entry names only with the decimal pid, so a file or a directory counts
                // alike.
                if (!dirInPerfDataOfOtherUser.getName().equals(String.valueOf(processId))) continue;
                return true;
            }
        }
        return false;
    }

    @Override
    public void logMessage(String message) {
        // Messages from the attach code reach the same console as the tool's own output.
        console.println(message);
    }

    /**
     * Prints the stack trace to stderr and then exits with code 1.
     */
    protected void handleError(Throwable t) {
        t.printStackTrace();
        this.exitError();
    }

    /**
     * Goes through exit, so a subclass that overrides exit also changes these exit codes.
     */
    protected void exitOk() {
        this.exit(0);
    }

    protected void exitError() {
        this.exit(1);
    }

    /**
     * Environment.setup runs only when the path check passes; a PathException is shown as two
     * failure lines and is not rethrown.
     */
    protected void shutdown() {
        try {
            AttachPaths.verify();
            Environment.setup();
        }
        catch (AttachPaths.PathException pathException) {
            ConsoleTool.showFailure(pathException.getTitle());
            ConsoleTool.showFailure(pathException.getMessage());
        }
    }
}
