/*
 * Base for command-line tools that pick a local JVM to attach to, and also the MessageSink that
 * turns each message into one console line. selectJvm gathers candidates from listJvms, which
 * lists JVMs through the attach proxy and drops duplicate ids. On Windows it can also ask to add
 * JVMs running as services. It keeps the JVMs that pass matchesFilter, then exits when none are
 * found, connects directly when there is one, or asks the user to choose. findOwnerUser scans
 * hsperfdata_ directories under the attach temp directory so that warnDifferentUser can suggest
 * rerunning as the owning user. Both exits go through exit, which subclasses may override.
 */
package com.zendeno.cli;

import com.welneria.framework.util.BaseUtils;
import com.zendeno.attach.AttachPaths;
import com.zendeno.attach.JvmDescriptor;
import com.zendeno.attach.MessageSink;
import com.zendeno.attach.ServiceHelperClient;
import com.zendeno.attach.vm.proxy.VirtualMachineDescriptorProxy;
import com.zendeno.attach.vm.proxy.VirtualMachineProxy;
import com.zendeno.cli.console.CliUsageException;
import com.zendeno.cli.console.Console;
import com.zendeno.elevation.ElevationCancelledException;
import com.zendeno.elevation.ElevationRequiredException;
import com.zendeno.platform.NativeLibraryLoader;
import com.zendeno.platform.PlatformUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class JvmAttachCli extends CliApplication implements MessageSink {

    /**
     * Read once at class load from the system property zendeno.debugAttach, e.g.
     * -Dzendeno.debugAttach=true; it turns on the diagnostic lines and stack traces printed
     * throughout this class.
     */
    protected static final boolean debugAttach = Boolean.getBoolean("zendeno.debugAttach");

    protected Console console;

    public JvmAttachCli() {
        console = Console.getDefault();
    }

    @Override
    protected boolean acceptsEmptyArgs() {
        return true;
    }

    @Override
    public void accept(String message) {
        console.printLine(message);
    }

    /**
     * With pid null, every JVM accepted by jvmFilter is a candidate; with a pid, only the
     * descriptor whose id equals that PID can match.
     */
    protected JvmDescriptor selectJvm(JvmFilter jvmFilter, Integer pid) throws CliUsageException {
        List<JvmDescriptor> descList = listJvms();

        // Short-circuit order means the yes/no prompt, which defaults to no, appears only on
        // Windows and only when no PID was given.
        if (pid == null && PlatformUtils.current.isWindows() && console.askYesNo("Do you want to search for JVMs running as service?", false)) {
            try {
                // Service JVMs are appended to the same list, so they go through the same
                // filtering. Each failure is only reported, and the locally listed JVMs are still
                // offered.
                ServiceHelperClient.addServiceJvms(descList);
            }
            catch (ElevationCancelledException e) {
                // ignored
            }
            catch(ElevationRequiredException e) {
                console.printLine("Error connecting to service helper. You would have to run this tool as Administrator.");
            }
            catch (IOException e) {
                console.printLine("Error connecting to service helper");
                if(debugAttach) {
                    console.printLine("Exception: ");
                    e.printStackTrace(System.out);
                }
            }
        }

        List<JvmDescriptor> filteredDescList = new ArrayList<JvmDescriptor>();
        List<String> nameList = new ArrayList<String>();

        for (JvmDescriptor jvmDescriptor: descList) {
            if (matchesFilter(jvmDescriptor, jvmFilter, pid)) {
                filteredDescList.add(jvmDescriptor);
                // nameList and filteredDescList stay index-aligned, so the index returned by
                // askSelection maps straight back to a descriptor. Display names are fitted to 70
                // characters.
                nameList.add(BaseUtils.fitToWidth(jvmDescriptor.getNameWithPort(), 70));
            }
        }

        int size = nameList.size();

        if (size == 0) {
            if (pid == null) {
                // Labels end in a space, so PROFILED prints "No profiled JVMs found." and ALL
                // prints "No JVMs found."
                console.printLine("No " + jvmFilter.getLabel() + "JVMs found.");
            }
            else {
                console.printLine("No JVM with PID " + pid + " found that is running as the same user.");
            }
            if (!PlatformUtils.current.isWindows()) {
                console.printEmptyLine();
                console.printLine("If the target JVM is running as a different user, restart as ");
                console.printLine("    sudo -u [user] " + getUsage());
            }
            exitSuccessfully();
            // The null return is reached only when an overriding exit returns instead of ending
            // the process.
            return null;
        }
        else if (size == 1) {
            // A single match is used without prompting.
            console.printLine("Connecting to " + nameList.get(0) + " ...");
            return filteredDescList.get(0);
        }
        else {
            int selectionIdx = console.askSelection("Select a JVM:", nameList.toArray(new String[size]), null, -1, true, true);
            // askSelection yields -1 when the user makes no choice.
            if (selectionIdx == -1) {
                console.printLine("No JVM selected.");
                exitSuccessfully();
            }
            return filteredDescList.get(selectionIdx);
        }
    }

    /**
     * For a matching PID that fails the filter, the method prints the reason and exits instead of
     * letting selectJvm report that nothing was found. For example, pid 1234 with PROFILED and an
     * unprofiled JVM 1234 prints "The JVM with PID 1234 is not profiled."
     */
    private boolean matchesFilter(JvmDescriptor jvmDesc, JvmFilter jvmFilter, Integer pid) {
        if (pid == null) {
            return jvmFilter.matches(jvmDesc) && !jvmDesc.matchesLauncherBitness();
        }
        else {
            if (jvmDesc.getId().equals(pid.toString())) {
                if (jvmFilter.matches(jvmDesc)) {
                    return true;
                }
                else {
                    console.printLine("The JVM with PID " + pid + " is not " + jvmFilter.getLabel().trim() + ".");
                    exitSuccessfully();
                }
            }
        }
        return false;
    }

    protected List<JvmDescriptor> listJvms() {
        // Each listed JVM is opened into a JvmDescriptor. An IOException skips only that JVM, and
        // it is reported only in debug mode.
        List<VirtualMachineDescriptorProxy> jvmList = VirtualMachineProxy.Factory.getStatic().list();

        List<JvmDescriptor> filteredDescList = new ArrayList<JvmDescriptor>();
        Set<String> processedJvmIds = new HashSet<String>();
        for (VirtualMachineDescriptorProxy jvm: jvmList) {
            try {
                if(debugAttach) {
                    console.printLine("Checking " + jvm.id() + " " + jvm.displayName());
                }
                JvmDescriptor jvmDescriptor = JvmDescriptor.open(jvm);
                addIfNew(filteredDescList, processedJvmIds, jvmDescriptor);
            }
            catch (IOException e) {
                if(debugAttach) {
                    console.printLine("Exception: ");
                    e.printStackTrace(System.out);
                }
            }
        }

        return filteredDescList;
    }

    private void addIfNew(List<JvmDescriptor> descList, Set<String> processedJvmIds, JvmDescriptor jvmDescriptor) {
        if(debugAttach) {
            console.printLine("Profiled: " + jvmDescriptor.isProfiled());
            console.printLine("Offline: " + jvmDescriptor.isOffline());
            console.printLine("Connected: " + jvmDescriptor.isConnectedToGui());
            console.printLine("Port: " + jvmDescriptor.getProfilingPort());
        }
        // Ids are deduplicated through processedJvmIds, so the first descriptor seen for an id
        // wins and later ones are dropped.
        String id = jvmDescriptor.getId();
        if (processedJvmIds.contains(id)) {
            if (debugAttach) {
                console.printLine("Skip " + id + " because it was already processed");
            }
        }
        else {
            processedJvmIds.add(id);
            descList.add(jvmDescriptor);
        }
    }

    protected void warnDifferentUser(JvmDescriptor jvmDescriptor) {

        String jvmId = null;
        String user = null;

        // A null descriptor, or an owner equal to the current user, prints nothing.
        if (jvmDescriptor != null) {
            jvmId = jvmDescriptor.getId();
            user = findOwnerUser(jvmId);
        }

        if (user != null) {
            console.printLine("The JVM you are trying to attach to is running with a different user account.");
            console.printLine("Please run this tool with");
            console.printLine("    sudo -u " + user + " " + getUsage());
        }
    }

    // Returns the owner of the hsperfdata directory that contains the JVM id, or null if it is the current user
    public static String findOwnerUser(String jvmId) {
        // On Windows and AIX no lookup is done and the result is always null.
        if (PlatformUtils.current.isWindows() || PlatformUtils.current.isAix()) {
            return null;
        }
        else {
            String tempBaseDir = AttachPaths.queryTempDir();
            if (tempBaseDir != null) {
                File tempDir = new File(tempBaseDir);
                File[] children = tempDir.listFiles();
                if (children != null) {
                    for (File child: children) {
                        // A directory named hsperfdata_<user> holds one entry per JVM, named by
                        // its id. For example, hsperfdata_build containing 4711 yields "build" for
                        // jvmId "4711" unless USER is build.
                        if (child.isDirectory() && child.getName().startsWith("hsperfdata_")) {
                            if (hasEntryNamed(jvmId, child)) {
                                String user = child.getName().substring("hsperfdata_".length());
                                // If USER is unset, equals(null) is false, so any owner found is
                                // returned.
                                if (user.equals(System.getenv("USER"))) {
                                    return null;
                                }
                                // The first matching directory wins; listFiles guarantees no
                                // order.
                                return user;
                            }
                        }
                    }
                }
            }
            return null;
        }
    }

    private static boolean hasEntryNamed(String jvmId, File child) {
        // An unreadable directory, where listFiles returns null, counts as having no entry.
        File[] files = child.listFiles();
        if (files != null) {
            for (File contained: files) {
                if (contained.getName().equals(jvmId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Exits with status 1, while exitSuccessfully uses 0; both route through exit, so an override
     * sees every exit.
     */
    protected void failWith(Throwable t) {
        t.printStackTrace();
        exit(1);
    }

    protected void exitSuccessfully() {
        exit(0);
    }

    @Override
    protected void exit(int i) {
        System.exit(i);
    }

    protected void initialize() {
        try {
            // If AttachPaths.initialize throws, loadMsvcr is skipped.
            AttachPaths.initialize();
            NativeLibraryLoader.loadMsvcr();
        }
        catch (AttachPaths.AttachException attachException) {
            // The failure is printed to stderr, reason first and then message, and is not
            // rethrown, so the caller carries on.
            System.err.println(attachException.getReason());
            System.err.println(attachException.getMessage());
        }
    }

    protected abstract String getUsage();

    /**
     * Labels carry a trailing space so they can sit directly before "JVMs" in messages; ALL has an
     * empty label.
     */
    public static enum JvmFilter {
        PROFILED    ("profiled "),
        UNPROFILED  ("unprofiled "),
        ALL         ("");

        private String label;

        private JvmFilter(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }

        /**
         * ALL accepts every descriptor; PROFILED and UNPROFILED compare against isProfiled.
         */
        public boolean matches(JvmDescriptor jvmDesc) {
            boolean profiled = jvmDesc.isProfiled();
            return this == PROFILED && profiled ||
                this == UNPROFILED && !profiled ||
                this == ALL;
        }
    }
}
