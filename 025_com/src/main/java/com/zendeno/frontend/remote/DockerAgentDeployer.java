/*
 * Deploys the agent into Docker containers by running docker commands over a RemoteConnection.
 * listContainers runs a ps command to collect the ids of running containers, then one inspect
 * command to turn the JSON for those ids into DockerContainer targets. The rest fills in the hooks
 * of RemoteAgentDeployer. Commands are bound to the selected container's name and user, bitness
 * and ARM are probed, and nonzero exit codes or daemon messages that show the container is gone
 * reset the deployer and raise ContainerNotRunning. PsCommand and InspectCommand are the two
 * docker command types.
 */
package com.zendeno.frontend.remote;

import com.welneria.exec.remote.api.result.CommandResult;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zendeno.app.ApplicationUtil;
import com.zendeno.platform.HostPlatform;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.remote.RemoteUtil.PlatformInfo;
import com.zendeno.frontend.remote.SessionException.ContainerNotRunning;
import com.zendeno.frontend.exec.RemoteCommand;
import com.zendeno.frontend.exec.RemoteCommand.ExecTarget;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

public class DockerAgentDeployer extends RemoteAgentDeployer<DockerContainer> {

    /**
     * Used when a container's config names no user. It can be overridden with the
     * zendeno.dockerDefaultUser system property.
     */
    private static final String DEFAULT_USER = System.getProperty("zendeno.dockerDefaultUser", "root");
    public static final ContainerSpec EMPTY_SPEC = new ContainerSpec("", true, "");

    public DockerAgentDeployer(RemoteConnection connection) {
        super(connection);
    }

    /**
     * Order of failures: exit 127 means docker was not found. Exit 1 or 2 with "permission" in
     * either stream means the user lacks access. Any other failure is reported by assertSuccess.
     * With no ids found, inspect is never run.
     */
    @Override
    public List<Target> listContainers(ContainerSpec containerSpec) throws SessionException, IOException {
        String inspectString = null;
        try {
            PsCommand psCommand = new PsCommand();

            CommandResult result = connection.execute(psCommand);
            if(result.getExitCode() == 127) {
                throw new DockerNotFoundException();
            } else if(result.getExitCode() == 1 || result.getExitCode() == 2) {
                if (isPermissionError(result.getError()) || isPermissionError(result.getOutput())) {
                    throw new PermissionDeniedException();
                }
            }

            result.assertSuccess("could not list docker containers.");

            List<String> containerIds = new ArrayList<>();
            if (result.getOutput() != null) {
                // Handles both LF and CRLF output. Only lines carrying the prefix from PsCommand
                // count, and substring(6) drops the six-character "JPCID " prefix, so "JPCID 3f2a"
                // yields "3f2a".
                for (String line : result.getOutput().split("\\r?\\n")) {
                    line = line.trim();
                    if (line.startsWith("JPCID ")) {
                        containerIds.add(line.substring(6));
                    }
                }
            }

            if (containerIds.isEmpty()) {
                return Collections.emptyList();
            }

            // Inspects all ids in one call; the output is expected to be a JSON array with one
            // object per id.
            CommandResult inspect = connection.execute(new InspectCommand(containerIds.toArray(new String[]{})));
            inspect.assertSuccess("could not list docker containers.");
            inspectString = inspect.getOutput();
            JsonElement ls = JsonParser.parseString(inspectString);
            // A single JSON object is wrapped into a one-element array, so both shapes go through
            // the same array path below.
            if (ls instanceof JsonObject) {
                JsonArray array = new JsonArray(1);
                array.add(ls);
                ls = array;
            }

            if (!(ls instanceof JsonArray)) {
                throw new IOException("unexpected inspect output: " + inspectString);
            }

            // Non-object elements are skipped. Entries that DockerContainer.fromJson rejects, such
            // as ones without Id or Name, come back as null and are dropped here.
            return StreamSupport.stream(((JsonArray) ls).spliterator(), false)
                    .filter(JsonElement::isJsonObject)
                    .map(e -> DockerContainer.fromJson((JsonObject) e))
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
        } catch(IOException | SessionException | Error | RuntimeException e) {
            // Declared and unchecked throwables propagate as they are.
            throw e;
        } catch (Throwable e) {
            // Any other throwable is wrapped in an IOException. If the inspect output was already
            // read, it is printed to stderr first for diagnosis.
            if(inspectString != null) {
                System.err.println(inspectString);
            }
            throw new IOException(e);
        }
    }

    @Override
    public boolean canRetry() {
        return false;
    }

    private boolean isPermissionError(String responseMsg) {
        // The match is case-sensitive, and null input gives false.
        return responseMsg != null && responseMsg.contains("permission");
    }

    @Override
    protected void checkResult(CommandResult result) throws ContainerNotRunning {
        // A null or zero exit code passes without checks.
        if (result.getExitCode() != null && result.getExitCode() != 0) {
            // Exit 137 always counts as the container being gone. Exit 126 counts only after
            // runCommand has set connected. Either case clears the deployer state before throwing.
            if (result.getExitCode() == 137 || (connected && result.getExitCode() == 126)) {
                reset();
                throw new ContainerNotRunning();
            }
            // For other nonzero codes, both stdout and stderr are scanned for daemon messages.
            checkContainerGone(result.getOutput());
            checkContainerGone(result.getError());
        }
    }

    private void checkContainerGone(String c) throws ContainerNotRunning {
        // Because && binds tighter than ||, the last test needs both "container" and "stopped". So
        // "container abc is stopped" matches, but "stopped" alone does not.
        if(c != null && (c.contains("Error response from daemon") || c.contains("not running")
                || c.contains("No such container") || c.contains("container") && c.contains("stopped"))) {
            reset();
            throw new ContainerNotRunning();
        }
    }

    @Override
    protected PlatformInfo probePlatform() throws Exception {
        boolean is64bit;
        boolean needsContainerPath = false;
        // needsContainerPath becomes true only when the probe reports LINUX_ARM, or, when the
        // probe throws, when ApplicationUtil.isArm() is true. Without probe support it stays false
        // and only bitness is queried.
        if (connection.supportsProbe()) {
            try {
                PlatformInfo info = RemoteUtil.probe(executor);
                is64bit = info.is64Bit;
                needsContainerPath = info.platform == HostPlatform.LINUX_ARM;
            } catch (Exception e) {
                is64bit = RemoteUtil.is64Bit(executor);
                needsContainerPath = ApplicationUtil.isArm();
            }
        } else {
            is64bit = RemoteUtil.is64Bit(executor);
        }

        // The connection maps the needsContainerPath flag to the HostPlatform that is reported.
        return new RemoteUtil.PlatformInfo(connection.getPlatform(needsContainerPath), is64bit);
    }

    @Override
    ExecTarget commandFor(boolean containerAsRoot) {
        DockerContainer container = this.target;

        // Needs a target set by deployAgent and not since cleared by reset.
        if(container == null) {
            throw new IllegalStateException("dockerContainer is null");
        }

        return RemoteCommand.dockerTarget(containerAsRoot, container.getName(), getContainerUser());
    }

    @Override
    protected boolean runsAsRoot() {
        String user = getContainerUser();
        // Only the exact user strings "root" and "0" count as root. A value such as "root:root"
        // does not.
        return "root".equals(user) || "0".equals(user);
    }

    private String getContainerUser() {
        DockerContainer container = this.target;

        if(container == null) {
            throw new IllegalStateException("dockerContainer is null");
        }

        String user = container.getUser();

        // An empty user, either from a missing Config object or a blank Config.User, falls back to
        // DEFAULT_USER.
        if(user.isEmpty()) {
            user = DEFAULT_USER;
        }

        return user;
    }

    public static final class DockerNotFoundException extends SessionException {
        public DockerNotFoundException() {
            super(FrontendMessages.getMessage("docker.not.found"), FrontendMessages.getMessage("docker.executable.not.found"));
        }
    }

    public static final class PermissionDeniedException extends SessionException {
        public PermissionDeniedException() {
            super(FrontendMessages.getMessage("docker.permission.error"), FrontendMessages.getMessage("current.user.no.docker.permission"));
        }
    }

    /**
     * Lists running container ids, one per line, each behind the "JPCID " marker that
     * listContainers searches for.
     */
    public static class PsCommand extends RemoteCommand {

        public PsCommand() {
        }

        private PsCommand(List<String> targetArgs) {
            super(targetArgs);
        }

        @Override
        protected List<String> commandArgs(boolean containerAsRoot) {
            return Arrays.asList(dockerCommand(containerAsRoot), "ps", "--format", "JPCID {{.ID}}");
        }

        @Override
        protected List<String> describeArgs() {
            return List.of();
        }
    }

    /**
     * Runs docker inspect on the given ids in order.
     */
    public static class InspectCommand extends RemoteCommand {

        private final List<String> containerIds;

        public InspectCommand(String... containerIds) {

            this.containerIds = Arrays.asList(containerIds);
        }

        /**
         * Reads the ids back from the arguments that follow the target part, which is the same
         * list describeArgs returns.
         */
        private InspectCommand(List<String> targetCommand) {
            super(targetCommand);

            containerIds = skipTargetArgs(targetCommand);
        }

        @Override
        protected List<String> commandArgs(boolean containerAsRoot) {
            return toStringList(dockerCommand(containerAsRoot), "inspect", containerIds);
        }

        @Override
        protected List<String> describeArgs() {
            return containerIds;
        }
    }
}
