/*
 * Lists Kubernetes containers through kubectl on the connected host and builds the command config
 * for a chosen container. By default it first runs `kubectl get namespaces` and shows namespaces
 * as group rows; expanding a row lists that namespace's pods. Failures fall back to listing pods
 * directly or one namespace at a time. Every listing goes through runCommand, which parses stdout
 * while the process runs and then maps the exit code to a result or an exception. Target is
 * reused: host is the kubectl context, tls the all-namespaces flag and user the namespace.
 */
package com.zendeno.frontend.container;

import com.zendeno.agent.util.AgentUtils;
import com.zendeno.agent.util.WrappedInputStream;
import com.zendeno.frontend.container.JsonStreamParser.JsonEventHandler;
import com.zendeno.frontend.container.JsonStreamParser.PathElement;
import com.zendeno.frontend.exec.ContainerCommand;
import com.zendeno.frontend.exec.ContainerCommand.ContainerConfig;
import com.zendeno.frontend.container.exec.ExternalCommand.PathSpec;
import com.zendeno.frontend.FrontendMessages;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.stream.Collectors;

import org.jooq.lambda.fi.util.function.CheckedFunction;

public class KubernetesProvider extends ContainerSession<KubernetesContainer> {
    /**
     * Matches items[i].metadata.name, innermost first.
     */
    private static final List<String> NAME_ITEMS_PATH = Arrays.asList("name", "metadata", null, "items");

    public KubernetesProvider(DockerConnection connection) {
        super(connection);
    }

    @Override
    public List<Container2> listContainers(Target target, Container2 groupInfo) throws RemoteSetupException, IOException {
        // Only namespace rows expand; a container row or any other Container2 yields an empty
        // list.
        if (groupInfo instanceof KubernetesContainer && groupInfo.isGroup()) {
            KubernetesContainer groupKubernetes = (KubernetesContainer)groupInfo;
            // Lists pods of that one namespace (all-namespaces off) on the same context.
            return listPods(new Target(target.host, false, groupKubernetes.getNamespace()));
        }
        return Collections.emptyList();
    }

    @Override
    public List<Container2> listContainers(Target target) throws RemoteSetupException, IOException {
        // If the zendeno.kubernetes.screenshots property is true, a fixed sample list is returned
        // without running kubectl.
        if (Boolean.getBoolean("zendeno.kubernetes.screenshots")) {
            return List.of(
                new KubernetesContainer("db", "backend", "db-primary", ""),
                new KubernetesContainer("db", "backend", "db-fallback", ""),
                new KubernetesContainer("default", "backend", "app-web", ""),
                new KubernetesContainer("default", "backend", "app-backend", ""),
                new KubernetesContainer("default", "backend", "app-scheduler", "")
            );
        }

        // Unless allAtOnce is set, namespaces are offered as groups. Any error, or an empty list
        // after filtering, falls through to listing pods.
        if (!Boolean.getBoolean("zendeno.kubernetes.allAtOnce")) {
            try {
                List<String> namespaces = listNamespaces(target.host);
                if (!Boolean.getBoolean("zendeno.kubernetes.keepInternal")) {
                    namespaces = namespaces.stream()
                            .filter(x -> {
                                // kube-system, kube-public and kube-node-lease stay hidden unless
                                // keepInternal is set.
                                return !"kube-system".equals(x) && !"kube-public".equals(x) && !"kube-node-lease".equals(x);
                            })
                            .toList();
                }
                if (!namespaces.isEmpty()) {
                    return namespaces.stream()
                        .map(KubernetesContainer.KubernetesNamespace::new)
                        .collect(Collectors.toList());
                }
            } catch (Exception e) {
                // fall back to listing pods directly
            }
        }

        // With fallbackAllNamespaces set and the all-namespaces flag on, the single all-namespaces
        // listing is skipped and namespaces are listed one by one straight away.
        if (Boolean.getBoolean("zendeno.kubernetes.fallbackAllNamespaces")) {
            if (target.tls) {
                return listContainersByNamespace(target);
            }
        }

        try {
            // If the all-namespaces listing fails, it is retried one namespace at a time;
            // otherwise the failure goes to the caller.
            return listPods(target);
        } catch (Exception e) {
            if (target.tls) {
                return listContainersByNamespace(target);
            }
            throw e;
        }
    }

    /**
     * Failing namespaces are skipped. The union is returned if at least one namespace worked, even
     * when it is empty. If namespaces cannot be listed, none exist, or every one failed, pods are
     * listed with no namespace argument, and that call's errors reach the caller.
     */
    private List<Container2> listContainersByNamespace(Target context) throws IOException, RemoteSetupException {
        try {
            List<String> namespaces = listNamespaces(context.host);
            if (!namespaces.isEmpty()) {
                List<Container2> result = new ArrayList<>();
                boolean anySuccess = false;
                for (String namespace : namespaces) {
                    try {
                        result.addAll(listPods(new Target(context.host, false, namespace)));
                        anySuccess = true;
                    } catch (Exception e) {
                        // ignore a namespace
                    }
                }
                if (anySuccess) {
                    return result;
                }
            }
        } catch (Exception e) {
            // fall back to listing pods without a namespace argument
        }
        return listPods(new Target(context.host, false, ""));
    }

    /**
     * Here context receives the target host, which is used as the kubectl context.
     */
    private List<String> listNamespaces(String context) throws IOException, RemoteSetupException {
        ContainerCommand kubectlCommand = new KubectlNamespacesCommand().setConfig(ContainerCommand.ofKubernetes(false, "", "", "", context));
        return runCommand(kubectlCommand, (stream) -> parseNamespaceNames((InputStream)stream));
    }

    private static List<String> parseNamespaceNames(InputStream stream) throws IOException {
        List<String> result = new ArrayList<>();
        JsonStreamParser.parse(stream, new JsonEventHandler() {
            @Override
            public void consumeString(Deque<PathElement> path, String value) {
                if (JsonStreamParser.pathMatches(path, NAME_ITEMS_PATH)) {
                    result.add(value);
                }
            }
        });
        return result;
    }

    /**
     * Passes the host as context, so each parsed container carries it into createCommand.
     */
    private List<Container2> listPods(Target target) throws IOException, RemoteSetupException {
        ContainerCommand command = new KubectlPodsCommand(target.tls, target.user)
            .setConfig(ContainerCommand.ofKubernetes(false, "", "", "", target.host));
        return runCommand(command, (stream) -> KubernetesContainer.parseContainers((InputStream)stream, target.host));
    }

    /**
     * A parse error is held rather than thrown. That way the process is still waited on, and a
     * missing or non-zero exit code is reported in its place; the held error is rethrown only when
     * the exit code is 0.
     */
    private <T> T runCommand(ContainerCommand command, CheckedFunction<InputStream, T> consumer) throws IOException, RemoteSetupException {
        try (RemoteProcess process = host.startCommand(command, true)) {
            Throwable error = null;
            T result = null;
            try {
                result = consumer.apply(new WrappedInputStream(process.getStdout()));
            } catch (Throwable e) {
                error = e;
            }

            process.waitFor();
            Integer exitCode = process.getExitCode();
            if (exitCode == null) {
                throw new RemoteSetupException.ContainerSetupException(process.readStderr(RemoteProcess.timeout));
            }
            switch (exitCode) {
                // 127 is the shell's command-not-found status and is reported as missing kubectl.
                case 127 -> {
                    throw new KubectlNotFoundException();
                }
                case 0 -> {
                    if (error != null) {
                        throw error;
                    }
                    return result;
                }
                default -> {
                    String errorDescription = process.readStderr(RemoteProcess.timeout);
                    // For example, exit 1 with blank stderr gives "error code: 1".
                    if (errorDescription.isBlank()) {
                        errorDescription = "error code: " + exitCode;
                    }

                    throw new RemoteSetupException.ContainerSetupException(errorDescription);
                }
            }
        } catch (IOException | RemoteSetupException | Error | RuntimeException e) {
            throw e;
        } catch (Throwable e) {
            throw new IOException(e);
        }
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    ContainerConfig createCommand(boolean startAgent) {
        // The field is read once, so the null check and the calls below see the same reference.
        KubernetesContainer container = this.container;
        if (container == null) {
            throw new IllegalStateException("container is null");
        }
        return ContainerCommand.ofKubernetes(startAgent, container.getContainer(), container.getNamespace(), container.getPod(), container.getContext());
    }

    @Override
    protected boolean needsChownRoot() {
        return false;
    }

    @Override
    protected PlatformDetector.CommandResult detectPlatform() throws Exception {
        return PlatformDetector.detect(commandRunner);
    }

    @Override
    protected void handleResult(com.welneria.remote.ssh.client.exec.ExecResult result) throws RemoteSetupException.ContainerNotRunningException {
        // If the exit code is missing or non-zero and stderr says "container not found", the
        // session is reset and the container is reported as not running. Other failures are left
        // alone here.
        if (result.getExitCode() == null || result.getExitCode() != 0) {
            String output = result.getStderr();
            if (output != null && !output.isBlank()) {
                if (output.contains("container not found")) {
                    reset();
                    throw new RemoteSetupException.ContainerNotRunningException();
                }
            }
        }
    }

    public static final class KubectlNotFoundException extends RemoteSetupException {
        public KubectlNotFoundException() {
            super(FrontendMessages.getMessage("kubectl.not.found"), FrontendMessages.getMessage("kubectl.executable.not.found"));
        }
    }

    /**
     * The list constructor rebuilds an instance from serialized params, reading the two values
     * typeArgs writes, in the same order.
     */
    public static class KubectlPodsCommand extends ContainerCommand {
        private final boolean allNamespaces;
        private final String namespace;

        public KubectlPodsCommand(boolean allNamespaces, String namespace) {
            this.allNamespaces = allNamespaces;
            this.namespace = namespace;
        }

        private KubectlPodsCommand(List<String> params) {
            super(params);
            List<String> strings = skipPrefix(params);
            allNamespaces = Boolean.parseBoolean(strings.get(0));
            namespace = strings.get(1);
        }

        @Override
        protected List<String> buildArgs(boolean debug) {
            ContainerConfig conf = config;
            List<String> namespaceArgs;
            // All namespaces wins over a namespace, and a blank namespace adds no flag. Example:
            // (false, "db") gives kubectl, the config args, get pods --namespace=db -o json.
            // namespace must not be null.
            if (allNamespaces) {
                namespaceArgs = List.of("--all-namespaces");
            } else if (!namespace.isBlank()) {
                namespaceArgs = List.of("--namespace=" + namespace);
            } else {
                namespaceArgs = List.of();
            }
            return toStringList(kubectlCommand(debug), conf == null ? null : conf.args, "get", "pods", namespaceArgs, "-o", "json");
        }

        @Override
        protected List<String> typeArgs() {
            return List.of(String.valueOf(allNamespaces), namespace);
        }

        @Override
        protected PathSpec extraPaths() {
            return AgentUtils.isWindows() ? parentDirs() : super.extraPaths();
        }
    }

    /**
     * Has no state, so typeArgs is empty and the list constructor only passes params up.
     */
    public static class KubectlNamespacesCommand extends ContainerCommand {
        public KubectlNamespacesCommand() {
        }

        private KubectlNamespacesCommand(List<String> params) {
            super(params);
        }

        @Override
        protected List<String> buildArgs(boolean debug) {
            ContainerConfig conf = config;
            return toStringList(kubectlCommand(debug), conf == null ? null : conf.args, "get", "namespaces", "-o", "json");
        }

        @Override
        protected List<String> typeArgs() {
            return List.of();
        }

        @Override
        protected PathSpec extraPaths() {
            return AgentUtils.isWindows() ? parentDirs() : super.extraPaths();
        }
    }
}
