/*
 * Selects the pieces that differ per container runtime: which connection class fetches containers,
 * which panel lets the user pick a target, whether the runtime counts as local, and which
 * command-line tool it drives. Docker is local and drives docker; Kubernetes is not local, drives
 * kubectl, and is the only one that passes the ContainerLister on to its panel.
 */
package com.zendeno.frontend.docker;

import java.awt.Window;

public enum ContainerRuntime {
    DOCKER {
        @Override
        public ContainerConnection<?> createFetcher(ContainerClient cl) {
            return new DockerConnection(cl);
        }

        @Override
        public ContainerSource createSession(String name, Window window, ContainerLister argJoiner) {
            return new ContainerTypePanel(name, window);
        }

        @Override
        public boolean isLocal() {
            return true;
        }

        @Override
        public String getCliName() {
            return "docker";
        }
    },
    KUBERNETES {
        @Override
        public ContainerConnection<?> createFetcher(ContainerClient sc) {
            return new KubernetesContainerFetcher(sc);
        }

        @Override
        public ContainerSource createSession(String name, Window window, ContainerLister argJoiner) {
            return new KubernetesNamespacePanel(name, window, argJoiner);
        }

        @Override
        public boolean isLocal() {
            return false;
        }

        @Override
        public String getCliName() {
            return "kubectl";
        }
    };

    public abstract ContainerConnection<?> createFetcher(ContainerClient cl);
    public abstract ContainerSource createSession(String name, Window window, ContainerLister argJoiner);
    public abstract boolean isLocal();
    public abstract String getCliName();
}
