/*
 * Renders the icon of a single legend entry rather than a real call-tree node. It is built either
 * from an aggregation level plus a `NodeType`, or from a fixed icon. Most hooks return fixed empty
 * values, while four overlay flags each follow the kind. `hasOnlyMarkedChildren` passes those four
 * flags to `createIconList`.
 */
package com.zendeno.frontend.calltree.legend;

import com.zendeno.view.settings.ScaledViewSettings;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.snapshot.SnapshotView;
import com.zendeno.core.model.ClassInfo;

import javax.swing.Icon;

public class TypedIconNode
    extends NodeIconRenderer {
   /**
    * Set only by the icon constructor; `getMainIcon` uses it only when no aggregation level is
    * present.
    */
   private Icon icon;
   private AggregationLevel callSite;
   /**
    * Null when built from an icon, so every kind check below is then false.
    */
   private NodeType kind;

   public TypedIconNode(AggregationLevel aggregationLevel, NodeType nodeType) {
      this.callSite = aggregationLevel;
      this.kind = nodeType;
   }

   public TypedIconNode(Icon icon) {
      this.icon = icon;
   }

   @Override
   protected ScaledViewSettings getRenderInfo() {
      return null;
   }

   @Override
   protected boolean isRenderable() {
      return true;
   }

   @Override
   protected AggregationLevel getGroupKind() {
      return null;
   }

   @Override
   protected SnapshotView createDescriptor(BaseTreeNode baseTreeNode) {
      return null;
   }

   @Override
   protected boolean isOverlayable(ClassInfo classInfo) {
      return false;
   }

   @Override
   public int getValue() {
      return 0;
   }

   @Override
   protected int getAllocatedWidth(int n) {
      return 0;
   }

   @Override
   protected boolean needsFilterUnderlay() {
      // Each of the four flag methods is true for exactly one `NodeType`; `DEFAULT` turns none of
      // them on.
      return this.kind == NodeType.UNPROFILED;
   }

   @Override
   protected boolean isCallsOverlay() {
      return this.kind == NodeType.DIRECT_CALLS;
   }

   @Override
   protected boolean hasOverlayIcons() {
      return false;
   }

   @Override
   protected Icon getExtraIcon() {
      return null;
   }

   @Override
   protected boolean isSpecial(Icon icon) {
      return true;
   }

   @Override
   protected Icon getMainIcon() {
      if (this.callSite != null) {
         // An aggregation level takes priority and picks the icon from `NodeIcons`; otherwise the
         // fixed icon is used, which is null for the level constructor.
         return NodeIcons.iconForNodeType(this.callSite);
      }
      return this.icon;
   }

   @Override
   protected boolean needsSelectionIcon() {
      return this.kind == NodeType.BRIDGE;
   }

   @Override
   protected boolean isErrorOverlay() {
      return this.kind == NodeType.ERROR;
   }

   @Override
   public Object hasOnlyMarkedChildren() {
      // Flags are passed in this order: selection, filter underlay, calls overlay, error overlay.
      return this.createIconList(this.needsSelectionIcon(), this.needsFilterUnderlay(), this.isCallsOverlay(), this.isErrorOverlay());
   }

   public static enum NodeType {
      DEFAULT,
      BRIDGE,
      UNPROFILED,
      DIRECT_CALLS,
      ERROR;

   }
}
