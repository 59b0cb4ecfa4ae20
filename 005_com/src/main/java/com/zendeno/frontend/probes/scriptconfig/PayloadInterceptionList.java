/*
 * Table of the methods a script probe intercepts, built on the generic ScriptTablePanel through
 * two factory overrides. createScriptController returns a PayloadScriptController bound to this
 * list. createPayloadEntry returns a fresh ScriptEntryPoint for each new row. The owning
 * PayloadInterceptionPage is handed to the superclass and recovered by casting getOwner, which
 * also leads to the dialog's settings view.
 */
package com.zendeno.frontend.probes.scriptconfig;

import com.zendeno.b.probe.ScriptEntryPoint;
import com.zendeno.b.a.signature.MethodSpec;
import com.zendeno.frontend.panels.SettingsView;
import com.zendeno.frontend.panels.components.methodselect.MethodScriptEditor;
import com.zendeno.frontend.panels.components.methodselect.ScriptEditorHost;
import com.zendeno.frontend.methodselect.ScriptTablePanel;

public class PayloadInterceptionList extends ScriptTablePanel {
    public PayloadInterceptionList(PayloadInterceptionPage owner, ScriptEditorHost host) {
        super(host, owner);
    }

    /**
     * The cast holds because the constructor accepts only a PayloadInterceptionPage as owner.
     */
    public PayloadInterceptionPage getInterceptionPage() {
        return (PayloadInterceptionPage) getOwner();
    }

    protected PayloadScriptController createPayloadScriptController() {
        return new PayloadScriptController(this);
    }

    protected ScriptEntryPoint createScriptEntryPoint() {
        return new ScriptEntryPoint();
    }

    public SettingsView getSettingsModel() {
        return ((PayloadInterceptionPage) getOwner()).getRootPage().getSettingsView();
    }

    @Override
    protected MethodScriptEditor createScriptController() {
        return createPayloadScriptController();
    }

    @Override
    protected MethodSpec createPayloadEntry() {
        return createScriptEntryPoint();
    }
}
