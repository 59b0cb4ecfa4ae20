/*
 * Script editor for split-script entries of a SplitScriptTablePanel. JDK settings and the JDK mode
 * selector come from the owner of the table's SplitMethodsView. Scripts are written through an
 * EvalScriptWriter for SplitScript, and the filter type is String.
 */
package com.zendeno.frontend.methodselect;

import com.welneria.codegen.SourceGenerator;
import com.welneria.codegen.TypeRef;
import com.welneria.b.b.settings.EnumSelector;
import com.welneria.b.b.settings.SettingsHolder;
import com.zendeno.agent.scripts.SplitScript;
import com.zendeno.settings3.JdkInfo;
import com.zendeno.settings2.JdkMode;
import com.zendeno.b.a.signature.ScriptMethodList;
import com.zendeno.b.a.signature.SplitScriptMethod;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.panels.SettingsView;

public class SplitScriptEditor extends ScriptEditorDialog<SplitScriptMethod>
{
    public SplitScriptEditor(SplitScriptTablePanel callSiteTablePanel)
    {
        super(callSiteTablePanel);
    }

    @Override
    protected SplitScriptTablePanel getOwner()
    {
        return (SplitScriptTablePanel) super.getOwner();
    }

    private SettingsView getSettings()
    {
        // Goes back through getOwner on every call and relies on the owning table's parent
        // component being a SplitMethodsView.
        return getOwner().getSettings();
    }

    @Override
    protected SettingsHolder<JdkInfo> createScriptTypes()
    {
        // The JDK settings and the mode selector in createScriptSource are both looked up anew on
        // each call through the settings view's owner.
        return getSettings().getOwner().getJdkSettings();
    }

    @Override
    protected EnumSelector<JdkMode> createScriptSource()
    {
        return getSettings().getOwner().getJdkModeSelector();
    }

    @Override
    protected String getHeaderText()
    {
        return FrontendMessages.getMessage("split.script.header.label");
    }

    @Override
    protected SourceGenerator createScriptLoader()
    {
        return new ScriptMethodList.EvalScriptWriter(SplitScript.class);
    }

    @Override
    protected TypeRef createScriptFilter()
    {
        return TypeRef.STRING_TYPE;
    }
}
