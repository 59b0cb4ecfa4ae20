/*
 * Describes commands that run either directly on this machine or inside a container through docker
 * exec or kubectl exec. Each subclass supplies its argv through commandArgs, and targetPrefix puts
 * the container-entry command in front of it when a target is set. A command round-trips through a
 * flat string list: serialize writes the target fields and then describeArgs, and the list
 * constructor reads the target back so that skipTargetArgs can pass the rest to the subclass. With
 * remote=true the plain docker and kubectl names are used; with remote=false, configured or
 * discovered binaries may be used on Windows and macOS.
 */
package com.zendeno.frontend.exec;

import com.welneria.framework.platform.SystemUtil;
import com.welneria.framework.io.FileUtil;
import com.welneria.framework.util.StringUtils;
import com.install4j.api.windows.RegistryRoot;
import com.install4j.api.windows.WinFileSystem;
import com.install4j.api.windows.WinRegistry;
import com.zendeno.config.ConfigManager;
import com.zendeno.frontend.remote.AbstractAttachSession;
import com.zendeno.frontend.remote.PrivilegePrefix;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

public abstract class RemoteCommand extends CommandBase {
    /**
     * Each method reads this into a local once, so a setTarget on another thread cannot swap it
     * between the null check and its use. Null means the command runs without a container prefix.
     */
    @Nullable
    protected volatile ExecTarget target;

    /**
     * Container coordinates for one exec. Kubernetes targets use namespace, pod and the extra
     * kubectl args, docker targets use the user, and both use the container name.
     */
    public static class ExecTarget {
        public final List<String> args;
        private final String containerName;
        private final boolean privileged;
        private final boolean kubernetes;
        private final String user;
        private final String namespace;
        private final String pod;

        private ExecTarget(String containerName, boolean privileged, boolean kubernetes, String user, String namespace, String pod, List<String> args) {
            this.containerName = containerName;
            this.privileged = privileged;
            this.kubernetes = kubernetes;
            this.user = user;
            this.namespace = namespace;
            this.pod = pod;
            this.args = args;
        }

        /**
         * For kubernetes with container c, namespace n, pod p and args [--context, x], the result
         * is [kubectl, --context, x, -n, n, exec, p, -c, c, -i, --]. For docker with user u it is
         * [docker, exec, --user, u, -i, c]. Subclasses append the command to run inside.
         */
        public List<String> buildCommand(boolean remote) {
            if (kubernetes) {
                List<String> result = new ArrayList<>();
                result.add(kubectlCommand(remote));
                result.addAll(args);
                result.addAll(Arrays.asList("-n", namespace, "exec", pod, "-c", containerName, "-i", "--"));
                return result;
            }
            else {
                return List.of(dockerCommand(remote), "exec", "--user", user, "-i", containerName);
            }
        }

        /**
         * Uses the remote form with double quotes and a trailing space, so a command can be
         * written directly after it.
         */
        public String toShellString() {
            return AbstractAttachSession.joinArguments(buildCommand(true), false, "\"") + " ";
        }
    }

    protected RemoteCommand() {
    }

    // tokens: present flag, container, privileged, kubernetes, user, namespace, pod, arg count, args...
    protected RemoteCommand(List<String> tokens) {
        // Positions match serializeTarget: index 7 holds the arg count n, and indices 8 to 7+n
        // hold the args. The args list is a subList view of tokens.
        boolean targetPresent = Boolean.parseBoolean(tokens.get(0));
        if (targetPresent) {
            int extraArgsCount = Integer.parseInt(tokens.get(7));
            target = new ExecTarget(tokens.get(1), Boolean.parseBoolean(tokens.get(2)), Boolean.parseBoolean(tokens.get(3)), tokens.get(4), tokens.get(5), tokens.get(6), tokens.subList(8, 8 + extraArgsCount));
        } else {
            target = null;
        }
    }

    /**
     * Strips the target tokens: one token when no target is set, otherwise 8 plus the number of
     * extra args. For example, [false, LIST, /tmp] leaves [LIST, /tmp]. This must run after the
     * constructor has restored the target from the same tokens.
     */
    protected final List<String> skipTargetArgs(List<String> tokens) {
        ExecTarget t = target;
        return tokens.subList(t == null ? 1 : 8 + t.args.size(), tokens.size());
    }

    /**
     * Subclass arguments written after the target fields. The subclass's list constructor must
     * read them back in the same order.
     */
    protected abstract List<String> describeArgs();

    /**
     * Full argv including any target prefix; remote selects the plain binary names.
     */
    protected abstract List<String> commandArgs(boolean remote);

    protected final List<String> targetPrefix(boolean remote) {
        ExecTarget t = target;
        return t != null ? t.buildCommand(remote) : List.of();
    }

    /**
     * The remote argv joined with quote(), preceded by the prefix from binaryPath. Without a
     * target the prefix is empty.
     */
    public final String toCommandLine() {
        return binaryPath() + AbstractAttachSession.joinArguments(commandArgs(true), false, quote());
    }

    protected String quote() {
        return "\"";
    }

    protected final String binaryPath() {
        ExecTarget t = target;
        // Only the target's privileged flag decides which prefix is used.
        return t != null ? PrivilegePrefix.of(t.privileged) : "";
    }

    public RemoteCommand setTarget(@Nullable ExecTarget target) {
        this.target = target;
        return this;
    }

    @Override
    public final StreamChannel openChannel(ChannelMultiplexer mp, short commandId) throws IOException {
        // The channel runs the local form of the argv, which may use configured or discovered
        // binaries.
        return new ProcessChannel(mp, commandId, commandArgs(false));
    }

    @Override
    protected final List<String> serialize() {
        // Target fields come first, so deserializers can skip them before reading the describeArgs
        // tokens.
        return toStringList(
            serializeTarget(),
            describeArgs()
        );
    }

    private List<String> serializeTarget() {
        ExecTarget t = target;
        if (t == null) {
            // A lone "false" token marks the absence of a target.
            return List.of("false");
        }

        // Every field must be non-null. toStringList drops nulls, which would shift the fixed
        // positions that the list constructor reads back. The args list is flattened after its
        // count.
        return toStringList(
            "true",
            t.containerName,
            String.valueOf(t.privileged),
            String.valueOf(t.kubernetes),
            t.user,
            t.namespace,
            t.pod,
            String.valueOf(t.args.size()),
            t.args
        );
    }

    protected final String checkToken(String token) {
        // Rejects any token that contains a dot or a space, and returns the token unchanged
        // otherwise.
        if (token.contains(".") || token.contains(" ")) {
            throw new IllegalArgumentException(token);
        }
        return token;
    }

    @Override
    public final Process start() throws IOException {
        // Runs the local form of the argv as a plain process, outside any channel.
        return startProcess(commandArgs(false));
    }

    public static ExecTarget kubernetesTarget(boolean privileged, String container, String namespace, String pod, String args) {
        // A null or blank args string gives no extra kubectl args; otherwise the string is split
        // by StringUtils.tokenize. The user stays empty because the kubernetes prefix never uses
        // it.
        List<String> argList = args == null || args.isBlank() ? List.of() : StringUtils.tokenize(args);
        return new ExecTarget(container, privileged, true, "", namespace, pod, argList);
    }

    public static ExecTarget dockerTarget(boolean privileged, String container, String user) {
        // Namespace and pod stay empty and there are no extra args, because the docker prefix uses
        // only the container and the user.
        return new ExecTarget(container, privileged, false, user, "", "", List.of());
    }

    /**
     * Searches elsewhere only on Windows, and only when no PATH entry contains docker.exe. It
     * tries the BinPath registry value first, then the default install folder under Program Files.
     * Every other case returns the bare name.
     */
    private static String findDockerBinary() {
        if (SystemUtil.isWindows()) {
            String pathVar = System.getenv("PATH");
            boolean dockerOnPath = pathVar != null && Arrays.stream(pathVar.split(File.pathSeparator)).anyMatch(p -> new File(p, "docker.exe").isFile());
            if (!dockerOnPath) {
                Object binPath = WinRegistry.getValue(RegistryRoot.HKEY_LOCAL_MACHINE, "SOFTWARE\\Docker Inc.\\Docker\\1.0", "BinPath");
                if (binPath instanceof String) {
                    File dockerExe = new File((String) binPath, "docker.exe");
                    if (dockerExe.isFile()) return FileUtil.resolve(dockerExe).getAbsolutePath();
                }
                File dockerExe = new File(WinFileSystem.getProgramFilesDirectory(), "Docker\\Docker\\resources\\bin\\docker.exe");
                if (dockerExe.isFile()) return FileUtil.resolve(dockerExe).getAbsolutePath();
            }
        }
        return "docker";
    }

    /**
     * Result of findDockerBinary, computed once and guarded by the class lock of dockerCommand.
     */
    private static String cachedBinary;

    /**
     * A non-blank configured location wins, trimmed, even over the cached value; otherwise
     * discovery runs once and its result is reused. For example, remote=true on Windows, or any
     * call on Linux, returns docker.
     */
    public static synchronized String dockerCommand(boolean remote) {
        if (usesLocalBinary(remote)) {
            String configured = ConfigManager.getInstance().getTelemetryConfig().getDockerCommandLocation();
            if (configured != null && !configured.trim().isEmpty()) {
                return configured.trim();
            }
            if (cachedBinary == null) {
                cachedBinary = findDockerBinary();
            }
            return cachedBinary;
        }
        return "docker";
    }

    /**
     * Same rules as dockerCommand but without discovery: only a non-blank configured location
     * replaces kubectl.
     */
    public static String kubectlCommand(boolean remote) {
        if (usesLocalBinary(remote)) {
            String configured = ConfigManager.getInstance().getTelemetryConfig().getKubectlLocation();
            if (configured != null && !configured.trim().isEmpty()) {
                return configured.trim();
            }
        }
        return "kubectl";
    }

    private static boolean usesLocalBinary(boolean remote) {
        // True only for local runs on Windows or macOS; everywhere else the bare names are
        // returned.
        return !remote && (SystemUtil.isWindows() || SystemUtil.isMacOs());
    }

    /**
     * Runs one fixed query. With a docker target of container c and user u, ID_U gives [docker,
     * exec, --user, u, -i, c, id, -u].
     */
    public static class SystemInfoCommand extends RemoteCommand {
        private final SystemInfoQuery query;

        public SystemInfoCommand(SystemInfoQuery query) {
            this.query = query;
        }

        protected SystemInfoCommand(List<String> tokens) {
            super(tokens);
            List<String> argTokens = skipTargetArgs(tokens);
            // valueOf throws IllegalArgumentException for an unknown query name.
            query = SystemInfoQuery.valueOf(argTokens.get(0));
        }

        @Override
        protected List<String> describeArgs() {
            return List.of(query.name());
        }

        @Override
        protected List<String> commandArgs(boolean remote) {
            return toStringList(targetPrefix(remote), query.command);
        }
    }

    public enum SystemInfoQuery {
        UNAME_M_S(List.of("uname", "-m", "-s")),
        UNAME_A(List.of("uname", "-a")),
        GETCONF_LONG_BIT(List.of("getconf", "LONG_BIT")),
        ENV(List.of("env")),
        ID_U(List.of("id", "-u"));

        private final List<String> command;

        SystemInfoQuery(List<String> command) {
            this.command = command;
        }
    }

    /**
     * Runs one file operation on a single path. The argv is the operation's command, then the
     * path, then any extra args.
     */
    public static class FileCommand extends RemoteCommand {
        private final FileOperation operation;
        private final String path;

        public FileCommand(FileOperation operation, String path) {
            this.operation = operation;
            this.path = path;
        }

        protected FileCommand(List<String> tokens) {
            super(tokens);
            List<String> argTokens = skipTargetArgs(tokens);
            operation = FileOperation.valueOf(argTokens.get(0));
            path = argTokens.get(1);
            // Only REMOVE treats a path as a wildcard, so a path containing * is refused for rm
            // when the command is read back from tokens.
            if (operation.isWildcard(path)) {
                throw new IllegalArgumentException(path);
            }
        }

        @Override
        protected List<String> describeArgs() {
            return List.of(operation.name(), path);
        }

        @Override
        protected List<String> commandArgs(boolean remote) {
            // For example, CHMOD_ADD_DIR_EXECUTE on /opt/a gives [find, /opt/a, -type, d, -exec,
            // chmod, og+x, {}, \;]. Null extraArgs add nothing.
            return toStringList(
                    targetPrefix(remote),
                    operation.command,
                    path,
                    operation.extraArgs
            );
        }
    }

    public enum FileOperation {
        LIST(List.of("ls")),
        REMOVE(List.of("rm")) {
            @Override
            protected boolean isWildcard(String path) {
                return path.contains("*");
            }
        },

        CHOWN_ROOT(List.of("chown", "-R", "0:0")),
        MKDIR(List.of("mkdir", "-p")),
        /**
         * Both untar operations read the archive from stdin and extract it into the path that
         * follows -C.
         */
        UNTAR_STDIN(List.of("tar", "-xf", "-", "-C")),
        UNTAR_STDIN_GZIP(List.of("tar", "-xzf", "-", "-C")),

        CHMOD_ADD_READ(List.of("chmod", "og+r")),
        CHMOD_REMOVE_READ(List.of("chmod", "og-r")),
        CHMOD_ADD_READ_RECURSIVE(List.of("chmod", "-R", "og+r")),
        CHMOD_REMOVE_READ_RECURSIVE(List.of("chmod", "-R", "og-r")),
        CHMOD_REMOVE_WRITE_RECURSIVE(List.of("chmod", "-R", "og-w")),

        CHMOD_ADD_EXECUTE(List.of("chmod", "og+x")),
        CHMOD_ADD_EXECUTE_USER(List.of("chmod", "u+x")),
        CHMOD_REMOVE_EXECUTE(List.of("chmod", "og-x")),
        /**
         * These operations start find at the path, so chmod applies to each matching entry beneath
         * it.
         */
        CHMOD_ADD_DIR_EXECUTE(List.of("find"), List.of("-type", "d", "-exec", "chmod", "og+x", "{}", "\\;")),
        CHMOD_REMOVE_DIR_EXECUTE(List.of("find"), List.of("-type", "d", "-exec", "chmod", "og-x", "{}", "\\;")),
        CHMOD_ADD_NETCAT_EXECUTE(List.of("find"), List.of("-name", "jpnetcat", "-exec", "chmod", "og+x", "{}", "\\;")),
        CHMOD_REMOVE_NETCAT_EXECUTE(List.of("find"), List.of("-name", "jpnetcat", "-exec", "chmod", "og-x", "{}", "\\;")),
        TEST_WRITABLE(List.of("test", "-w"));

        private final List<String> command;
        private final List<String> extraArgs;

        FileOperation(List<String> command) {
            this.command = command;
            // Null rather than an empty list; toStringList skips it.
            this.extraArgs = null;
        }

        FileOperation(List<String> command, List<String> extraArgs) {
            this.command = command;
            this.extraArgs = extraArgs;
        }

        protected boolean isWildcard(String path) {
            return false;
        }
    }

    /**
     * Flattens arrays and collections one level deep, skips null values and null elements, and
     * turns the rest into strings. For example, toStringList("a", List.of("b"), null) gives [a,
     * b]. A collection nested inside a collection is added as a single string.
     */
    public static List<String> toStringList(Object... values) {
        List<String> l = new ArrayList<>();
        for (Object e : values) {
            if (e instanceof Object[]) {
                for (Object subElement : (Object[]) e) {
                    if (subElement != null) {
                        l.add(String.valueOf(subElement));
                    }
                }
            } else if (e instanceof Collection<?>) {
                for (Object subElement : (Collection<?>) e) {
                    if (subElement != null) {
                        l.add(String.valueOf(subElement));
                    }
                }
            } else if (e != null) {
                l.add(String.valueOf(e));
            }
        }
        return l;
    }

    static Process startProcess(List<String> commandArgs) throws IOException {
        ProcessBuilder processBuilder = new ProcessBuilder(commandArgs);
        // Passes the running JVM's home to the child in the same environment variable that
        // ProcessChannel sets.
        processBuilder.environment().put("INSTALL4J_JAVA_HOME", System.getProperty("java.home"));
        return processBuilder.start();
    }

}
