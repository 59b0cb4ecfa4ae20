/*
 * Edits the script of a complexity method, which computes the integer n for a call from its
 * parameters. It sits inside a ConfiguredMethodsPanel and reports that panel as both its owner
 * panel and its edit list. A single SessionProvider, built from the method source's session,
 * serves as both the value provider and the environment provider for the script editor. The
 * editor's template comes from ComplexityScript.
 */
package com.zendeno.frontend.complexity;

import com.welneria.editor.model.providers.EnvironmentProvider;
import com.welneria.editor.model.providers.ValueProvider;
import com.welneria.editor.source.ClassReference;
import com.welneria.editor.source.TemplateSource;
import com.welneria.framework.gui.listedit.EditList;
import com.zendeno.agent.scripts.ComplexityScript;
import com.zendeno.settings.SessionProvider;
import com.zendeno.export.JdkInstallation;
import com.zendeno.launch.JdkOverrideMode;
import com.zendeno.viewfilter.method.ComplexityMethod;
import com.zendeno.viewfilter.method.ScriptTemplate;
import com.zendeno.frontend.settings.panels.methods.MethodConfigPanelBase;
import com.zendeno.frontend.settings.panels.methods.MethodListPanelBase;

public class ComplexityScriptPanel extends MethodListPanelBase<ComplexityMethod>
{
    private SessionProvider scriptModel;

    public ComplexityScriptPanel(ConfiguredMethodsPanel panel) {
        super(panel);
        // Runs after super(panel), so the owner panel is already reachable through getMethodList.
        scriptModel = new SessionProvider(getMethodList().getMethodSource().getSession());
    }

    protected ConfiguredMethodsPanel getMethodList() {
        return (ConfiguredMethodsPanel) super.getOwnerPanel();
    }

    @Override
    protected String getLabelText() {
        return "Script returning the complexity as an integer:";
    }

    @Override
    protected ValueProvider<JdkOverrideMode> getValueProvider() {
        return scriptModel;
    }

    @Override
    protected EnvironmentProvider<JdkInstallation> getEnvironmentProvider() {
        return scriptModel;
    }

    @Override
    protected TemplateSource getTemplateSource() {
        return new ScriptTemplate(ComplexityScript.class);
    }

    @Override
    protected ClassReference getDefaultClassReference() {
        return ClassReference.DEFAULT;
    }

    @Override
    protected MethodConfigPanelBase getOwnerPanel() {
        return getMethodList();
    }

    @Override
    protected EditList getEditList() {
        return getMethodList();
    }
}
