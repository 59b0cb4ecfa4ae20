/*
 * Plain method table of MethodSpec entries. It passes every constructor argument through
 * unchanged, starts new rows with a blank MethodSpec and supplies no per-entry editor panel.
 * Callers can switch error ignoring on or off through a mutable flag that the inherited logic
 * reads via isIgnoreErrors.
 */
package com.zendeno.frontend.methodselect;

import com.welneria.framework.gui.tables.EditorPanel;
import com.zendeno.b.a.signature.MethodSpec;

import java.awt.Component;

public class SimpleExceptionalPanel extends MethodListPanel<MethodSpec>
{
    /**
     * False until setIgnoreErrors is called; each isIgnoreErrors call reads the current value.
     */
    private boolean ignoreErrors;

    public SimpleExceptionalPanel(MethodSelectionSetSpec methodSelectionSetSpec, Component parent,
                                  boolean allowWildcard, boolean allowPlaceholders,
                                  MethodListPanel.SelectionCriteria methodSelectionCriteria)
    {
        super(methodSelectionSetSpec, parent, allowWildcard, allowPlaceholders, methodSelectionCriteria);
    }

    public void setIgnoreErrors(boolean ignoreErrors)
    {
        this.ignoreErrors = ignoreErrors;
    }

    @Override
    protected boolean isIgnoreErrors()
    {
        return ignoreErrors;
    }

    @Override
    protected EditorPanel<MethodSpec> createPanel(MethodSpec methodInfo)
    {
        return null;
    }

    @Override
    protected MethodSpec createMethodInfo()
    {
        return new MethodSpec();
    }
}
