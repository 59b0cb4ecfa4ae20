/*
 * The base for the script probe wizard pages. It exposes the wizard as a ScriptProbeEditor and the
 * ScriptProbe being edited, and returns null as the next page id unless a subclass overrides
 * getNextPageId.
 */
package com.zendeno.frontend.probes.config.pages;

import com.zendeno.config.probes.ScriptProbe;
import com.zendeno.frontend.tags.common.wizard.ProbeEditorBase;
import com.zendeno.frontend.probes.ScriptProbeEditor;

public abstract class ProbeConfigPage extends ProbeEditorBase {

    protected ProbeConfigPage(ScriptProbeEditor session, String className) {
        super(session, className);
    }

    public ScriptProbeEditor getSession() {
        return (ScriptProbeEditor) getWizard();
    }

    protected ScriptProbe getProbeConfig() {
        return getSession().getScriptProbe();
    }

    public String getNextPageId() {
        return null;
    }
}
