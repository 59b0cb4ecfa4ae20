/*
 * Lists running Docker containers on the host and builds the command config for a chosen one.
 * Listing runs `docker ps` to collect IDs, then one `docker inspect` over all of them, and maps
 * each JSON object through DockerContainer.fromJson. handleResult and checkNotRunning look at
 * failed command output and reset the session when the container has gone. Docker has no group
 * rows, so the group overload returns nothing.
 */
package com.zendeno.frontend.container;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.welneria.remote.ssh.client.exec.ExecResult;
import com.zendeno.core.ProfilerInfo;
import com.zendeno.core.ProfilerRegistry;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.exec.ContainerCommand;
import com.zendeno.frontend.exec.ContainerCommand.ContainerConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

public class DockerContainerProvider extends ContainerSession<DockerContainer> {
    /**
     * The user to run as when the container defines none. It is read once at class load from
     * zendeno.dockerDefaultUser, or "root" if unset.
     */
    private static final String dockerDefaultUser;

    static {
        dockerDefaultUser = System.getProperty("zendeno.dockerDefaultUser", "root");
    }

    public DockerContainerProvider(DockerConnection connection) {
        super(connection);
    }

    @Override
    public List<Container2> listContainers(Target target) throws RemoteSetupException, IOException {
        String stdout = null;
        try {
            ExecResult result = host.executeCommand(new DockerPsCommand(), true);
            // 127 means the shell could not find docker.
            if (result.getExitCode() == 127) {
                throw new DockerNotFoundException();
            }

            // Exit 1 or 2 with "permission" in either stream is reported as a Docker permission
            // problem before the generic success check.
            if (result.getExitCode() == 1 || result.getExitCode() == 2) {
                if (isPermissionError(result.getStderr()) || isPermissionError(result.getStdout())) {
                    throw new DockerPermissionException();
                }
            }

            result.checkSuccess("could not list docker containers.");

            List<String> containerIds = new ArrayList<>();
            if (result.getStdout() != null) {
                for (String containerId : result.getStdout().split("\\r?\\n")) {
                    containerId = containerId.trim();
                    // Only lines with the JPCID marker from the ps format count, so other stdout
                    // lines are ignored. substring(6) removes "JPCID ", so "JPCID 3f2a" gives
                    // "3f2a".
                    if (containerId.startsWith("JPCID ")) {
                        containerIds.add(containerId.substring(6));
                    }
                }
            }
            // With no running container, inspect is not run.
            if (containerIds.isEmpty()) {
                return Collections.emptyList();
            }

            ExecResult inspectResult = host.executeCommand(new DockerInspectCommand(containerIds.toArray(new String[0])), true);
            inspectResult.checkSuccess("could not list docker containers.");

            stdout = inspectResult.getStdout();
            JsonElement jsonElement = JsonParser.parseString(stdout);
            // A single object is wrapped in a one-element array, so both shapes go through the
            // same mapping.
            if (jsonElement instanceof JsonObject) {
                JsonArray jsonArray = new JsonArray(1);
                jsonArray.add(jsonElement);
                jsonElement = jsonArray;
            }

            if (!(jsonElement instanceof JsonArray)) {
                throw new IOException("unexpected inspect output: " + stdout);
            }

            JsonArray jsonArray = jsonElement.getAsJsonArray();
            // Non-object entries and those fromJson returns null for are dropped.
            return StreamSupport.stream(jsonArray.spliterator(), false)
                    .filter(JsonElement::isJsonObject)
                    .map((e) -> DockerContainer.fromJson(e.getAsJsonObject()))
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
        } catch (IOException | RemoteSetupException | Error | RuntimeException e) {
            throw e;
        } catch (Throwable e) {
            // Other throwables are wrapped in IOException; the inspect output, if it was reached,
            // is printed to stderr first.
            if (stdout != null) {
                System.err.println(stdout);
            }
            throw new IOException(e);
        }
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public List<Container2> listContainers(Target host, Container2 groupInfo) {
        return Collections.emptyList();
    }

    private boolean isPermissionError(String text) {
        return text != null && text.contains("permission");
    }

    @Override
    protected void handleResult(ExecResult result) throws RemoteSetupException.ContainerNotRunningException {
        // Only a non-zero exit code is examined; a missing code passes. 137 is a SIGKILL exit, and
        // 126 counts only once the agent is installed; either one resets the session and reports
        // not running.
        if (result.getExitCode() != null && result.getExitCode() != 0) {
            if (result.getExitCode() == 137 /* SIGKILL */ || agentInstalled && result.getExitCode() == 126 /* not executable */) {
                reset();
                throw new RemoteSetupException.ContainerNotRunningException();
            }
            checkNotRunning(result.getStdout());
            checkNotRunning(result.getStderr());
        }
    }

    private void checkNotRunning(String output) throws RemoteSetupException.ContainerNotRunningException {
        if (output != null) {
            // && binds tighter than ||, so the last case needs both "container" and "stopped".
            if (output.contains("Error response from daemon")
                || output.contains("not running")
                || output.contains("No such container")
                || output.contains("container") && output.contains("stopped")
            ) {
                reset();
                throw new RemoteSetupException.ContainerNotRunningException();
            }
        }
    }

    @Override
    protected PlatformDetector.CommandResult detectPlatform() throws Exception {
        // If detection fails and the host is ready, detection is retried and prerelease comes from
        // the reported version. Otherwise only TLS is probed and the local profiler's prerelease
        // flag is used. In both cases the agent version comes from host.resolveAgentVersion.
        try {
            return PlatformDetector.detect(commandRunner);
        } catch (Exception e) {
            boolean tls;
            boolean prerelease;
            if (host.isReady()) {
                PlatformDetector.CommandResult result = PlatformDetector.detect(commandRunner);
                tls = result.tls;
                prerelease = ProfilerRegistry.isPrerelease(result.version);
            } else {
                tls = PlatformDetector.detectTls(commandRunner);
                prerelease = ProfilerInfo.isPrerelease();
            }
            return new PlatformDetector.CommandResult(host.resolveAgentVersion(prerelease), tls);
        }
    }

    @Override
    ContainerConfig createCommand(boolean startAgent) {
        if (container == null) {
            throw new IllegalStateException("dockerContainer is null");
        }
        return ContainerCommand.ofDocker(startAgent, container.getName2(), getUser());
    }

    @Override
    protected boolean needsChownRoot() {
        String user = getUser();
        // True for "root" or uid "0", which includes the default user when the container sets
        // none.
        return "root".equals(user) || "0".equals(user);
    }

    /**
     * Throws if no container is selected. An empty container user falls back to dockerDefaultUser.
     */
    private String getUser() {
        if (container == null) {
            throw new IllegalStateException("dockerContainer is null");
        }
        String dockerVar = container.getUser();
        if (dockerVar.isEmpty()) {
            dockerVar = dockerDefaultUser;
        }
        return dockerVar;
    }

    public static final class DockerNotFoundException extends RemoteSetupException {
        public DockerNotFoundException() {
            super(FrontendMessages.getMessage("docker.not.found"), FrontendMessages.getMessage("docker.executable.not.found"));
        }
    }

    public static final class DockerPermissionException extends RemoteSetupException {
        public DockerPermissionException() {
            super(FrontendMessages.getMessage("docker.permission.error"), FrontendMessages.getMessage("current.user.no.docker.permission"));
        }
    }

    /**
     * Prints each running container ID behind a JPCID marker for listContainers to pick out.
     */
    public static class DockerPsCommand extends ContainerCommand {
        public DockerPsCommand() {
        }

        private DockerPsCommand(List<String> params) {
            super(params);
        }

        @Override
        protected List<String> buildArgs(boolean debug) {
            return Arrays.asList(dockerCommand(debug), "ps", "--format", "JPCID {{.ID}}");
        }

        @Override
        protected List<String> typeArgs() {
            return List.of();
        }
    }

    /**
     * The list constructor restores the IDs from serialized params after skipPrefix, in the order
     * typeArgs writes them. buildArgs gives for example docker inspect a1 b2.
     */
    public static class DockerInspectCommand extends ContainerCommand {
        private final List<String> containerIds;

        public DockerInspectCommand(String... containerIds) {
            this.containerIds = Arrays.asList(containerIds);
        }

        private DockerInspectCommand(List<String> params) {
            super(params);
            containerIds = skipPrefix(params);
        }

        @Override
        protected List<String> buildArgs(boolean debug) {
            return toStringList(dockerCommand(debug), "inspect", containerIds);
        }

        @Override
        protected List<String> typeArgs() {
            return containerIds;
        }
    }

    /**
     * An empty host with the second flag set; KubernetesProvider treats that flag as the
     * all-namespaces switch.
     */
    public static final Target EMPTY_CONTEXT = new Target("", true, "");
}
