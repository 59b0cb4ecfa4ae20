package com.zendeno.frontend.view;

/**
 * Listener interface for changes in the section.
 */
public interface SectionListener {
    /**
     * Called for each change event raised in the section.
     */
    void onChange(ViewEvent event);
}
