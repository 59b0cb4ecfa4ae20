package com.zendeno.core.metrics2;

/**
 * An interface which must be implemented by any class which wants to receive state changes from a MetricState.
 */
public interface GroupListener
{
    /**
     * Called when the group has changed.
     * @param changeEvent The event object for details.
     */
    void onGroupChanged( ChangeEvent2 changeEvent);
}
