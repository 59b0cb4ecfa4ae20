/*
 * Finds running Docker containers and builds the command context for running commands in a chosen
 * one. findTarget runs docker ps with a marker-prefixed ID format, then one docker inspect for all
 * IDs, and turns each JSON object into a DockerContainer. verifyResult checks failed command
 * results for exit codes and daemon messages that mean the container is gone, and it disconnects
 * before it throws. The container user, or a configured default, decides both the exec context and
 * whether requiresChown reports true.
 */
package com.zendeno.frontend.kubernetes;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welneria.process.remote.ssh.SshTunnel;
import com.zendeno.platform.Environment;
import com.zendeno.platform.PlatformInfo;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.kubernetes.command.ContainerCommand;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

public class DockerContainerSource extends ContainerAgentLauncher<DockerContainer> {

    /**
     * Read once when the class loads; changing the property later has no effect.
     */
    private static final String defaultUser = System.getProperty("zendeno.dockerDefaultUser", "root");

    /**
     * Shared query with an empty path, an empty third value and the quoted flag set;
     * ContainerSelectionPanel returns it as its command target.
     */
    public static final CommandTarget ANY_CONTAINER_QUERY = new CommandTarget("", true, "");

    public DockerContainerSource(ContainerEnvironment containerEnvironment) {
        super(containerEnvironment);
    }

    @Override
    public List<ContainerIdentity> findTarget(CommandTarget query) throws ContainerException, IOException {
        String inspectOut = null;

        try {
            SshTunnel.CommandResult psOut = ProcessRunner.execute(new DockerPsCommand(), true);

            // 127 is the shell's command-not-found code; exit 1 or 2 is reported as a permission
            // problem only when stdout or stderr contains "permission".
            if (psOut.getExitCode() == 127) throw new DockerNotFoundException();
            if ((psOut.getExitCode() == 1 || psOut.getExitCode() == 2) && (isWritable(psOut.getError()) || isWritable(psOut.getOutput())))
                throw new DockerPermissionException();

            psOut.checkSuccess("could not list docker containers.");

            List<String> containerIds = new ArrayList<>();
            if (psOut.getOutput() != null) {
                String[] set = psOut.getOutput().split("\\r?\\n");
                for (String s : set) {
                    s = s.trim();
                    // Only lines carrying the marker from the --format template are IDs and other
                    // output lines are skipped; "JPCID 3f2a" yields "3f2a".
                    if (s.startsWith("JPCID ")) {
                        containerIds.add(s.substring("JPCID ".length()));
                    }
                }
            }

            // No running containers means no inspect call.
            if (containerIds.isEmpty()) return Collections.emptyList();

            SshTunnel.CommandResult inspectOut0 = ProcessRunner.execute(new DockerInspectCommand(containerIds.toArray(String[]::new)), true);
            inspectOut0.checkSuccess("could not list docker containers.");

            inspectOut = inspectOut0.getOutput();
            JsonElement root = JsonParser.parseString(inspectOut);

            // A single JSON object is wrapped in a one-element array so both output shapes go
            // through the same stream.
            if (root instanceof JsonObject singleObj) {
                JsonArray arr = new JsonArray(1);
                arr.add(singleObj);

                root = arr;
            }

            if (!(root instanceof JsonArray)) {
                throw new IOException("unexpected inspect output: " + inspectOut);
            }

            // Non-object elements and entries that DockerContainer.parse rejects with null are
            // dropped.
            return StreamSupport.stream(((JsonArray) root).spliterator(), false)
                    .filter(JsonElement::isJsonObject)
                    .map(e -> DockerContainer.parse((JsonObject) e))
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());

        } catch (IOException|ContainerException|Error|RuntimeException e) {
            throw e;
        } catch (Throwable e) {
            // The raw inspect output, if it was received, is printed to stderr before wrapping so
            // the failing JSON can be seen.
            if (inspectOut != null) {
                System.err.println(inspectOut);
            }

            throw new IOException(e);
        }
    }

    @Override
    public boolean isAttachable() {
        return false;
    }

    private boolean isWritable(String result) {
        return result != null && result.contains("permission");
    }

    @Override
    protected void verifyResult(SshTunnel.CommandResult result) throws ContainerException.ContainerUnavailableException {
        if (result.getExitCode() != null && result.getExitCode() != 0) {
            // Exit 137 always means the container is gone, while 126 counts only while attached;
            // other nonzero codes fall through to the text checks, and a null exit code skips all
            // checks.
            if (result.getExitCode() == 137 || attached && result.getExitCode() == 126) {
                disconnect();
                throw new ContainerException.ContainerUnavailableException();
            }

            splitLines(result.getOutput());
            splitLines(result.getError());
        }
    }

    private void splitLines(String result) throws ContainerException.ContainerUnavailableException {
        // Any of these daemon messages in the text disconnects and throws; null text is ignored.
        if (result != null &&
                (result.contains("Error response from daemon") || result.contains("not running") || result.contains("No such container") || (result.contains("container") && result.contains("stopped")))) {
            disconnect();
            throw new ContainerException.ContainerUnavailableException();
        }
    }

    @Override
    protected ContainerRuntime.RuntimeInfo detectArchitecture() throws Exception {
        try {
            return ContainerRuntime.detect(executor);
        } catch (Exception e) {
            // When detection fails, the fallback derives a podman flag and an ARM flag, from a
            // second detect on remote systems and from local checks otherwise, and the ARM flag is
            // the argument passed to resolveArchitecture.
            boolean podman;
            boolean sudo;

            if (ProcessRunner.isRemote()) {
                ContainerRuntime.RuntimeInfo info = ContainerRuntime.detect(executor);

                podman = info.podman;
                sudo = Environment.isArm(info.architecture);
            } else {
                podman = ContainerRuntime.isPodman(executor);
                sudo = PlatformInfo.isArm();
            }

            return new ContainerRuntime.RuntimeInfo(ProcessRunner.resolveArchitecture(sudo), podman);
        }
    }

    @Override
    ContainerCommand.ContainerCommandContext buildCommand(boolean sudo) {
        if (containerTarget == null) throw new IllegalStateException("dockerContainer is null");
        return ContainerCommand.createDockerContext(sudo, containerTarget.getName(), resolveAgentDirectory());
    }

    @Override
    protected boolean requiresChown() {
        String containerUser = resolveAgentDirectory();

        // Both the name and numeric ID forms are accepted, so an empty user with the default
        // property unset resolves to "root" and returns true.
        return "root".equals(containerUser) || "0".equals(containerUser);
    }

    /**
     * Returns the container's user. An empty user falls back to the zendeno.dockerDefaultUser
     * property, which defaults to "root".
     */
    private String resolveAgentDirectory() {
        if (containerTarget == null) throw new IllegalStateException("dockerContainer is null");

        String containerUser = containerTarget.getUser();
        if (containerUser.isEmpty()) {
            containerUser = defaultUser;
        }

        return containerUser;
    }

    public static final class DockerNotFoundException extends ContainerException {

        public DockerNotFoundException() {
            super(FrontendMessages.getMessage("docker.not.found"), FrontendMessages.getMessage("docker.executable.not.found"));
        }

    }

    public static final class DockerPermissionException extends ContainerException {

        public DockerPermissionException() {
            super(FrontendMessages.getMessage("docker.permission.error"), FrontendMessages.getMessage("current.user.no.docker.permission"));
        }

    }

    public static class DockerPsCommand extends ContainerCommand {

        public DockerPsCommand() {
            super();
        }

        private DockerPsCommand(List<String> payload) {
            super(payload);
        }

        @Override
        protected List<String> getCommandLine(boolean remoteSystem) {
            return Arrays.asList(dockerExecutable(remoteSystem), "ps", "--format", "JPCID {{.ID}}");
        }

        @Override
        protected List<String> getPayload() {
            return List.of();
        }
    }

    public static class DockerInspectCommand extends ContainerCommand {

        private final List<String> ids;

        public DockerInspectCommand(String... ids) {
            this.ids = Arrays.asList(ids);
        }

        private DockerInspectCommand(List<String> payload) {
            super(payload);
            // The payload is exactly the ID list, as getPayload returns it.
            ids = decodePayload(payload);
        }

        @Override
        protected List<String> getCommandLine(boolean remoteSystem) {
            // One inspect call takes every ID, so its output covers all containers at once.
            return flatten(dockerExecutable(remoteSystem), "inspect", ids);
        }

        @Override
        protected List<String> getPayload() {
            return ids;
        }
    }

}
