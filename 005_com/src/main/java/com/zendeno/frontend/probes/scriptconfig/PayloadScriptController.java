/*
 * Script editor for one intercepted method, configured entirely from its owning
 * PayloadInterceptionList. It takes the JDK settings and the JDK mode selector from the probe
 * editor dialog, reached through the list, the page and the root page. Every editor opened from
 * one dialog therefore works against the same JDK configuration. Scripts are generated as single
 * methods based on ProbeScript. TypeRef.STRING_TYPE is supplied as the filter type, in line with
 * the page's help text asking the script to return a payload string.
 */
package com.zendeno.frontend.probes.scriptconfig;

import com.welneria.framework.gui.grid.editors.EditorContext;
import com.welneria.codegen.SingleMethodGenerator;
import com.welneria.codegen.SourceGenerator;
import com.welneria.codegen.TypeRef;
import com.welneria.b.b.settings.EnumSelector;
import com.welneria.b.b.settings.SettingsHolder;
import com.zendeno.agent.scripts.ProbeScript;
import com.zendeno.settings3.JdkInfo;
import com.zendeno.b.probe.ScriptEntryPoint;
import com.zendeno.settings2.JdkMode;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.panels.components.methodselect.MethodScriptEditor;
import com.zendeno.frontend.methodselect.ScriptTablePanel;

public class PayloadScriptController extends MethodScriptEditor<ScriptEntryPoint> {
    public PayloadScriptController(PayloadInterceptionList list) {
        super(list);
    }

    protected PayloadInterceptionList getInterceptionList() {
        // The cast holds because the only constructor takes a PayloadInterceptionList.
        return (PayloadInterceptionList) super.getOwner();
    }

    @Override
    protected SettingsHolder<JdkInfo> createScriptTypes() {
        return getInterceptionList().getInterceptionPage().getRootPage().getJdkSettings();
    }

    @Override
    protected EnumSelector<JdkMode> createScriptSource() {
        return getInterceptionList().getInterceptionPage().getRootPage().getJdkModeSelector();
    }

    protected String getHeaderText() {
        return FrontendMessages.getMessage("payload.script.header.label");
    }

    @Override
    protected SourceGenerator createScriptLoader() {
        return new SingleMethodGenerator(ProbeScript.class, true);
    }

    @Override
    protected TypeRef createScriptFilter() {
        return TypeRef.STRING_TYPE;
    }

    /**
     * Narrows the owner type and returns the same list object that getEditorContext returns, so
     * both views of the owner stay one instance.
     */
    @Override
    protected ScriptTablePanel getOwner() {
        return getInterceptionList();
    }

    @Override
    protected EditorContext getEditorContext() {
        return getInterceptionList();
    }
}
