/*
 * Dialog for editing a heap walker filter script and turning the edited text into a script filter
 * request. setFilter() must be called first: it stores the describer, passes on its SCRIPT
 * description and selects the method signature built by createCondition(). getResult() then builds
 * the request from that describer's chain and the details panel text.
 */
package com.zendeno.frontend.filter.value;

import com.welneria.framework.gui.CascadingFrame;
import com.zendeno.core.messages.EvaluationRequest;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.script.dialog.ScriptCompiler;
import com.zendeno.frontend.views4.AbstractResultPanel;
import com.zendeno.settings.SessionProvider;

import javax.swing.Icon;

public class FilterScriptEditDialog extends AbstractResultPanel{

    private static final Icon SCRIPT_ICON = IconLoader.loadIcon("heap_walker_filter_48.png");

    private FilterDescriber filter;

    public FilterScriptEditDialog(CascadingFrame parent, SessionProvider sessionProvider,
            SessionFrame session) {
        super(parent, sessionProvider, session);
    }

    /**
     * Sets the describer before the base-class selection, because later calls to
     * createSummaryPanel read it.
     */
    public void setFilter(int type, FilterDescriber filter){
        this.filter = filter;
        stripGenerics(filter.describe(ValueType.SCRIPT));
        super.setSelection(type, filter.createCondition());
    }

    public EvaluationRequest createSummaryPanel() {
        // The selected index serves as the request's message ID, and the details panel text is
        // sent as the script source. The chain comes from the describer set in setFilter.
        return EvaluationRequest.createScriptFilter(getSelectedIndex(), filter.getFilters(), ScriptCompiler.getScriptDir(), "com.zendeno.agent",
                getDetailsPanel().getText());
    }

    @Override
    protected String getHeading() {
        return "Filter script:";
    }

    @Override
    protected String getPreferenceKey() {
        return "FilterScriptEditDialog";
    }

    @Override
    protected Icon getDialogIcon() {
        return SCRIPT_ICON;
    }

    @Override
    public Object getResult() {
        return createSummaryPanel();
    }
}
