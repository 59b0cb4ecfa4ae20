package com.zendeno.trigger;

/**
 * Provides the key and the action class of an action type.
 */
public interface ActionFactory
{
    /**
     * Gets the key for the action type.
     *
     * @return the key
     */
    String getKey();

    /**
     * Gets the class of an action.
     *
     * @return the class
     */
    Class<? extends Action> getActionClass();

}
