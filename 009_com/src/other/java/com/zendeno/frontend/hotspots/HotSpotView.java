/*
 * Abstract base for hot spot views: a time tree that shows backtraces rather than a call tree,
 * creates its nodes as HotSpotInvocationNode, and uses HotSpotTreeRenderer and HotSpotBacktraceTab
 * for rendering and the legend. initialize registers the view as a listener on the session
 * manager, when there is one, and on the profiling state; a session change then calls
 * setRunning(false). open records a time base before showing a node, and updateModel later uses
 * that base, reduced by each sample start, as the total time in absolute mode. Subclasses supply
 * setRunning and restoreSettings, and readSettings calls restoreSettings after the base settings.
 */
package com.zendeno.frontend.hotspots;

import com.welneria.framework.gui.tree.NodeCellRenderer;
import com.welneria.framework.gui.tree.NodeTreeModel;
import com.zendeno.cli.ExportItem;
import com.zendeno.core.heap.MethodInfo;
import com.zendeno.frontend.MainFrame;
import com.zendeno.frontend.Messages;
import com.zendeno.frontend.base.stacktrace.SessionListener;
import com.zendeno.frontend.stacktrace.SessionManager;
import com.zendeno.frontend.sections.BaseView;
import com.zendeno.frontend.toplevel.common.CommonViewsMessages;
import com.zendeno.frontend.analysis.actions.ActionNode;
import com.zendeno.frontend.analysis.actions.HotspotBase;
import com.zendeno.frontend.analysis.actions.InlineAsyncHotSpotsAction;
import com.zendeno.frontend.analysis.actions.ResultViewAction;
import com.zendeno.frontend.analysis.actions.ViewActionOptions;
import com.zendeno.frontend.calltree.node.CallTreeModel;
import com.zendeno.frontend.toplevel.common.calltree.CallTreeNode;
import com.zendeno.frontend.calltree.node.CallTreeView;
import com.zendeno.frontend.calltree.node.ProfileModel;
import com.zendeno.frontend.toplevel.common.calltree.TimeOffset;
import com.zendeno.frontend.toplevel.common.threadtree.TimeTreeBase;
import com.zendeno.startup.session.Bootstrap;

import java.util.List;
import java.util.Properties;

import javax.swing.tree.TreeCellRenderer;

public abstract class HotSpotView extends TimeTreeBase implements SessionListener
{
    /**
     * startTime keeps the value given to open, while adjustedTime starts equal to it and shrinks
     * with each subtracted sample start. Opening at 1000 and then updating with a sample start of
     * 200 leaves startTime at 1000 and adjustedTime at 800.
     */
    private long startTime, adjustedTime;
    
    protected HotSpotView (BaseView context)
    {
        super(context);
    }

    public abstract void setRunning (boolean running);

    protected abstract boolean restoreSettings (Properties props);

    @Override
    public void sessionChanged ()
    {
        setRunning(false);
    }

    @Override
    public CallTreeNode createNode (com.zendeno.core.heap.CallTreeNode coreNode, CallTreeModel model)
    {
        return new HotSpotInvocationNode(coreNode, model);
    }

    @Override
    public void onShow ()
    {
        super.onShow();

        ProfileModel model = getProfileModel();
        // The profile model can be null, and then no refresh happens.
        if (model != null)
            model.refresh();

        refreshSelection(true);
    }

    public void onHide ()
    {
        refreshSelection(false);
    }

    protected void refreshSelection (boolean scroll)
    {
        // The updater is reset on every show and hide, before the profiling state is checked.
        getUpdater().reset();

        MainFrame mainFrame = (MainFrame) getFrame();
        // Scrolling and setRunning(false) happen only while profiling is active and the status is
        // the string "enabled". onShow passes true to allow scrolling; onHide passes false.
        if (mainFrame.getProfilingState().isActive() && getStatus().equals("enabled"))
        {
            if (scroll)
                scrollToSelection();
            setRunning(false);
        }
    }

    @Override
    public boolean acceptsCommand (String instruction)
    {
        // By default only the instruction "threads" matches, and only while the view is showing.
        return isTabNamed(instruction) && isShowing();
    }

    protected boolean isTabNamed (String instruction)
    {
        return instruction.equals("threads");
    }

    /**
     * Synchronized on the view, so two open calls cannot interleave their time base update and
     * node display.
     */
    public synchronized void open (com.zendeno.core.heap.CallTreeNode coreNodeInfo, long time, boolean viewOpened)
    {
        setTimeBase(time);
        
        super.showNode(coreNodeInfo, viewOpened, null);
    }

    protected void setTimeBase (long time)
    {
        // Both fields are reset, so any sample starts already subtracted from adjustedTime are
        // dropped.
        startTime = time;
        adjustedTime = time;
    }

    protected long getBaseTime ()
    {
        return startTime;
    }

    @Override
    protected boolean isBacktraceTree ()
    {
        return true;
    }

    @Override
    public boolean hasHotSpots ()
    {
        return true;
    }

    @Override
    public boolean isCallTree ()
    {
        return false;
    }

    @Override
    public TreeCellRenderer createLegendRenderer ()
    {
        return new HotSpotBacktraceTab(this);
    }

    @Override
    public NodeCellRenderer createNodeRenderer (NodeTreeModel treeModel, TreeCellRenderer delegate)
    {
        return new HotSpotTreeRenderer(this, treeModel, delegate);
    }

    @Override
    protected boolean usesTimeBase ()
    {
        return true;
    }

    @Override
    public boolean readSettings (Properties p, Bootstrap bootstrap)
    {
        // Loading stays set until the base and subclass settings both succeed. Each failing step
        // returns false at once and skips the steps after it.
        setLoading(true);

        if (!super.readSettings(p, bootstrap))
            return false;

        if (!restoreSettings(p))
            return false;

        setLoading(false);
        setRunning(false);

        restoreViewState(bootstrap, p);

        return true;
    }

    @Override
    protected void addExportItems (List<ExportItem> items)
    {
        super.addExportItems(items);
        // The inherited exportItem is appended after the base class items.
        items.add(exportItem);
    }

    @Override
    protected void initialize ()
    {
        super.initialize();
        SessionManager sessionManager = getSessionManager();
        // The session listener is added only when a session manager exists. The profiling state
        // listener is always added, through the cast to MainFrame.
        if (sessionManager != null)
            sessionManager.addListener(this);
        MainFrame mainFrame = (MainFrame) getFrame();
        mainFrame.getProfilingState().addListener(this);
    }

    @Override
    protected CallTreeView.Settings createSettings ()
    {
        return new CallTreeView.Settings();
    }

    @Override
    public String getMenuName ()
    {
        return CommonViewsMessages.getString("hot.spots.menu");
    }

    @Override
    protected void updateModel (CallTreeModel model, TimeOffset sampleStart)
    {
        // The subtraction builds up over calls: starting at 1000, two updates with sample start
        // 200 leave adjustedTime at 600. It happens only when a sample start is given and
        // isSubtractingTime is true, which it is by default.
        if (sampleStart != null && isSubtractingTime())
            adjustedTime -= sampleStart.getTime();

        // In absolute mode the reduced adjustedTime becomes the model's total time; otherwise the
        // sample start is passed on to populateWithOffset.
        if (usesAbsoluteTimes())
        {
            model.setTotalTime(adjustedTime);
            populate(model);
        }
        else
        {
            populateWithOffset(model, sampleStart);
        }
    }

    protected boolean isSubtractingTime ()
    {
        return true;
    }

    @Override
    protected String getAverageColumnName ()
    {
        return Messages.getString("average.time.column");
    }

    public String getNodeSuffix ()
    {
        return "";
    }

    @Override
    public void addActions (List<ResultViewAction> actions)
    {
        // The inline async action is offered only when a profile model exists.
        if (getProfileModel() != null)
            actions.add(new InlineAsyncHotSpotsAction());
    }

    @Override
    public HotspotBase createHotspot (ActionNode coreNode, List<MethodInfo> methodInfos, ViewActionOptions viewActionOptions)
    {
        // No hotspot object is created here; callers receive null.
        return null;
    }
}
