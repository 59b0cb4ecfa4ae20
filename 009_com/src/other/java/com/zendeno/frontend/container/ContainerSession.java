/*
 * Attaching to a container follows a fixed sequence. It first finds a work directory, trying HOME
 * and then a per-user directory under /var/tmp/, /tmp/ or /. It then detects Alpine and the
 * platform, rejects unsupported architectures, and installs and configures the agent unless
 * jpenable is already there. Most container commands go through commandRunner, which runs them
 * non-elevated. attach fills the shared state (container, workDir, hasUserDir, alpine,
 * platformInfo), and runWithInput, getAgentPath and getWorkDir depend on it. Any failure during
 * attach clears the container, workDir and agentInstalled through reset. Each nested command class
 * has a List constructor that reads back the values in the order its typeArgs writes them.
 */
package com.zendeno.frontend.container;

import com.welneria.common.remote.exec.CommandExecutor;
import com.welneria.common.remote.exec.ConnectionTarget;
import com.zendeno.common.ProfilerRegistry;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.exec.ContainerCommand;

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
 * Prepares a work directory in a container, copies the agent into it and runs the agent commands there.
 */
public abstract class ContainerSession<T extends Container2> {
    /**
     * canExecuteIn writes a script with this name and ScriptRunCommand runs it, so both must use
     * the same name.
     */
    public static final String TEST_SCRIPT_NAME = ".zendeno_test_executable.sh";

    protected final DockerConnection host;
    protected T container;
    /**
     * After a successful prepareWorkDir this always ends with "/": either HOME with a slash added,
     * or a base directory plus a user directory name that ends in "/".
     */
    private String workDir;
    /**
     * This is true only when the fallback per-user directory was used; attach then runs
     * AgentSetup.cleanup on it.
     */
    private boolean hasUserDir;
    protected boolean agentInstalled;
    private boolean alpine;
    protected final CommandRunner commandRunner;
    private AgentSetup.CommandResult platformInfo;

    public ContainerSession(DockerConnection host) {
        this.host = host;
        // Every command run through this runner gets the non-elevated config and destroy set to
        // true. createCommand is only called when a command runs, not in this constructor, so
        // subclass state is available by then.
        this.commandRunner = command -> host.execute(command.setConfig(createCommand(false)), true);
    }

    /**
     * Lists the containers for the given target.
     *
     * @param target Target to connect to
     * @return List of container objects for the target
     */
    public abstract List<Container2> listContainers(Target target) throws RemoteSetupException, IOException;

    public abstract List<Container2> listContainers(Target target, Container2 selected) throws RemoteSetupException, IOException;

    public abstract boolean isAvailable();

    /*
     Builds the config for command preparation and execution, with elevated permissions if requested.
     */
    abstract ContainerCommand.ContainerConfig createCommand(boolean elevated);

    /**
     * Determines whether the copied agent directory has to be chowned to root.
     */
    protected abstract boolean needsChownRoot();

    /**
     * Determines the platform of the container.
     *
     * @return information about the platform of the container
     * @throws Exception if the container cannot be reached
     */
    protected abstract AgentSetup.CommandResult detectPlatform() throws Exception;

    /**
     * Checks the result of an agent activation command.
     */
    protected abstract void handleResult(CommandExecutor.Result result) throws RemoteSetupException.ContainerNotRunningException;

    /**
     * Runs jpenable in the work directory with the given input stream and checks its result.
     * Waits for the process to exit if wait is {@code true}.
     */
    public CommandExecutor.Result runWithInput(String text, List<String> arguments, boolean wait, InputStream inputStream, AttachSession attachSession) throws Exception {
        // The wait flag is passed as the destroy argument. attachSession sees the result before
        // handleResult can throw, and agentInstalled is set only when handleResult accepts the
        // result.
        CommandExecutor.Result result = host.executeWithInput(new EnableAgentCommand(workDir, AttachSession.DEFAULT_USER, text, arguments).setConfig(createCommand(false)), wait, inputStream);
        attachSession.onResult(result);
        handleResult(result);
        agentInstalled = true;
        return result;
    }

    /**
     * Copies a file from the container to a local file and removes it in the container afterwards.
     */
    public void downloadFile(String path, File target, long totalSize, AgentSetup.ProgressListener progressListener, AgentSetup.Stage stage) throws Exception {
        // When the host is connected, the path is escaped with backslashes and the command runs
        // elevated; when root is required, the path is single-quoted. The removal callback runs
        // non-elevated.
        RemoteProcess clientProcess = host.openStream(new ReadFileCommand(path, host.isConnected(), host.isRootRequired()).setConfig(createCommand(host.isConnected())), false);
        NetcatTransport.downloadFile(clientProcess, target, totalSize, stage, progressListener,
                () -> host.execute(new ContainerCommand.PathCommand(ContainerCommand.FileOperation.REMOVE, path).setConfig(createCommand(false)), true));
    }

    public ConnectionTarget.Descriptor createDescriptor(boolean debug) throws IOException {
        // Returns null while no container is attached.
        return hasContainer() ? NetcatTransport.connector(this, host, debug) : null;
    }

    public Container2 getContainer() {
        return container;
    }

    public void attach(Container2 container, Window dialogOwner, AgentSetup.ProgressListener progressListener) throws Exception {
        try {
            setContainer(container);
            // agentInstalled is cleared before any work is done, so an attach that fails or
            // returns early does not leave a stale true.
            agentInstalled = false;

            progressListener.update(AgentSetup.Stage.UNPACKING_AGENT, -1, -1);

            // The first attempt requires that a script can run in the directory. The second
            // attempt drops that test, and only if both attempts fail is the setup error raised.
            boolean rootWorkDir = prepareWorkDir(true);
            if (!rootWorkDir && !prepareWorkDir(false)) {
                throw new RemoteSetupException.ContainerSetupException("The directory /tmp in the container must be writable for the attach functionality.");
            }

            CommandExecutor.Result alpineResult = commandRunner.execute(new ContainerCommand.PathCommand(ContainerCommand.FileOperation.LIST, "/etc/alpine-release"));
            // Alpine is detected when listing /etc/alpine-release succeeds and the output names
            // the file.
            alpine = alpineResult.isSuccess() && alpineResult.getOutput().contains("alpine-release");
            // platformInfo must be set before checkArchitecture and getAgentPath read it.
            platformInfo = detectPlatform();
            checkArchitecture();

            // the agent is already present in the work directory
            CommandExecutor.Result jpenableResult = commandRunner.execute(new ContainerCommand.PathCommand(ContainerCommand.FileOperation.LIST, workDir + AttachSession.toolDir("")));
            // If jpenable is already present, the prepare, install, chown, configure and cleanup
            // steps are skipped.
            if (jpenableResult.isSuccess() && jpenableResult.getOutput().contains("jpenable")) {
                return;
            }

            AgentSetup.prepareDirectory(workDir, "", commandRunner);

            // checkSuccess throws with this message on failure, and the throw ends up in the catch
            // block below.
            host.installAgent(dialogOwner, progressListener, platformInfo, createCommand(false), workDir + AttachSession.agentDir(""))
                    .checkSuccess("Could not copy agent to docker container in '" + workDir + "'.");

            if (needsChownRoot()) {
                commandRunner.execute(new ContainerCommand.PathCommand(ContainerCommand.FileOperation.CHOWN_ROOT, workDir + AttachSession.agentDir("") + "/zendeno15"));
            }

            AgentSetup.configureDirectory(workDir, "", commandRunner, false);

            if (hasUserDir) {
                AgentSetup.cleanup(workDir + AttachSession.agentDir(""), commandRunner);
            }
        } catch (Throwable t) {
            // After a failure, reset leaves hasContainer false and workDir null, and the error is
            // then passed to AttachErrors.
            reset();
            AttachErrors.report(t);
        }
    }

    /**
     * HOME is used as is when it exists, is not "/", is writable and passes the execution test.
     * For example, if HOME "/home/app" is not writable, uid 1000 gets a directory under /var/tmp/
     * and workDir becomes "/var/tmp/zendeno__1000/". It returns false only when /var/tmp/, /tmp/
     * and / all fail.
     */
    private boolean prepareWorkDir(boolean checkExecutable) throws Exception {
        Map<String, String> env = readEnvironment();

        String baseDir = env.get("HOME");
        // A missing trailing slash is added, so "/home/app" becomes "/home/app/" and the later
        // concatenation gives a proper path.
        if (baseDir != null && !baseDir.endsWith("/")) {
            baseDir += "/";
        }

        String userDirName = "";
        if (baseDir == null || baseDir.equals("/") || !isWritable(baseDir) || !canExecuteIn(baseDir, checkExecutable)) {
            // fall back to a user specific directory below /var/tmp, /tmp or /
            userDirName = createUserDirName(env);
            baseDir = "/var/tmp/";
            if (!tryCreateDir(baseDir, userDirName, checkExecutable)) {
                baseDir = "/tmp/";
                if (!tryCreateDir(baseDir, userDirName, checkExecutable)) {
                    baseDir = "/";
                    if (!tryCreateDir(baseDir, userDirName, checkExecutable)) {
                        return false;
                    }
                }
            }
        }
        // hasUserDir and workDir change only on success, so on a false return they keep their
        // previous values.
        hasUserDir = !userDirName.isEmpty();
        workDir = baseDir + userDirName;
        return true;
    }

    /**
     * The result of MKDIR is ignored, and success is judged by testing the new directory, so a
     * directory that already exists and is writable also counts.
     */
    private boolean tryCreateDir(String parent, String dir, boolean checkExecutable) throws Exception {
        if (isWritable(parent)) {
            String fullDir = parent + dir;
            commandRunner.execute(new ContainerCommand.PathCommand(ContainerCommand.FileOperation.MKDIR, fullDir));
            return isWritable(fullDir) && canExecuteIn(fullDir, checkExecutable);
        }
        return false;
    }

    private String createUserDirName(Map<String, String> env) {
        try {
            // prefer the numeric user id, fall back to the USER variable
            CommandExecutor.Result result = commandRunner.execute(new ContainerCommand.SystemInfoCommand(ContainerCommand.SystemInfoType.ID_U));
            if (result.isSuccess()) {
                String uid = result.getOutput();
                if (uid != null && !uid.isBlank()) {
                    // Output that is not numeric makes parseLong throw; the catch block handles it
                    // and the USER fallback is used.
                    long id = Long.parseLong(uid.trim());
                    // Root gets "zendeno_root/", uid 1000 gets "zendeno__1000/", and USER=app
                    // gives "zendeno_app/". The double underscore keeps numeric names apart from
                    // user names.
                    return id == 0 ? "zendeno_root/" : ("zendeno__" + id + "/");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String username = env.get("USER");
        // When USER is missing or blank, the name is "zendeno__unknown/".
        return username != null && !username.isBlank() ? ("zendeno_" + username + "/") : "zendeno__unknown/";
    }

    /**
     * Checks whether the given path is writable in the container.
     */
    private boolean isWritable(String dir) throws Exception {
        return commandRunner.execute(new ContainerCommand.PathCommand(ContainerCommand.FileOperation.TEST_WRITABLE, dir)).isSuccess();
    }

    /*
     Writes a test script into the directory, makes it executable, runs it and removes it again.
     */
    private boolean canExecuteIn(String dir, boolean makeExecutable) throws Exception {
        // The second prepareWorkDir pass asks for no execution test, so any writable directory
        // passes here.
        if (!makeExecutable) {
            return true;
        }

        try {
            // first check that the test script can be written
            String testExecutable = dir + (dir.endsWith("/") ? "" : "/") + TEST_SCRIPT_NAME;
            if (!host.checkWritable(testExecutable, createCommand(false))) {
                return false;
            }

            // Both chmod variants run and their results are ignored; whether the script can really
            // run is decided by ScriptRunCommand.
            commandRunner.execute(new ContainerCommand.PathCommand(ContainerCommand.FileOperation.CHMOD_ADD_EXECUTE, testExecutable));

            commandRunner.execute(new ContainerCommand.PathCommand(ContainerCommand.FileOperation.CHMOD_ADD_EXECUTE_USER, testExecutable));
            
            CommandExecutor.Result result = commandRunner.execute(new ScriptRunCommand(dir));
            boolean success = result.isSuccess();
            // The outcome is recorded before the script is removed, and the result of the removal
            // is not checked.
            commandRunner.execute(new ContainerCommand.PathCommand(ContainerCommand.FileOperation.REMOVE, testExecutable));
            return success;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private Map<String, String> readEnvironment() throws Exception {
        CommandExecutor.Result result = this.host.execute(new ContainerCommand.SystemInfoCommand(ContainerCommand.SystemInfoType.ENV).setConfig(createCommand(false)), true);
        // If reading the environment fails, this throws out of prepareWorkDir and into the catch
        // block of attach.
        result.checkSuccess("could not get environment from container");
        return splitLines(result.getOutput())
                .map(line -> {
                    // Each line is split at its first '=', so "A=b=c" gives key "A" and value
                    // "b=c". Lines without '=' are dropped, and for a duplicate key the later
                    // value wins.
                    int i = line.indexOf('=');
                    if (i == -1) {
                        return null;
                    } else {
                        return new Tuple2<String, String>(line.substring(0, i), line.substring(i + 1));
                    }
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toMap(Tuple2::v1, Tuple2::v2, (u, v) -> v));
    }

    private static Stream<String> splitLines(String text) {
        // Both "\n" and "\r\n" line ends are handled, and empty lines are removed.
        return Arrays.stream(text.split("\\r?\\n")).filter(s -> !s.isEmpty());
    }

    public boolean hasContainer() {
        return container != null;
    }

    /**
     * reset leaves hasUserDir, alpine and platformInfo unchanged; the next attach sets them again.
     */
    public void reset() {
        agentInstalled = false;
        container = null;
        workDir = null;
    }

    String getWorkDir() {
        return workDir;
    }

    private void setContainer(Container2 container) {
        // This is an unchecked cast. A Container2 of the wrong subtype only fails later, when
        // container is used as T.
        this.container = (T) container;
    }

    /**
     * A 32-bit platform is accepted only when allows32Bit is set. Alpine containers are also
     * accepted only when allows32Bit is set, whatever their platform.
     */
    private void checkArchitecture() throws RemoteSetupException.ContainerNotSupportedException {
        if (ProfilerRegistry.is32Bit(platformInfo.platform) && !platformInfo.allows32Bit) {
            throw new RemoteSetupException.ContainerNotSupportedException(FrontendMessages.getMessage("32bit.containers.not.supported"));
        } else if (alpine && !platformInfo.allows32Bit) {
            throw new RemoteSetupException.ContainerNotSupportedException(FrontendMessages.getMessage("alpine.32bit.containers.not.supported"));
        }
    }

    public String getAgentPath() {
        // This needs attach to have set platformInfo. The agent path is chosen by the Alpine
        // variant and by allows32Bit.
        return platformInfo.platform.getVariant(alpine).getPath(platformInfo.allows32Bit);
    }

    public static String escapeSpaces(String path) {
        // quoteReplacement keeps the backslash literal in the replacement, so "/a b" becomes "/a\
        // b".
        return path.replaceAll(" ", Matcher.quoteReplacement("\\ "));
    }

    // -------------------------------------------------------------------------
    // Types
    // -------------------------------------------------------------------------

    public static class Target {
        final String host;
        final boolean tls;
        final String user;

        public Target(String host, boolean tls, String user) {
            this.host = host;
            this.tls = tls;
            this.user = user;
        }
    }

    /**
     * Each subclass supplies a shell snippet that buildArgs runs through "/bin/sh -c" after the
     * config arguments. The List constructor reads path, escapeSpaces and singleQuote in the order
     * that typeArgs writes them.
     */
    public static abstract class ShellCommand extends ContainerCommand {
        protected final String path;
        protected final boolean escapeSpaces;
        protected final boolean singleQuote;

        protected abstract String buildCommand();

        public ShellCommand(String path, boolean escapeSpaces, boolean singleQuote) {
            this.path = path;
            this.escapeSpaces = escapeSpaces;
            this.singleQuote = singleQuote;
        }

        protected ShellCommand(List<String> args) {
            super(args);
            List<String> rest = skipPrefix(args);
            this.path = checkSafe(rest.get(0));
            this.escapeSpaces = Boolean.parseBoolean(rest.get(1));
            this.singleQuote = Boolean.parseBoolean(rest.get(2));
        }

        @Override
        protected List<String> buildArgs(boolean elevated) {
            return toStringList(configArgs(elevated), "/bin/sh", "-c", buildCommand());
        }

        @Override
        protected String quoteChar() {
            // The single quote is used only when neither flag is set, and the double quote
            // otherwise.
            return !(singleQuote || escapeSpaces) ? "'" : "\"";
        }

        @Override
        protected List<String> typeArgs() {
            return toStringList(path, escapeSpaces, singleQuote);
        }
    }

    public static class CommandExistsCommand extends ShellCommand {
        public CommandExistsCommand(String path, boolean escapeSpaces, boolean singleQuote) {
            super(path, escapeSpaces, singleQuote);
        }

        private CommandExistsCommand(List<String> args) {
            super(args);
        }

        @Override
        protected String buildCommand() {
            return "command -v " + path;
        }
    }

    public static class ReadFileCommand extends ShellCommand {
        public ReadFileCommand(String path, boolean escapeSpaces, boolean singleQuote) {
            super(path, escapeSpaces, singleQuote);
        }

        private ReadFileCommand(List<String> args) {
            super(args);
        }

        @Override
        protected String buildCommand() {
            // A marker line is printed before the file content. The three branches quote the path
            // differently: with backslash-escaped spaces, in single quotes, or in double quotes,
            // in that order of precedence.
            if (escapeSpaces) {
                return "echo JPDUMPSTART && cat " + ContainerSession.escapeSpaces(path);
            } else if (singleQuote) {
                return "echo JPDUMPSTART && cat '" + path + "'";
            } else {
                return "echo JPDUMPSTART && cat \"" + path + "\"";
            }
        }
    }

    public static class WriteFileCommand extends ShellCommand {
        public WriteFileCommand(String path, boolean escapeSpaces, boolean singleQuote) {
            super(path, escapeSpaces, singleQuote);
        }

        private WriteFileCommand(List<String> args) {
            super(args);
        }

        @Override
        protected String buildCommand() {
            if (escapeSpaces) {
                // The path is quoted by the same rules as in ReadFileCommand, and the command's
                // input overwrites the file.
                return "cat > " + ContainerSession.escapeSpaces(path);
            } else if (singleQuote) {
                return "cat > '" + path + "'";
            } else {
                return "cat > \"" + path + "\"";
            }
        }
    }

    public static class EnableAgentCommand extends ContainerCommand {
        private final String workDir;
        private final String userName;
        private final String jvmOptions;
        private final List<String> extraArgs;

        public EnableAgentCommand(String workDir, String userName, String jvmOptions, List<String> extraArgs) {
            this.workDir = workDir;
            this.userName = userName;
            // A null jvmOptions becomes "", so buildArgs and typeArgs never see null.
            this.jvmOptions = jvmOptions == null ? "" : jvmOptions;
            this.extraArgs = extraArgs;
        }

        private EnableAgentCommand(List<String> args) {
            super(args);
            final List<String> rest = skipPrefix(args);
            this.workDir = checkSafe(rest.get(0));
            this.userName = checkSafe(rest.get(1));
            this.jvmOptions = rest.get(2);
            // Everything after the third entry is read back as extraArgs, matching the last value
            // in typeArgs.
            this.extraArgs = rest.subList(3, rest.size());
        }

        @Override
        protected List<String> buildArgs(boolean elevated) {
            String vmOptions = null;
            // For example, jvmOptions "-Xmx1g" gives "-jvm=-Xmx1g", while empty options leave
            // vmOptions null.
            if (!jvmOptions.isEmpty()) {
                vmOptions = "-jvm=" + jvmOptions;
            }
            return toStringList(configArgs(elevated), AttachSession.agentPrefix(workDir, userName) + "jpenable", vmOptions, extraArgs);
        }

        @Override
        protected List<String> typeArgs() {
            return toStringList(workDir, userName, jvmOptions, extraArgs);
        }
    }

    public static class ScriptRunCommand extends ContainerCommand {
        private final String dir;

        public ScriptRunCommand(String dir) {
            this.dir = dir;
        }

        private ScriptRunCommand(List<String> args) {
            super(args);
            this.dir = checkSafe(skipPrefix(args).getFirst());
        }

        @Override
        protected List<String> buildArgs(boolean elevated) {
            // Runs the script written by canExecuteIn, e.g. dir "/tmp/x" gives
            // "/tmp/x/.zendeno_test_executable.sh".
            return toStringList(configArgs(elevated), dir + (dir.endsWith("/") ? "" : "/") + ContainerSession.TEST_SCRIPT_NAME);
        }

        @Override
        protected List<String> typeArgs() {
            return toStringList(dir);
        }
    }
}
