/*
 * Defines an action that computes backtraces from a call tree node and opens an AnalysisPanel for
 * the result. buildSource picks the computation from the analysis's view parameters. Tree
 * parameters use the selected class name, and scoped parameters use the method name, thread value
 * and time selections. The action puts the session into backtrace mode. Its enabled state follows
 * the detached, running, save-allowed and offline flags. isValidNode, describeNode and createPanel
 * are protected hooks, and by default isValidNode rejects every source.
 */
package com.zendeno.frontend.analysis.views.backtrace.action;

import com.welneria.framework.gui.KeyModifiers;
import com.zendeno.core.analysis.CallTreeBuilder;
import com.zendeno.core.analysis.CallTreeSource;
import com.zendeno.core.model.CallTreeNode;
import com.zendeno.frontend.analysis.AnalysisContext;
import com.zendeno.frontend.bookmarks.CommonMessages;
import com.zendeno.frontend.analysis.options.AnalysisPanel;
import com.zendeno.frontend.export.ViewComponent;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;

public class CalculateBacktracesAction extends AnalysisAction
{
    /**
     * The stroke is B with Alt combined with the platform shortcut modifier from KeyModifiers.
     */
    public static final KeyStroke ACCELERATOR_KEY = KeyStroke.getKeyStroke(KeyEvent.VK_B, InputEvent.ALT_DOWN_MASK | KeyModifiers.SHORTCUT_MASK);
    
    /**
     * This value is fixed at construction and reported by isBacktracesEnabled. The no-argument
     * constructor passes true.
     */
    private boolean backtracesEnabled;

    public CalculateBacktracesAction()
    {
        this(true);
    }

    public CalculateBacktracesAction(boolean backtracesEnabled)
    {
        this.backtracesEnabled = backtracesEnabled;
        setTitle(CommonMessages.getString("calculate.backtraces.to.method.action"));
        putValue(Action.ACCELERATOR_KEY, ACCELERATOR_KEY);
        putValue(Action.SHORT_DESCRIPTION, CommonMessages.getString("calculate.backtraces.to.method.description"));
    }

    protected CallTreeBuilder.BacktraceSource buildSource(CallTreeNode node, CallTreeAnalysis analysis)
    {
        ViewParameters viewParameters = analysis.getSelection();
        // This pattern switch has no default, so the language requires ViewParameters to be sealed
        // with these two permitted cases. The explicit null case turns a null selection into an
        // IllegalStateException instead of the NullPointerException the switch would otherwise
        // throw.
        return switch (viewParameters) {
            case ViewParameters.TreeViewParameters treeViewParameters : {
                var className = treeViewParameters.selection().getClassName();
                // The last argument is the negation of isAggregated, so a non-aggregated analysis
                // passes true.
                yield new CallTreeBuilder().calculateBacktraces(node, className, !analysis.isAggregated());
            }
            case ViewParameters.ScopedViewParameters timeViewParameters : {
                String methodName = timeViewParameters.methodName();
                int threads = timeViewParameters.threads();
                // Scoped parameters are usable only with a TimeCallTreeAnalysis, because the time
                // selections come from it. Any other analysis type falls through to the exception.
                if (analysis instanceof TimeCallTreeAnalysis) {
                    TimeCallTreeAnalysis timeCallTreeAnalysis = (TimeCallTreeAnalysis)analysis;
                    var selections = timeCallTreeAnalysis.getSelections();
                    yield new CallTreeBuilder().calculateTimeBacktraces(node, selections, methodName, threads);
                }
                throw new IllegalStateException("viewParameters must be TimeAnalysisViewParameters");
            }
            case null : {
                throw new IllegalStateException("viewParameters must not be null");
            }
        };
    }

    protected boolean isValidNode(CallTreeBuilder.BacktraceSource sourceNode)
    {
        // By default isValid, which delegates here, reports every source as invalid.
        return false;
    }

    protected String describeNode(CallTreeBuilder.BacktraceSource callTreeNode)
    {
        throw new IllegalStateException();
    }

    protected AnalysisPanel createPanel(AnalysisContext analysisContext, CallTreeAnalysis callTreeAnalysis)
    {
        return new AnalysisPanel(analysisContext, callTreeAnalysis, this);
    }

    @Override
    protected AnalysisModes.Mode getAnalysisMode()
    {
        return AnalysisModes.Mode.NONE;
    }

    @Override
    protected String getTitle()
    {
        return CommonMessages.getString("calculating.backtraces.analysis");
    }

    @Override
    protected void configureSession(AnalysisSession session)
    {
        super.configureSession(session);
        session.setBacktraceMode(true);
    }

    @Override
    public boolean isBacktracesEnabled()
    {
        return this.backtracesEnabled;
    }

    @Override
    public void updateEnabledState(boolean analysisRunning, boolean saveAllowed, boolean isDetached, boolean treeVisible)
    {
        // Offline mode counts as false when no analysis view is attached.
        boolean offlineMode = this.getAnalysisView() != null && this.getAnalysisView().getSession().getConfig().isOfflineMode();
        // Checks run in order: detached disables, running enables, online follows saveAllowed, and
        // offline disables. For example, a view that is not detached, not running and online with
        // saveAllowed false ends up disabled. A view that is running is enabled even when
        // saveAllowed is false.
        if (isDetached) {
            this.setEnabled(false);
            return;
        }
        if (analysisRunning) {
            this.setEnabled(true);
            return;
        }
        if (!offlineMode) {
            this.setEnabled(saveAllowed);
            return;
        }
        this.setEnabled(false);
    }

    @Override
    protected String getDescription(CallTreeSource source)
    {
        // The cast matches createSource, which returns buildSource's BacktraceSource.
        return this.describeNode((CallTreeBuilder.BacktraceSource)source);
    }

    @Override
    protected CallTreeSource createSource(CallTreeNode sourceNode, CallTreeAnalysis analysis)
    {
        return this.buildSource(sourceNode, analysis);
    }

    @Override
    protected ViewComponent createView(AnalysisContext context, CallTreeAnalysis analysis)
    {
        return this.createPanel(context, analysis);
    }

    @Override
    protected boolean isValid(Object node)
    {
        // Any object that is not a BacktraceSource makes this cast throw ClassCastException.
        return this.isValidNode((CallTreeBuilder.BacktraceSource)node);
    }
}
