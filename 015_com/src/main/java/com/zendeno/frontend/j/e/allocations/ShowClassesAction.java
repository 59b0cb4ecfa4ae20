/*
 * Menu action that loads the classes allocated at a selected call stack and shows them in an
 * AllocationClassesView. loadResult, hasNoResults, createContainer and populateView are the
 * untyped hooks of AnalysisAction; each one casts and forwards to a typed method here. Loading
 * asks the AllocationProvider for a query built from the node and its path samples, then runs that
 * query on the connection as an allocation-tree-classes command. Populating passes the result to
 * the view's showAllocations. The action is offered only when allocation recording is supported,
 * it is not reused, and whether it opens a new view depends on the constructor flag.
 */
package com.zendeno.frontend.j.e.allocations;

import com.welneria.framework.gui.NamedMenu;
import com.welneria.framework.gui.ResourceStrings;
import com.zendeno.core.command.CommandType;
import com.zendeno.core.command.request.query.TreeQuery;
import com.zendeno.core.command.result.ClassesResult;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.gui.base.GraphContainer;
import com.zendeno.frontend.views.ViewContainer;
import com.zendeno.frontend.views.common.analysis.actions.ActionSettings;
import com.zendeno.frontend.analysis.actions.AnalysisAction;
import com.zendeno.frontend.views.common.analysis.actions.AnalysisSelection;
import com.zendeno.frontend.calltree.CallStackNode;
import com.zendeno.frontend.calltree.tracking.ThreadTreeModel;
import com.zendeno.frontend.calltree.tracking.ThreadTreeNode;
import com.zendeno.frontend.views.memory.recording.AllocationSupport;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

public class ShowClassesAction extends AnalysisAction {

    /**
     * Alt plus the platform's menu shortcut modifier plus C.
     */
    public static final KeyStroke SHORTCUT_KEY = KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.ALT_MASK |
            NamedMenu.MENU_SHORTCUT_MASK);

    private AllocationProvider provider;
    /**
     * Copied into the action settings by configure.
     */
    private boolean openInNewView;

    public ShowClassesAction(AllocationProvider provider, boolean openInNewView) {
        this.provider = provider;
        this.openInNewView = openInNewView;
        putValue(NAME, "Show Classes");
        putValue(ACCELERATOR_KEY, SHORTCUT_KEY);
        putValue(SHORT_DESCRIPTION, "Show classes at this allocation spot in a new view");
    }

    protected ClassesResult loadClasses(AnalysisSelection selection) {
        // The selection must be a CallStackNode, and its tree node must be a ThreadTreeNode for
        // the frame lookup.
        CallStackNode spot = (CallStackNode) selection;

        TreeQuery query = provider.findAllocations(spot, ThreadTreeModel.getPathSamples((ThreadTreeNode)
                selection.getTreeNode()));

        // A null query from the provider means there is nothing to load, so null is returned
        // instead of running a command.
        if (query != null) {
            FrontendContext context = (FrontendContext) getTarget().getContext();
            return context.getConnection().execute(CommandType.ALLOCATION_TREE_CLASSES,
                    query, ClassesResult.class);
        } else {
            return null;
        }
    }

    /**
     * An empty class list counts as no result.
     */
    protected boolean hasNoClasses(ClassesResult result) {
        return result.getClasses().isEmpty();
    }

    @Override
    protected String getEmptyMessage() {
        return "No allocations were found at the selected call stack";
    }

    protected AllocationClassesView createView(ViewContainer viewContainer, AnalysisSelection selection) {
        // The action passes itself, so the new view's summary panel can return it as its analysis
        // action.
        return new AllocationClassesView(viewContainer, this);
    }

    protected void populateView(AllocationClassesView view, ClassesResult result, AnalysisSelection selection,
                                boolean update) {
        view.showAllocations(selection, result);
    }

    @Override
    protected boolean isReusable() {
        return false;
    }

    @Override
    public boolean isAvailable(AnalysisSelection selection) {
        // Both the base check and allocation support for the current context must pass.
        return super.isAvailable(selection) && AllocationSupport.isAllocationSupported(
                ResourceStrings.getDefault(), (FrontendContext) getTarget().getContext());
    }

    @Override
    protected void configure(ActionSettings settings) {
        settings.setOpenInNewView(openInNewView);
    }

    @Override
    protected void populateView(GraphContainer container, Object result, AnalysisSelection selection, boolean update) {
        populateView((AllocationClassesView) container, (ClassesResult) result, selection, update);
    }

    @Override
    protected GraphContainer createContainer(ViewContainer viewContainer, AnalysisSelection selection) {
        return createView(viewContainer, selection);
    }

    @Override
    protected boolean hasNoResults(Object result) {
        return hasNoClasses((ClassesResult) result);
    }

    @Override
    protected Object loadResult(AnalysisSelection selection) {
        return loadClasses(selection);
    }
}
