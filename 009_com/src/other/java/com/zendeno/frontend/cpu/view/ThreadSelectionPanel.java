/*
 * Shows the current CPU view selection as labeled rows for thread status, selected thread,
 * aggregation level, view filters, call tree roots and removed nodes. The constructor runs
 * buildUi, which creates the components, lays them out and then calls afterLayout, unless a
 * subclass returns false from isBuildOnConstruct and calls buildUi itself. setSelection stores the
 * selection state and updates every row from it. Subclasses shape the layout through
 * useSplitLayout, hasStatusRow, layoutSelectors, applyBorder, onLayoutDone and afterLayout.
 */
package com.zendeno.frontend.cpu.view;

import com.welneria.framework.gui.EdtRunner;
import com.welneria.framework.gui.GuiDefaults;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.core.source.model.ThreadStateKind;
import com.zendeno.core.events.ProfilerServices;
import com.zendeno.core.heap.MethodInfo;
import com.zendeno.core.source.model.NameFormat;
import com.zendeno.frontend.stacktrace.AggregationCellRenderer;
import com.zendeno.frontend.threads.ThreadListCellRenderer;
import com.zendeno.frontend.MainFrame;
import com.zendeno.frontend.Messages;
import com.zendeno.frontend.calltree.node.ProfileModel;
import com.zendeno.frontend.cpu.common.calltree.ViewFiltersPanel;
import com.zendeno.frontend.cpu.common.calltree.RemovedNodesPanel;
import com.zendeno.frontend.cpu.common.calltree.CallTreeRootPanel;
import com.zendeno.frontend.cpu.common.calltree.column.ColumnSet;

import java.awt.Component;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.CompoundBorder;

import net.miginfocom.swing.MigLayout;

public class ThreadSelectionPanel extends JPanel {
  public static final String THREAD_SELECTION_PROPERTY = "threadSelection";
  public static final String THREAD_STATUS_PROPERTY = "threadStatus";
  private StyledLabel selectionLabel;
  private ThreadLabelPanel threadStatusPanel;
  private JLabel aggregationLabel;
  private CallTreeRootPanel callTreeRootSelector;
  private RemovedNodesPanel removedNodesSelector;
  private ViewFiltersPanel viewFilters;
  private Object selectedSource;
  private ThreadStateKind threadInfo;
  private List<MethodInfo> threads;
  private ColumnSet aggregationLevel;
  private NameFormat selectedSourceKey;
  private MainFrame frontend;
  private ProfileModel parentView;

  public ThreadSelectionPanel(MainFrame aFrontend, ProfileModel aParentView) {
    frontend = aFrontend;
    parentView = aParentView;
    // This runs inside the constructor, before any subclass field initializers, so a subclass that
    // needs its own fields set first can return false here and call buildUi later.
    if (isBuildOnConstruct()) {
      buildUi();
    }
  }

  protected boolean isBuildOnConstruct() {
    return true;
  }

  protected void buildUi() {
    // Components must exist before buildLayout adds them to the panel, and afterLayout runs last
    // as a hook that does nothing here.
    createComponents();
    buildLayout();
    afterLayout();
  }

  public Object getSelectedSource() {
    return selectedSource;
  }

  public ThreadStateKind getThreadInfo() {
    return threadInfo;
  }

  public NameFormat getSelectedSourceKey() {
    return selectedSourceKey;
  }

  public List<MethodInfo> getThreads() {
    return threads;
  }

  public ColumnSet getAggregationLevel() {
    return aggregationLevel;
  }

  /**
   * aSelectedSourceKey must be non-null because its display name is read directly. The fields are
   * stored before the widgets are updated because setThreads reads selectedSourceKey.
   */
  public void setSelection(NameFormat aSelectedSourceKey, Object aSelectedSource, ThreadStateKind aThreadInfo, List<MethodInfo> aThreads, ColumnSet aAggregationLevel, String aViewFilter, ProfilerServices aFilter, boolean aOfflineFlag) {
    selectedSourceKey = aSelectedSourceKey;

    selectedSource = aSelectedSource;
    threadInfo = aThreadInfo;
    aggregationLevel = aAggregationLevel;

    // GUI elements
    aggregationLabel.setText(aSelectedSourceKey.getDisplayName());
    aggregationLabel.setIcon(AggregationCellRenderer.rendererFor(aSelectedSourceKey));
    // With a null source the label keeps its old icon and text but is hidden below, and hidemode 3
    // gives the hidden label no space in the layout.
    if (aSelectedSource != null) {
      selectionLabel.setIcon(ThreadListCellRenderer.iconFor(selectedSource));
      StyledLabelBuilder.setStyledText(selectionLabel, ThreadListCellRenderer.text(aSelectedSource, getFrontend().getSessionContext().getDisplayOptions(), true));
    }
    selectionLabel.setVisible(aSelectedSource != null);
    // The filter and offline flag reach the status panel before the thread info so rendering uses
    // the current values. A null thread info leaves the old text in place and the row is hidden.
    threadStatusPanel.setSource(aFilter, aOfflineFlag);
    threadStatusPanel.setThreadInfo(aThreadInfo);
    threadStatusPanel.setVisible(aThreadInfo != null);

    setThreads(aThreads);
    removedNodesSelector.setRemovedNodes(aAggregationLevel, aSelectedSourceKey);
    viewFilters.setViewFilter(aViewFilter);

    // The border follows whether the selected source has an icon and is recomputed on every
    // selection.
    setBorderEnabled(ThreadListCellRenderer.iconFor(aSelectedSource) != null);
  }

  /**
   * setSelection also calls this. Called alone, it reuses the key stored by the last setSelection
   * for the root selector.
   */
  public void setThreads(List<MethodInfo> aThreads) {
    threads = aThreads;
    callTreeRootSelector.setCallTreeRoots(aThreads, selectedSourceKey);
  }

  protected void createComponents() {
    selectionLabel = new StyledLabel();
    threadStatusPanel = new ThreadLabelPanel();
    aggregationLabel = new JLabel();
    callTreeRootSelector = createTreeRootSelector();
    removedNodesSelector = new RemovedNodesPanel(parentView.getRemovedNodes(), false);
    viewFilters = new ViewFiltersPanel(parentView, false);
    // Applied only after both labels exist, since applyBorder sets borders on them.
    setBorderEnabled(false);
  }

  protected CallTreeRootPanel createTreeRootSelector() {
    return new CallTreeRootPanel(frontend, parentView.getCallTreeRoots(), false);
  }

  public JComponent getThreadStatusPanel() {
    return threadStatusPanel;
  }

  protected MainFrame getFrontend() {
    return frontend;
  }

  private void setBorderEnabled(boolean aEnabled) {
    // createBorder receives 0 when the border is enabled and 1 otherwise.
    applyBorder(GuiDefaults.createBorder(aEnabled ? 0 : 1));
  }

  protected void applyBorder(CompoundBorder aBorder) {
    selectionLabel.setBorder(aBorder);
    aggregationLabel.setBorder(aBorder);
  }

  protected void buildLayout() {
    // Two columns, a label and growing content, where wrap starts a new row after every two cells
    // and hidemode 3 gives hidden components no space.
    setLayout(new MigLayout(EdtRunner.getLayoutConstraints(EdtRunner.Alignment.TOP) + ", wrap, hidemode 3", "[][grow]"));
    layoutSelectors();
    onLayoutDone();
  }

  protected ProfileModel getParentView() {
    return parentView;
  }

  protected boolean useSplitLayout() {
    return true;
  }

  protected void layoutSelectors() {
    // The status row comes first, then the selection and aggregation rows. Each of the last three
    // selectors starts a new row with an associated label and spans the remaining width at the
    // standard row height.
    if (hasStatusRow()) {
      addRow(threadStatusPanel, Messages.getString("thread.status.label"), false);
    }
    addRow(selectionLabel, Messages.getString("thread.selection.label"), true);
    addLabelRow(aggregationLabel, Messages.getString("aggregation.level.label"));

    add(EdtRunner.associateLabel((Component) new JLabel(CpuMessages.getString("view.filters.label")), viewFilters), "newline");
    add(viewFilters, "growx, spanx, h " + GuiDefaults.ROW_HEIGHT);
    add(EdtRunner.associateLabel((Component) new JLabel(Messages.getString("call.tree.root.label")), callTreeRootSelector), "newline");
    add(callTreeRootSelector, "growx, spanx, h " + GuiDefaults.ROW_HEIGHT);
    add(EdtRunner.associateLabel((Component) new JLabel(Messages.getString("removed.nodes.label")), removedNodesSelector), "newline");
    add(removedNodesSelector, "growx, spanx, h " + GuiDefaults.ROW_HEIGHT);
  }

  protected boolean hasStatusRow() {
    return true;
  }

  protected void addRow(JComponent aComponent, String aLabelText, boolean aSpan) {
    // In split layout the label and component share one labeled panel that spans the row and grows
    // horizontally only when aSpan is true. Otherwise the label and component fill the two grid
    // columns.
    if (useSplitLayout()) {
      add(EdtRunner.createLabeledPanel(aComponent, aLabelText), "gaptop 8, split, spanx" + (aSpan ? ",growx" : ""));
    } else {
      add(EdtRunner.associateLabel((Component) new JLabel(aLabelText), aComponent));
      add(aComponent, "growx, h " + GuiDefaults.ROW_HEIGHT);
    }
  }

  protected void addLabelRow(JLabel aLabel, String aLabelText) {
    addRow(aLabel, aLabelText, false);
  }

  /**
   * Empty hook called at the end of buildLayout.
   */
  protected void onLayoutDone() {
  }

  /**
   * Empty hook called by buildUi after buildLayout.
   */
  protected void afterLayout() {
  }

}
