package com.welneria.framework.gui.modal;

/**
 * Content passed to ModalGlass.install must implement this, because the constructor casts it
 * without checking.
 */
public interface ModalTarget
{
    /**
     * The modal glass calls this method with itself as an argument when the
     * component is installed, so that the component can later hand its result
     * back to it
     *
     * @param glassPane The modal glass showing the component
     */
    public void attach(ModalGlass glassPane);
}
