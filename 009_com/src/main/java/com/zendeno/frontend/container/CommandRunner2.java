/*
 * Makes sure a profiling agent can be installed on a target reached through a CommandRunner, and
 * that the agent archive exists locally. The command helpers run batches that create the agent
 * directories, add or remove file permissions, and probe the target's OS name and word size.
 * detectAgentTarget turns that probe into a ProfilerRegistry platform. ensureAgent uses the local
 * archive if it is present; otherwise it downloads it, checks its size and SHA-256, and moves it
 * into place. If that fails, it asks for an archive already on disk. Download errors pass between
 * helpers as message strings, null meaning success, and reach callers as RemoteSetupException
 * subclasses.
 */
package com.zendeno.frontend.container;

import com.welneria.framework.io.StreamUtil;
import com.welneria.framework.gui.AppFrame;
import com.welneria.framework.gui.BackgroundTask;
import com.welneria.framework.gui.EdtRunner;
import com.google.common.io.Files;
import com.install4j.api.context.DefaultUnattendedProgressInterface;
import com.install4j.api.context.UserCanceledException;
import com.install4j.runtime.installer.helper.content.Downloader;
import com.install4j.runtime.installer.helper.content.TextRequestHandler;
import com.zendeno.platform.ProfilerRegistry;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.exec.ContainerCommand;
import com.zendeno.model.Configuration;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.locks.LockSupport;

public class CommandRunner2 {
    public static final String SIMULATE_DOWNLOAD_FAILURE = "zendeno.simulateAgentDownloadFailure";
    public static final String DOWNLOAD_URL_PREFIX = "https://download.vendor.example/agents/";
    /**
     * Read once when the class loads. When true, setAgentPermissions and revokeWriteAccess return
     * without running any command.
     */
    private static final boolean KEEP_SSH_FILE_RIGHTS = Boolean.getBoolean("zendeno.keepSshFileRights");

    /**
     * The three MKDIR commands run in one batch, parent first, so each directory exists before its
     * child is created. homeDir is joined to the relative paths by plain concatenation, so it must
     * already end with a separator.
     */
    static void makeAgentDirectories(String homeDir, String id, CommandRunner runner) throws Exception {
        runner.executeBatch(
            new ContainerCommand.PathCommand(ContainerCommand.FileOperation.MKDIR, homeDir + ".zendeno15"),
            new ContainerCommand.PathCommand(ContainerCommand.FileOperation.MKDIR, homeDir + ".zendeno15/agent"),
            new ContainerCommand.PathCommand(ContainerCommand.FileOperation.MKDIR, homeDir + AttachSession.getAgentDirPath(id))
        );
    }

    /**
     * Adds or removes read and execute rights as a symmetric pair of six-command batches on the
     * same paths. The agent directory gets recursive read, both directory levels get execute so
     * they can be traversed, and the executable and netcat files get execute.
     */
    static void setAgentPermissions(String homeDir, String jar, CommandRunner runner, boolean makeReadable) throws Exception {
        if (KEEP_SSH_FILE_RIGHTS) return;
        String agentDir = homeDir + AttachSession.getAgentDirPath(jar);
        if (makeReadable) {
            runner.executeBatch(
                new ContainerCommand.PathCommand(ContainerCommand.FileOperation.CHMOD_ADD_READ, homeDir + ".zendeno15/agent"),
                new ContainerCommand.PathCommand(ContainerCommand.FileOperation.CHMOD_ADD_READ_RECURSIVE, agentDir),
                new ContainerCommand.PathCommand(ContainerCommand.FileOperation.CHMOD_ADD_EXECUTE, homeDir + ".zendeno15/agent"),
                new ContainerCommand.PathCommand(ContainerCommand.FileOperation.CHMOD_ADD_DIR_EXECUTE, agentDir),
                new ContainerCommand.PathCommand(ContainerCommand.FileOperation.CHMOD_ADD_EXECUTE, homeDir + AttachSession.getExecutablePath(jar)),
                new ContainerCommand.PathCommand(ContainerCommand.FileOperation.CHMOD_ADD_NETCAT_EXECUTE, homeDir + AttachSession.getNetcatPath(jar))
            );
        } else {
            runner.executeBatch(
                new ContainerCommand.PathCommand(ContainerCommand.FileOperation.CHMOD_REMOVE_READ, homeDir + ".zendeno15/agent"),
                new ContainerCommand.PathCommand(ContainerCommand.FileOperation.CHMOD_REMOVE_READ_RECURSIVE, agentDir),
                new ContainerCommand.PathCommand(ContainerCommand.FileOperation.CHMOD_REMOVE_EXECUTE, homeDir + ".zendeno15/agent"),
                new ContainerCommand.PathCommand(ContainerCommand.FileOperation.CHMOD_REMOVE_DIR_EXECUTE, agentDir),
                new ContainerCommand.PathCommand(ContainerCommand.FileOperation.CHMOD_REMOVE_EXECUTE, homeDir + AttachSession.getExecutablePath(jar)),
                new ContainerCommand.PathCommand(ContainerCommand.FileOperation.CHMOD_REMOVE_NETCAT_EXECUTE, homeDir + AttachSession.getNetcatPath(jar))
            );
        }
    }

    /**
     * Strips write permission recursively from path in a single command. Like setAgentPermissions,
     * it is skipped when KEEP_SSH_FILE_RIGHTS is set.
     */
    public static void revokeWriteAccess(String path, CommandRunner runner) throws Exception {
        if (KEEP_SSH_FILE_RIGHTS) return;
        runner.execute(new ContainerCommand.PathCommand(ContainerCommand.FileOperation.CHMOD_REMOVE_WRITE_RECURSIVE, path));
    }

    /**
     * Tries the narrower uname query first and falls back to the full one only if that fails. The
     * output is lower-cased so detectAgentTarget can match plain substrings such as "linux".
     * Returns null when both queries fail.
     */
    static String probeSystemType(CommandRunner runner) throws Exception {
        String sys;
        com.welneria.remote.access.shell.RemoteShell.Result result = runner.execute(new ContainerCommand.SystemInfoCommand(ContainerCommand.SystemInfoType.UNAME_M_S));
        if (!result.isSuccess()) result = runner.execute(new ContainerCommand.SystemInfoCommand(ContainerCommand.SystemInfoType.UNAME_A));
        sys = result.isSuccess() ? result.getOutput().toLowerCase() : null;
        return sys;
    }

    /**
     * A failing getconf call counts as 64-bit. On success, output "64" gives true and "32" gives
     * false.
     */
    static boolean is64Bit(CommandRunner runner) throws Exception {
        com.welneria.remote.access.shell.RemoteShell.Result result = runner.execute(new ContainerCommand.SystemInfoCommand(ContainerCommand.SystemInfoType.GETCONF_LONG_BIT));
        if (!result.isSuccess()) return true;
        else return result.getOutput().contains("64");
    }

    /**
     * Probes the word size before the OS name, then picks the platform by substring. Some
     * recognised systems are rejected with PlatformVersionUnsupportedException, and an unknown or
     * null name gives PlatformUnsupportedException. For example, "linux aarch64" with 64-bit
     * output yields LINUX_ARM with is64 true.
     */
    static CommandResult detectAgentTarget(CommandRunner runner) throws RemoteSetupException, IOException, InterruptedException {
        String uname;
        boolean is64;
        try {
            is64 = is64Bit(runner);
            uname = probeSystemType(runner);
        } catch (IOException | com.welneria.remote.access.shell.RemoteShellException | RemoteSetupException ex) {
            throw ex;
        } catch (Exception ex) {
            // Other exceptions go through toIOException, which may throw a RemoteShellException or
            // InterruptedException instead of returning.
            throw toIOException(ex);
        }
        ProfilerRegistry platform = null;
        if (uname != null) {
            // The order of tests matters: "linux" is checked before anything else, then
            // "arm"/"aarch64" before "ppc64le", and any other Linux falls through to LINUX_X86.
            if (uname.contains("linux")) {
                if (uname.contains("arm") || uname.contains("aarch64")) {
                    platform = ProfilerRegistry.LINUX_ARM;
                } else if (uname.contains("ppc64le")) {
                    platform = ProfilerRegistry.LINUX_PPC64LE;
                } else {
                    platform = ProfilerRegistry.LINUX_X86;
                }
            } else if (uname.contains("cygwin")) {
                platform = ProfilerRegistry.WINDOWS;
            } else if (uname.contains("aix")) {
                throw new RemoteSetupException.PlatformVersionUnsupportedException(14);
            } else if (uname.contains("darwin")) {
                platform = ProfilerRegistry.MACOS;
            } else if (uname.contains("freebsd")) {
                throw new RemoteSetupException.PlatformVersionUnsupportedException(14);
            } else if (uname.contains("solaris") || uname.contains("sunos")) {
                throw new RemoteSetupException.PlatformVersionUnsupportedException(12);
            }
        }
        // Reached when the probe returned null or matched none of the names above.
        if (platform == null) throw new RemoteSetupException.PlatformUnsupportedException();
        return new CommandResult(platform, is64);
    }

    /**
     * Unwraps up to ten levels of RuntimeException causes, stopping at a RemoteShellException or a
     * null cause. An IOException found this way is returned for the caller to throw.
     * RemoteShellException and InterruptedException are rethrown directly, and anything else is
     * wrapped in a new IOException.
     */
    static IOException toIOException(Exception ex) throws InterruptedException {
        Throwable cause = ex;
        for (int j = 0; j < 10 && cause instanceof RuntimeException && !(cause instanceof com.welneria.remote.access.shell.RemoteShellException); j++) {
            Throwable parent = cause.getCause();
            if (parent == null) break;
            cause = parent;
        }
        if (cause instanceof IOException) return (IOException)cause;
        else if (cause instanceof com.welneria.remote.access.shell.RemoteShellException) throw (com.welneria.remote.access.shell.RemoteShellException)cause;
        else if (cause instanceof InterruptedException) throw (InterruptedException)cause;
        else return new IOException(cause);
    }

    static File getAgentFile(ProfilerRegistry platform, boolean is64) {
        // Archives are cached under the data directory in a subfolder per build number. The mkdirs
        // result is not checked.
        File agentDir = new File(Configuration.getInstance().getDataDirectory(), "agents/" + FrontendApplication.BUILD_NUMBER);
        agentDir.mkdirs();
        return new File(agentDir, agentFileName(platform, is64));
    }

    static String agentFileName(ProfilerRegistry platform, boolean is64) {
        // The dots in the version become underscores, so a version "1.2" contributes "1_2" to the
        // name.
        return "zendeno_agent_" + platform.getPlatformName(is64) + "_" + Configuration.VERSION.replace('.', '_') + platform.getArchiveSuffix();
    }

    /**
     * Returns null on success or an error message on failure. The download goes to a sibling
     * ".download" file, so a broken transfer never replaces the target. Each progress callback is
     * forwarded to BackgroundTask.updateProgress for dialogParent.
     */
    private static String downloadAgent(final File file, final Window dialogParent) {
        if (Boolean.getBoolean(SIMULATE_DOWNLOAD_FAILURE)) return "Simulated download failure";
        String url = DOWNLOAD_URL_PREFIX + file.getName();
        File tempFile = new File(file.getAbsolutePath() + ".download");
        deleteWithRetry(tempFile);
        try (Downloader downloader = new Downloader(1, new DefaultUnattendedProgressInterface() {
            @Override
            public void setPercentCompleted(int percent) {
                super.setPercentCompleted(percent);
                BackgroundTask.updateProgress(percent, dialogParent);
            }
        })) {
            System.setProperty("install4j.proxyDialogOnEDT", "true");
            downloader.connect(url).download(tempFile, -1, false);
            if (!tempFile.isFile()) return "File not found: " + tempFile;
            long fileSize = tempFile.length();
            // Any result under 1,000,000 bytes is rejected as incomplete, for example an error
            // page saved in place of the archive.
            if (fileSize < 1_000_000) return "File too small: " + tempFile + ": " + fileSize + " bytes";
        } catch (UserCanceledException ex) {
            return "The download was canceled";
        } catch (IOException ex) {
            ex.printStackTrace();
            return ErrorFormatter.describe(ex);
        } catch (Exception ex) {
            ex.printStackTrace();
            return ex.toString();
        }
        // The checksum runs on the temporary file, so a mismatch leaves any existing target
        // untouched. A system property can switch this check off.
        if (!Boolean.getBoolean("zendeno.noAgentChecksums")) {
            String sha256Error = verifySha256(tempFile, url);
            if (sha256Error != null) return sha256Error;
        }
        deleteWithRetry(file);
        // The old target is deleted first so the rename can succeed. If renaming fails, for
        // example across file systems, the file is copied and the temporary file deleted.
        boolean moved = tempFile.renameTo(file);
        if (!moved) {
            try {
                StreamUtil.copyFile(tempFile, file);
                deleteWithRetry(tempFile);
            } catch (IOException ex) {
                // The partial copy is removed so a later isFile check in ensureAgent does not
                // treat it as a valid archive.
                deleteWithRetry(file);
                ex.printStackTrace();
                return ex.toString();
            }
        }
        return null;
    }

    /**
     * Does nothing when f is not a regular file. If the first delete fails and the file is still
     * there, it waits two seconds and tries once more, ignoring the second result.
     */
    private static void deleteWithRetry(File f) {
        if (!f.isFile()) return;
        if (!f.delete() && f.isFile()) {
            LockSupport.parkNanos(2_000_000_000);
            f.delete();
        }
    }

    /**
     * Fetches the URL with a ".sha256" suffix and compares it with the file's hex digest. It
     * returns null on a match and a message otherwise. The labelled block lets a failed HTTP
     * response skip the comparison while still reaching the shared return.
     */
    private static String verifySha256(File file, String url) {
        String failureMessage = null;
        try (TextRequestHandler requestHandler = new TextRequestHandler(1)) {
            error: {
                String sha256Url = url + ".sha256";
                TextRequestHandler.TextResponse response = requestHandler.connect(sha256Url).getTextResponse();
                if (!response.isSuccess()) {
                    System.err.println("could not download " + sha256Url + ": " + response.getResponseCode());
                    failureMessage = "could not download " + sha256Url + ": " + response.getResponseCode();
                    break error;
                }
                // The expected value is the trimmed first line of the response. An empty body
                // throws from orElseThrow, and the catch below reports it as "could not be
                // verified".
                String expected = response.getText().lines().findFirst().orElseThrow().trim();
                String actual = com.welneria.framework.io.ChecksumUtil.compute(file, false, true).getHexDigest();
                if (!expected.equals(actual)) {
                    long length = file.length();
                    failureMessage = "sha256 of " + file + " (" + url + ", length: " + length + ") does not match: " + actual + " != " + expected;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            failureMessage = "sha256 of " + file + " (" + url + ") could not be verified: " + ex;
        }
        return failureMessage;
    }

    /**
     * The archive is downloaded only when the local file is missing or failure simulation is on.
     * Progress is reported with -1 for both byte counts because sizes are not known up front.
     */
    static File ensureAgent(Window parent, AttachProgressListener progressListener, ProfilerRegistry platform) throws RemoteSetupException.DownloadException {
        File agentFile = getAgentFile(platform, false);
        if (!agentFile.isFile() || Boolean.getBoolean(SIMULATE_DOWNLOAD_FAILURE)) {
            progressListener.onProgress(AttachPhase.DOWNLOADING_AGENT, -1, -1L);
            String msg = downloadAgent(agentFile, parent);
            if (msg != null) {
                // The fallback is passed to EdtRunner.callOnEdt and offers an archive chosen
                // through AgentDownloadDialog. A chosen file is copied over agentFile and yields
                // null. Otherwise the copy error or the original download message is returned and
                // thrown as DownloadException.
                String fallbackError = EdtRunner.callOnEdt(() -> {
                    File existingAgentArchive = AgentDownloadDialog.locateAgentArchive(AppFrame.getFrame(), msg, platform, agentFile.getName());
                    if (existingAgentArchive != null) {
                        try {
                            Files.copy(existingAgentArchive, agentFile);
                            return null;
                        } catch (IOException ex) {
                            return ex.getMessage();
                        }
                    }
                    return msg;
                });
                if (fallbackError != null) throw new RemoteSetupException.DownloadException(fallbackError);
            }
        }
        return agentFile;
    }

    public static String agentDownloadUrl(ProfilerRegistry platform, boolean is64) {
        return DOWNLOAD_URL_PREFIX + agentFileName(platform, is64);
    }

    /**
     * Each phase looks up its localised label once, when the enum is initialised, and toString
     * returns it for display.
     */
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

    public interface AttachProgressListener {
        void onProgress(AttachPhase currentPhase, long totalBytesRead, long totalBytesToRead);
    }

    /**
     * Immutable pair returned by detectAgentTarget.
     */
    public static class CommandResult {
        public final ProfilerRegistry platform;
        public final boolean is64;

        public CommandResult(ProfilerRegistry platform, boolean is64) {
            this.platform = platform;
            this.is64 = is64;
        }
    }
}
