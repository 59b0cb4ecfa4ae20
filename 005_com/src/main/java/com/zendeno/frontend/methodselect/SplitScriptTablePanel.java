/*
 * Script table for SplitScriptMethod entries in which one SplitMethodsView serves as both the
 * method set spec and the parent component. getSettings and isSelectable depend on those casts
 * holding. Each new row starts as a blank SplitScriptMethod.
 */
package com.zendeno.frontend.methodselect;

import com.zendeno.b.a.signature.SplitScriptMethod;
import com.zendeno.frontend.methodviews.SplitMethodsView;

public class SplitScriptTablePanel extends ScriptTablePanel<SplitScriptMethod>
{
    public SplitScriptTablePanel(SplitMethodsView callSitesSetSpec)
    {
        super(callSitesSetSpec, callSitesSetSpec);
    }

    @Override
    protected ScriptEditorDialog<SplitScriptMethod> createEditor()
    {
        // Invoked from the inherited field initializer, which runs before this constructor's body.
        return new SplitScriptEditor(this);
    }

    @Override
    protected SplitScriptMethod createMethodInfo()
    {
        return new SplitScriptMethod();
    }

    public SplitMethodsView getSettings()
    {
        return (SplitMethodsView) getParentComponent();
    }

    @Override
    public boolean isSelectable()
    {
        return ((SplitMethodsView) getMethodSetSpec()).isSelectable();
    }
}
