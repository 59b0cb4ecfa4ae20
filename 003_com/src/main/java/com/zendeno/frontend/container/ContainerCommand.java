/*
 * Builds and runs commands inside a container, through either docker exec or kubectl exec, and
 * carries the container target through a flat string list so a command can be rebuilt from it
 * later. A subclass supplies its own command words through buildCommand and describeArgs. The base
 * class puts the target's exec prefix in front of them, then either joins the result into a
 * display line or starts it as a local process or an exec stream. buildArgumentList writes the
 * target fields and the subclass arguments, and the list constructor plus stripTargetArgs read
 * them back in the same order. The docker and kubectl locations are detected once per JVM and
 * cached in static fields, unless a path is configured.
 */
package com.zendeno.frontend.container;

import com.welneria.framework.io.FileUtil;
import com.welneria.framework.util.CommandLineUtil;
import com.install4j.api.windows.RegistryRoot;
import com.install4j.api.windows.WinFileSystem;
import com.install4j.api.windows.WinRegistry;
import com.zendeno.agent.util.AgentUtils;
import com.zendeno.config.ConfigManager;
import com.zendeno.frontend.docker.CommandLineFormatter;
import com.zendeno.frontend.docker.PrefixFormatter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public abstract class ContainerCommand extends ToolBase {
    private static final String DOCKER_COMMAND = "docker";
    private static final String KUBECTL_COMMAND = "kubectl";

    /**
     * Cached detection results, filled on first use by getDockerPath and getKubectlPath while
     * holding the class lock. A configured path bypasses them and is never stored here.
     */
    private static String dockerPath;
    private static String kubectlPath;

    /**
     * Null means the command runs as given, with no exec prefix. Each method copies it into a
     * local first, so one call works with a single target even if setTarget runs at the same time.
     */
    protected volatile ContainerTarget target;

    /**
     * Used by subclasses that are built directly; a target can be added afterwards through
     * setTarget.
     */
    protected ContainerCommand() {}

    // Serialized layout: has target, container, remote, kubectl mode, user, namespace, pod, extra arg count, extra args
    protected ContainerCommand(List<String> arguments) {
        // Index 0 tells whether a target follows. With an extra count of 2, the extra args are at
        // indices 8 and 9 and the subclass's own arguments start at 10. With false, only index 0
        // belongs to the target.
        if (Boolean.parseBoolean(arguments.get(0))) {
            int extraArgCount = Integer.parseInt(arguments.get(7));
            this.target = new ContainerTarget(
                arguments.get(1),
                Boolean.parseBoolean(arguments.get(2)),
                Boolean.parseBoolean(arguments.get(3)),
                arguments.get(4),
                arguments.get(5),
                arguments.get(6),
                arguments.subList(8, 8 + extraArgCount));
        } else {
            this.target = null;
        }
    }

    /**
     * Skips the leading target entries, so a subclass constructor sees only its own arguments. The
     * offset comes from the parsed target, so this must run after the superclass constructor has
     * set it.
     */
    protected final List<String> stripTargetArgs(List<String> arguments) {
        ContainerTarget target = this.target;
        int targetArgOffset = (target == null) ? 1 : 8 + target.extraArgs.size();
        return arguments.subList(targetArgOffset, arguments.size());
    }

    /**
     * When forDisplay is true the list holds plain tool names instead of detected or configured
     * paths; when false it is the list that is actually executed.
     */
    protected abstract List<String> buildCommand(boolean forDisplay);

    /**
     * Subclass arguments written after the target entries; each subclass's list constructor must
     * read them back in the same order.
     */
    protected abstract List<String> describeArgs();

    /**
     * Returns an empty list without a target, so the subclass's command words then run on their
     * own.
     */
    protected final List<String> targetArgs(boolean forDisplay) {
        ContainerTarget t = this.target;
        return (t != null) ? t.buildCommand(forDisplay) : List.of();
    }

    /**
     * Display form: the remote prefix followed by the quoted command, using plain tool names.
     */
    public final String fullCommandLine() {
        return targetPrefix() + shellCommand();
    }

    public String shellCommand() {
        return CommandLineFormatter.format(buildCommand(true), false, quoteChar());
    }

    protected String quoteChar() {
        return "\"";
    }

    protected final String targetPrefix() {
        ContainerTarget target = this.target;
        return (target != null) ? PrefixFormatter.getPrefix(target.remote) : "";
    }

    public ContainerCommand setTarget(ContainerTarget target) {
        this.target = target;
        return this;
    }

    /**
     * True only for a kubectl target; a docker target or no target gives false.
     */
    public boolean isTargetActive() {
        ContainerTarget target = this.target;
        return (target != null) && target.usesNamespace;
    }

    /**
     * The exec stream gets the command with resolved executable paths, not the display form.
     */
    @Override
    public final ExecStream createSession(ExecChannel channel, short id) throws IOException {
        return new ContainerExecStream(channel, id, buildCommand(false));
    }

    /**
     * Example: MKDIR of /tmp/x on a docker target for container c, user root, not remote, gives
     * true, c, false, false, root, empty, empty, 0, MKDIR, /tmp/x.
     */
    @Override
    protected final List<String> buildArgumentList() {
        return toStringList(buildTargetArgs(), describeArgs());
    }

    private List<String> buildTargetArgs() {
        ContainerTarget t = this.target;
        if (t == null) {
            // A lone false entry, which matches the offset of 1 used in stripTargetArgs.
            return List.of("false");
        }
        // The count comes before the extra args so the reader knows where they end; toStringList
        // flattens the list into separate entries.
        return toStringList(
            "true",
            t.containerName,
            String.valueOf(t.remote),
            String.valueOf(t.usesNamespace),
            t.userName,
            t.namespace,
            t.podName,
            String.valueOf(t.extraArgs.size()),
            t.extraArgs);
    }

    /**
     * Throws IllegalArgumentException for any string that contains two dots in a row or a space;
     * otherwise returns the string unchanged.
     */
    protected final String validateArg(String s) {
        if (s.contains("..") || s.contains(" ")) {
            throw new IllegalArgumentException(s);
        }
        return s;
    }

    /**
     * Extra PATH directories are added only on macOS and only for a kubectl target; every other
     * case yields empty hint lists.
     */
    protected PathHints.PathHintSet resolveInstallPaths() {
        ContainerTarget t = this.target;
        if (AgentUtils.isMacOs()) {
            if ((t != null) && t.usesNamespace) {
                return resolveBinDirectory();
            }
        }
        return new PathHints.PathHintSet(List.of(), List.of());
    }

    /**
     * Uses the directory of an absolute kubectl path, for example /opt/homebrew/bin for
     * /opt/homebrew/bin/kubectl. A relative name, a root parent of length 1, or any exception
     * leaves the list empty.
     */
    protected static PathHints.PathHintSet resolveBinDirectory() {
        List<String> script = List.of();
        try {
            String kubectl = getKubectlPath(false);
            if ((kubectl != null) && (!kubectl.trim().isEmpty())) {
                File file = new File(kubectl.trim());
                if (file.isAbsolute()) {
                    File binDir = file.getParentFile();
                    if ((binDir != null) && (binDir.getAbsolutePath().length() > 1)) {
                        script = List.of(binDir.getAbsolutePath());
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return PathHints.fromDirectories(script);
    }

    /**
     * Runs the executable form of the command. INSTALL4J_JAVA_HOME is set to the running JVM's
     * home, and PATH is replaced only when the hint builder returns non-null.
     */
    @Override
    public final Process startProcess() throws IOException {
        ProcessBuilder pb;
        pb = new ProcessBuilder(buildCommand(false));
        pb.environment().put("INSTALL4J_JAVA_HOME", System.getProperty("java.home"));
        String pathHint = PathHints.buildPathVariable(resolveInstallPaths());
        if (pathHint != null) {
            pb.environment().put("PATH", pathHint);
        }
        return pb.start();
    }

    /**
     * Builds a kubectl target with an empty user. kubectlArgs is split into separate arguments
     * that go right after the kubectl executable; null or blank input gives no extra arguments.
     */
    public static ContainerTarget createTarget(
        boolean remote,
        String containerName,
        String namespace,
        String podName,
        String kubectlArgs
    ) {
        List<String> extraArgs;
        if ((kubectlArgs != null) && (!kubectlArgs.isBlank())) {
            extraArgs = CommandLineUtil.splitArguments(kubectlArgs);
        } else {
            extraArgs = List.of();
        }
        return new ContainerTarget(containerName, remote, true, "", namespace, podName, extraArgs);
    }

    /**
     * Builds a docker target; namespace and pod stay empty and no extra args are carried.
     */
    public static ContainerTarget createSimpleTarget(
        boolean remote,
        String containerName,
        String userName
    ) {
        return new ContainerTarget(containerName, remote, false, userName, "", "", List.of());
    }

    /**
     * On Windows, when docker.exe is not on PATH, tries the registry BinPath and then the Program
     * Files install directory, returning a normalized absolute path for the first file that
     * exists. If docker.exe is on PATH or is not found at all, the result is plain docker. macOS
     * checks the usual Unix directories, and other systems get docker.
     */
    private static String findDockerExecutable() {
        if (AgentUtils.isWindows()) {
            if (!isOnPath("docker.exe")) {
                Object dockerPath = WinRegistry.getValue(RegistryRoot.HKEY_LOCAL_MACHINE, "SOFTWARE\\Docker Inc.\\Docker\\1.0", "BinPath");
                if (dockerPath instanceof String) {
                    File dockerExe = new File((String) dockerPath, "docker.exe");
                    if (dockerExe.isFile()) {
                        return FileUtil.normalize(dockerExe).getAbsolutePath();
                    }
                }
                File dockerExe = new File(WinFileSystem.getProgramFilesDirectory(), "Docker\\Docker\\resources\\bin\\docker.exe");
                if (dockerExe.isFile()) {
                    return FileUtil.normalize(dockerExe).getAbsolutePath();
                }
            }
        } else if (AgentUtils.isMacOs()) {
            return findUnixBinary(DOCKER_COMMAND);
        }
        return DOCKER_COMMAND;
    }

    /**
     * Only when the name is not on PATH, checks /usr/local/bin and then /opt/homebrew/bin.
     * Otherwise it returns the bare name, which leaves the lookup to PATH.
     */
    private static String findUnixBinary(String name) {
        if (!isOnPath(name)) {
            File dockerExe = new File("/usr/local/bin", name);
            if (dockerExe.isFile()) {
                return dockerExe.getAbsolutePath();
            }
            dockerExe = new File("/opt/homebrew/bin", name);
            if (dockerExe.isFile()) {
                return dockerExe.getAbsolutePath();
            }
        }
        return name;
    }

    private static String findKubectlExecutable() {
        if (AgentUtils.isMacOs()) {
            return findUnixBinary(KUBECTL_COMMAND);
        }
        return KUBECTL_COMMAND;
    }

    /**
     * True when any PATH entry holds a regular file with exactly this name; an unset PATH gives
     * false.
     */
    private static boolean isOnPath(String executable) {
        String path = System.getenv("PATH");
        return (path != null)
            && Arrays.stream(path.split(File.pathSeparator)).anyMatch(
                entry -> new File(entry, executable).isFile());
    }

    /**
     * A non-blank configured path wins on every call and is returned trimmed. Otherwise detection
     * runs once and its result is cached. For display, or on systems other than Windows and macOS,
     * plain docker is returned.
     */
    public static synchronized String getDockerPath(boolean forDisplay) {
        if (isLocalToolEnabled(forDisplay)) {
            String dockerPath = ConfigManager.getInstance().getCatalog().getDockerExecutablePath();
            if ((dockerPath != null) && !dockerPath.trim().isEmpty()) {
                return dockerPath.trim();
            }
            if (ContainerCommand.dockerPath == null) {
                ContainerCommand.dockerPath = findDockerExecutable();
            }
            return ContainerCommand.dockerPath;
        }
        return DOCKER_COMMAND;
    }

    /**
     * Makes the same choices in the same order as getDockerPath, using the kubectl setting and
     * cache.
     */
    public static synchronized String getKubectlPath(boolean forDisplay) {
        if (isLocalToolEnabled(forDisplay)) {
            String kubectlPath = ConfigManager.getInstance().getCatalog().getKubectlExecutablePath();
            if ((kubectlPath != null) && !kubectlPath.trim().isEmpty()) {
                return kubectlPath.trim();
            }
            if (ContainerCommand.kubectlPath == null) {
                ContainerCommand.kubectlPath = findKubectlExecutable();
            }
            return ContainerCommand.kubectlPath;
        }
        return KUBECTL_COMMAND;
    }

    private static boolean isLocalToolEnabled(boolean forDisplay) {
        return (!forDisplay) && (AgentUtils.isWindows() || AgentUtils.isMacOs());
    }

    /**
     * Flattens arrays and collections one level and skips nulls at both levels. Example:
     * toStringList("a", List.of("b", null), null) gives [a, b]. This is also why a FileCommand
     * with null secondary args adds nothing.
     */
    public static List<String> toStringList(Object... values) {
        List<String> result = new ArrayList<>();
        for (Object o : values) {
            if (o instanceof Object[] objects) {
                for (Object element : objects) {
                    if (element != null) {
                        result.add(String.valueOf(element));
                    }
                }
            } else if (o instanceof Collection) {
                for (Object element : (Collection<?>) o) {
                    if (element != null) {
                        result.add(String.valueOf(element));
                    }
                }
            } else if (o != null) {
                result.add(String.valueOf(o));
            }
        }
        return result;
    }

    /**
     * Fixed command words for file operations; the argument goes between the primary and secondary
     * args. Example: CHMOD_ADD_DIR_EXECUTE on /opt/app gives find /opt/app -type d -exec chmod
     * og+x {} \; after the target prefix.
     */
    public enum FileCommand {
        LIST(List.of("ls")),
        REMOVE(List.of("rm")) {
            // Wildcards are not accepted for removal
            @Override
            protected boolean isRejectedArgument(String s) {
                return s.contains("*");
            }
        },
        CHOWN_ROOT(List.of("chown", "-R", "0:0")),
        MKDIR(List.of("mkdir", "-p")),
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
        CHMOD_ADD_DIR_EXECUTE(List.of("find"), List.of("-type", "d", "-exec", "chmod", "og+x", "{}", "\\;")),
        CHMOD_REMOVE_DIR_EXECUTE(List.of("find"), List.of("-type", "d", "-exec", "chmod", "og-x", "{}", "\\;")),
        CHMOD_ADD_NETCAT_EXECUTE(List.of("find"), List.of("-name", "jpnetcat", "-exec", "chmod", "og+x", "{}", "\\;")),
        CHMOD_REMOVE_NETCAT_EXECUTE(List.of("find"), List.of("-name", "jpnetcat", "-exec", "chmod", "og-x", "{}", "\\;")),
        TEST_WRITABLE(List.of("test", "-w"));

        private final List<String> primaryArgs;
        private final List<String> secondaryArgs;

        FileCommand(List<String> primaryArgs) {
            this.primaryArgs = primaryArgs;
            this.secondaryArgs = null;
        }

        FileCommand(List<String> primaryArgs, List<String> secondaryArgs) {
            this.primaryArgs = primaryArgs;
            this.secondaryArgs = secondaryArgs;
        }

        /**
         * Checked only when a FileCommandTool is rebuilt from an argument list; a true result
         * makes that constructor throw.
         */
        protected boolean isRejectedArgument(String s) {
            return false;
        }
    }

    /**
     * Read-only system queries whose words follow the target prefix with no further argument.
     */
    public enum SystemQuery {
        UNAME_M_S(List.of("uname", "-m", "-s")),
        UNAME_A(List.of("uname", "-a")),
        GETCONF_LONG_BIT(List.of("getconf", "LONG_BIT")),
        ENV(List.of("env")),
        ID_U(List.of("id", "-u"));

        private final List<String> args;

        SystemQuery(List<String> args) {
            this.args = args;
        }
    }

    /**
     * Immutable description of where a command runs; usesNamespace chooses kubectl exec over
     * docker exec.
     */
    public static class ContainerTarget {
        private final String containerName;
        private final boolean remote;
        private final boolean usesNamespace;
        private final String userName;
        private final String namespace;
        private final String podName;
        public final List<String> extraArgs;

        private ContainerTarget(
            String containerName,
            boolean remote,
            boolean usesNamespace,
            String userName,
            String namespace,
            String podName,
            List<String> extraArgs
        ) {
            this.containerName = containerName;
            this.remote = remote;
            this.usesNamespace = usesNamespace;
            this.userName = userName;
            this.namespace = namespace;
            this.podName = podName;
            this.extraArgs = extraArgs;
        }

        /**
         * The kubectl form is the executable, the extra args, then -n namespace exec pod -c
         * container -i --, so the command words follow the -- separator. The docker form is the
         * executable, exec --user user -i container. Both keep stdin open through -i.
         */
        public List<String> buildCommand(boolean forDisplay) {
            if (usesNamespace) {
                List<String> result = new ArrayList<>();
                result.add(getKubectlPath(forDisplay));
                result.addAll(extraArgs);
                result.addAll(Arrays.asList("-n", namespace, "exec", podName, "-c", containerName, "-i", "--"));
                return result;
            } else {
                return List.of(getDockerPath(forDisplay), "exec", "--user", userName, "-i", containerName);
            }
        }

        /**
         * Always quotes with a double quote, whatever quoteChar returns, and ends in a space so a
         * command can be appended.
         */
        public String shellPrefix() {
            return CommandLineFormatter.format(buildCommand(true), false, "\"") + " ";
        }
    }

    public static class FileCommandTool extends ContainerCommand {
        private final FileCommand command;
        private final String argument;

        public FileCommandTool(FileCommand command, String argument) {
            this.command = command;
            this.argument = argument;
        }

        /**
         * After the target entries it expects the enum name and then the argument; an unknown name
         * makes valueOf throw IllegalArgumentException.
         */
        protected FileCommandTool(List<String> arguments) {
            super(arguments);
            List<String> cleanArguments = stripTargetArgs(arguments);
            command = FileCommand.valueOf(cleanArguments.get(0));
            argument = cleanArguments.get(1);
            if (command.isRejectedArgument(argument)) {
                throw new IllegalArgumentException(argument);
            }
        }

        @Override
        protected List<String> buildCommand(boolean forDisplay) {
            return toStringList(targetArgs(forDisplay), command.primaryArgs, argument, command.secondaryArgs);
        }

        @Override
        protected List<String> describeArgs() {
            return List.of(command.name(), argument);
        }
    }

    public static class SystemInfoCommand extends ContainerCommand {
        private final SystemQuery query;

        public SystemInfoCommand(SystemQuery query) {
            this.query = query;
        }

        /**
         * Only the query name follows the target entries.
         */
        protected SystemInfoCommand(List<String> arguments) {
            super(arguments);
            query = SystemQuery.valueOf(stripTargetArgs(arguments).getFirst());
        }

        @Override
        protected List<String> buildCommand(boolean forDisplay) {
            return toStringList(targetArgs(forDisplay), query.args);
        }

        @Override
        protected List<String> describeArgs() {
            return List.of(query.name());
        }
    }
}
