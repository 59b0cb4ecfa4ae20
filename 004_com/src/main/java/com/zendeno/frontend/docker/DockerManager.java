/*
 * Runs commands inside one chosen container by prefixing them with docker exec and sending them
 * through a DockerHost. listContainers needs no chosen container. installAgent stores the
 * container, finds a writable directory, detects Alpine and 64-bit support, and copies the agent
 * in if it is missing. execute, downloadFile and createChannel all build on that stored state.
 * Errors that show the container has gone away call reset, so hasContainer turns false and a new
 * installAgent is needed.
 */
package com.zendeno.frontend.docker;

import com.welneria.remote.ssh.command.CommandExecutor;
import com.welneria.remote.ssh.command.exec.ChannelOpener;
import com.welneria.remote.ssh.command.exec.CommandResult;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.platform.HostPlatform;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import net.schmizz.sshj.connection.channel.direct.Session;

import org.jooq.lambda.tuple.Tuple2;

public class DockerManager {
    /**
     * Both values can be overridden by system properties: the docker executable and the exec user
     * used when a container config names no user.
     */
    private static final String dockerCommand = System.getProperty("zendeno.dockerCommand", "docker");
    private static final String defaultUser = System.getProperty("zendeno.dockerDefaultUser", "root");

    /**
     * These fields are set during installAgent and cleared by reset; ready turns true after the
     * first execute that does not throw.
     */
    private DockerContainer container;
    private String containerDir;
    private boolean ready;
    private boolean alpine;
    private boolean bit64Capable;

    private final DockerHost host;
    private final CommandExecutor executor;


    public DockerManager(DockerHost host) {
        this.host = host;
        // The prefix is built anew on each call, so this executor works only after container is
        // set; before that buildExecPrefix throws IllegalStateException.
        this.executor = command -> host.runCommand(buildExecPrefix(null, false) + command, false);
    }

    public List<DockerContainer> listContainers() throws RemoteAttach.RemoteException2, IOException {
        String inspectOutput = null;
        try {
            CommandResult listResult = host.runCommand(dockerCommand + " ps --format \"JPCID {{.ID}}\"", false); // JPCID prefix to exclude error messages from parsing of output
            // 127 is the exit code a shell gives when the command cannot be found.
            if (listResult.getExitCode() == 127) {
                throw new DockerNotFoundException();
            }
            // Exit code 1 or 2 counts as a permission failure only if "permission" appears in
            // either the error or the normal output.
            if ((listResult.getExitCode() == 1 || listResult.getExitCode() == 2)
                    && (isPermissionError(listResult.getErrorOutput()) || isPermissionError(listResult.getOutput()))) {
                throw new DockerPermissionException();
            }
            listResult.requireSuccess("could not list docker containers.");
            List<String> containerIds = new ArrayList<>();
            if (listResult.getOutput() != null) {
                // Only lines with the marker are kept, so "JPCID 3f2a" yields "3f2a" and any other
                // line is ignored.
                final String[] lines = listResult.getOutput().split("\\r?\\n");
                for (String line : lines) {
                    line = line.trim();
                    if (line.startsWith("JPCID ")) {
                        containerIds.add(line.substring("JPCID ".length()));
                    }
                }
            }
            // Returning early avoids running docker inspect with no ids, which would fail.
            if (containerIds.isEmpty()) {
                return Collections.emptyList();
            }
            // All ids go into one inspect call, which answers with a JSON array with one object
            // per container.
            CommandResult inspectResult = host.runCommand(dockerCommand + " inspect " + String.join(" ", containerIds), false);
            inspectResult.requireSuccess("could not list docker containers.");
            inspectOutput = inspectResult.getOutput();
            JsonElement rootElement = JsonParser.parseString(inspectOutput);
            // A single object is wrapped in a one-element array so the code below only has to deal
            // with arrays.
            if (rootElement instanceof JsonObject) {
                JsonArray array = new JsonArray(1);
                array.add(rootElement);
                rootElement = array;
            }
            if (!(rootElement instanceof JsonArray)) {
                throw new IOException("unexpected inspect output: " + inspectOutput);
            }

            JsonArray rootArray = (JsonArray) rootElement;
            return StreamSupport.stream(rootArray.spliterator(), false)
                    .filter(JsonElement::isJsonObject)
                    .map(element -> DockerContainer.parse((JsonObject) element))
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
        } catch (IOException | RemoteAttach.RemoteException2 | Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex) {
            if (inspectOutput != null) {
                System.err.println(inspectOutput);
            }
            throw new IOException(ex);
        }
    }

    private boolean isPermissionError(String output) {
        return output != null && output.contains("permission");
    }

    public void installAgent(DockerContainer dockerContainer, RemoteAttach.ProgressListener progressListener) throws Exception {
        try {
            // The container must be stored first, because determineContainerDir and executor both
            // build their docker exec prefix from it; ready is cleared until execute succeeds
            // again.
            this.container = dockerContainer;
            this.ready = false;

            progressListener.onProgress(RemoteAttach.AttachPhase.UNPACKING_AGENT, -1, -1);

            determineContainerDir();

            // Alpine is detected by the presence of /etc/alpine-release; the result, together with
            // bit64Capable, drives checkArchitecture and the netcat binary choice.
            CommandResult alpineResult = executor.execute("ls \"/etc/alpine-release\"");
            alpine = alpineResult.isSuccess() && alpineResult.getOutput().contains("alpine-release");
            bit64Capable = RemoteAttach.isBit64Capable(executor);

            // Rejects the container before any files are copied.
            checkArchitecture();

            CommandResult checkResult = executor.execute("ls \"" + containerDir + RemoteAttach.enableScriptPath + "\"");

            // Copying is skipped when the enable script already exists, i.e. when the listing
            // succeeds and names "jpenable".
            if (!checkResult.isSuccess() || !checkResult.getOutput().contains("jpenable")) {
                host.createDirectory(containerDir, executor);

                String sourceDir = RemoteAttach.remoteAgentDir;
                String agentDir = host.getAgentDir();
                // The agent source path is relative to the host agent dir when one is set: "/opt"
                // and "/opt/" both give "/opt/" followed by the relative path, and an empty dir
                // leaves it relative.
                if (!agentDir.isEmpty()) {
                    if (agentDir.endsWith("/")) {
                        sourceDir = agentDir + sourceDir;
                    } else {
                        sourceDir = agentDir + "/" + sourceDir;
                    }
                }

                // The archive is streamed through a pipe into the stdin of docker exec, which
                // works because the prefix passes -i; no temporary file is written in the
                // container.
                host.runCommand("tar -czf - -C \"" + sourceDir + "\" " + "zendeno12" +
                        " | " + buildExecPrefix(null, false) + "tar -xzf - -C \"" + containerDir + RemoteAttach.remoteAgentDir + "\"", true)
                        .requireSuccess("Could not copy agent to docker container");

                // The copied files are given to uid and gid 0 only when the exec user is root.
                if (isRootUser()) {
                    executor.execute("chown -R 0:0 \"" + containerDir + RemoteAttach.remoteAgentDir + "/" + "zendeno12" + "\"");
                }
                host.prepareDirectory(containerDir, executor);
            }
        } catch (Throwable t) {
            // Any failure clears the state, so hasContainer is false afterwards; rethrowUnchecked
            // then throws the deepest cause.
            reset();
            ErrorReporter.rethrowUnchecked(t);
        }
    }

    void checkArchitecture() throws ContainerNotSupportedException {
        // On ARM hosts both Alpine and 32-bit containers are refused. On other hosts only the pair
        // of Alpine and 32-bit is refused: for example, x86 Alpine 64-bit passes, while ARM Alpine
        // 64-bit fails.
        if (host.getOsType() == HostPlatform.LINUX_ARM) {
            if (alpine) {
                throw new ContainerNotSupportedException(FrontendMessages.getMessage("alpine.containers.not.supported"));
            }
            if (!bit64Capable) {
                throw new ContainerNotSupportedException(FrontendMessages.getMessage("32bit.containers.not.supported"));
            }
        }
        if (alpine && !bit64Capable) {
            throw new ContainerNotSupportedException(FrontendMessages.getMessage("alpine.32bit.containers.not.supported"));
        }
    }

    private void determineContainerDir() throws Exception {
        // Tries home, then /var/tmp/, then /tmp/; each ends in a slash because paths are appended
        // directly to containerDir.
        String dir = getHomeDir();
        if (!isDirWritable(dir)) {
            dir = "/var/tmp/";
            if (!isDirWritable(dir)) {
                dir = "/tmp/";
                if (!isDirWritable(dir)) {
                    throw new IOException("Could not find a writable directory in container " + container);
                }
            }
        }
        this.containerDir = dir;
    }

    private boolean isDirWritable(String dir) throws Exception {
        CommandResult result = executor.execute(RemoteAttach.writableTestCommand(dir));
        return result.isSuccess();
    }

    private String getHomeDir() throws Exception {
        // A missing HOME falls back to "/", and "/home/app" becomes "/home/app/".
        String homeDir = getEnvironment().get("HOME");
        if (homeDir == null) {
            homeDir = "/";
        }
        if (!homeDir.endsWith("/")) {
            homeDir += "/";
        }
        return homeDir;
    }


    private Map<String, String> getEnvironment() throws Exception {
        CommandResult result = host.runCommand(buildExecPrefix(null, false) + "env", false);
        result.requireSuccess("could not get environment from container");
        // Each line is split at its first '=', so "A=b=c" gives key A and value "b=c"; lines
        // without '=' are dropped, and Collectors.toMap throws on a duplicate key.
        return splitLines(result.getOutput())
                .map(line -> {
                    int indexOfEqual = line.indexOf('=');
                    if (indexOfEqual == -1) {
                        return null;
                    }
                    String key = line.substring(0, indexOfEqual);
                    String value = line.substring(indexOfEqual + 1);
                    return new Tuple2<>(key, value);
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toMap(Tuple2::v1, Tuple2::v2));
    }

    private static Stream<String> splitLines(String string) {
        // Empty lines are removed, so a trailing newline adds no entry.
        return Arrays.stream(string.split("\\r?\\n")).filter(s -> !s.isEmpty());
    }

    public boolean hasContainer() {
        return container != null;
    }

    /**
     * alpine and bit64Capable are left as they are; the next installAgent sets them again.
     */
    public void reset() {
        ready = false;
        container = null;
        containerDir = null;
    }

    public CommandResult execute(String javaHome, String args, RemoteAttach remoteAttach) throws Exception {
        // A non-empty javaHome reaches the script as the INSTALL4J_JAVA_HOME variable. The result
        // goes to remoteAttach before any error check, so the handler sees failing runs too.
        CommandResult result = host.runCommand(buildExecPrefix(javaHome, false) + "\"" + containerDir + RemoteAttach.enableScriptPath + "\" " + args, false);
        remoteAttach.onResult(result);

        // A null exit code skips every check. 137 always counts as a stopped container, and 126
        // counts only if an earlier run succeeded. Other codes are judged by the daemon messages
        // in the output; if none match, the failed result is returned and ready is still set.
        if (result.getExitCode() != null && result.getExitCode() != 0) {
            if ((result.getExitCode() == 137) ||
                    (ready && result.getExitCode() == 126)) {
                reset();
                throw new ContainerNotRunningException();
            }
            checkDaemonError(result.getOutput());
            checkDaemonError(result.getErrorOutput());
        }
        ready = true;
        return result;
    }


    public void downloadFile(String path, File localFile, long size, RemoteAttach.ProgressListener progressListener, RemoteAttach.AttachPhase phase) throws Exception {
        String catCommand;
        // The marker is echoed before the file so receiveFile can skip anything printed earlier.
        // Windows hosts need double quotes around the sh -c script, with spaces in the path
        // escaped; other hosts use single quotes with the path in double quotes.
        if (host.isWindows()) {
            catCommand = "/bin/sh -c \"echo " + DockerNetcat.dumpStartMarker + " && cat " + escapeSpaces(path) + "\"";
        } else {
            catCommand = "/bin/sh -c 'echo " + DockerNetcat.dumpStartMarker + " && cat \"" + path + "\"'";
        }
        // A tty is requested only for Windows hosts.
        Session.Command command = host.openCommand(buildExecPrefix(null, host.isWindows()) + catCommand);
        // This callback deletes the remote file after the transfer, whether it succeeded or
        // failed.
        DockerNetcat.receiveFile(command, localFile, size, phase, progressListener, () -> {
            host.runCommand(buildExecPrefix(null, false) + "rm \"" + path + "\"", false);
        });
    }

    private static String escapeSpaces(String path) {
        // "a b" becomes "a\ b"; quoteReplacement is needed because a backslash is special in a
        // replacement string.
        return path.replaceAll(" ", Matcher.quoteReplacement("\\ "));
    }

    private void checkDaemonError(String output) throws ContainerNotRunningException {
        // These are plain substring tests; the last one needs both "container" and "stopped"
        // somewhere in the same output.
        if (output != null
                && (output.contains("Error response from daemon") ||
                output.contains("not running") ||
                output.contains("No such container") ||
                (output.contains("container") && output.contains("stopped")))) {
            reset();
            throw new ContainerNotRunningException();
        }
    }


    String buildExecPrefix(String javaHomeOverride, boolean useTty) {
        DockerContainer dockerContainer = container;
        if (dockerContainer == null) {
            throw new IllegalStateException("dockerContainer is null");
        }

        String javaHomeArg = "";
        // A null or empty override adds no -e option.
        if (javaHomeOverride != null && javaHomeOverride.length() > 0) {
            javaHomeArg = "-e \"INSTALL4J_JAVA_HOME=" + javaHomeOverride + "\" ";
        }
        // For user root, container web and a non-Windows host this gives the stty prefix plus
        // "docker exec --user 'root' -i 'web' "; the trailing space lets callers append the
        // command directly.
        return RemoteAttach.sttyRawPrefix(useTty) + dockerCommand + " exec --user " + quoteArgument(getExecUser()) + " -i " + javaHomeArg + quoteArgument(dockerContainer.getName()) + " ";
    }

    private String quoteArgument(String value) {
        // Windows quoting cannot escape '"' or '%', so values holding either are refused rather
        // than passed on.
        if (host.isWindows()) {
            if (value.indexOf('"') >= 0 || value.indexOf('%') >= 0) {
                throw new IllegalArgumentException("unsupported character in " + value);
            }
            return "\"" + value + "\"";
        }
        // POSIX single quoting closes the quote around each embedded quote, so it's becomes
        // 'it'\''s'.
        return "'" + value.replace("'", "'\\''") + "'";
    }


    private boolean isRootUser() {
        final String user = getExecUser();
        // Matches the name "root" or the uid "0" only; a value such as "0:0" does not match.
        return "root".equals(user) || "0".equals(user);
    }

    private String getExecUser() {
        DockerContainer dockerContainer = container;
        if (dockerContainer == null) {
            throw new IllegalStateException("dockerContainer is null");
        }
        String user = dockerContainer.getUser();
        // An empty User in the container config falls back to the default user.
        if (user.isEmpty()) {
            user = defaultUser;
        }
        return user;
    }

    public ChannelOpener createChannel(boolean useTty) throws IOException {
        // Without a chosen container there is nothing to open a channel into, so null is returned.
        if (hasContainer()) {
            return DockerNetcat.openNetcat(this, host, useTty);
        }
        return null;
    }


    boolean isAlpine() {
        return alpine;
    }

    boolean isBit64Capable() {
        return bit64Capable;
    }

    String getContainerDir() {
        return containerDir;
    }

    public DockerContainer getContainer() {
        return container;
    }

    /**
     * Thrown by listContainers when the docker command exits with 127.
     */
    public static final class DockerNotFoundException extends RemoteAttach.RemoteException2 {
        public DockerNotFoundException() {
            super(FrontendMessages.getMessage("docker.not.found"), FrontendMessages.getMessage("docker.executable.not.found"));
        }
    }

    /**
     * Thrown by listContainers when a failing docker ps mentions permission.
     */
    public static final class DockerPermissionException extends RemoteAttach.RemoteException2 {
        public DockerPermissionException() {
            super(FrontendMessages.getMessage("docker.permission.error"), FrontendMessages.getMessage("current.user.no.docker.permission"));
        }
    }

    /**
     * Thrown by execute and checkDaemonError after reset.
     */
    public static final class ContainerNotRunningException extends RemoteAttach.RemoteException2 {
        public ContainerNotRunningException() {
            super(FrontendMessages.getMessage("container.not.running"), FrontendMessages.getMessage("selected.container.not.running.anymore"));
        }
    }

    /**
     * Thrown by checkArchitecture with a message naming the unsupported kind of container.
     */
    public static final class ContainerNotSupportedException extends RemoteAttach.RemoteException2 {
        public ContainerNotSupportedException(String details) {
            super(FrontendMessages.getMessage("container.not.supported"), details);
        }
    }

    /**
     * Host-side operations the manager depends on; every docker command runs through runCommand,
     * or through openCommand when the caller needs the live streams.
     */
    public interface DockerHost {
        CommandResult runCommand(String command, boolean consumeError) throws Exception;

        String getAgentDir() throws Exception;

        void prepareDirectory(String dir, CommandExecutor runner) throws Exception;

        void createDirectory(String dir, CommandExecutor runner) throws Exception;

        Session.Command openCommand(String cmd) throws Exception;

        HostPlatform getOsType();

        boolean isWindows();
    }
}
