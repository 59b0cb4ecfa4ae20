/*
 * Menu action that runs an outgoing calls analysis for the method selected in a hot spot view and
 * shows it in a CumulatedOutgoingAnalysis view, bound to the shortcut key plus Alt+G.
 * ResultDataAction drives it through createResult, createNodeView and the message methods. The
 * cumulated flag is true unless the one-argument constructor passes false, and is reported through
 * isCumulated.
 */
package com.zendeno.frontend.analysis.actions;

import com.welneria.framework.gui.TitledMenu;
import com.zendeno.core.analysis.OutgoingCallsAnalysis;
import com.zendeno.core.analysis.OutgoingCallsAnalysis.OutgoingCallsResult;
import com.zendeno.core.heap.CallTreeNode;
import com.zendeno.frontend.sections.BaseView;
import com.zendeno.frontend.toplevel.common.CommonViewsMessages;
import com.zendeno.frontend.analysis.view.CumulatedOutgoingAnalysis;

import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;

public class CumulatedOutgoingCallsAction extends ResultDataAction<OutgoingCallsResult, CumulatedOutgoingAnalysis>
{
    public static final KeyStroke shortcut = KeyStroke.getKeyStroke(KeyEvent.VK_G, KeyEvent.ALT_DOWN_MASK | TitledMenu.SHORTCUT_MASK);
    /**
     * Set once in the constructor; read only through isCumulated.
     */
    private boolean cumulated;

    public CumulatedOutgoingCallsAction()
    {
        this(true);
    }

    public CumulatedOutgoingCallsAction(boolean cumulated)
    {
        this.cumulated = cumulated;
        setActionName(CommonViewsMessages.getString("calculate.cumulated.outgoing.calls.action"));
        putValue(Action.ACCELERATOR_KEY, shortcut);
        putValue(Action.SHORT_DESCRIPTION, CommonViewsMessages.getString("calculate.cumulated.outgoing.calls.description"));
    }

    @Override
    protected OutgoingCallsResult createResult(CallTreeNode callTreeNode, HotspotBase hotspotBase)
    {
        // Only a method node as selection can be analysed; the tree, its method, the inverted
        // merged flag and the view's thread id go into the analysis.
        if (hotspotBase.getSelectionPath() instanceof ActionNode.MethodNode methodNode)
            return new OutgoingCallsAnalysis().analyze(callTreeNode, methodNode.getMethod(),
                    !hotspotBase.isMerged(), hotspotBase.getThreadId());
        // Any other selection type, including a missing one, ends here with IllegalStateException.
        throw new IllegalStateException("Selection path is not of type Method");
    }

    @Override
    protected TargetScope getTargetScope()
    {
        // No node scope is targeted, unlike the recursion action, which targets the parent.
        return TargetScope.NONE;
    }

    @Override
    protected CumulatedOutgoingAnalysis createNodeView(BaseView owner, HotspotBase hotspotBase)
    {
        return new CumulatedOutgoingAnalysis(owner, hotspotBase, this);
    }

    @Override
    protected String getTaskTitle()
    {
        return CommonViewsMessages.getString("calculating.cumulated.outgoing.calls");
    }

    @Override
    public boolean isCumulated()
    {
        return cumulated;
    }

    @Override
    protected boolean hasResults(OutgoingCallsResult result)
    {
        return false;
    }

    @Override
    protected String describeResult(OutgoingCallsResult result)
    {
        // The same not-found text is returned whatever the result holds.
        return CommonViewsMessages.getString("no.occurrences.of.method.found.message");
    }
}
