/*
 * Console front end that finds local JVMs and lets the user pick one to attach to. selectJvm gets
 * candidates from listJvms, which keeps one entry per process id, and sorts them by numeric id. On
 * Windows it may offer a search through the service helper, then narrows the list with matches and
 * either fails, takes the single match, or asks the user to choose. With the exit methods defined
 * here, every failure path ends the process through exitError. findOwner and printRunAsHint read
 * the hsperfdata directories in the temp dir to tell the user which account owns a JVM, and
 * subclasses supply run and the program name.
 */
package com.zendeno.cli;

import com.welneria.framework.listener.TextUtils;
import com.zendeno.attach.AgentJar;
import com.zendeno.attach.AttachCommands;
import com.zendeno.attach.AttachMessages;
import com.zendeno.attach.Attachable;
import com.zendeno.attach.ProgressReporter;
import com.zendeno.attach.proxy.attach.AttachType;
import com.zendeno.attach.proxy.attach.VirtualMachineHandle;
import com.zendeno.cli.console.ConsolePrompt;
import com.zendeno.cli.console.EndOfInputException;
import com.zendeno.frontend.elevation.AccessDeniedException;
import com.zendeno.frontend.elevation.NoElevationException;
import com.zendeno.platform.NativeLibraryLoader;
import com.zendeno.platform.PlatformDetector;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

abstract public class AttachApplication extends CliApplication implements ProgressReporter {
    /**
     * Read once at class load from the system property zendeno.debugAttach; when true, attach
     * steps and otherwise swallowed exceptions are printed to the console.
     */
    protected static final boolean DEBUG_ATTACH = Boolean.getBoolean("zendeno.debugAttach");
    protected ConsolePrompt console = ConsolePrompt.getInstance();

    @Override
    protected boolean isInteractive() {
        return true;
    }

    @Override
    public void report(String message) {
        console.println(message);
    }

    protected Attachable selectJvm(ProfilingFilter profilingFilter, String pid) throws EndOfInputException {
        List<Attachable> jvms = listJvms();
        // Orders JVMs by numeric process id, so 9 comes before 12 rather than after it as plain
        // text would.
        Collections.sort(jvms, new Comparator<Attachable>() {
			@Override
			public int compare(Attachable o1, Attachable o2) {
				return compareJvms(o1, o2);
			}
			public int compareJvms(Attachable o1, Attachable o2) {
				String id1 = String.valueOf(o1.getId());
				String id2 = String.valueOf(o2.getId());
				// For ids 12 and 9 this gives 3, placing 9 first; ids that are not numbers parse
				// as 0, so for two such ids the result is 0 and the string comparison below
				// decides.
				int result = parseNumber(id1) - parseNumber(id2);
				if (result != 0) {
					return result;
				}
				return id1.compareTo(id2);
			}
			private int parseNumber(String id) {
				try {
					return Integer.parseInt(id);
				}
				catch (NumberFormatException ex) {
					return 0;
				}
			}
        });
		// Offered only when no pid was given, on Windows, and when java.rmi classes can be loaded;
		// the default answer is no, and the already sorted list is passed to the service search.
		if (pid == null && PlatformDetector.isWindows() && isRmiAvailable() && console.askYesNo(AttachMessages.getString("search.for.jvms.as.service.console"), false)) {
            try {
                try {
                    AttachCommands.collectProfiledVms(jvms);
                }
                catch (NoElevationException e) {
                    // ignore
                }
                catch (AccessDeniedException e) {
                    // Access denied is reported, but the JVMs already listed are still offered.
                    console.println(AttachMessages.getString("service.helper.admin.error.console"));
                }
            }
            catch (IOException e) {
                console.println(AttachMessages.getString("service.helper.error.console"));
                if (DEBUG_ATTACH) {
                    console.println("Exception: ");
                    e.printStackTrace(System.out);
                }
            }
        }
        List<String> jvmNames = new ArrayList<String>();  // display names of the contenders
        List<Attachable> contenders = new ArrayList<Attachable>();
        for (Attachable candidate : jvms) {
            if (matches(candidate, profilingFilter, pid)) {
                contenders.add(candidate);
                // Names are wrapped at 70 columns with no indent; both lists grow together, so an
                // index picked from jvmNames selects the same JVM in contenders.
                jvmNames.add(TextUtils.wrapText(candidate.getNameWithPort(), 70, ""));
            }
        }
        int contenderCount = jvmNames.size();
        // With no match, the message depends on whether a pid was requested; outside Windows a
        // sudo hint follows, and the process ends with exit code 1.
        if (contenderCount == 0) {
            if (pid == null) {
                console.println(profilingFilter.getDescription());
            }
            else {
                console.println(AttachMessages.getString("no.jvm.0.found.as.same.user", new Object[] { pid }));
            }
            if (!PlatformDetector.isWindows()) {
                console.newLine();
                console.println(AttachMessages.getString("jvm.running.as.different.user.restart.as"));
                console.println("    sudo -u [user] " + getProgramName());
            }
            exitError();
            // exitError calls exit, which calls System.exit, so this return is reached only if a
            // subclass overrides exitError to return.
            return null;
        }
        else if (contenderCount == 1) {
            // A single match is taken without asking the user.
            console.println(AttachMessages.getString("connecting.to.0.console", jvmNames.get(0)));
            return contenders.get(0);
        }
        else {
            int selection = console.choose(AttachMessages.getString("select.jvm.console"), jvmNames.toArray(new String[contenderCount]), null, -1, true, true);
            // A return of -1 is treated as no selection and ends the process with exit code 1
            // before the list is indexed.
            if (selection == -1) {
                console.println(AttachMessages.getString("no.jvm.selected.console"));
                exitError();
            }
            return contenders.get(selection);
        }
    }

    /**
     * Without a pid, a JVM matches when the filter accepts it and it is not marked filtered out.
     * With a pid, only the JVM with that id can match and the filtered-out mark is ignored; if the
     * filter rejects that JVM, its describe text is printed and the process exits with code 1
     * instead of returning false.
     */
    private boolean matches(Attachable candidate, ProfilingFilter profilingFilter, String pid) {
        if (pid == null) {
            return profilingFilter.accepts(candidate) && !candidate.isFilteredOut();
        }
        else if (String.valueOf(candidate.getId()).equals(pid)) {
            if (profilingFilter.accepts(candidate)) {
                return true;
            }
            else {
                console.println(profilingFilter.describe(pid));
                exitError();
            }
        }
        return false;
    }

    /**
     * Opens one Attachable per attach type reported by the factory; a type whose open throws
     * IOException is skipped, so the result holds only JVMs that could be opened.
     */
    protected List<Attachable> listJvms() {
        List<AttachType> types = VirtualMachineHandle.AttachFactory.getStatic().list();
        List<Attachable> result = new ArrayList<Attachable>();
        Set<String> pids = new HashSet<String>();
        for (AttachType attachType : types) {
            try {
                if (DEBUG_ATTACH) {
                    console.println("Checking " + attachType.id() + " " + attachType.displayName());
                }
                addUnique(result, pids, Attachable.open(attachType));
            }
            catch (IOException e) {
                if (DEBUG_ATTACH) {
                    console.println("Exception: ");
                    e.printStackTrace(System.out);
                }
            }
        }
        return result;
    }

    /**
     * Keeps the first Attachable seen for each id and drops later ones with the same id, so types
     * earlier in the factory's list win.
     */
    private void addUnique(List<Attachable> result, Set<String> pids, Attachable attachable) {
        if (DEBUG_ATTACH) {
            logDetails(attachable);
        }
        String pid = String.valueOf(attachable.getId());
        if (pids.contains(pid)) {
            if (DEBUG_ATTACH) {
                console.println("Skip " + pid + " because it was already processed");
            }
        }
        else {
            pids.add(pid);
            result.add(attachable);
        }
    }
    
    private void logDetails(Attachable attachable) {
        console.println("Profiled: " + attachable.isProfiled());
        console.println("Offline: " + attachable.isOffline());
        console.println("Connected: " + attachable.isConnectedToGui());
        console.println("Port: " + attachable.getProfilingPort());
    }

    /**
     * Prints the sudo hint only when findOwner names an owner other than the current user; a null
     * attachable, as when selection ended before a JVM was chosen, prints nothing.
     */
    protected void printRunAsHint(Attachable attachable) {
        if (attachable != null) {
            String userName = findOwner(String.valueOf(attachable.getId()));
            if (userName != null) {
                console.println(AttachMessages.getString("jvm.running.with.different.user.console"));
                console.println(AttachMessages.getString("run.tool.with.console"));
                console.println("    sudo -u " + userName + " " + getProgramName());
            }
        }
    }

    /**
     * Finds the account a JVM runs as by looking for a file named after the pid inside each
     * hsperfdata_<user> directory of the temp dir. Returns null on Windows and macOS, when no such
     * file is found, and when the owner equals the USER environment variable, so a non-null result
     * always names a different account.
     */
    public static String findOwner(String pid) {
        if (PlatformDetector.isWindows() || PlatformDetector.isMacOs()) {
            return null;
        }
        String hsperfdataDir = AgentJar.getTmpDir();
        if (hsperfdataDir != null) {
            File[] files = new File(hsperfdataDir).listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory() && file.getName().startsWith("hsperfdata_")) {
                        if (containsName(pid, file)) {
                            String userName = file.getName().substring("hsperfdata_".length());
                            if (userName.equals(System.getenv("USER"))) {
                                return null;
                            }
                            return userName;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Probes for java.rmi by loading one of its classes; any Throwable, linkage errors included,
     * counts as unavailable.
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

    private static boolean containsName(String pid, File file) {
        File[] files = file.listFiles();
        if (files != null) {
            for (File jvmFile : files) {
                if (jvmFile.getName().equals(pid)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Prints the stack trace to standard error and ends the process with exit code 1.
     */
    protected void handleError(Throwable e) {
        e.printStackTrace();
        exitError();
    }

    protected void exitOk() {
        exit(0);
    }

    protected void exitError() {
        exit(1);
    }

    /**
     * If AgentJar.initialize throws the alert, loadMsvcr is not reached; the alert's title and
     * message go to standard error and the run continues.
     */
    protected void initialize() {
        try {
            AgentJar.initialize();
            NativeLibraryLoader.loadMsvcr();
        }
        catch (AgentJar.AlertException e) {
            printError(e.getTitle());
            printError(e.getMessage());
        }
    }

    protected abstract String getProgramName();

    /**
     * Chooses which JVMs selectJvm offers: the constructor text is printed when nothing matches
     * without a pid, and describe(pid) when a requested pid is rejected. ALL accepts every JVM, so
     * matches never calls its describe.
     */
    public static enum ProfilingFilter {
        PROFILED(AttachMessages.getString("no.profiled.jvms.console")) {
            @Override
            public String describe(String pid) {
                return AttachMessages.getString("jvm.0.not.profiled.console", new Object[] { pid });
            }
        },
        UNPROFILED(AttachMessages.getString("no.unprofiled.jvms.console")) {
            @Override
            public String describe(String pid) {
                return AttachMessages.getString("jvm.0.not.unprofiled", new Object[] { pid });
            }
        },
        ALL(AttachMessages.getString("no.jvms.console")) {
            @Override
            public String describe(String pid) {
                return "<error>";
            }
        };

        private String description;

        ProfilingFilter(String description) {
            this.description = description;
        }

        public abstract String describe(String pid);

        public String getDescription() {
            return description;
        }

        public boolean accepts(Attachable candidate) {
            boolean isProfiled = candidate.isProfiled();
            // PROFILED keeps profiled JVMs, UNPROFILED keeps the others, and ALL keeps every JVM.
            return this == PROFILED && isProfiled || this == UNPROFILED && !isProfiled || this == ALL;
        }
    }
}
