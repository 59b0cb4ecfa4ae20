/*
 * Runs a command and returns its exit code and captured output.
 */
package com.welneria.ssh.transport.session;

public interface CommandExecutor {
  SshSession.ExecResult execute(String command) throws Exception;
}
