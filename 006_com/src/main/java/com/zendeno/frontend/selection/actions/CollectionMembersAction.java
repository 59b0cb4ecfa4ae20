/*
 * Opens the members of one selected collection object as a new object set, with or without its
 * keys. If asking is turned on with setIncludeKeys, actionPerformed first asks the user about
 * keys. It then builds a request from the current set number and the first selected id, makes the
 * result view, and hands both to the owning reference view.
 */
package com.zendeno.frontend.selection.actions;

import com.welneria.framework.gui.YesNo;
import com.zendeno.core.comm.c.request.OptionalLongResponse;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.heapwalker.SelectionStep;
import com.zendeno.frontend.i.c.details.CollectionContentsReport;
import com.zendeno.frontend.i.c.details.ReferenceSection;
import com.zendeno.frontend.heapwalker.references.AbstractReferenceView;

import java.awt.event.ActionEvent;
import java.util.List;

public class CollectionMembersAction extends SelectionAction
{
    /**
     * This only decides whether the user is asked; the value sent is the local answer in
     * actionPerformed.
     */
    private boolean includeKeys;

    public CollectionMembersAction(AbstractReferenceView owner)
    {
        super(owner);
    }

    public void setIncludeKeys(boolean includeKeys)
    {
        this.includeKeys = includeKeys;
    }

    public void actionPerformed(ActionEvent e)
    {
        super.actionPerformed(e);

        // Stays false when asking is off, so keys are left out without a prompt.
        boolean includeKeys = false;
        if (this.includeKeys)
        {
            includeKeys =
                    ((YesNo)FrontendUtil.askEnumOption(getOwner(), 
                                                       "Also include keys in the data set?",
                                                       YesNo.YES,
                                                       YesNo.NO,
                                                       3)).isYes();
        }

        // Only the first selected id is used; with an empty selection, next() throws
        // NoSuchElementException.
        OptionalLongResponse message =
                new OptionalLongResponse(getSession().getCurrentObjectSet().getSetNumber(), (Long)getSelectedIds().iterator().next(), includeKeys, true);
        SelectionStep result = getResultView();
        
        // The report gets the same flag that went into the request; other result views, such as
        // the fallback ObjectSection, do not.
        if (result instanceof CollectionContentsReport) {
        	((CollectionContentsReport)result).setIncludeKeys(includeKeys);
        }
        
		getOwner().setObjectSet(message, result);
    }

    protected ReferenceSection createView(List list)
    {
        return new CollectionContentsReport(list, getSession(), getHost().getResultTable());
    }

    protected String getTitle()
    {
        return "Collection members";
    }
}
