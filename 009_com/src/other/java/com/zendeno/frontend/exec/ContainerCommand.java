/*
 * Builds and runs commands inside a Docker container or a Kubernetes pod, or directly on the
 * machine when no container config is set. Each subclass supplies its command words through
 * buildArgs() and its own serialized fields through typeArgs(). allArgs() puts the serialized
 * ContainerConfig in front of those fields, and the List constructor reads that same prefix back,
 * so the two must keep the same order. buildArgs(true) uses the bare docker and kubectl names for
 * display strings, while buildArgs(false) resolves the binary paths for startProcess() and
 * createChannel(). Binary locations come from configuration first; otherwise they are searched
 * once and cached in static fields.
 */
package com.zendeno.frontend.exec;

import com.welneria.framework.io.StreamUtil;
import com.welneria.framework.util.StringUtils;
import com.install4j.api.windows.RegistryRoot;
import com.install4j.api.windows.WinFileSystem;
import com.install4j.api.windows.WinRegistry;
import com.zendeno.agent.util.AgentUtils;
import com.zendeno.frontend.container.AttachRequest;
import com.zendeno.frontend.container.AttachSession;
import com.zendeno.model.Configuration;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public abstract class ContainerCommand extends Command
{
	private static final String DOCKER_CMD = "docker";
	private static final String KUBECTL_CMD = "kubectl";

    /**
     * Lazily filled caches of resolveDockerBinary() and resolveKubectlBinary(), guarded by the
     * class lock in dockerCommand() and kubectlCommand(). A configured path is returned ahead of
     * the cache and is never stored in it.
     */
    private static String dockerPath;
    private static String kubectlPath;

    /**
     * Volatile because setConfig() can replace it while other threads build args. Readers copy it
     * to a local variable so that one call sees a single config.
     */
    volatile protected ContainerConfig config;

    protected ContainerCommand() {
    }

    /**
     * Reads the layout written by serializeConfig(): index 0 is the has-config flag, 1 to 6 are
     * container, hostMode, kubernetes, user, namespace and pod, 7 is the extra-arg count, and the
     * extra args start at 8. Example: [true, app, false, true, "", ns, p, 2, --context, x, ...]
     * gives args [--context, x], and the subclass fields start at index 10.
     */
    protected ContainerCommand(List<String> args) {
        boolean hasConfig = Boolean.parseBoolean(args.get(0));
        if (hasConfig) {
            int numArgs = Integer.parseInt(args.get(7));
            config = new ContainerConfig(
                    args.get(1), Boolean.parseBoolean(args.get(2)),
                    Boolean.parseBoolean(args.get(3)), args.get(4),
                    args.get(5), args.get(6), args.subList(8, 8 + numArgs));
        } else config = null;
    }

    // Skips the entries written by serializeConfig()
    protected final List<String> skipPrefix(List<String> args) {
        ContainerConfig config = this.config;
        // With no config, only the "false" flag comes before the subclass fields. Otherwise the
        // prefix is eight fixed entries plus the extra args, e.g. 8 + 2 = 10. This must run after
        // the List constructor has set config, as the subclass constructors do.
        int prefixSize = config == null ? 1 : 8+config.args.size();
        return args.subList(prefixSize, args.size());
    }

    protected abstract List<String> buildArgs(boolean useDefault);
    protected abstract List<String> typeArgs();

    protected final List<String> configArgs(boolean useDefault) {
        ContainerConfig config = this.config;
        // With no config there is no prefix, so the subclass words run directly on the local
        // machine.
        return config != null ? config.buildArgs(useDefault) : List.of();
    }

    public final String commandLine() {
        return containerPrefix() + escapedCommand();
    }

    public String escapedCommand() {
        // Uses buildArgs(true), so docker and kubectl appear by their bare names rather than as
        // resolved paths.
        return AttachSession.joinQuoted(buildArgs(true), false, quoteChar());
    }

    protected String quoteChar() {
        return "\"";
    }

	protected final String containerPrefix() {
        ContainerConfig config = this.config;
        // Empty without a config. Otherwise it is whatever AttachRequest.hostArgs returns for the
        // host mode, placed in front of the quoted command.
        return config != null ? AttachRequest.hostArgs(config.hostMode) : "";
	}

    public ContainerCommand setConfig(ContainerConfig config) {
        this.config = config;
        return this;
    }

    public boolean isKubernetes() {
        ContainerConfig config = this.config;
        return config != null && config.kubernetes;
    }

	@Override
	public final StreamChannel createChannel(ChannelMultiplexer host, short channelId) throws IOException {
	    // Uses resolved binary paths. The ProcessChannel constructor starts the process at once,
	    // sends OPEN and starts its stream tasks.
	    return new ProcessChannel(host, channelId, buildArgs(false));
	}

	@Override
	protected final List<String> allArgs() {
        // The serialized form is the config prefix followed by typeArgs(). The subclasses' List
        // constructors rely on this order through skipPrefix().
        return toStringList(serializeConfig(), typeArgs());
    }

    private List<String> serializeConfig() {
        ContainerConfig config = this.config;
        if (config == null) return List.of("false");
        // The args count lets the reader find where the extra args end, and toStringList flattens
        // config.args after it. Because toStringList drops null values, positions only line up
        // when every field is non-null; the factory methods pass empty strings for unused fields.
        return toStringList("true",
            config.container, String.valueOf(config.hostMode),
            String.valueOf(config.kubernetes), config.user,
            config.namespace, config.pod,
            String.valueOf(config.args.size()), config.args
        );
    }

	protected final String checkSafe(String val) {
	    // Throws IllegalArgumentException for any value containing ".." or a space; otherwise
	    // returns the value unchanged.
	    if (val.contains("..") || val.contains(" ")) throw new IllegalArgumentException(val);
	    return val;
	}

    protected PathEnv.PathSpec extraPaths() {
        ContainerConfig config = this.config;
        // Extra PATH entries are used only for Kubernetes configs on Unix-like hosts; in every
        // other case the PathSpec is empty.
        if (!AgentUtils.isUnixLike() || config == null || !config.kubernetes) {
            return new PathEnv.PathSpec(List.of(), List.of());
        }
        return parentDirs();
    }

    // Directory of the configured kubectl binary, so that its helper tools are found on the PATH
    protected static PathEnv.PathSpec parentDirs() {
        List<String> parentDirs = List.of();
        try {
            // Passes useDefault false, so the configured or resolved kubectl path is used instead
            // of the bare name.
            String path = kubectlCommand(false);
            if (path != null && !path.trim().isEmpty()) {
                File bin = new File(path.trim());
                if (bin.isAbsolute()) {
                    File parent = bin.getParentFile();
                    if (parent != null) {
                        String absPath = parent.getAbsolutePath();
                        // Excludes a one-character path such as the root "/".
                        if (absPath.length() > 1) {
                            parentDirs = List.of(absPath);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure leaves the list empty, so the process still starts, just without an
            // extra directory.
            e.printStackTrace();
        }
        return PathEnv.of(parentDirs);
    }

    @Override
    public final Process startProcess() throws IOException {
        ProcessBuilder pb = new ProcessBuilder(buildArgs(false));
        // The child gets this JVM's home directory in INSTALL4J_JAVA_HOME.
        pb.environment().put("INSTALL4J_JAVA_HOME", System.getProperty("java.home"));
        var pathSpec = extraPaths();
        String path = PathEnv.pathString(pathSpec);
        // A null result leaves the inherited PATH untouched.
        if (path != null) pb.environment().put("PATH", path);
        return pb.start();
    }

    public static ContainerConfig ofKubernetes(boolean hostMode, String container,
                                               String namespace, String pod, String args) {
        // The extra kubectl arguments are split with StringUtils.tokenize; null or blank input
        // gives none. The user stays empty because the Kubernetes form of buildArgs does not use
        // it.
        List<String> parsedArgs = args != null && !args.isBlank()
                ? StringUtils.tokenize(args) : List.of();
        return new ContainerConfig(container, hostMode, true, "", namespace, pod, parsedArgs);
    }

    public static ContainerConfig ofDocker(boolean hostMode, String container, String user) {
        // Docker configs carry no namespace, pod or extra args. Empty strings keep every
        // serialized position filled.
        return new ContainerConfig(container, hostMode, false, user, "", "", List.of());
	}

    /**
     * On Windows the search runs only when docker.exe is not found on PATH. It tries the registry
     * BinPath value first, then the Program Files install folder, and normalizes any file it finds
     * to an absolute path. Otherwise the bare name is returned.
     */
    private static String resolveDockerBinary() {
        if (AgentUtils.isWindows()) {
            if (!hasExecutable(DOCKER_CMD + ".exe")) {
                Object value = WinRegistry.getValue(
                    RegistryRoot.HKEY_LOCAL_MACHINE,
                    "SOFTWARE\\Docker Inc.\\Docker\\1.0",
                    "BinPath"
                );
                if (value instanceof String s) {
                    File f = new File(s, "docker.exe");
                    if (f.isFile()) {
                        return StreamUtil.normalize(f).getAbsolutePath();
                    }
                }
                File f = new File(
                    WinFileSystem.getProgramFilesDirectory(),
                    "Docker\\Docker\\resources\\bin\\docker.exe"
                );
                if (f.isFile()) return StreamUtil.normalize(f).getAbsolutePath();
            }
        } else if (AgentUtils.isUnixLike()) {
            return resolveBinary(DOCKER_CMD);
        }
        return DOCKER_CMD;
    }

    private static String resolveBinary(String name) {
        // When the name is not on PATH, /usr/local/bin is checked and then /opt/homebrew/bin. If
        // the name is on PATH, or neither folder has it, the bare name is returned for the OS to
        // resolve.
        if (!hasExecutable(name)) {
            File f = new File("/usr/local/bin", name);
            if (f.isFile()) {
                return f.getAbsolutePath();
            } else {
                File f2 = new File("/opt/homebrew/bin", name);
                if (f2.isFile()) return f2.getAbsolutePath();
            }
        }
        return name;
    }

    private static String resolveKubectlBinary() {
        if (AgentUtils.isUnixLike()) {
            return resolveBinary(KUBECTL_CMD);
        } else return KUBECTL_CMD;
    }

    private static boolean hasExecutable(String name) {
        String path = System.getenv("PATH");
        // Only checks that a regular file with that name exists in some PATH entry; execute
        // permission is not tested.
        return path != null && Arrays.stream(path.split(File.pathSeparator)).anyMatch(
                p -> new File(p, name).isFile()
        );
    }

    /**
     * The configured path is read on every call and takes priority over the cache. Example:
     * useDefault true, or a host that is neither Windows nor Unix-like, returns plain "docker".
     */
    public static synchronized String dockerCommand(boolean useDefault) {
        if (needsResolution(useDefault)) {
            String path = Configuration.instance().getContainerSettings().getDockerPath();
            if (path != null && !path.trim().isEmpty()) return path.trim();
            if (dockerPath == null) {
                dockerPath = resolveDockerBinary();
            }
            return dockerPath;
        } else return DOCKER_CMD;
    }

    /**
     * Same lookup order as dockerCommand(), using the kubectl setting and its own cache.
     */
    public static synchronized String kubectlCommand(boolean useDefault) {
        if (needsResolution(useDefault)) {
            String path = Configuration.instance().getContainerSettings().getKubectlPath();
            if (path != null && !path.trim().isEmpty()) return path.trim();
            if (kubectlPath == null) {
                kubectlPath = resolveKubectlBinary();
            }
            return kubectlPath;
        } else return KUBECTL_CMD;
    }

    private static boolean needsResolution(boolean useDefault) {
        return !useDefault && (AgentUtils.isWindows() || AgentUtils.isUnixLike());
    }

    // Flattens arrays and collections, skipping null elements
    public static List<String> toStringList(Object... objects) {
        List<String> result = new ArrayList<>();
        for (Object obj : objects) {
            // Example: toStringList("a", List.of("b"), new String[]{"c", null}) gives [a, b, c]. A
            // collection nested inside a collection is not flattened further; it is added as its
            // String.valueOf text.
            if (obj instanceof Object[] objs) {
                for (Object obj2 : objs) {
                    if (obj2 != null) result.add(String.valueOf(obj2));
                }
            } else if (obj instanceof Collection c) {
                for (Object obj2 : c) {
                    if (obj2 != null) result.add(String.valueOf(obj2));
                }
            } else if (obj != null) {
                result.add(String.valueOf(obj));
            }
        }
        return result;
    }

    /**
     * The constructor is private, so instances come only from ofKubernetes(), ofDocker() or the
     * enclosing class's List constructor.
     */
    public static class ContainerConfig
    {
        private final String container;
        private final boolean hostMode;
        private final boolean kubernetes;
        private final String user;
        private final String namespace;
        private final String pod;
        public final List<String> args;

        private ContainerConfig(String container, boolean hostMode, boolean kubernetes,
                                String user, String namespace, String pod,
                                List<String> args) {
            this.container = container;
            this.hostMode = hostMode;
            this.kubernetes=kubernetes;
            this.user=user;
            this.namespace=namespace;
            this.pod=pod;
            this.args = args;
        }

        public List<String> buildArgs(boolean useDefault) {
            // Kubernetes form: kubectl, then the extra args, then "-n ns exec pod -c container -i
            // --"; the subclass's command words are appended after this. Example: namespace dev,
            // pod p, container app and no extra args give [kubectl, -n, dev, exec, p, -c, app, -i,
            // --].
            if (kubernetes) {
                List<String> result = new ArrayList<>();
                result.add(kubectlCommand(useDefault));
                result.addAll(args);
                result.addAll(Arrays.asList("-n", namespace, "exec", pod, "-c", container, "-i", "--"));
                return result;
            } else {
                // Docker form: the subclass's command words are appended after the container name.
                // List.of throws on a null user or container.
                return List.of(dockerCommand(useDefault), "exec", "--user", user, "-i", container);
            }
        }

        public String shellPrefix() {
            // Uses the bare default names and ends with a space, so a command can be appended
            // directly.
            return AttachSession.joinQuoted(buildArgs(true), false, "\"")+" ";
        }
    }

    /**
     * Runs one FileOperation on a single path inside the container. The path sits between the
     * operation's words and its optional trailing words, e.g. CHMOD_ADD_DIR_EXECUTE on /x gives
     * find /x -type d -exec chmod og+x {} followed by the terminator.
     */
    public static class PathCommand extends ContainerCommand
	{
		private final FileOperation op;
		private final String path;

		public PathCommand(FileOperation op, String path) {
			this.op=op;
			this.path=path;
		}

		protected PathCommand(List<String> args) {
            super(args);
            // After the config prefix, index 0 is the operation name and index 1 the path,
            // matching typeArgs().
            args = skipPrefix(args);
            this.op = FileOperation.valueOf(args.get(0));
            this.path = args.get(1);
            // Only this deserializing constructor calls isForbiddenPath; the public constructor
            // does not.
            if (op.isForbiddenPath(path)) throw new IllegalArgumentException(path);
        }

        @Override
        protected List<String> buildArgs(boolean useDefault) {
            // extraArgs is null for every operation except the find-based ones, and toStringList
            // skips the null.
            return toStringList(
                configArgs(useDefault), op.args, path, op.extraArgs
            );
        }

        @Override
        protected List<String> typeArgs() {
            return List.of(op.name(), path);
        }
    }

	public enum FileOperation
	{
		/**
		 * The first list holds the words placed before the path; only the find-based entries have
		 * a second list placed after it.
		 */
		LIST(List.of("ls")),
		REMOVE(List.of("rm")) {
		    @Override protected boolean isForbiddenPath(String path) {
                return path.contains("*");
            }
        },
		CHOWN_ROOT(List.of("chown", "-R", "0:0")),
		MKDIR(List.of("mkdir", "-p")),
        /**
         * tar reads the archive from stdin ("-") and extracts it into the given path through -C.
         * When run through a channel, that archive is the data passed to ProcessChannel.receive().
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
        CHMOD_ADD_DIR_EXECUTE(
            List.of("find"), List.of("-type", "d", "-exec", "chmod", "og+x", "{}", "\\;")
        ),
        CHMOD_REMOVE_DIR_EXECUTE(
            List.of("find"), List.of("-type", "d", "-exec", "chmod", "og-x", "{}", "\\;")
        ),
        CHMOD_ADD_NETCAT_EXECUTE(
            List.of("find"), List.of("-name", "jpnetcat", "-exec", "chmod", "og+x", "{}", "\\;")
        ),
        CHMOD_REMOVE_NETCAT_EXECUTE(
            List.of("find"), List.of("-name", "jpnetcat", "-exec", "chmod", "og-x", "{}", "\\;")
        ),
        TEST_WRITABLE(List.of("test", "-w"));

        private final List<String> args;
        private final List<String> extraArgs;

        FileOperation(List<String> args) {
			this.args=args;
            this.extraArgs=null;
		}

        FileOperation(List<String> args, List<String> extraArgs) {
            this.args=args;
            this.extraArgs=extraArgs;
        }

        // Paths for which this operation is rejected when deserialized
        protected boolean isForbiddenPath(String path) {
            return false;
        }
	}

    /**
     * Runs one fixed query command in the target and is serialized as the enum name only.
     */
    public static class SystemInfoCommand extends ContainerCommand {

        private final SystemInfoType query;

        public SystemInfoCommand(SystemInfoType query) {
            this.query = query;
        }

        protected SystemInfoCommand(List<String> args) {
            super(args);
            // The first entry after the config prefix is the enum name; valueOf throws for an
            // unknown name.
            this.query = SystemInfoType.valueOf(skipPrefix(args).getFirst());
        }

        @Override
        protected List<String> buildArgs(boolean useDefault) {
            return toStringList(configArgs(useDefault), query.args);
        }

        @Override
        protected List<String> typeArgs() {
            return List.of(query.name());
        }
    }

	public enum SystemInfoType
	{
		UNAME_M_S(List.of("uname", "-m", "-s")),
		UNAME_A(List.of("uname", "-a")),
		GETCONF_LONG_BIT(List.of("getconf", "LONG_BIT")),
		ENV(List.of("env")),
		ID_U(List.of("id", "-u"));

		private final List<String> args;

		SystemInfoType(List<String> args) {
			this.args = args;
		}
	}
}
