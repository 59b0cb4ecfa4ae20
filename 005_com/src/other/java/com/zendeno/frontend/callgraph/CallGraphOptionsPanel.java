/*
 * First-phase panel that collects the thread selection, thread status and aggregation level, plus
 * three checkboxes for carrying over the call tree's root, view filter and removed nodes. Each
 * extra is returned only when its box is ticked and the chosen aggregation level equals the call
 * tree's level in the thread selection manager; otherwise the getter yields null, or an empty
 * RemovalPlan for the node filter. refresh copies the CPU view's current state into the controls
 * and hides checkboxes that have nothing to carry over, while reset reloads the thread list. Every
 * setting is reached through the parent dialog's owning view and its frame.
 */
package com.zendeno.frontend.callgraph;

import com.welneria.framework.gui.MessageLabel;
import com.welneria.framework.wizard.PhasedDialog;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.calltree.request.CallTreeScope;
import com.zendeno.core.calltree.request.MethodCallRecordingType;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.model.ViewFilter;
import com.zendeno.frontend.EventBus;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.Messages2;
import com.zendeno.frontend.sections.CpuView;
import com.zendeno.frontend.calltree2.ThreadSelectionManager;
import com.zendeno.frontend.noderemoval.RemovalPlan;
import com.zendeno.frontend.cpu.view.CpuMessages;
import com.zendeno.frontend.d.display.AggregationLevelComboBox;
import com.zendeno.frontend.d.b.thread.ThreadChooser;
import com.zendeno.frontend.d.b.thread.ThreadListModel;
import com.zendeno.frontend.d.b.thread.ThreadSelection;
import com.zendeno.frontend.d.b.thread.ThreadStatusChooser;

import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class CallGraphOptionsPanel extends AbstractCallGraphView {

  private static final String CLASS_NAME = CallGraphOptionsPanel.class.getName(); 

  private ThreadChooser threadSelectionBox;
  private ThreadStatusChooser threadStatusBox;
  private AggregationLevelComboBox aggregationBox;

  private JCheckBox rootCheckBox;
  private JCheckBox viewFilterCheckBox;
  private JCheckBox removeNodesCheckBox;

  public CallGraphOptionsPanel(CallGraphDialog parent) {
    super(parent, CLASS_NAME);

    buildPanel();
  }

  public ThreadSelection getThreadSelection() {
    return threadSelectionBox.getSelection();
  }

  /**
   * Same value as getThreadSelection().getValue(), read from the chooser's current selection.
   */
  public Object getThreadSelectionValue() {
    return threadSelectionBox.getSelection().getValue();
  }

  public CallTreeScope getThreadStatus() {
    return threadStatusBox.getStatus();
  }

  public AggregationLevel getAggregationLevel() {
    return aggregationBox.getSelectedLevel();
  }

  public CallGraphDialog getCallGraphDialog() {
    return (CallGraphDialog)super.getParentDialog();
  }

  public List<ObjectLocation> getRootNodes() {

    // Null unless the extras apply and the root box is ticked; CallGraphDialog passes the result
    // straight into the ProbeRequest.
    return isExtrasEnabled() && rootCheckBox.isSelected()? getRootNodeList(): null;
  }

  public String getFilterName() {
    ViewFilter filter = getViewFilter();

    // Null whenever getViewFilter is null, that is, when the extras don't apply or the box is
    // unticked.
    return filter != null? filter.getText(): null;
  }

  public ViewFilter getViewFilter() {
    return isExtrasEnabled() && viewFilterCheckBox.isSelected()? getViewFilterObject(): null;
  }

  public RemovalPlan getNodeFilter() {
    // Falls back to a new, empty RemovalPlan instead of null, so callers can always call
    // getOptions on the result.
    return isExtrasEnabled() && removeNodesCheckBox.isSelected()? getNodeFilterSetting(): new RemovalPlan();
  }

  private RemovalPlan getNodeFilterSetting() {
    return getSettings().getTreeModel();
  }

  private List<ObjectLocation> getRootNodeList() {
    return getSettings().getCallTreeNodes();
  }

  private ViewFilter getViewFilterObject() {
    return getSettings().getFrontendContext().getEventBus().getCurrentViewFilter();
  }

  private CpuView getSettings() {
    return getCallGraphDialog().getPlatformPadding().getFrame();
  }

  public void refresh() {
    ThreadSelectionManager manager = getSettings().getThreadSelectionManager();

    // The saved selection is applied only when the chooser has entries.
    if (threadSelectionBox.getItemCount() > 0) {
      threadSelectionBox.setSelectedItem(manager.getSelectedItem2());
    }

    threadStatusBox.setSelectedItem(manager.getSelectedThread());

    EventBus bus = ((FrontendContext) getCallGraphDialog().getPlatformPadding().getFrontendContext()).getEventBus();
    // The status chooser is marked unavailable when the recording type is ASYNC_SAMPLING.
    threadStatusBox.setUnavailable(bus.getProfileSettings().getRecordingType() == MethodCallRecordingType.ASYNC_SAMPLING);
    threadStatusBox.setFilter(bus.getActiveFilter());
    aggregationBox.setSelectedItem(manager.getAggregation());

    // Visibility only hides boxes with nothing to carry over; the getters check isExtrasEnabled
    // and isSelected, not visibility.
    rootCheckBox.setVisible(getRootNodeList() != null);
    // The current view filter must be non-null here, since isEmpty is called on it directly.
    viewFilterCheckBox.setVisible(!getViewFilterObject().isEmpty());

    RemovalPlan nodeFilter = getNodeFilterSetting();
    // Hidden both when the removal plan is null and when it is empty.
    removeNodesCheckBox.setVisible(nodeFilter != null && !nodeFilter.isEmpty());
  }

  @Override
  public void reset() {
    // The thread list is reloaded before the base reset runs.
    refreshThreadList();
    super.reset();
  }

  public void setButtonsEnabled(boolean enabled) {
    applyButton.setEnabled(enabled);
    resetButton.setEnabled(enabled);
  }

  @Override
  protected JPanel createContent() {

    // With hidemode 3, hidden checkboxes take no space in the layout.
    JPanel content = new JPanel(new MigLayout("insets 0, wrap, hidemode 3", "[][grow]"));
    content.add(new MessageLabel(CpuMessages.text("cpu.graph.options.screen.label", "The call graph can be calculated for all threads, a thread group or a single thread as well as for any aggregation level. The thread status selection determines the meaning of times that are displayed in the call graph.")), "growx, spanx");
    content.add(new JLabel(Messages2.getString("thread.selection.label")), "newline para");
                
    content.add(threadSelectionBox, "growx");

    content.add(new JLabel(Messages2.getString("thread.status.label")));
    content.add(threadStatusBox, "growx");

    content.add(new JLabel(Messages2.getString("aggregation.level.label")), "newline para");
    content.add(aggregationBox, "growx");
    content.add(rootCheckBox, "spanx, newline para");
    content.add(viewFilterCheckBox, "spanx");
    content.add(removeNodesCheckBox, "spanx");

    return content;
  }

  @Override
  protected String getTitle() {
    return CpuMessages.getString("select.options.for.call.graph.label");
  }

  @Override
  protected void initComponents() {
    super.initComponents();

    // This phase uses only the apply and reset buttons, so the extra and run buttons are hidden.
    extraButton.setVisible(false);
    runButton.setVisible(false);
    threadSelectionBox = new ThreadChooser();
    threadStatusBox = new ThreadStatusChooser();

    // The second argument comes from the CPU frame's isJfr flag.
    aggregationBox = new AggregationLevelComboBox(true, getCallGraphDialog().getPlatformPadding().getFrame().isJfr());

    // All three boxes start ticked, so any extra that applies is used unless the user unticks it.
    rootCheckBox = new JCheckBox(CpuMessages.getString("use.root.from.call.tree.checkbox"), true);
    viewFilterCheckBox = new JCheckBox(CpuMessages.getString("use.view.filter.from.call.tree.checkbox"), true);
    removeNodesCheckBox = new JCheckBox(CpuMessages.getString("remove.nodes.from.call.tree.checkbox"), true);

  }

  @Override
  protected void bindListeners() {
    super.bindListeners();

    // Re-evaluated on every aggregation change. For example, switching away from the call tree's
    // level disables all three boxes, and their getters then yield null or an empty plan.
    aggregationBox.addActionListener(e -> {
      rootCheckBox.setEnabled(isExtrasEnabled());
      viewFilterCheckBox.setEnabled(isExtrasEnabled());
      removeNodesCheckBox.setEnabled(isExtrasEnabled());
    });
  }

  // The call tree options only apply when the call tree's aggregation level is selected
  private boolean isExtrasEnabled() {
    // Compares the two levels by reference; this is the only gate on the extras apart from the
    // checkboxes themselves.
    return getSettings().getThreadSelectionManager().getAggregation() == aggregationBox.getSelectedLevel();
  }

  private void refreshThreadList() {
    FrontendContext ctx = (FrontendContext) getCallGraphDialog().getPlatformPadding().getFrontendContext();
    ThreadSelectionManager manager = ctx.getServices().getService(CpuView.class).getThreadSelectionManager();

    // The thread list and the selected index are read inside one synchronized block on the manager
    // and set into the model together.
    synchronized (manager) {
      List threads = manager.getThreads();
      int value = manager.getThreadIndex();

      ((ThreadListModel)threadSelectionBox.getModel()).setElements(threads, value);
    }
  }

  @Override
  public PhasedDialog getParentDialog() {
    return getCallGraphDialog();
  }
}
