package com.zendeno.integrations.listeners;

import com.zendeno.integrations.commands.NavigationCommand;

/**
 * Returns false when navigation for the command was not possible.
 */
public interface NavigationListener {

    /**
     * Called to navigate to the given command.
     * @param navigationCommand the navigation command
     * @return true to indicate that navigation for the command was possible 
     */
    boolean navigateTo(NavigationCommand navigationCommand);
}
