/*
 * Asks for the members of the selected collection, optionally including keys after asking the
 * user, and shows them in a collection-contents view. The key choice is stored on the result view
 * before the request is sent.
 */
package com.zendeno.frontend.referencegraph.actions;

import com.welneria.framework.gui.YesNo;
import com.zendeno.core.messages.TimedFlagsMessage;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.heapwalker.SelectionStep;
import com.zendeno.frontend.views.details.CollectionContentsView;
import com.zendeno.frontend.views.details.ReferenceChainPanel;
import com.zendeno.frontend.pathtogc.PathSelection;
import com.zendeno.frontend.views.heapwalker.panels.referencegraph.PathToGcView;

import java.awt.event.ActionEvent;
import java.util.List;

public class CollectionMembersAction extends SelectionAction {
    /**
     * False by default, so the user is not asked unless setIncludeKeys(true) was called.
     */
    private boolean includeKeys;

    public CollectionMembersAction(PathToGcView view) {
        super(view);
    }

    public void setIncludeKeys(boolean includeKeys) {
        this.includeKeys = includeKeys;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        super.actionPerformed(e);

        // Keys stay excluded unless the flag is set and the user answers yes.
        boolean keys = false;
        if (includeKeys)
            keys = IconLoader.ask(getContext(),
                    "Confirm including keys",
                    "Also include keys in the data set?",
                    YesNo.YES,
                    YesNo.NO,
                    3).isYes();

        // Only the id resolved from the selection's lookup is sent, along with the key choice and
        // the current snapshot id.
        TimedFlagsMessage request = new TimedFlagsMessage(getHeapWalker().getCurrentObjectSet().getSnapshotId(),
                getSelectedItemSet().getLookup().getId(), keys, true);

        SelectionStep content = createResult();

        // createResult may return the generic instance panel instead. Only a
        // CollectionContentsView is told the key choice, and it must be told before the request is
        // made.
        if (content instanceof CollectionContentsView)
            ((CollectionContentsView) content).setIncludeKeys(keys);

        getContext().request(request, content);
    }

    @Override
    protected ReferenceChainPanel buildResult(List<PathSelection> items) {
        return new CollectionContentsView(items, getHeapWalker(), getView().getGraphModel());
    }

    @Override
    protected String getDescription() {
        return "Collection members";
    }
}
