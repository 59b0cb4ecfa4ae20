/*
 * Extends sshj's client so it keeps its target host and port and the authentication methods of its
 * last auth call. Calling appendPreviousAuthMethods makes the next auth call try those earlier
 * methods first, ahead of the new ones; this is used after a partial success.
 */
package com.welneria.ssh.transport.session;

import net.schmizz.sshj.Config;
import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.transport.TransportException;
import net.schmizz.sshj.userauth.UserAuthException;
import net.schmizz.sshj.userauth.method.AuthMethod;

import org.jooq.lambda.Seq;

public class ConfiguredSshClient extends SSHClient {

  private final String hostname;
  private final int port;
  private Iterable<AuthMethod> authMethods;
  /**
   * One-shot flag: it is cleared again by the auth call that uses it.
   */
  private boolean retryWithPrevious = false;

  public ConfiguredSshClient(Config config, String hostname, int port) {
    super(config);
    this.hostname = hostname;
    this.port = port;
  }

  public String getRemoteHostname() {
    return hostname;
  }

  public int getRemotePort() {
    return port;
  }

  public void appendPreviousAuthMethods() {
    retryWithPrevious = true;
  }

  @Override
  public void auth(String username, Iterable<AuthMethod> methods) throws UserAuthException, TransportException {
    // After a partial success, the earlier methods are tried again before the new ones
    if (retryWithPrevious) {
      // e.g. earlier [publickey] plus new [password] gives [publickey, password], in that order.
      methods = Seq.seq(authMethods).append(methods).toList();
      retryWithPrevious = false;
    }
    // The combined list is kept, so a later append also carries everything tried so far.
    authMethods = methods;
    super.auth(username, methods);
  }
}
