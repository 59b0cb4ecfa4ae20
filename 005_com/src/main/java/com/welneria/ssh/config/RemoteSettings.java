/*
 * Contract for holding a remote type, host name, port and SshConfig through getter and setter
 * pairs.
 */
package com.welneria.ssh.config;

public interface RemoteSettings {

   RemoteType getRemoteType();
   void setRemoteType(RemoteType t);
   
   String getHostName();
   void setHostName(String hostName);
   int getPort();
   void setPort(int port);
   
   SshConfig getConfig();
   void setConfig(SshConfig c);
}
