package com.zendeno.trigger;

import java.util.List;

/**
 * Takes copies of the triggers of a trigger set, see TriggerGroup.addCopyTo.
 */
public interface CopyTarget {

    void addTriggers(List<Trigger> triggers);
}
