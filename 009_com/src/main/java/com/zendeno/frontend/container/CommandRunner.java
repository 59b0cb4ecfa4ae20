package com.zendeno.frontend.container;

import com.welneria.common.remote.exec.CommandExecutor;
import com.zendeno.frontend.exec.ContainerCommand;

public interface CommandRunner {

    /**
     * Runs one command in the current container and returns its result. A failed command may show
     * up as an unsuccessful result rather than an exception.
     */
    CommandExecutor.Result execute(ContainerCommand command) throws Exception;

    /**
     * Executes the given commands one after another and ignores their results.
     *
     * @param commands the commands to execute
     * @throws Exception if the execution of a command fails
     */
    default void executeBatch(ContainerCommand... commands) throws Exception {
        // Runs the commands in array order and stops at the first exception, so later commands do
        // not run.
        for (ContainerCommand command : commands) {
            execute(command);
        }
    }
}
