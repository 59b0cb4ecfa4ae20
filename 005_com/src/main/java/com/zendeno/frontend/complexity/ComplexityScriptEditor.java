/*
 * Script editor for a complexity method. It takes its JDK mode and JDK info settings from one
 * SessionSettings built from the owning session's method settings, generates code through an
 * EvalScriptWriter for ComplexityScript, and declares a long result type. Every panel lookup
 * resolves to the ConfiguredMethodsPanel given to the constructor.
 */
package com.zendeno.frontend.complexity;

import com.welneria.codegen.SourceGenerator;
import com.welneria.codegen.TypeRef;
import com.welneria.b.b.settings.EnumSelector;
import com.welneria.b.b.settings.SettingsHolder;
import com.welneria.framework.gui.tables.EditListPanel;
import com.zendeno.agent.scripts.ComplexityScript;
import com.zendeno.frontend.methodselect.ScriptEditorDialog;
import com.zendeno.frontend.methodselect.ScriptTablePanel;
import com.zendeno.frontend.cpu.view.CpuMessages;
import com.zendeno.settings.SessionSettings;
import com.zendeno.settings2.JdkMode;
import com.zendeno.settings3.JdkInfo;
import com.zendeno.b.a.signature.ComplexityScriptMethod;
import com.zendeno.b.a.signature.ScriptMethodList;

public class ComplexityScriptEditor extends ScriptEditorDialog<ComplexityScriptMethod> {

    private SessionSettings scripts;

    public ComplexityScriptEditor(ConfiguredMethodsPanel panel) {
        super(panel);
        // Built once per editor and returned by both createScriptSource and createScriptTypes.
        this.scripts = new SessionSettings(getMethodsPanel().getOwnerSession().getMethodSettings());
    }

    /**
     * Calls the superclass updateColors, not the override below; that override calls this method,
     * so calling this.updateColors here would recurse without end.
     */
    protected ConfiguredMethodsPanel getMethodsPanel() {
        return (ConfiguredMethodsPanel) super.updateColors();
    }

    @Override
    protected String getHeaderText() {
        return CpuMessages.getString("complexity.script.header.label");
    }

    @Override
    protected EnumSelector<JdkMode> createScriptSource() {
        return scripts;
    }

    @Override
    protected SettingsHolder<JdkInfo> createScriptTypes() {
        return scripts;
    }

    @Override
    protected SourceGenerator createScriptLoader() {
        return new ScriptMethodList.EvalScriptWriter(ComplexityScript.class);
    }

    @Override
    protected TypeRef createScriptFilter() {
        // The script's value is typed as long.
        return TypeRef.LONG_TYPE;
    }

    @Override
    protected ScriptTablePanel updateColors() {
        return getMethodsPanel();
    }

    @Override
    protected EditListPanel getListPanel() {
        return getMethodsPanel();
    }
}
