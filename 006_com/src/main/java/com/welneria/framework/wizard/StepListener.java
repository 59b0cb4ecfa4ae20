package com.welneria.framework.wizard;

/**
 * Told by a {@link Wizard} which step was shown, by the step's key.
 */
public interface StepListener {
    void stepActivated(String key);
}
