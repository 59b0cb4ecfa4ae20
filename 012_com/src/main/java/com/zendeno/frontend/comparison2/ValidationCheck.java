package com.zendeno.frontend.comparison2;

/**
 * A {@link StepValidator} whose {@link #isDeferred()} method returns true.
 */
public abstract class ValidationCheck extends StepValidator
{
    protected ValidationCheck(String message)
    {
        setTitle(message);
    }

    /**
     * Tells the worker to hide the progress panel before the check applies its failure.
     */
    public boolean isDeferred()
    {
        return true;
    }
}
