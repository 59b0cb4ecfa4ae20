/*
 * Base for command-line tools that attach to local JVMs. It gathers attachable processes through
 * AttachProvider, keeps one per PID, narrows them with a ProcessFilter and an optional PID, and
 * either takes the single match or asks the user to pick one, then resolves the chosen
 * AgentBootstrap. Subclasses supply getToolName, their options and run, and call selectProcess,
 * warnIfOtherUser and the exit helpers from there. Failure paths print a message and call
 * exitFailure. Outside Windows and macOS, findOwnerUser scans hsperfdata_ directories so a user
 * can be told which account owns a JVM and how to rerun the tool with sudo.
 */
package com.zendeno.cli;

import com.welneria.framework.util.StringUtil;
import com.zendeno.agent.util.AgentUtils;
import com.zendeno.attach.AgentBootstrap;
import com.zendeno.attach.AgentNotSupportedException;
import com.zendeno.attach.AgentSupport;
import com.zendeno.attach.AttachProvider;
import com.zendeno.attach.JvmInstance;
import com.zendeno.attach.MessageSink;
import com.zendeno.attach.Messages;
import com.zendeno.attach.VmDescriptor;
import com.zendeno.attach.elevated.AgentDeployer;
import com.zendeno.attach.elevated.AttachCommands;
import com.zendeno.attach.platform.AttachAccessDeniedException;
import com.zendeno.attach.platform.HotspotAttachProvider;
import com.zendeno.attach.platform.HotspotDescriptor;
import com.zendeno.cli.CliExitException;
import com.zendeno.elevation.ElevationCancelledException;
import com.zendeno.elevation.ElevationFailedException;
import com.zendeno.platform.Environment;
import com.zendeno.platform.OperatingSystem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class AttachApplication extends CliParser implements MessageSink {
    /**
     * If true, more information will be printed when listing running processes.
     */
    protected static final boolean debugAttach = Boolean.getBoolean("zendeno.debugAttach");

    @Override
    protected boolean isRemoteAttach() {
        return true;
    }

    /**
     * Sends agent-side messages that arrive through MessageSink to the console.
     */
    @Override
    public void printMessage(String message) {
        Console2.printLine(message);
    }

    /**
     * Returns the JVM to work with, or null after exitFailure when nothing matches. With pid null,
     * every non-hidden JVM that passes the filter is offered. With a pid, only that process is
     * considered, hidden or not. The two lists built below stay index-aligned, so the index
     * returned by Console2.choose picks the matching AgentBootstrap.
     */
    protected final AgentBootstrap selectProcess(ProcessFilter processFilter, Integer pid) throws CliExitException {
        List<AgentBootstrap> allInstances = listSessions(AttachProvider.SessionScope.ALL_SESSIONS);
        // Sorting by PID gives the choice list a numeric order; a JVM added later by the direct
        // HotSpot lookup comes after this sort.
        allInstances.sort(Comparator.comparingInt(AgentBootstrap::getPid));
        // Only when choosing interactively on Windows with the RMI classes present may the user
        // also search JVMs running as services, by handing allInstances to
        // AttachCommands.mergeAgents. A cancelled elevation prompt is ignored silently, and the
        // other failures only print a message, so selection goes on with the JVMs found so far.
        if (pid == null && OperatingSystem.isWindows() && isRmiAvailable()) {
            if (Console2.confirm(Messages.get("search.for.jvms.as.service.console"), false)) {
                try {
                    AttachCommands.mergeAgents(allInstances);
                } catch (ElevationCancelledException e2) {
                    // canceled
                } catch (ElevationFailedException e) {
                    Console2.printLine(Messages.get("service.helper.admin.error.console"));
                } catch (IOException e) {
                    Console2.printLine(Messages.get("service.helper.error.console"));
                    if (debugAttach) {
                        Console2.printLine("Exception: ");
                        e.printStackTrace(System.out);
                    }
                }
            }
        }
        List<AgentBootstrap> matchingInstances = new ArrayList<>();
        List<String> matchingInstanceNames = new ArrayList<>();
        for (AgentBootstrap agentBootstrap : allInstances) {
            addIfMatching(agentBootstrap, processFilter, pid, matchingInstances, matchingInstanceNames);
        }
        // Fallback when a PID was given but is not in the listing: the HotSpot provider is asked
        // for that process directly. A missing process (FileNotFoundException) is ignored so that
        // the generic not-found message below is printed; access and support problems are reported
        // first.
        if (matchingInstanceNames.isEmpty() && pid != null && AgentUtils.isAvailable()) {
            try {
                HotspotDescriptor hotspotDescriptor = HotspotAttachProvider.INSTANCE.getDescriptor(pid);
                if (hotspotDescriptor != null) {
                    JvmInstance jvmInstance = AgentBootstrap.fromDescriptor(hotspotDescriptor);
                    if (jvmInstance instanceof AgentBootstrap) {
                        addIfMatching((AgentBootstrap) jvmInstance, processFilter, pid, matchingInstances, matchingInstanceNames);
                    }
                }
            } catch (AttachAccessDeniedException e3) {
                Console2.printLine("Access was denied for process with id " + pid + ".");
            } catch (FileNotFoundException e4) {
                // ignored
            } catch (IOException e5) {
                Console2.printLine(e5.getMessage());
            } catch (AgentNotSupportedException e6) {
                Console2.printLine("Attach is not supported for process with id " + pid + ".");
            }
        }

        // With no match, the message depends on whether a PID was given. Outside Windows a hint
        // follows to rerun the tool as the JVM's user with sudo.
        if (matchingInstanceNames.isEmpty()) {
            if (pid == null) {
                Console2.printLine(processFilter.getDescription());
            } else {
                Console2.printLine(Messages.get("no.jvm.0.found.as.same.user", pid));
            }
            if (!OperatingSystem.isWindows()) {
                Console2.newLine();
                Console2.printLine(Messages.get("jvm.running.as.different.user.restart.as"));
                Console2.printLine("    sudo -u [user] " + getToolName());
            }
            exitFailure();
            // Callers such as ControllerApplication.run check for this null.
            return null;
        } else if (matchingInstanceNames.size() == 1) {
            Console2.printLine(Messages.get("connecting.to.0.console", matchingInstanceNames.get(0)));
            return matchingInstances.get(0).resolve();
        } else {
            // Offers the truncated display names; -1 means nothing was selected.
            int idx = Console2.choose(Messages.get("select.jvm.console"), matchingInstanceNames.toArray(new String[0]), null, -1, true, true);
            if (idx == -1) {
                Console2.printLine(Messages.get("no.jvm.selected.console"));
                exitFailure();
            }

            return matchingInstances.get(idx).resolve();
        }
    }

    /**
     * Adds the bootstrap and its display name, cut to 70 characters, at the same position in both
     * lists.
     */
    private void addIfMatching(AgentBootstrap agentBootstrap, ProcessFilter processFilter, Integer pid, List<AgentBootstrap> matchingInstances, List<String> matchingInstanceNames) {
        if (matchesFilter(agentBootstrap, processFilter, pid)) {
            matchingInstances.add(agentBootstrap);
            matchingInstanceNames.add(StringUtil.truncate(agentBootstrap.getDisplayName(), 70));
        }
    }

    /**
     * Without a PID, hidden JVMs are skipped. With a PID, only the process with that PID can
     * match. If that process exists but fails the filter, the tool stops with the filter's
     * specific message instead of the generic one; for example, jpcontroller 4321 against an
     * unprofiled JVM prints the PROFILED not-found text.
     */
    private boolean matchesFilter(AgentBootstrap agentBootstrap, ProcessFilter processFilter, Integer pid) {
        if (pid == null) {
            return processFilter.matches(agentBootstrap) && !agentBootstrap.isHidden();
        }

        if (agentBootstrap.getPid() == pid) {
            if (processFilter.matches(agentBootstrap)) {
                return true;
            }
            Console2.printLine(processFilter.getNotFoundMessage(pid));
            exitFailure();
        }

        return false;
    }

    /**
     * Lists the JVMs found for the given scope.
     */
    protected List<AgentBootstrap> listSessions(AttachProvider.SessionScope sessionScope) {
        // Only descriptors that resolve to an AgentBootstrap are kept.
        List<AgentBootstrap> list = new ArrayList<>();
        collectInstances(list, AgentBootstrap.class, sessionScope);
        return list;
    }

    /**
     * Like listSessions, but keeps every JvmInstance kind that fromDescriptor produces.
     */
    protected List<JvmInstance> listInstances(AttachProvider.SessionScope sessionScope) {
        List<JvmInstance> list = new ArrayList<>();
        collectInstances(list, JvmInstance.class, sessionScope);
        return list;
    }

    /**
     * Converts each raw descriptor with AgentBootstrap.fromDescriptor and keeps results of
     * entityClass, one per PID. When two descriptors share a PID, the first in provider order
     * wins. The handled set is local, so uniqueness holds only within one call.
     */
    protected <T extends JvmInstance> void collectInstances(List<T> list, Class<T> entityClass, AttachProvider.SessionScope sessionScope) {
        List<VmDescriptor> rawDescriptors = AttachProvider.list(sessionScope);
        Set<Integer> handled = new HashSet<>();
        for (VmDescriptor descriptor : rawDescriptors) {
            if (debugAttach) {
                Console2.printLine("Checking " + descriptor.getVmId() + " " + descriptor.getDisplayName());
            }
            JvmInstance jvmInstance = AgentBootstrap.fromDescriptor(descriptor);
            if (entityClass.isInstance(jvmInstance)) {
                addUnique(list, handled, entityClass.cast(jvmInstance));
            }
        }
    }

    /**
     * Deduplicates by PID. When zendeno.debugAttach is set, it also prints each candidate's state
     * and each skipped PID.
     */
    private <T extends JvmInstance> void addUnique(List<T> list, Set<Integer> handled, T entity) {
        if (debugAttach) {
            logInstance(entity);
        }

        int pid = entity.getPid();
        if (handled.contains(pid)) {
            if (debugAttach) {
                Console2.printLine("Skip " + pid + " because it was already processed");
            }
        } else {
            handled.add(pid);
            list.add(entity);
        }
    }

    /**
     * Debug output only, printed for every candidate before the duplicate check.
     */
    private void logInstance(JvmInstance entity) {
                        Console2.printLine("Profiled: " + entity.isProfiled());
                        Console2.printLine("Offline: " + entity.isOffline());
                        Console2.printLine("Connected: " + entity.isConnected());
                        Console2.printLine("Port: " + entity.getPort());
    }

    /**
     * Prints a sudo hint naming the JVM's owner when findOwnerUser reports another user. It does
     * nothing for a null bootstrap, or when the owner is unknown or is the current user.
     */
    protected void warnIfOtherUser(AgentBootstrap agentBootstrap) {
        if (agentBootstrap != null) {
            String owner = findOwnerUser(agentBootstrap.getPid());
            if (owner != null) {
                Console2.printLine(Messages.get("jvm.running.with.different.user.console"));
                Console2.printLine(Messages.get("run.tool.with.console"));
                Console2.printLine("    sudo -u " + owner + " " + getToolName());
            }
        }
    }

    /**
     * Finds the owner by looking in the HotSpot default directory for an hsperfdata_<user>
     * directory that holds an entry named by the PID. Example: entry 4321 inside hsperfdata_tomcat
     * while USER is alice yields tomcat; if USER were tomcat, the result is null. The first
     * matching directory wins. On Windows or macOS, or when AgentDeployer.USE_NAMESPACE_TEMP is
     * set, no scan is made and the result is null.
     */
    public static String findOwnerUser(int pid) {
        if (!OperatingSystem.isWindows() && !OperatingSystem.isMacOs() && !AgentDeployer.USE_NAMESPACE_TEMP) {
            File[] contents = HotspotAttachProvider.getDefaultDir().listFiles();
            // listFiles returns null for an unreadable directory, which also leads to null.
            if (contents != null) {
                for (File file : contents) {
                    if (file.isDirectory() && file.getName().startsWith("hsperfdata_") && hasPidDir(pid, file)) {
                        String userName = file.getName().substring("hsperfdata_".length());
                        if (userName.equals(System.getenv("USER"))) {
                            return null;
                        }
                        return userName;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Probes for the RMI classes without linking to them; any Throwable, linkage errors included,
     * counts as unavailable.
     */
    private static boolean isRmiAvailable() {
        try {
            Class.forName("java.rmi.RemoteException");
            return true;
        } catch (Throwable e2) {
            return false;
        }
    }

    /**
     * Entry names are compared exactly with the decimal PID, so an entry 432 does not match PID
     * 4321.
     */
    private static boolean hasPidDir(int pid, File directory) {
        File[] contents = directory.listFiles();
        if (contents != null) {
            for (File pidDir : contents) {
                if (pidDir.getName().equals(String.valueOf(pid))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Prints the stack trace to stderr, then exits with code 1.
     */
    protected void handleError(Throwable e2) {
        e2.printStackTrace();
        exitFailure();
    }

    protected void exitSuccess() {
        exit(0);
    }

    protected void exitFailure() {
        exit(1);
    }

    /**
     * Checks agent support before initializing the environment; an unsupported setup exits with
     * the exception's own exit code.
     */
    protected void initAgent() {
        try {
            AgentSupport.ensureSupported();
            Environment.init();
        } catch (AgentSupport.UnsupportedException e2) {
            exit(e2.getExitCode());
            printError(e2.getMessage());
        }
    }

    protected abstract String getToolName();

    /**
     * Filter for matching and listing JVM descriptors.
     */
    public enum ProcessFilter {
        /**
         * Each constructor argument is the message shown when no JVM matches at all, resolved
         * through Messages when the enum is first used. getNotFoundMessage covers a PID that
         * exists but does not match.
         */
        PROFILED(Messages.get("no.profiled.jvms.console")) {
            @Override
            public String getNotFoundMessage(int pid) {
                return Messages.get("jvm.0.not.profiled.console", pid);
            }
        },
        UNPROFILED(Messages.get("no.unprofiled.jvms.console")) {
            @Override
            public String getNotFoundMessage(int pid) {
                return Messages.get("jvm.0.not.unprofiled", pid);
            }
        },
        ALL(Messages.get("no.jvms.console")) {
            @Override
            public String getNotFoundMessage(int pid) {
                // ALL accepts every bootstrap in matches, so matchesFilter never asks ALL for this
                // message.
                return "<error>";
            }
        };

        private final String description;

        ProcessFilter(String description) {
            this.description = description;
        }

        /**
         * Message for a JVM with the given PID that does not match this filter.
         */
        public abstract String getNotFoundMessage(int pid);

        public String getDescription() {
            return description;
        }

        /**
         * PROFILED and UNPROFILED split on isProfiled; ALL ignores it.
         */
        public boolean matches(AgentBootstrap agentBootstrap) {
            boolean profiled = agentBootstrap.isProfiled();
            return this == PROFILED && profiled
                    || this == UNPROFILED && !profiled
                    || this == ALL;
        }
    }
}
