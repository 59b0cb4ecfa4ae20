package com.welneria.framework.gui.modal;

/**
 * Simple interface implemented by classes needing a result callback
 */
public interface ResultCallback
{
    /**
     * The modal glass calls this method with results upon completion
     *
     * @param result The result of the interaction with the modal dialog
     */
    public void onResult(Object result);
}
