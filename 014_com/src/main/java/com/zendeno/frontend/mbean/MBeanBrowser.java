/*
 * View that lists the target's MBeans as a filterable tree on the left and, in a card panel on the
 * right, shows either a placeholder or the details of the selected MBean. The constructor
 * registers the view with the profiling controller for MBean domain listings, per-MBean snapshots,
 * operation results and setter results. These replies arrive in profilingDataAvailable and are
 * dispatched on the event thread. Refreshes send either an MBean list request or a data request
 * for the selected MBean, and cycleRefresh alternates between the two. Rebuilding the tree keeps
 * the user's expanded paths and selection, and updatingModel blocks selection handling while the
 * rebuild runs. The class also serves as the node factory that MBeanTreeBuilder calls.
 */
package com.zendeno.frontend.mbean;

import com.welneria.framework.gui.AbstractFilterField;
import com.welneria.framework.gui.CenteredLabelPanel;
import com.welneria.framework.gui.ErrorDialog;
import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.TreeUtil;
import com.install4j.runtime.util.CustomCardLayout;
import com.jidesoft.swing.JideSplitPane;
import com.jidesoft.swing.JideSplitPaneDivider;
import com.zendeno.agent.mbean.comm.AttributeRequest;
import com.zendeno.agent.mbean.comm.OperationRequest;
import com.zendeno.core.protocol.events.ProfilingEvent;
import com.zendeno.core.protocol.events.ProfilingListener;
import com.zendeno.core.protocol.mbean.MBeanDataRequest;
import com.zendeno.core.protocol.mbean.MBeanDomainData;
import com.zendeno.core.protocol.mbean.MBeanListRequest;
import com.zendeno.core.protocol.mbean.MBeanSnapshot;
import com.zendeno.core.protocol.mbean.OperationResult;
import com.zendeno.core.protocol.mbean.SetterResult;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.ProfilingController;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.widgets.AutoUpdatable;
import com.zendeno.frontend.widgets.ViewColumn;
import com.zendeno.frontend.views2.CpuViewBase;
import com.zendeno.frontend.views2.FeatureSupport;
import com.zendeno.frontend.views2.ViewAvailability;
import com.zendeno.frontend.views2.mbean.details.MBeanTabContext;
import com.zendeno.frontend.mbean.operation.OperationResultPanel;
import com.zendeno.frontend.views2.mbean.tree.AbstractMBeanNode;
import com.zendeno.frontend.views2.mbean.tree.MBeanDomainNode;
import com.zendeno.frontend.views2.mbean.tree.MBeanFilterField;
import com.zendeno.frontend.views2.mbean.tree.MBeanNode;
import com.zendeno.frontend.views2.mbean.tree.MBeanRootNode;
import com.zendeno.frontend.views2.mbean.tree.MBeanTree;
import com.zendeno.jmx.MBeanNodeFactory;
import com.zendeno.jmx.MBeanTreeBuilder;
import com.zendeno.jmx.MBeanTreeNode;
import com.zendeno.jmx.OperationsUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.List;
import java.util.Set;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanOperationInfo;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import net.miginfocom.swing.MigLayout;

public class MBeanBrowser extends AutoUpdatable<SessionFrame>
  implements MBeanNodeFactory, ProfilingListener, FeatureSupport {

  public static final String TITLE = "Browser";

  /**
   * Split proportions: the tree pane gets 0.3 of the width and the detail cards get the rest.
   */
  private final static double[] splitProportions = new double[] { 0.3 };
  private final static String NO_SELECTION_CARD = "noSelection";
  private final static String MBEAN_CARD = "mbean";
  private final static int DEFAULT_REFRESH_DEPTH = 5;

  private JScrollPane treeScrollPane;
  private MBeanTree tree;
  private AbstractFilterField toolbar;

  private JPanel cardPanel;
  private CustomCardLayout cardLayout;
  private MBeanTabContext detailPanel;

  /**
   * True only while updateTree swaps the tree model; onSelectionChanged ignores the selection
   * events this swap and the path restore fire.
   */
  private boolean updatingModel;

  /**
   * Set by invokeOperation and read when the result arrives to find the return type; a later
   * invocation replaces it, so results are interpreted against the most recent operation.
   */
  private MBeanOperationInfo selectedOperation;

  /**
   * Length of the refresh cycle in cycleRefresh: 5 after a complete domain snapshot, 1 after an
   * incomplete one.
   */
  private int refreshDepth = 5;
  /**
   * Starts equal to refreshDepth, so the first cycleRefresh call requests the full MBean list.
   */
  private int invocationCount = refreshDepth;
  /**
   * Forces the next updateTree to rebuild even when the incoming snapshot reports no modification.
   */
  private boolean refreshPending;
  /**
   * Last domain data applied to the tree, reused by refreshAll to rebuild with a new filter
   * without asking the agent.
   */
  private MBeanDomainData lastSnapshot;

  /**
   * Settings passed to the superclass: a ViewAvailability with live set to false.
   */
  private static ViewColumn<SessionFrame> createBrowserSettings() {
    ViewAvailability viewAvailability = new ViewAvailability();
    viewAvailability.setLive(false);
    return viewAvailability;
  }

  public MBeanBrowser(CpuViewBase cpuView) {
    super(cpuView, createBrowserSettings());

    if (showsTitle()) {
      setViewTitle(TITLE);
    }

    // Registers as trigger listener and as command listener for each of the four reply types
    // dispatched in profilingDataAvailable.
    ProfilingController controller = getMBeanModel();
    controller.addTriggerListener(this);
    controller.addCommandListener(MBeanDomainData.class, this);
    controller.addCommandListener(MBeanSnapshot.class, this);
    controller.addCommandListener(OperationResult.class, this);
    controller.addCommandListener(SetterResult.class, this);
  }

  protected boolean showsTitle() {
    return true;
  }

  public MBeanTree getTree() {
    return tree;
  }

  public boolean isTreeEnabled() {
    return true;
  }

  public String getSelectedNodeLabel() {
    MBeanNode node = getSelectedEntry();
    return node != null ? node.getObjectName() : null;
  }

  @Override
  public int getAutoUpdateInterval() {
    return getFrame().getUpdateInterval();
  }

  @Override
  protected void createComponents() {
    super.createComponents();

    cardLayout = new CustomCardLayout();
    cardPanel = new JPanel(cardLayout);
    // The card panel holds two cards, the no-selection placeholder and the detail panel, and
    // showCard switches between them by key.
    configureCardPanel(cardPanel);

    CenteredLabelPanel noSelection = createNoSelectionPanel();
    cardPanel.add(NO_SELECTION_CARD, noSelection);

    detailPanel = createDetailPanel();
    cardPanel.add(MBEAN_CARD, detailPanel);

    // The filter field's text and built filter are read in updateTree on every rebuild.
    toolbar = new MBeanFilterField(this);
    toolbar.setOpaque(true);
    toolbar.setBackground(Color.WHITE);

    tree = new MBeanTree();
    treeScrollPane = new JScrollPane(tree);
    configureScrollPane(treeScrollPane);
  }


  protected MBeanTabContext getDetailPanel() {
    return detailPanel;
  }

  protected CenteredLabelPanel createNoSelectionPanel() {
    return new CenteredLabelPanel("Please choose an MBean");
  }

  protected void configureScrollPane(JScrollPane scrollPane) {
    scrollPane.setBorder(null);
    SwingLafUtils.whiteScrollViewport(treeScrollPane);
  }

  protected void configureCardPanel(JPanel cardPanel) {
    cardPanel.setBorder(SwingLafUtils.createDefaultBorder());
  }

  protected MBeanTabContext createDetailPanel() {
    return new MBeanTabContext(this);
  }

  @Override
  protected void layoutComponents() {
    super.layoutComponents();

    JPanel workPanel = getOwnerView();

    JideSplitPane splitPanel = new JideSplitPane(JideSplitPane.HORIZONTAL_SPLIT);
    splitPanel.addPane(createLeftPanel());
    splitPanel.addPane(cardPanel);
    // The first divider's content is replaced by a vertical separator.
    configureDivider(splitPanel.getDividerAt(0));

    splitPanel.setOpaque(true);
    splitPanel.setBackground(Color.WHITE);
    // Proportional layout keeps the 0.3 split when the view is resized.
    splitPanel.setProportionalLayout(true);
    splitPanel.setProportions(splitProportions);

    workPanel.add(splitPanel, BorderLayout.CENTER);
  }

  @Override
  public void resetView() {
    super.resetView();

    tree.clearTree();
    detailPanel.resetView();
  }

  @Override
  public void startUpdating() {
    super.startUpdating();

    detailPanel.startUpdating();

    // The MBean list is requested at start only if the view is visible; a hidden view receives its
    // data later through refreshes.
    if (isShowing()) {
      requestAttributes();
    }
  }

  @Override
  public void stopUpdating() {
    super.stopUpdating();
    detailPanel.stopUpdating();
  }

  private JPanel createLeftPanel() {
    JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]0[grow]"));
    // Gap strings come from overridable hooks and are used as MigLayout gap constraints.
    panel.add(toolbar, "growx, gap " + getTopGap());
    panel.add(treeScrollPane, "grow, gap " + getBottomGap());
    return panel;
  }

  protected String getTopGap() {
    return "5 5 8 5";
  }

  protected String getBottomGap() {
    return "0";
  }

  @Override
  protected void addListeners() {
    super.addListeners();

    tree.addTreeSelectionListener(e -> onSelectionChanged());
  }

  private void onSelectionChanged() {
    // Selection events during a model rebuild are ignored; updateTree calls this method itself
    // once the rebuild is done.
    if (updatingModel) return;

    MBeanNode node = getSelectedEntry();
    if (node != null) {
      showCard(MBEAN_CARD);
      detailPanel.updateSelection();
      // Each new selection sends a fresh data request, so the detail panel fills from the reply
      // and not from stale data.
      requestInvocationData();
    }
    else {
      showNoSelection();
    }
  }

  /**
   * Uses the frame's controller, the same one getMBeanModel returns.
   */
  private void requestAttributes() {
    getFrame().getController().send(
        new MBeanListRequest(true));
  }

  private void requestInvocationData() {
    MBeanNode node = getSelectedEntry();
    if (node != null) {
      getMBeanModel().send(
          new MBeanDataRequest(node.getObjectName(), true, true));
    }
  }

  /**
   * Null when nothing is selected or the selected node is a domain or root node instead of an
   * MBeanNode.
   */
  private MBeanNode getSelectedEntry() {
    MBeanNode node = null;

    TreePath selectionPath = tree.getSelectionPath();
    if (selectionPath != null) {
      Object value = selectionPath.getLastPathComponent();
      if (value instanceof MBeanNode) {
        node = (MBeanNode) value;
      }
    }
    return node;
  }

  @Override
  public void refreshView() {
    // The detail panel updates even when superclass refresh is disallowed; a new list is requested
    // only if the controller is active and not suspended.
    if (isRefreshAllowed()) super.refreshView();
    
    MBeanNode node = getSelectedEntry();
    if (node != null) {
      detailPanel.updateSelection();
    }

    ProfilingController controller = getMBeanModel();
    if (controller.isActive() && !controller.isSuspended()) {
      // Marked pending before the request so the reply rebuilds the tree even if it reports no
      // modification.
      refreshPending = true;
      requestAttributes();
    }
  }

  public boolean isRefreshAllowed() {
    return true;
  }

  private void configureDivider(JideSplitPaneDivider divider) {
    divider.setLayout(new BorderLayout());
    divider.add(SwingLafUtils.createVerticalSeparator(), BorderLayout.CENTER);
  }

  @Override
  public boolean isSupported(String channel) {
    // Supported only for the "mbeanData" channel, and only while the view is showing.
    return channel.equals("mbeanData") && isShowing();
  }

  @Override
  public void profilingDataAvailable(ProfilingEvent evt) {
    // The showing check is repeated inside the event-thread task because the view can be hidden
    // between posting and running it.
    if (!isShowing()) {
      return;
    }

    final ProfilingData data = evt.getData();
    IconLoader.runInEventThread(() -> {
      if (!isShowing()) {
        return;
      }

      if (data instanceof MBeanDomainData) {
        updateTree((MBeanDomainData)data);
      }
      else if (data instanceof MBeanSnapshot) {
        detailPanel.setSnapshot((MBeanSnapshot)data);
      }
      else if (data instanceof OperationResult) {
        handleOperationResult((OperationResult)data);
      }
      else if (data instanceof SetterResult) {
        handleSetterResult((SetterResult)data);
      }
    });
  }

  private void handleOperationResult(OperationResult response) {
    // The return type comes from the operation remembered by invokeOperation; an error message is
    // checked first, then void, then the result dialog.
    OpenType openType = OperationsUtil.getReturnType(selectedOperation);
    if (response.getErrorMessage() != null) {
      showInvocationError(response.getErrorMessage(), response.getStackTrace(), "operation");
    }
    else if (openType == SimpleType.VOID) {
      IconLoader.showMessage(this, "The operation was invoked successfully.", null, JOptionPane.INFORMATION_MESSAGE);
    }
    else {
      final OperationResultPanel operationResultPanel = new OperationResultPanel(this, selectedOperation, response.getReturnValue());
      operationResultPanel.showDialog(true);
    }
  }

  /**
   * A successful setter shows nothing; the new value appears through the data request that
   * setAttribute triggers.
   */
  private void handleSetterResult(SetterResult response) {
    if (response.getErrorMessage() != null) {
      showInvocationError(response.getErrorMessage(), response.getStackTrace(), "setter");
    }
  }

  private void showInvocationError(String error, String stackTrace, String operationKind) {
    String[] options = new String[]{"OK", "Show Stack Trace"};
    int choice = IconLoader.showOptionDialog(this,
        "MBean invocation error",
        "An error occurred while invoking the selected MBean " + operationKind + ". The returned error message was:\n\n" + error,
        options, 0);
    // Option index 1 is "Show Stack Trace"; any other choice, including closing the dialog, just
    // dismisses it.
    if (choice == 1) {
      ErrorDialog errorDialog = new ErrorDialog(SwingUtilities.getWindowAncestor(this));
      errorDialog.setMessage(error);
      errorDialog.setDetails(stackTrace);
      errorDialog.setVisible(true);
    }
  }

  public MBeanRootNode createEntryNode() {
    return new MBeanRootNode();
  }

  public AbstractMBeanNode newMBeanNode(String name, String minSigName) {
    return new MBeanNode(name, minSigName);
  }

  public AbstractMBeanNode newDomainNode(String name) {
    return new MBeanDomainNode(name);
  }

  /**
   * Appends text, then a space and the label in brackets in the disabled colour; for example label
   * "type=Memory" and text "java.lang" give "java.lang [type=Memory]", and a null label leaves the
   * text alone.
   */
  @Override
  public String formatLabel(String label, String text) {
    StringBuilder buf = new StringBuilder();
    StyledLabelUtil.appendText(text, buf);
    if (label != null) {
      buf.append(' ');
      StyledLabelUtil.appendColoredText("[" + label + "]", SwingLafUtils.disabledForeground, buf);
    }
    return buf.toString();
  }

  /**
   * With no MBean selected nothing is sent; otherwise onSelectionChanged runs after sending,
   * requesting the MBean's data again so the detail panel can pick up the new value.
   */
  public void setAttribute(MBeanAttributeInfo info, Object value) {
    MBeanNode node = getSelectedEntry();
    if (node != null) {
      AttributeRequest request = new AttributeRequest(node.getObjectName(), info, value);
      getMBeanModel().send(request);

      onSelectionChanged();
    }
  }

  public void invokeOperation(MBeanOperationInfo operationInfo, List<Object> params) {
    this.selectedOperation = operationInfo;
    MBeanNode node = getSelectedEntry();
    if (node != null) {
      // Parameters are passed as an array in list order.
      OperationRequest request = new OperationRequest(node.getObjectName(), operationInfo, params.toArray());
      getMBeanModel().send(request);
    }
  }

  private ProfilingController getMBeanModel() {
    return getFrame().getController();
  }

  /**
   * Rebuilds from the cached snapshot with the current filter; if no snapshot has arrived yet,
   * only the selection handling runs.
   */
  public void refreshAll() {
    refreshPending = true;
    updateTree(lastSnapshot);
  }

  private void updateTree(MBeanDomainData snapshot) {
    // A null snapshot, or an unmodified one with no pending refresh, skips the rebuild.
    if (snapshot != null && (snapshot.isModified() || refreshPending)) {
      lastSnapshot = snapshot;

      refreshPending = false;

      Set domains = snapshot.getDomains();
      assert domains != null;

      if (snapshot.isComplete()) {
        refreshDepth = 5;
      }
      else {
        refreshDepth = 1;
      }

      // Expanded paths and selection are captured before setModel, since the new model discards
      // both.
      List domainNames = TreeUtil.getExpandedPaths(tree);
      TreePath selectionPath = tree.getSelectionPath();

      updatingModel = true;
      try {
        String filterText = toolbar.getFilterText();
        MBeanRootNode newRoot = MBeanTreeBuilder.buildTree(domains, this,
            filterText, toolbar.buildFilter());
        tree.setModel(new DefaultTreeModel(newRoot));

        TreeUtil.NodeMatcher descriptor = new TreeUtil.NodeMatcher();
        // An empty filter restores the previous expansion; a non-empty filter expands every node
        // so all matches are visible.
        if (filterText.isEmpty()) {
          TreeUtil.restoreExpandedPaths(tree, domainNames, descriptor);
        }
        else {
          TreeUtil.expandAll(tree);
        }

        TreeUtil.restoreSelectionPath(tree, selectionPath, descriptor);
      }
      finally {
        // Reset in finally so a failed rebuild cannot leave selection handling switched off.
        updatingModel = false;
      }
    }

    // Runs whether or not the tree was rebuilt, so the card and detail data follow the restored
    // selection.
    onSelectionChanged();
  }

  protected void showNoSelection() {
    showCard(NO_SELECTION_CARD);

    // Overridable: shows the placeholder card and refreshes the superclass view if refreshes are
    // allowed.
    if (isRefreshAllowed()) super.refreshView();
  }

  private void showCard(String card) {
    cardLayout.show(cardPanel, card);
  }

  // every refreshDepth-th call reloads the MBean list, the other calls only the selected MBean
  public void cycleRefresh() {
    // With refreshDepth 5 and invocationCount starting at 5: call 1 requests the list and sets the
    // count to 1, calls 2 to 5 request MBean data and raise it to 5, and call 6 requests the list
    // again; with refreshDepth 1 every call requests the list.
    if (invocationCount >= refreshDepth) {
      requestAttributes();
      invocationCount = 1;
    }
    else {
      requestInvocationData();
      invocationCount++;
    }
  }

  @Override
  public JComponent getComponent() {
    return tree;
  }

  /**
   * The MBeanNodeFactory methods delegate to the public new* and createEntryNode methods, so the
   * node types come from those methods.
   */
  @Override
  public MBeanTreeNode createDomainNode(String qualifiedName) {
    return newDomainNode(qualifiedName);
  }

  @Override
  public MBeanTreeNode createMBeanNode(String name, String minSigName) {
    return newMBeanNode(name, minSigName);
  }

  @Override
  public MBeanTreeNode createSelectionModel() {
    // Supplies the root node of the tree built by MBeanTreeBuilder.
    return createEntryNode();
  }
}
