package com.zendeno.frontend.docker;

import com.welneria.framework.io.FileChecksums;
import com.welneria.framework.io.FileUtil;
import com.welneria.remote.shell.exec.RemoteCommandException;
import com.welneria.remote.shell.exec.result.CommandResult;
import com.install4j.api.context.UserCanceledException;
import com.install4j.runtime.installer.helper.content.Downloader;
import com.install4j.runtime.installer.helper.content.TextRequestHandler;
import com.zendeno.common.RemoteMachine;
import com.zendeno.config.ConfigManager;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.container.FileCommand;
import com.zendeno.frontend.container.FileCommandTool;
import com.zendeno.frontend.container.SystemInfoCommand;
import com.zendeno.frontend.container.SystemQuery;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.locks.LockSupport;

/**
 * Downloads the ZendeNo agent and installs it to a container over a
 * {@link CommandExecutor}.
 */
public class AgentInstaller {
    public static final String SIMULATE_FAILURE_PROPERTY = "zendeno.simulateAgentDownloadFailure";
    public static final String DOWNLOAD_BASE_URL = "https://download.vendor.example/zendeno/";

    private static final boolean KEEP_SSH_FILE_RIGHTS = Boolean.getBoolean("zendeno.keepSshFileRights");

    /** Detected target platform: the OS/arch pair of an agent to install. */
    public static class AgentTarget {
        public final RemoteMachine platform;
        public final boolean is64Bit;

        public AgentTarget(RemoteMachine platform, boolean is64Bit) {
            this.platform = platform;
            this.is64Bit = is64Bit;
        }
    }

    /** Phases an agent attach progresses through, shown to the user as status messages. */
    public enum AttachPhase {
        CHECKING(FrontendMessages.getMessage("remote.attach.phase.checking")),
        DOWNLOADING_AGENT(FrontendMessages.getMessage("remote.attach.phase.downloading.agent")),
        UPLOADING_AGENT(FrontendMessages.getMessage("remote.attach.phase.uploading.agent")),
        UNPACKING_AGENT(FrontendMessages.getMessage("remote.attach.phase.unpacking.agent")),
        DUMPING_HEAP(FrontendMessages.getMessage("remote.attach.phase.dumping.heap")),
        DOWNLOADING_HPROF(FrontendMessages.getMessage("remote.attach.phase.downloading.hprof")),
        DOWNLOADING_PHD(FrontendMessages.getMessage("remote.attach.phase.downloading.phd")),
        RECORDING(FrontendMessages.getMessage("remote.attach.phase.recording")),
        DOWNLOADING_JFR(FrontendMessages.getMessage("remote.attach.phase.downloading.jfr"));

        private final String label;

        AttachPhase(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    static void createDirectories(String workDir, String containerName, CommandExecutor t) throws Exception {
        t.executeBatch(
                new FileCommandTool(FileCommand.MKDIR, workDir + ".zendeno16"),
                new FileCommandTool(FileCommand.MKDIR, workDir + ".zendeno16/agent"),
                new FileCommandTool(FileCommand.MKDIR, workDir + CommandLineFormatter.dirName(containerName))
        );
    }

    /**
     * Adds ({@code before}) or removes read and execute permissions on the agent
     * directories and binaries. Skipped when the {@code zendeno.keepSshFileRights}
     * system property is set.
     */
    static void updatePermissions(String workDir, String containerName, CommandExecutor t, boolean before) throws Exception {
        if (KEEP_SSH_FILE_RIGHTS) {
            return;
        }
        if (before) {
            t.executeBatch(
                    new FileCommandTool(FileCommand.CHMOD_ADD_READ, workDir + ".zendeno16/agent"),
                    new FileCommandTool(FileCommand.CHMOD_ADD_READ_RECURSIVE, workDir + CommandLineFormatter.dirName(containerName)),
                    new FileCommandTool(FileCommand.CHMOD_ADD_EXECUTE, workDir + ".zendeno16/agent"),
                    new FileCommandTool(FileCommand.CHMOD_ADD_DIR_EXECUTE, workDir + CommandLineFormatter.dirName(containerName)),
                    new FileCommandTool(FileCommand.CHMOD_ADD_EXECUTE, workDir + CommandLineFormatter.binaryName(containerName)),
                    new FileCommandTool(FileCommand.CHMOD_ADD_NETCAT_EXECUTE, workDir + CommandLineFormatter.netcatName(containerName)));
        } else {
            t.executeBatch(
                    new FileCommandTool(FileCommand.CHMOD_REMOVE_READ, workDir + ".zendeno16/agent"),
                    new FileCommandTool(FileCommand.CHMOD_REMOVE_READ_RECURSIVE, workDir + CommandLineFormatter.dirName(containerName)),
                    new FileCommandTool(FileCommand.CHMOD_REMOVE_EXECUTE, workDir + ".zendeno16/agent"),
                    new FileCommandTool(FileCommand.CHMOD_REMOVE_DIR_EXECUTE, workDir + CommandLineFormatter.dirName(containerName)),
                    new FileCommandTool(FileCommand.CHMOD_REMOVE_EXECUTE, workDir + CommandLineFormatter.binaryName(containerName)),
                    new FileCommandTool(FileCommand.CHMOD_REMOVE_NETCAT_EXECUTE, workDir + CommandLineFormatter.netcatName(containerName)));
        }
    }

    /**
     * Recursively remove write permission from the given path. Skipped when the
     * {@code zendeno.keepSshFileRights} system property is set.
     */
    public static void removeWriteAccess(String workDir, CommandExecutor t) throws Exception {
        if (KEEP_SSH_FILE_RIGHTS) {
            return;
        }
        t.execute(new FileCommandTool(FileCommand.CHMOD_REMOVE_WRITE_RECURSIVE, workDir));
    }

    /**
     * Detect the lower-cased {@code uname} output of the shell, or null. Tries
     * {@code uname -m -s} first and falls back to {@code uname -a}.
     */
    static String detectUname(CommandExecutor t) throws Exception {
        CommandResult result = t.execute(new SystemInfoCommand(SystemQuery.UNAME_M_S));
        if (!result.isSuccess()) {
            result = t.execute(new SystemInfoCommand(SystemQuery.UNAME_A));
        }
        return result.isSuccess() ? result.getOutput().toLowerCase() : null;
    }

    /**
     * Detect a 64-bit shell, by asking {@code getconf LONG_BIT}. A shell that cannot
     * answer is assumed to be 64-bit.
     */
    static boolean is64Bit(CommandExecutor t) throws Exception {
        CommandResult result = t.execute(new SystemInfoCommand(SystemQuery.GETCONF_LONG_BIT));
        if (!result.isSuccess()) {
            return true;
        }
        return result.getOutput().contains("64");
    }

    /**
     * Determine the agent to install for the container's shell. Throws
     * {@link com.zendeno.frontend.docker.AttachFailure.UnsupportedPlatform} for a
     * platform the agent does not support.
     */
    static AgentTarget detectTarget(CommandExecutor t) throws AttachFailure, IOException, InterruptedException {
        boolean is64Bit;
        String shellUname;
        try {
            is64Bit = is64Bit(t);
            shellUname = detectUname(t);
        } catch (IOException | RemoteCommandException | AttachFailure e) {
            throw e;
        } catch (Exception e) {
            // other failures are unwrapped to their underlying cause
            throw unwrapIOException(e);
        }
        RemoteMachine platform = null;
        if (shellUname != null) {
            if (shellUname.contains("linux")) {
                if (shellUname.contains("arm") || shellUname.contains("aarch64")) {
                    platform = RemoteMachine.LINUX_ARM;
                } else if (shellUname.contains("ppc64le")) {
                    platform = RemoteMachine.LINUX_PPC64LE;
                } else {
                    platform = RemoteMachine.LINUX_X86;
                }
            } else if (shellUname.contains("cygwin")) {
                platform = RemoteMachine.WINDOWS;
            } else if (shellUname.contains("aix")) {
                throw new AttachFailure.UnsupportedPlatform(14);
            } else if (shellUname.contains("darwin")) {
                platform = RemoteMachine.MACOS;
            } else if (shellUname.contains("freebsd")) {
                throw new AttachFailure.UnsupportedPlatform(14);
            } else if (shellUname.contains("solaris") || shellUname.contains("sunos")) {
                throw new AttachFailure.UnsupportedPlatform(12);
            }
        }
        if (platform == null) {
            throw new AttachFailure.UnknownPlatform();
        }
        return new AgentTarget(platform, is64Bit);
    }

    /**
     * Unwrap up to ten levels of {@code RuntimeException} causes. An {@link IOException}
     * is returned as is, other causes are wrapped in one; a {@link RemoteCommandException}
     * or an {@link InterruptedException} is rethrown.
     */
    static IOException unwrapIOException(Exception e) throws InterruptedException {
        Throwable t = e;
        for (int i = 0; i < 10 && t instanceof RuntimeException && !(t instanceof RemoteCommandException); i++) {
            if (t.getCause() == null) {
                break;
            }
            t = t.getCause();
        }
        if (t instanceof IOException) {
            return (IOException) t;
        }
        if (t instanceof RemoteCommandException) {
            throw (RemoteCommandException) t;
        }
        if (t instanceof InterruptedException) {
            throw (InterruptedException) t;
        }
        return new IOException(t);
    }

    /**
     * The agent archive on the frontend's host, located in the user config area
     * ({@code agents/<version>/}).
     * The file may not exist yet; {@link #ensureAgent} downloads it on demand.
     */
    static File agentFile(RemoteMachine target, boolean alternative) {
        File dir = new File(ConfigManager.getInstance().getUserConfigDir(), "agents/" + ConfigManager.VERSION);
        dir.mkdirs();
        return new File(dir, agentFileName(target, alternative));
    }

    static String agentFileName(RemoteMachine target, boolean alternative) {
        return "zendeno_agent_" + target.platformName(alternative) + "_" + ConfigManager.VERSION.replace('.', '_') + target.fileExtension();
    }

    /**
     * Download the agent archive for the target container/host to the given file. Returns
     * {@code null} on success, or a human-readable error message otherwise.
     */
    private static String downloadAgent(File dest, AgentDownloadListener listener) {
        if (Boolean.getBoolean(SIMULATE_FAILURE_PROPERTY)) {
            return "Simulated download failure";
        }
        String url = DOWNLOAD_BASE_URL + dest.getName();
        File tempFile = new File(dest.getAbsolutePath() + ".download");
        deleteFile(tempFile);
        try (Downloader downloader = listener.createDownloader()) {
            System.setProperty("install4j.proxyDialogOnEDT", "true");
            try {
                downloader.connect(url).download(tempFile, -1, false);
                if (!tempFile.isFile()) {
                    return "File not found: " + tempFile;
                }
                long length = tempFile.length();
                if (length < 1000000L) {
                    return "File too small: " + tempFile + ": " + length + " bytes";
                }
            } catch (UserCanceledException e) {
                return "The download was canceled";
            } catch (IOException e) {
                e.printStackTrace();
                return ErrorReporter.describe(e);
            } catch (Exception e) {
                e.printStackTrace();
                return e.toString();
            }
        }
        if (!Boolean.getBoolean("zendeno.noAgentChecksums")) {
            String result = verifyChecksum(tempFile, url);
            if (result != null) {
                return result;
            }
        }
        deleteFile(dest);
        if (!tempFile.renameTo(dest)) {
            try {
                FileUtil.copy(tempFile, dest);
                deleteFile(tempFile);
            } catch (IOException e) {
                deleteFile(dest);
                e.printStackTrace();
                return e.toString();
            }
        }
        return null;
    }

    private static void deleteFile(File file) {
        if (file.isFile() && !file.delete()) {
            if (file.isFile()) {
                // retry once after two seconds
                LockSupport.parkNanos(2000000000L);
                file.delete();
            }
        }
    }

    private static String verifyChecksum(File file, String downloadUrl) {
        String result = null;
        try (TextRequestHandler textRequestHandler = new TextRequestHandler(1)) {
            String checksumUrl = downloadUrl + ".sha256";
            TextRequestHandler.TextResponse textResponse = textRequestHandler.connect(checksumUrl).getTextResponse();
            if (!textResponse.isSuccess()) {
                System.err.println("could not download " + checksumUrl + ": " + textResponse.getResponseCode());
            } else {
                String checksumLine = textResponse.getText().lines().findFirst().orElseThrow().trim();
                String fileChecksum = FileChecksums.calculate(file, false, true).toHexString();
                if (!checksumLine.equals(fileChecksum)) {
                    long length = file.length();
                    result = "sha256 of " + file + " (" + downloadUrl + ", length: " + length + ") does not match: " + fileChecksum + " != " + checksumLine;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Ensure the agent archive for the target platform is present locally, creating or
     * downloading it if it is missing.
     */
    static File ensureAgent(AgentDownloadListener mainFrame, RemoteMachine remoteMachine) throws AttachFailure.AgentInstallFailure {
        File dest = agentFile(remoteMachine, false);
        if (!dest.isFile()) {
            AgentArchiveBuilder.writeAgentArchive(dest, remoteMachine);
        }
        if (!dest.isFile() || Boolean.getBoolean(SIMULATE_FAILURE_PROPERTY)) {
            mainFrame.onProgress(AttachPhase.DOWNLOADING_AGENT, -1, -1);
            String message = downloadAgent(dest, mainFrame);
            if (message != null) {
                String choice = mainFrame.onDownloadError(message, dest, remoteMachine);
                if (choice != null) {
                    throw new AttachFailure.AgentInstallFailure(choice);
                }
            }
        }
        return dest;
    }

    /** Callbacks for the agent download. */
    public interface AgentDownloadListener {
        /**
         * Reports the current phase together with progress values, {@code -1} if unknown.
         */
        void onProgress(AttachPhase phase, long transferred, long total);
        /**
         * Called when an agent download fails.
         *
         * @return a message to abort the attach with, or {@code null} to continue
         */
        String onDownloadError(String message, File file, RemoteMachine targetPlatform);
        /**
         * Create a {@link Downloader} for downloading the agent file. The caller is
         * responsible for closing the resource.
         */
        Downloader createDownloader();
    }

    public static String agentDownloadUrl(RemoteMachine target, boolean alternative) {
        return AgentInstaller.DOWNLOAD_BASE_URL + agentFileName(target, alternative);
    }
}
