/*
 * Shared console logic for command-line tools that attach to a running JVM. selectJvm gathers
 * local JVMs through the attach API and, on Windows after asking the user, adds service processes.
 * It keeps those that match an AttachFilter and are not excluded, then exits when none remain,
 * picks the only one, or asks the user to choose. checkAndStart verifies the Java version before
 * starting the frontend application, and fail and exitQuietly end the process with status 1 or 0.
 */
package com.zendeno.frontend;

import com.welneria.framework.util.StringUtils;
import com.sylanex.framework.util.VersionUtil;
import com.install4j.api.Util;
import com.install4j.api.context.UserCanceledException;
import com.install4j.runtime.installer.helper.ConsoleImpl;
import com.zendeno.frontend.attach.LineOutput;
import com.zendeno.frontend.attach.ServiceHelper;
import com.zendeno.frontend.attach.JvmProcess;
import com.zendeno.frontend.elevation.ElevationCancelledException;
import com.zendeno.frontend.elevation.ElevationException;
import com.sun.tools.attach.VirtualMachine;
import com.sun.tools.attach.VirtualMachineDescriptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Base class for attach-type command line tools
 */
public abstract class AttachTool extends OptionApplication implements LineOutput {
    /**
     * True only when the system property is set to true; it enables the extra per-JVM and
     * exception output.
     */
    protected static final boolean debugAttach = Boolean.getBoolean("zendeno.debugAttach");

    protected ConsoleImpl console = ConsoleImpl.getInstance();

    protected boolean requiresArgs() {
        return true;
    }

    public void printLine(String message) {
        console.println(message);
    }

    protected JvmProcess selectJvm(AttachFilter filter) throws UserCanceledException {
        List<JvmProcess> jvmDescriptors = listJvms();

        // Service processes are offered only on Windows XP or later and only after the user
        // agrees. A cancelled elevation adds nothing, and other failures print a message but keep
        // the local list.
        if (Util.isAtLeastWindowsXP()) {
            if (console.askYesNo("Do you want to search for JVMs running as service?")) {
                try {
                    jvmDescriptors.addAll(ServiceHelper.listServiceProcesses());
                }
                catch (ElevationCancelledException e) {
                    // don't add anything
                }
                catch (ElevationException e) {
                    console.println("Error connecting to service helper. You would have to run this tool as Administrator.");
                }
                catch (IOException e) {
                    console.println("Error connecting to service helper");
                    if (debugAttach) {
                        console.println("Exception: ");
                        e.printStackTrace(System.out);
                    }
                }
            }
        }

        List<JvmProcess> selectedJvms = new ArrayList<JvmProcess>();
        List<String> jvmNames = new ArrayList<String>();
        for (JvmProcess descriptor : jvmDescriptors) {
            // selectedJvms and jvmNames stay parallel, so the index chosen from the names picks
            // the matching process; names are truncated to 70 characters for display.
            if (filter.matches(descriptor) && !descriptor.isExcluded()) {
                selectedJvms.add(descriptor);
                jvmNames.add(StringUtils.truncateWithEllipsis(descriptor.getName(), 70));
            }
        }

        int selectedSize = jvmNames.size();
        if (selectedSize == 0) {
            // The filter label ends in a space or is empty for ALL, giving for example "No
            // profiled JVMs found." or "No JVMs found." exitQuietly ends the process, so the null
            // return is reached only if a subclass overrides it.
            console.println("No " + filter.getLabel() + "JVMs found.");
            exitQuietly();
            return null;
        }
        else if (selectedSize == 1) {
            console.println("Connecting to " + jvmNames.get(0) + " ...");
            return selectedJvms.get(0);
        }
        else {
            int result = console.askOption("Select a JVM:", jvmNames.toArray(new String[selectedSize]), null, -1, false, true);
            return selectedJvms.get(result);
        }
    }

    /**
     * Converts every descriptor the attach API lists. A descriptor whose conversion throws
     * IOException is dropped, with details printed only in debug mode.
     */
    private List<JvmProcess> listJvms() {
        List<VirtualMachineDescriptor> jvmDescriptors = VirtualMachine.list();

        List<JvmProcess> result = new ArrayList<JvmProcess>();
        for (VirtualMachineDescriptor descriptor : jvmDescriptors) {
            if (debugAttach)
                console.println("Checking " + descriptor.id() + " " + descriptor.displayName());

            try {
                JvmProcess processDescriptor = JvmProcess.fromDescriptor(descriptor);
                if (debugAttach) {
                    console.println("Profiled: " + processDescriptor.isProfiled());
                    console.println("Offline: " + processDescriptor.isOffline());
                    console.println("Connected: " + processDescriptor.isConnected());
                    console.println("Port: " + processDescriptor.getPort());
                }
                result.add(processDescriptor);
            }
            catch (IOException e) {
                if (debugAttach) {
                    console.println("Exception: ");
                    e.printStackTrace(System.out);
                }
            }
        }
        return result;
    }

    protected void fail(Exception e) {
        e.printStackTrace();
        System.exit(1);
    }

    protected void exitQuietly() {
        System.exit(0);
    }

    /**
     * Exits with status 1 before starting the application when VersionUtil reports an unsupported
     * Java.
     */
    protected void checkAndStart() {
        if (!VersionUtil.isSupportedJava()) {
            console.println("This application can only be executed with Java 1.6 or higher.");
            System.exit(1);
        }

        FrontendApplication.startApplication();
    }


    public enum AttachFilter {
        PROFILED("profiled "),
        UNPROFILED("unprofiled "),
        ALL("");

        private String label;

        AttachFilter(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }

        /**
         * ALL accepts every process, PROFILED only profiled ones and UNPROFILED only unprofiled
         * ones; for example, UNPROFILED on a profiled process returns false.
         */
        public boolean matches(JvmProcess jvmDescriptor) {
            boolean profiled = jvmDescriptor.isProfiled();
            return this == PROFILED && profiled ||
                   this == UNPROFILED && !profiled ||
                   this == ALL;
        }
    }

}
