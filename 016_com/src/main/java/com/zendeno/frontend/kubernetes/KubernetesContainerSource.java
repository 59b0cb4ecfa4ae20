/*
 * Lists running Kubernetes containers by running kubectl and streaming its JSON output, and builds
 * the command context used to attach to a chosen container. findTarget calls listPods, and when
 * the query's quoted flag is set it can fall back to listWithFallback, which lists namespaces and
 * queries them one at a time. Both paths go through runCommand, which parses stdout before the
 * process is waited for and then turns exit codes into exceptions. The nested command classes
 * build the kubectl command lines and serialize their arguments as a payload list that their
 * private constructors read back.
 */
package com.zendeno.frontend.kubernetes;

import com.welneria.process.remote.ssh.SshTunnel;
import com.zendeno.agent.util.RuntimeChecks;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.kubernetes.command.ContainerCommand;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import org.jooq.lambda.fi.util.function.CheckedFunction;

public class KubernetesContainerSource extends ContainerAgentLauncher<KubernetesContainer> {

    /**
     * Key pattern compared by JsonStreamParser.matches; it has the same shape as the pod-name
     * pattern in KubernetesContainer, so it picks the name string under each item's metadata.
     */
    private static final List<String> namespaceNamesPath = Arrays.asList("name", "metadata", null, "items");

    public KubernetesContainerSource(ContainerEnvironment containerEnvironment) {
        super(containerEnvironment);
    }

    @Override
    public List<ContainerIdentity> findTarget(CommandTarget query) throws ContainerException, IOException {
        // When this system property is true, a fixed list is returned without running kubectl;
        // these entries have an empty context.
        if (Boolean.getBoolean("zendeno.kubernetes.screenshots")) {
            return List.of(
                    new KubernetesContainer("db", "backend", "db-primary", ""),
                    new KubernetesContainer("db", "backend", "db-fallback", ""),
                    new KubernetesContainer("default", "backend", "app-web", ""),
                    new KubernetesContainer("default", "backend", "app-backend", ""),
                    new KubernetesContainer("default", "backend", "app-scheduler", "")
            );
        }

        // With this property set, quoted queries skip the direct listing and go straight to the
        // per-namespace listing.
        if (Boolean.getBoolean("zendeno.kubernetes.fallbackAllNamespaces") && query.quoted) {
            return listWithFallback(query);
        }

        try {
            return listPods(query);
        } catch (Exception e) {
            // A failed listing is retried per namespace only for quoted queries; other queries see
            // the original exception.
            if (query.quoted) {
                return listWithFallback(query);
            }

            throw e;
        }
    }

    private List<ContainerIdentity> listWithFallback(CommandTarget query) throws IOException, ContainerException {
        try {
            // isWritable runs kubectl get namespaces and returns the parsed names; any failure
            // here is swallowed by the outer catch.
            List<String> namespaces = isWritable(query.path);

            if (!namespaces.isEmpty()) {
                List<ContainerIdentity> containers = new ArrayList<>();
                boolean success = false;

                for (String namespace : namespaces) {
                    try {
                        // Each namespace is queried separately with the all-namespaces flag off,
                        // so one namespace that refuses access does not hide the others; for
                        // namespaces a and b where only b works, the result is b's containers and
                        // success is true.
                        containers.addAll(listPods(new CommandTarget(query.path, false, namespace)));
                        success = true;
                    } catch (Exception e) {
                        // ignore
                    }
                }

                if (success) {
                    return containers;
                }
            }
        } catch (Exception e) {
            // ignore
        }

        // Reached when no namespaces came back, every namespace failed, or the namespace listing
        // itself failed; an empty namespace adds no namespace flag, so kubectl uses its current
        // namespace, and exceptions from this call propagate.
        return listPods(new CommandTarget(query.path, false, ""));
    }

    private List<String> isWritable(String kubeconfigPath) throws IOException, ContainerException {
        return runCommand(new KubectlNamespacesCommand().withContext(ContainerCommand.createKubernetesContext(false, "", "", "", kubeconfigPath)),
                openErrorStream -> {
                    InputStream input = (InputStream) openErrorStream;
                    return parseNamespaces(input);
                });
    }

    private static List<String> parseNamespaces(InputStream in) throws IOException {
        List<String> namespaces = new ArrayList<>();

        JsonStreamParser.parse(in, new JsonStreamParser.JsonStreamListener() {
            @Override
            public void consumeString(Deque<JsonStreamParser.JsonPathToken> path, String text) {
                if (JsonStreamParser.matches(path, namespaceNamesPath)) {
                    namespaces.add(text);
                }
            }
        });

        return namespaces;
    }

    private List<ContainerIdentity> listPods(CommandTarget query) throws IOException, ContainerException {
        return runCommand(new KubectlPodsCommand(query.quoted, query.user).withContext(ContainerCommand.createKubernetesContext(false, "", "", "", query.path)),
                openErrorStream -> {
                    InputStream input = (InputStream) openErrorStream;
                    // The query path is passed both as the context argument of the kubectl context
                    // and as the context stored in each container, which buildCommand later
                    // reuses.
                    return KubernetesContainer.parseContainers(input, query.path);
                });
    }

    /**
     * Starts the command, hands a buffered stdout stream to the parser, waits for exit, then
     * checks the exit code before the parse result: a null exit code throws with stderr text, 127
     * (the shell's command-not-found code) throws KubectlNotFoundException, and any other nonzero
     * code throws with stderr, or with text such as "error code: 1" when stderr is blank.
     */
    private <T> T runCommand(ContainerCommand command, CheckedFunction<InputStream, T> outputParser) throws IOException, ContainerException {
        try {
            try(ProcessOutput process = ProcessRunner.start(command, true)) {
                Throwable t = null;
                T ret = null;

                try {
                    // The parser's failure is held rather than thrown so the process is still
                    // waited for and its exit code can explain the failure.
                    ret = outputParser.apply(new BufferedInputStream(process.getInputStream()));
                } catch (Throwable t3) {
                    t = t3;
                }

                process.waitFor();

                Integer exitCode = process.getExitCode();
                if (exitCode == null) throw new ContainerException.ContainerCommandException(process.readText(ProcessOutput.ERROR));

                if (exitCode == 127) throw new KubectlNotFoundException();

                if (exitCode != 0) {
                    String err = process.readText(ProcessOutput.ERROR);
                    if (err.isBlank()) {
                        err = "error code: " + exitCode;
                    }

                    throw new ContainerException.ContainerCommandException(err);
                }

                // a parse failure is only reported if the process itself succeeded
                if (t != null) throw t;

                return ret;
            }
        } catch (IOException|ContainerException|Error|RuntimeException e) {
            // Unchecked and declared exceptions pass through unchanged; any other checked
            // Throwable, including one a parser threw, is wrapped in an IOException.
            throw e;
        } catch (Throwable e) {
            throw new IOException(e);
        }
    }

    @Override
    public boolean isAttachable() {
        return true;
    }

    @Override
    ContainerCommand.ContainerCommandContext buildCommand(boolean sudo) {
        ContainerCommand.ContainerCommandContext ccc;
        KubernetesContainer container = this.containerTarget;

        // A target must have been chosen; its container, namespace, pod and stored context make up
        // the exec context.
        if (container == null) throw new IllegalStateException("container is null");
        ccc = ContainerCommand.createKubernetesContext(sudo, container.getContainer(), container.getNamespace(), container.getPod(), container.getContext());

        return ccc;
    }

    @Override
    protected boolean requiresChown() {
        return false;
    }

    @Override
    protected ContainerRuntime.RuntimeInfo detectArchitecture() throws Exception {
        return ContainerRuntime.detect(executor);
    }

    @Override
    protected void verifyResult(SshTunnel.CommandResult result) throws ContainerException.ContainerUnavailableException {
        // A null or nonzero exit only counts as the container going away when stderr mentions
        // "container not found"; the launcher then disconnects before throwing, and other failures
        // return silently.
        if (result.getExitCode() == null || result.getExitCode() != 0) {
            String stderr = result.getError();

            if (stderr != null && !stderr.isBlank() && stderr.contains("container not found")) {
                disconnect();
                throw new ContainerException.ContainerUnavailableException();
            }
        }
    }

    public static final class KubectlNotFoundException extends ContainerException {

        public KubectlNotFoundException() {
            super(FrontendMessages.getMessage("kubectl.not.found"), FrontendMessages.getMessage("kubectl.executable.not.found"));
        }

    }

    public static class KubectlPodsCommand extends ContainerCommand {

        private final boolean allNamespaces;
        private final String namespace;

        public KubectlPodsCommand(boolean allNamespaces, String namespace) {
            this.allNamespaces = allNamespaces;
            this.namespace = namespace;
        }

        private KubectlPodsCommand(List<String> payload) {
            super(payload);
            List<String> args = decodePayload(payload);

            // Argument order must mirror getPayload: index 0 is the all-namespaces flag as text
            // and index 1 is the namespace.
            allNamespaces = Boolean.parseBoolean(args.get(0));
            namespace = args.get(1);
        }

        @Override
        protected List<String> getCommandLine(boolean sudo) {
            ContainerCommand.ContainerCommandContext cc = context;
            List<String> namespaceArgs;

            // The all-namespaces flag wins over a namespace, and with neither no flag is added;
            // for example false with "db" gives --namespace=db.
            if (allNamespaces) {
                namespaceArgs = List.of("--all-namespaces");
            } else if (!namespace.isBlank()) {
                namespaceArgs = List.of("--namespace=" + namespace);
            } else {
                namespaceArgs = List.of();
            }

            return flatten(
                    kubectlExecutable(sudo),
                    cc == null ? null : cc.kubeContext,
                    "get",
                    "pods",
                    namespaceArgs,
                    "-o",
                    "json"
            );
        }

        @Override
        protected List<String> getPayload() {
            return List.of(String.valueOf(allNamespaces), namespace);
        }

        @Override
        protected ContainerExecutorMode getExecutorMode() {
            // Runs locally when RuntimeChecks prefers local execution and otherwise uses the
            // inherited mode, the same rule as the namespaces command.
            return RuntimeChecks.preferLocalExecution() ? getLocalExecutorMode() : super.getExecutorMode();
        }
    }

    public static class KubectlNamespacesCommand extends ContainerCommand {

        public KubectlNamespacesCommand() {
            super();
        }

        private KubectlNamespacesCommand(List<String> payload) {
            super(payload);
        }

        @Override
        protected List<String> getCommandLine(boolean sudo) {
            ContainerCommand.ContainerCommandContext cc = context;

            return flatten(
                    kubectlExecutable(sudo),
                    cc == null ? null : cc.kubeContext,
                    "get",
                    "namespaces",
                    "-o",
                    "json"
            );
        }

        @Override
        protected List<String> getPayload() {
            return List.of();
        }

        @Override
        protected ContainerExecutorMode getExecutorMode() {
            return RuntimeChecks.preferLocalExecution() ? getLocalExecutorMode() : super.getExecutorMode();
        }

    }

}
