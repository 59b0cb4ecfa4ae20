/*
 * Specializes the configured-methods editor for complexity methods. New entries and the filter are
 * both fresh ComplexityMethod objects, and scripts are edited in a ComplexityScriptEditor. The
 * owning ComplexityMethodsDialog serves as the owner component, and editing is disabled while the
 * frame's profiling state reports complexity as recorded.
 */
package com.zendeno.frontend.complexity;

import com.zendeno.frontend.config.script.editor.ConfiguredMethodsEditor;
import com.zendeno.frontend.config.script.editor.MethodScriptPanel;
import com.zendeno.frontend.config.script.editor.MethodSelectionModel;
import com.zendeno.model.methods.ComplexityMethod;
import com.zendeno.model.methods.MethodFilter;

import java.awt.Component;

public class ComplexityMethodEditor extends ConfiguredMethodsEditor
{
    public ComplexityMethodEditor(MethodSelectionModel selector, ComplexityMethodsDialog dialog) {
        super(selector, dialog);
    }

    public ComplexityMethodsDialog getComplexityDialog() {
        // Calls super rather than getOwnerComponent on this object, because that method is
        // overridden below to call this one and would recurse.
        return ((ComplexityMethodsDialog)super.getOwnerComponent());
    }

    protected ComplexityMethod newConfiguredMethod() {
        return new ComplexityMethod();
    }

    @Override
    protected MethodScriptPanel<ComplexityMethod> createScriptPanel() {
        return new ComplexityScriptEditor(this);
    }

    @Override
    public boolean isEditable()
    {
        return (!getComplexityDialog().getFrame().getProfilingState().isComplexityRecorded());
    }

    @Override
    protected MethodFilter createFilter() {
        return newConfiguredMethod();
    }

    @Override
    public Component getOwnerComponent() {
        return getComplexityDialog();
    }
}
