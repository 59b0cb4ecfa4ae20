/*
 * Shows XHR events and their stack frames as a tree fetched from the profiling backend, with a
 * scope selector above it and an overlay note when the tree is empty. loadTree asks the owner's
 * executor for the JavaScript tree data and walks it through the visitor callback visit, which
 * builds AbstractXhrTreeNode objects and attaches each one to its parent. The resulting root is
 * kept in rootNode, and the tree model is then rebuilt later through SwingUtils.runLater. Which
 * card is shown (help, record notice or "enabled") depends on the record action, the session state
 * and the card that is current when the data arrives.
 */
package com.zendeno.frontend.advancedcpu.javascript;

import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.TreeUtils;
import com.welneria.framework.gui.hyperlink.HyperlinkListener2;
import com.welneria.framework.gui.hyperlink.StyledLabelHyperlink;
import com.welneria.framework.gui.hyperlink.StyledLabelHyperlinkEvent;
import com.welneria.framework.gui.hyperlink.TreeHyperlinkHandler;
import com.jidesoft.swing.DefaultOverlayable;
import com.zendeno.core.base.CommandType;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.base.events.XhrEvent;
import com.zendeno.core.snapshot.ObjectAccessData;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.sections.CpuView;
import com.zendeno.frontend.sections.FeatureKeys;
import com.zendeno.frontend.sections.ViewType;
import com.zendeno.frontend.cpu.view.CpuMessages;
import com.zendeno.frontend.d.display.FilterSectionPanel;
import com.zendeno.frontend.d.display.ItemDescriptor;
import com.zendeno.frontend.statistics.ui.LabeledButtonPanel;
import com.zendeno.frontend.calltree.legend.NodeTreePanel;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;

@SuppressWarnings("serial")
public class JavaScriptXhrView extends NodeTreePanel<FrontendContext>
    implements HyperlinkListener2, ObjectAccessData.Visitor<Object>, FeatureKeys {
  private static final String helpCardKey = "help";
  private static final String recordNoticeCardKey = "recordNotice";
  private static final Icon noteIcon = DialogUtil.loadIcon("note_16.png");
  private static final String titleKey = "zendeno.advancedCpu.javaScriptXhr";

  /**
   * Root built by the last accepted load. It is null before any load, and createTreeModel then
   * shows an empty placeholder node.
   */
  private AbstractXhrTreeNode rootNode;
  private DefaultOverlayable overlay;
  private JLabel emptyLabel;
  private ScopePanel scopePanel;

  /**
   * Scope used by the previous load. loadTree compares it with the current scope to tell
   * data.access whether the scope changed.
   */
  private JavaScriptTreeScope lastScope;

  public JavaScriptXhrView(CpuView owner) {
    super(owner);
    setViewType(ViewType.JAVASCRIPT_XHR);
    // Registers this view with the owner's event bus so it receives the events posted there.
    getOwner().getEventBus().register(this);
  }

  @Override
  public String getTitle() {
    return titleKey;
  }

  public CpuView getCpuView() {
    return (CpuView)super.getParentGroup();
  }

  @Override
  public void refresh() {
    // Runs the inherited refresh and feeds in the profile data, then asks for a fresh tree
    // asynchronously.
    super.refresh();
    onProfileData(getProfileData());
    loadTree();
  }

  @Override
  protected TreeModel createTreeModel() {
    // With a root that has children, the empty overlay is hidden and selection is reported.
    // Otherwise the scope-specific empty text is shown. This reads overlay, emptyLabel and
    // scopePanel, so initComponents must have run first.
    if (rootNode != null && rootNode.getChildCount() != 0) {
      overlay.setOverlayVisible(false);
      setHasSelection(true);
    }
    else {
      emptyLabel.setText(scopePanel.getScope().getEmptyLabel());
      overlay.setOverlayVisible(true);
      setHasSelection(false);      
    }
    return new DefaultTreeModel(rootNode != null ? rootNode : new DefaultMutableTreeNode());
  }

  @Override
  public AggregationLevel getAggregationLevel() {
    // This view has no aggregation level.
    return null;
  }

  @Override
  protected TreeCellRenderer getTreeRenderer() {
    return new XhrLegendRenderer();
  }

  @Override
  protected boolean isSelectionEnabled() {
    return false;
  }

  @Override
  public boolean isFeatureEnabled(String featureName) {
    // Only the "javaScript" feature can be enabled, and only while the view is showing in a live
    // session. For example, any other name, or a snapshot session, gives false.
    return featureName.equals("javaScript") && isShowing() && !getOwner().getSessionConf().isSnapshot();
  }

  @Override
  protected void initComponents() {
    // These are created before the inherited initComponents, so they are not null if that call
    // leads into wrapScrollPane or createTreeModel, which use them.
    overlay = new DefaultOverlayable();
    emptyLabel = new JLabel(noteIcon);
    // The overlay starts hidden; createTreeModel decides later whether it is shown.
    overlay.setOverlayVisible(false);
    scopePanel = new ScopePanel(this);
    super.initComponents();
  }

  @Override
  protected void layoutComponents() {
    super.layoutComponents();
    // Adds the help card and a record-notice card whose button is bound to the CPU record action.
    addCard(new JavaScriptTrackingPanel(), helpCardKey);
    addCard(new LabeledButtonPanel(this, getCpuView().getRecordAction(), FrontendMessages.getMessage("press.button.prefix"),
        FrontendMessages.getMessage("press.record.cpu.suffix")), recordNoticeCardKey);
    JPanel panel = getContentPanel();
    panel.add(scopePanel, BorderLayout.NORTH);
    applyBorder();
  }

  @Override
  protected void attachListeners() {
    super.attachListeners();
    // Hyperlinks in tree cells are routed to hyperlinkInvoked, and record action changes reach
    // propertyChange.
    TreeHyperlinkHandler.install(getTree(), this);
    getCpuView().getRecordAction().addPropertyChangeListener(this);
  }

  @Override
  protected JComponent wrapScrollPane(JScrollPane scrollPane) {
    // The overlay replaces the scroll pane in the layout, and the empty label is layered over it
    // at index 0.
    overlay.setActualComponent(scrollPane);
    overlay.addOverlayComponent(emptyLabel, 0);
    return overlay;
  }

  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    // Handles only one case here. For example, if the record-notice card is showing and "record"
    // changes to true, the view moves to the main "enabled" card. Every other event goes to the
    // inherited handler.
    if (getCurrentCard().equals(recordNoticeCardKey) &&
        evt.getPropertyName().equals("record") && (Boolean)evt.getNewValue()) {
      setCurrentCard("enabled");
    }
    else {
      super.propertyChange(evt);
    }
  }
  
  public void loadTree() {
    getOwner().getExecutor().execute(CommandType.GET_JAVA_SCRIPT_TREE, null, ViewType.JAVASCRIPT_XHR, ObjectAccessData.class, 
        data -> {
          // When the data is not accessible, the callback leaves the current tree and card
          // unchanged.
          if (data.isAccessible()) {
            JavaScriptTreeScope scope = scopePanel.getScope();
            // access walks the data and calls visit for each node. The first flag is true only for
            // the ALL scope, and the second is true when the scope differs from the previous load.
            AbstractXhrTreeNode root = (AbstractXhrTreeNode)data.access(this, scope == JavaScriptTreeScope.ALL, scope != lastScope);
            lastScope = scope;
            // The current card is captured before deferring, so the later runnable acts on the
            // card seen when the data arrived.
            final boolean helpCard = getCurrentCard().equals(helpCardKey);
            // A null root is stored only while the help card shows. For example, a null root under
            // the "enabled" card keeps the previous tree.
            if (root != null || helpCard) {
              rootNode = root;
              SwingUtils.runLater(() -> {
                if (helpCard) {
                  // When leaving the help card, the view goes to the main card if recording is on
                  // or a session is active, and to the record notice otherwise.
                  if (getCpuView().getRecordAction().isRecording() || getCpuView().getOwner().getEventBus().isSessionActive()) {
                    setCurrentCard("enabled");
                  }
                  else {
                    setCurrentCard(recordNoticeCardKey);
                  }
                }
                reloadTree();
              });
            }
          }
        });
  }
  
  /**
   * Saves the expanded paths, installs a fresh model from rootNode and re-expands the paths,
   * matching them by node text. This keeps the expansion across reloads wherever the labels stay
   * the same.
   */
  private void reloadTree() {
    JTree tree = getTree();
    List expandedPaths = TreeUtils.getExpandedPaths(tree);
    tree.setModel(createTreeModel());
    TreeUtils.expandPaths(tree, expandedPaths, new TreeUtils.TextPathBuilder());
  }
  
  @Override
  public Object visit(Object parent, Object nodeDescriptor, boolean recorded,
      MethodDescriptor2 methodDescriptor) {
    // Called by ObjectAccessData.access for each node. parent is the value this method returned
    // for the parent node, and it is null for the root.
    AbstractXhrTreeNode node = createNode(nodeDescriptor, recorded, methodDescriptor);
    if (parent != null) {
      ((AbstractXhrTreeNode)parent).add(node);
    }
    return node;
  }
  
  private AbstractXhrTreeNode createNode(Object nodeDescriptor, boolean recorded, MethodDescriptor2 methodDescriptor) {
    // An XhrEvent becomes an event node, any other non-null descriptor becomes a stack-frame node
    // labelled by its toString, and null becomes the root node.
    if (nodeDescriptor instanceof XhrEvent) {
      return new EventTreeNode((XhrEvent)nodeDescriptor, methodDescriptor, recorded, this);
    }
    else if (nodeDescriptor != null) {
      return new StackFrameTreeNode(nodeDescriptor.toString(), methodDescriptor, recorded, this);
    }
    else {
      return new RootTreeNode(recorded, this);
    }
  }
  
  /**
   * Tells the tree that a node's display changed. This cast holds because createTreeModel always
   * returns a DefaultTreeModel.
   */
  public void fireNodeChanged(AbstractXhrTreeNode node) {
    ((DefaultTreeModel)getTree().getModel()).nodeChanged(node);
  }

  @Override
  public void hyperlinkInvoked(StyledLabelHyperlinkEvent we) {
    StyledLabelHyperlink link = we.getHyperlink();
    // Only jump-to-site links are handled; they open the linked method site in the CPU view. Other
    // link types are ignored.
    if (link instanceof JumpToSiteLink) {
      JumpToSiteLink jumpToSiteLink = (JumpToSiteLink)link;
      getCpuView().openSite(jumpToSiteLink.getSite());
    }
  }
  
  @Override
  public void onActivate() {
    super.onActivate();
    // Resets the scope to RECORDED without triggering a load, then rebuilds the tree from the
    // current rootNode.
    scopePanel.selectRecorded();
    reloadTree();
  }
  
  @Override
  public void onResume() {
    super.onResume();
    // Resuming shows the help card, and the next loadTree chooses the card that follows it.
    setCurrentCard(helpCardKey);
  }
  
  @Override
  protected void addExportHeaders(List<ItemDescriptor> items) {
    super.addExportHeaders(items);
    // Exports include the selected scope as a header item.
    items.add(new ItemDescriptor(CpuMessages.getString("scope.parameter.label"), "scope", scopePanel.getScope().toString()));
  }
  
  @Override
  protected String getLegendTitle() {
    return CpuMessages.getString("scope.legend.label");
  }
  @Override
  public FilterSectionPanel getParentGroup() {
    return getCpuView();
  }
}
