package com.zendeno.frontend.docker;

import com.welneria.ssh.transport.remote.exec.ExecResult;
import com.zendeno.frontend.docker.elevated.ElevatedCommand;

/**
 * Executes non-interactive commands inside the target container and returns captured output.
 */
public interface CommandRunner {

    /**
     * Runs the command and waits for it to finish, returning its exit status together with the
     * captured stdout and stderr.
     */
    ExecResult execute(ElevatedCommand command) throws Exception;
}
