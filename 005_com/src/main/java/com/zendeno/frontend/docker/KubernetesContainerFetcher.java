/*
 * Lists Kubernetes containers by running kubectl through CommandRunner and parsing its JSON
 * output, and supplies the exec target for the connected container. By default listContainers
 * returns one placeholder per namespace, which listChildContainers later expands with a
 * namespace-scoped pod listing; system properties switch to a single pod listing or a
 * namespace-by-namespace sweep. Every kubectl call goes through runCommand, which checks the exit
 * status before reporting any parse error. The two nested commands build kubectl argument lists
 * and can be rebuilt from their saved operation parameters.
 */
package com.zendeno.frontend.docker;

import com.welneria.ssh.transport.SshTunnel;
import com.zendeno.agent.util.AnsiSupport;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.elevated.ExecCommand;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.stream.Collectors;

import org.jooq.lambda.fi.util.function.CheckedFunction;

public class KubernetesContainerFetcher extends ContainerConnection<KubernetesContainer> {
    /**
     * Matches items[].metadata.name, innermost-first; here it collects namespace names from the
     * namespace listing.
     */
    private static final List<String> podNamesPath = Arrays.asList("name", "metadata", null, "items");

    /**
     * Raised by runCommand when kubectl exits with status 127.
     */
    public static final class KubectlNotFoundException extends SshException {
        public KubectlNotFoundException() {
            super(FrontendMessages.getMessage("kubectl.not.found"), FrontendMessages.getMessage("kubectl.executable.not.found"));
        }
    }
    
    public KubernetesContainerFetcher(ContainerClient sc) {
    	super(sc);
    }
    
    @Override
    public List<ContainerInfo> listChildContainers(TargetSpec spec, ContainerInfo container) throws SshException, IOException {
        // Only namespace placeholders have children; the context comes from spec because the
        // placeholder's own context is empty.
        if (container instanceof KubernetesContainer && container.isNamespaceOnly()) {
            String namespace = ((KubernetesContainer) container).getNamespace();
            TargetSpec copy = new TargetSpec(spec.context, false, namespace);
            return fetchPods(copy);
        } else {
            return Collections.emptyList();
        }
    }

    @Override
    public List<ContainerInfo> listContainers(TargetSpec spec) throws SshException, IOException {
        // When this system property is true, fixed sample containers are returned and kubectl is
        // not run.
        if (Boolean.getBoolean("zendeno.kubernetes.screenshots")) {
            return List.of(
                    new KubernetesContainer("db", "backend", "db-primary", ""),
                    new KubernetesContainer("db", "backend", "db-fallback", ""),
                    new KubernetesContainer("default", "backend", "app-web", ""),
                    new KubernetesContainer("default", "backend", "app-backend", ""),
                    new KubernetesContainer("default", "backend", "app-scheduler", "")
            );
        }

        // Default mode returns one placeholder per namespace; any failure, or no namespaces left
        // after filtering, falls through to a direct pod listing.
        if (!Boolean.getBoolean("zendeno.kubernetes.allAtOnce")) {
            try {
                List<String> namespaces = fetchNamespaces(spec.context);
                // Unless keepInternal is set, three system namespaces are hidden; [default,
                // kube-system, db] becomes [default, db].
                if (!Boolean.getBoolean("zendeno.kubernetes.keepInternal")) {
                    namespaces = namespaces.stream().filter(s -> !"kube-system".equals(s)
                            && !"kube-public".equals(s)
                            && !"kube-node-lease".equals(s))
                            .collect(Collectors.toList());
                }

                if (!namespaces.isEmpty()) {
                    return namespaces.stream()
                            .map(KubernetesContainer.KubernetesNamespaceContainer::new)
                            .collect(Collectors.toList());
                }
            } catch (Exception ex) {
                // ignore
            }
        }

        // With fallbackAllNamespaces set, an all-namespaces request goes straight to the
        // namespace-by-namespace sweep.
        if (Boolean.getBoolean("zendeno.kubernetes.fallbackAllNamespaces") && spec.allNamespaces) {
            return fetchContainersInAllNamespaces(spec);
        }

        try {
            return fetchPods(spec);
        } catch (Exception ex) {
            // A failed all-namespaces listing is retried namespace by namespace; a failed
            // namespace-scoped listing is rethrown unchanged.
            if (spec.allNamespaces) {
                return fetchContainersInAllNamespaces(spec);
            } else {
                throw ex;
            }
        }
    }

    /**
     * Skips namespaces whose listing fails and returns the merged list once at least one
     * succeeded, even if it is empty. If the namespace listing fails or is empty, or every
     * namespace fails, a listing with no namespace option runs instead and its errors propagate.
     */
    private List<ContainerInfo> fetchContainersInAllNamespaces(TargetSpec spec) throws IOException, SshException {
        try {
            List<String> namespaces = fetchNamespaces(spec.context);
            if (!namespaces.isEmpty()) {
                List<ContainerInfo> result = new ArrayList<>();
                boolean any = false;
                for (String namespace : namespaces) {
                    try {
                        List<ContainerInfo> containers = fetchPods(new TargetSpec(spec.context, false, namespace));
                        result.addAll(containers);
                        any = true;
                    } catch (Exception ex) {
                        // ignore
                    }
                }
                if (any) {
                    return result;
                }
            }
        } catch (Exception ex) {
            // ignore
        }

        // An empty namespace adds no namespace option, so kubectl uses the context's default
        // namespace.
        return fetchPods(new TargetSpec(spec.context, false, ""));
    }

    private List<String> fetchNamespaces(String context) throws IOException, SshException {
        // The target carries only the context; container, namespace and pod are empty, in the
        // order getArchInfo passes them.
        return runCommand(
                new KubectlNamespacesCommand().withTarget(ExecCommand.ofKubernetes(false, "", "", "", context)),
                is -> parseNamespaces((InputStream) is));
    }

    private static List<String> parseNamespaces(InputStream in) throws IOException {
        List<String> ns = new ArrayList<>();
        JsonStreamer.parse(in, new JsonStreamer.JsonStreamListener() {
            @Override
            public void consumeString(Deque<JsonStreamer.JsonPathNode> path, String s) {
                if (JsonStreamer.matchesPath(path, podNamesPath)) {
                    ns.add(s);
                }
            }
        });
        return ns;
    }

    private List<ContainerInfo> fetchPods(TargetSpec spec) throws IOException, SshException {
        return runCommand(
                new KubectlPodsCommand(spec.allNamespaces, spec.namespace).withTarget(ExecCommand.ofKubernetes(false, "", "", "", spec.context)),
                is -> KubernetesContainer.parseContainers((InputStream) is, spec.context));
    }

    /**
     * Hands the command's buffered stdout to handler and returns its result. A handler failure is
     * held until the process is joined and its exit status checked, so a kubectl failure such as a
     * missing binary is reported instead of the parse error its empty output would cause.
     */
    private <T> T runCommand(ExecCommand command, CheckedFunction<InputStream, T> handler) throws IOException, SshException {
        // IOException, SshException and unchecked throwables pass through as they are; any other
        // checked throwable from the handler is wrapped in IOException.
        try {
            T result;
            try (SshProcess sshProcess = CommandRunner.start(command, true)) {
                Throwable cause = null;
                result = null;

                try {
                    result = handler.apply(new BufferedInputStream(sshProcess.getInputStream()));
                } catch (Throwable ex) {
                    cause = ex;
                }

                sshProcess.joinProcess();

                Integer exitStatus = sshProcess.getExitStatus();

                // No exit status after joining is reported as a setup failure carrying the
                // process's status text.
                if (exitStatus == null) {
                    throw new SshException.ContainerSetupException(sshProcess.getStatusText(SshProcess.TIMEOUT));
                } else if (exitStatus == 127) {
                    // execution failed, probably because the binary was not found
                    throw new KubectlNotFoundException();
                } else if (exitStatus != 0) {
                    // A blank status text is replaced by the numeric status, for example error
                    // code: 1.
                    String error = sshProcess.getStatusText(SshProcess.TIMEOUT);
                    if (error.isBlank()) {
                        error = "error code: " + exitStatus;
                    }
                    throw new SshException.ContainerSetupException(error);
                }

                if (cause != null) {
                    throw cause;
                }
            }

            return result;
        } catch (IOException | SshException | Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable t) {
            throw new IOException(t);
        }
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    ExecCommand.ExecTarget getArchInfo(boolean isWindows) {
        KubernetesContainer container = this.container;
        if (container == null) {
            throw new IllegalStateException("container is null");
        }

        return ExecCommand.ofKubernetes(isWindows, container.getContainer(), container.getNamespace(), container.getPod(), container.getContext());
    }

    @Override
    protected boolean needsChown() {
        return false;
    }

    @Override
    protected AgentDeployer.AgentTarget isAlpine() throws Exception {
        return AgentDeployer.detectTarget(executor);
    }

    @Override
    protected void checkResult(SshTunnel.Result result) throws SshException.ContainerNotRunningException {
        // Only a failure whose error text contains container not found resets the connection and
        // reports the container as not running; other failures return normally.
        if (result.getExitCode() == null || result.getExitCode() != 0) {
            String errorText = result.getError();
            if (errorText != null && !errorText.isBlank() && errorText.contains("container not found")) {
                reset();
                throw new SshException.ContainerNotRunningException();
            }
        }
    }

    /**
     * Builds kubectl get pods -o json for all namespaces, one namespace or no namespace option;
     * both settings round-trip through operationParams and the private list constructor.
     */
    public static class KubectlPodsCommand extends ExecCommand {
        private final boolean allNamespaces;
        private final String namespace;

        public KubectlPodsCommand(boolean allNamespaces, String namespace) {
            this.allNamespaces = allNamespaces;
            this.namespace = namespace;
        }

        private KubectlPodsCommand(List<String> params) {
            super(params);

            // Order must match operationParams: index 0 is the all-namespaces flag and index 1 the
            // namespace, so [false, db] restores a listing of namespace db.
            List<String> args = stripConfigHeader(params);

            this.allNamespaces = Boolean.parseBoolean(args.get(0));
            this.namespace = args.get(1);
        }

        @Override
        protected List<String> buildArgs(boolean isWindows) {
            ExecTarget target = this.target;

            List<String> extraArgs = List.of();
            // All namespaces takes precedence over a name, and a blank name adds nothing;
            // namespace must be non-null unless allNamespaces is true. (false, db) gives the
            // kubectl binary, the target's extra args, then get pods --namespace=db -o json.
            if (allNamespaces) {
                extraArgs = List.of("--all-namespaces");
            } else if (!namespace.isBlank()) {
                extraArgs = List.of("--namespace=" + namespace);
            }

            return flattenArgs(getKubectlBinary(isWindows), target == null ? null : target.extraArgs, "get", "pods", extraArgs, "-o", "json");
        }

        @Override
        protected List<String> operationParams() {
            return List.of(String.valueOf(allNamespaces), namespace);
        }

        @Override
        protected PathOverride getPathOverride() {
            return AnsiSupport.isEnabled() ? computePathOverride(): super.getPathOverride();
        }
    }

    /**
     * Builds kubectl get namespaces -o json; it has no parameters, so operationParams is empty and
     * the list constructor only passes them to the superclass.
     */
    public static class KubectlNamespacesCommand extends ExecCommand {
        public KubectlNamespacesCommand() {

        }

        private KubectlNamespacesCommand(List<String> params) {
            super(params);
        }

        @Override
        protected List<String> buildArgs(boolean isWindows) {
            ExecTarget target = this.target;
            return flattenArgs(getKubectlBinary(isWindows), target == null ? null : target.extraArgs, "get", "namespaces", "-o", "json");
        }

        @Override
        protected List<String> operationParams() {
            return List.of();
        }

        @Override
        protected PathOverride getPathOverride() {
            return AnsiSupport.isEnabled() ? computePathOverride(): super.getPathOverride();
        }
    }
}
