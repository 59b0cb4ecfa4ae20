package com.zendeno.trigger;

/**
 * Describes a kind of trigger action by its name and its action class.
 */
public interface ActionFactory {
    /**
     * Gets the name of this trigger action.
     * @return the action name
     */
    public String getName();

    /**
     * Gets the class of the corresponding action.
     * @return the action class
     */
    public Class<? extends TriggerAction> getActionClass();

}
