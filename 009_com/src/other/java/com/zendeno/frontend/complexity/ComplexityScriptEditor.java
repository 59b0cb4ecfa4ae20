/*
 * Script panel for a complexity method: its script is checked against the ComplexityScript
 * interface signature and must yield an integer. JDK and import settings both come from one
 * FilterDefinition built from the owner frame's script context. Both the editor owner and the
 * owning editor are the ComplexityMethodEditor passed in.
 */
package com.zendeno.frontend.complexity;

import com.welneria.codeeditor.model.ImportProvider;
import com.welneria.codeeditor.model.JdkProvider;
import com.welneria.codeeditor.signature.ResultType;
import com.welneria.codeeditor.signature.ScriptSignature;
import com.welneria.framework.gui.panel.editor.EditorOwner;
import com.zendeno.agent.scripts.ComplexityScript;
import com.zendeno.frontend.config.script.editor.ConfiguredMethodsEditor;
import com.zendeno.frontend.config.script.editor.MethodScriptPanel;
import com.zendeno.frontend.cpu.view.CpuMessages;
import com.zendeno.model.FilterDefinition;
import com.zendeno.model.imports.ImportEntry;
import com.zendeno.model.methods.ComplexityMethod;
import com.zendeno.model.methods.script.ScriptInterfaceDescriptor;
import com.zendeno.profiling.options.SessionJdkMode;

public class ComplexityScriptEditor extends MethodScriptPanel<ComplexityMethod>
{
    /**
     * Field initializers run after the super constructor returns, so getEditor already sees what
     * that constructor set up; the same object serves as both JDK and import provider.
     */
    private FilterDefinition scriptModel = new FilterDefinition (getEditor().getOwnerFrame().getScriptContext());

    public ComplexityScriptEditor(ComplexityMethodEditor methodEditor) {
        super(methodEditor);
    }

    protected ComplexityMethodEditor getEditor() {
        return ((ComplexityMethodEditor)super.getOwnerEditor());
    }

    @Override
    protected String getHeaderText() {
        return CpuMessages.getString("complexity.script.header.label");
    }

    @Override
    protected JdkProvider<SessionJdkMode> getJdkProvider() {
        return scriptModel;
    }

    @Override
    protected ImportProvider<ImportEntry> getImportProvider() {
        return scriptModel;
    }

    @Override
    protected ScriptSignature createSignature() {
        return new ScriptInterfaceDescriptor(ComplexityScript.class);
    }

    @Override
    protected ResultType getResultType() {
        return ResultType.INTEGER;
    }

    @Override
    protected ConfiguredMethodsEditor getOwnerEditor() {
        return getEditor();
    }

    @Override
    protected EditorOwner getEditorOwner() {
        return getEditor();
    }
}
