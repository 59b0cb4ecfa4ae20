/*
 * Base for a connection to one container that prepares it for the agent and then runs the agent's
 * commands in it. install sets the container, picks a work directory that is writable and, on the
 * first pass, executable, detects Alpine and the platform, rejects 32-bit ARM and 32-bit Alpine
 * targets, and copies the agent only when jpenable is not already listed there. Many container
 * commands go through executor, which attaches the non-elevated context at run time; subclasses
 * supply that context, the chown decision, target detection and result checking. container,
 * remoteDir and agentCopied are shared state: install fills them, reset clears them on any install
 * failure, and writeFile, downloadFile and openStream rely on them. The nested classes build
 * argument lists and payloads for the shell, jpenable and test-executable steps.
 */
package com.zendeno.frontend.docker;

import static com.zendeno.frontend.Messages.message;

import java.awt.Window;
import java.io.ByteArrayInputStream;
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

import com.welneria.ssh.transport.remote.exec.ExecResult;
import com.welneria.ssh.transport.remote.tunnel.TunnelStream;
import com.zendeno.frontend.docker.elevated.ElevatedCommand;
import com.zendeno.probe.Platform;
import org.jooq.lambda.tuple.Tuple2;

public abstract class ContainerConnection<T extends ContainerTarget> {

    /**
     * Written into a candidate directory by canExecute, run, and removed again.
     */
    public static final String TEST_EXECUTABLE_NAME = ".zendeno_test_executable.sh";

    protected final ContainerClient client;
    /**
     * Null until install sets it and again after reset(); isConnected tests it.
     */
    protected T container;
    /**
     * Ends with "/" once chosen, so file names are appended directly; null after reset().
     */
    private String remoteDir;
    /**
     * True when a per-user subdirectory under /var/tmp, /tmp or / was chosen instead of $HOME.
     */
    private boolean usesUserDir;
    /**
     * Set once writeFile passes checkResult; subclasses read it when judging exit statuses.
     */
    protected boolean agentCopied;
    private boolean alpine;

    protected final CommandRunner executor;

    /**
     * Set by install; getAgentFileName and checkArchitecture need it to be set.
     */
    private AgentDeployer.AgentTarget platformInfo;

    public ContainerConnection(ContainerClient containerClient) {
        client = containerClient;
        // context(false) is called on each execution, not here, so the command gets the container
        // current at that time; the client call itself is made with the elevated flag set.
        executor = command -> client.execute(command.withContext(context(false)), true);
    }

    public abstract List<ContainerTarget> listContainers(TargetSpec spec) throws SshException, IOException;

    public abstract List<ContainerTarget> listChildContainers(TargetSpec spec, ContainerTarget container) throws SshException, IOException;

    public abstract boolean isAvailable();

    abstract ElevatedCommand.Context context(boolean elevated);

    protected abstract boolean needsChown();

    protected abstract AgentDeployer.AgentTarget detectTarget() throws Exception;

    /**
     * Checks the result of command execution inside the container and decides whether it is
     * successful or not.
     *
     * @throws SshException.ContainerNotRunningException if the container can't be accessed anymore
     */
    protected abstract void checkResult(ExecResult result) throws SshException.ContainerNotRunningException;

    public ExecResult writeFile(String bootClassPath, List<String> entries, boolean elevated,
                                InputStream stream, ContainerSupport support) throws Exception {
        // The stream is fed to jpenable's standard input; support.onResult sees the result before
        // checkResult may throw, and agentCopied is set only when checkResult did not throw.
        ExecResult result = client.executeWithInput(new JpEnableCommand(remoteDir,
                ContainerSupport.BASE_DIR_NAME, bootClassPath, entries).withContext(context(false)), elevated, stream);
        support.onResult(result);
        checkResult(result);
        agentCopied = true;
        return result;
    }

    public void downloadFile(String remoteName, File file, long fileLength, AgentDeployer.ProgressListener progressListener,
                             AgentDeployer.AttachPhase attachPhase) throws Exception {
        // The constructor parameters are path, escapeSpaces and singleQuoted, so
        // client.isAvailable() selects space escaping and also the elevation of the context, while
        // client.needsChown() selects single quotes.
        ElevatedCommand command = new ReadFileCommand(remoteName, client.isAvailable(), client.needsChown())
                .withContext(context(client.isAvailable()));
        // The process is started without elevation; the last argument lets NetcatTunnel remove the
        // remote file through the client.
        SshProcess command2 = client.startProcess(command, false);
        NetcatTunnel.receiveFile(command2, file, fileLength, attachPhase, progressListener,
                () -> client.execute(new ElevatedCommand.OpCommand(ElevatedCommand.Op.REMOVE, remoteName)
                        .withContext(context(false)), true));
    }

    public TunnelStream openStream(boolean elevated) throws IOException {
        // Returns null when no container is set.
        if (isConnected()) {
            return NetcatTunnel.openNetcatStream(this, client, elevated);
        }
        return null;
    }

    public ContainerTarget getContainer() {
        return container;
    }

    public void install(ContainerTarget dockerContainer, Window window, AgentDeployer.ProgressListener progressListener) throws Exception {
        try {
            setContainer(dockerContainer);
            // Cleared before setup so a status 126 during setup is not taken as a lost container
            // by a subclass that reads this flag.
            agentCopied = false;
            progressListener.onProgress(AgentDeployer.AttachPhase.UNPACKING_AGENT, -1, -1);
            // The first pass requires a test script to run in the directory; the second pass skips
            // that test and accepts any writable directory.
            if (!chooseWorkDir(true) && !chooseWorkDir(false)) {
                throw new SshException.ContainerSetupException("The directory /tmp in the container must be writable for the attach functionality.");
            }
            // check for magic Alpine release file
            ExecResult result = executor.execute(
                    new ElevatedCommand.OpCommand(ElevatedCommand.Op.LIST, "/etc/alpine-release"));
            // The file counts as present only when listing succeeds and the output names it.
            alpine = result.succeeded() && result.stdout().contains("alpine-release");
            // Detection must come before checkArchitecture, which reads platformInfo.
            platformInfo = detectTarget();
            checkArchitecture();
            // deploy unless jpenable already exists
            boolean redeploy = true;
            ExecResult listResult = executor.execute(
                    new ElevatedCommand.OpCommand(ElevatedCommand.Op.LIST, remoteDir + ContainerSupport.JPENABLE_NAME));
            // An existing jpenable skips the copy, chown and permission steps entirely.
            if (listResult.succeeded() && listResult.stdout().contains("jpenable")) {
                redeploy = false;
            }
            if (redeploy) {
                AgentDeployer.createDirectories(remoteDir, executor);
                // Copies into remoteDir + AGENT_DIR_NAME; requireSuccess throws on failure, which
                // the catch below turns into reset() and a rethrow.
                client.copyAgent(window, progressListener, platformInfo, context(false),
                                remoteDir + ContainerSupport.AGENT_DIR_NAME)
                        .requireSuccess("Could not copy agent to docker container in '" + remoteDir + "'.");
                // The status of the chown command is not checked.
                if (needsChown()) {
                    executor.execute(new ElevatedCommand.OpCommand(ElevatedCommand.Op.CHOWN_ROOT,
                            remoteDir + ContainerSupport.AGENT_DIR_NAME + "/zendeno14"));
                }
                // fix the permissions of the copied agent
                AgentDeployer.setPermissions(remoteDir, executor, false);
                // Shared directories like /tmp/zendeno_x/ lose write access, while an agent in
                // $HOME keeps it.
                if (usesUserDir) {
                    AgentDeployer.revokeWriteAccess(remoteDir + ContainerSupport.AGENT_DIR_NAME, executor);
                }
            }
        } catch (Throwable tx) {
            // Any failure clears container, remoteDir and agentCopied before SshErrorHandler
            // rethrows, so the connection is left unconnected.
            reset();
            SshErrorHandler.rethrow(tx);
        }
    }

    private boolean chooseWorkDir(boolean topLevel) throws Exception {
        // The environment is read again on each call, so a failing first pass reads it twice.
        Map<String, String> environment = readEnvironment();
        String homeDir = environment.get("HOME");
        // A home of "/app" becomes "/app/" so the later concatenation yields a proper directory
        // path.
        if (homeDir != null && !homeDir.endsWith("/")) {
            homeDir += "/";
        }
        String userDirName = "";
        // fall back to a per-user directory if $HOME is unset, "/" or not usable
        if (homeDir == null || homeDir.equals("/") || !isWritable(homeDir) || !canExecute(homeDir, topLevel)) {
            userDirName = userDirName(environment);
            // try /var/tmp
            homeDir = "/var/tmp/";
            if (!tryWorkDir(homeDir, userDirName, topLevel)) {
                // try /tmp
                homeDir = "/tmp/";
                if (!tryWorkDir(homeDir, userDirName, topLevel)) {
                    // try /
                    homeDir = "/";
                    if (!tryWorkDir(homeDir, userDirName, topLevel)) {
                        return false;
                    }
                }
            }
        }
        // remoteDir always ends with "/"; for example "/var/tmp/" plus "zendeno__1000/" gives
        // "/var/tmp/zendeno__1000/".
        this.usesUserDir = !userDirName.isEmpty();
        this.remoteDir = homeDir + userDirName;
        return true;
    }

    private boolean tryWorkDir(String temporaryDir, String userDirName, boolean topLevel) throws Exception {
        // The result of mkdir is ignored; the later writability check decides, so an existing
        // directory is accepted as well.
        if (isWritable(temporaryDir)) {
            String dir = temporaryDir + userDirName;
            executor.execute(new ElevatedCommand.OpCommand(ElevatedCommand.Op.MKDIR, dir));
            return isWritable(dir) && canExecute(dir, topLevel);
        }
        return false;
    }

    private String userDirName(Map<String, String> environment) {
        try {
            // A non-numeric id makes parseLong throw, which is caught below and falls back to
            // $USER.
            ExecResult execResult =
                    executor.execute(new ElevatedCommand.QueryCommand(ElevatedCommand.Query.ID_U));
            if (execResult.succeeded()) {
                String stdout = execResult.stdout();
                if (stdout != null && !stdout.isBlank()) {
                    long userId = Long.parseLong(stdout.trim());
                    if (userId == 0) {
                        // uid 0 gives "zendeno_root/", and uid 1000 gives "zendeno__1000/".
                        return "zendeno_root/";
                    }
                    return "zendeno__" + userId + "/";
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // try $USER
        String userName = environment.get("USER");
        if (userName != null && !userName.isBlank()) {
            return "zendeno_" + userName + "/";
        }
        return "zendeno__unknown/";
    }

    private boolean isWritable(String rootDir) throws Exception {
        // Only the success of the test command is used; its output is ignored.
        return executor.execute(
                new ElevatedCommand.OpCommand(ElevatedCommand.Op.TEST_WRITABLE, rootDir)).succeeded();
    }

    private boolean canExecute(String rootDir, boolean topLevel) throws Exception {
        // the execution test is only done when topLevel is set
        if (!topLevel) {
            return true;
        }
        try {
            // Adds a slash only when needed, so "/tmp" and "/tmp/" both give
            // "/tmp/.zendeno_test_executable.sh".
            String testExecutableFileName = rootDir + (rootDir.endsWith("/") ? "" : "/") + TEST_EXECUTABLE_NAME;

            // Writes "#!/bin/sh\n" through cat into the directory, with the same escaping flags as
            // downloadFile; if the write fails the method returns false.
            if (ContainerSupport.writeInput(client, new ByteArrayInputStream("#!/bin/sh\n".getBytes()),
                    new WriteFileCommand(testExecutableFileName, client.isAvailable(), client.needsChown())
                            .withContext(context(false)))
                    .succeeded()) {
                // make the test script executable
                executor.execute(new ElevatedCommand.OpCommand(ElevatedCommand.Op.CHMOD_ADD_EXECUTE, testExecutableFileName));
                executor.execute(new ElevatedCommand.OpCommand(ElevatedCommand.Op.CHMOD_ADD_EXECUTE_USER, testExecutableFileName));

                // TestExecutableCommand runs rootDir plus TEST_EXECUTABLE_NAME, built the same way
                // as the file name above.
                boolean canExecute = executor.execute(new TestExecutableCommand(rootDir)).succeeded();
                // The script is removed whatever the run gave; an exception before this line
                // leaves it in place.
                executor.execute(new ElevatedCommand.OpCommand(ElevatedCommand.Op.REMOVE, testExecutableFileName));
                return canExecute;
            }
        } catch (Exception ex) {
            // Any failure counts as not executable.
            ex.printStackTrace();
        }
        return false;
    }

    private Map<String, String> readEnvironment() throws Exception {
        // requireSuccess throws on failure, and chooseWorkDir does not catch it, so install fails.
        ExecResult result = client.execute(
                new ElevatedCommand.QueryCommand(ElevatedCommand.Query.ENV).withContext(context(false)), true);
        result.requireSuccess("could not get environment from container");
        // Lines without "=" are dropped and a line is split at its first "=", so "A=b=c" gives key
        // A with value "b=c"; for a repeated key the later value wins.
        return splitLines(result.stdout()).map(line -> {
                    int separator = line.indexOf('=');
                    if (separator == -1) {
                        return null;
                    }
                    return new Tuple2<>(line.substring(0, separator), line.substring(separator + 1));
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toMap(Tuple2::v1, Tuple2::v2, (u, v) -> v));
    }

    private static Stream<String> splitLines(String text) {
        return Arrays.stream(text.split("\\r?\\n"))
                .filter(line -> !line.isEmpty());
    }

    public boolean isConnected() {
        return container != null;
    }

    /**
     * platformInfo, alpine and usesUserDir are left as they are; install sets them again before
     * they are read.
     */
    public void reset() {
        agentCopied = false;
        container = null;
        remoteDir = null;
    }

    String getRemoteDir() {
        return remoteDir;
    }

    private void setContainer(ContainerTarget container) {
        // The cast is unchecked under erasure, so the type is only checked where a subclass reads
        // container as T.
        this.container = (T) container;
    }

    private void checkArchitecture() throws SshException.ContainerNotSupportedException {
        // 32-bit ARM is rejected on any libc; for other architectures, 32-bit is rejected only on
        // Alpine.
        if (Platform.isArm(platformInfo.platform) && !platformInfo.is64Bit) {
            throw new SshException.ContainerNotSupportedException(message("32bit.containers.not.supported"));
        }
        if (alpine && !platformInfo.is64Bit) {
            throw new SshException.ContainerNotSupportedException(message("alpine.32bit.containers.not.supported"));
        }
    }

    public String getAgentFileName() {
        // Picks the musl variant of the platform when Alpine was detected, then the 32- or 64-bit
        // name.
        return platformInfo.platform.muslVariant(alpine).getNameVariant(platformInfo.is64Bit);
    }

    public static String escapeSpaces(String fileName) {
        // Every space becomes backslash-space, with quoteReplacement keeping the backslash
        // literal: "/tmp/my dir" becomes "/tmp/my\ dir".
        return fileName.replaceAll(" ", Matcher.quoteReplacement("\\ "));
    }

    public static class TargetSpec {
        final String filter;
        final boolean includeAll;
        final String extraArgs;

        public TargetSpec(String filter, boolean includeAll, String extraArgs) {
            this.filter = filter;
            this.includeAll = includeAll;
            this.extraArgs = extraArgs;
        }
    }

    public static class ProbeCommand extends ShellCommand {
        public ProbeCommand(String cmd, boolean useSh, boolean useBash) {
            super(cmd, useSh, useBash);
        }

        private ProbeCommand(List<String> payload) {
            super(payload);
        }

        @Override
        protected String commandText() {
            // Resolves the stored path with the shell's "command -v".
            return "command -v " + path;
        }
    }

    public static class WriteFileCommand extends ShellCommand {
        public WriteFileCommand(String path, boolean useSh, boolean useBash) {
            super(path, useSh, useBash);
        }

        private WriteFileCommand(List<String> payload) {
            super(payload);
        }

        @Override
        protected String commandText() {
            // escapeSpaces wins when both flags are set; for path "/tmp/a b" the forms are cat >
            // /tmp/a\ b, cat > '/tmp/a b' and cat > "/tmp/a b".
            return escapeSpaces ? "cat > " + escapeSpaces(path) : (singleQuoted ? "cat > '" + path + "'" : "cat > \""+ path + "\"");
        }
    }

    public static class ReadFileCommand extends ShellCommand {
        public ReadFileCommand(String path, boolean useSh, boolean useBash) {
            super(path, useSh, useBash);
        }

        private ReadFileCommand(List<String> payload) {
            super(payload);
        }

        @Override
        protected String commandText() {
            // The JPDUMPSTART line is printed before the file content, with the same three quoting
            // forms as WriteFileCommand.
            return escapeSpaces
                    ? "echo JPDUMPSTART && cat " + escapeSpaces(path)
                    : singleQuoted
                        ? "echo JPDUMPSTART && cat '" + path + "'"
                        : "echo JPDUMPSTART && cat \"" + path + "\"";
        }

    }

    public static class JpEnableCommand extends ElevatedCommand {
        private final String remoteDir;
        private final String baseDir;
        private final String jvmOptions;
        private final List<String> agentArgs;

        public JpEnableCommand(String remoteDir, String baseDir, String jvmOptions, List<String> agentArgs) {
            this.remoteDir = remoteDir;
            this.baseDir = baseDir;
            // A null option string becomes "", so buildArgs can call isEmpty without a null check.
            this.jvmOptions = jvmOptions == null ? "" : jvmOptions;
            this.agentArgs = agentArgs;
        }

        private JpEnableCommand(List<String> payload) {
            super(payload);
            List<String> data = payload(payload);
            // Only this payload constructor escapes spaces in the two directories; the public
            // constructor keeps them as given.
            this.remoteDir = ContainerConnection.escapeSpaces(data.get(0));
            this.baseDir = ContainerConnection.escapeSpaces(data.get(1));
            this.jvmOptions = data.get(2);
            this.agentArgs = data.subList(3, data.size());
        }

        @Override
        protected List<String> buildArgs(boolean elevated) {
            String jvmOptionParam = null;
            // jvmOptionParam stays null when there are no options; otherwise "Xmx1g" becomes
            // "-jvm=Xmx1g".
            if (!jvmOptions.isEmpty()) {
                jvmOptionParam = "-jvm=" + jvmOptions;
            }
            // The program path is joinPath(remoteDir, baseDir) followed by "jpenable".
            return argList(prefix(elevated), ContainerSupport.joinPath(remoteDir, baseDir) + "jpenable",
                    jvmOptionParam, agentArgs);
        }

        @Override
        protected List<String> serialize() {
            // The order remoteDir, baseDir, jvmOptions, then agent args matches the indexes read
            // by the payload constructor.
            return argList(remoteDir, baseDir, jvmOptions, agentArgs);
        }

    }

    public static abstract class ShellCommand extends ElevatedCommand {
        protected final String path;
        protected final boolean escapeSpaces;
        protected final boolean singleQuoted;

        protected abstract String commandText();

        public ShellCommand(String path, boolean escapeSpaces, boolean singleQuoted) {
            this.path = path;
            this.escapeSpaces = escapeSpaces;
            this.singleQuoted = singleQuoted;
        }

        protected ShellCommand(List<String> payload) {
            super(payload);
            List<String> data = payload(payload);
            this.path = data.get(0);
            // parseBoolean gives true only for "true" in any case; every other value gives false.
            this.escapeSpaces = Boolean.parseBoolean(data.get(1));
            this.singleQuoted = Boolean.parseBoolean(data.get(2));
        }

        @Override
        protected List<String> buildArgs(boolean elevated) {
            // The subclass's command text runs as a single /bin/sh -c argument after the elevation
            // prefix.
            return argList(prefix(elevated), "/bin/sh", "-c", commandText());
        }

        @Override
        protected String quoteChar() {
            // Double quotes are chosen when singleQuoted or escapeSpaces is set, single quotes
            // otherwise.
            return singleQuoted || escapeSpaces ? "\"" : "'";
        }

        @Override
        protected List<String> serialize() {
            // The order path, escapeSpaces, singleQuoted matches the indexes read by the payload
            // constructor.
            return argList(path, escapeSpaces, singleQuoted);
        }
    }

    public static class TestExecutableCommand extends ElevatedCommand {

        private final String path;

        public TestExecutableCommand(String path) {
            this.path = path;
        }

        private TestExecutableCommand(List<String> payload) {
            super(payload);
            List<String> data = payload(payload);
            // Only the payload constructor escapes spaces in the path.
            this.path = escapeSpaces(data.get(0));
        }

        @Override
        protected List<String> buildArgs(boolean elevated) {
            // A "/" is added only when missing, so "/tmp" and "/tmp/" both give
            // "/tmp/.zendeno_test_executable.sh".
            return argList(prefix(elevated),
                           path + (path.endsWith("/") ? "" : "/") + ContainerConnection.TEST_EXECUTABLE_NAME);
        }

        @Override
        protected List<String> serialize() {
            return argList(path);
        }
    }

}
