/*
 * Lets the frontend list local JVMs and act on them through a separate helper process. Each public
 * method wraps its request in a RemoteCommand and sends it with
 * HelperConnection.getInstance().sendCommand, so the command's execute method runs on the helper
 * side. The two listing methods merge the helper's answer into a list the caller passes in,
 * skipping any entry whose id is already there. Failures from the helper arrive as RemoteException
 * and are replaced by their cause when it is a declared type. Elevation failures become
 * IOException or AgentLoadException with a fixed message.
 */
package com.zendeno.attach;

import com.exe4j.runtime.util.FileUtil;
import com.zendeno.attach.jfr.AgentListener;
import com.zendeno.attach.jfr.AgentResult;
import com.zendeno.attach.proxy.attach.AgentInitializationException;
import com.zendeno.attach.proxy.attach.AgentLoadException;
import com.zendeno.attach.proxy.attach.AttachNotSupportedException;
import com.zendeno.attach.proxy.attach.AttachType;
import com.zendeno.attach.proxy.attach.VirtualMachineHandle;
import com.zendeno.elevation.HelperConnection;
import com.zendeno.elevation.HelperService;
import com.zendeno.elevation.RemoteCommand;
import com.zendeno.frontend.elevation.AccessDeniedException;
import com.zendeno.frontend.elevation.NoElevationException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;

public class AttachCommands {
    /**
     * Read once when the class loads. When the system property is set, it replaces
     * AgentJar.getAttachTmpDir() as the extra temp dir that both listing methods hand to the
     * helper.
     */
    private static final String attachTempDir = System.getProperty("zendeno.attachTemp");

    /**
     * Adds each JVM from the helper, attachable or already profiled, to vms unless an entry with
     * the same id is already there; existing entries are kept, never replaced.
     */
    public static void collectVms(List<JvmEntry> vms) throws IOException, AccessDeniedException, NoElevationException {
        String tempDir = attachTempDir != null ? attachTempDir : AgentJar.getAttachTmpDir();
        mergeVms(vms, listVms(tempDir));
    }

    /**
     * Like collectVms, but only entries that are Attachable are added; entries of other types from
     * the helper are dropped.
     */
    public static void collectProfiledVms(List<Attachable> vms) throws IOException, AccessDeniedException, NoElevationException {
        String tempDir = attachTempDir != null ? attachTempDir : AgentJar.getAttachTmpDir();
        mergeProfiledVms(vms, listVms(tempDir));
    }

    /**
     * Marks each Attachable in the helper's answer as delegated, since GetVmsCommand opened it on
     * the helper side; other entries are returned untouched.
     */
    private static List<JvmEntry> listVms(String tempDir) throws IOException, NoElevationException, AccessDeniedException {
        List<JvmEntry> vms = HelperConnection.getInstance().sendCommand(new GetVmsCommand(tempDir));
        for (JvmEntry vm : vms) {
            if (vm instanceof Attachable)
                ((Attachable)vm).setDelegated(true);
        }
        return vms;
    }

    /**
     * Loads an agent into jvm via the helper and returns the properties that invokeAgent gives
     * back. A cancelled elevation prompt and a refused helper connection both surface as
     * AgentLoadException, so callers handle one type. A RemoteException is replaced by its cause
     * when that is one of the three declared attach exceptions, and is otherwise rethrown as is,
     * as an IOException.
     */
    public static Properties loadAgent(final Attachable jvm, AgentType agentType, String agent, String options)
            throws IOException, AgentLoadException, AgentInitializationException, AttachNotSupportedException
    {
        try {
            return HelperConnection.getInstance().sendCommand(new LoadAgentCommand(agentType, agent, options, jvm));
        } catch (NoElevationException e) {
            throw new AgentLoadException("uac cancelled");
        } catch (AccessDeniedException e) {
            throw new AgentLoadException("access denied to service");
        } catch(RemoteException e) {
            if (e.getCause() instanceof AgentInitializationException) {
                throw (AgentInitializationException)e.getCause();
            } else if (e.getCause() instanceof AgentLoadException) {
                throw (AgentLoadException)e.getCause();
            } else if (e.getCause() instanceof AttachNotSupportedException) {
                throw (AttachNotSupportedException)e.getCause();
            }
            throw e;
        }
    }

    /**
     * Returns once the helper's dumpHeap call on the target has finished; allObjects is passed
     * straight through.
     */
    public static void dumpHprof(Attachable jvm, String fileName, boolean allObjects) throws IOException, AttachNotSupportedException {
        execute(new DumpHprofCommand(fileName, allObjects, jvm));
    }

    /**
     * Returns the string reported by queryConnectorAddress on the target JVM.
     */
    public static String loadJcmdManagement(Attachable jvm) throws IOException, AttachNotSupportedException {
        return execute(new LoadJcmdManagementCommand(jvm));
    }

    /**
     * sessionId is sent as the port of an AgentResult with recording id 0, and the answer is
     * isDone for that result in the target JVM.
     */
    public static boolean probeVm(Attachable jvm, int sessionId) throws IOException, AttachNotSupportedException {
        return execute(new ProbeVmCommand(jvm, sessionId));
    }

    /**
     * The answer comes from supportsUnlock on the target JVM.
     */
    public static boolean isAgentLoaded(Attachable jvm) throws IOException, AttachNotSupportedException {
        return execute(new IsAgentLoadedCommand(jvm));
    }

    /**
     * methodName and probePause travel as the agent and port of InvokeAgentCommand; the returned
     * int is the recording id of the started session.
     */
    public static int invokeAgent(final Attachable jvm, String methodName, int probePause, AgentListener listener) throws IOException, AttachNotSupportedException, AttachRefusedException {
        try {
            Integer result = execute(new InvokeAgentCommand(jvm, methodName, probePause, listener));
            // A null result counts as 0, the same value that fallback gives.
            return result == null ? 0 : result;
        } catch(RemoteException e) {
            // execute rethrows a RemoteException unchanged when its cause is neither IOException
            // nor AttachNotSupportedException, so a refusal still arrives wrapped and is unwrapped
            // here.
            if (e.getCause() instanceof AttachRefusedException) {
                throw (AttachRefusedException)e.getCause();
            } else {
                throw e;
            }
        }
    }

    /**
     * Shared send path for commands without their own exception mapping. Elevation problems become
     * IOException with a fixed message, and a RemoteException is replaced by its cause when that
     * cause is an IOException or AttachNotSupportedException.
     */
    private static <T> T execute(RemoteCommand<T> command) throws IOException, AttachNotSupportedException {
        try {
            return HelperConnection.getInstance().sendCommand(command);
        } catch (NoElevationException e) {
            throw new IOException("uac cancelled");
        } catch (AccessDeniedException e) {
            throw new IOException("access denied to service");
        } catch(RemoteException e) {
            if (e.getCause() instanceof IOException) {
                throw (IOException)e.getCause();
            }
            if (e.getCause() instanceof AttachNotSupportedException) {
                throw (AttachNotSupportedException)e.getCause();
            }
            throw e;
        }
    }

    /**
     * Seeds the id set from the caller's list, so when ids.add returns false the entry is skipped.
     * This covers entries already present and later duplicates within additional; the first
     * occurrence wins.
     */
    private static void mergeProfiledVms(List<Attachable> vms, List<JvmEntry> additional) {
        Set<Integer> ids = collectIds(vms);
        for (JvmEntry vm : additional) {
            if ((vm instanceof Attachable) && ids.add(getId(vm)))
                vms.add((Attachable)vm);
        }
    }

    /**
     * Same dedup as mergeProfiledVms, but entries of any type are accepted.
     */
    private static void mergeVms(List<JvmEntry> vms, List<JvmEntry> additional) {
        Set<Integer> ids = collectIds(vms);
        for (JvmEntry vm : additional) {
            if (ids.add(getId(vm)))
                vms.add(vm);
        }
    }

    private static Set<Integer> collectIds(List<? extends JvmEntry> vms) {
        Set<Integer> ids = new HashSet<Integer>();
        for (JvmEntry vm : vms) {
            ids.add(getId(vm));
        }
        return ids;
    }

    /**
     * The process id of a listed JVM, one that can be attached to or one that is already profiled.
     */
    private static int getId(JvmEntry vm) {
        return vm instanceof ProfiledJvm ? ((ProfiledJvm) vm).getId() : ((AttachableInfo) vm).getId();
    }

    /**
     * Runs on the helper side and gathers JVMs from each known profile temp dir plus the caller's
     * extra dir.
     */
    private static class GetVmsCommand implements RemoteCommand<List<JvmEntry>> {
        private String additionalTempDir;

        public GetVmsCommand(String additionalTempDir) {
            this.additionalTempDir = additionalTempDir;
        }

        @Override
        public List<JvmEntry> execute() {
            // A set, so a dir that is both a profile dir and the extra dir is scanned once.
            Set<String> tempDirs = new HashSet<String>(UserProfileTempDirs.getInstance().getProfileDirs());
            if (additionalTempDir != null)
                tempDirs.add(additionalTempDir);
            // null: no explicit temp dir
            tempDirs.add(null);
            final List<JvmEntry> vms = new ArrayList<JvmEntry>();
            try {
                // Shared by both passes, with ids compared as strings. A descriptor seen under one
                // temp dir is not opened again under another, and a profiled JVM whose id matches
                // an added descriptor is skipped.
                final Set<String> seen = new HashSet<String>();
                for (final String tempDir : tempDirs) {
                    HelperService.log("Using temp dir: " + tempDir);
                    // The listing runs through TempDirRunner.runWithTempDir with the current dir,
                    // and each Attachable is opened with that same dir; the callable's return
                    // value is not used.
                    TempDirRunner.runWithTempDir(tempDir, new Callable<Object>() {
                        @Override
                        public List<AttachType> call() throws Exception {
                            List<AttachType> descriptors = VirtualMachineHandle.AttachFactory.getStatic().list();
                            HelperService.log("Got descriptors: " + descriptors);
                            for (AttachType inf : descriptors) {
                                if (seen.add(inf.id())) {
                                    try {
                                        // A descriptor that fails to open is logged and skipped.
                                        // Its id stays in seen, so it is not retried under a later
                                        // temp dir, and a profiled entry with that id is skipped
                                        // too.
                                        vms.add(Attachable.open(inf, tempDir));
                                    } catch (IOException e) {
                                        HelperService.log("Could not create vm " + inf.id() + ", " + e.toString());
                                    }
                                }
                            }
                            return null;
                        }
                    });
                }
                // This pass starts only after all descriptors are collected, so attachable entries
                // take precedence over published profiled entries with the same id.
                for (String tempDir : tempDirs) {
                    HelperService.log("Using temp dir for profiled VMs: " + tempDir);
                    List<ProfiledJvm> profiledJvms = ProfiledJvmLister.listPublished(tempDir);
                    for (ProfiledJvm profiledJvm : profiledJvms) {
                        if (seen.add(String.valueOf(profiledJvm.getId())))
                            vms.add(profiledJvm);
                    }
                }
            } catch (Exception ex) {
                HelperService.logThrowable(ex);
            }
            return vms;
        }

        @Override
        public List<JvmEntry> fallback() {
            return Collections.emptyList();
        }

        @Override
        public String toString() {
            return "GetVMsCommand{" +
                    "additionalTempDir='" + additionalTempDir + '\'' +
                    '}';
        }
    }

    /**
     * Carries the agent request to the helper, where execute calls invokeAgent on the Attachable
     * it holds.
     */
    private static class LoadAgentCommand implements RemoteCommand<Properties> {
        private AgentType agentType;
        private String agent;
        private String options;
        private Attachable jvm;

        public LoadAgentCommand(AgentType agentType, String agent, String options, Attachable jvm) {
            this.agentType = agentType;
            this.agent = agent;
            this.options = options;
            this.jvm = jvm;
        }

        @Override
        public Properties execute() throws Throwable {
            return jvm.invokeAgent(agentType, agent, options);
        }

        @Override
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

    private static class DumpHprofCommand implements RemoteCommand<Void> {
        private String fileName;
        private boolean allObjects;
        private Attachable jvm;

        public DumpHprofCommand(String fileName, boolean allObjects, Attachable jvm) {
            this.fileName = fileName;
            this.allObjects = allObjects;
            this.jvm = jvm;
        }

        @Override
        public Void execute() throws Throwable {
            jvm.dumpHeap(fileName, allObjects);
            return null;
        }

        @Override
        public Void fallback() {
            return null;
        }

        @Override
        public String toString() {
            return "DumpHprofCommand{" +
                    "fileName='" + fileName + '\'' +
                    ", allObjects=" + allObjects +
                    ", jvm=" + jvm +
                    '}';
        }
    }

    private static class LoadJcmdManagementCommand implements RemoteCommand<String> {
        private Attachable jvm;

        public LoadJcmdManagementCommand(Attachable jvm) {
            this.jvm = jvm;
        }

        @Override
        public String execute() throws Throwable {
            return jvm.queryConnectorAddress();
        }

        @Override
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

    /**
     * port and listener are passed unchanged to startSession on the helper side.
     */
    private static class InvokeAgentCommand implements RemoteCommand<Integer> {
        private Attachable jvm;
        private String agent;
        private final int port;

        private final AgentListener listener;

        public InvokeAgentCommand(Attachable jvm, String agent, int port, AgentListener listener) {
            this.jvm = jvm;
            this.agent = agent;
            this.port = port;
            this.listener = listener;
        }

        @Override
        public Integer execute() throws Throwable {
            AgentResult agentResult = jvm.startSession(agent, port, listener);
            // Only the recording id leaves the helper; the rest of AgentResult is dropped.
            return agentResult == null ? 0 : agentResult.getRecordingId();
        }

        @Override
        public Integer fallback() {
            return 0;
        }
    }

    private static class IsAgentLoadedCommand implements RemoteCommand<Boolean> {
        private Attachable jvm;

        public IsAgentLoadedCommand(Attachable jvm) {
            this.jvm = jvm;
        }

        @Override
        public Boolean execute() throws Throwable {
           return jvm.supportsUnlock();
        }

        @Override
        public Boolean fallback() {
            return false;
        }
    }

    private static class ProbeVmCommand implements RemoteCommand<Boolean> {
        private Attachable jvm;
        private final int port;

        public ProbeVmCommand(Attachable jvm, int port) {
            this.jvm = jvm;
            this.port = port;
        }

        @Override
        public Boolean execute() throws Throwable {
            // The port is wrapped in an AgentResult with recording id 0, and isDone decides the
            // answer.
            return jvm.isDone(new AgentResult(port, 0L));
        }

        @Override
        public Boolean fallback() {
            return false;
        }
    }

    /**
     * The buffer is sized from the file length only as a starting capacity. The whole stream is
     * copied, and the input is closed in finally even when the copy throws.
     */
    private static byte[] readFileBytes(File attachTempFile) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream((int)attachTempFile.length());
        FileInputStream fis = new FileInputStream(attachTempFile);
        try {
            FileUtil.pumpStream(fis, bos);
        } finally {
            fis.close();
        }
        return bos.toByteArray();
    }

}
