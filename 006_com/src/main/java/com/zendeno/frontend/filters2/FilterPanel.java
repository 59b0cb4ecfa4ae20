/*
 * Base for filter input panels. A subclass builds its widgets in createComponents, arranges them
 * in layoutComponents and finishes in afterLayout, and init() calls these in that order. Each
 * subclass then answers validateInput, requestInitialFocus and createRequest for its condition.
 */
package com.zendeno.frontend.filters2;

import com.welneria.framework.gui.KeyBindings2;
import com.zendeno.core.comm.c.request.EvaluationRequest;
import com.zendeno.frontend.ProfilingSessionController;
import com.zendeno.frontend.valueeditor.editor.EditorException;

import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

public abstract class FilterPanel extends JPanel {
    /**
     * Package-visible so FilterActionListener can call reset on it.
     */
    ConditionHost host;

    protected FilterPanel(ConditionHost condition, boolean doInit) {
        host = condition;

        // A subclass that needs its own fields set before its components are built passes false
        // and calls init() itself.
        if(doInit)
            init();
    }

    public void setFilterListener(ProfilingSessionController sessionController) {
    }

    protected void init() {
        createComponents();
        layoutComponents();
        afterLayout();
    }

    public abstract void validateInput() throws EditorException;

    public abstract void requestInitialFocus();

    public abstract EvaluationRequest createRequest(int id, List referenceItems);

    protected void createComponents() {
    }

    protected void layoutComponents() {
    }

    protected void afterLayout() {
    }

    protected ConditionHost getHost() {
        return host;
    }

    protected void addWithDefaultListener(JComponent o) {
        // Binds a FilterActionListener to the component, so triggering it resets this panel's
        // host.
        KeyBindings2.bindListener(0, o, o, new FilterActionListener(this), 10, 0);
    }

    public boolean isSubmittable() {
        return true;
    }

    /**
     * Filters compare field values, which needs primitive data in the heap snapshot; panels that
     * only test references return false.
     */
    public boolean needsPrimitiveData() {
        return true;
    }
}
