package com.zendeno.integrations.listeners;

import com.zendeno.integrations.commands.NavigationCommand;

/**
 * Counterpart of NavigationListener for requests that target bytecode rather than source.
 */
public interface BytecodeNavigationListener {

    /**
     * Called to navigate to the bytecode for the given command.
     *
     * @param navigationCommand the navigation command
     * @return true to indicate that navigation for the command was possible
     */
    boolean navigateToBytecode(NavigationCommand navigationCommand);
}
