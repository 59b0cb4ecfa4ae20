/*
 * A base tree node that wraps one heap object. It can add a single placeholder child so the tree
 * shows the node as expandable before real children exist. It exports the object's class, id,
 * kind, count and retained size as XML attributes. Subclasses supply the heap item and the
 * snapshot context, and they can suppress the placeholder through shouldAddMarker and
 * acceptsChild.
 */
package com.zendeno.frontend.heapwalker.outgoing;

import com.zendeno.config.ConfigManager;
import com.zendeno.config.Settings;
import com.zendeno.core.heap.AggregatedObject;
import com.zendeno.core.heap.ClassDescriptor2;
import com.zendeno.core.heap.HeapObject;
import com.zendeno.core.heap.ObjectKind;
import com.zendeno.frontend.FrontendSession;
import com.zendeno.frontend.export.ViewComponent;
import com.zendeno.frontend.tree.node.PayloadBase;
import com.zendeno.frontend.tree.node.XmlNode;
import com.zendeno.frontend.heapwalker.references.PlaceholderNode;
import com.zendeno.frontend.heapwalker.biggestobjects.flamegraph.DominatorTreeView;
import com.zendeno.frontend.views.heapwalker.snapshot.SnapshotContext;

import java.util.Map;
import java.util.Objects;

public abstract class AbstractObjectNode extends PayloadBase
                                         implements XmlNode
{
   private HeapObject object;
   private int depth;

   protected AbstractObjectNode(HeapObject object, ViewComponent<FrontendSession> view)
   {
      this.object = object;
      // This overridable check runs before any subclass field is set, so subclasses whose decision
      // needs their own state return false here and call addPlaceholderChild later.
      if( shouldAddMarker() )
         addPlaceholderChild(object, view);
   }

   public int getDepth()
   {
      return depth;
   }

   public void setDepth(int depth)
   {
      this.depth = depth;
   }

   protected void addPlaceholderChild(HeapObject object, ViewComponent<FrontendSession> view)
   {
      // A null object never gets a placeholder, whatever acceptsChild would say.
      if( object != null && acceptsChild(object, view) )
         add(new PlaceholderNode());
   }

   protected boolean shouldAddMarker()
   {
      return true;
   }

   protected boolean acceptsChild(HeapObject object, ViewComponent<FrontendSession> view)
   {
      return true;
   }

   public abstract ClassDescriptor2 getHeapItem();

   protected abstract SnapshotContext getContext();

   public HeapObject getObject()
   {
      return object;
   }

   public void setObject(HeapObject object)
   {
      this.object = object;
   }

   public boolean sameObjectAs(AbstractObjectNode other)
   {
      // Uses Objects.equals, so two nodes with null objects count as the same object.
      return Objects.equals(object, other.object);
   }

   public boolean hasPlaceholderChild()
   {
      // True only when the one and only child is a PlaceholderNode.
      return getChildCount() == 1 && getChildAt(0) instanceof PlaceholderNode;
   }

   /**
    * The object must be non-null. Class objects report the described class name, and every other
    * kind reports its simple name.
    */
   protected String getClassName()
   {
      HeapObject object = getObject();
      if( object.getKind() == ObjectKind.CLASS )
      {
         return object.getClassDescriptor().getClassName();
      }
      else
      {
         return object.getSimpleName();
      }
   }

   @Override
   public void putAttributes(Map<String, String> map)
   {
      HeapObject object = getObject();
      // The aggregated case is tested first; a null object adds no attributes at all.
      if( object instanceof AggregatedObject )
      {
         putAggregatedAttributes(map, (AggregatedObject)object);
      }
      else if( object != null )
      {
         map.put("class", getClassName());
         map.put("objectId", getContext().formatId(object, false));
         map.put("type", object.getKind().getDisplayName());
         putRetainedAttributes(map, object);
      }
   }

   private void putAggregatedAttributes(Map<String, String> map, AggregatedObject aggregatedObject)
   {
      HeapObject heapObject = (HeapObject)aggregatedObject;
      map.put("class", getClassName());
      // An aggregate gets an objectId only when it stands for a single object; the count is always
      // written.
      if( aggregatedObject.isSingleObject() )
         map.put("objectId", getContext().formatId(heapObject, false));
      map.put("count", String.valueOf(aggregatedObject.getCount()));
      putRetainedAttributes(map, heapObject);
   }

   private void putRetainedAttributes(Map<String, String> map, HeapObject object)
   {
      long retainedSize = object.getRetainedSize();
      // A retained size of zero or less omits both retainedBytes and retainedPercent.
      if( retainedSize > 0 )
      {
         map.put("retainedBytes", String.valueOf(retainedSize));
         map.put("retainedPercent", getRetainedPercent());
      }
   }

   @Override
   public boolean isExportable()
   {
      return true;
   }

   protected String getRetainedPercent()
   {
      long totalBytes = getContext().getSnapshot().getDump().getStatistics().getTotalBytes();
      // A zero total returns an empty string instead of dividing by zero; for example, 2,500
      // retained of 10,000 total bytes formats the value 25.0 with PERCENT_FORMAT.
      if( totalBytes == 0 )
         return "";
      return DominatorTreeView.PERCENT_FORMAT.format(100.0 * getObject().getRetainedSize() / totalBytes);
   }

   protected Settings getSettings()
   {
      return ConfigManager.getInstance().getPreferences();
   }
}
