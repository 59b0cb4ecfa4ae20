/*
 * Runs the install and attach commands of AttachSession on the local machine, either as a plain
 * process or through CommandLauncher when a container mode is set in the settings. The platform is
 * detected once per JVM, cached in a static field, and copied into platform and is64Bit by each
 * constructor. Commands, downloads and streams all go through LocalConnector. A CommandException
 * from CommandLauncher switches the settings to DISABLED and queues the registered ResetCallback
 * on the event dispatch thread. The attach factories return inner classes implementing LocalOwner,
 * so ownerOf can map a JvmInstance back to the installer that created it.
 */
package com.zendeno.frontend.container;

import com.install4j.api.Util;
import com.zendeno.platform.ProfilerRegistry;
import com.zendeno.agent.util.AgentUtils;
import com.zendeno.agent.util.WrappedInputStream;
import com.zendeno.attach.AgentBootstrap;
import com.zendeno.attach.AgentLoadException;
import com.zendeno.attach.AgentNotSupportedException;
import com.zendeno.attach.AgentSupport;
import com.zendeno.attach.AttachException;
import com.zendeno.attach.JvmInstance;
import com.zendeno.attach.PidAttach;
import com.zendeno.attach.SocketAttach;
import com.zendeno.attach.elevated.ProcessIdentity;
import com.zendeno.frontend.container.CommandRunner2.ProgressCallback;
import com.zendeno.frontend.container.CommandRunner2.Step;
import com.zendeno.frontend.container.ContainerSession.CommandExistsCommand;
import com.zendeno.frontend.container.ContainerSession.WriteFileCommand;
import com.zendeno.frontend.container.exec.CommandException;
import com.zendeno.frontend.container.exec.CommandLauncher;
import com.zendeno.frontend.exec.ContainerCommand;
import com.zendeno.frontend.exec.ContainerCommand.ContainerConfig;
import com.zendeno.frontend.exec.ContainerCommand.FileOperation;
import com.zendeno.frontend.exec.ContainerCommand.PathCommand;
import com.welneria.remote.ssh.client.ProcessRunner.Result;
import com.welneria.framework.io.StreamCollector;
import com.welneria.framework.io.StreamUtil;

import java.awt.EventQueue;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.zip.GZIPInputStream;

import net.n3.nanoxml.IXMLElement;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

public class LocalInstaller extends AttachSession {
    /**
     * Detection result shared by all instances; it is read and written only inside the
     * synchronized detectPlatform, so null just means no detection has run yet.
     */
    private static CommandRunner2.CommandResult cachedPlatform;

    /**
     * Set from outside and read later on the event dispatch thread by resetAndNotify; when it is
     * null, a reset happens without any notification.
     */
    private ResetCallback resetCallback;

    public LocalInstaller(ContainerType containerType, Consumer<String> logConsumer) {
        super(containerType, logConsumer);
        // On the first construction in a JVM this may start a probe process on platforms other
        // than Windows and macOS; later constructions reuse the cached result.
        CommandRunner2.CommandResult commandResult = detectPlatform();
        this.platform = commandResult.platform;
        this.is64Bit = commandResult.is64Bit;
    }

    public void setResetCallback(ResetCallback resetCallback) {
        this.resetCallback = resetCallback;
    }

    /**
     * Synchronized so that concurrent first calls probe only once. Windows asks install4j's Util,
     * macOS is taken as 64-bit, and any other platform runs a probe command through runProcess. If
     * the probe throws, is64Bit stays true and that result is still cached, so the probe is not
     * retried.
     */
    private static synchronized CommandRunner2.CommandResult detectPlatform() {
        if (cachedPlatform == null) {
            ProfilerRegistry registry = ProfilerRegistry.current();
            boolean is64Bit = true;
            if (registry == ProfilerRegistry.WINDOWS)
                is64Bit = Util.is64BitWindows();
            else if (registry != ProfilerRegistry.MACOS) {
                try {
                    is64Bit = CommandRunner2.probe64Bit(cc -> runProcess(cc.startProcess(), null));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            cachedPlatform = new CommandRunner2.CommandResult(registry, is64Bit);
        }
        return cachedPlatform;
    }

    @Override
    public boolean isAvailable() {
        // local installation is also available on 64-bit Windows and on macOS
        return super.isAvailable() || is64Bit && (platform == ProfilerRegistry.WINDOWS || platform == ProfilerRegistry.MACOS);
    }

    @Override
    protected DockerConnection createConnector() {
        return new LocalConnector();
    }

    @Override
    protected Result runCommand(List<String> command, InputStream jpenableBytes) throws Exception {
        ContainerSettings cfg = settings;
        LocalCommand cc = new LocalCommand(command.toArray(new String[0]));
        Process process;
        // In NONE mode the process is started directly. Otherwise a launch failure disables the
        // container settings before the exception is rethrown, so later commands run without
        // container mode.
        if (cfg.getMode() == ContainerMode.NONE)
            process = cc.startProcess();
        else {
            try {
                process = CommandLauncher.launch(cc);
            } catch (CommandException e) {
                resetAndNotify();
                throw e;
            }
        }

        // The jpenable bytes go to the process stdin before runProcess collects the output and
        // waits for the exit code.
        pipe(jpenableBytes, process.getOutputStream());
        return runProcess(process, null);
    }

    @Override
    protected void downloadFile(String agentZipPath, File tempFile, long fileSize, ProgressCallback progressCallback, Step downloadStep) throws Exception {
        // In NONE mode the file at agentZipPath is moved into tempFile by renaming and no progress
        // is reported. Otherwise CommandLauncher reports bytesRead against fileSize to the
        // progress callback for downloadStep.
        if (settings.getMode() == ContainerMode.NONE)
            new File(agentZipPath).renameTo(tempFile);
        else {
            try {
                CommandLauncher.download(agentZipPath, tempFile, true, bytesRead -> progressCallback.report(downloadStep, bytesRead, fileSize));
            } catch (CommandException e) {
                resetAndNotify();
                throw e;
            }
        }
    }

    @Override
    protected String getHostKey() {
        // A constant key, the same for every instance and every mode.
        return "!##local";
    }

    @Override
    protected boolean appendAttach(List<String> command, File file) {
        // When there is no session but a container mode is set, the attach file and the current
        // user and group ids are passed as options, and false is returned instead of delegating to
        // super.
        if (needsWrapperExecution()) {
            command.add("--attach-file=" + file.getAbsolutePath());
            command.add("--attach-user=" + ProcessIdentity.getUserId());
            command.add("--attach-group=" + ProcessIdentity.getGroupId());
            return false;
        }
        return super.appendAttach(command, file);
    }

    private boolean needsWrapperExecution() {
        return getSession() == null && settings.getMode() != ContainerMode.NONE;
    }

    public interface ResetCallback {
        void run();
    }

    /**
     * Runs its arguments through the jpenable executable in the agent install directory. The
     * constructor taking a raw command removes the prefix with skipPrefix, so typeArgs returns
     * only the plain arguments in both cases.
     */
    public static final class LocalCommand extends ContainerCommand {
        private final List<String> args;

        private LocalCommand(String... args) {
            this.args = Arrays.asList(args);
        }

        private LocalCommand(List<String> rawCommand) {
            super(rawCommand);
            args = skipPrefix(rawCommand);
        }

        @Override
        protected List<String> buildArgs(boolean stealthMode) {
            // stealthMode is ignored here, and the jpenable path is resolved from
            // AgentSupport.getInstallDir on each call.
            return prefixed(new File(AgentSupport.getInstallDir(), "jpenable").getAbsolutePath(), args);
        }

        @Override
        protected List<String> typeArgs() {
            return args;
        }
    }

    /**
     * Adapts a local Process to RemoteProcess. Without capture and without a log consumer, stderr
     * is copied to System.err by a started StreamCollector. Otherwise a Collector also forwards
     * stderr to the log consumer, but it is kept for readStderr only when capture is set, so
     * readStderr returns an empty string in every other case.
     */
    private static RemoteProcess wrapProcess(Process process, boolean capture, Consumer<String> logConsumer) {
        StreamCollector.Collector stderrCollector;
        if (!capture && logConsumer == null) {
            new StreamCollector(process.getErrorStream(), null, System.err).start();
            stderrCollector = null;
        } else {
            StreamCollector.Collector collector = new StreamCollector.Collector(process.getErrorStream(), false, true);
            StreamCollector.attach(collector, logConsumer, ERROR_STREAM);
            stderrCollector = capture ? collector : null;
        }

        return new RemoteProcess() {
            @Override
            public InputStream getStdout() {
                return process.getInputStream();
            }

            @Override
            public boolean isRunning() {
                return !process.isAlive();
            }

            @Override
            public void close() {
                process.destroy();
            }

            @Override
            public Integer getExitCode() {
                try {
                    // exitValue throws while the process is still running; that case and any other
                    // failure are reported as null.
                    return process.exitValue();
                } catch (Exception e) {
                    return null;
                }
            }

            @Override
            public OutputStream getStdin() {
                return process.getOutputStream();
            }

            @Override
            public void flush() {
                process.destroy();
            }

            @Override
            public void kill() {
                flush();
            }

            @Override
            public void waitFor() throws InterruptedException {
                process.waitFor();
            }

            @Override
            public void waitFor(long timeout, TimeUnit timeUnit) throws InterruptedException {
                process.waitFor(timeout, timeUnit);
            }

            @Override
            public String readStderr(Duration timeout) {
                return stderrCollector != null ? stderrCollector.read(timeout) : "";
            }

            @Override
            public void closeAndCheckResult(String actionDescription) throws IOException {
                // The finally block drains captured stderr and prints it when it is not blank,
                // even if the check in super throws.
                try {
                    RemoteProcess.super.closeAndCheckResult(actionDescription);
                } finally {
                    if (stderrCollector != null) {
                        String stderr = stderrCollector.drain();
                        if (!stderr.trim().isEmpty())
                            System.err.println(stderr);
                    }
                }
            }
        };
    }

    /**
     * Output is gathered by StreamCollector.collect first, then waitFor blocks for the exit code;
     * stdout and stderr in the Result come from the collector.
     */
    private static Result runProcess(Process p, Consumer<String> logConsumer) throws InterruptedException {
        StreamCollector.Result collectorResult = StreamCollector.collect(p.getInputStream(), p.getErrorStream(), logConsumer, ERROR_STREAM);
        int exitCode = p.waitFor();
        return new Result(exitCode, collectorResult.stdout, collectorResult.stderr);
    }

    public boolean hasSession() {
        return getSession() != null;
    }

    @Override
    public boolean hasContainer() {
        // True with an active session or with any container mode other than NONE.
        return hasSession() || getSettings().getMode() != ContainerMode.NONE;
    }

    /**
     * The settings are disabled at once on the calling thread, while the callback runs later
     * through invokeLater; its null check also happens then, so a callback set in the meantime
     * still runs.
     */
    private void resetAndNotify() {
        setSettings(ContainerSettings.DISABLED);
        EventQueue.invokeLater(() -> {
            if (resetCallback != null)
                resetCallback.run();
        });
    }

    /**
     * Lets ownerOf find the installer behind an attach object without knowing its concrete class.
     */
    private interface LocalOwner {
        LocalInstaller getOwner();
    }

    /**
     * Executes container commands for this installer. isConnected is always false, and every entry
     * point starts its process through startProcess and resets the settings when a
     * CommandException is thrown.
     */
    private class LocalConnector implements DockerConnection {

        @Override
        public boolean isConnected() {
            return false;
        }

        @Override
        public Result execute(ContainerCommand cc, boolean returnOutput) throws Exception {
            try {
                Process process = startProcess(getSettings(), cc);
                // Output is forwarded to the command's log consumer only when returnOutput is
                // true.
                return runProcess(process, returnOutput ? getLogConsumer(cc) : null);
            } catch (CommandException e) {
                resetAndNotify();
                throw e;
            }
        }

        @Override
        public Result executeWithInput(ContainerCommand cc, boolean returnOutput, InputStream stdin) throws Exception {
            try {
                Process process = startProcess(getSettings(), cc);
                pipe(stdin, process.getOutputStream());
                return runProcess(process, returnOutput ? getLogConsumer(cc) : null);
            } catch (CommandException e) {
                resetAndNotify();
                throw e;
            }
        }

        @Override
        public RemoteProcess openStream(ContainerCommand cc, boolean captureErrorOutput) throws Exception {
            try {
                Process process = startProcess(getSettings(), cc);
                return wrapProcess(process, captureErrorOutput, getLogConsumer(cc));
            } catch (CommandException e) {
                resetAndNotify();
                throw e;
            }
        }

        /**
         * Callers pass getSettings() on each call, so a reset by resetAndNotify takes effect for
         * the next command.
         */
        private Process startProcess(ContainerSettings cfg, ContainerCommand cc) throws IOException, CommandException {
            return cfg.getMode() == ContainerMode.NONE ? cc.startProcess() : CommandLauncher.launch(cc);
        }

        @Override
        public ProfilerRegistry resolveAgentVersion(boolean arm) {
            // Maps the host platform to the agent platform to fetch: Windows always gets
            // LINUX_X86, macOS gets LINUX_ARM or LINUX_X86 depending on arm, and any other
            // platform gets itself; arm matters only on macOS.
            CommandRunner2.CommandResult fallbackPlatform = detectPlatform();
            if (fallbackPlatform.platform == ProfilerRegistry.WINDOWS)
                return ProfilerRegistry.LINUX_X86;
            if (fallbackPlatform.platform == ProfilerRegistry.MACOS)
                return arm ? ProfilerRegistry.LINUX_ARM : ProfilerRegistry.LINUX_X86;
            return fallbackPlatform.platform;
        }

        @Override
        public boolean isReady() {
            return AgentUtils.isSupported();
        }

        @Override
        public boolean isRootRequired() {
            // This flag is passed into the WriteFileCommand and CommandExistsCommand that this
            // connector builds.
            return true;
        }

        @Override
        public boolean checkWritable(String filename, ContainerConfig containerConfig) throws Exception {
            // Writes a short shell header to the file through a write command; a successful exit
            // counts as writable, and the file is left with that content.
            return runInstall(new ByteArrayInputStream("#!/bin/sh\n".getBytes()),
                    new WriteFileCommand(filename, false, true).setConfig(containerConfig)).isSuccess();
        }

        private boolean hasArchiveFlag(ContainerConfig containerConfig, String flag) throws Exception {
            // Checks whether the named command exists in the target, using the output-returning
            // execute.
            return execute(new CommandExistsCommand(flag, isConnected(), isRootRequired()).setConfig(containerConfig), true).isSuccess();
        }

        @Override
        public Result installAgent(Window owner, ProgressCallback progressCallback, CommandRunner2.CommandResult commandResult,
                ContainerConfig containerConfig, String path) throws Exception {
            Result result = null;
            // The agent archive is downloaded before either install path is chosen.
            File agentZipFile = downloadAgent(owner, progressCallback, commandResult);

            // With tar available, the whole archive is piped to a single command. If gzip is also
            // available, the compressed bytes are sent and unpacked remotely; otherwise they are
            // decompressed locally and a plain untar is used.
            boolean hasTarGz = hasArchiveFlag(containerConfig, "tar");
            if (hasTarGz) {
                boolean gzip = hasArchiveFlag(containerConfig, "gzip");

                try (InputStream in = new WrappedInputStream(new FileInputStream(agentZipFile))) {
                    if (gzip)
                        return runInstall(in, new PathCommand(FileOperation.UNTAR_STDIN_GZIP, path).setConfig(containerConfig));
                    else
                        return runInstall(new GZIPInputStream(in), new PathCommand(FileOperation.UNTAR_STDIN, path).setConfig(containerConfig));
                }
            }

            // Fallback without tar: the archive is read locally and each entry becomes separate
            // commands, MKDIR for directories and a streamed write for files. The loop stops at
            // the first failed result, and it returns null when the archive holds no entry besides
            // "./".
            try (TarArchiveInputStream tin = new TarArchiveInputStream(new GZIPInputStream(new WrappedInputStream(new FileInputStream(agentZipFile))))) {
                for (TarArchiveEntry entry = tin.getNextEntry(); entry != null; entry = tin.getNextEntry()) {
                    String name = entry.getName();
                    if (name.equals("./"))
                        continue;

                    String fullPath = path + "/" + name;
                    if (entry.isDirectory()) {
                        result = execute(new PathCommand(FileOperation.MKDIR, fullPath).setConfig(containerConfig), true);
                    } else if (entry.isFile()) {
                        // tin is passed as the input, so only the bytes of the current tar entry
                        // are streamed to the write command.
                        result = runInstall(tin, new WriteFileCommand(fullPath, isConnected(), isRootRequired()).setConfig(containerConfig));
                        // 0x40 is the owner-execute bit (octal 0100) of the Unix mode; for
                        // example, mode 0755 sets it and 0644 does not, so only the first gets
                        // CHMOD_ADD_EXECUTE_USER.
                        boolean exec = result.isSuccess() && (entry.getMode() & 0x40) != 0;
                        if (exec) {
                            result = execute(new PathCommand(FileOperation.CHMOD_ADD_EXECUTE_USER, fullPath).setConfig(containerConfig), true);
                        }
                    } else {
                        // Other entry types, such as links, are only logged and leave result
                        // unchanged.
                        System.err.println("UNEXPECTED AGENT TAR ENTRY: " + entry);
                    }
                    if (result != null && !result.isSuccess()) break;
                }
            }

            return result;
        }

        /**
         * Streams in to the command's stdin with stderr captured. Stdout collection starts before
         * the copy, and closing stdin marks the end of input before the wait. On failure, a
         * nonzero exit code becomes an IOException carrying the flattened stderr; otherwise
         * closeAndCheckResult is tried for its own report and the original exception is rethrown.
         */
        private Result runInstall(InputStream in, ContainerCommand cc) throws Exception {
            RemoteProcess proc = openStream(cc, true);
            try {
                StreamCollector.Collector output = new StreamCollector.Collector(proc.getStdout(), false, true);
                StreamUtil.copy(in, proc.getStdin());
                proc.getStdin().close();
                proc.waitFor();
                proc.close();
                String stdout = output.get();
                return new Result(proc.getExitCode(), stdout, proc.readStderr(RemoteProcess.timeout));
            } catch (Exception e) {
                try {
                    proc.close();
                } catch (Throwable t) {
                    t.printStackTrace();
                }

                Integer exitCode = proc.getExitCode();
                if (exitCode != null && exitCode != 0) {
                    e.printStackTrace();
                    String details = proc.readStderr(RemoteProcess.timeout);
                    if (!details.isBlank()) {
                        // Line breaks are flattened into one line, for example "a\r\nb\n" becomes
                        // "a b".
                        String flattened = details.replace("\r", "").replace("\n", " ").trim();
                        if (!flattened.startsWith("\n")) flattened = "\n\n" + flattened;
                        details = ":" + flattened;
                    }
                    throw new IOException("Error during agent installation (" + exitCode + ")" + details);
                }
                try {
                    proc.closeAndCheckResult("error during agent installation");
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                throw e;
            }
        }
    }

    /**
     * Returns null for instances not created by a LocalInstaller, and also when that installer has
     * neither a session nor a container mode.
     */
    public static LocalInstaller ownerOf(JvmInstance jvmInstance) {
        if (jvmInstance instanceof LocalOwner) {
            LocalInstaller localInstaller = ((LocalOwner) jvmInstance).getOwner();
            if (localInstaller.hasContainer())
                return localInstaller;
        }
        return null;
    }

    @Override
    protected PidAttach createPidAttach(IXMLElement element) {
        return new LocalPidAttach(element);
    }

    @Override
    protected AgentBootstrap createBootstrap(IXMLElement element) {
        return new LocalFilteredAttach(element);
    }

    @Override
    protected SocketAttach createSocketAttach(IXMLElement element) {
        return new LocalSocketAttach(element);
    }

    /**
     * Bootstrap attach bound to this installer, whose attach does nothing while a container is in
     * use.
     */
    private class LocalFilteredAttach extends AgentBootstrap implements LocalOwner {

        public LocalFilteredAttach(IXMLElement element) {
            super(element);
        }

        @Override
        public LocalInstaller getOwner() {
            return LocalInstaller.this;
        }

        @Override
        public void attach(int pid, String fingerprint) throws AttachException, IOException, AgentLoadException, AgentNotSupportedException {
            // the bootstrap attach is skipped when a container is used
            if (!hasContainer())
                super.attach(pid, fingerprint);
        }
    }

    /**
     * Socket attach that only adds the owner link.
     */
    private class LocalSocketAttach extends SocketAttach implements LocalOwner {
        public LocalSocketAttach(IXMLElement element) {
            super(element);
        }

        @Override
        public LocalInstaller getOwner() {
            return LocalInstaller.this;
        }
    }

    /**
     * PID attach that only adds the owner link.
     */
    private class LocalPidAttach extends PidAttach implements LocalOwner {

        public LocalPidAttach(IXMLElement element) {
            super(element);
        }

        @Override
        public LocalInstaller getOwner() {
            return LocalInstaller.this;
        }
    }
}
