/*
 * Represents one running Kubernetes container by namespace, pod, container name and kubectl
 * context, and builds a list of them from the JSON of a pod listing. parseContainers streams the
 * document through JsonStreamer and keeps per-item state in its listener: pod and namespace come
 * from each item's metadata, and each containerStatuses entry yields a container only if it was in
 * the running state. The nested namespace-only subclass stands for a whole namespace before its
 * pods are fetched.
 */
package com.zendeno.frontend.docker;

import com.welneria.framework.gui.StyledLabelUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Objects;

public class KubernetesContainer implements ContainerInfo {
    /**
     * Each spec is innermost-first, as matchesPath expects, and null marks an array level;
     * itemsPath is one element of the top-level items array.
     */
    private static final List<String> itemsPath = Arrays.asList(null, "items");
    private static final List<String> podNamePath = Arrays.asList("name", "metadata", null, "items");
    private static final List<String> namespacePath = Arrays.asList("namespace", "metadata", null, "items");
    private static final List<String> containerStatusesPath = Arrays.asList(null, "containerStatuses", "status", null, "items");
    private static final List<String> containerNamePath = Arrays.asList("name", null, "containerStatuses", "status", null, "items");
    private static final List<String> runningStatePath = Arrays.asList("running", "state", null, "containerStatuses", "status", null, "items");

    static List<ContainerInfo> parseContainers(InputStream in, String context) throws IOException {
        List<ContainerInfo> cs = new ArrayList<>();

        JsonStreamer.parse(in, new JsonStreamer.JsonStreamListener() {
            // Listener state for the item being read; pod and namespace must appear before that
            // item's container statuses end, because they are cleared only when the item ends.
            String namespace, pod, container;
            boolean running;

            @Override
            public void consumeString(Deque<JsonStreamer.JsonPathNode> path, String s) {
                if (JsonStreamer.matchesPath(path, podNamePath)) {
                    pod = s;
                } else if (JsonStreamer.matchesPath(path, namespacePath)) {
                    namespace = s;
                } else if (JsonStreamer.matchesPath(path, containerNamePath)) {
                    container = s;
                }
            }

            @Override
            public void endObject(Deque<JsonStreamer.JsonPathNode> path) {
                if (JsonStreamer.matchesPath(path, itemsPath)) {
                    namespace = null;
                    pod = null;
                } else if (JsonStreamer.matchesPath(path, runningStatePath)) {
                    running = true;
                } else if (JsonStreamer.matchesPath(path, containerStatusesPath)) {
                    // kube-system containers are dropped whatever namespaces were asked for. Name
                    // and flag are cleared after every status entry so neither carries over to the
                    // next container.
                    if (running && container != null && pod != null && namespace != null && !Objects.equals(namespace, "kube-system")) {
                        cs.add(new KubernetesContainer(namespace, pod, container, context));
                    }
                    container = null;
                    running = false;
                }
            }
        });

        return cs;
    }

    private final String namespace;
    private final String pod;
    private final String container;
    private final String context;

    protected KubernetesContainer(String namespace, String pod, String container, String context) {
        this.namespace = namespace;
        this.pod = pod;
        this.container = container;
        this.context = context;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getPod() {
        return pod;
    }

    public String getContainer() {
        return container;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        KubernetesContainer that = (KubernetesContainer) o;
        // Context is not compared, and getClass keeps a namespace placeholder from equalling a
        // container with empty pod and container names.
        return namespace.equals(that.namespace) && pod.equals(that.pod) && container.equals(that.container);
    }

    @Override
    public int hashCode() {
        return Objects.hash(namespace, pod, container);
    }

    @Override
    public String toString() {
        return "KubernetesContainer{" +
                "namespace='" + namespace + '\'' +
                ", pod='" + pod + '\'' +
                ", container='" + container + '\'' +
                '}';
    }

    @Override
    public String getContainerName() {
        return container;
    }

    @Override
    public String getLabel() {
        // Namespace and pod are passed through StyledLabelUtil.escape; container web in namespace
        // default, pod backend gives web {[default\: backend]:f:(128,128,128)}.
        return container + " {[" + StyledLabelUtil.escape(namespace) + "\\: " + StyledLabelUtil.escape(pod) + "]:f:(128,128,128)}";
    }

    @Override
    public String getKey() {
        // For example default|backend|web; the context is not part of the key.
        return namespace + "|" + pod + "|" + container;
    }

    public String getContext() {
        return context;
    }

    @Override
    public boolean isNamespaceOnly() {
        return false;
    }

    public static class KubernetesNamespaceContainer extends KubernetesContainer {
        /**
         * Pod, container and context are empty strings and the key is the namespace alone;
         * isNamespaceOnly lets listChildContainers recognise and expand it.
         */
        public KubernetesNamespaceContainer(String namespace) {
            super(namespace, "", "", "");
        }

        @Override
        public String getKey() {
            return getNamespace();
        }

        @Override
        public boolean isNamespaceOnly() {
            return true;
        }
    }
}
