/*
 * Shows the current call tree filter state as a form: the selected thread, aggregation level,
 * thread status, view filter text, call tree root and removed nodes. The constructor builds the UI
 * by calling createComponents, layoutComponents and afterLayout in that order. Subclasses hook in
 * through shouldBuild, showsAggregation, applyBorder, addExtraRows and afterLayout. setSelection
 * stores a new selection and pushes it to each display component, so it must only run after the UI
 * exists.
 */
package com.zendeno.frontend.views3;

import com.welneria.framework.gui.Dimens;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingLafUtils.Edge;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.comm.message.ThreadStatus2;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.widgets.ThreadIcons;
import com.zendeno.frontend.selector.threads.ThreadListRenderer;
import com.zendeno.frontend.selector.threads.ThreadStatusRenderer;
import com.zendeno.frontend.calltree2.CallTreeContext;
import com.zendeno.frontend.calltree2.RemovedNodesPanel;
import com.zendeno.frontend.calltree2.ResetRootPanel;
import com.zendeno.frontend.calltree2.ViewFilterField;
import com.zendeno.frontend.views.base.calltree.nodes.TreeNodeModel;

import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.CompoundBorder;

import net.miginfocom.swing.MigLayout;

public class FilterPanel extends JPanel
{
    private ThreadStatusRenderer renderer;
    private JLabel threadLabel;
    private JLabel threadStatusLabel;
    private JLabel aggregationLabel;
    private ResetRootPanel rootSelector;
    private RemovedNodesPanel removedNodesSelector;
    private ViewFilterField viewFilters;

    private Object thread;
    private ThreadStatus2 threadStatus;
    private List<ObjectLocation> threads;
    private TreeNodeModel treeNode;
    private AggregationLevel aggregationLevel;
    private SessionFrame session;
    private CallTreeContext panelModel;

    public FilterPanel(SessionFrame session, CallTreeContext panelModel) {
        this.session = session;
        this.panelModel = panelModel;
        if (shouldBuild()) {
            buildUi();
        }
    }
    
    /**
     * Return false to skip building in the constructor; buildUi then has to be called later,
     * before any setSelection.
     */
    protected boolean shouldBuild() {
        return true;
    }

    /**
     * The order matters: layout adds the components that createComponents made, and afterLayout
     * runs once everything has been added.
     */
    protected void buildUi() {
        createComponents();
        layoutComponents();
        afterLayout();
    }

    public Object getThread() {
        return thread;
    }
    
    public ThreadStatus2 getThreadStatus() {
        return threadStatus;
    }
    
    public AggregationLevel getAggregationLevel() {
        return aggregationLevel;
    }
    

    public List<ObjectLocation> getThreads() {
        return threads;
    }

    public TreeNodeModel getTreeNode() {
        return treeNode;
    }

    /**
     * Stores the selection, then refreshes each display. Thread and thread status are optional:
     * when either is null, its label is hidden rather than updated, and hidemode 3 in the layout
     * lets the hidden cell take no space. aggregationLevel is read directly, so it must not be
     * null.
     */
    public void setSelection(AggregationLevel aggregationLevel, Object thread, ThreadStatus2 threadStatus, List<ObjectLocation> threads, TreeNodeModel treeNode, String name) {
        this.aggregationLevel = aggregationLevel;
        this.thread = thread;
        this.threadStatus = threadStatus;
        this.threads = threads;
        this.treeNode = treeNode;
        
        aggregationLabel.setText(aggregationLevel.getDisplayName());
        aggregationLabel.setIcon(ThreadIcons.getAggregationIcon(aggregationLevel));
        
        if (thread != null) {
            threadLabel.setIcon(ThreadListRenderer.getIcon(thread));
            threadLabel.setText(ThreadListRenderer.getLabel(thread));
        }
        threadLabel.setVisible(thread != null);
        
        if (threadStatus != null) {
            // The status renderer only computes the icon, text and gap for the status; its
            // returned component is discarded and those values are copied onto the plain label.
            renderer.getListCellRendererComponent(null, threadStatus, 0, false, false);
            threadStatusLabel.setIcon(renderer.getIcon());
            threadStatusLabel.setText(renderer.getText());
            threadStatusLabel.setIconTextGap(renderer.getIconTextGap());
        }
        threadStatusLabel.setVisible(threadStatus != null);
        
        rootSelector.setRoot(threads, aggregationLevel);
        
        removedNodesSelector.setRemovedNodes(treeNode, aggregationLevel);
        
        viewFilters.setFilterText(name);

        // The border variant depends on whether the thread has an icon, so it is recomputed on
        // every selection.
        updateBorder(ThreadListRenderer.getIcon(thread) != null);
    }

    protected void createComponents() {
        renderer = new ThreadStatusRenderer();
        threadLabel = new JLabel();
        threadStatusLabel = new JLabel();
        aggregationLabel = new JLabel();
        rootSelector = new ResetRootPanel(session, panelModel.getRootButtonFactory(), false);
        removedNodesSelector = new RemovedNodesPanel(panelModel.getActionFactory(), false);
        viewFilters = new ViewFilterField(panelModel, false);
        // Applies the border for the no-icon case until the first selection; this runs last
        // because it needs all three labels to exist.
        updateBorder(false);
    }

    public JLabel getThreadStatusLabel() {
        return threadStatusLabel;
    }

    protected SessionFrame getSession() {
        return session;
    }

    /**
     * Chooses the border variant by whether a thread icon is shown; applyBorder then puts it on
     * the three labels.
     */
    private void updateBorder(boolean hasThreadIcon) {
        applyBorder(Dimens.createBorder(hasThreadIcon ? 0 : 1));
    }
    
    protected void applyBorder(CompoundBorder emptyBorder) {
        threadLabel.setBorder(emptyBorder);
        aggregationLabel.setBorder(emptyBorder);
        threadStatusLabel.setBorder(emptyBorder);
    }

    protected void layoutComponents() {
        // Uses two columns, or four when showsAggregation is true. With four, thread selection and
        // aggregation level share the first row and wrap moves thread status to the second. With
        // two, each label and value pair gets its own row. The three selector rows start with
        // newline and span all columns.
        setLayout(new MigLayout(SwingLafUtils.insetsFor(Edge.TOP) + ", wrap, hidemode 3", "[][grow]" + (showsAggregation() ? "unrel[][]" : "")));
        addFilterRows();
        addExtraRows();
    }
    
    protected CallTreeContext getPanelModel() {
        return panelModel;
    }
    
    /**
     * Subclasses return false to drop the second label and value column pair; the aggregation row
     * is still added and then lands on a row of its own.
     */
    protected boolean showsAggregation() {
        return true;
    }

    protected void addFilterRows() {
        add(SwingLafUtils.labelFor(new JLabel("Thread selection:"), threadLabel));
        add(threadLabel, "growx, h " + Dimens.ROW_HEIGHT);
        
        add(new JLabel("Aggregation level:"));
        add(aggregationLabel, "growx, h " + Dimens.ROW_HEIGHT);
        
        add(SwingLafUtils.labelFor(new JLabel("Thread status:"), threadStatusLabel));
        add(threadStatusLabel, "growx, h " + Dimens.ROW_HEIGHT);

        // newline forces a fresh row even when the thread status row still has free cells.
        add(SwingLafUtils.labelFor(new JLabel("View filters:"), viewFilters), "newline");
        add(viewFilters, "growx, spanx, h " + Dimens.ROW_HEIGHT);
        
        add(SwingLafUtils.labelFor(new JLabel("Call tree root:"), rootSelector), "newline");
        add(rootSelector, "growx, spanx, h " + Dimens.ROW_HEIGHT);

        add(SwingLafUtils.labelFor(new JLabel("Removed nodes:"), removedNodesSelector), "newline");
        add(removedNodesSelector, "growx, spanx, h " + Dimens.ROW_HEIGHT);
    }
    
    /**
     * Empty hook for subclasses to add rows below the standard ones.
     */
    protected void addExtraRows() {
    }
    
    protected void afterLayout() {
    }
}
