/*
 * Each constant supplies the session class, the connection class and the command-line tool name
 * for one container platform. Only KUBERNETES passes the AttachSession on to its connection, and
 * only DOCKER reports isDockerBased as true.
 */
package com.zendeno.frontend.container;

import java.awt.Window;

public enum ContainerType {
   DOCKER {
      @Override
      public ContainerSession<?> createSession(DockerConnection connection) {
         // The same DockerConnection is handed to the session for either platform.
         return new DockerContainerProvider(connection);
      }

      @Override
      public ContainerConnection createConnection(String destination, Window owner, AttachSession session) {
         return new DockerContainerConnection(destination, owner);
      }

      @Override
      public boolean isDockerBased() {
         return true;
      }

      @Override
      public String getCommandName() {
         return "docker";
      }
   },
   KUBERNETES {
      @Override
      public ContainerSession<?> createSession(DockerConnection connection) {
         return new KubernetesProvider(connection);
      }

      @Override
      public ContainerConnection createConnection(String destination, Window owner, AttachSession session) {
         return new KubernetesContainerConnection(destination, owner, session);
      }

      @Override
      public boolean isDockerBased() {
         return false;
      }

      @Override
      public String getCommandName() {
         return "kubectl";
      }
   };

   public abstract ContainerSession<?> createSession(DockerConnection connection);

   /**
    * The session is only used by the Kubernetes connection.
    */
   public abstract ContainerConnection createConnection(String destination, Window owner, AttachSession session);

   public abstract boolean isDockerBased();

   /**
    * The executable name used for this platform's commands, "docker" or "kubectl".
    */
   public abstract String getCommandName();


}
