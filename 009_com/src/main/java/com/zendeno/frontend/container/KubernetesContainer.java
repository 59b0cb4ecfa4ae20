/*
 * Represents one running Kubernetes container, identified by namespace, pod and container name,
 * plus the kubectl context it was listed from. parseContainers builds them from `kubectl get pods
 * -o json` output. It streams the JSON through JsonStreamParser with a handler that remembers the
 * current pod's name and namespace and the current container status, then emits an entry when a
 * containerStatuses element closes. KubernetesNamespace reuses the type for a namespace row that
 * groups containers.
 */
package com.zendeno.frontend.container;

import com.welneria.framework.gui.StyledLabelUtil;
import com.zendeno.frontend.container.JsonStreamParser.JsonEventHandler;
import com.zendeno.frontend.container.JsonStreamParser.PathElement;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Objects;

public class KubernetesContainer implements Container2 {
    /**
     * Paths are innermost first, as pathMatches expects. ITEMS_PATH is one element of the
     * top-level items array.
     */
    private static final List<String> ITEMS_PATH = Arrays.asList(null, "items");

    private static final List<String> POD_NAME_PATH = Arrays.asList("name", "metadata", null, "items");
    private static final List<String> POD_NAMESPACE_PATH = Arrays.asList("namespace", "metadata", null, "items");

    private static final List<String> CONTAINER_STATUSES_PATH = Arrays.asList(null, "containerStatuses", "status", null, "items");
    private static final List<String> CONTAINER_NAME_PATH = Arrays.asList("name", null, "containerStatuses", "status", null, "items");
    private static final List<String> RUNNING_PATH = Arrays.asList("running", "state", null, "containerStatuses", "status", null, "items");

    /**
     * An entry is emitted only if pod and namespace are already set when a containerStatuses
     * element closes, so each item's metadata must come before its status. Example: items[0] with
     * metadata name "web", namespace "default" and status entry {name: "app", state: {running:
     * {...}}} yields default/web/app.
     */
    static List<Container2> parseContainers(InputStream stream, String context) throws IOException {
        List<Container2> containers = new ArrayList<>();
        JsonStreamParser.parse(stream, new JsonEventHandler() {
            String namespace;
            String pod;
            String container;
            boolean running;

            @Override
            public void consumeString(Deque<PathElement> path, String value) {
                if (JsonStreamParser.pathMatches(path, POD_NAME_PATH)) {
                    pod = value;
                } else if (JsonStreamParser.pathMatches(path, POD_NAMESPACE_PATH)) {
                    namespace = value;
                } else if (JsonStreamParser.pathMatches(path, CONTAINER_NAME_PATH)) {
                    container = value;
                }
            }

            @Override
            public void endObject(Deque<PathElement> path) {
                // At the end of a whole item, the pod values are cleared so they cannot carry into
                // the next item.
                if (JsonStreamParser.pathMatches(path, ITEMS_PATH)) {
                    namespace = null;
                    pod = null;
                } else if (JsonStreamParser.pathMatches(path, RUNNING_PATH)) {
                    running = true;
                } else if (JsonStreamParser.pathMatches(path, CONTAINER_STATUSES_PATH)) {
                    if (running && container != null && pod != null && namespace != null) {
                        // Containers in kube-system are skipped.
                        if (!Objects.equals(namespace, "kube-system")) {
                            containers.add(new KubernetesContainer(namespace, pod, container, context));
                        }
                    }
                    // Reset for each status entry, so the next container of the same pod starts
                    // out not running.
                    container = null;
                    running = false;
                }
            }
        });

        return containers;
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
        // Context is ignored here. The getClass check keeps a namespace row from equaling a
        // container.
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
    public String getName() {
        return container;
    }

    @Override
    public String getLabel() {
        // Builds StyledLabelUtil markup: the container name, then a styled span holding the
        // escaped namespace and pod, separated by an escaped colon.
        return container + " {[" + StyledLabelUtil.escape(namespace) + "\\: " + StyledLabelUtil.escape(pod) + "]:f:(128,128,128)}";
    }

    @Override
    public String getKey() {
        // For example "default|web|app".
        return namespace + "|" + pod + "|" + container;
    }

    public String getContext() {
        return context;
    }

    @Override
    public boolean isGroup() {
        return false;
    }

    /**
     * Namespace row with empty pod, container and context. Its key is the bare namespace, and
     * isGroup lets KubernetesProvider expand it into that namespace's pods.
     */
    public static class KubernetesNamespace extends KubernetesContainer {
        public KubernetesNamespace(String namespace) {
            super(namespace, "", "", "");
        }

        @Override
        public String getKey() {
            return getNamespace();
        }

        @Override
        public boolean isGroup() {
            return true;
        }
    }
}
