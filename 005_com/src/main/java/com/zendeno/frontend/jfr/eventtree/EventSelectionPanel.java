/*
 * Builds and manages a checkable tree of recording events for the template obtained from the
 * RecordingWizard passed in, plus a detail pane for the selected event's settings. Both rebuild
 * and refresh fetch the template, read its version attribute, and walk its group, category and
 * event elements recursively. Each event that has an enabled setting and passes the name filter is
 * hung under category nodes built from its category path. populate must set jfrVersion before
 * addEventNodes runs, because the version picks which event element type is read. The card shown
 * beside the tree depends on whether the selected event is checked and has settings besides
 * enabled.
 */
package com.zendeno.frontend.jfr.eventtree;

import com.welneria.framework.gui.HintLabel;
import com.welneria.framework.gui.tree.CheckTreeModel;
import com.welneria.framework.listener.FilterPatterns;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.jfr.RecordingWizard;
import com.zendeno.frontend.jfr.template.model.JfrConstants;
import com.zendeno.frontend.jfr.template.model.JfrNode;
import com.zendeno.frontend.jfr.template.model.JfrTemplate;
import com.zendeno.frontend.jfr.template.settings.JfrVersion;
import com.zendeno.frontend.treeview.BorderedTreePanel;
import com.zendeno.frontend.treeview.DetailView;
import com.zendeno.frontend.treeview.ObjectCheckTree;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class EventSelectionPanel extends BorderedTreePanel {
  private static final String NOT_ENABLED_CARD = "notEnabled";
  
  private static final String NO_SETTINGS_CARD = "noSettings";
  
  private final RecordingWizard recordingSource;
  
  /**
   * Set by populate from the template root's version attribute and read by addEventNodes; it stays
   * null until the first populate.
   */
  private JfrVersion jfrVersion;
  
  /**
   * Compiled in rebuild before the tree is rebuilt, so createEventNode filters against the current
   * text; while null, isAllowed lets every name through.
   */
  private Matcher[] filters;
  
  public EventSelectionPanel(RecordingWizard recordingSource) {
    this.recordingSource = recordingSource;
    // Starts with an empty filter, so the first rebuild shows every event.
    getFilterComponent().reset();
  }
  
  @Override
  protected DetailView createDetailView() {
    return new EventSettingsPanel(this);
  }
  
  @Override
  protected void configure() {}
  
  @Override
  public void rebuild() {
    // Filters are compiled first because populate, run inside the rebuild callback, consults them
    // for every event.
    this.filters = FilterPatterns.compileMatchers(getFilterText(), getFilterOptions());
    rebuildTree(() -> {
          RootNode rootNode = new RootNode((CheckTreeModel)getTree().getModel());
          populate(rootNode);
          return rootNode;
        });
    // Runs after the new root is in place so checked events end up visible.
    expandVisibleNodes();
  }
  
  @Override
  protected boolean isDetailViewAvailable() {
    EventSettingNode selectedNode = getSelectedEventNode();
    // The detail pane is offered only for a checked event that has settings besides enabled;
    // otherwise getActiveCardName picks one of the hint cards.
    return (selectedNode != null && selectedNode.isChecked() && hasSettings(selectedNode));
  }
  
  public EventSettingNode getSelectedEventNode() {
    TreePath selectionPath = getTree().getSelectionPath();
    if (selectionPath != null) {
      Object lastPathComponent = selectionPath.getLastPathComponent();
      if (lastPathComponent instanceof EventSettingNode)
        return (EventSettingNode)lastPathComponent; 
    } 
    return null;
  }
  
  @Override
  protected String getNoSelectionMessage() {
    return FrontendMessages.getMessage("jfr.no.event.selected.label");
  }
  
  @Override
  public TreeNode createRootNode(DefaultTreeModel treeModel) {
    return new RootNode((CheckTreeModel)treeModel);
  }
  
  @Override
  public String getSettingsKey() {
    return "jfrRecordingEventNames";
  }
  
  @Override
  protected ObjectCheckTree createTree() {
    ObjectCheckTree tree = super.createTree();
    // Check propagation lets toggling a category node check or uncheck the events below it.
    tree.setShowsCheckBoxes(true);
    tree.setPropagatesChecks(true);
    return tree;
  }
  
  @Override
  protected boolean hasFilter() {
    return true;
  }
  
  @Override
  protected double getResizeWeight() {
    return 0.5D;
  }
  
  @Override
  protected void initCards() {
    super.initCards();
    // These card names must match the strings returned by getActiveCardName.
    addCard("notEnabled", "selected.event.disabled.label");
    addCard("noSettings", "selected.events.no.settings.label");
  }
  
  private void addCard(String cardName, String key) {
    HintLabel notEnabledLabel = new HintLabel(FrontendMessages.getMessage(key));
    notEnabledLabel.setBackground(null);
    getCardPanel().add(cardName, notEnabledLabel);
  }
  
  @Override
  protected String getActiveCardName() {
    // With no event selected, or a category selected, the choice is left to the base class.
    EventSettingNode selectedNode = getSelectedEventNode();
    if (selectedNode != null) {
      if (!selectedNode.isChecked())
        return "notEnabled"; 
      if (!hasSettings(selectedNode))
        return "noSettings"; 
    } 
    return super.getActiveCardName();
  }
  
  // the "enabled" setting is always present, so more than one setting is needed
  private boolean hasSettings(EventSettingNode selectedNode) {
    JfrNode definition = getDefinition(selectedNode);
    return definition.getChildren(JfrConstants.SETTINGS).size() > 1;
  }
  
  private void addEventNodes(JfrNode parent, RootNode rootNode) {
    // Groups and categories are descended into with the same root, so template nesting does not
    // shape the tree directly; the tree's nesting comes from each event's resolved categories.
    for (JfrNode group : parent.getChildren(JfrConstants.GROUP))
      addEventNodes(group, rootNode); 
    for (JfrNode category : parent.getChildren(JfrConstants.CATEGORY))
      addEventNodes(category, rootNode); 
    // Version 2 templates keep events under a different element type than older ones.
    for (JfrNode eventNode : parent.getChildren(JfrVersion.V2.equals(this.jfrVersion) ? JfrConstants.EVENTS_V2 : JfrConstants.EVENTS)) {
      // Events without an enabled setting cannot be toggled and are skipped.
      JfrNode enabledAttribute = eventNode.findChild(JfrConstants.SETTINGS, JfrConstants.NAME, "enabled");
      if (enabledAttribute != null) {
        EventSettingNode node = createEventNode(eventNode, enabledAttribute, rootNode.getCheckTreeModel());
        if (node != null)
          findOrCreateGroup(node.getCategories(), rootNode).add(node); 
      } 
    } 
  }
  
  /**
   * Walks one category name per level. For example, ["Java", "GC"] finds or creates "Java" under
   * the root, then "GC" under that, and returns the "GC" node. A null or empty list returns the
   * node passed in, so such events sit directly under the root.
   */
  private EventNode findOrCreateGroup(List<String> categories, EventNode eventNode) {
    if (categories == null || categories.isEmpty())
      return eventNode; 
    EventNode groupNode = findOrCreateChild(categories.get(0), eventNode);
    return findOrCreateGroup(categories.subList(1, categories.size()), groupNode);
  }
  
  private EventNode findOrCreateChild(String label, EventNode eventNode) {
    // Only CategoryNode children with an equal label are reused, so an event whose text equals a
    // category label never absorbs children.
    Enumeration<?> children = eventNode.children();
    while (children.hasMoreElements()) {
      EventNode child = (EventNode)children.nextElement();
      if (child instanceof CategoryNode && child.getText().equals(label))
        return child; 
    } 
    // New categories start unchecked.
    CategoryNode categoryNode = new CategoryNode(label, eventNode.getCheckTreeModel(), false);
    eventNode.add(categoryNode);
    return categoryNode;
  }
  
  private EventSettingNode createEventNode(JfrNode eventNode, JfrNode enabledAttribute, CheckTreeModel model) {
    String eventType = eventTypeName(eventNode);
    EventTypeRegistry.EventTypeInfo typeInfo = EventTypeRegistry.getInstance().getType(eventType);
    String label = resolveDisplayName(eventNode, eventType, typeInfo);
    // An event is kept if either its display label or its type name passes the filter.
    if (isAllowed(label) || isAllowed(eventType)) {
      String description = resolveDescription(eventNode, typeInfo);
      List<String> categories = resolveCategories(eventNode, typeInfo);
      return new EventSettingNode(eventType, label, description, categories, eventNode, enabledAttribute, getRecording(), model);
    } 
    return null;
  }
  
  // an inverted filter accepts the names that do not match
  private boolean isAllowed(String label) {
    // For example, a matching name with a non-inverted filter gives true XOR false, which is
    // allowed; with an inverted filter it gives true XOR true, which is rejected.
    return (this.filters == null) ? true : (FilterPatterns.matchesAny(label, this.filters) ^ getFilterOptions().isInverted());
  }
  
  private static String eventTypeName(JfrNode eventNode) {
    // Under a category element the full type name is the category's prefix followed by the event's
    // suffix, so prefix "a." and suffix "b" give "a.b".
    if (eventNode.getParentNode().getElementType().equals(JfrConstants.CATEGORY))
      return eventNode.getParentNode().getAttribute(JfrConstants.PREFIX) + eventNode.getAttribute(JfrConstants.SUFFIX); 
    return eventNode.getAttribute(JfrConstants.NAME);
  }
  
  private String resolveDisplayName(JfrNode eventNode, String fallbackName, EventTypeRegistry.EventTypeInfo typeInfo) {
    // The template's own value attribute wins; next comes the registry label, and the type name is
    // the last resort.
    String displayName = eventNode.findAttribute(JfrConstants.VALUE);
    if (displayName != null)
      return displayName; 
    if (typeInfo != null)
      return typeInfo.getLabel(); 
    return fallbackName;
  }
  
  private String resolveDescription(JfrNode eventNode, EventTypeRegistry.EventTypeInfo typeInfo) {
    String description = eventNode.findAttribute(JfrConstants.DESCRIPTION);
    if (description != null)
      return description; 
    if (typeInfo != null)
      return typeInfo.getDescription(); 
    return null;
  }
  
  private List<String> resolveCategories(JfrNode eventNode, EventTypeRegistry.EventTypeInfo typeInfo) {
    // Category nesting in the template takes precedence over the registry's category list.
    List<String> categoryValues = getCategoryPath(eventNode);
    if (categoryValues != null)
      return categoryValues; 
    if (typeInfo != null)
      return typeInfo.getCategories(); 
    return null;
  }
  
  /**
   * Walks up through consecutive group ancestors and inserts each value at the front, so the
   * outermost group comes first. For example, an event in group A inside group B gives [B, A]. It
   * returns null rather than an empty list when the direct parent is not a group.
   */
  public List<String> getCategoryPath(JfrNode eventNode) {
    List<String> categoryValues = new ArrayList<>();
    if (eventNode != null)
      for (JfrNode parentElement = eventNode.getParentNode(); parentElement.getElementType().equals(JfrConstants.GROUP); parentElement = parentElement.getParentNode())
        categoryValues.add(0, parentElement.getAttribute(JfrConstants.VALUE));  
    return categoryValues.isEmpty() ? null : categoryValues;
  }
  
  public void refresh() {
    // The filter is cleared first, since populate uses the filters compiled by the last rebuild.
    getFilterComponent().reset();
    CheckTreeModel treeModel = (CheckTreeModel)getTree().getModel();
    RootNode rootNode = (RootNode)treeModel.getRoot();
    populate(rootNode);
    // Tells the tree the whole structure under the root changed, because nodes were added without
    // per-node events.
    treeModel.nodeStructureChanged(rootNode);
    expandVisibleNodes();
  }
  
  private void populate(RootNode root) {
    JfrTemplate recording = getRecording();
    if (recording != null) {
      JfrNode rootElement = recording.getRootNode();
      this.jfrVersion = JfrVersion.fromName(rootElement.getAttribute(JfrConstants.VERSION));
      addEventNodes(rootElement, root);
      root.sortChildren();
    } 
  }
  
  public JfrTemplate getRecording() {
    // Asks the wizard for the template on every call instead of caching it.
    return this.recordingSource.createSidebar();
  }
  
  public void expandVisibleNodes() {
    JTree tree = getTree();
    DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode)tree.getModel().getRoot();
    // Depth-first order, so every node is visited once. The parent of each checked event is
    // expanded unless that parent is the root, which leaves all checked events visible.
    Enumeration<TreeNode> enumNodes = rootNode.depthFirstEnumeration();
    while (enumNodes.hasMoreElements()) {
      EventNode node = (EventNode)enumNodes.nextElement();
      EventNode parent = (EventNode)node.getParent();
      if (node instanceof EventSettingNode && node.isChecked() && !(parent instanceof RootNode))
        tree.expandPath(new TreePath(parent.getPath())); 
    } 
  }
  
  public JfrNode getDefinition(EventSettingNode eventNode) {
    return eventNode.getDefinition();
  }
}
