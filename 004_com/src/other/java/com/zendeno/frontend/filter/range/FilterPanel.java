/*
 * Base panel for the editors in the heap walker filter dialogs. Building the panel runs
 * createComponents, layoutComponents and afterLayout in that order. Subclasses either let the
 * constructor do this or call initialize themselves once their own fields are set. The host is the
 * dialog that shows the panel; its reset runs when Enter is pressed in any component registered
 * with addSubmittable.
 */
package com.zendeno.frontend.filter.range;

import com.welneria.framework.gui.KeyBindings;
import com.zendeno.core.comm.request.filter.FilterRequest;
import com.zendeno.core.events.ReferenceChainEntry;
import com.zendeno.frontend.ProfilingSession;
import com.zendeno.frontend.filter.range.value.ValidationException;

import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

public abstract class FilterPanel extends JPanel {

    private FilterHost host;

    /**
     * When initialize is true, the subclass hooks run before the subclass constructor body, so
     * they must not depend on fields the subclass assigns later.
     */
    protected FilterPanel (FilterHost host, boolean initialize) {
        this.host = host;

        if (initialize) {
            initialize();
        }
    }

    /**
     * Allows to change the content based on whether the current snapshot has primitive data.
     */
    public void setSnapshot (ProfilingSession profilingSession) {
    }

    protected void initialize() {
        createComponents();
        layoutComponents();
        afterLayout();
    }

    public abstract void validateInput() throws ValidationException;

    public abstract void focusEditor();

    public abstract FilterRequest createFilter(int filterId, List<ReferenceChainEntry> candidates);

    protected void createComponents() {
    }

    protected void layoutComponents() {
    }

    protected void afterLayout() {
    }

    protected FilterHost getHost() {
        return host;
    }

    protected void addSubmittable (JComponent component) {
        // Binds Enter with no modifiers on the component itself; pressing it calls host.reset,
        // which in HeapFilterDialog refocuses the dialog.
        KeyBindings.bindKeyCode(0, component, component, e -> {
            host.reset();
        }, KeyEvent.VK_ENTER, 0);
    }

    /**
     * HeapFilterDialog.createFilter checks this together with the session state to decide whether
     * to return null without showing the dialog.
     */
    public boolean isAvailable() {
        return true;
    }

    /**
     * Called by HeapFilterDialog.disposeEditors so a cached panel can drop its state while staying
     * in use.
     */
    public void reset() {
    }

}
