/*
 * Opens an instance listing for the classes selected in a ClassesView, choosing both the kind of
 * description and the query that fills it. A one-shot byClassId flag, set beforehand through
 * setByClassId, switches the query from a list of the selected items to an identifier query built
 * from summed statistics, and it is cleared after each completed run. The description is a
 * PackagesView when package aggregation shows at least one package group, otherwise a
 * ClassesDescription; both go to owner.runQuery together.
 */
package com.zendeno.frontend.allocation.table.action;

import com.zendeno.core.model.ClassData;
import com.zendeno.core.model.ItemGroup;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.request.params.IdentifierMessage;
import com.zendeno.core.request.params.ItemListMessage;
import com.zendeno.core.request.params.Query;
import com.zendeno.core.util.collections.primitive.SampleCounter;
import com.zendeno.core.util.collections.primitive.SampleCounterImpl;
import com.zendeno.frontend.SessionPanel;
import com.zendeno.frontend.heapwalker.views.ClassesView;
import com.zendeno.frontend.nested.view.actions.BaseViewAction;
import com.zendeno.frontend.description.ClassObjectListSection;
import com.zendeno.frontend.description.ClassesDescription;
import com.zendeno.frontend.description.PackagesView;

import java.awt.event.ActionEvent;
import java.util.Arrays;

public class ShowInstancesAction extends BaseViewAction
{
    private ClassesView owner;

    /**
     * Holds only for the next actionPerformed, which resets it to false at its end.
     */
    private boolean byClassId;

    public ShowInstancesAction(ClassesView owner)
    {
        super(owner);
        this.owner = owner;
    }

    public void setByClassId(boolean b)
    {
        byClassId = b;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        ClassData[] data = owner.getSelectedClasses();
        // With no selection the action returns before the superclass handler runs and leaves
        // byClassId unchanged.
        if (data == null)
        {
            return;
        }
        super.actionPerformed(e);
        boolean hasPackages = false;
        // Package groups are looked for only under package aggregation, and the scan stops at the
        // first one found.
        if (owner.getAggregationLevel() == AggregationLevel.PACKAGE)
        {
            for (ClassData item : data)
            {
                if (item instanceof ItemGroup.PackageGroup)
                {
                    hasPackages = true;
                    break;
                }
            }
        }
        ClassObjectListSection description;
        if (hasPackages)
        {
            description = new PackagesView(data, byClassId, owner.getHeapWalker().getDescriptionContext());
        } else
        {
            description = new ClassesDescription(
                    data,
                    byClassId,
                    owner.getHeapWalker().getDescriptionContext());
        }

        Query message;
        if (byClassId)
        {
            SessionPanel sessionPanel = owner.getHeapWalker().getDescriptionContext().getSessionPanel();
            SampleCounter totalStats = new SampleCounterImpl();
            for (ClassData item : data)
            {
                // Only items visible in the session panel add their stats to the total; e.g. with
                // three selected classes of which one is hidden, two contribute.
                if (item.isVisibleIn(sessionPanel)) {
                    totalStats.add(item.getStats());
                }
            }
            message = new IdentifierMessage(0, totalStats, IdentifierMessage.IdType.CLASS_ID);
        } else
        {
            // Without byClassId the selected items themselves are sent, tagged with the owner's
            // session id.
            message = new ItemListMessage(owner.getSessionId(), Arrays.asList(data), false);
        }

        owner.runQuery(message, description);
        // Reset so the next run defaults to the item-list query unless setByClassId(true) is
        // called again.
        byClassId = false;
    }
}
