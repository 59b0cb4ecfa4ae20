/*
 * Lists running Docker containers and holds the Docker-specific rules for a connection to one of
 * them. listContainers runs a ps command that prints each container id after a "JPCID " marker,
 * collects those ids, then runs one inspect over all of them and turns the JSON into
 * DockerContainer objects. checkResult and checkError map certain exit statuses and daemon error
 * texts to ContainerNotRunningException, calling reset() first so the connection state is already
 * cleared when callers see the failure. The user from the inspected container config sets the
 * command context and decides whether chown is needed. detectTarget falls back to separate bitness
 * and architecture checks when combined detection fails.
 */
package com.zendeno.frontend.docker;

import static com.zendeno.frontend.Messages.message;

import com.welneria.ssh.transport.remote.exec.ExecResult;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zendeno.frontend.docker.elevated.ElevatedCommand;
import com.zendeno.probe.Platform;
import com.zendeno.probe.SystemEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

public class DockerConnection extends ContainerConnection<DockerContainer> {

    /**
     * The user assumed when the container config has no User; it can be overridden with the
     * zendeno.dockerDefaultUser system property.
     */
    private static final String DEFAULT_USER = System.getProperty("zendeno.dockerDefaultUser", "root");

    /**
     * Empty filter, includeAll set, no extra arguments; listContainers in this class does not read
     * its spec.
     */
    public static final TargetSpec NO_CONTAINER_ARGS = new TargetSpec("", true, "");

    public DockerConnection(ContainerClient containerClient) {
        super(containerClient);
    }

    @Override
    public List<ContainerTarget> listContainers(TargetSpec spec) throws SshException, IOException {
        String json = null;
        try {
            // Both commands run with the elevated flag set. Exit status 127 is the shell's status
            // for a command it cannot find, so it is reported as DockerNotFoundException.
            ExecResult listResult = client.execute(new ListContainersCommand(), true);
            if (listResult.exitStatus() == 127) {
                throw new DockerNotFoundException();
            }
            // Checked before requireSuccess so that a permission failure raises the specific
            // exception instead of the generic one; the text "permission" may appear in either
            // stream.
            if ((listResult.exitStatus() == 1 || listResult.exitStatus() == 2)
                    && (isPermissionError(listResult.stderr()) || isPermissionError(listResult.stdout()))) {
                // permission problem running docker ps
                throw new DockerPermissionException();
            }
            listResult.requireSuccess("could not list docker containers.");
            List<String> containerIds = new ArrayList<>();
            if (listResult.stdout() != null) {
                // Only lines carrying the marker written by ListContainersCommand's format count,
                // so any other output lines are skipped; "\r?\n" handles both line endings.
                for (String line : listResult.stdout().split("\\r?\\n")) {
                    String trimmed = line.trim();
                    if (trimmed.startsWith("JPCID ")) {
                        containerIds.add(trimmed.substring("JPCID ".length()));
                    }
                }
            }
            // Returning here avoids running inspect with no ids.
            if (containerIds.isEmpty()) {
                // no containers running
                return Collections.emptyList();
            }
            ExecResult inspectResult = client.execute(
                    new InspectContainersCommand(containerIds.toArray(new String[0])), true);
            inspectResult.requireSuccess("could not list docker containers.");
            json = inspectResult.stdout();
            // Inspect output is an array; a lone object is wrapped into a one-element array so
            // both shapes take the same path below.
            JsonElement element = JsonParser.parseString(json);
            if (element instanceof JsonObject) {
                // single container
                JsonArray array = new JsonArray(1);
                array.add(element);
                element = array;
            }
            if (element instanceof JsonArray array) {
                // Non-object entries are skipped, and fromJson returns null for an object it
                // cannot read, which is dropped, so one bad entry does not fail the whole list.
                return StreamSupport.stream(array.spliterator(), false)
                        .filter(JsonElement::isJsonObject)
                        .map(JsonElement::getAsJsonObject)
                        .map(DockerContainer::fromJson)
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList());
            } else {
                throw new IOException("unexpected inspect output: " + json);
            }
        } catch (IOException | SshException | Error | RuntimeException tx) {
            throw tx;
        } catch (Throwable tx) {
            if (json != null) {
                System.err.println(json);
            }
            throw new IOException(tx);
        }
    }

    @Override
    public List<ContainerTarget> listChildContainers(TargetSpec spec, ContainerTarget container) {
        return Collections.emptyList();
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    private boolean isPermissionError(String error) {
        return error != null && error.contains("permission");
    }

    @Override
    protected void checkResult(ExecResult result) throws SshException.ContainerNotRunningException {
        // on a non-zero exit status, look for docker's error responses in stdout and stderr
        if (result.exitStatus() != null && result.exitStatus() != 0) {
            // && binds tighter than ||, so status 137 always counts as a lost container, while 126
            // counts only after writeFile has set agentCopied.
            if (result.exitStatus() == 137 || agentCopied && result.exitStatus() == 126) {
                reset();
                throw new SshException.ContainerNotRunningException();
            }
            // A non-zero status with none of the error texts returns normally and leaves the
            // decision to the caller.
            checkError(result.stdout());
            checkError(result.stderr());
        }
    }

    private void checkError(String output) throws SshException.ContainerNotRunningException {
        // Plain case-sensitive substring checks; the last case needs both "container" and
        // "stopped" anywhere in the text.
        if (output != null && (
                output.contains("Error response from daemon") ||
                output.contains("not running") ||
                output.contains("No such container") ||
                output.contains("container") && output.contains("stopped"))) {

            reset();
            throw new SshException.ContainerNotRunningException();
        }
    }

    /**
     * Detects the platform target by running commands inside the docker container.
     * If that fails, the bitness and the architecture are determined separately.
     */
    @Override
    protected AgentDeployer.AgentTarget detectTarget() throws Exception {
        try {
            return AgentDeployer.detectTarget(executor);
        } catch (Exception e) {
            final boolean is64Bit;
            final boolean isArm;
            // On Alpine the same detection is run a second time, so a second failure propagates;
            // otherwise bitness comes from is64BitOs in the container and the ARM flag from
            // SystemEnvironment.isArmArch(), which takes no container input.
            if (client.isAlpine()) {
                AgentDeployer.AgentTarget target = AgentDeployer.detectTarget(executor);
                is64Bit = target.is64Bit;
                isArm = Platform.isArm(target.platform);
            } else {
                is64Bit = AgentDeployer.is64BitOs(executor);
                isArm = SystemEnvironment.isArmArch();
            }

            // client.getArchInfo turns the ARM flag into the Platform recorded in the target.
            return new AgentDeployer.AgentTarget(client.getArchInfo(isArm), is64Bit);
        }
    }

    @Override
    ElevatedCommand.Context context(boolean elevated) {
        // The field is read once into a local so the null check and the use see the same value;
        // this throws before install has set a container and after reset().
        DockerContainer current = container;
        if (current == null) {
            throw new IllegalStateException("dockerContainer is null");
        }
        return ElevatedCommand.context(elevated, current.getName(), containerUser());
    }

    @Override
    protected boolean needsChown() {
        String user = containerUser();
        // Only the exact strings "root" or "0" match, so a user such as "root:root" or "0:0" gives
        // false.
        return "root".equals(user) || "0".equals(user);
    }

    private String containerUser() {
        DockerContainer current = container;
        if (current == null) {
            throw new IllegalStateException("dockerContainer is null");
        }
        String user = current.getUser();
        // DockerContainer stores "" when the config has no User, which is replaced by DEFAULT_USER
        // here.
        if (user.isEmpty()) {
            user = DEFAULT_USER;
        }
        return user;
    }

    // error classes

    public static final class DockerNotFoundException extends SshException {
        public DockerNotFoundException() {
            super(message("docker.not.found"), message("docker.executable.not.found"));
        }
    }

    public static final class DockerPermissionException extends SshException {
        public DockerPermissionException() {
            super(message("docker.permission.error"), message("current.user.no.docker.permission"));
        }
    }

    public static class ListContainersCommand extends ElevatedCommand {
        public ListContainersCommand() {
        }

        private ListContainersCommand(List<String> payload) {
            super(payload);
        }

        @Override
        protected List<String> buildArgs(boolean elevated) {
            // Prints one "JPCID <id>" line per running container; this prefix must match the one
            // parsed in listContainers.
            return Arrays.asList(executable(elevated), "ps", "--format", "JPCID {{.ID}}");
        }

        @Override
        protected List<String> serialize() {
            // The command has no fields, so its payload is empty.
            return List.of();
        }
    }

    public static class InspectContainersCommand extends ElevatedCommand {
        private final List<String> ids;

        public InspectContainersCommand(String... ids) {
            this.ids = Arrays.asList(ids);
        }

        private InspectContainersCommand(List<String> payload) {
            super(payload);
            // serialize returns the ids, which this constructor reads back through payload().
            this.ids = payload(payload);
        }

        @Override
        protected List<String> buildArgs(boolean elevated) {
            // Runs inspect followed by the container ids.
            return argList(executable(elevated), "inspect", ids);
        }

        @Override
        protected List<String> serialize() {
            return ids;
        }
    }

}
