/*
 * Runs the attach helper commands as local processes instead of over SSH. Each command is started
 * directly, or through ProcessHelper when the login user has a substitute type. Local Process
 * objects are wrapped as SshProcess so that tunnel and transfer code written for SSH can drive
 * them. Host platform detection runs once and is cached in a static field shared by all sessions.
 * A PkexecException from an elevated launch resets the login user to no substitution and notifies
 * the ErrorListener on the AWT event thread. Entries, groups and records built from XML keep a
 * back reference to this session, which fromSession uses.
 */
package com.zendeno.frontend.docker;

import com.install4j.api.Util;
import com.zendeno.agent.util.AnsiSupport;
import com.zendeno.attach.AgentAttachException;
import com.zendeno.attach.AgentHandle;
import com.zendeno.attach.AgentLaunchException;
import com.zendeno.attach.AgentSettings;
import com.zendeno.attach.hotspot.AttachException;
import com.zendeno.attach.ProfiledJvm;
import com.zendeno.attach.ProfilerPaths;
import com.zendeno.attach.TerminatedJfr;
import com.zendeno.attach.elevated.FilePermissions;
import com.zendeno.frontend.elevated.ElevatedCommand;
import com.zendeno.frontend.elevated.PkexecException;
import com.zendeno.frontend.elevated.ProcessHelper;
import com.zendeno.integrations.agent.ArgumentSplitter;
import com.zendeno.probe.Platform;
import com.welneria.framework.archive.StreamGobbler;
import com.welneria.ssh.transport.tunnel.SshTunnel;

import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.n3.nanoxml.IXMLElement;
import net.schmizz.sshj.connection.ConnectionException;
import net.schmizz.sshj.transport.TransportException;

public class ProcessSession extends AttachSession {
    /**
     * Null until the first call to getPlatformInfo. It is read and written only inside that
     * synchronized static method.
     */
    private static AgentDeployer.AgentTarget platformInfo;
    private ErrorListener errorListener;

    public ProcessSession(SessionConfig sessionConfig, Consumer<String> pwCallback) {
        super(sessionConfig, pwCallback);
        // Copies the cached platform and 64-bit flag into the inherited fields. On hosts other
        // than Windows and macOS, the first construction may run a detection process.
        AgentDeployer.AgentTarget info = getPlatformInfo();
        platform = info.platform;
        is64Bit = info.is64Bit;
    }

    public void setErrorListener(ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    /**
     * On Windows the installer API decides. On macOS the result is assumed to be 64-bit. On other
     * hosts AgentDeployer's probe command is run as a local process; if that throws, the stack
     * trace is printed and true is kept. The result is cached even when detection failed.
     */
    private synchronized static AgentDeployer.AgentTarget getPlatformInfo() {
        if (platformInfo == null) {
            Platform platform = Platform.current();
            boolean is64Bit = true;
            if (platform == Platform.WINDOWS) {
                is64Bit = Util.is64BitWindows();
            } else if (platform != Platform.MACOS) {
                try {
                    is64Bit = AgentDeployer.is64BitOs(c -> ProcessSession.waitForResult(c.start(), null));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            platformInfo = new AgentDeployer.AgentTarget(platform, is64Bit);
        }
        return platformInfo;
    }

    @Override
    public boolean isSupported() {
        // && binds tighter than ||, so the session is also supported on 64-bit Windows or macOS
        // even when the base class says no.
        return super.isSupported() || is64Bit && (platform == Platform.WINDOWS || platform == Platform.MACOS);
    }

    @Override
    protected ContainerClient createExecutor() {
        return new ProcessRunner();
    }

    @Override
    protected SshTunnel.CommandResult startProcess(List<String> params, InputStream in) throws Exception {
        SshLoginUser loginUser = getLoginUser();
        JpEnableCommand command = new JpEnableCommand(params.toArray(new String[0]));
        Process p;
        if (loginUser.getSubstituteType() == SubstituteType.NONE) {
            p = command.start();
        } else {
            try {
                p = ProcessHelper.execute(command);
            } catch (PkexecException e) {
                resetAndNotify();
                throw e;
            }
        }
        AttachSession.pipe(in, p.getOutputStream());
        return waitForResult(p, null);
    }

    @Override
    protected void transferFile(String tmpFileName, File tmpFile, long size, AgentDeployer.ProgressListener listener, AgentDeployer.AttachPhase phase) throws Exception {
        SshLoginUser loginUser = getLoginUser();
        if (loginUser.getSubstituteType() == SubstituteType.NONE) {
            // Without a substitute user the temp file is moved with a plain rename. Otherwise
            // ProcessHelper copies it, and each progress value it reports is forwarded against
            // size.
            new File(tmpFileName).renameTo(tmpFile);
        } else {
            try {
                ProcessHelper.download(tmpFileName, tmpFile, true, p -> listener.onProgress(phase, p, size));
            } catch (PkexecException e) {
                resetAndNotify();
                throw e;
            }
        }
    }

    @Override
    protected String getLocalMarker() {
        return "!##local";
    }

    @Override
    protected boolean addAttachArgs(List<String> params, File configFile) {
        if (isLocalAttach()) {
            params.add("--attach-file=" + configFile.getAbsolutePath());
            params.add("--attach-user=" + FilePermissions.getUserId());
            params.add("--attach-group=" + FilePermissions.getGroupId());
            return false;
        } else {
            return super.addAttachArgs(params, configFile);
        }
    }

    /**
     * A local attach means there is no SSH session but a substitute user is configured.
     */
    private boolean isLocalAttach() {
        return getSshSession() == null && getLoginUser().getSubstituteType() != SubstituteType.NONE;
    }

    /**
     * When output is captured or logged, stderr is read by a StreamCapture whose text is kept only
     * if capture is true. Otherwise stderr is copied to System.err so that the pipe is still
     * drained. isEof and isOpen both come from isAlive, so they are always opposite.
     */
    private static SshProcess wrapProcess(Process p, boolean capture, Consumer<String> logConsumer) {
        StreamGobbler.StreamCapture errCapture;
        if (capture || logConsumer != null) {
            StreamGobbler.StreamCapture stderrCapture = new StreamGobbler.StreamCapture(p.getErrorStream(), false, true);
            StreamGobbler.scheduleCallback(stderrCapture, logConsumer, STREAM_TIMEOUT);
            errCapture = capture ? stderrCapture : null;
        } else {
            new StreamGobbler(p.getErrorStream(), null, System.err).start();
            errCapture = null;
        }
        return new SshProcess() {
            @Override
            public InputStream getInputStream() {
                return p.getInputStream();
            }

            @Override
            public boolean isEof() {
                return !p.isAlive();
            }

            @Override
            public boolean isOpen() {
                return p.isAlive();
            }

            @Override
            public void close() throws TransportException, ConnectionException {
                p.destroy();
            }

            @Override
            public Integer getExitStatus() {
                try {
                    // exitValue throws while the process is still running, which is mapped to
                    // null.
                    return p.exitValue();
                } catch (Exception e) {
                    return null;
                }
            }

            @Override
            public OutputStream getOutputStream() {
                return p.getOutputStream();
            }

            @Override
            public void sendQuit() throws TransportException {
                // sendQuit and sendHangup both simply destroy the process.
                p.destroy();
            }

            @Override
            public void sendHangup() throws TransportException {
                sendQuit();
            }

            @Override
            public void joinProcess() throws InterruptedException {
                p.waitFor();
            }

            @Override
            public void joinWithTimeout(long l, TimeUnit timeUnit) throws InterruptedException {
                // Returns quietly when the timeout passes and the process is still alive.
                p.waitFor(l, timeUnit);
            }

            @Override
            public String getStatusText(Duration t) {
                // Returns an empty string when stderr is not being captured.
                return errCapture != null ? errCapture.awaitString(t) : "";
            }

            @Override
            public void closeAndCheckResult(String desc) throws IOException {
                // Non-blank captured stderr is printed whether the inherited check succeeds or
                // throws.
                try {
                    SshProcess.super.closeAndCheckResult(desc);
                } finally {
                    if (errCapture != null) {
                        String err = errCapture.getText();
                        if (!err.trim().isEmpty()) {
                            System.err.println(err);
                        }
                    }
                }
            }
        };
    }

    /**
     * Launches ElevatedCommands as local processes. Every launch method handles a PkexecException
     * by resetting and notifying, then rethrows it.
     */
    private class ProcessRunner implements ContainerClient {
        @Override
        public SshTunnel.CommandResult execute(ElevatedCommand command, boolean dumpOutput) throws Exception {
            try {
                return waitForResult(spawn(getLoginUser(), command), dumpOutput ? createLogConsumer(command) : null);
            } catch (PkexecException e) {
                resetAndNotify();
                throw e;
            }
        }

        @Override
        public SshTunnel.CommandResult executeWithInput(ElevatedCommand command, boolean forceOutput, InputStream in) throws Exception {
            try {
                Process process = spawn(getLoginUser(), command);
                // stdin is piped before waiting, so the process receives all of its input before
                // its output is collected.
                AttachSession.pipe(in, process.getOutputStream());
                return ProcessSession.waitForResult(process, forceOutput ? createLogConsumer(command) : null);
            } catch (PkexecException e) {
                resetAndNotify();
                throw e;
            }
        }

        @Override
        public SshProcess startProcess(ElevatedCommand command, boolean captureOutput) throws Exception {
            try {
                // A log consumer is always passed, so stderr goes through a StreamCapture even
                // when captureOutput is false. In that case its text is not kept for
                // getStatusText.
                return wrapProcess(spawn(getLoginUser(), command), captureOutput, createLogConsumer(command));
            } catch (PkexecException e) {
                resetAndNotify();
                throw e;
            }
        }

        /**
         * Uses the same launch rule as startProcess: a direct start without a substitute user,
         * ProcessHelper otherwise.
         */
        private Process spawn(SshLoginUser loginUser, ElevatedCommand command) throws IOException, PkexecException {
            Process process;
            if (loginUser.getSubstituteType() == SubstituteType.NONE) {
                process = command.start();
            } else {
                process = ProcessHelper.execute(command);
            }
            return process;
        }

        // Containers run Linux; on Windows and macOS hosts the Linux variant for the host CPU is used
        @Override
        public Platform getArchInfo(boolean noSshf) {
            // Example: a macOS host gives LINUX_ARM when noSshf is true and LINUX_X86 when it is
            // false. Windows always gives LINUX_X86, and other hosts return their own platform
            // unchanged.
            AgentDeployer.AgentTarget info = getPlatformInfo();
            if (info.platform == Platform.WINDOWS) {
                return Platform.LINUX_X86;
            } else if (info.platform == Platform.MACOS) {
                return noSshf ? Platform.LINUX_ARM : Platform.LINUX_X86;
            } else {
                return info.platform;
            }
        }

        @Override
        public boolean isAvailable() {
            return false;
        }

        @Override
        public SshTunnel.CommandResult copyAgent(Window window, AgentDeployer.ProgressListener listener, AgentDeployer.AgentTarget target, ElevatedCommand.Options options, String subPath) throws Exception {
            // The agent file is prepared locally, then uploaded by running commands through this
            // runner.
            File file = AttachSession.prepareAgentFile(window, listener, target);
            return uploadAgent(this, options, subPath, file);
        }

        @Override
        public boolean needsChown() {
            return true;
        }

        @Override
        public boolean isAlpine() {
            return AnsiSupport.isEnabled();
        }
    }

    /**
     * Sets up collection of stdout and stderr before waitFor, and forwards output to capture when
     * it is non-null. Returns the exit status together with both captured texts.
     */
    private static SshTunnel.CommandResult waitForResult(Process process, Consumer<String> capture) throws InterruptedException {
        StreamGobbler.CapturedOutput out = StreamGobbler.capture(process.getInputStream(), process.getErrorStream(), capture, STREAM_TIMEOUT);
        int exitStatus = process.waitFor();
        return new SshTunnel.CommandResult(exitStatus, out.stdout, out.stderr);
    }

    /**
     * Delegates the splitting to ArgumentSplitter and returns a new ArrayList.
     */
    public static List<String> splitArgs(String s) {
        List<String> args = new ArrayList<>();
        ArgumentSplitter.splitInto(args, s);
        return args;
    }

    /**
     * Runs jpenable from the profiler bin directory with the stored arguments. The varargs
     * constructor keeps the arguments as given, while the list constructor normalizes them first.
     */
    public static final class JpEnableCommand extends ElevatedCommand {
        private final List<String> arguments;

        private JpEnableCommand(String... arguments) {
            // Arrays.asList gives a fixed-size list backed by the array.
            this.arguments = Arrays.asList(arguments);
        }

        private JpEnableCommand(List<String> arguments) {
            super(arguments);
            this.arguments = normalizeArgs(arguments);
        }

        @Override
        protected List<String> buildCommand(boolean noSshf) {
            return buildArgs(new File(ProfilerPaths.getBinDir(), "jpenable").getAbsolutePath(), arguments);
        }

        @Override
        protected List<String> getArguments() {
            return arguments;
        }
    }

    @Override
    protected ProfiledJvm createLocalEntry(IXMLElement el) {
        return new LocalAttachEntry(el);
    }

    @Override
    protected AgentHandle createLocalGroup(IXMLElement el) {
        return new LocalAttachGroup(el);
    }

    @Override
    protected TerminatedJfr createLocalRecord(IXMLElement el) {
        return new LocalAttachRecord(el);
    }

    /**
     * Lets fromSession recover the owning session from any of the three local item types.
     */
    private interface SessionOwner {
        ProcessSession getOwner();
    }

    private class LocalAttachEntry extends ProfiledJvm implements SessionOwner {
        public LocalAttachEntry(IXMLElement el) {
            super(el);
        }

        @Override
        public ProcessSession getOwner() {
            return ProcessSession.this;
        }
    }

    private class LocalAttachRecord extends TerminatedJfr implements SessionOwner {
        public LocalAttachRecord(IXMLElement el) {
            super(el);
        }

        @Override
        public ProcessSession getOwner() {
            return ProcessSession.this;
        }
    }

    private class LocalAttachGroup extends AgentHandle implements SessionOwner {
        public LocalAttachGroup(IXMLElement el) {
            super(el);
        }

        @Override
        public ProcessSession getOwner() {
            return ProcessSession.this;
        }

        @Override
        public void attachOrSkip(int timeoutS, String configPath) throws AgentAttachException, IOException, AgentLaunchException, AttachException {
            // Attaches only when the session is not remote; otherwise the call does nothing.
            if (!ProcessSession.this.isRemote()) {
                super.attachOrSkip(timeoutS, configPath);
            }
        }
    }

    public boolean hasSshSession() {
        return getSshSession() != null;
    }

    @Override
    public boolean isRemote() {
        return hasSshSession() || getLoginUser().getSubstituteType() != SubstituteType.NONE;
    }

    private void resetAndNotify() {
        // The login user is reset at once on the calling thread. The listener call is deferred to
        // the event thread and reads errorListener at that later time.
        setLoginUser(SshLoginUser.noSubstitute);
        EventQueue.invokeLater(() -> {
            if (errorListener != null) {
                errorListener.onError();
            }
        });
    }

    /**
     * Returns the owning session only for items created by a ProcessSession that is currently
     * remote. Otherwise, including for null input, it returns null.
     */
    public static ProcessSession fromSession(AgentSettings session) {
        if (session instanceof SessionOwner) {
            ProcessSession ps = ((SessionOwner) session).getOwner();
            if (ps.isRemote()) return ps;
        }
        return null;
    }

    public interface ErrorListener {
        void onError();
    }
}
