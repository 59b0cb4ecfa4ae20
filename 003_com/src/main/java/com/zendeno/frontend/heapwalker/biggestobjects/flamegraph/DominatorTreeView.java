/*
 * Renders rows of the biggest-objects dominator tree in four columns: 0 holds the retained size
 * and percentage, 1 the text, 2 the icon and 3 the detail. A DominatorExtraRenderer receives the
 * object, its base size and a second icon. updateNode drives each row: it hides the text and icon
 * columns where counts are not shown, picks the extra icon and fills the size values, and only
 * then runs the inherited update. The static helpers build object descriptions and size
 * percentages from the global heap walker options, whose retained-size base decides whether
 * percentages refer to the top-level ancestor or the whole object set. The legend methods explain
 * the icons, size bars, levels and transitive references.
 */
package com.zendeno.frontend.heapwalker.biggestobjects.flamegraph;

import com.welneria.framework.gui.ThemedIcon;
import com.welneria.framework.gui.renderer.RendererComponent;
import com.zendeno.config.ConfigManager;
import com.zendeno.config.options.HeapWalkerOptions;
import com.zendeno.views.options.RetainedSizeBase;
import com.zendeno.core.heap.AggregatedObject;
import com.zendeno.core.heap.HeapObject;
import com.zendeno.frontend.ui.components.ValueFormat;
import com.zendeno.frontend.ui.components.tree.SizeBars;
import com.zendeno.frontend.ui.components.tree.legend.Legend;
import com.zendeno.frontend.ui.components.tree.legend.LegendEntry;
import com.zendeno.frontend.ui.components.units.ValueType;
import com.zendeno.frontend.views.heapwalker.HeapWalkerContext;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.heapwalker.references.Icons;
import com.zendeno.frontend.views.heapwalker.objects.references.graph.actions.FindPathAction;
import com.zendeno.frontend.views.heapwalker.objects.references.menus.ObjectIcons;
import com.zendeno.frontend.heapwalker.menus.ReferenceNode;
import com.zendeno.frontend.views.heapwalker.objects.references.menus.actions.ShowInGraphAction;
import com.zendeno.frontend.heapwalker.outgoing.AbstractNodeRenderer;
import com.zendeno.frontend.heapwalker.outgoing.AbstractObjectNode;
import com.zendeno.frontend.heapwalker.outgoing.AbstractReferenceNode;
import com.zendeno.frontend.heapwalker.outgoing.ReferenceListener;
import com.zendeno.frontend.heapwalker.outgoing.TransitiveReferenceNode;

import java.text.DecimalFormat;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

public class DominatorTreeView extends AbstractNodeRenderer {
  /**
   * Uses one decimal place and at least one integer digit, so 12.345 formats as "12.3" and 0.04 as
   * "0.0".
   */
  public static final DecimalFormat percentFormat = new DecimalFormat("#0.0");
  private static final ThemedIcon transitiveIcon = Icons.CUMULATED_REFERENCE;
  private static final String TRANSITIVE_MARK = "transitive";
  private static final int COLUMN_COUNT = 4;

  /**
   * Depths for the structure legend: top-level entries are shown at LEVEL_TOP + 1, which is 1, and
   * dominated objects at LEVEL_NESTED, which is 2.
   */
  private static final int LEVEL_TOP = 0;
  private static final int LEVEL_CHILD = 1;
  private static final int LEVEL_NESTED = 2;
  public static final int MAX_LEVEL = 3;

  public static String describe(HeapObject obj, boolean byClassLoader) {
    StringBuilder sb = new StringBuilder();
    appendDescription(obj, sb, byClassLoader);
    return sb.toString();
  }

  /**
   * Aggregated objects get a prefix before the display name. A class gets the class label. Any
   * other aggregate gets its instance count, a space and either the loaded-by or the instances-of
   * label, chosen by byClassLoader. For a count of 3 this gives "3 ", the label, a space and the
   * name. Non-aggregated objects get only the display name.
   */
  public static void appendDescription(HeapObject aggregate, StringBuilder sb, boolean byClassLoader) {
    if (aggregate instanceof AggregatedObject) {
      AggregatedObject aggregated = (AggregatedObject) aggregate;
      if (aggregated.isClass()) {
        sb.append(HeapWalkerMessages.getString("objects.class.label"));
      } else {
        int size = aggregated.getCount();
        sb.append(size);
        sb.append(" ");
        sb.append(byClassLoader ? HeapWalkerMessages.getString("objects.instances.loaded.by.label", size) : HeapWalkerMessages.getString("objects.instances.of.label", size));
      }
      sb.append(" ");
    }

    sb.append(aggregate.getDisplayName(true));
  }

  public static String formatPercentage(AbstractObjectNode node, HeapWalkerContext context) {
    return formatPercentage(node, context, -1L);
  }

  /**
   * Returns an empty string unless retained sizes are enabled and the node is either not a
   * reference node or a pinned one. A negative parentSize means the base is computed here; the
   * two-argument overload passes -1. Example: a retained size of 250 against a base of 1000 gives
   * the formatted size, " (25.0%)" and a trailing space. With a base of 0 or less, the percentage
   * part is left out.
   */
  public static String formatPercentage(AbstractObjectNode node, HeapWalkerContext context, long parentSize) {
    if (isSizeShown().isRetainedSizeShown() && (!(node instanceof AbstractReferenceNode) || ((AbstractReferenceNode) node).isPinned())) {
      long base = parentSize < 0 ? parentSize(node, context) : parentSize;
      StringBuilder sb = new StringBuilder();
      long objectSize = node.getObject().getRetainedSize();
      ValueFormat.append(sb, objectSize, ValueType.SIZE, isSizeShown().getSizeUnit());
      if (base > 0) {
        sb.append(" (");
        sb.append(percentFormat.format(100d * objectSize / base));
        sb.append("%)");
      }
      sb.append(' ');
      return sb.toString();
    } else {
      return "";
    }
  }

  /**
   * With the TOP_LEVEL_OBJECT base, the percentage is relative to the node's top-level ancestor.
   * Otherwise it is relative to the total retained size of the current object set.
   */
  private static long parentSize(AbstractObjectNode node, HeapWalkerContext context) {
    if (isSizeShown().getRetainedSizeBase() == RetainedSizeBase.TOP_LEVEL_OBJECT) {
      return getParentObject(node).getRetainedSize();
    } else {
      return context.getCurrentObjectSet().getTotalRetainedSize();
    }
  }

  /**
   * Takes the second element of the node's path and returns its object; the path must hold at
   * least two elements, or the index throws.
   */
  private static HeapObject getParentObject(AbstractObjectNode node) {
    return ((AbstractObjectNode) node.getPath()[1]).getObject();
  }

  /**
   * Returns the global heap walker options from the preferences, fetched anew on each call.
   * Callers read from them whether retained sizes are shown, the size unit and the retained-size
   * base.
   */
  private static HeapWalkerOptions isSizeShown() {
    return ConfigManager.getInstance().getPreferences().getOptions();
  }

  private DominatorExtraRenderer extraRenderer;
  private BiggestObjectsView parent;

  /**
   * The single extraRenderer is registered as the first, a regular and the trailing renderer of
   * each row.
   */
  public DominatorTreeView(BiggestObjectsView action, ReferenceListener refListener) {
    super(action.getSession(), refListener , COLUMN_COUNT);
    this.parent = action;
    extraRenderer = new DominatorExtraRenderer();
    addFirstRenderer(extraRenderer);

    addRenderer(extraRenderer);
    addTrailingRenderer(extraRenderer);
  }

  @Override
  protected int getTextColumn() {
    return 1;
  }

  @Override
  protected int getIconColumn() {
    return 2;
  }

  @Override
  protected int getDetailColumn() {
    return 3;
  }

  @Override
  protected void updateNode(AbstractReferenceNode node) {
    // Visibility, the extra icon and the size texts are all set before the inherited update, so it
    // renders with these values.
    RendererComponent[] renderers = getRenderers();
    boolean showCount = isCountVisible(node);
    renderers[getTextColumn()].setVisible(showCount);
    renderers[getIconColumn()].setVisible(showCount);
    extraRenderer.setIcon(chooseIcon2(node));
    updateValues(node);
    super.updateNode(node);
  }

  /**
   * Counts are hidden in flat mode, and in tree mode for nodes whose parent is a ReferenceNode,
   * such as a DominatorGroupModel.
   */
  private boolean isCountVisible(AbstractReferenceNode node) {
    return !isFlatMode() && !isUnderReferenceNode(node);
  }

  private boolean isUnderReferenceNode(AbstractReferenceNode node) {
    return isTreeMode() && node.getParent() instanceof ReferenceNode;
  }

  @Override
  protected Icon chooseIcon(AbstractReferenceNode node) {
    return isCountVisible(node) ? super.chooseIcon(node) : null;
  }

  /**
   * Picks the extra renderer's icon. When isUnderReferenceNode holds, the flat branch gives the
   * default legend icon and the tree branch gives the object's own icon. Otherwise only flat mode
   * gets the transitive icon. All other cases return null, which leaves no extra icon.
   */
  private Icon chooseIcon2(AbstractReferenceNode node) {
    if (isUnderReferenceNode(node)) {
      if (isFlatMode()) {
        return TreeLegend.DEFAULT_ICON;
      } else if (isTreeMode()) {
        return ObjectIcons.getIcon(node.getObject());
      }
    } else {
      if (isFlatMode()) {
        return transitiveIcon;
      }
    }
    return null;
  }

  @Override
  protected void appendObjectLine(HeapObject obj, StringBuilder sb) {
    // Flat mode uses the aggregate description with the instances-of wording, because
    // byClassLoader is false.
    if (isFlatMode()) {
      appendDescription(obj, sb, false);
    } else {
      super.appendObjectLine(obj, sb);
    }
  }

  /**
   * Column 0 always receives the percentage text, which may be empty. The extra renderer gets the
   * object and its base size only for pinned nodes while retained sizes are shown. Otherwise its
   * object is set to null.
   */
  private void updateValues(AbstractReferenceNode node) {
    getTexts()[0] = formatPercentage(node, getHeapWalkerContext());
    if (isSizeShownFor(node)) {
      extraRenderer.setObject(node.getObject());
      extraRenderer.setTotalSize(parentSize(node, getHeapWalkerContext()));
    } else {
      extraRenderer.setObject((HeapObject) null);
    }
  }

  protected boolean isSizeShownFor(AbstractReferenceNode node) {
    return isSizeShown().isRetainedSizeShown() && node.isPinned();
  }

  private boolean isFlatMode() {
    return getSettings().isFlat();
  }

  private boolean isTreeMode() {
    return getSettings().isTree();
  }

  private DominatorSettings getSettings() {
    return parent.getConfig().getDominatorSettings();
  }

  @Override
  protected boolean isCompact() {
    return true;
  }

  @Override
  public void addLegendEntries(Legend legend) {
    TreeLegend.addEntries(legend);
    legend.add(LegendEntry.create(cycleIcon, HeapWalkerMessages.getString("legend.dominant.outgoing.reference"), HeapWalkerMessages.getText("legend.dominant.outgoing.reference", "The parent node holds a dominant reference to the object in the node. If the reference were to be removed, all descendant nodes in the tree would be eligible for garbage collection. The reference type is described before the icon.")));
    legend.add(LegendEntry.create(transitiveIcon, HeapWalkerMessages.getString("legend.dominant.cumulated.reference"), HeapWalkerMessages.getText("legend.dominant.cumulated.reference", "When class grouping is enabled, the parent node is a set of objects that hold dominant references to the objects in the node. If these references were to be removed, all descendant nodes in the tree would be eligible for garbage collection.")));
    super.addLegendEntries(legend);
  }

  @Override
  public void addSizeLegend(Legend legend) {
    legend.add(LegendEntry.create(SizeBars.DIRECT, HeapWalkerMessages.getString("legend.directly.retained.size"), HeapWalkerMessages.getText("legend.directly.retained.size", "The memory that is directly allocated be the current node.<p>Typically, this is only significant for arrays, since regular objects usually do not retain a sizable amount of memory. If your object set contains objects with very small retained sizes, you can see this size bar type for regular objects as well.</p>")));
    legend.add(LegendEntry.create(SizeBars.DOMINATED, HeapWalkerMessages.getString("legend.retained.size.by.dominated"), HeapWalkerMessages.getText("legend.retained.size.by.dominated", "The memory that is retained by the current node. \"Retained memory\" means the amount of memory that would be freed if the current node were to be removed from the heap.<p>In the <b>dominator tree</b>, all objects in the tree only exist on the heap because their parent node holds a reference to them. If you remove the parent reference, the object becomes eligible for garbage collection. If you remove any node in the dominator tree, all its descendants are removed as well. That's why they are said to be <b>dominated</b> by their ancestors.</p>")));
  }

  @Override
  public void addStructureLegend(Legend legend) {
    // Top-level objects appear at level 1 and dominated objects at level 2.
    legend.add(LegendEntry.create("Top", HeapWalkerMessages.getString("legend.element.in.object.set"), HeapWalkerMessages.getText("legend.element.in.object.set", "The top-level entries represent the <b>objects in the current object set</b>. The table columns only apply to these entries.<p>When you expand a top-level object, you open a <b>dominator tree</b> that is not part of the table structure.</p>")).withLevel(LEVEL_TOP + 1));
    legend.add(LegendEntry.create("Nested", HeapWalkerMessages.getString("legend.dominated.object"), HeapWalkerMessages.getText("legend.dominated.object", "Objects at the top level can be expanded to show a dominator tree of <b>retained objects</b>.<p>The tree shows objects that would be removed from the heap if the top-level object were removed. Together, these objects make up for the <b>retained size</b> of the top-level object.</p><p>This property holds for any node in the tree, meaning that removing any node will remove all of its descendants.</p>")).withLevel(LEVEL_NESTED));
  }

  @Override
  public void collectNodeTags(DefaultMutableTreeNode node, Set<Object> tags) {
    super.collectNodeTags(node, tags);
    // The extra renderer's tags are added only when this renderer owns the row.
    if (getOwnerRenderer() == this) {
      extraRenderer.collectNodeTags(node, tags);
    }
    // Outside flat mode, a row whose text column contains the transitive label is tagged with
    // TRANSITIVE_MARK, which addTransitiveLegend also uses as its legend key.
    if (!isFlatMode() && getTexts()[getTextColumn()].contains(TransitiveReferenceNode.TRANSITIVE_LABEL.getText())) {
      tags.add(TRANSITIVE_MARK);
    }
  }

  @Override
  public void addTransitiveLegend(Legend legend) {
    legend.add(LegendEntry.create(TRANSITIVE_MARK, HeapWalkerMessages.getString("legend.intermediate.nodes.removed"), HeapWalkerMessages.buildHtml("legend.intermediate.nodes.removed", "For a <b>transitive reference</b>, the reference structure in the heap and in the dominator tree are different. The target of the reference has been moved up because it is <b>retained by multiple reference chains</b> and the property of the dominator tree requires that each object is retained by its parent.<p>To see the <b>actual reference chain</b> for a transitive reference, select the node as well as its parent node and choose \"{0}\" from the context menu. Then, select both blue objects and click on \"{1}\".</p>").format(ShowInGraphAction.NAME, FindPathAction.NAME)));
  }
}
