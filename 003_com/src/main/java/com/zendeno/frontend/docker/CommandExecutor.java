/*
 * Runs container commands one at a time and returns each result. AbstractContainerAttach supplies
 * a lambda bound to its current container.
 */
package com.zendeno.frontend.docker;

import com.welneria.exec.remote.api.result.CommandResult;
import com.zendeno.frontend.container.ContainerCommand;

public interface CommandExecutor {
    CommandResult execute(ContainerCommand command) throws Exception;

    /**
     * Results are discarded, and a failed command stops the batch only if execute throws.
     */
    default void executeBatch(ContainerCommand... commands) throws Exception {
        for (ContainerCommand command : commands) {
            execute(command);
        }
    }
}
