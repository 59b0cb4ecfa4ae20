/*
 * Attaches to a JVM in a container by choosing a usable work directory inside it, copying the
 * agent there once, and starting the enable command from that directory. attach() first sets the
 * container. It then picks the work directory, trying with an execution check and then without
 * one, and detects Alpine and the platform before checking bitness. Last, it copies the agent only
 * when the bin directory does not already list jpenable. runCommand() builds its
 * EnableAgentCommand from the stored workDir, so a successful attach must come first. Subclasses
 * supply the container target, platform detection, chown need and result check, while the nested
 * ShellCommand types wrap a path in a "/bin/sh -c" command using escaped spaces, single quotes or
 * double quotes.
 */
package com.zendeno.frontend.docker;

import com.welneria.exec.remote.api.result.CommandResult;
import com.welneria.shared.remote.exec.transfer.AgentArchive;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.container.ContainerCommand;
import com.zendeno.platform.RemoteMachine;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jooq.lambda.tuple.Tuple2;

/**
 * Attaches to JVMs in containers by copying the agent into a writable work directory of the container.
 */
public abstract class AbstractContainerAttach<T extends TargetContainer> {
    /**
     * Probe script placed in a candidate directory to test whether files there can run.
     * canExecuteIn and ExecutableTestCommand build its path the same way, adding a slash only when
     * the directory lacks one.
     */
    public static final String TEST_SCRIPT_NAME = ".zendeno_test_executable.sh";

    protected final ContainerConnection connection;
    /**
     * Set by attach and cleared by reset. hasContainer and buildAgentArchive test it for null.
     */
    protected T container;
    /**
     * Once chosen it always ends with "/", e.g. "/home/app/" or "/tmp/zendeno__1000/". It is null
     * before attach and after reset.
     */
    private String workDir;
    /**
     * True exactly when the work directory is a per-user subdirectory of a fallback location
     * rather than HOME. attach then removes write access from the install directory.
     */
    private boolean usesPrefixDir;
    /**
     * Cleared at the start of attach and by reset. It is set only after runCommand's result has
     * passed checkResult.
     */
    protected boolean agentCopied;
    /**
     * Detected during attach. It selects the agent variant in getAgentPath and rules out 32-bit
     * targets in checkBitness.
     */
    private boolean alpine;
    /**
     * Runs a command against target(false) with output captured. Every helper in this class uses
     * it for file tests and file changes.
     */
    protected final CommandExecutor executor;
    /**
     * Filled by detectPlatform during attach. checkBitness and getAgentPath dereference it, so
     * they need a completed detection.
     */
    private AgentInstaller.AgentTarget platform;

    public AbstractContainerAttach(ContainerConnection connection) {
        this.connection = connection;
        // target(false) is evaluated on each execution, so commands go to whatever container is
        // current at that time, not the one present at construction.
        executor = command -> connection.runCommand(command.setTarget(target(false)), true);
    }

    public abstract List<TargetContainer> listContainers(ContainerOptions options) throws AttachFailure, IOException;
    public abstract List<TargetContainer> listSubContainers(ContainerOptions options, TargetContainer container) throws AttachFailure, IOException;

    public abstract boolean isAvailable();

    /**
     * Callers here pass false, except copyFileToContainer, which passes connection.isAvailable().
     */
    abstract ContainerCommand.ContainerTarget target(boolean localTarget);

    protected abstract boolean needsChown();

    protected abstract AgentInstaller.AgentTarget detectPlatform() throws Exception;

    protected abstract void checkResult(CommandResult result) throws AttachFailure.CommandFailed;

    /**
     * Runs jpenable from the agent bin directory under workDir, feeding it the given input. The
     * formatter sees the result before checkResult may throw. agentCopied is set only when no
     * exception was raised.
     */
    public CommandResult runCommand(String intermediateJvmOptions, List<String> attachArgs, boolean capture, InputStream in, CommandLineFormatter formatter) throws Exception {
        ContainerCommand command = new EnableAgentCommand(workDir, CommandLineFormatter.AGENT_PATH,
                intermediateJvmOptions, attachArgs).setTarget(target(false));
        CommandResult result = connection.runCommandWithInput(command, capture, in);
        formatter.onResult(result);
        checkResult(result);
        agentCopied = true;

        return result;
    }

    /**
     * Reads the file at the given path in the container into the local file and removes it in the container afterwards.
     */
    public void copyFileToContainer(String path, File file, long size, AgentInstaller.AgentDownloadListener listener, AgentInstaller.AttachPhase phase) throws Exception {
        // The shell command prints a marker line before the file contents. Spaces are escaped when
        // the connection is available; otherwise single or double quotes are chosen by
        // isSupported.
        ContainerCommand readCommand = new DumpReadCommand(path, connection.isAvailable(), connection.isSupported())
                .setTarget(target(connection.isAvailable()));
        ContainerTransfer.readFile(connection.prepareCommand(readCommand, false), file, size, phase, listener,
                () -> connection.runCommand(new ContainerCommand.FileCommandTool(ContainerCommand.FileCommand.REMOVE, path).setTarget(target(false)), true));
    }

    /**
     * Returns null when no container is set, so callers must handle a missing archive.
     */
    public AgentArchive buildAgentArchive(boolean includeContainerInfo) throws IOException {
        if (hasContainer()) {
            return ContainerTransfer.createArchive(this, connection, includeContainerInfo);
        }

        return null;
    }

    public TargetContainer getContainer() {
        return container;
    }

    /**
     * Any Throwable, including the NotWritable failure, triggers reset() to clear container,
     * workDir and agentCopied before being passed to ErrorReporter.handle.
     */
    public void attach(TargetContainer container, AgentInstaller.AgentDownloadListener listener) throws Exception {
        try {
            setContainer(container);
            agentCopied = false;
            listener.onProgress(AgentInstaller.AttachPhase.UNPACKING_AGENT, -1, -1);
            // The first pass requires that a probe script can run in the directory. The second
            // pass accepts any writable directory and skips that test.
            if (!chooseWorkDir(true)) {
                if (!chooseWorkDir(false)) {
                    throw new AttachFailure.NotWritable("The directory /tmp in the container must be writable for the " +
                            "attach functionality.");
                }
            }

            // Alpine containers need a different agent variant
            CommandResult alpineCheck = executor.execute(new ContainerCommand.FileCommandTool(ContainerCommand.FileCommand.LIST, "/etc/alpine-release"));
            // Both conditions must hold: the listing succeeds and its output names the file. Where
            // the file is absent, alpine stays false.
            alpine = alpineCheck.isSuccess() && alpineCheck.getOutput().contains("alpine-release");

            // Platform detection must precede checkBitness, which reads both platform and alpine.
            platform = detectPlatform();
            checkBitness();

            // the agent is only copied if it is not present in the work directory yet
            CommandResult listResult = executor.execute(new ContainerCommand.FileCommandTool(ContainerCommand.FileCommand.LIST, workDir + CommandLineFormatter.binDir("")));
            // The copy is skipped only when listing the bin directory succeeds and mentions
            // jpenable, so an agent left in the same work directory by an earlier attach is
            // reused.
            if (!listResult.isSuccess() || !listResult.getOutput().contains("jpenable")) {
                AgentInstaller.createDirectories(workDir, "", executor);
                connection.copyAgent(listener, platform, target(false), workDir
                        + CommandLineFormatter.installDir("")).checkSuccess("Could not copy agent to docker container in '" + workDir + "'.");
                // When the subclass requires it, the zendeno16 directory under the install
                // directory is handed to root after copying.
                if (needsChown()) {
                    executor.execute(new ContainerCommand.FileCommandTool(ContainerCommand.FileCommand.CHOWN_ROOT, workDir + CommandLineFormatter.installDir("") + "/zendeno16"));
                }
                AgentInstaller.updatePermissions(workDir, "", executor, false);
                // Write access on the install directory is removed only for per-user directories
                // in shared fallback locations, never for HOME.
                if (usesPrefixDir) {
                    AgentInstaller.removeWriteAccess(workDir + CommandLineFormatter.installDir(""), executor);
                }
            }
        } catch (Throwable t) {
            reset();
            ErrorReporter.handle(t);
        }
    }

    /**
     * Picks HOME if it is usable, otherwise a per-user subdirectory of /var/tmp, /tmp or /, in
     * that order. For example, uid 1000 with an unwritable HOME gives "/var/tmp/zendeno__1000/".
     */
    private boolean chooseWorkDir(boolean checkExecutable) throws Exception {
        Map<String, String> environment = getEnvironment();
        String home = environment.get("HOME");
        if (home != null && !home.endsWith("/")) {
            // The trailing slash lets the suffix and the install and bin path parts be appended
            // directly.
            home += "/";
        }
        String workDirSuffix = "";
        // fall back to a user specific directory in a temporary location if HOME cannot be used
        if (home == null || home.equals("/") || !isWritable(home) || !canExecuteIn(home, checkExecutable)) {
            workDirSuffix = userDirName(environment);

            home = "/var/tmp/";
            if (!tryDirectory(home, workDirSuffix, checkExecutable)) {
                home = "/tmp/";
                if (!tryDirectory(home, workDirSuffix, checkExecutable)) {
                    home = "/";
                    if (!tryDirectory(home, workDirSuffix, checkExecutable)) {
                        return false;
                    }
                }
            }
        }

        // userDirName never returns an empty string, so this is true exactly when a fallback
        // location was taken.
        usesPrefixDir = !workDirSuffix.isEmpty();
        workDir = home + workDirSuffix;

        return true;
    }

    /**
     * The subdirectory is created only when the parent is writable. The mkdir result is not
     * checked; the subdirectory itself is then tested, so an existing one passes as well.
     */
    private boolean tryDirectory(String home, String workDirSuffix, boolean checkExecutable) throws Exception {
        if (isWritable(home)) {
            String directory = home + workDirSuffix;
            executor.execute(new ContainerCommand.FileCommandTool(ContainerCommand.FileCommand.MKDIR, directory));
            return isWritable(directory) && canExecuteIn(directory, checkExecutable);
        }
        return false;
    }

    /**
     * Prefers the numeric uid from the id query: 0 gives "zendeno_root/" and 1000 gives
     * "zendeno__1000/". If the query fails, prints nothing, or prints a non-number, the
     * NumberFormatException is caught and USER is used. USER=app gives "zendeno_app/", and a
     * missing or blank USER gives "zendeno__unknown/".
     */
    private String userDirName(Map<String, String> environment) {
        try {
            // try using the id command first
            CommandResult idResult = executor.execute(new ContainerCommand.SystemInfoCommand(ContainerCommand.SystemQuery.ID_U));
            if (idResult.isSuccess()) {
                String id = idResult.getOutput();
                if (id != null && !id.isBlank()) {
                    long uid = Long.parseLong(id.trim());
                    if (uid == 0) {
                        return "zendeno_root/";
                    } else {
                        return "zendeno__" + uid + "/";
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // fall back to the USER environment variable
        String user = environment.get("USER");
        if (user == null || user.isBlank()) {
            return "zendeno__unknown/";
        } else {
            return "zendeno_" + user + "/";
        }
    }

    private boolean isWritable(String home) throws Exception {
        // Only the exit status of the writable test counts; its output is ignored.
        CommandResult result = executor.execute(new ContainerCommand.FileCommandTool(ContainerCommand.FileCommand.TEST_WRITABLE, home));

        return result.isSuccess();
    }

    /**
     * Returns true at once when checkExecutable is false. Otherwise it checks with the connection,
     * adds execute permission with two chmod variants, runs the probe script and removes it. Any
     * exception counts as not executable.
     */
    private boolean canExecuteIn(String home, boolean checkExecutable) throws Exception {
        if (!checkExecutable) {
            return true;
        }

        try {
            String executableFile = home + (home.endsWith("/") ? "" : "/") + TEST_SCRIPT_NAME;
            if (!connection.canExecuteIn(executableFile, target(false))) {
                return false;
            }

            executor.execute(new ContainerCommand.FileCommandTool(ContainerCommand.FileCommand.CHMOD_ADD_EXECUTE, executableFile));
            executor.execute(new ContainerCommand.FileCommandTool(ContainerCommand.FileCommand.CHMOD_ADD_EXECUTE_USER, executableFile));

            CommandResult result = executor.execute(new ExecutableTestCommand(home));
            // The result is taken before the probe is removed, so the removal's outcome does not
            // affect the answer.
            boolean executable = result.isSuccess();
            executor.execute(new ContainerCommand.FileCommandTool(ContainerCommand.FileCommand.REMOVE, executableFile));
            return executable;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Throws through checkSuccess when the environment query fails. Each line is split at its
     * first '=', so "A=b=c" maps A to "b=c". Lines without '=' are dropped, and for a duplicate
     * key the later line wins.
     */
    private Map<String, String> getEnvironment() throws Exception {
        ContainerCommand command = new ContainerCommand.SystemInfoCommand(ContainerCommand.SystemQuery.ENV).setTarget(target(false));
        CommandResult result = connection.runCommand(command, true);
        result.checkSuccess("could not get environment from container");

        return splitLines(result.getOutput())
                .map(line -> {
                    int idx = line.indexOf('=');
                    if (idx == -1) {
                        return null;
                    }

                    return new Tuple2<>(line.substring(0, idx), line.substring(idx + 1));
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toMap(Tuple2::v1, Tuple2::v2, (k1, k2) -> k2));
    }

    private static Stream<String> splitLines(String s) {
        // Splits on LF or CRLF and drops empty lines, so a trailing newline adds no entry.
        return Arrays.stream(s.split("\\r?\\n")).filter(x -> !x.isEmpty());
    }

    public boolean hasContainer() {
        return container != null;
    }

    /**
     * alpine, platform and usesPrefixDir are left as they are, so getAgentPath after reset still
     * reflects the last detection.
     */
    public void reset() {
        agentCopied = false;
        container = null;
        workDir = null;
    }

    String getWorkDir() {
        return workDir;
    }

    private void setContainer(TargetContainer container) {
        this.container = (T) container;
    }

    /**
     * Rejects 32-bit targets on platforms that require 64 bit, and any 32-bit Alpine target, each
     * with its own localized message.
     */
    private void checkBitness() throws AttachFailure.Unsupported {
        if (RemoteMachine.requires64Bit(platform.platform) && !platform.is64Bit) {
            throw new AttachFailure.Unsupported(FrontendMessages.getMessage("32bit.containers.not.supported"));
        }

        // Alpine Linux agents are only available for 64 bit.
        if (alpine && !platform.is64Bit) {
            throw new AttachFailure.Unsupported(FrontendMessages.getMessage("alpine.32bit.containers.not.supported"));
        }
    }

    public String getAgentPath() {
        // The variant is chosen by alpine and the path within it by bitness. platform must have
        // been set by attach.
        return platform.platform.getVariant(alpine).getPath(platform.is64Bit);
    }

    public static class ContainerOptions {
        final String value;
        final boolean flag;
        final String extra;

        public ContainerOptions(String value, boolean flag, String extra) {
            this.value = value;
            this.flag = flag;
            this.extra = extra;
        }
    }

    public static String escapeSpaces(String path) {
        // quoteReplacement keeps the backslash literal in the replacement, so "/a b/c" becomes
        // "/a\ b/c".
        return path.replaceAll(" ", Matcher.quoteReplacement("\\ "));
    }

    /**
     * Escaping takes priority over quoting. For example, "/tmp/x y" with escapeSpaces gives "echo
     * JPDUMPSTART && cat /tmp/x\ y".
     */
    public static class DumpReadCommand extends ShellCommand {
        public DumpReadCommand(String path, boolean escapeSpaces, boolean supportsQuotes) {
            super(path, escapeSpaces, supportsQuotes);
        }

        private DumpReadCommand(List<String> commandParts) {
            super(commandParts);
        }

        @Override
        protected String shellCommand() {
            if (escapeSpaces) {
                return "echo JPDUMPSTART" + " && " + "cat " + escapeSpaces(path);
            } else if (singleQuote) {
                return "echo JPDUMPSTART" + " && " + "cat '" + path + "'";
            } else {
                return "echo JPDUMPSTART" + " && " + "cat \"" + path + "\"";
            }
        }
    }

    /**
     * Writes the command's standard input into the path, with the same priority of escaping over
     * single quotes over double quotes.
     */
    public static class FileWriteCommand extends ShellCommand {
        public FileWriteCommand(String path, boolean escapeSpaces, boolean supportsQuotes) {
            super(path, escapeSpaces, supportsQuotes);
        }

        private FileWriteCommand(List<String> commandParts) {
            super(commandParts);
        }

        @Override
        protected String shellCommand() {
            if (escapeSpaces) {
                return "cat > " + escapeSpaces(path);
            } else if (singleQuote){
                return "cat > '" + path + "'";
            } else {
                return "cat > \"" + path + "\"";
            }
        }
    }

    public static class CommandLookup extends ShellCommand {
        public CommandLookup(String path, boolean escapeSpaces, boolean supportsQuotes) {
            super(path, escapeSpaces, supportsQuotes);
        }

        private CommandLookup(List<String> commandParts) {
            super(commandParts);
        }

        @Override
        protected String shellCommand() {
            // The escape and quote flags are ignored here and the path is inserted as it stands.
            return "command -v " + path;
        }
    }

    public static class EnableAgentCommand extends ContainerCommand {
        private final String workDir;
        private final String agentPath;
        private final String jvmOptions;
        private final List<String> extraArgs;

        public EnableAgentCommand(String workDir, String agentPath, String jvmOptions,
                                  List<String> extraArgs) {
            this.workDir = workDir;
            this.agentPath = agentPath;
            // A null option string becomes empty, so buildCommand can test isEmpty without a null
            // check.
            this.jvmOptions = jvmOptions == null ? "" : jvmOptions;
            this.extraArgs = extraArgs;
        }

        /**
         * Restores the command from its parts in describeArgs order after the target args:
         * workDir, agentPath, jvmOptions, then all remaining parts as extra arguments.
         */
        private EnableAgentCommand(List<String> commandParts) {
            super(commandParts);

            List<String> commandArgs = stripTargetArgs(commandParts);
            this.workDir = validateArg(commandArgs.get(0));
            this.agentPath = validateArg(commandArgs.get(1));
            this.jvmOptions = commandArgs.get(2);
            this.extraArgs = commandArgs.subList(3, commandArgs.size());
        }

        @Override
        protected List<String> buildCommand(boolean localTarget) {
            String options = null;
            // Options stay null when none are given; otherwise "-Xmx1g" becomes "-J-jvm=-Xmx1g".
            if (!jvmOptions.isEmpty()) {
                options = "-J-jvm=" + jvmOptions;
            }
            return toStringList(targetArgs(localTarget),
                    CommandLineFormatter.binPath(workDir, agentPath) + "jpenable",
                    options,
                    extraArgs);
        }

        @Override
        protected List<String> describeArgs() {
            return toStringList(workDir, agentPath, jvmOptions, extraArgs);
        }
    }

    /**
     * Runs the probe script directly by its path, so it succeeds only when the script has execute
     * permission and the directory allows execution.
     */
    public static class ExecutableTestCommand extends ContainerCommand {
        private final String dir;

        public ExecutableTestCommand(String dir) {
            this.dir = dir;
        }

        @Override
        protected List<String> buildCommand(boolean localTarget) {
            return toStringList(targetArgs(localTarget), dir + (dir.endsWith("/") ? "" : "/") + TEST_SCRIPT_NAME);
        }

        @Override
        protected List<String> describeArgs() {
            return toStringList(dir);
        }

        private ExecutableTestCommand(List<String> commandParts) {
            super(commandParts);
            // Takes dir from the first part after the target args, matching describeArgs.
            dir = validateArg(stripTargetArgs(commandParts).getFirst());
        }
    }

    /**
     * Subclasses supply only the shell text; buildCommand runs it through "/bin/sh -c" after the
     * target args.
     */
    public abstract static class ShellCommand extends ContainerCommand {
        protected final String path;
        protected final boolean escapeSpaces;
        protected final boolean singleQuote;

        public ShellCommand(String path, boolean escapeSpaces, boolean supportsQuotes) {
            this.path = path;
            this.escapeSpaces = escapeSpaces;
            this.singleQuote = supportsQuotes;
        }

        protected ShellCommand(List<String> commandParts) {
            super(commandParts);

            // Parts after the target args are read back in describeArgs order: path, escapeSpaces,
            // singleQuote, with the flags parsed from their string form.
            List<String> commandArgs = stripTargetArgs(commandParts);
            this.path = commandArgs.get(0);
            this.escapeSpaces = Boolean.parseBoolean(commandArgs.get(1));
            this.singleQuote = Boolean.parseBoolean(commandArgs.get(2));
        }

        protected abstract String shellCommand();

        @Override
        protected List<String> buildCommand(boolean localTarget) {
            return toStringList(targetArgs(localTarget), "/bin/sh", "-c", shellCommand());
        }

        @Override
        protected String quoteChar() {
            // When the inner command uses quotes, the returned character always differs from them:
            // double when single quotes are used, single when double quotes are used. Escaped
            // paths get double.
            return singleQuote || escapeSpaces ? "\"" : "'";
        }

        @Override
        protected List<String> describeArgs() {
            return toStringList(path, escapeSpaces, singleQuote);
        }
    }
}
