/*
 * Static helpers that prepare a remote host for attaching the agent: they create the agent
 * directories, change read, execute and write rights through a CommandRunner, and detect the
 * remote platform and bitness from uname and getconf output. Remote work is sent as PathCommand or
 * QueryCommand objects, and the KEEP_FILE_RIGHTS switch can turn all rights changes off. The agent
 * archive is cached in a per-build directory under the user config directory. ensureAgent
 * downloads it only when missing, reports the DOWNLOADING_AGENT phase to a ProgressListener and
 * turns any error text from downloadAgent into a DownloadException. A download must exist, reach a
 * minimum size and, unless a system property disables it, match a hosted sha256 file.
 */
package com.zendeno.frontend.docker;

import com.welneria.framework.archive.FileDigest;
import com.welneria.framework.gui.WaitDialogs;
import com.welneria.ssh.transport.channel.exec.ExecResult;
import com.welneria.ssh.transport.channel.exec.TunnelException;
import com.install4j.api.context.DefaultUnattendedProgressInterface;
import com.install4j.api.context.UserCanceledException;
import com.install4j.runtime.installer.helper.content.Downloader;
import com.install4j.runtime.installer.helper.content.TextRequestHandler;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.docker.remote.elevated.PathCommand;
import com.zendeno.frontend.docker.remote.elevated.PathOperation;
import com.zendeno.frontend.docker.remote.elevated.QueryCommand;
import com.zendeno.frontend.docker.remote.elevated.QueryType;
import com.zendeno.probe.Platform;
import com.zendeno.config.ConfigManager;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.locks.LockSupport;

/**
 * Helpers for remote attach: agent directories and file rights on the target,
 * platform and bitness detection, and download of the agent archive.
 */
public class AgentDeployer {
    /**
     * Archive names are appended directly to this prefix, so it ends with a slash; downloadAgent
     * and agentDownloadUrl both build their URLs from it, and verifyChecksum adds .sha256 to the
     * result.
     */
    private static final String DOWNLOAD_BASE_URL = "https://downloads.example/zendeno/";
    // When set with -Djprofiler.keepSshFileRights=true, file rights on the
    // remote side are left unchanged.
    private static final boolean KEEP_FILE_RIGHTS = Boolean.getBoolean("zendeno.keepSshFileRights");

    /**
     * Phase of a remote attach, reported via {@link ProgressListener}.
     */
    public enum AttachPhase {
        /**
         * Each label is looked up from the message bundle once, when the enum is first loaded, and
         * toString returns it so a phase prints as its localized text.
         */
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

    /**
     * Receives attach progress.
     */
    public interface ProgressListener {
        /**
         * @param phase   the current phase
         * @param current the current amount, or -1 when unknown
         * @param total   the total amount, or -1 when unknown
         */
        void onProgress(AttachPhase phase, long current, long total);
    }

    /**
     * Immutable result of detectTarget: the platform chosen from the uname output and the bitness
     * from getconf.
     */
    public static class AgentTarget {
        public final Platform platform;
        public final boolean is64Bit;

        public AgentTarget(Platform platform, boolean is64Bit) {
            this.platform = platform;
            this.is64Bit = is64Bit;
        }
    }

    /**
     * Creates the agent directories below the given base path.
     */
    static void createDirectories(String base, CommandRunner runner) throws Exception {
        // The parent .zendeno14 directory is created before its agent subdirectory. base is joined
        // without a separator, so it must end with one: /home/u/ gives /home/u/.zendeno14 and
        // /home/u/.zendeno14/agent, while /home/u would give /home/u.zendeno14.
        runner.execute(new PathCommand(PathOperation.MKDIR, base + ".zendeno14"));
        runner.execute(new PathCommand(PathOperation.MKDIR,
                base + ".zendeno14/agent"));
        // The data directory suffix comes from ContainerLister, so these paths stay in step with
        // the ones used there.
        runner.execute(new PathCommand(PathOperation.MKDIR,
                base + ContainerLister.DATA_DIR_SUFFIX));
    }

    /**
     * Grants or revokes read and execute rights on the agent files, unless file
     * rights are kept.
     */
    static void setPermissions(String base, CommandRunner runner, boolean launchedByOtherUser) throws Exception {
        // The ExecResult of each command is not checked here; only a thrown exception stops the
        // sequence partway through.
        if (!KEEP_FILE_RIGHTS) {
            // True grants rights so another user can read and run the agent; false takes away the
            // same six rights, in the same order, for the same paths.
            if (launchedByOtherUser) {
                // grant: read before execute
                runner.execute(
                        new PathCommand(PathOperation.CHMOD_ADD_READ,
                                base + ".zendeno14/agent"));
                runner.execute(new PathCommand(
                        PathOperation.CHMOD_ADD_READ_RECURSIVE,
                        base + ContainerLister.DATA_DIR_SUFFIX));
                runner.execute(new PathCommand(
                        PathOperation.CHMOD_ADD_EXECUTE, base + ".zendeno14/agent"));
                runner.execute(new PathCommand(
                        PathOperation.CHMOD_ADD_DIR_EXECUTE,
                        base + ContainerLister.DATA_DIR_SUFFIX));
                // The launcher and netcat paths also come from ContainerLister suffixes, so they
                // must match where those files are placed.
                runner.execute(new PathCommand(
                        PathOperation.CHMOD_ADD_EXECUTE, base + ContainerLister.LAUNCHER_SUFFIX));
                runner.execute(
                        new PathCommand(PathOperation.CHMOD_ADD_NETCAT_EXECUTE,
                                base + ContainerLister.NETCAT_SUFFIX));
            } else {
                // revoke the same rights
                runner.execute(new PathCommand(
                        PathOperation.CHMOD_REMOVE_READ, base + ".zendeno14/agent"));
                runner.execute(new PathCommand(
                        PathOperation.CHMOD_REMOVE_READ_RECURSIVE,
                        base + ContainerLister.DATA_DIR_SUFFIX));
                runner.execute(new PathCommand(
                        PathOperation.CHMOD_REMOVE_EXECUTE, base + ".zendeno14/agent"));
                runner.execute(new PathCommand(
                        PathOperation.CHMOD_REMOVE_DIR_EXECUTE,
                        base + ContainerLister.DATA_DIR_SUFFIX));
                runner.execute(
                        new PathCommand(PathOperation.CHMOD_REMOVE_EXECUTE,
                                base + ContainerLister.LAUNCHER_SUFFIX));
                runner.execute(
                        new PathCommand(PathOperation.CHMOD_REMOVE_NETCAT_EXECUTE,
                                base + ContainerLister.NETCAT_SUFFIX));
            }
        }
    }

    /**
     * Removes write rights recursively below the given path, unless file rights
     * are kept.
     */
    public static void revokeWriteAccess(String base, CommandRunner runner) throws Exception {
        if (!KEEP_FILE_RIGHTS) {
            // The recursive write removal is applied to base itself, not to a subdirectory below
            // it.
            runner.execute(
                    new PathCommand(PathOperation.CHMOD_REMOVE_WRITE_RECURSIVE, base));
        }
    }

    /**
     * {@code uname -m -s} with a {@code uname -a} fallback. Returns the
     * lowercased first successful output, or null when both fail.
     */
    static String detectUname(CommandRunner runner) throws Exception {
        // Failure is read from the command result rather than caught as an exception, so a failing
        // first query simply moves on to the fallback.
        ExecResult result = runner.execute(new QueryCommand(
                QueryType.UNAME_M_S));
        if (!result.isSuccess()) {
            // The fallback runs only when the first query fails; if it fails as well, result stays
            // failed and null is returned.
            result = runner.execute(new QueryCommand(QueryType.UNAME_A));
        }
        if (result.isSuccess()) {
            // Lowercasing lets detectTarget match its lowercase keywords; for example Linux x86_64
            // becomes linux x86_64.
            return result.getOutput().toLowerCase();
        }
        return null;
    }

    /**
     * Bitness via {@code getconf LONG_BIT}. A failing command defaults to 64-bit.
     */
    static boolean is64BitOs(CommandRunner runner) throws Exception {
        ExecResult result = runner.execute(new QueryCommand(QueryType.GETCONF_LONG_BIT));
        if (!result.isSuccess()) {
            // A failing getconf counts as 64-bit rather than aborting detection.
            return true;
        }
        // Matched as a substring: output 64 gives true, output 32 gives false.
        return result.getOutput().contains("64");
    }

    /**
     * Detects platform and bitness; throws when the uname output names an OS
     * this build has no agent for (including the Solaris family).
     */
    static AgentTarget detectTarget(CommandRunner runner) throws SshException, IOException, InterruptedException {
        boolean is64Bit;
        String uname;
        try {
            // Bitness is queried before uname, and both queries go through the same runner.
            is64Bit = is64BitOs(runner);
            uname = detectUname(runner);
        } catch (IOException | TunnelException | SshException e) {
            throw e;
        } catch (Exception e) {
            throw unwrapException(e);
        }
        Platform platform = null;
        if (uname != null) {
            // Checks run in order and the first match wins. linux is tested before the other
            // keywords, and within it arm or aarch64 comes before ppc64le: linux aarch64 maps to
            // LINUX_ARM, and linux x86_64 falls through to LINUX_X86.
            if (uname.contains("linux")) {
                if (uname.contains("arm") || uname.contains("aarch64")) {
                    platform = Platform.LINUX_ARM;
                } else if (uname.contains("ppc64le")) {
                    platform = Platform.LINUX_PPC64LE;
                } else {
                    platform = Platform.LINUX_X86;
                }
            } else if (uname.contains("cygwin")) {
                platform = Platform.WINDOWS;
            } else if (uname.contains("aix")) {
                platform = Platform.AIX;
            } else if (uname.contains("freebsd")) {
                platform = Platform.FREEBSD_X86;
            } else if (uname.contains("darwin")) {
                platform = Platform.MACOS;
            } else if (uname.contains("solaris") || uname.contains("sunos")) {
                // Solaris and SunOS get their own exception, built with 12, instead of the generic
                // unsupported-platform one.
                throw new SshException.UnsupportedPlatformVersionException(12);
            }
        }
        // Reached when uname failed and is null, or when it matched none of the keywords above.
        if (platform == null) {
            throw new SshException.PlatformNotSupportedException();
        }
        return new AgentTarget(platform, is64Bit);
    }

    /** Walks up to ten wrapping runtime exceptions to the underlying cause */
    static IOException unwrapException(Exception e) throws InterruptedException {
        Throwable ex = e;
        // Causes are followed only through RuntimeExceptions that are not TunnelExceptions,
        // stopping after ten steps or at a missing cause. For example, a RuntimeException wrapping
        // a RuntimeException wrapping an IOException takes two steps, and that IOException is what
        // gets returned.
        for (int i = 0; i < 10 && ex instanceof RuntimeException && !(ex instanceof TunnelException); i++) {
            if (ex.getCause() != null) {
                ex = ex.getCause();
            } else {
                break;
            }
        }
        // The IOException is returned rather than thrown, so the caller throws it. TunnelException
        // and InterruptedException are rethrown, and anything else, such as a RuntimeException
        // without a cause, is wrapped in a new IOException.
        if (ex instanceof IOException) {
            return (IOException)ex;
        } else if (ex instanceof TunnelException) {
            throw (TunnelException)ex;
        } else if (ex instanceof InterruptedException) {
            throw (InterruptedException)ex;
        } else {
            return new IOException(ex);
        }
    }

    static File agentFile(Platform platform, boolean is64Bit) {
        // Archives are kept per build below agents/ in the user config directory, named by the
        // buildNumber variable or the given default. mkdirs runs on every call and its result is
        // ignored, since an existing directory is fine.
        File agentDir = new File(ConfigManager.getInstance().getUserConfigDir(), "agents/" + ConfigManager.getCompilerVariableOr("buildNumber", "@BUILD_NUMBER@"));
        agentDir.mkdirs();
        return new File(agentDir, agentFileName(platform, is64Bit));
    }

    static String agentFileName(Platform platform, boolean is64Bit) {
        // Dots in the version become underscores, so a version a.b.c gives zendeno_agent_, then
        // the platform's secondary name, then _a_b_c and the platform's archive extension.
        return "zendeno_agent_" + platform.getSecondaryName(is64Bit) + "_" + ConfigManager.VERSION.replace('.', '_') + platform.archiveExtension();
    }

    /**
     * @param ownerWindow the window that shows the download progress
     */
    private static String downloadAgent(File agentFile, Window ownerWindow) {
        // The local file name doubles as the remote one, so the URL and the cached archive name
        // agree.
        String downloadUrl = DOWNLOAD_BASE_URL + agentFile.getName();
        // Percentages reported by the downloader are also pushed to the wait dialog of
        // ownerWindow.
        Downloader downloader = new Downloader(1, new DefaultUnattendedProgressInterface() {
            @Override
            public void setPercentCompleted(int percentCompleted) {
                super.setPercentCompleted(percentCompleted);
                WaitDialogs.updateProgress(percentCompleted, ownerWindow);
            }
        });
        try {
            // System.setProperty changes a JVM-wide setting, and it stays in place after this
            // method returns.
            System.setProperty("install4j.proxyDialogOnEDT", "true");
            try {
                // The method returns null on success and a message otherwise; ensureAgent turns a
                // non-null message into a DownloadException.
                downloader.connect(downloadUrl).download(agentFile, -1, false);
                if (!agentFile.isFile()) {
                    return "File not found: " + agentFile;
                } else {
                    // Anything below 1,000,000 bytes is rejected: a 999,999-byte file gives the
                    // File too small message.
                    if (agentFile.length() < 1000000) {
                        return "File too small: " + agentFile + ": " + agentFile.length() + " bytes";
                    }
                }
            } catch (UserCanceledException e) {
                return "The download was canceled";
            } catch (IOException e) {
                e.printStackTrace();
                return SshErrorHandler.describeIoException(e);
            } catch (Exception e) {
                e.printStackTrace();
                return e.toString();
            }
        } finally {
            // The finally block also closes the downloader on each early return and on every
            // exception path.
            downloader.close();
        }

        // The checksum check runs unless the system property zendeno.noAgentChecksums is true, and
        // its result, null when it passes, becomes this method's result.
        if (!Boolean.getBoolean("zendeno.noAgentChecksums")) {
            return verifyChecksum(agentFile, downloadUrl);
        }
        return null;
    }

    /**
     * Checks the agent archive against the hosted .sha256 next to the file.
     * Best effort: a missing/unfetchable .sha256 is not treated as corruption.
     * On a real mismatch the corrupted file is deleted and an error is returned.
     */
    private static String verifyChecksum(File agentFile, String downloadUrl) {
        String checksumError = null;
        // try-with-resources closes the request handler however the block ends.
        try (TextRequestHandler textRequestHandler = new TextRequestHandler(1)) {
            String checksumUrl = downloadUrl + ".sha256";
            TextRequestHandler.TextResponse textResponse = textRequestHandler.connect(checksumUrl).getTextResponse();
            // A failed checksum request only logs the response code and leaves checksumError null,
            // so the download counts as good.
            if (!textResponse.isSuccess()) {
                // could not download the checksum
                System.err.println("could not download " + checksumUrl + ": " + textResponse.getResponseCode());
            } else {
                // the first line holds the digest
                String expectedSha256 = textResponse.getText().lines().findFirst().orElseThrow().trim();
                // Only the first line of the response, trimmed, is taken as the expected digest.
                // An empty response makes orElseThrow throw, which the catch below logs and treats
                // as no error. The comparison is exact, so both digests must use the same letter
                // case.
                String actualSha256 = FileDigest.compute(agentFile, false, true).getDigest();
                if (!expectedSha256.equals(actualSha256)) {
                    // The length is read before deletion so the message can still report it.
                    long length = agentFile.length();
                    // If the first delete fails while the file still exists, the code waits two
                    // seconds and tries once more; the result of the second attempt is ignored.
                    if (!agentFile.delete() && agentFile.isFile()) {
                        LockSupport.parkNanos(2_000_000_000L); // sleep
                        agentFile.delete();
                    }
                    checksumError = "sha256 of " + agentFile + " (" + downloadUrl + ", length: " + length + ") does not match: " +
                            actualSha256 + " != " + expectedSha256;
                }
            }
        } catch (Exception e) {
            // Any exception is printed and leaves checksumError null, so an unreadable checksum
            // never blocks the attach.
            e.printStackTrace();
        }
        return checksumError;
    }

    /**
     * Ensures the agent archive for the given platform exists in the local
     * agent directory, downloading it when necessary.
     */
    static File ensureAgent(Window ownerWindow, ProgressListener listener, Platform platform) throws SshException.DownloadException {
        // An archive already on disk is reused as is, without the size check or checksum being run
        // again.
        File agent = agentFile(platform, false);
        if (!agent.isFile()) {
            // -1 for both amounts marks progress as unknown, and the phase is reported only when a
            // download actually starts.
            listener.onProgress(AttachPhase.DOWNLOADING_AGENT, -1, -1);
            String errorMessage = downloadAgent(agent, ownerWindow);
            if (errorMessage != null) {
                throw new SshException.DownloadException(errorMessage);
            }
        }
        return agent;
    }

    public static String agentDownloadUrl(Platform platform, boolean is64Bit) {
        // Built from the same name as the cached file, so it matches the URL downloadAgent fetches
        // for that platform and bitness.
        return DOWNLOAD_BASE_URL + agentFileName(platform, is64Bit);
    }
}
