/*
 * Lists local JVMs and runs attach operations on them through an elevated helper: each operation
 * is wrapped in an ElevatedCommand that ElevationClient executes. The public static methods build
 * a command, run it, and translate helper failures. User cancellation and denied service access
 * become IOException or AgentLoadException, and a RemoteException's cause is rethrown when it is
 * one of the expected types. VM listing gathers descriptors and profiled VMs from several temp
 * directories inside the helper. mergeVms and mergeAgents then fold that list into the caller's
 * list by VM id, replacing entries that are not agent bootstraps or are outdated.
 */
package com.zendeno.attach.elevated;

import com.zendeno.common.Platform;
import com.zendeno.attach.AgentBootstrap;
import com.zendeno.attach.AgentLoadException;
import com.zendeno.attach.AgentNotSupportedException;
import com.zendeno.attach.AgentStartException;
import com.zendeno.attach.AgentType;
import com.zendeno.attach.AttachException;
import com.zendeno.attach.VmProvider;
import com.zendeno.attach.JvmInstance;
import com.zendeno.attach.ProfiledVm;
import com.zendeno.attach.ProfiledVms;
import com.zendeno.attach.VmDescriptor;
import com.zendeno.attach.jfr.JfrOptions;
import com.zendeno.attach.jfr.JfrRecordingInfo;
import com.zendeno.attach.openj9.DualProperties;
import com.zendeno.attach.platform.DescriptorCleaner;
import com.zendeno.attach.platform.HotspotAttachProvider;
import com.zendeno.elevation.ElevatedCommand;
import com.zendeno.elevation.ElevationClient;
import com.zendeno.elevation.HelperService;
import com.zendeno.elevation.ServiceAccessException;
import com.zendeno.elevation.UacCancelledException;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class AttachCommands {
    /**
     * Read once at class load; when set it replaces the computed default temp directory passed to
     * the VM listing.
     */
    private static final String attachTempOverride = System.getProperty("zendeno.attachTemp");

    /**
     * Changes vms in place by adding the helper's VMs that shouldAdd accepts, which may also
     * remove entries they replace.
     */
    public static void mergeVms(List<JvmInstance> vms) throws IOException, ServiceAccessException, UacCancelledException {
        List<JvmInstance> localVms = listVms();
        mergeVmsInto(vms, localVms);
    }

    /**
     * Like mergeVms, but only helper results that are AgentBootstrap instances are considered.
     */
    public static void mergeAgents(List<AgentBootstrap> agents) throws IOException, ServiceAccessException, UacCancelledException {
        List<JvmInstance> localVms = listVms();
        mergeAgentsInto(agents, localVms);
    }

    private static String resolveTempDir() {
        return attachTempOverride != null ? attachTempOverride : defaultTempDir();
    }

    /**
     * On platforms with per-process subdirectories, a default directory whose own name parses as
     * an integer is replaced by its parent; a directory ending in /1234 becomes its parent, while
     * a non-numeric name is kept.
     */
    private static String defaultTempDir() {
        File tmpDir = HotspotAttachProvider.getDefaultDir();
        if (Platform.hasPidSubdirs()) {
            try {
                Integer.parseInt(tmpDir.getName());
                tmpDir = tmpDir.getParentFile();
            } catch (NumberFormatException ignored) {
            }
        }
        return tmpDir.getAbsolutePath();
    }

    private static List<JvmInstance> listVms() throws IOException, UacCancelledException, ServiceAccessException {
        String tmpDir = resolveTempDir();
        // Runs the listing inside the helper and marks each result as listed before returning it.
        List<JvmInstance> localVms = ElevationClient.get().execute(new GetVmsCommand(tmpDir));
        for (JvmInstance vm : localVms) {
            vm.setListed(true);
        }
        return localVms;
    }

    public static DualProperties getJvmInfo(AgentBootstrap jvm) throws IOException, AgentNotSupportedException {
        return runElevated(new GetJvmInfoCommand(jvm));
    }

    /**
     * Unlike runElevated, cancellation and denied access become AgentLoadException, and a
     * RemoteException's cause is unwrapped into AgentStartException, AgentLoadException or
     * AgentNotSupportedException. Any other RemoteException is rethrown as is, which the throws
     * clause allows because RemoteException is an IOException.
     */
    public static Properties loadAgent(AgentBootstrap jvm, AgentType agentType, String parameters, String options) throws IOException, AgentLoadException, AgentStartException, AgentNotSupportedException {
        try {
            return ElevationClient.get().execute(new LoadAgentCommand(agentType, parameters, options, jvm));
        } catch (UacCancelledException e) {
            throw new AgentLoadException("uac cancelled");
        } catch (ServiceAccessException e) {
            throw new AgentLoadException("access denied to service");
        } catch (RemoteException e) {
            if (e.getCause() instanceof AgentStartException) {
                throw (AgentStartException)e.getCause();
            } else if (e.getCause() instanceof AgentLoadException) {
                throw (AgentLoadException)e.getCause();
            } else if (e.getCause() instanceof AgentNotSupportedException) {
                throw (AgentNotSupportedException)e.getCause();
            } else {
                throw e;
            }
        }
    }

    public static void dumpHprof(AgentBootstrap jvm, String fileName, boolean includeAllObjects) throws IOException, AgentNotSupportedException {
        runElevated(new DumpHprofCommand(fileName, includeAllObjects, jvm));
    }

    public static String getJcmdOutput(AgentBootstrap jvm) throws IOException, AgentNotSupportedException {
        return runElevated(new GetJcmdOutputCommand(jvm));
    }

    public static boolean isAttached(AgentBootstrap jvm) throws IOException, AgentNotSupportedException {
        return runElevated(new IsAttachedCommand(jvm));
    }

    public static void applyOption(JvmInstance jvm, String options) throws IOException, AgentNotSupportedException {
        runElevated(new ApplyOptionCommand(jvm, options));
    }

    /**
     * runElevated already unwraps IOException and AgentNotSupportedException causes, so this catch
     * only sees RemoteExceptions with other causes and unwraps AttachException. A null result,
     * which the command's fallback also returns, becomes an IOException that is not a
     * RemoteException and passes through.
     */
    public static JfrRecordingInfo getJfrInfo(AgentBootstrap jvm) throws IOException, AgentNotSupportedException, AttachException {
        try {
            JfrRecordingInfo info = runElevated(new GetJfrInfoCommand(jvm));
            if (info == null) {
                throw new IOException("JFR recording info not available");
            }
            return info;
        } catch (RemoteException e) {
            if (e.getCause() instanceof AttachException) {
                throw (AttachException)e.getCause();
            } else {
                throw e;
            }
        }
    }

    /**
     * A null result becomes 0, the same value the command's fallback returns.
     */
    public static int startRecording(AgentBootstrap jvm, boolean includeAllObjects, JfrOptions jfrOptions) throws IOException, AgentNotSupportedException, AttachException {
        try {
            Integer result = runElevated(new StartRecordingCommand(jvm, includeAllObjects, jfrOptions));
            return result == null ? 0 : result;
        } catch (RemoteException e) {
            if (e.getCause() instanceof AttachException) {
                throw (AttachException)e.getCause();
            } else {
                throw e;
            }
        }
    }

    /**
     * Any result other than TRUE, including null or the fallback false, is reported as an
     * IOException.
     */
    public static void dumpJfr(AgentBootstrap jvm, String jfrPath, int jfrId) throws IOException, AgentNotSupportedException, AttachException {
        Boolean result = runElevated(new DumpJfrCommand(jvm, jfrPath, jfrId));
        if (!Boolean.TRUE.equals(result)) {
            throw new IOException("JFR dump not successful");
        }
    }

    /**
     * Shared execution path for commands without their own mapping: cancellation and denied access
     * become IOException, and a RemoteException whose cause is an IOException or
     * AgentNotSupportedException rethrows that cause; other RemoteExceptions propagate unchanged.
     */
    private static <T> T runElevated(ElevatedCommand<T> command) throws IOException, AgentNotSupportedException {
        try {
            return ElevationClient.get().execute(command);
        } catch (UacCancelledException e) {
            throw new IOException("uac cancelled");
        } catch (ServiceAccessException e) {
            throw new IOException("access denied to service");
        } catch (RemoteException e) {
            if (e.getCause() instanceof IOException) {
                throw (IOException)e.getCause();
            } else if (e.getCause() instanceof AgentNotSupportedException) {
                throw (AgentNotSupportedException)e.getCause();
            } else {
                throw e;
            }
        }
    }

    /**
     * Non-agent entries in localVMs are skipped, so this method only adds AgentBootstrap objects
     * to jvms.
     */
    private static void mergeAgentsInto(List<AgentBootstrap> jvms, List<JvmInstance> localVMs) {
        Map<Integer, JvmInstance> vmsById = indexById(jvms);
        for (JvmInstance vm : localVMs) {
            if (!(vm instanceof AgentBootstrap)) {
                continue;
            }
            if (shouldAdd(jvms, vmsById, vm)) {
                jvms.add((AgentBootstrap) vm);
            }
        }
    }

    private static void mergeVmsInto(List<JvmInstance> jvms, List<JvmInstance> extraVMs) {
        Map<Integer, JvmInstance> vmsById = indexById(jvms);
        for (JvmInstance vm : extraVMs) {
            if (shouldAdd(jvms, vmsById, vm)) {
                jvms.add(vm);
            }
        }
    }

    // an existing entry with the same id is replaced only if it is not an agent bootstrap or is outdated
    private static boolean shouldAdd(List<? extends JvmInstance> vms, Map<Integer, JvmInstance> vmsById, JvmInstance vm) {
        // Example: if vms holds a non-outdated AgentBootstrap with id 42, a new VM with id 42 is
        // rejected; if the holder of id 42 is any other JvmInstance, or an outdated bootstrap, it
        // is removed and the new VM accepted.
        JvmInstance existing = vmsById.get(vm.getVmId());
        boolean remove = existing != null && (!(existing instanceof AgentBootstrap) || ((AgentBootstrap)existing).isOutdated());
        if (existing != null && !remove) {
            return false;
        }
        // The index is updated before returning true, so later candidates with the same id are
        // checked against this VM rather than the removed one.
        vmsById.put(vm.getVmId(), vm);
        if (remove) {
            Iterator<? extends JvmInstance> iterator = vms.iterator();
            while (iterator.hasNext()) {
                // Removal is by identity and stops at the first match, so only the exact indexed
                // object leaves the list.
                if (iterator.next() == existing) {
                    iterator.remove();
                    break;
                }
            }
        }
        return true;
    }

    /**
     * When ids repeat, the later list entry wins in the index.
     */
    private static Map<Integer, JvmInstance> indexById(List<? extends JvmInstance> vms) {
        Map<Integer, JvmInstance> vmsById = new HashMap<>();
        for (JvmInstance vm : vms) {
            vmsById.put(vm.getVmId(), vm);
        }
        return vmsById;
    }

    private static class GetVmsCommand implements ElevatedCommand<List<JvmInstance>> {
        private String additionalTempDir;

        public GetVmsCommand(String additionalTempDir) {
            this.additionalTempDir = additionalTempDir;
        }

        /**
         * tempDirs holds the known temp directories, the extra directory and null, and null is
         * passed to VmProvider like any other entry. Descriptors are deduplicated by VM id,
         * keeping the first directory seen; HashSet iteration has no fixed order, so which
         * directory is kept for a shared id is not fixed.
         */
        public List<JvmInstance> run() {
            Set<String> tempDirs = new HashSet<>(TempDirSource.instance().tempDirs());
            if (additionalTempDir != null) {
                tempDirs.add(additionalTempDir);
            }
            tempDirs.add(null);
            List<JvmInstance> vms = new ArrayList<>();
            Map<Integer, String> tempDirById = new HashMap<>();
            try {
                List<VmDescriptor> allDescriptors = new ArrayList<>();
                for (String dir : tempDirs) {
                    HelperService.log("Using temp dir: " + dir);
                    List<VmDescriptor> descriptors = VmProvider.listDescriptors(dir, VmProvider.SessionScope.CURRENT_SESSION_ONLY);
                    HelperService.log("Got descriptors: " + descriptors);
                    for (VmDescriptor d : descriptors) {
                        if (!tempDirById.containsKey(d.getVmId())) {
                            // A null directory is stored as the empty string and turned back into
                            // null below before the bootstrap is built.
                            tempDirById.put(d.getVmId(), dir != null ? dir : "");
                            allDescriptors.add(d);
                        }
                    }
                }
                // Cleanup runs on the full deduplicated set before any bootstrap is created from
                // it.
                DescriptorCleaner.cleanUp(allDescriptors);
                for (VmDescriptor vmDescriptor : allDescriptors) {
                    String tempDir = tempDirById.get(vmDescriptor.getVmId());
                    if ("".equals(tempDir)) {
                        tempDir = null;
                    }
                    vms.add(AgentBootstrap.fromDescriptor(vmDescriptor, tempDir));
                }
                for (String dir : tempDirs) {
                    HelperService.log("Using temp dir for profiled VMs: " + dir);
                    for (ProfiledVm vm : ProfiledVms.listProfiled(dir, false)) {
                        // Profiled VMs are only added for ids not found as descriptors, so a
                        // descriptor-based entry takes precedence.
                        if (!tempDirById.containsKey(vm.getVmId())) {
                            vms.add(vm);
                        }
                    }
                }
            } catch (Exception e) {
                HelperService.log(e);
            }
            return vms;
        }

        /**
         * Empty list, so the merge methods add nothing.
         */
        public List<JvmInstance> fallback() {
            return Collections.emptyList();
        }

        @Override
        public String toString() {
            return "GetVMsCommand{" +
                    "additionalTempDir='" + additionalTempDir + '\'' +
                    '}';
        }
    }

    private static class LoadAgentCommand implements ElevatedCommand<Properties> {
        private AgentType agentType;
        /**
         * Holds the parameters argument of loadAgent.
         */
        private String agent;
        private String options;
        private AgentBootstrap jvm;

        public LoadAgentCommand(AgentType agentType, String agent, String options, AgentBootstrap jvm) {
            this.agentType = agentType;
            this.agent = agent;
            this.options = options;
            this.jvm = jvm;
        }

        public Properties run() throws Throwable {
            return jvm.loadAgent(agentType, agent, options);
        }

        /**
         * An empty Properties rather than null.
         */
        public Properties fallback() {
            return new Properties();
        }

        @Override
        public String toString() {
            return "LoadAgentCommand{" +
                    "agentType=" + agentType +
                    ", agent='" + agent + '\'' +
                    ", options='" + options + '\'' +
                    ", jvm=" + jvm +
                    '}';
        }
    }

    private static class GetJvmInfoCommand implements ElevatedCommand<DualProperties> {
        private AgentBootstrap jvm;

        public GetJvmInfoCommand(AgentBootstrap jvm) {
            this.jvm = jvm;
        }

        public DualProperties run() throws Throwable {
            return jvm.jvmInfo();
        }

        /**
         * null, which getJvmInfo hands to its caller unchanged.
         */
        public DualProperties fallback() {
            return null;
        }
    }

    private static class DumpHprofCommand implements ElevatedCommand<Void> {
        private String fileName;
        private boolean includeAllObjects;
        private AgentBootstrap jvm;

        public DumpHprofCommand(String fileName, boolean includeAllObjects, AgentBootstrap jvm) {
            this.fileName = fileName;
            this.includeAllObjects = includeAllObjects;
            this.jvm = jvm;
        }

        /**
         * The result type is Void, so run returns null after the dump.
         */
        public Void run() throws Throwable {
            jvm.dumpHprof(fileName, includeAllObjects);
            return null;
        }

        public Void fallback() {
            return null;
        }

        @Override
        public String toString() {
            return "DumpHprofCommand{" +
                    "fileName='" + fileName + '\'' +
                    ", allObjects=" + includeAllObjects +
                    ", jvm=" + jvm +
                    '}';
        }
    }

    private static class GetJcmdOutputCommand implements ElevatedCommand<String> {
        private AgentBootstrap jvm;

        public GetJcmdOutputCommand(AgentBootstrap jvm) {
            this.jvm = jvm;
        }

        public String run() throws Throwable {
            return jvm.jcmdOutput();
        }

        public String fallback() {
            return null;
        }

        @Override
        public String toString() {
            return "LoadJcmdManagementCommand{" +
                    "jvm=" + jvm +
                    '}';
        }
    }

    private static class DumpJfrCommand implements ElevatedCommand<Boolean> {
        private final AgentBootstrap jvm;
        private final String jfrPath;
        private final int jfrId;

        public DumpJfrCommand(AgentBootstrap jvm, String jfrPath, int jfrId) {
            this.jvm = jvm;
            this.jfrPath = jfrPath;
            this.jfrId = jfrId;
        }

        /**
         * true is returned only after dumpJfr completes without throwing; the outer dumpJfr turns
         * any other result into an IOException.
         */
        public Boolean run() throws Throwable {
            jvm.dumpJfr(jfrPath, jfrId);
            return true;
        }

        public Boolean fallback() {
            return false;
        }
    }

    private static class IsAttachedCommand implements ElevatedCommand<Boolean> {
        private AgentBootstrap jvm;

        public IsAttachedCommand(AgentBootstrap jvm) {
            this.jvm = jvm;
        }

        public Boolean run() throws Throwable {
            return jvm.isAttached();
        }

        /**
         * false, so a fallback reads as not attached.
         */
        public Boolean fallback() {
            return false;
        }
    }

    private static class ApplyOptionCommand implements ElevatedCommand<Boolean> {
        /**
         * Typed as JvmInstance rather than AgentBootstrap, since applyOption is called on the
         * general type.
         */
        private JvmInstance jvm;
        private final String options;

        public ApplyOptionCommand(JvmInstance jvm, String options) {
            this.jvm = jvm;
            this.options = options;
        }

        /**
         * Returns true once applyOption returns; the outer applyOption discards the result.
         */
        public Boolean run() throws Throwable {
            jvm.applyOption(options);
            return true;
        }

        public Boolean fallback() {
            return false;
        }
    }

    private static class GetJfrInfoCommand implements ElevatedCommand<JfrRecordingInfo> {
        private final AgentBootstrap jvm;

        public GetJfrInfoCommand(AgentBootstrap jvm) {
            this.jvm = jvm;
        }

        public JfrRecordingInfo run() throws Throwable {
            return jvm.jfrInfo();
        }

        public JfrRecordingInfo fallback() {
            return null;
        }
    }

    private static class StartRecordingCommand implements ElevatedCommand<Integer> {
        private final AgentBootstrap jvm;
        private final boolean includeAllObjects;
        private final JfrOptions jfrOptions;

        public StartRecordingCommand(AgentBootstrap jvm, boolean includeAllObjects, JfrOptions jfrOptions) {
            this.jvm = jvm;
            this.includeAllObjects = includeAllObjects;
            this.jfrOptions = jfrOptions;
        }

        /**
         * May return null, which startRecording maps to 0.
         */
        public Integer run() throws Throwable {
            return jvm.startRecording(includeAllObjects, jfrOptions);
        }

        public Integer fallback() {
            return 0;
        }
    }
}
