/*
 * Shared base for the inline async analyses, fixing their name, shortcut, request shape,
 * preconditions and empty check. Its callback rewrites the tree request before it is sent, setting
 * method aggregation, no roots, a copied merge configuration and the inline flag.
 * checkPreconditions runs five checks in a fixed order and stops at the first failure, showing one
 * dialog and returning false. Only when all five pass does it defer to the base checks. A result
 * of depth zero counts as empty, and the action is disabled whenever the freeze flag is passed as
 * true.
 */
package com.zendeno.frontend.actions3;

import com.welneria.framework.gui.KeyUtil;
import com.zendeno.core.calltree.async.AsyncTreeBuilder;
import com.zendeno.core.config.calltree.AggregationLevel;
import com.zendeno.core.config.calltree.MergeConfig;
import com.zendeno.core.config.calltree.Request;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.views.calltree.analysis.SessionSource;
import com.zendeno.frontend.views.calltree.analysis.ViewData;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.KeyStroke;

public abstract class InlineAsyncAction<R extends AsyncTreeBuilder.AsyncTreeResult, D extends ViewData<R>, V extends SessionSource<R, D>>
        extends AnalysisAction<V, R> {

    /**
     * The shortcut is E with the platform shortcut modifier plus Alt.
     */
    public static final KeyStroke INLINE_KEY = KeyStroke.getKeyStroke(KeyEvent.VK_E, KeyUtil.SHORTCUT_MASK | InputEvent.ALT_MASK);

    /**
     * The constructor is package-private, so only classes in this package can subclass it.
     */
    InlineAsyncAction() {
        putValue(NAME, FrontendMessages.getMessage("inline.async.action"));
        putValue(ACCELERATOR_KEY, INLINE_KEY);
        putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("inline.async.description"));
    }

    @Override
    public Consumer<Request<?>> createCallback() {
        // The tree is requested on method level, without roots and with a copy of the merge configuration
        return (request) -> {
            request.setAggregation(AggregationLevel.METHOD);
            request.setRoots((List) null);
            MergeConfig mergeConfig = request.getMergeConfig();
            // A null merge configuration is left as it is. A present one is replaced by a new
            // MergeConfig filled through copyFrom, so the request no longer holds the original
            // object.
            if (mergeConfig != null) {
                request.setMergeConfig(new MergeConfig().copyFrom(mergeConfig));
            }
            request.setInline(true);
        };
    }

    @Override
    protected boolean isEmptyResult(AsyncTreeBuilder.AsyncTreeResult result) {
        // Only a depth of exactly zero counts as empty, which selects the no-async-executions
        // message.
        return result.getDepth() == 0;
    }

    @Override
    protected String getEmptyMessage() {
        return FrontendMessages.getMessage("no.async.executions.found.message");
    }

    @Override
    protected SelectionType getSelectionType() {
        return SelectionType.NONE;
    }

    @Override
    public boolean allowsMultipleSelection() {
        // This analysis accepts a single selected node only.
        return false;
    }

    @Override
    public boolean checkPreconditions(AnalysisNode view) {
        // Choosing any thread group blocks the analysis, because it needs all threads; only a null
        // group passes.
        if (view.getThreadFilter().getGroup() != null) {
            DialogUtil.showMessage(getOwner(), FrontendMessages.getMessage("select.all.thread.groups.alert"),
                    FrontendMessages.getText("select.all.thread.groups.message",
                            "The inline execution site analysis can only be calculated for all threads.\n\n" +
                                    "Please select all thread groups and invoke the action again."), 2);
            return false;
        }

        // Each link of the context, toolbar and filter chain is checked for null, so a view
        // without a context or toolbar passes this check.
        if (view.getContext() != null && view.getContext().getToolbar() != null
                && view.getContext().getToolbar().getFilters() != null && !view.getContext().getToolbar().getFilters().isEmpty()) {

            DialogUtil.showMessage(getOwner(), FrontendMessages.getMessage("remove.call.tree.view.filter.alert"),
                    FrontendMessages.getText("remove.call.tree.view.filter.inline.async.message",
                            "The inline execution site analysis can not be calculated when a call tree view filter is set.\n\n" +
                                    "Please remove the call tree view filter and invoke the action again."), 2);
            return false;
        }

        if (!view.getViewFilter().isEmpty()) {
            DialogUtil.showMessage(getOwner(), FrontendMessages.getMessage("remove.view.filter.alert"),
                    FrontendMessages.getText("remove.view.filter.inline.async.message",
                            "The inline execution site analysis can not be calculated when a view filter is set.\n\n" +
                                    "Please remove the view filter and invoke the action again."), 2);
            return false;
        }

        // Removed nodes block the analysis only when the aggregation is not METHOD and the
        // removals are incomplete. With METHOD aggregation, or with no removals object at all, the
        // check passes.
        if (view.getAggregation() != AggregationLevel.METHOD && view.getRemovals() != null && !view.getRemovals().isComplete()) {
            DialogUtil.showMessage(getOwner(), FrontendMessages.getMessage("removed.nodes.with.aggregation.not.supported.alert"),
                    FrontendMessages.getText("removed.nodes.with.aggregation.not.supported.inline.async.message",
                            "The inline execution site analysis can not be calculated when nodes are removed from the tree " +
                                    " with an aggregation level other than \"Methods\".\n\n" +
                                    "Please add all nodes again or switch to \"Methods\" and invoke the action again."), 2);
            return false;
        }

        // A null or empty root list passes, and any root that is set stops the action.
        if (view.getRoots() != null && !view.getRoots().isEmpty()) {
            DialogUtil.showMessage(getOwner(), FrontendMessages.getMessage("remove.call.tree.root.alert"),
                    FrontendMessages.getText("remove.call.tree.root.inline.async.message",
                            "The inline execution site analysis can not be calculated when a call tree root is set.\n\n" +
                                    "Please remove the call tree root and invoke the action again."), 2);
            return false;
        }

        return super.checkPreconditions(view);
    }

    @Override
    public void updateEnabled(boolean nodeSelected, boolean canSynchronize, boolean callTreesPresent, boolean freeze) {
        // When freeze is true the action is disabled outright. Otherwise the base decides, with
        // freeze forced to false, so the base never receives a true freeze from this class.
        if (freeze) {
            setEnabled(false);
        } else {
            super.updateEnabled(nodeSelected, canSynchronize, callTreesPresent, false);
        }
    }
}
