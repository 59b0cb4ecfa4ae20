/*
 * A controller for the payload interception list that plugs probe-specific pieces into the generic
 * EntryListController. Class and method lookups come from the ScriptProbeEditor, reached through
 * the owning panel and its page. Scripts are edited against the ProbeScript interface with the
 * PROBE_PAYLOAD script type. The owning PayloadScriptListPanel serves both as the list panel and
 * as the editor host.
 */
package com.zendeno.frontend.probes.config.pages;

import com.welneria.core.classes.providers.ClassProvider;
import com.welneria.core.classes.providers.MethodProvider;
import com.welneria.core.scripts.InterfaceScriptContext;
import com.welneria.core.scripts.ScriptContext;
import com.welneria.core.scripts.ScriptType;
import com.welneria.framework.gui.table.editing.EditorHost;
import com.zendeno.agent.scripts.ProbeScript;
import com.zendeno.config.classes.ClassEntry;
import com.zendeno.config.probes.ScriptProbeEntry;
import com.zendeno.config.signatures.MethodSignature;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.tags.common.entries.EntryListController;
import com.zendeno.frontend.tags.common.entries.EntryListPanel;

public class PayloadScriptListController extends EntryListController<ScriptProbeEntry> {

    public PayloadScriptListController(PayloadScriptListPanel listPanel) {
        super(listPanel);
    }

    /**
     * Casts the base class's list panel; the cast holds because the only constructor takes a
     * PayloadScriptListPanel.
     */
    protected PayloadScriptListPanel getOwner() {
        return (PayloadScriptListPanel) super.getListPanel();
    }

    @Override
    protected ClassProvider<ClassEntry> getClassProvider() {
        // Walks from owner to page to session on every call, so the provider is whatever the
        // session holds at that moment.
        return getOwner().getPage().getSession().getClassProvider();
    }

    @Override
    protected MethodProvider<MethodSignature> getMethodProvider() {
        return getOwner().getPage().getSession().getMethodProvider();
    }

    @Override
    protected String getScriptTitle() {
        return FrontendMessages.getMessage("payload.script.header.label");
    }

    @Override
    protected ScriptContext createScriptContext() {
        // Payload scripts are set up against the ProbeScript interface.
        return new InterfaceScriptContext(ProbeScript.class, true);
    }

    @Override
    protected ScriptType getScriptType() {
        return ScriptType.PROBE_PAYLOAD;
    }

    @Override
    protected EntryListPanel getListPanel() {
        // Both this and getEditorHost hand back the same owner panel.
        return getOwner();
    }

    @Override
    protected EditorHost getEditorHost() {
        return getOwner();
    }

}
