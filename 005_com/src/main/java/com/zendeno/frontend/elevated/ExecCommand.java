/*
 * Describes a command as an argument list that runs either directly or behind a docker exec or
 * kubectl exec prefix, and round-trips it through a flat string list. getArgs writes a config
 * header followed by the subclass's operation parameters, and the params constructor plus
 * stripConfigHeader read them back in the same order. buildArgs(false) yields the resolved
 * executables that startProcess, or a ProcessChannel from createSession, launches, while
 * buildArgs(true) yields portable names for toCommandLine. Executable paths and the login-shell
 * PATH are resolved lazily and kept in static caches guarded by synchronized methods.
 */
package com.zendeno.frontend.elevated;

import com.welneria.framework.io.FileUtils;
import com.welneria.framework.archive.StreamGobbler;
import com.install4j.api.windows.RegistryRoot;
import com.install4j.api.windows.WinFileSystem;
import com.install4j.api.windows.WinRegistry;
import com.zendeno.agent.a.EncodingUtil;
import com.zendeno.frontend.remote.AbstractAttachSession;
import com.welneria.framework.listener.TextUtils;
import com.zendeno.config.ConfigManager;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/// A [RemoteCommand] that executes commands locally or within a Docker container or Kubernetes pod.
public abstract class ExecCommand extends RemoteCommand {

    /**
     * These standard install directories are searched for docker and kubectl on macOS, and
     * computePathOverride adds them to PATH.
     */
    private static final String LOCAL_BIN_DIR = "/usr/local/bin";
    private static final String HOMEBREW_BIN_DIR = "/opt/homebrew/bin";
    private static final String DOCKER_NAME = "docker";
    private static final String KUBECTL_NAME = "kubectl";

    /**
     * Filled on first use under the class lock and never cleared. An empty shell PATH is cached as
     * well, so a failed discovery is not retried.
     */
    private static String dockerPathCache;
    private static String kubectlPathCache;
    private static String shellPathCache;

    /// Non-null when this command targets a container; null for local commands.
    protected volatile ExecTarget target;

    protected ExecCommand() {
    }

    /// Deserialization constructor.
    protected ExecCommand(List<String> params) {
        // The header layout mirrors buildConfigHeader: index 0 says whether a target follows, then
        // come containerName, remote, kubernetes, user, namespace and podName, the extra-argument
        // count at index 7, and that many extra arguments from index 8. A missing entry or a
        // non-numeric count throws.
        if (Boolean.parseBoolean(params.get(0))) {
            int extraArgsCount = Integer.parseInt(params.get(7));
            this.target = new ExecTarget(
                    params.get(1), Boolean.parseBoolean(params.get(2)), Boolean.parseBoolean(params.get(3)),
                    params.get(4), params.get(5), params.get(6), params.subList(8, 8 + extraArgsCount));
        } else {
            this.target = null;
        }
    }

    /// Strips the config header from params and returns the operation-specific parameters.
    protected final List<String> stripConfigHeader(List<String> params) {
        // The header spans indices 0 to 7 plus the extra arguments, so with two extra arguments
        // the operation parameters start at index 10. A local command has only the single "false"
        // entry. The super constructor has already set target before subclasses call this.
        int skip = target != null ? 8 + target.extraArgs.size() : 1;
        return params.subList(skip, params.size());
    }

    /// Builds the command arguments.
    /// @param forLocal when true, use the portable executable names (for building the command line string
    ///     that the user can copy-paste). When false, use the resolved executables (for actual execution).
    protected abstract List<String> buildArgs(boolean forLocal);

    /// Serializes operation-specific parameters (everything after the config header).
    protected abstract List<String> operationParams();

    /// Returns the docker/kubectl exec prefix if this is a container target,
    /// or an empty list for local commands.
    protected final List<String> targetArgs(boolean forLocal) {
        if (target != null) {
            return target.buildCommandArgs(forLocal);
        } else {
            return List.of();
        }
    }

    public final String toCommandLine() {
        // Uses the portable executable names and, for remote targets, the stty prefix, so the
        // result is a string for a user to paste rather than the argument list that gets executed.
        return flagString() + AbstractAttachSession.joinArguments(buildArgs(true), false, quoteChar());
    }

    protected String quoteChar() {
        return "\"";
    }

    protected final String flagString() {
        return target != null ? sttyPrefix(target.remote) : "";
    }

    /**
     * Returns "stty raw -echo && " when redirectStderr is true, otherwise an empty string;
     * flagString passes the target's remote flag here.
     */
    public static String sttyPrefix(boolean redirectStderr) {
        if (redirectStderr) {
            return "stty raw -echo" + " && ";
        } else {
            return "";
        }
    }

    /// Sets the container target for this command.
    public ExecCommand withTarget(ExecTarget target) {
        // Mutates this instance and returns it for chaining; the volatile field lets other threads
        // see the new target.
        this.target = target;
        return this;
    }

    /// Returns true if this command targets a Kubernetes pod.
    public boolean isKubernetes() {
        return target != null && target.kubernetes;
    }

    @Override
    public final ChannelSession createSession(HelperServer mux, short channelId) throws IOException {
        // The channel runs buildArgs(false) with only INSTALL4J_JAVA_HOME added to the
        // environment, so getPathOverride is not consulted on this path.
        return new ProcessChannel(mux, channelId, buildArgs(false));
    }

    @Override
    protected final List<String> getArgs() {
        // The serialized form is the config header followed by operationParams, which is the order
        // the params constructor and stripConfigHeader expect.
        return flattenArgs(buildConfigHeader(), operationParams());
    }

    private List<String> buildConfigHeader() {
        if (target == null) {
            return List.of("false");
        } else {
            // flattenArgs turns the booleans and the count into strings and expands extraArgs. A
            // docker target with no extras gives eight entries: true, the container, remote,
            // false, the user, two empty strings and 0.
            return flattenArgs("true", target.containerName, target.remote, target.kubernetes,
                    target.user, target.namespace, target.podName, target.extraArgs.size(), target.extraArgs);
        }
    }

    /// Validates that an argument does not contain dangerous characters.
    protected final String validateArg(String arg) {
        // Rejects any argument containing a space or "..", throwing IllegalArgumentException with
        // the argument as message; otherwise it returns the argument unchanged.
        if (arg.contains("..") || arg.contains(" ")) {
            throw new IllegalArgumentException(arg);
        }
        return arg;
    }

    protected PathOverride getPathOverride() {
        // The override applies only on macOS to Kubernetes targets. The empty override returned
        // otherwise leaves PATH as inherited in startProcess.
        if (EncodingUtil.isMacOS() && target != null && target.kubernetes) {
            return computePathOverride();
        }
        return new PathOverride(List.of(), List.of());
    }

    /**
     * Prefers a full PATH from the user's login shell, with the kubectl directory and the two
     * standard bin directories appended when absent. When that PATH cannot be found, the standard
     * directories are prepended and the kubectl directory appended to the inherited PATH.
     */
    protected static PathOverride computePathOverride() {
        // Make the directory of the kubectl binary available on the PATH.
        List<String> kubectlDir = List.of();
        try {
            // Only an absolute kubectl path yields a directory: a configured /opt/tools/kubectl
            // gives /opt/tools. The plain name kubectl, or a binary directly under /, adds
            // nothing, since the length check excludes the root.
            String kubectlPath = getKubectlBinary(false);
            if (kubectlPath != null && !kubectlPath.trim().isEmpty()) {
                File kubectlFile = new File(kubectlPath.trim());
                if (kubectlFile.isAbsolute()) {
                    File parent = kubectlFile.getParentFile();
                    if (parent != null && parent.getAbsolutePath().length() > 1) {
                        kubectlDir = List.of(parent.getAbsolutePath());
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure here leaves kubectlDir empty, and the PATH override is still built.
            ex.printStackTrace();
        }

        String pathValue = getShellPath();
        if (!pathValue.isBlank()) {
            // A non-blank value can still split into no entries, for example a PATH made only of
            // separators, which falls through to the inherited-PATH fallback below.
            String[] entries = pathValue.split(File.pathSeparator);
            if (entries.length > 0) {
                // Appending after the shell entries keeps the user's own order first, so a kubectl
                // or docker found earlier on the shell PATH still wins.
                ArrayList<String> result = new ArrayList<>(Arrays.asList(entries));
                kubectlDir.forEach(dir -> {
                    if (!result.contains(dir)) {
                        result.add(dir);
                    }
                });
                // Ensure the standard Homebrew directories are present so that
                // docker/kubectl can be found.
                if (!result.contains(LOCAL_BIN_DIR)) {
                    result.add(LOCAL_BIN_DIR);
                }
                if (!result.contains(HOMEBREW_BIN_DIR)) {
                    result.add(HOMEBREW_BIN_DIR);
                }
                return new PathOverride(result);
            }
        }

        // Shell PATH discovery failed. Fall back to prepending standard
        // Homebrew directories while inheriting the parent PATH.
        return new PathOverride(List.of(LOCAL_BIN_DIR, HOMEBREW_BIN_DIR), kubectlDir);
    }

    /**
     * Discovery runs at most once per JVM. Every later call returns the cached value, including
     * the empty string left by a failed discovery.
     */
    private static synchronized String getShellPath() {
        if (shellPathCache == null) {
            shellPathCache = readShellPath();
        }
        return shellPathCache;
    }

    private static String readShellPath() {
        // Setting the zendeno.disableShellPath system property to true skips discovery, so
        // computePathOverride takes its fallback.
        if (Boolean.getBoolean("zendeno.disableShellPath")) {
            return "";
        }
        try {
            String userShell = detectUserShell();
            String startTag = "__jp_s_";
            String endTag = "__jp_e_";
            // The tags mark where PATH sits in the output, so text printed by profile scripts
            // before or after it is ignored.
            String echoCommand = "echo " + startTag + "${PATH}" + endTag;

            // For zsh, source ~/.zshrc explicitly and prefer that PATH value.
            // Users can opt out via the `zendeno.noZshrc` system property.
            if (!Boolean.getBoolean("zendeno.noZshrc")
                    && userShell.endsWith("zsh")
                    && new File(System.getProperty("user.home"), ".zshrc").isFile()) {
                try {
                    String zshrcPath = runShellForPath(userShell,
                            "source $HOME/.zshrc ; " + echoCommand, startTag, endTag);
                    if (!zshrcPath.isBlank()) {
                        return zshrcPath;
                    }
                } catch (Exception zshrcEx) {
                    zshrcEx.printStackTrace();
                }
            }

            return runShellForPath(userShell, echoCommand, startTag, endTag);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    private static String runShellForPath(String userShell, String command,
                                          String startTag, String endTag) throws IOException {
        // Starts a login shell with -l so profile files set PATH, and discards stderr so only
        // stdout is searched for the tags.
        Process shell = new ProcessBuilder(userShell, "-l", "-c", command)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start();
        String output = new StreamGobbler.StreamCapture(shell.getInputStream(), false, true)
                .awaitString(Duration.ofSeconds(10));
        Matcher matcher = Pattern.compile(startTag + "(.*)" + endTag, Pattern.MULTILINE).matcher(output);
        // Returns the captured text from the first line holding both tags, or an empty string when
        // no line does.
        return matcher.find() ? matcher.group(1) : "";
    }

    /**
     * Resolution order is the UserShell record from dscl on macOS, then the SHELL environment
     * variable, then /bin/zsh on macOS when it exists, else /bin/sh.
     */
    private static String detectUserShell() throws IOException {
        String userShell = null;
        if (EncodingUtil.isMacOS()) {
            try {
                Process dsclProcess = new ProcessBuilder("/usr/bin/dscl", ".", "-read", "/Users/" + System.getProperty("user.name"), "UserShell")
                        .redirectError(ProcessBuilder.Redirect.DISCARD)
                        .start();
                String dsclOutput = new StreamGobbler.StreamCapture(dsclProcess.getInputStream(), false, true)
                        .awaitString(Duration.ofSeconds(10));
                // dscl prints a line like "UserShell: /bin/zsh"; stripping the label leaves
                // /bin/zsh, and any other output is ignored.
                if (dsclOutput != null && dsclOutput.trim().startsWith("UserShell: ")) {
                    userShell = dsclOutput.trim().substring("UserShell: ".length());
                }
            } catch (Exception dsclEx) {
                dsclEx.printStackTrace();
            }
        }
        if (userShell == null || userShell.isBlank()) {
            userShell = System.getenv("SHELL");
        }
        if (userShell == null || userShell.isBlank()) {
            if (EncodingUtil.isMacOS() && new File("/bin/zsh").isFile()) {
                userShell = "/bin/zsh";
            } else {
                userShell = "/bin/sh";
            }
        }
        return userShell;
    }

    /**
     * Has two exclusive modes: a non-empty fullPath replaces PATH outright, otherwise prepend and
     * append are merged into the inherited PATH. With all three lists empty, startProcess leaves
     * PATH alone.
     */
    public static class PathOverride {
        public final List<String> prepend;
        public final List<String> append;
        /// When non-empty, use this as the complete PATH value instead of
        /// prepending/appending to the parent process's PATH.
        public final List<String> fullPath;

        public PathOverride(List<String> prepend, List<String> append) {
            this.prepend = prepend;
            this.append = append;
            this.fullPath = List.of();
        }

        public PathOverride(List<String> fullPath) {
            this.prepend = List.of();
            this.append = List.of();
            this.fullPath = fullPath;
        }
    }

    @Override
    public final Process startProcess() throws IOException {
        ProcessBuilder builder = new ProcessBuilder(buildArgs(false));
        // Points INSTALL4J_JAVA_HOME at this JVM's java.home for the child process.
        builder.environment().put("INSTALL4J_JAVA_HOME", System.getProperty("java.home"));

        PathOverride override = getPathOverride();
        if (!override.fullPath.isEmpty()) {
            // Use the complete PATH from the user's shell.
            builder.environment().put("PATH", String.join(File.pathSeparator, override.fullPath));
        }
        else if (!override.prepend.isEmpty() || !override.append.isEmpty()) {
            String currentPath = System.getenv("PATH");
            if (currentPath == null) {
                currentPath = "";
            }
            // Prepend directories in order, skipping if already present
            for (String dir : override.prepend) {
                // Each prepended directory goes in front of the current value, so the last list
                // entry ends up first. With PATH /usr/bin, the list /usr/local/bin,
                // /opt/homebrew/bin gives /opt/homebrew/bin:/usr/local/bin:/usr/bin. An empty PATH
                // takes the first directory without a separator.
                if (!pathHasEntry(currentPath, dir)) {
                    if (!currentPath.isEmpty() && !currentPath.startsWith(File.pathSeparator)) {
                        currentPath = File.pathSeparator + currentPath;
                    }
                    currentPath = dir + currentPath;
                }
            }
            // Append directories in order, skipping if already present
            for (String dir : override.append) {
                // Appended directories keep their list order and get a separator only when the
                // current value is non-empty and lacks a trailing one.
                if (!pathHasEntry(currentPath, dir)) {
                    if (!currentPath.isEmpty() && !currentPath.endsWith(File.pathSeparator)) {
                        currentPath += File.pathSeparator;
                    }
                    currentPath += dir;
                }
            }
            builder.environment().put("PATH", currentPath);
        }

        return builder.start();
    }

    private static boolean pathHasEntry(String pathValue, String entry) {
        // A text test, not a split: the entry counts as present when PATH ends with it or contains
        // it followed by a separator, so /usr/local/bin is found in /usr/local/bin:/usr/bin.
        return pathValue.endsWith(entry) || pathValue.contains(entry + File.pathSeparator);
    }

    // ----- Target config -----

    /// Holds common container target parameters.
    public static class ExecTarget {
        /**
         * buildCommandArgs uses user only for Docker and uses namespace, podName and extraArgs
         * only for Kubernetes; remote selects the stty prefix in flagString.
         */
        private final String containerName;
        private final boolean remote;
        private final boolean kubernetes;
        private final String user;
        private final String namespace;
        private final String podName;
        public final List<String> extraArgs;

        /**
         * Private, so targets come from ofKubernetes, ofDocker or the ExecCommand deserialization
         * constructor.
         */
        private ExecTarget(String containerName, boolean remote, boolean kubernetes,
                           String user, String namespace, String podName, List<String> extraArgs) {
            this.containerName = containerName;
            this.remote = remote;
            this.kubernetes = kubernetes;
            this.user = user;
            this.namespace = namespace;
            this.podName = podName;
            this.extraArgs = extraArgs;
        }

        /// Builds the kubectl or docker exec prefix for this target.
        public List<String> buildCommandArgs(boolean forLocal) {
            // The kubectl form places extraArgs right after the binary, then -n namespace exec pod
            // -c container -i --. With namespace ns, pod p and container c that is kubectl -n ns
            // exec p -c c -i --, and the operation's arguments follow the --.
            if (kubernetes) {
                List<String> args = new ArrayList<>();
                args.add(getKubectlBinary(forLocal));
                args.addAll(extraArgs);
                args.addAll(Arrays.asList("-n", namespace, "exec", podName, "-c", containerName, "-i", "--"));
                return args;
            } else {
                // The Docker form is docker exec --user <user> -i <container>; -i keeps stdin open
                // so data written to the channel reaches the command.
                return List.of(getDockerBinary(forLocal), "exec", "--user", user, "-i", containerName);
            }
        }

        /// Like [#buildCommandArgs(boolean)] but returns a shell-friendly prefix.
        public String toCommandPrefix() {
            // Uses portable names and double quotes, and ends with a space so a command can be
            // appended directly.
            return AbstractAttachSession.joinArguments(buildCommandArgs(true), false, "\"") + " ";
        }
    }

    /// Creates an [ExecTarget] for a Kubernetes pod.
    public static ExecTarget ofKubernetes(boolean remote, String container, String namespace, String pod, String kubernetesArgs) {
        // A null or blank kubernetesArgs string gives no extra arguments; the Docker-only user
        // field is set to an empty string.
        List<String> extraArgs = kubernetesArgs != null && !kubernetesArgs.isBlank()
                ? TextUtils.split2(kubernetesArgs) : List.of();
        return new ExecTarget(container, remote, true, "", namespace, pod, extraArgs);
    }

    /// Creates an [ExecTarget] for a Docker container.
    public static ExecTarget ofDocker(boolean remote, String container, String user) {
        // Namespace and pod are left empty and no extra arguments are kept, because the Docker
        // form does not use them.
        return new ExecTarget(container, remote, false, user, "", "", List.of());
    }

    // ----- Binary resolution -----

    private static String findDockerBinary() {
        // On Windows, a docker.exe already on PATH returns the plain name. Otherwise the registry
        // BinPath and then the Program Files install location are tried before falling back to the
        // plain name. Systems other than Windows and macOS get the plain name.
        if (EncodingUtil.isWindows()) {
            // Prefer PATH: if the install registers its dir on PATH, use the
            // exact same binary CLI users would resolve.
            if (!isOnPath(DOCKER_NAME + ".exe")) {
                Object installPathObj = WinRegistry.getValue(RegistryRoot.HKEY_LOCAL_MACHINE, "SOFTWARE\\Docker Inc.\\Docker\\1.0", "BinPath");
                if (installPathObj instanceof String installPath) {
                    File dockerBinary = new File(installPath, "docker.exe");
                    if (dockerBinary.isFile()) {
                        return FileUtils.resolveFile(dockerBinary).getAbsolutePath();
                    }
                }
                File fallback = new File(WinFileSystem.getProgramFilesDirectory(), "Docker\\Docker\\resources\\bin\\docker.exe");
                if (fallback.isFile()) {
                    return FileUtils.resolveFile(fallback).getAbsolutePath();
                }
            }
        } else if (EncodingUtil.isMacOS()) {
            return findInBinDirs(DOCKER_NAME);
        }
        return DOCKER_NAME;
    }

    /**
     * Returns the plain name when it is on PATH. Otherwise /usr/local/bin is checked before
     * /opt/homebrew/bin, and the plain name is returned when neither holds the file.
     */
    private static String findInBinDirs(String name) {
        // Prefer PATH: matches what the user's terminal resolves.
        if (!isOnPath(name)) {
            File localBin = new File(LOCAL_BIN_DIR, name);
            if (localBin.isFile()) {
                return localBin.getAbsolutePath();
            }
            File homebrewBin = new File(HOMEBREW_BIN_DIR, name);
            if (homebrewBin.isFile()) {
                return homebrewBin.getAbsolutePath();
            }
        }
        return name;
    }

    private static String findKubectlBinary() {
        // Only macOS searches extra directories; elsewhere, including Windows, the plain name is
        // returned and left to PATH lookup.
        if (EncodingUtil.isMacOS()) {
            return findInBinDirs(KUBECTL_NAME);
        }
        return KUBECTL_NAME;
    }

    private static boolean isOnPath(String name) {
        // Checks this JVM's own PATH, not the login-shell PATH, for a regular file with that exact
        // name in any entry.
        String path = System.getenv("PATH");
        if (path == null) {
            return false;
        }
        return Arrays.stream(path.split(File.pathSeparator))
                .anyMatch(dir -> new File(dir, name).isFile());
    }

    /// Returns the docker binary path. On Windows and macOS, a configured path from [ConfigManager]
    /// is used, or an auto-detected one that is cached after first resolution; otherwise the plain name.
    /// @param forDisplay when true, return the portable name for display in the UI.
    public static synchronized String getDockerBinary(boolean forDisplay) {
        // The configured location is read and trimmed on every call and never cached, so a
        // settings change takes effect at once; only the auto-detected path is cached. Display
        // requests and other systems get the plain name.
        if (!forDisplay && (EncodingUtil.isWindows() || EncodingUtil.isMacOS())) {
            String configured = ConfigManager.getInstance().getGlobalSettings().getDockerCommandLocation();
            if (configured != null && !configured.trim().isEmpty()) {
                return configured.trim();
            }
            if (dockerPathCache == null) {
                dockerPathCache = findDockerBinary();
            }
            return dockerPathCache;
        }
        return DOCKER_NAME;
    }

    /// Returns the kubectl binary path. On Windows and macOS, a configured path from [ConfigManager]
    /// is used, or an auto-detected one that is cached after first resolution; otherwise the plain name.
    /// @param forDisplay when true, return the portable name for display in the UI.
    public static synchronized String getKubectlBinary(boolean forDisplay) {
        // Same rules as getDockerBinary, except that on Windows auto-detection yields the plain
        // name kubectl.
        if (!forDisplay && (EncodingUtil.isWindows() || EncodingUtil.isMacOS())) {
            String configured = ConfigManager.getInstance().getGlobalSettings().getKubectlLocation();
            if (configured != null && !configured.trim().isEmpty()) {
                return configured.trim();
            }
            if (kubectlPathCache == null) {
                kubectlPathCache = findKubectlBinary();
            }
            return kubectlPathCache;
        }
        return KUBECTL_NAME;
    }

    /// Flattens strings, arrays and collections into one list of strings, skipping null values.
    public static List<String> flattenArgs(Object... values) {
        // Expansion goes one level deep and null entries are skipped, so an operation without
        // findArgs adds nothing: LIST with path /tmp and no target gives ls /tmp.
        List<String> result = new ArrayList<>();
        for (Object value : values) {
            if (value instanceof Object[]) {
                for (Object element : (Object[]) value) {
                    if (element != null) {
                        result.add(String.valueOf(element));
                    }
                }
            } else if (value instanceof Collection) {
                for (Object element : (Collection<?>) value) {
                    if (element != null) {
                        result.add(String.valueOf(element));
                    }
                }
            } else if (value != null) {
                result.add(String.valueOf(value));
            }
        }
        return result;
    }

    // ----- FileCommand -----

    /// File operations executed inside a container.
    public static class FileCommand extends ExecCommand {

        private final FileOperation operation;
        private final String path;

        public FileCommand(FileOperation operation, String path) {
            this.operation = operation;
            this.path = path;
        }

        /// Deserialization constructor.
        protected FileCommand(List<String> params) {
            super(params);
            List<String> rest = stripConfigHeader(params);
            // The operation name and path are read in the order operationParams writes them; an
            // unknown name makes valueOf throw IllegalArgumentException.
            this.operation = FileOperation.valueOf(rest.get(0));
            this.path = rest.get(1);
            // A deserialized REMOVE path containing * is rejected with IllegalArgumentException;
            // every other operation accepts any path here.
            if (operation.isMatch(path)) {
                throw new IllegalArgumentException(path);
            }
        }

        @Override
        protected List<String> buildArgs(boolean forLocal) {
            // The path follows the operation's command arguments, and find-based operations add
            // their test after it, as in find <path> -type d -exec chmod og+x.
            return flattenArgs(targetArgs(forLocal), operation.commandArgs, path, operation.findArgs);
        }

        @Override
        protected List<String> operationParams() {
            return List.of(operation.name(), path);
        }
    }

    /// Enumerates the supported file operations inside a container.
    public enum FileOperation {
        /**
         * Each constant carries the arguments placed before the path. For the tar variants the
         * path follows -C, so the archive read from stdin through - is extracted into it.
         */
        LIST(List.of("ls")),
        REMOVE(List.of("rm")) {
            @Override
            protected boolean isMatch(String path) {
                // Only REMOVE overrides this check, and it refuses wildcard paths.
                return path.contains("*");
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

        /**
         * findArgs stays null for operations that are not find-based, and flattenArgs skips it.
         */
        private final List<String> commandArgs;
        private final List<String> findArgs;

        FileOperation(List<String> commandArgs) {
            this.commandArgs = commandArgs;
            this.findArgs = null;
        }

        FileOperation(List<String> commandArgs, List<String> findArgs) {
            this.commandArgs = commandArgs;
            this.findArgs = findArgs;
        }

        protected boolean isMatch(String path) {
            return false;
        }
    }

    // ----- SystemInfoCommand -----

    /// System info queries executed inside a container.
    public static class SystemInfoCommand extends ExecCommand {

        private final SystemInfoQuery query;

        public SystemInfoCommand(SystemInfoQuery query) {
            this.query = query;
        }

        /// Deserialization constructor.
        protected SystemInfoCommand(List<String> params) {
            super(params);
            List<String> rest = stripConfigHeader(params);
            // An unknown query name makes valueOf throw IllegalArgumentException.
            this.query = SystemInfoQuery.valueOf(rest.get(0));
        }

        @Override
        protected List<String> buildArgs(boolean forLocal) {
            // The query runs with no further arguments, for example uname -m -s behind the target
            // prefix.
            return flattenArgs(targetArgs(forLocal), query.commandArgs);
        }

        @Override
        protected List<String> operationParams() {
            return List.of(query.name());
        }
    }

    /// Enumerates the supported system info queries inside a container.
    public enum SystemInfoQuery {
        /**
         * Each constant holds the complete command run inside the target or locally.
         */
        UNAME_M_S(List.of("uname", "-m", "-s")),
        UNAME_A(List.of("uname", "-a")),
        GETCONF_LONG_BIT(List.of("getconf", "LONG_BIT")),
        ENV(List.of("env")),
        ID_U(List.of("id", "-u"));

        private final List<String> commandArgs;

        SystemInfoQuery(List<String> commandArgs) {
            this.commandArgs = commandArgs;
        }
    }
}
