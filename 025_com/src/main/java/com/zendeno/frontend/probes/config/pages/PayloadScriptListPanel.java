/*
 * An entry list panel for payload interceptions, bound to a PayloadInterceptionsPage. Its factory
 * overrides create a PayloadScriptListController and new ScriptProbeEntry rows, and casting the
 * parent page back gives access to the editor session and its configuration panel.
 */
package com.zendeno.frontend.probes.config.pages;

import com.zendeno.config.methods.IgnoredMethod;
import com.zendeno.config.probes.ScriptProbeEntry;
import com.zendeno.frontend.tags.ConfigPanel;
import com.zendeno.frontend.tags.common.entries.EntryListContext;
import com.zendeno.frontend.tags.common.entries.EntryListController;
import com.zendeno.frontend.tags.common.entries.EntryListPanel;

public class PayloadScriptListPanel extends EntryListPanel {

    public PayloadScriptListPanel(PayloadInterceptionsPage page, EntryListContext context) {
        // The base constructor takes the context first and the page second, the reverse of this
        // constructor's parameter order.
        super(context, page);
    }

    public PayloadInterceptionsPage getPage() {
        return (PayloadInterceptionsPage) getParentPage();
    }

    protected PayloadScriptListController createEditor() {
        return new PayloadScriptListController(this);
    }

    protected ScriptProbeEntry createScript() {
        return new ScriptProbeEntry();
    }

    public ConfigPanel getProbeSettings() {
        return ((PayloadInterceptionsPage) getParentPage()).getSession().getConfigPanel();
    }

    @Override
    protected EntryListController createListController() {
        return createEditor();
    }

    @Override
    protected IgnoredMethod createEntry() {
        // New entries are ScriptProbeEntry instances even though the declared return type is
        // IgnoredMethod.
        return createScript();
    }

}
