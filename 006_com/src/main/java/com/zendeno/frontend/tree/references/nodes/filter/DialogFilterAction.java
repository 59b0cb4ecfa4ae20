/*
 * Filter action that gets a filter script from a dialog. computeResult opens the dialog for the
 * current context and returns its request, unless the session is not live or the user cancels.
 * createTask adds the dialog's script text to the report.
 */
package com.zendeno.frontend.tree.references.nodes.filter;

import com.welneria.framework.gui.AppFrame;
import com.zendeno.core.comm.c.request.EvaluationRequest;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.views.heapwalker.HeapWalkerView;
import com.zendeno.frontend.i.c.details.FilterSelectionReport;
import com.zendeno.frontend.filters2.FilterContext;
import com.zendeno.frontend.filters2.FilterScriptEditDialog;
import com.zendeno.frontend.heapwalker.references3.OutgoingReferencesView;
import com.zendeno.session.SessionProvider;
import com.zendeno.session.SessionWrapper;

import java.util.List;

public class DialogFilterAction extends AbstractFilterAction
{
    private FilterScriptEditDialog dialog;

    public DialogFilterAction(OutgoingReferencesView owner)
    {
        super(owner);
    }
    
    @Override
    protected EvaluationRequest computeResult(FilterContext filterContext)
    {
        HeapWalkerView heapWalkerView = getSession();
        if(!heapWalkerView.checkLiveSession())
        {
            return null;
        }
        AppFrame fr = heapWalkerView.getHostWindow();
        // The dialog is kept and reused while the host window stays the same; a different window
        // gets a new dialog.
        if(dialog == null || dialog.getOwner() != fr)
        {
            dialog = new FilterScriptEditDialog(fr, new SessionWrapper((SessionProvider) heapWalkerView.getSession()), (FrontendFrame) getSession().getSession());
        }
        // The content is rebuilt on every use with the current object limit and filter context,
        // before the dialog is shown.
        dialog.setItem(getLimit(heapWalkerView), filterContext);
        dialog.buildContent();
        dialog.setVisible(true);
        if(!dialog.isCanceled())
        {
            return dialog.buildRequest();
        }
        else
        {
            return null;
        }
    }

    @Override
    protected FilterSelectionReport createTask(EvaluationRequest request, FilterContext filterContext, List selectedSettings)
    {
        // dialog is set here because createTask only runs after computeResult returned a request,
        // which needs the dialog.
        return new FilterSelectionReport(getSession(), filterContext, selectedSettings, request, dialog.getScriptText());
    }
}
