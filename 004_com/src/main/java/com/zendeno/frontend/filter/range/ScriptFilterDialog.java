/*
 * Script-based heap walker filter dialog: open takes the criteria, shows their description as the
 * header and opens an editor for a boolean eval script built from them. buildFilter, which
 * getFilter delegates to, turns the edited script text into a script FilterRequest for the same
 * candidates. open must run before buildFilter, since buildFilter reads the stored criteria.
 */
package com.zendeno.frontend.filter.range;

import com.welneria.framework.gui.BaseFrame;
import com.zendeno.backend.ScriptContext;
import com.zendeno.core.comm.request.filter.FilterRequest;
import com.zendeno.core.events.ReferenceChainEntry;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.heapwalker.dialogs.ScriptEditDialog;
import com.zendeno.frontend.view.settings.ScriptSettings;

import java.util.List;

import javax.swing.Icon;

public class ScriptFilterDialog extends ScriptEditDialog {

    private static final Icon icon = FrontendUtil.loadImage("heap_walker_filter_48.png");

    private FilterCriteria criteria;

    public ScriptFilterDialog(BaseFrame parent, ScriptContext context, MainWindow mainWindow) {
        super(parent, context, mainWindow);
    }

    public void open(int filterId, FilterCriteria criteria) {
        // Stored so that buildFilter can later reuse the same candidate list the header describes.
        this.criteria = criteria;
        setHeaderText(criteria.describeCriteria(FilterType.SCRIPT));

        super.openScript(filterId, criteria.toEvalFilter());
    }

    public FilterRequest buildFilter() {
        List<ReferenceChainEntry> candidates = criteria.getCandidates();
        // Combines the dialog's filter id, the candidates, the default script settings, the fixed
        // package name string and the current script text into one request.
        return FilterRequest.createScriptFilter(getFilterId(), candidates, ScriptSettings.getDefault(),
            "com.zendeno.agent", getScriptEditor().getScriptText());
    }

    protected String getHeaderLabel() {
        return FrontendMessages.getMessage("filter.script.header.label");
    }

    protected String getDialogId() {
        return "FilterScriptEditDialog";
    }

    protected Icon getIcon() {
        return icon;
    }

    @Override
    public Object getFilter() {
        return buildFilter();
    }

}
