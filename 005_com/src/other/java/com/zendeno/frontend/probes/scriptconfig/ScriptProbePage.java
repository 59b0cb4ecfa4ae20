/*
 * Base for the script probe wizard pages, giving each page typed access to its
 * ScriptProbeEditorDialog. The probe being edited is fetched from the dialog's initSources on
 * every getProbeConfig call, not cached per page. getSession returns null unless a page overrides
 * it.
 */
package com.zendeno.frontend.probes.scriptconfig;

import com.zendeno.b.probe.ScriptProbe;
import com.zendeno.frontend.editor.list.AbstractConfigPage;
import com.zendeno.frontend.probes.ScriptProbeEditorDialog;

public abstract class ScriptProbePage extends AbstractConfigPage {
    protected ScriptProbePage(ScriptProbeEditorDialog dialog, String pageId) {
        super(dialog, pageId);
    }

    public ScriptProbeEditorDialog getRootPage() {
        return (ScriptProbeEditorDialog) getDialog();
    }

    protected ScriptProbe getProbeConfig() {
        return getRootPage().initSources();
    }

    public String getSession() {
        return null;
    }
}
