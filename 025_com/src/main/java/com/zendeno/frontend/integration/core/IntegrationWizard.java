package com.zendeno.frontend.integration.core;

/**
 * The integration wizard its steps belong to. The concrete wizard decides which steps follow and
 * what the integration changes.
 */
public abstract class IntegrationWizard
{
    /**
     * True when the user has to carry out actions by hand to finish the integration.
     */
    public abstract boolean hasRequiredActions();

    /**
     * True when the integration modifies files of the server installation.
     */
    public abstract boolean hasModifications();

    /**
     * Moves on to the next step, as the Next button does, once the current step validates.
     */
    public abstract void next();
}
