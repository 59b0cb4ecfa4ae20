/*
 * Installs the agent into a target and then runs it and reads its output, leaving the
 * target-specific parts to subclasses: how commands reach the target, root detection, platform
 * probing and result checks. deployAgent records the target, picks a writable directory from the
 * target's environment, detects Alpine and the platform, and rejects unsupported combinations.
 * Unless a jpenable executable is already present, it then uploads, installs and configures the
 * agent. runCommand, dumpFile and getAgentPath rely on the stored target, directory and platform,
 * so they need a deployAgent that completed. Any failure inside deployAgent calls reset, clearing
 * the target, directory and connected flag.
 */
package com.zendeno.frontend.remote;

import com.welneria.exec.remote.api.result.CommandResult;
import com.welneria.ssh.tunnel.TunnelServer.Connector;
import com.zendeno.platform.HostPlatform;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.remote.RemoteUtil.PlatformInfo;
import com.zendeno.frontend.remote.RemoteUtil.ProgressListener;
import com.zendeno.frontend.remote.RemoteUtil.Stage;
import com.zendeno.frontend.remote.SessionException.ContainerNotRunning;
import com.zendeno.frontend.remote.SessionException.ContainerSetupFailed;
import com.zendeno.frontend.remote.SessionException.ContainerNotSupported;
import com.zendeno.frontend.exec.RemoteCommand;
import com.zendeno.frontend.exec.RemoteCommand.ExecTarget;
import com.zendeno.frontend.exec.RemoteCommand.FileCommand;
import com.zendeno.frontend.exec.RemoteCommand.FileOperation;
import com.zendeno.frontend.exec.RemoteCommand.SystemInfoCommand;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jooq.lambda.tuple.Tuple2;

import static com.zendeno.frontend.exec.RemoteCommand.FileOperation.CHOWN_ROOT;
import static com.zendeno.frontend.exec.RemoteCommand.FileOperation.MKDIR;
import static com.zendeno.frontend.exec.RemoteCommand.FileOperation.TEST_WRITABLE;
import static com.zendeno.frontend.exec.RemoteCommand.SystemInfoQuery.ENV;
import static com.zendeno.frontend.exec.RemoteCommand.SystemInfoQuery.ID_U;

public abstract class RemoteAgentDeployer<T extends Target> {

    protected final RemoteConnection connection;
    /**
     * Set at the start of deployAgent and cleared by reset; hasTarget and commandFor depend on it.
     */
    protected T target;

    /**
     * Always ends in "/", because home gets a trailing slash and every user directory name ends in
     * one, so names are appended to it directly.
     */
    private String remoteDir;
    /**
     * True only when the agent went into a per-user subdirectory instead of HOME.
     */
    private boolean needsCleanup;
    /**
     * Becomes true only after runCommand's result passes checkResult; deployAgent and reset clear
     * it. Subclasses read it in checkResult.
     */
    protected boolean connected;
    private boolean alpine;
    protected final CommandExecutor executor;
    private PlatformInfo platform;

    public RemoteAgentDeployer(RemoteConnection connection) {
        this.connection = connection;
        // Every command sent through executor is bound to commandFor(false) before it runs. It
        // therefore needs a target, and it overwrites any target the command already had.
        executor = c -> connection.execute(c.setTarget(commandFor(false)));
    }

    public abstract List<Target> listContainers(ContainerSpec spec) throws SessionException, IOException;

    public abstract boolean canRetry();

    abstract ExecTarget commandFor(boolean withPath);

    protected abstract boolean runsAsRoot();

    protected abstract PlatformInfo probePlatform() throws Exception;

    protected abstract void checkResult(CommandResult result) throws ContainerNotRunning;

    /**
     * Starts the agent through jpenable in remoteDir. updateRestartFlag runs before checkResult,
     * so the session sees the result even when checkResult throws. connected is set only when no
     * exception was thrown.
     */
    public CommandResult runCommand(String jvmOptions, List<String> agentOptions, AbstractAttachSession target) throws Exception {
        CommandResult commandResult = connection.execute(new EnableAgentCommand(remoteDir, AbstractAttachSession.agentVersionDir, jvmOptions,
                agentOptions).setTarget(commandFor(false)));
        target.updateRestartFlag(commandResult);
        checkResult(commandResult);
        connected = true;
        return commandResult;
    }

    /**
     * Streams the file at sessionDir, preceded by the JPDUMPSTART line, into destination. The
     * connection's connected and root flags pick both the quoting and the commandFor argument. The
     * callback given to RemoteTransfer removes sessionDir.
     */
    public void dumpFile(String sessionDir, File destination, long size, ProgressListener progressListener, Stage stage) throws Exception {
        RemoteCommand dumpCommand = new CatDumpCommand(sessionDir, connection.isConnected(), connection.isRoot())
                .setTarget(commandFor(connection.isConnected()));

        RemoteTransfer.transfer(connection.openStream(dumpCommand, false), destination, size, stage, progressListener,
                () -> connection.execute(new FileCommand(FileOperation.REMOVE, sessionDir).setTarget(commandFor(false))));
    }

    /**
     * Returns null when no target is set.
     */
    public Connector createSessionStream(boolean stdout) throws IOException {
        if (hasTarget()) {
            return RemoteTransfer.openSession(this, connection, stdout);
        }
        return null;
    }

    public Target getTarget() {
        return target;
    }

    /**
     * A single pass through the setup steps; platform must be probed before checkPlatformSupport,
     * and the directory must exist before anything is uploaded into it.
     */
    public void deployAgent(Target target, Window parent, ProgressListener progressListener) throws Exception {
        try {
            setTarget(target);
            connected = false;

            progressListener.onProgress(Stage.UNPACKING_AGENT, -1, -1);
            prepareDirectory();

            CommandResult alpineResult = executor.execute(new FileCommand(FileOperation.LIST, "/etc/alpine-release"));
            // Alpine is assumed only when listing /etc/alpine-release succeeds and its output
            // names the file.
            alpine = alpineResult.isSuccess() && alpineResult.getOutput().contains("alpine-release");

            platform = probePlatform();
            checkPlatformSupport();

            CommandResult executableResult = executor.execute(new FileCommand(FileOperation.LIST, remoteDir + AbstractAttachSession.enableScriptPath));

            // optimization: if there is an executable, we don't have to copy the agent files
            if (executableResult.isSuccess() && executableResult.getOutput().contains("jpenable")) {
                return;
            }

            RemoteUtil.uploadAgent(remoteDir, executor);

            CommandResult copyResult = connection.installAgent(parent, progressListener, platform, commandFor(false),
                    remoteDir + AbstractAttachSession.productDirName);
            copyResult.assertSuccess("Could not copy agent to docker container in '" + remoteDir + "'.");

            // For root containers, the installed zendeno13 entry under the product directory gets
            // root ownership.
            if (runsAsRoot()) {
                executor.execute(new FileCommand(CHOWN_ROOT, remoteDir + AbstractAttachSession.productDirName + "/zendeno13"));
            }

            RemoteUtil.configureAgent(remoteDir, executor, false);

            if (needsCleanup) {
                RemoteUtil.removeAgent(remoteDir, executor);
            }
        } catch (Throwable t) {
            // Any failure clears the target and directory before rethrowing, so hasTarget is false
            // afterwards.
            reset();
            ExceptionUtil.rethrow(t);
        }
    }

    /**
     * Picks the deploy directory. HOME is used when it is set, not "/", and writable. Otherwise
     * the first writable base among /var/tmp/, /tmp/ and / gets a per-user subdirectory. Example:
     * HOME unset and uid 1000 gives /var/tmp/zendeno__1000/. HOME=/home/app gives /home/app/
     * with no subdirectory and no cleanup.
     */
    private void prepareDirectory() throws Exception {
        Map<String, String> environment = readEnvironment();
        String home = environment.get("HOME");
        // Adds the trailing slash so that home + userDirName forms a path: "/home/app" becomes
        // "/home/app/".
        if (home != null && !home.endsWith("/")) home += "/";

        String userDirName = "";
        // A HOME of "/" is never used directly; a per-user subdirectory is created instead.
        if (home == null || home.equals("/") || !isWritable(home)) {

            userDirName = userDirName(environment);

            home = "/var/tmp/";
            if(!tryCreateDirectory(home, userDirName)) {

                home = "/tmp/";
                if(!tryCreateDirectory(home, userDirName)) {

                    home = "/";
                    if(!tryCreateDirectory(home, userDirName)) {
                        throw new ContainerSetupFailed("The directory /tmp in the container must be writable for the attach functionality.");
                    }
                }
            }
        }

        // When HOME is used, userDirName stays "" and remoteDir equals home.
        needsCleanup = !userDirName.isEmpty();
        remoteDir = home + userDirName;
    }

    /**
     * The MKDIR result is ignored; only the writability test on the new path decides. A directory
     * that already exists and is writable therefore counts as success.
     */
    private boolean tryCreateDirectory(String basePath, String userId) throws Exception {
        if(isWritable(basePath)) {
            String path = basePath + userId;
            executor.execute(new FileCommand(MKDIR, path));
            return isWritable(path);
        }
        return false;
    }

    /**
     * Naming rules: uid 0 gives zendeno_root/, uid 1000 gives zendeno__1000/. When id -u
     * fails, is blank or is not a number, USER=app gives zendeno_app/. With neither available
     * the result is zendeno__unknown/. Every result ends in "/".
     */
    private String userDirName(Map<String, String> environment) {
        try {
            // A failed run, blank output or non-numeric output (NumberFormatException, caught
            // below) falls through to the USER variable.
            CommandResult result = executor.execute(new SystemInfoCommand(ID_U));
            if (result.isSuccess()) {
                String userId = result.getOutput();
                if(userId != null && !userId.isBlank()) {
                    long uid = Long.parseLong(userId.trim());
                    if (uid == 0L) {
                        return "zendeno_root/";
                    } else {
                        return "zendeno__" + uid + "/";
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        String user = environment.get("USER");
        if (user != null && !user.isBlank()) {
            return "zendeno_" + user + "/";
        }

        return "zendeno__unknown/";
    }

    private boolean isWritable(String dir) throws Exception {
        return executor.execute(new FileCommand(TEST_WRITABLE, dir)).isSuccess();
    }

    /**
     * Each line is split at its first '=', so "A=b=c" gives key "A" and value "b=c". Lines without
     * '=' are dropped. A key that appears twice makes Collectors.toMap throw
     * IllegalStateException.
     */
    private Map<String, String> readEnvironment() throws Exception {
        CommandResult envResult = connection.execute(new SystemInfoCommand(ENV).setTarget(commandFor(false)));
        envResult.assertSuccess("could not get environment from container");

        return splitLines(envResult.getOutput())
                .map(s -> {
                    int idx = s.indexOf('=');
                    if (idx == -1) return null;
                    return new Tuple2<>(s.substring(0, idx), s.substring(idx + 1));
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toMap(Tuple2::v1, Tuple2::v2));
    }

    private static Stream<String> splitLines(String text) {
        // Handles LF and CRLF and drops empty lines.
        return Arrays.stream(text.split("\\r?\\n")).filter(l -> !l.isEmpty());
    }

    public boolean hasTarget() {
        return target != null;
    }

    /**
     * Leaves platform, alpine and needsCleanup as they were; only the target, directory and
     * connected flag are cleared.
     */
    public void reset() {
        connected = false;
        target = null;
        remoteDir = null;
    }

    String getRemoteDir() {
        return remoteDir;
    }

    private void setTarget(Target target) {
        // Unchecked cast; the target passed to deployAgent must be of the subclass's type T.
        this.target = (T) target;
    }

    /**
     * Rules: on LINUX_ARM, Alpine and 32-bit are both rejected, and Alpine 32-bit is rejected on
     * any platform. An Alpine 32-bit ARM container gets the Alpine message, because that check
     * comes first.
     */
    private void checkPlatformSupport() throws ContainerNotSupported {
        if (platform.platform == HostPlatform.LINUX_ARM) {
            if (alpine) {
                throw new ContainerNotSupported(FrontendMessages.getMessage("alpine.containers.not.supported"));
            } else if (!platform.is64Bit) {
                throw new ContainerNotSupported(FrontendMessages.getMessage("32bit.containers.not.supported"));
            }
        }
        if (alpine && !platform.is64Bit) {
            throw new ContainerNotSupported(FrontendMessages.getMessage("alpine.32bit.containers.not.supported"));
        }
    }

    /**
     * Needs platform from a completed deployAgent. The architecture name depends on the libc
     * variant chosen by the alpine flag and on bitness.
     */
    public String getAgentPath() {
        return platform.platform.withLibcVariant(alpine).getArchName(platform.is64Bit);
    }


    /**
     * Puts a backslash before each space; quoteReplacement keeps replaceAll from treating that
     * backslash as an escape. "/tmp/a b" becomes "/tmp/a\ b".
     */
    public static String escapeSpaces(String s) {
        return s.replaceAll(" ", Matcher.quoteReplacement("\\ "));
    }

    public static class FindCommand extends ShellCommand {

        public FindCommand(String path, boolean escapeSpaces, boolean singleQuoted) {
            super(path, escapeSpaces, singleQuoted);
        }

        private FindCommand(List<String> targetArgs) {
            super(targetArgs);
        }

        @Override
        protected String buildCommand() {
            // The path goes into the shell line unmodified; the escape and quote flags are not
            // applied here.
            return "command -v " + path;
        }
    }

    public static class CatDumpCommand extends ShellCommand {

        public CatDumpCommand(String path, boolean escapeSpaces, boolean singleQuoted) {
            super(path, escapeSpaces, singleQuoted);
        }

        private CatDumpCommand(List<String> targetArgs) {
            super(targetArgs);
        }

        @Override
        protected String buildCommand() {
            // escapeSpaces takes precedence over singleQuoted; with neither set, the path is
            // double-quoted. The JPDUMPSTART line always comes before the file bytes.
            String command;
            if (escapeSpaces) {
                command = "echo JPDUMPSTART && cat " + RemoteAgentDeployer.escapeSpaces(path);
            } else if (singleQuoted) {
                command = "echo JPDUMPSTART && cat '" + path + "'";
            } else {
                command = "echo JPDUMPSTART && cat \"" + path + "\"";
            }
            return command;
        }
    }

    public static class CatWriteCommand extends ShellCommand {

        public CatWriteCommand(String path, boolean escapeSpaces, boolean singleQuoted) {
            super(path, escapeSpaces, singleQuoted);
        }

        private CatWriteCommand(List<String> targetArgs) {
            super(targetArgs);
        }

        @Override
        protected String buildCommand() {
            // Same quoting precedence as CatDumpCommand; the command's stdin is written to path.
            String command;
            if (escapeSpaces) {
                command = "cat > " + RemoteAgentDeployer.escapeSpaces(path);
            } else if (singleQuoted) {
                command = "cat > '" + path + "'";
            } else {
                command = "cat > \"" + path + "\"";
            }
            return command;
        }
    }

    public abstract static class ShellCommand extends RemoteCommand {

        protected final String path;
        protected final boolean escapeSpaces;
        protected final boolean singleQuoted;

        protected abstract String buildCommand();

        public ShellCommand(String path, boolean escapeSpaces, boolean singleQuoted) {
            this.path = path;
            this.escapeSpaces = escapeSpaces;
            this.singleQuoted = singleQuoted;
        }

        /**
         * Reads back path, escapeSpaces and singleQuoted in the order describeArgs writes them,
         * parsing the flags with Boolean.parseBoolean.
         */
        protected ShellCommand(List<String> targetArgs) {
            super(targetArgs);
            List<String> args = skipTargetArgs(targetArgs);
            path = args.get(0);
            escapeSpaces = Boolean.parseBoolean(args.get(1));
            singleQuoted = Boolean.parseBoolean(args.get(2));
        }

        @Override
        protected List<String> commandArgs(boolean containerAsRoot) {
            // The script is built by the subclass and handed to /bin/sh -c as one argument, after
            // the target prefix.
            return toStringList(targetPrefix(containerAsRoot), "/bin/sh", "-c", buildCommand());
        }

        @Override
        protected String quote() {
            // Returns the quote character opposite to the one buildCommand puts around the path
            // when singleQuoted is set.
            return singleQuoted ? "\"" : "'";
        }

        @Override
        protected List<String> describeArgs() {
            return toStringList(path, escapeSpaces, singleQuoted);
        }
    }

    public static class EnableAgentCommand extends RemoteCommand {

        private final String remoteDir;
        private final String agentName;
        private final String jvmOptions;
        private final List<String> agentArgs;

        public EnableAgentCommand(String remoteDir, String agentName, String jvmOptions, List<String> agentArgs) {
            this.remoteDir = remoteDir;
            this.agentName = agentName;
            // null becomes "" so that commandArgs can test isEmpty and describeArgs always has a
            // string at index 2.
            this.jvmOptions = jvmOptions == null ? "" : jvmOptions;
            this.agentArgs = agentArgs;
        }

        private EnableAgentCommand(List<String> targetArgs) {
            super(targetArgs);
            // Order must match describeArgs: remoteDir, agentName and jvmOptions first, with the
            // agent arguments as the remaining entries.
            List<String> args = skipTargetArgs(targetArgs);
            remoteDir = checkToken(args.get(0));
            agentName = checkToken(args.get(1));
            jvmOptions = args.get(2);
            agentArgs = args.subList(3, args.size());
        }

        @Override
        protected List<String> commandArgs(boolean containerAsRoot) {
            // The -jvm= argument is built only for non-empty options; "-Xmx1g" becomes
            // "-jvm=-Xmx1g".
            String jvmArg = null;
            if (!jvmOptions.isEmpty()) {
                jvmArg = "-jvm=" + jvmOptions;
            }
            return toStringList(targetPrefix(containerAsRoot),
                    AbstractAttachSession.buildAgentPath(remoteDir, agentName) + "jpenable",
                    jvmArg,
                    agentArgs);
        }

        @Override
        protected List<String> describeArgs() {
            return toStringList(remoteDir, agentName, jvmOptions, agentArgs);
        }
    }

    public static class ContainerSpec {
        final String name;
        final boolean usePty;
        final String path;

        public ContainerSpec(String name, boolean usePty, String path) {
            this.name = name;
            this.usePty = usePty;
            this.path = path;
        }
    }
}
