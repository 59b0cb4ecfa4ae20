/*
 * Installs a profiling agent inside a container and starts it in a JVM there, using shell commands
 * run through the container connection. installAgent first picks an agent directory (a writable
 * HOME, otherwise a per-user subdirectory under a temp location), then detects Alpine and the
 * architecture, rejects 32-bit cases and copies the agent only when its enable script is not
 * already there. Any failure during installation clears the launcher's state and rethrows.
 * executeAndRecord then runs jpenable from that directory and marks the launcher attached.
 * Subclasses provide the target lookup, the command context, architecture detection, whether files
 * need chown, and result verification. The nested ShellCommand types build "/bin/sh -c" strings
 * with three quoting styles.
 */
package com.zendeno.frontend.kubernetes;

import com.welneria.common.remote.exec.result.ExecResult;
import com.welneria.common.remote.exec.stream.RemoteStream;
import com.zendeno.common.Environment;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.kubernetes.command.Command;

import java.awt.Window;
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
 * T is the kind of remote target a subclass works with.
 */
public abstract class ContainerAgentLauncher<T extends RemoteTarget> {

    protected final ContainerConnection container;
    /**
     * Null means not connected; it is set when installation starts and cleared by disconnect.
     */
    protected T containerTarget;
    /**
     * Always ends with "/" once resolved, because every candidate and every user subdirectory name
     * ends with a slash; reset to null by disconnect.
     */
    private String agentDirectory;
    /**
     * True when the directory is a per-user subdirectory under a temp location instead of HOME;
     * after copying, the agent is then relocated.
     */
    private boolean usesTempSubdir;
    /**
     * Cleared at the start of each installation and by disconnect; set only after executeAndRecord
     * has passed both the exit code check and verification.
     */
    protected boolean attached;
    private boolean alpineContainer;
    /**
     * Runs each command in the container with the non-tty context from buildCommand(false).
     */
    protected final CommandExecutor executor;
    /**
     * Null until installAgent has called detectArchitecture; checkArchitecture and
     * getArchitectureName read it.
     */
    private AgentTransfer.ArchitectureInfo architecture;

    public ContainerAgentLauncher(ContainerConnection container) {
        this.container = container;
        // The lambda calls the abstract buildCommand only when a command is executed, not while
        // this constructor runs.
        this.executor = command -> container.run(command.withContext(buildCommand(false)), true);
    }

    /**
     * Holds the path, the quoting flag and the user passed to findTarget.
     */
    public static class CommandTarget {
        final String path;
        final boolean quoted;
        final String user;

        public CommandTarget(String path, boolean quoted, String user) {
            this.path = path;
            this.quoted = quoted;
            this.user = user;
        }
    }

    public abstract List<RemoteTarget> findTarget(CommandTarget commandTarget) throws AttachException, IOException;

    public abstract boolean isAttachable();

    abstract Command.ExecutionContext buildCommand(boolean command);

    protected abstract boolean requiresChown();

    protected abstract AgentTransfer.ArchitectureInfo detectArchitecture() throws Exception;

    protected abstract void verifyResult(ExecResult result) throws AttachException.CommandFailedException;

    public ExecResult executeAndRecord(String jvmOptions, List<String> environment, boolean containerTarget, InputStream inputStream, AbstractRemoteSession remoteSession) throws Exception {
        // Standard input is streamed to jpenable, which runs from the resolved agent directory, so
        // installAgent must have set agentDirectory first.
        ExecResult result = container.runWithInput(
                new JvmEnableCommand(agentDirectory, AbstractRemoteSession.agentVersionDirName, jvmOptions, environment)
                        .withContext(buildCommand(false)),
                containerTarget, inputStream);
        // The generic exit code check runs before the subclass check, and attached is only set if
        // neither throws.
        remoteSession.checkExitCode(result);
        verifyResult(result);
        attached = true;
        return result;
    }

    public void copyFileTo(String filename, File to, long expectedSize, AgentTransfer.ProgressCallback cb, AgentTransfer.State stateAfterCopy) throws Exception {
        // copy to host
        Command cmd = new CatCommand(filename, container.needsEscaping(), container.needsSingleQuotes())
                .withContext(buildCommand(container.needsEscaping()));

        // The copy is handed a callback that deletes the remote file.
        TransferUtil.copyToFile(container.startProcess(cmd, false),
                to,
                expectedSize,
                stateAfterCopy,
                cb,
                () -> container.run(new Command.FileCommand(Command.FileOperation.REMOVE, filename).withContext(buildCommand(false)), true));
    }

    public RemoteStream openStream(boolean retainResources) throws IOException {
        // Returns null instead of a stream when no target is set.
        if (isConnected()) {
            return TransferUtil.openStream(this, container,  retainResources);
        } else {
            return null;
        }
    }

    public RemoteTarget getTarget() {
        return containerTarget;
    }

    public void installAgent(RemoteTarget preselection, Window window, AgentTransfer.ProgressCallback progressCallback) throws Exception {
        try {
            setTarget(preselection);
            // Cleared up front so an earlier attach is not reported while reinstalling.
            attached = false;
            progressCallback.update(AgentTransfer.State.UNPACKING_AGENT, -1, -1);

            // Resolve the directory where the agent will be installed
            resolveAgentDirectory();

            // Check for Alpine Linux distribution
            ExecResult checkAlpine = executor.execute(
                    new Command.FileCommand(Command.FileOperation.LIST, "/etc/alpine-release"));
            // Alpine is assumed only if listing the release file succeeds and its output names
            // that file.
            alpineContainer = checkAlpine.isSuccess() && checkAlpine.getOutput().contains("alpine-release");

            // Check for 32-bit platforms
            architecture = detectArchitecture();
            // Must come after the Alpine check and architecture detection, because it reads both
            // results.
            checkArchitecture();

            // [Re]install/upgrade the agent
            ExecResult result = executor.execute(
                    new Command.FileCommand(Command.FileOperation.LIST, agentDirectory + AbstractRemoteSession.ENABLE_SCRIPT_PATH));
            // The agent counts as installed only if listing the enable script succeeds and the
            // output mentions jpenable; otherwise it is copied again.
            boolean installed = result.isSuccess() && result.getOutput().contains("jpenable");
            if (!installed) {
                // does not exist
                // copy agent to container
                AgentTransfer.prepareAgentDirectory(agentDirectory, executor);
                container.copyAgent(window, progressCallback, architecture,
                        buildCommand(false),
                        agentDirectory + AbstractRemoteSession.REMOTE_AGENT_DIR)
                        .checkSuccess("Could not copy agent to docker container in '" + agentDirectory + "'.");
                // Subclasses that need it change the ownership of the copied agent files to root.
                if (requiresChown()) {
                    // change ownership of the agent files
                    executor.execute(
                            new Command.FileCommand(Command.FileOperation.CHOWN_ROOT, agentDirectory + AbstractRemoteSession.REMOTE_AGENT_DIR + "/zendeno14"));
                }

                AgentTransfer.finishAgentDirectory(agentDirectory, executor, false);
                if (usesTempSubdir) {
                    AgentTransfer.relocateAgent(agentDirectory + AbstractRemoteSession.REMOTE_AGENT_DIR,
                            executor);
                }
            }
        } catch (Throwable t) {
            // Any failure, including errors, resets the target, directory and attached flag before
            // the exception is passed on.
            disconnect();
            ExceptionUtil.rethrow(t);
        }
    }

    private void resolveAgentDirectory() throws Exception {
        // HOME is used if it is set, not "/", and writable, for example "/home/app" gives
        // "/home/app/". Otherwise a per-user subdirectory is tried under /var/tmp/, then /tmp/,
        // then /, for example "/var/tmp/zendeno__1000/".
        String candidate = null;
        Map<String, String> env = readEnvironment();
        candidate = env.get("HOME");
        if (candidate != null && !candidate.endsWith("/")) {
            candidate = candidate + "/";
        }

        String relativePath = "";
        if (candidate == null || candidate.equals("/") || !isWritable(candidate)) {
            // HOME not set, /, or not writable

            relativePath = resolveUserDirectoryName(env);

            candidate = "/var/tmp/";
            if (!tryCreateDirectory(candidate, relativePath)) {
                candidate = "/tmp/";
                if (!tryCreateDirectory(candidate, relativePath)) {
                    candidate = "/";
                    if (!tryCreateDirectory(candidate, relativePath)) {
                        // Reached only when none of the three base directories allows creating a
                        // writable subdirectory.
                        throw new AttachException.NotWritableException(
                                "The directory /tmp in the container must be writable for the attach functionality."
                        );
                    }
                }
            }
        }

        usesTempSubdir = !relativePath.isEmpty();
        agentDirectory = candidate + relativePath;
    }

    private boolean tryCreateDirectory(String candidate, String relativePath) throws Exception {
        // The result of mkdir is not checked; the second writability test on the full path
        // decides.
        if (isWritable(candidate)) {
            String candidateFull = candidate + relativePath;
            executor.execute(new Command.FileCommand(Command.FileOperation.MKDIR, candidateFull));
            return isWritable(candidateFull);
        }
        return false;
    }

    private String resolveUserDirectoryName(Map<String,String> env) {
        try {
            ExecResult result = executor.execute(new Command.SimpleCommand(Command.InfoType.ID_U));
            if (result.isSuccess()) {
                String idu = result.getOutput();
                if (idu != null && !idu.isBlank()) {
                    // A numeric id gives a per-uid name, for example uid 1000 becomes
                    // "zendeno__1000/"; root gets its own name. Non-numeric output throws and
                    // falls through to USER.
                    long id = Long.parseLong(idu.trim());
                    if (id == 0) {
                        return "zendeno_root/";
                    } else {
                        return "zendeno__" + id + "/";
                    }
                }
            }
        } catch (Exception e) {
            // If the id command fails to run or prints a non-number, the USER variable is used
            // instead.
            e.printStackTrace();
        }

        String user = env.get("USER");
        if (user != null && !user.isBlank()) {
            // For example USER "app" gives "zendeno_app/"; with no id and no USER the name
            // "zendeno__unknown/" is used.
            return "zendeno_" + user + "/";
        }

        return "zendeno__unknown/";
    }

    private boolean isWritable(String candidate) throws Exception {
        // A directory counts as writable when the writability test command succeeds.
        return executor
                .execute(new Command.FileCommand(Command.FileOperation.TEST_WRITABLE, candidate))
                .isSuccess();
    }

    private Map<String, String> readEnvironment() throws Exception {
        // Uses the container connection directly and throws if the environment cannot be read, so
        // installation stops there.
        ExecResult checkEnv = container.run(
                new Command.SimpleCommand(Command.InfoType.ENV).withContext(buildCommand(false)), true);
        checkEnv.checkSuccess("could not get environment from container");
        return splitLines(checkEnv.getOutput())
                .map(str -> {
                    // Splits at the first '=' only, so values may contain '='; lines without '='
                    // are dropped. A repeated name makes toMap throw IllegalStateException.
                    int pos = str.indexOf('=');
                    if (pos == -1) {
                        return null;
                    }
                    return new Tuple2<>(str.substring(0, pos), str.substring(pos + 1));
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toMap(Tuple2::v1, Tuple2::v2));
    }

    private static Stream<String> splitLines(String string) {
        // Accepts both "\n" and "\r\n" line ends and drops empty lines.
        return Arrays.stream(string.split("\\r?\\n")).filter(str -> !str.isEmpty());
    }

    public static String escapeSpaces(String input) {
        // Puts a backslash before each space, for example "/tmp/a b" becomes "/tmp/a\ b".
        return input.replaceAll(" ", Matcher.quoteReplacement("\\ "));
    }

    public boolean isConnected() {
        return containerTarget != null;
    }

    public void disconnect() {
        // The architecture and Alpine flags are left as they are; the next installation overwrites
        // them.
        attached = false;
        containerTarget = null;
        agentDirectory = null;
    }

    String getAgentDirectory() {
        return agentDirectory;
    }

    private void setTarget(RemoteTarget target) {
        this.containerTarget = (T)target;
    }

    /**
     * Rejects 32-bit containers.
     * @throws AttachException.UnsupportedArchitectureException Thrown if the container architecture is not supported.
     */
    private void checkArchitecture() throws AttachException.UnsupportedArchitectureException {
        // A 64-bit build is demanded when the platform requires it, and 32-bit Alpine is rejected
        // on any platform.
        if (Environment.requires64Bit(architecture.platform) && !architecture.is64Bit) {
            throw new AttachException.UnsupportedArchitectureException(FrontendMessages.getMessage("32bit.containers.not.supported"));
        }
        if (alpineContainer && !architecture.is64Bit) {
            throw new AttachException.UnsupportedArchitectureException(FrontendMessages.getMessage("alpine.32bit.containers.not.supported"));
        }
    }

    public String getArchitectureName() {
        // Depends on installAgent having set architecture.
        return architecture.platform.withAlpine(alpineContainer).getName(architecture.is64Bit);
    }

    public static class CatCommand extends ShellCommand {
        public CatCommand(String path, boolean quoted, boolean singleQuoted) {
            super(path, quoted, singleQuoted);
        }

        private CatCommand(List<String> elements) {
            super(elements);
        }

        @Override
        protected String buildShellCommand() {
            // For the path "/tmp/a b": escaped gives cat /tmp/a\ b, single-quoted gives cat
            // '/tmp/a b', and otherwise cat "/tmp/a b". The marker is printed before any file
            // bytes.
            if (quoted) {
                return "echo JPDUMPSTART && cat " + escapeSpaces(path);
            } else if (singleQuoted) {
                return "echo JPDUMPSTART && cat '" + path + "'";
            } else {
                return "echo JPDUMPSTART && cat \"" + path + "\"";
            }
        }
    }

    public static class WriteCommand extends ShellCommand {

        public WriteCommand(String path, boolean quoted, boolean singleQuoted) {
            super(path, quoted, singleQuoted);
        }

        private WriteCommand(List<String> elements) {
            super(elements);
        }

        @Override
        protected String buildShellCommand() {
            if (quoted) {
                // Writes the command's standard input into the file at path, using the same three
                // quoting styles as CatCommand.
                return "cat > " + escapeSpaces(path);
            } else if (singleQuoted) {
                return "cat > '" + path + "'";
            } else {
                return "cat > \"" + path + "\"";
            }
        }
    }

    public static class CommandLookup extends ShellCommand {

        public CommandLookup(String path, boolean quoted, boolean singleQuoted) {
            super(path, quoted, singleQuoted);
        }

        private CommandLookup(List<String> elements) {
            super(elements);
        }

        @Override
        protected String buildShellCommand() {
            // Looks up path as a command name through the shell.
            return "command -v " + path;
        }
    }

    public static abstract class ShellCommand extends Command {

        protected final String path;
        protected final boolean quoted;
        protected final boolean singleQuoted;

        protected abstract String buildShellCommand();

        public ShellCommand(String path, boolean quoted, boolean singleQuoted) {
            this.path = path;
            this.quoted = quoted;
            this.singleQuoted = singleQuoted;
        }

        /**
         * Reads the serialized arguments in the order getArguments writes them: path, then the two
         * flags as boolean strings.
         */
        protected ShellCommand(List<String> elements) {
            super(elements);
            List<String> args = decodeArguments(elements);
            this.path = args.get(0);
            this.quoted = Boolean.parseBoolean(args.get(1));
            this.singleQuoted = Boolean.parseBoolean(args.get(2));
        }

        @Override
        protected List<String> getCommandLine(boolean tty) {
            // The shell string is run by "/bin/sh -c" after the prefix that depends on tty.
            return toList(getPrefix(tty), "/bin/sh", "-c", buildShellCommand());
        }

        @Override
        protected String getQuoteCharacter() {
            // Uses a single quote when neither flag is set, otherwise a double quote.
            return !singleQuoted && !quoted ? "'" : "\"";
        }

        @Override
        protected List<String> getArguments() {
            return toList(path, quoted, singleQuoted);
        }
    }

    public static class JvmEnableCommand extends Command {
        private final String directory;
        private final String agentPrefix;
        private final String jvmOptions;
        private final List<String> arguments;

        public JvmEnableCommand(String directory, String agentPrefix, String jvmOptions, List<String> arguments) {
            this.directory = directory;
            this.agentPrefix = agentPrefix;
            // Null options become empty so getCommandLine can test with isEmpty.
            this.jvmOptions = jvmOptions == null ? "" : jvmOptions;
            this.arguments = arguments;
        }

        private JvmEnableCommand(List<String> elements) {
            super(elements);
            List<String> args = decodeArguments(elements);
            // Same order as getArguments: directory and prefix are decoded, the options are taken
            // as stored, and every remaining element is an argument.
            this.directory = decodeValue(args.get(0));
            this.agentPrefix = decodeValue(args.get(1));
            this.jvmOptions = args.get(2);
            this.arguments = args.subList(3, args.size());
        }

        @Override
        protected List<String> getCommandLine(boolean withTty) {
            String jvmOptionArg = null;
            // For example options "-Xmx1g" give "-jvm=-Xmx1g"; with empty options a null element
            // is passed in that position.
            if (!jvmOptions.isEmpty()) {
                jvmOptionArg = "-jvm=" + jvmOptions;
            }
            return toList(getPrefix(withTty), AbstractRemoteSession.buildAgentPath(directory, agentPrefix) + "jpenable", jvmOptionArg, arguments);
        }

        @Override
        protected List<String> getArguments() {
            return toList(directory, agentPrefix, jvmOptions, arguments);
        }
    }
}
