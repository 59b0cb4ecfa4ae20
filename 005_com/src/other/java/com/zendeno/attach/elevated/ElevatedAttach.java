/*
 * Runs attach operations with elevated rights by wrapping each request in a small ElevatedCommand
 * object and handing it to ElevationHelper. Each command's execute() calls one AgentHandle or
 * AgentSettings method, and getDefaultResult() gives the helper a fallback value of the same type.
 * runElevated maps UAC cancellation and service access denial to IOException, and it unwraps
 * IOException or AttachException causes from a RemoteException. loadAgent and the JFR methods add
 * their own unwrapping for the exception types they declare. VM discovery runs GetVmsCommand over
 * every known temp dir and then merges the results into the caller's list, keyed by port.
 */
package com.zendeno.attach.elevated;

import com.zendeno.attach.AgentAttachException;
import com.zendeno.attach.AgentHandle;
import com.zendeno.attach.AgentLaunchException;
import com.zendeno.attach.AgentSettings;
import com.zendeno.attach.AgentType;
import com.zendeno.attach.hotspot.AttachException;
import com.zendeno.attach.AttachProvider;
import com.zendeno.attach.CommercialFeaturesLockedException;
import com.zendeno.attach.ProfiledJvm;
import com.zendeno.attach.ProfiledJvmRegistry;
import com.zendeno.attach.VmDescriptor;
import com.zendeno.attach.jfr.JfrRecordingInfo;
import com.zendeno.attach.jfr.JfrTemplateFile;
import com.zendeno.attach.openj9.VmDetails;
import com.zendeno.attach.process.TempDirLocator;
import com.zendeno.attach.process.VmDescriptorStore;
import com.zendeno.probe.SystemEnvironment;
import com.zendeno.elevation.ElevatedCommand;
import com.zendeno.elevation.ElevationHelper;
import com.zendeno.elevation.HelperService;
import com.zendeno.elevation.ServiceAccessDeniedException;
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

/**
 * Runs attach operations through the elevated helper service.
 */

public class ElevatedAttach {
    /**
     * Read once when the class loads. When the property is set, resolveTempDir returns it instead
     * of the platform default.
     */
    private static final String attachTempOverride = System.getProperty("zendeno.attachTemp");

    /**
     * Finds attachable VMs and already profiled JVMs in every registered temp dir, the extra dir,
     * and a null entry. Each VM is reported once, keyed by pid.
     */
    private static class GetVmsCommand implements ElevatedCommand<List<AgentSettings>> {
        private String extraTempDir;

        public GetVmsCommand(String extraTempDir) {
            this.extraTempDir = extraTempDir;
        }

        @Override
        public List<AgentSettings> execute() {
            // The registry's dirs are copied into a new set, so adding the extra dir and null does
            // not touch the registry. If the extra dir is already registered, it collapses into
            // one entry.
            Set<String> searchTempDirs = new HashSet<String>(TempDirRegistry.getInstance().getTempDirs());
            if (extraTempDir != null) {
                searchTempDirs.add(extraTempDir);
            }
            // null is one more search entry and is passed unchanged to listVmsIn and
            // listProfiledJvms.
            searchTempDirs.add(null);
            List<AgentSettings> result = new ArrayList<AgentSettings>();
            // Maps each pid to the dir it was first found in, storing "" in place of null. HashSet
            // iteration order is unspecified, so when one pid shows up in two dirs, which dir is
            // kept is not fixed.
            Map<Integer, String> tempDirsForVms = new HashMap<Integer, String>();
            try {
                List<VmDescriptor> vmDescriptors = new ArrayList<VmDescriptor>();
                for (String tempDir : searchTempDirs) {
                    HelperService.log("Using temp dir: " + tempDir);
                    List<VmDescriptor> descriptors = AttachProvider.listVmsIn(tempDir, AttachProvider.SessionScope.CURRENT_SESSION_ONLY);
                    HelperService.log("Got descriptors: " + descriptors);
                    for (VmDescriptor descriptor : descriptors) {
                        // avoid duplicates
                        if (!tempDirsForVms.containsKey(descriptor.getPid())) {
                            // The first dir that reports a pid wins, and later sightings of that
                            // pid are dropped from vmDescriptors.
                            tempDirsForVms.put(descriptor.getPid(), tempDir != null ? tempDir : "");
                            vmDescriptors.add(descriptor);
                        }
                    }
                }

                // The store receives the deduplicated descriptor list before any handles are
                // created from it.
                VmDescriptorStore.update(vmDescriptors);

                for (VmDescriptor descriptor : vmDescriptors) {
                    String tempDir = tempDirsForVms.get(descriptor.getPid());
                    // Turns the "" marker back into null, so AgentHandle.create gets the same dir
                    // value that listVmsIn was called with.
                    if ("".equals(tempDir)) {
                        tempDir = null;
                    }
                    result.add(AgentHandle.create(descriptor, tempDir));
                }

                // already profiled JVMs
                for (String tempDir : searchTempDirs) {
                    HelperService.log("Using temp dir for profiled VMs: " + tempDir);
                    for (ProfiledJvm profiledJvm : ProfiledJvmRegistry.listProfiledJvms(tempDir, false)) {
                        // A profiled JVM is added only when its port does not match a pid already
                        // collected. The same JVM can appear in several dirs, and nothing here
                        // deduplicates profiled JVMs between dirs.
                        if (!tempDirsForVms.containsKey(profiledJvm.getPort())) {
                            result.add(profiledJvm);
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure is only logged. The caller then gets whatever entries were collected
                // before the failure, possibly an empty list.
                HelperService.logError(e);
            }

            return result;
        }

        @Override
        public List<AgentSettings> getDefaultResult() {
            return Collections.emptyList();
        }

        @Override
        public String toString() {
            return "GetVMsCommand{" +
                    "additionalTempDir='" + extraTempDir + '\'' +
                    '}';
        }
    }

    /**
     * Merges every discovered entry into vmList. An existing entry with the same port may be
     * removed and replaced, see addIfNewer.
     */
    public static void addDiscoveredVms(List<AgentSettings> vmList) throws IOException, ServiceAccessDeniedException, UacCancelledException {
        List<AgentSettings> discoveredVms = discoverVms();
        mergeVms(vmList, discoveredVms);
    }

    /**
     * Same as addDiscoveredVms, except that only discovered entries which are AgentHandle
     * instances are merged into the list.
     */
    public static void addDiscoveredJvms(List<AgentHandle> jvmList) throws IOException, ServiceAccessDeniedException, UacCancelledException {
        List<AgentSettings> discoveredVms = discoverVms();
        mergeJvms(jvmList, discoveredVms);
    }

    private static String resolveTempDir() {
        return attachTempOverride != null ? attachTempOverride : findDefaultTempDir();
    }

    /**
     * Example on Windows: a temp dir ending in "Temp\2" has the numeric name "2", so its parent
     * "Temp" is returned. A dir named "Temp" is kept as it is. On other systems the located dir is
     * always returned.
     */
    private static String findDefaultTempDir() {
        File sysTmp = TempDirLocator.getTempDir();
        // on Windows, use the parent if the directory name is numeric
        if (SystemEnvironment.isWindows()) {
            try {
                // The parsed value is thrown away; the call serves only as a test of whether the
                // name is numeric.
                Integer.parseInt(sysTmp.getName());
                sysTmp = sysTmp.getParentFile();
            } catch (NumberFormatException nfe) {
                // not numeric, keep the directory
            }
        }
        return sysTmp.getAbsolutePath();
    }

    private static List<AgentSettings> discoverVms() throws IOException, UacCancelledException, ServiceAccessDeniedException {
        String tmpDir = resolveTempDir();
        ElevationHelper helper = ElevationHelper.getInstance();
        // The resolved temp dir is sent as the command's extra dir, so it is searched together
        // with the registered dirs and null.
        List<AgentSettings> discoveredVms = helper.execute(new GetVmsCommand(tmpDir));
        for (AgentSettings vm : discoveredVms) {
            // Every discovered entry, handle or profiled JVM alike, is marked for auto start
            // before it is returned.
            vm.setAutoStart(true);
        }
        return discoveredVms;
    }

    public static VmDetails getVmDetails(AgentHandle vm) throws IOException, AttachException {
        // Returns null when the helper falls back to the command's default result.
        return runElevated(new GetVmDetailsCommand(vm));
    }

    private static class GetVmDetailsCommand implements ElevatedCommand<VmDetails> {
        private AgentHandle vm;

        public GetVmDetailsCommand(AgentHandle vm) {
            this.vm = vm;
        }

        @Override
        public VmDetails execute() throws Throwable {
            return vm.getVmDetails();
        }

        @Override
        public VmDetails getDefaultResult() {
            return null;
        }
    }

    /**
     * Calls the helper directly rather than runElevated, so UAC cancellation and access denial
     * become AgentLaunchException instead of IOException. Remote causes of AgentAttachException,
     * AgentLaunchException or AttachException are rethrown unwrapped; any other RemoteException
     * goes on as an IOException.
     */
    public static Properties loadAgent(AgentHandle vm, AgentType agentType, String agentPath, String agentOptions) throws IOException, AgentLaunchException, AgentAttachException, AttachException {
        try {
            return ElevationHelper.getInstance().execute(new LoadAgentCommand(agentType, agentPath, agentOptions, vm));
        } catch (UacCancelledException e) {
            throw new AgentLaunchException("uac cancelled");
        } catch (ServiceAccessDeniedException e) {
            throw new AgentLaunchException("access denied to service");
        } catch (RemoteException e) {
            // unwrap exceptions from Remote call
            if (e.getCause() instanceof AgentAttachException) {
                throw (AgentAttachException) e.getCause();
            } else if (e.getCause() instanceof AgentLaunchException) {
                throw (AgentLaunchException) e.getCause();
            } else if (e.getCause() instanceof AttachException) {
                throw (AttachException) e.getCause();
            } else {
                throw e;
            }
        }
    }

    private static class LoadAgentCommand implements ElevatedCommand<Properties> {
        private AgentType agentType;
        private String agentPath;
        private String agentOptions;
        private AgentHandle vm;

        public LoadAgentCommand(AgentType agentType, String agentPath, String agentOptions, AgentHandle vm) {
            this.agentType = agentType;
            this.agentPath = agentPath;
            this.agentOptions = agentOptions;
            this.vm = vm;
        }

        @Override
        public Properties execute() throws Throwable {
            return vm.loadAgent(agentType, agentPath, agentOptions);
        }

        @Override
        public Properties getDefaultResult() {
            // The fallback is an empty Properties object, so callers get a non-null value from the
            // default path.
            return new Properties();
        }

        @Override
        public String toString() {
            return "LoadAgentCommand{" +
                    "agentType=" + agentType +
                    ", agent='" + agentPath + '\'' +
                    ", options='" + agentOptions + '\'' +
                    ", jvm=" + vm +
                    '}';
        }
    }

    public static void dumpHeap(AgentHandle vm, String hprofFileName, boolean allObjects) throws IOException, AttachException {
        // The Void result is dropped. Failures reach the caller only as IOException or
        // AttachException from runElevated.
        runElevated(new DumpHprofCommand(hprofFileName, allObjects, vm));
    }

    private static class DumpHprofCommand implements ElevatedCommand<Void> {
        private String fileName;
        private boolean allObjects;
        private AgentHandle vm;

        public DumpHprofCommand(String fileName, boolean allObjects, AgentHandle vm) {
            this.fileName = fileName;
            this.allObjects = allObjects;
            this.vm = vm;
        }

        @Override
        public Void execute() throws Throwable {
            vm.dumpHeap(fileName, allObjects);
            return null;
        }

        @Override
        public Void getDefaultResult() {
            return null;
        }

        @Override
        public String toString() {
            return "DumpHprofCommand{" +
                    "fileName='" + fileName + '\'' +
                    ", allObjects=" + allObjects +
                    ", jvm=" + vm +
                    '}';
        }
    }

    public static String getJcmdInfo(AgentHandle agent) throws IOException, AttachException {
        // The string comes from loadJcmdManagement on the handle; the command's default is null.
        return runElevated(new GetJcmdInfoCommand(agent));
    }

    private static class GetJcmdInfoCommand implements ElevatedCommand<String> {
        private AgentHandle jvm;

        public GetJcmdInfoCommand(AgentHandle jvm) {
            this.jvm = jvm;
        }

        @Override
        public String execute() throws Throwable {
            return jvm.loadJcmdManagement();
        }

        @Override
        public String getDefaultResult() {
            return null;
        }

        @Override
        public String toString() {
            return "LoadJcmdManagementCommand{" +
                    "jvm=" + jvm +
                    '}';
        }
    }

    public static boolean isAttachable(AgentHandle jvm) throws IOException, AttachException {
        // The Boolean from runElevated is unboxed on return; the command's default is FALSE.
        return runElevated(new IsAttachableCommand(jvm));
    }

    private static class IsAttachableCommand implements ElevatedCommand<Boolean> {
        private AgentHandle jvm;

        public IsAttachableCommand(AgentHandle jvm) {
            this.jvm = jvm;
        }

        @Override
        public Boolean execute() throws Throwable {
            return jvm.isAttachable();
        }

        @Override
        public Boolean getDefaultResult() {
            return Boolean.FALSE;
        }
    }

    public static void applyOption(AgentSettings agentSettings, String file) throws IOException, AttachException {
        // The boolean result is dropped. The command loads the settings object's values from the
        // given file through loadFromFile.
        runElevated(new ApplyOptionCommand(agentSettings, file));
    }

    private static class ApplyOptionCommand implements ElevatedCommand<Boolean> {
        private AgentSettings settings;
        private final String file;

        public ApplyOptionCommand(AgentSettings settings, String file) {
            this.settings = settings;
            this.file = file;
        }

        @Override
        public Boolean execute() throws Throwable {
            settings.loadFromFile(this.file);
            return true;
        }

        @Override
        public Boolean getDefaultResult() {
            return false;
        }
    }

    public static JfrRecordingInfo getJfrRecordingInfo(AgentHandle agent) throws IOException, AttachException, CommercialFeaturesLockedException {
        try {
            // runElevated has already unwrapped IOException and AttachException causes, so a
            // RemoteException caught below carries some other cause. It can still be the
            // commercial features lock.
            JfrRecordingInfo result = runElevated(new GetJfrInfoCommand(agent));
            // The command's default result is null, so the default path and a null answer from the
            // handle both surface as IOException.
            if (result == null) {
                throw new IOException("JFR recording info not available");
            }
            return result;

        } catch (RemoteException e) {
            if (e.getCause() instanceof CommercialFeaturesLockedException) {
                throw (CommercialFeaturesLockedException) e.getCause();
            } else {
                throw e;
            }
        }
    }

    private static class GetJfrInfoCommand implements ElevatedCommand<JfrRecordingInfo> {
        private final AgentHandle jvm;

        public GetJfrInfoCommand(AgentHandle jvm) {
            this.jvm = jvm;
        }

        @Override
        public JfrRecordingInfo execute() throws Throwable {
            return jvm.getJfrRecordingInfo();
        }

        @Override
        public JfrRecordingInfo getDefaultResult() {
            return null;
        }
    }

    /**
     * Start JFR recording in the specified JVM.
     *
     * @param agent the JVM handle.
     * @param continuous recording mode flag passed to the JVM.
     * @param recordingTemplate template to supply recording parameters
     * @return recording id of the started recording, 0 if none was returned.
     * @throws CommercialFeaturesLockedException if the commercial features are locked.
     *
     * @throws java.io.IOException if the recording could not be started or a connection error occurred.
     * @throws com.zendeno.attach.AttachException if an attach error occurred.
     */
    public static int startJfrRecording(AgentHandle agent, boolean continuous, JfrTemplateFile recordingTemplate) throws IOException, AttachException, CommercialFeaturesLockedException {
        try {
            // The continuous flag is stored as the command's restart field and passed as the first
            // argument of startJfrRecording on the handle.
            Integer result = runElevated(new StartJfrCommand(agent, continuous, recordingTemplate));
            return result != null ? result : 0;

        } catch (RemoteException e) {
            if (e.getCause() instanceof CommercialFeaturesLockedException) {
                throw (CommercialFeaturesLockedException) e.getCause();
            } else {
                throw e;
            }
        }
    }

    private static class StartJfrCommand implements ElevatedCommand<Integer> {
        private AgentHandle jvm;
        /**
         * Holds the continuous flag from the public startJfrRecording method.
         */
        private boolean restart;
        private final JfrTemplateFile recordingOptions;

        public StartJfrCommand(AgentHandle jvm, boolean restart, JfrTemplateFile recordingOptions) {
            this.jvm = jvm;
            this.restart = restart;
            this.recordingOptions = recordingOptions;
        }

        @Override
        public Integer execute() throws Throwable {
            return jvm.startJfrRecording(restart, recordingOptions);
        }

        @Override
        public Integer getDefaultResult() {
            return 0;
        }
    }

    /**
     * Dump the JFR recording to the specified location in the specified JVM.
     *
     * @param agent the JVM handle.
     * @param fileName the absolute file name of the snapshot.
     * @param recordingId id of the recording to dump
     * @throws CommercialFeaturesLockedException if the commercial features are locked.
     *
     * @throws java.io.IOException if the snapshot could not be taken or a connection error occurred.
     * @throws com.zendeno.attach.AttachException if an attach error occurred.
     */
    public static void dumpJfr(AgentHandle agent, String fileName, int recordingId) throws IOException, AttachException, CommercialFeaturesLockedException  {
        // Anything but TRUE fails here, including the command's default FALSE and a null result.
        // recordingId reaches the handle as the command's dumpFlags field.
        if (!Boolean.TRUE.equals(runElevated(new DumpJfrCommand(agent, fileName, recordingId)))) {
            throw new IOException("JFR dump not successful");
        }
    }

    private static class DumpJfrCommand implements ElevatedCommand<Boolean> {
        private final AgentHandle jvm;
        private final String dumpPath;
        /**
         * Holds the recordingId passed to dumpJfr and is given as the second argument of
         * jvm.dumpJfr.
         */
        private final int dumpFlags;

        public DumpJfrCommand(AgentHandle jvm, String dumpPath, int dumpFlags) {
            this.jvm = jvm;

            this.dumpPath = dumpPath;
            this.dumpFlags = dumpFlags;
        }

        @Override
        public Boolean execute() throws Throwable {
            jvm.dumpJfr(dumpPath, dumpFlags);
            return true;
        }

        @Override
        public Boolean getDefaultResult() {
            return false;
        }
    }

    /**
     * Shared path for commands that declare only IOException and AttachException. The two
     * elevation failures are turned into IOException with a short message. RemoteException is
     * rethrown as it is when its cause is neither IOException nor AttachException, so callers can
     * inspect that cause themselves.
     */
    private static <T> T runElevated(ElevatedCommand<T> command) throws IOException, AttachException {
        try {
            ElevationHelper helper = ElevationHelper.getInstance();
            return helper.execute(command);
        } catch (UacCancelledException e) {
            throw new IOException("uac cancelled");
        } catch (ServiceAccessDeniedException e) {
            throw new IOException("access denied to service");
        } catch (RemoteException e) {
            // unwrap exceptions from Remote call
            if (e.getCause() instanceof IOException) {
                throw (IOException) e.getCause();
            } else if (e.getCause() instanceof AttachException) {
                throw (AttachException) e.getCause();
            } else {
                throw e;
            }
        }
    }

    /**
     * Builds the port index from the caller's list once. Each discovered AgentHandle that
     * addIfNewer accepts is then appended, and any entry it replaced is removed first.
     */
    private static void mergeJvms(List<AgentHandle> allVms, List<AgentSettings> discoveredVmList) {
        Map<Integer, AgentSettings> indexedByPorts = indexById(allVms);

        for (AgentSettings elevatedSettings : discoveredVmList) {
            if (elevatedSettings instanceof AgentHandle) {
                if (addIfNewer(allVms, indexedByPorts, elevatedSettings)) {
                    allVms.add((AgentHandle) elevatedSettings);
                }
            }
        }
    }

    private static void mergeVms(List<AgentSettings> allVms, List<AgentSettings> discoveredVmList) {
        Map<Integer, AgentSettings> indexedByPorts = indexById(allVms);

        for (AgentSettings elevatedSettings : discoveredVmList) {
            if (addIfNewer(allVms, indexedByPorts, elevatedSettings)) {
                allVms.add(elevatedSettings);
            }
        }
    }

    /**
     * Decides whether a discovered entry should enter the list, keyed by getPort(). Example: a
     * listed AgentHandle on port 5005 whose isReplaceable() is false keeps its place, and false is
     * returned. A listed entry on 5005 of any other kind, or a replaceable handle, is removed from
     * currentVMList and true is returned. A port not yet listed also gives true. The caller
     * appends the new entry.
     */
    private static boolean addIfNewer(List<? extends AgentSettings> currentVMList,
                                      Map<Integer, AgentSettings> indexedByPort, AgentSettings elevatedSettings) {
        AgentSettings lookedUpSettings = indexedByPort.get(elevatedSettings.getPort());
        boolean foundOldJvmDescriptor = lookedUpSettings != null
                && !(lookedUpSettings instanceof AgentHandle
                    && !((AgentHandle) lookedUpSettings).isReplaceable());

        if (lookedUpSettings == null || foundOldJvmDescriptor) {

            // The index now points at the discovered entry, which the caller is about to append. A
            // second discovered entry on the same port is therefore judged against this one, not
            // against the original.
            indexedByPort.put(elevatedSettings.getPort(), elevatedSettings);

            if (foundOldJvmDescriptor) {
                for (Iterator<? extends AgentSettings> vmListIterator = currentVMList.iterator(); vmListIterator.hasNext(); ) {
                    AgentSettings vm = vmListIterator.next();
                    // Removal compares identity, not equals, and stops at the first match, so only
                    // the indexed object is removed.
                    if (vm == lookedUpSettings) {
                        vmListIterator.remove();
                        break;
                    }
                }
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * When two listed entries share a port, the later one overwrites the earlier in the map, so
     * only the later one can be replaced by addIfNewer.
     */
    private static Map<Integer, AgentSettings> indexById(List<? extends AgentSettings> vmList) {
        Map<Integer, AgentSettings> indexedByPorts = new HashMap<Integer, AgentSettings>();
        for (AgentSettings vm : vmList) {
            indexedByPorts.put(vm.getPort(), vm);
        }
        return indexedByPorts;
    }
}
