package com.zendeno.frontend.remote;

import com.welneria.exec.remote.api.result.CommandResult;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.exec.RemoteCommand.FileCommand;
import com.zendeno.frontend.exec.RemoteCommand.FileOperation;
import com.zendeno.frontend.exec.RemoteCommand.SystemInfoCommand;
import com.zendeno.frontend.exec.RemoteCommand.SystemInfoQuery;
import com.zendeno.platform.HostPlatform;

/**
 * Agent installation steps and platform detection for a remote target, run over a
 * {@link CommandExecutor}.
 */
public class RemoteUtil {

    private static final boolean KEEP_SSH_FILE_RIGHTS = Boolean.getBoolean("zendeno.keepSshFileRights");

    /** Detected target platform: the platform and bitness of the agent to install. */
    public static class PlatformInfo {
        public final HostPlatform platform;
        public final boolean is64Bit;

        public PlatformInfo(HostPlatform platform, boolean is64Bit) {
            this.platform = platform;
            this.is64Bit = is64Bit;
        }
    }

    /** Stages of an agent deployment, shown to the user as status messages. */
    public enum Stage {
        UNPACKING_AGENT(FrontendMessages.getMessage("remote.attach.phase.unpacking.agent"));

        private final String label;

        Stage(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    public interface ProgressListener {
        /**
         * Reports the current stage with progress values, -1 if unknown.
         */
        void onProgress(Stage stage, long current, long total);
    }

    /**
     * Creates the versioned agent directory below remoteDir; mkdir -p creates its parents.
     */
    static void uploadAgent(String remoteDir, CommandExecutor executor) throws Exception {
        executor.execute(new FileCommand(FileOperation.MKDIR, remoteDir + AbstractAttachSession.remoteAgentDir));
    }

    /**
     * Adds (add = true) or removes read and execute permissions for others on the agent
     * directories and binaries. Skipped when the zendeno.keepSshFileRights system property is set.
     */
    static void configureAgent(String remoteDir, CommandExecutor executor, boolean add) throws Exception {
        if (KEEP_SSH_FILE_RIGHTS) {
            return;
        }
        String baseDir = remoteDir + AbstractAttachSession.DEFAULT_AGENT_DIR;
        String agentDir = remoteDir + AbstractAttachSession.remoteAgentDir;
        String enableScript = remoteDir + AbstractAttachSession.enableScriptPath;
        if (add) {
            executor.execute(new FileCommand(FileOperation.CHMOD_ADD_READ, baseDir));
            executor.execute(new FileCommand(FileOperation.CHMOD_ADD_READ_RECURSIVE, agentDir));
            executor.execute(new FileCommand(FileOperation.CHMOD_ADD_EXECUTE, baseDir));
            executor.execute(new FileCommand(FileOperation.CHMOD_ADD_DIR_EXECUTE, agentDir));
            executor.execute(new FileCommand(FileOperation.CHMOD_ADD_EXECUTE, enableScript));
            executor.execute(new FileCommand(FileOperation.CHMOD_ADD_NETCAT_EXECUTE, agentDir));
        } else {
            executor.execute(new FileCommand(FileOperation.CHMOD_REMOVE_READ, baseDir));
            executor.execute(new FileCommand(FileOperation.CHMOD_REMOVE_READ_RECURSIVE, agentDir));
            executor.execute(new FileCommand(FileOperation.CHMOD_REMOVE_EXECUTE, baseDir));
            executor.execute(new FileCommand(FileOperation.CHMOD_REMOVE_DIR_EXECUTE, agentDir));
            executor.execute(new FileCommand(FileOperation.CHMOD_REMOVE_EXECUTE, enableScript));
            executor.execute(new FileCommand(FileOperation.CHMOD_REMOVE_NETCAT_EXECUTE, agentDir));
        }
    }

    /**
     * Recursively removes write permission for others from the agent in a shared directory, so
     * other users cannot alter it. Skipped when the zendeno.keepSshFileRights system property is set.
     */
    static void removeAgent(String remoteDir, CommandExecutor executor) throws Exception {
        if (KEEP_SSH_FILE_RIGHTS) {
            return;
        }
        executor.execute(new FileCommand(FileOperation.CHMOD_REMOVE_WRITE_RECURSIVE, remoteDir + AbstractAttachSession.remoteAgentDir));
    }

    /**
     * Detects a 64-bit target by asking getconf LONG_BIT. A target that cannot answer is assumed
     * to be 64-bit.
     */
    static boolean is64Bit(CommandExecutor executor) throws Exception {
        CommandResult result = executor.execute(new SystemInfoCommand(SystemInfoQuery.GETCONF_LONG_BIT));
        if (!result.isSuccess()) {
            return true;
        }
        return result.getOutput().contains("64");
    }

    /**
     * Determines platform and bitness of the target from uname -m -s, falling back to uname -a.
     */
    static PlatformInfo probe(CommandExecutor executor) throws Exception {
        boolean is64Bit = is64Bit(executor);
        CommandResult result = executor.execute(new SystemInfoCommand(SystemInfoQuery.UNAME_M_S));
        if (!result.isSuccess()) {
            result = executor.execute(new SystemInfoCommand(SystemInfoQuery.UNAME_A));
        }
        String uname = result.isSuccess() ? result.getOutput().toLowerCase() : null;

        HostPlatform platform = null;
        if (uname != null) {
            if (uname.contains("linux")) {
                if (uname.contains("arm") || uname.contains("aarch64")) {
                    platform = HostPlatform.LINUX_ARM;
                } else if (uname.contains("ppc64le")) {
                    platform = HostPlatform.LINUX_PPC64LE;
                } else {
                    platform = HostPlatform.LINUX_X86;
                }
            } else if (uname.contains("cygwin")) {
                platform = HostPlatform.WINDOWS;
            } else if (uname.contains("aix") || uname.contains("freebsd")) {
                throw new SessionException.PlatformSupportRemoved(14);
            } else if (uname.contains("darwin")) {
                platform = HostPlatform.MACOS;
            } else if (uname.contains("solaris") || uname.contains("sunos")) {
                throw new SessionException.PlatformSupportRemoved(12);
            }
        }
        if (platform == null) {
            throw new SessionException.PlatformNotSupported();
        }
        return new PlatformInfo(platform, is64Bit);
    }
}
