package com.zendeno.attach.support;

import com.zendeno.attach.AgentType;
import com.zendeno.attach.AttachableVm;
import com.zendeno.attach.ProtocolException;
import com.zendeno.attach.UnlockRequiredException;
import com.zendeno.attach.VmDescriptor;
import com.zendeno.attach.VmProvider;
import com.zendeno.attach.hotspot.AttachException;
import com.zendeno.attach.jfr.AgentResult;
import com.zendeno.attach.jfr.JfrSettings;
import com.zendeno.attach.openj9.DualProperties;
import com.zendeno.elevation.HelperConnection;
import com.zendeno.elevation.RemoteCommand;
import com.zendeno.frontend.elevation.AccessDeniedException;
import com.zendeno.frontend.elevation.NoElevationException;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Runs attach operations on VMs that only the elevated helper service can reach. Each command
 * carries the VM to the helper; there its transient elevated flag is false again, so the helper
 * attaches directly.
 */
public class ElevatedAttach {

    private abstract static class VmCommand<T> implements RemoteCommand<T> {
        final AttachableVm vm;

        VmCommand(AttachableVm vm) {
            this.vm = vm;
        }

        @Override
        public T fallback() {
            return null;
        }
    }

    private static class VmPropertiesCommand extends VmCommand<DualProperties> {
        VmPropertiesCommand(AttachableVm vm) {
            super(vm);
        }

        @Override
        public DualProperties execute() throws Throwable {
            return vm.loadOpenJ9Properties();
        }
    }

    private static class QueryPropertiesCommand extends VmCommand<Properties> {
        private final AgentType agentType;
        private final String libFile;
        private final String options;

        QueryPropertiesCommand(AttachableVm vm, AgentType agentType, String libFile, String options) {
            super(vm);
            this.agentType = agentType;
            this.libFile = libFile;
            this.options = options;
        }

        @Override
        public Properties execute() throws Throwable {
            return vm.queryProperties(agentType, libFile, options);
        }
    }

    private static class NeedsUnlockCommand extends VmCommand<Boolean> {
        NeedsUnlockCommand(AttachableVm vm) {
            super(vm);
        }

        @Override
        public Boolean execute() throws Throwable {
            return vm.needsUnlock();
        }
    }

    private static class CheckDoneCommand extends VmCommand<Boolean> {
        private final int recordingId;

        CheckDoneCommand(AttachableVm vm, int recordingId) {
            super(vm);
            this.recordingId = recordingId;
        }

        @Override
        public Boolean execute() throws Throwable {
            return vm.isDone(new AgentResult(recordingId, 0));
        }

        /**
         * A lost helper cannot report a running recording any more.
         */
        @Override
        public Boolean fallback() {
            return Boolean.TRUE;
        }
    }

    /**
     * The settings travel in their encoded form, which JfrSettings reads back in the helper.
     */
    private static class StartAttachCommand extends VmCommand<Integer> {
        private final String nativeLibrary;
        private final int port;
        private final String encodedSettings;

        StartAttachCommand(AttachableVm vm, String nativeLibrary, int port, JfrSettings settings) {
            super(vm);
            this.nativeLibrary = nativeLibrary;
            this.port = port;
            this.encodedSettings = settings.toEncodedString();
        }

        @Override
        public Integer execute() throws Throwable {
            AgentResult result = vm.startAttach(nativeLibrary, port, new JfrSettings(encodedSettings));
            return result == null ? 0 : result.getRecordingId();
        }

        @Override
        public Integer fallback() {
            return 0;
        }
    }

    private static class DumpHeapCommand extends VmCommand<Boolean> {
        private final String fileName;
        private final boolean liveObjectsOnly;

        DumpHeapCommand(AttachableVm vm, String fileName, boolean liveObjectsOnly) {
            super(vm);
            this.fileName = fileName;
            this.liveObjectsOnly = liveObjectsOnly;
        }

        @Override
        public Boolean execute() throws Throwable {
            vm.dumpHeap(fileName, liveObjectsOnly);
            return Boolean.TRUE;
        }
    }

    private static class ConnectorAddressCommand extends VmCommand<String> {
        ConnectorAddressCommand(AttachableVm vm) {
            super(vm);
        }

        @Override
        public String execute() throws Throwable {
            return vm.fetchConnectorAddress();
        }
    }

    /**
     * Lists the VMs the helper service can see in its own session.
     */
    private static class ListVmsCommand implements RemoteCommand<ArrayList<AttachableVm>> {
        @Override
        public ArrayList<AttachableVm> execute() {
            ArrayList<AttachableVm> vms = new ArrayList<>();
            for (VmDescriptor descriptor : VmProvider.listAllVms(VmProvider.SessionScope.CURRENT_SESSION_ONLY)) {
                vms.add(AttachableVm.create(descriptor));
            }
            return vms;
        }

        @Override
        public ArrayList<AttachableVm> fallback() {
            return new ArrayList<>();
        }
    }

    /**
     * Returns null if the user refused the elevation.
     */
    public static DualProperties getVmProperties(AttachableVm vm) throws IOException, AttachException {
        try {
            return sendElevated(new VmPropertiesCommand(vm));
        } catch (NoElevationException e) {
            return null;
        }
    }

    public static Properties queryProperties(AttachableVm vm, AgentType agentType, String libFile, String options)
            throws IOException, ProtocolException, AttachException {
        try {
            return send(new QueryPropertiesCommand(vm, agentType, libFile, options));
        } catch (ProtocolException | AttachException | IOException e) {
            throw e;
        } catch (Exception e) {
            throw new AttachException(String.valueOf(e.getMessage()));
        }
    }

    public static boolean needsUnlock(AttachableVm vm) throws IOException, AttachException {
        return Boolean.TRUE.equals(sendForAttach(new NeedsUnlockCommand(vm)));
    }

    public static boolean checkDone(AttachableVm vm, int recordingId) throws IOException, AttachException {
        return !Boolean.FALSE.equals(sendForAttach(new CheckDoneCommand(vm, recordingId)));
    }

    /**
     * Returns the recording id, or 0 if no recording was started.
     */
    public static int startAttach(AttachableVm vm, String nativeLibrary, int port, JfrSettings settings)
            throws IOException, AttachException, UnlockRequiredException {
        try {
            Integer recordingId = send(new StartAttachCommand(vm, nativeLibrary, port, settings));
            return recordingId == null ? 0 : recordingId;
        } catch (UnlockRequiredException | AttachException | IOException e) {
            throw e;
        } catch (Exception e) {
            throw new AttachException(String.valueOf(e.getMessage()));
        }
    }

    public static void dumpHeap(AttachableVm vm, String fileName, boolean liveObjectsOnly) throws IOException, AttachException {
        sendForAttach(new DumpHeapCommand(vm, fileName, liveObjectsOnly));
    }

    public static String fetchConnectorAddress(AttachableVm vm) throws IOException, AttachException {
        return sendForAttach(new ConnectorAddressCommand(vm));
    }

    /**
     * Adds the VMs that the helper service finds and that are not in the list yet; they are
     * marked elevated, so later attach operations go through the helper as well.
     */
    public static void addServiceJvms(List<AttachableVm> vms) throws IOException, NoElevationException, AccessDeniedException {
        HelperConnection connection = getConnection();
        Set<Integer> knownIds = new HashSet<>();
        for (AttachableVm vm : vms) {
            knownIds.add(vm.getId());
        }
        for (AttachableVm vm : connection.sendCommand(new ListVmsCommand())) {
            if (knownIds.add(vm.getId())) {
                vm.setElevated(true);
                vms.add(vm);
            }
        }
    }

    private static HelperConnection getConnection() throws IOException, NoElevationException, AccessDeniedException {
        HelperConnection connection = HelperConnection.getInstance();
        if (connection == null) {
            throw new IOException("the elevated helper is only available on Windows");
        }
        return connection;
    }

    private static <T> T sendForAttach(RemoteCommand<T> command) throws IOException, AttachException {
        try {
            return send(command);
        } catch (AttachException | IOException e) {
            throw e;
        } catch (Exception e) {
            throw new AttachException(String.valueOf(e.getMessage()));
        }
    }

    private static <T> T sendElevated(RemoteCommand<T> command) throws IOException, AttachException, NoElevationException {
        try {
            return send(command);
        } catch (NoElevationException | AttachException | IOException e) {
            throw e;
        } catch (Exception e) {
            throw new AttachException(String.valueOf(e.getMessage()));
        }
    }

    /**
     * An exception thrown in the helper arrives as the cause of a RemoteException and is thrown
     * here again when it is checked.
     */
    private static <T> T send(RemoteCommand<T> command) throws Exception {
        try {
            return getConnection().sendCommand(command);
        } catch (AccessDeniedException e) {
            throw new IOException("access to the elevated helper was denied", e);
        } catch (RemoteException e) {
            Throwable cause = e.getCause();
            if (cause instanceof Exception && !(cause instanceof RuntimeException)) {
                throw (Exception) cause;
            }
            throw e;
        }
    }
}
