/*
 * Holds one running Kubernetes container and parses kubectl's pods JSON into such entries with a
 * streaming listener. The listener keeps the current item's namespace and pod and the current
 * container status's name and running flag. It emits an entry when each container status object
 * ends. Equality and hashing use namespace, pod and container but not the context.
 */
package com.zendeno.frontend.kubernetes;

import com.welneria.framework.gui.StyledLabelUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Objects;

public class KubernetesContainer implements ContainerIdentity {

    /**
     * Key patterns for JsonStreamParser.matches, listed innermost key first with null in array
     * positions; podNamePath, for instance, reads outward as items, an element, metadata, name.
     */
    private static final List<String> itemsPath = Arrays.asList(null, "items");
    private static final List<String> podNamePath = Arrays.asList("name", "metadata", null, "items");
    private static final List<String> namespaceNamePath = Arrays.asList("namespace", "metadata", null, "items");
    private static final List<String> containerStatusesPath = Arrays.asList(null, "containerStatuses", "status", null, "items");
    private static final List<String> containerNamePath = Arrays.asList("name", null, "containerStatuses", "status", null, "items");
    private static final List<String> runningStatePath = Arrays.asList("running", "state", null, "containerStatuses", "status", null, "items");

    static List<ContainerIdentity> parseContainers(InputStream in, String context) throws IOException {
        List<ContainerIdentity> containers = new ArrayList<>();

        JsonStreamParser.parse(in, new JsonStreamParser.JsonStreamListener() {
            String namespace;
            String pod;
            String containerName;
            boolean running;

            @Override
            public void consumeString(Deque<JsonStreamParser.JsonPathToken> path, String text) {
                // Pod and namespace are only known here if metadata precedes status within the
                // item; otherwise that item's containers are skipped.
                if (JsonStreamParser.matches(path, podNamePath)) {
                    pod = text;
                } else if (JsonStreamParser.matches(path, namespaceNamePath)) {
                    namespace = text;
                } else if (JsonStreamParser.matches(path, containerNamePath)) {
                    containerName = text;
                }
            }

            @Override
            public void endObject(Deque<JsonStreamParser.JsonPathToken> path) {
                // Namespace and pod are cleared at the end of every item so a later item cannot
                // inherit them.
                if (JsonStreamParser.matches(path, itemsPath)) {
                    namespace = null;
                    pod = null;
                } else if (JsonStreamParser.matches(path, runningStatePath)) {
                    // Set when a running object under state closes, so any container whose state
                    // holds a running entry counts.
                    running = true;
                } else if (JsonStreamParser.matches(path, containerStatusesPath)) {
                    // An entry is added only when all fields are known, the container is running
                    // and the namespace is not kube-system; for namespace default, pod web-1 with
                    // statuses app (running) and sidecar (waiting), only app is added.
                    if (running &&
                            containerName != null &&
                            pod != null &&
                            namespace != null &&
                            !Objects.equals(namespace, "kube-system")
                    ) {
                        containers.add(new KubernetesContainer(namespace, pod, containerName, context));
                    }

                    // Reset after every status so the next container starts with no name and not
                    // running.
                    containerName = null;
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
    public String toStyledLabel() {
        // Namespace and pod are escaped for the styled-label markup, as is the colon between them,
        // and are shown in gray after the name; for container db-primary in namespace db, pod
        // backend, the text reads "db-primary db: backend".
        return container + " {[" + StyledLabelUtil.escape(namespace) + "\\: " + StyledLabelUtil.escape(pod) + "]:f:(128,128,128)}";
    }

    @Override
    public String toKey() {
        // For that example the key is "db|backend|db-primary".
        return namespace + "|" + pod + "|" + container;
    }

    public String getContext() {
        return context;
    }

}
