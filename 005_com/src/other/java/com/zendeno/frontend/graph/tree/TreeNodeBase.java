/*
 * Base for heap tree records that hold one HeapItem and export its details as attributes. A new
 * node gets an ExpectingDataNode child as a placeholder when the item is non-null and both
 * placeholder hooks allow it, and hasOnlyPlaceholder reports whether that placeholder is still the
 * only child. addAttributes writes the class, object id, type or instance count, and retained
 * size. Subclasses supply the layout that formats object ids and provides heap totals.
 */
package com.zendeno.frontend.graph.tree;

import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.HeapItem;
import com.zendeno.core.model.HeapObjectType;
import com.zendeno.core.model.Sourced;
import com.zendeno.frontend.calltree.legend.AttributeProvider;
import com.zendeno.frontend.calltree.legend.ProfileRecord;
import com.zendeno.frontend.heapwalker.view.BaseViewPanel;
import com.zendeno.frontend.references.view.ExpectingDataNode;
import com.zendeno.frontend.biggestobjects.DominatorTreeView;
import com.zendeno.config.ConfigManager;
import com.zendeno.settings.ViewSettings;

import java.util.Map;

public abstract class TreeNodeBase extends ProfileRecord implements AttributeProvider {
   private HeapItem object;
   private int order;

   protected TreeNodeBase(HeapItem object) {
      this.object = object;
      // Runs from the constructor, so any override of needsPlaceholder or shouldAddPlaceholder
      // runs before subclass fields are assigned and must not depend on them.
      if (this.needsPlaceholder()) {
         this.addPlaceholderChild(object);
      }

   }

   public int getOrder() {
      return this.order;
   }

   public void setOrder(int order) {
      this.order = order;
   }

   protected void addPlaceholderChild(HeapItem item) {
      if (item != null && this.shouldAddPlaceholder(item)) {
         this.add(new ExpectingDataNode());
      }

   }

   protected boolean needsPlaceholder() {
      return true;
   }

   protected boolean shouldAddPlaceholder(HeapItem item) {
      return true;
   }

   public abstract ClassInfo getHeapInfo();

   protected abstract BaseViewPanel getLayout();

   public HeapItem getObject() {
      return this.object;
   }

   public void setObject(HeapItem object) {
      this.object = object;
   }

   public boolean isSameObject(TreeNodeBase other) {
      // Two null objects count as the same object.
      return this.object != null ? this.object.equals(other.object) : other.object == null;
   }

   public boolean hasOnlyPlaceholder() {
      return this.getChildCount() == 1 && this.getChildAt(0) instanceof ExpectingDataNode;
   }

   protected String getClassName() {
      HeapItem item = this.getObject();
      // For a class object the name comes from its heap class's type name rather than from the
      // item's own class name.
      return item.getType() == HeapObjectType.CLASS ? item.getHeapClass().getTypeName() : item.getClassName();
   }

   @Override
   public void addAttributes(Map<String, String> map) {
      HeapItem item;
      // Sourced items get instance details, other non-null items get the class, id, Java type name
      // and retained size, and a null item adds nothing.
      if ((item = this.getObject()) instanceof Sourced) {
         this.putInstanceDetails(map, (Sourced)item);
      } else if (item != null) {
         map.put("class", this.getClassName());
         map.put("objectId", this.getLayout().describeObject(item, false));
         map.put("type", item.getType().getJavaName());
         this.putRetainedSize(map, item);
      }

   }

   private void putInstanceDetails(Map<String, String> map, Sourced sourced) {
      HeapItem item = (HeapItem)sourced;
      map.put("class", this.getClassName());
      // The object id is written only for local items, and the count is the item's id as a decimal
      // string.
      if (sourced.isLocal()) {
         map.put("objectId", this.getLayout().describeObject(item, false));
      }

      map.put("count", String.valueOf(sourced.getId()));
      this.putRetainedSize(map, item);
   }

   private void putRetainedSize(Map<String, String> map, HeapItem item) {
      long retainedSize;
      // A retained size of zero or less writes neither retained key.
      if ((retainedSize = item.getRetainedSize()) > 0L) {
         map.put("retainedBytes", String.valueOf(retainedSize));
         map.put("retainedPercent", this.formatRetainedPercent());
      }

   }

   @Override
   public boolean hasLeafAttribute() {
      return true;
   }

   protected String formatRetainedPercent() {
      long total = this.getLayout().getHeapWalker().getSnapshot().getHeapSummary().getTotalSize();
      // An empty heap total yields an empty string instead of a division by zero; with 250 bytes
      // retained out of a 1000-byte total, the value formatted is 25.0.
      return total == 0L ? "" : DominatorTreeView.PERCENT_FORMAT.format(100.0 * this.getObject().getRetainedSize() / total);
   }

   protected ViewSettings getSettings() {
      return ConfigManager.getInstance().getProbeConfig();
   }
}
