/*
 * Runs one RemoteCommand and returns its result; RemoteAgentDeployer builds one as a lambda.
 */
package com.zendeno.frontend.remote;

import com.welneria.exec.remote.api.result.CommandResult;
import com.zendeno.frontend.exec.RemoteCommand;

public interface CommandExecutor {

    CommandResult execute(RemoteCommand command) throws Exception;
}
