/*
 * Builds a standalone call-tree, hotspot or method-description request. Four factory methods fix
 * the Kind, and chained setters add probes, class filter, allocation options, location filters, a
 * nested filter and the view kind. write emits a fixed header and the optional parts, then a
 * kind-specific body. For METHOD_DESC the body is an object id; otherwise it is either a list of
 * location groups or a root node's children. The nested filter comes last. Fields set by the
 * factories are final; only the setter-backed fields can change later.
 */
package com.zendeno.core.recording.tree;

import com.zendeno.agent.io.AgentDataInput;
import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.agent.io.AgentSerializable;
import com.zendeno.core.calltree.CallTreeNode;
import com.zendeno.core.calltree.ClassSelection;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.recording.CallFilterRequest;
import com.zendeno.core.recording.ClassFilter;
import com.zendeno.core.recording.HotSpotMode;
import com.zendeno.core.recording.ObjectScope;
import com.zendeno.core.recording.ProbeSelection;
import com.zendeno.core.recording.ProfileFilters;

import java.io.IOException;
import java.util.List;

public class TreeRequest implements AgentSerializable
{
   /**
    * Request kinds; each int id is written right after the view kind.
    */
   private enum Kind
   {
      TREE(1),
      HOTSPOTS(2),
      METHOD_DESC(3);

      private final int id;

      private Kind(int anId)
      {
         id = anId;
      }

      public int getId()
      {
         return id;
      }
   }

   private final AggregationLevel settings2;
   private final ObjectScope target;
   private final CallTreeNode root;
   private final List<List<ObjectLocation>> groups2;
   private final HotSpotMode attribution;
   private final boolean merged;
   private final Kind kind;
   private final long objectId;
   private ProbeSelection probes;
   private ClassSelection classFilter;
   private ProfileFilters allocationOptions2;
   private List<ObjectLocation> filters2;
   private ClassFilter nested2;
   /**
    * Starts as NONE, so a request whose view kind was never set still writes NONE's id, 0.
    */
   private ViewKind viewKind2 = ViewKind.NONE;

   /**
    * groups must be non-null, because this factory leaves root null and write uses root only when
    * groups is null.
    */
   public static TreeRequest forTree(AggregationLevel anAggregationLevel, ObjectScope anObjectScope,
      List<List<ObjectLocation>> groups, boolean aMerged)
   {
      return new TreeRequest(Kind.TREE, anAggregationLevel, anObjectScope, null, groups, 0L, null, aMerged);
   }

   public static TreeRequest forHotspots(AggregationLevel anAggregationLevel, ObjectScope anObjectScope,
      List<List<ObjectLocation>> groups, HotSpotMode aHotSpotMode, boolean aMerged)
   {
      return new TreeRequest(Kind.HOTSPOTS, anAggregationLevel, anObjectScope, null, groups, 0L, aHotSpotMode,
         aMerged);
   }

   /**
    * Passes null groups, so write takes the root branch and writes the root node's children with
    * the flag true.
    */
   public static TreeRequest forRoot(AggregationLevel anAggregationLevel, ObjectScope anObjectScope,
      CallTreeNode root, boolean aMerged)
   {
      return new TreeRequest(Kind.TREE, anAggregationLevel, anObjectScope, root, null, 0L, null, aMerged);
   }

   /**
    * For METHOD_DESC the body is only anId; root and groups stay null and are never read.
    */
   public static TreeRequest forMethodDesc(AggregationLevel anAggregationLevel, ObjectScope anObjectScope,
      long anId, boolean aMerged)
   {
      return new TreeRequest(Kind.METHOD_DESC, anAggregationLevel, anObjectScope, null, null, anId, null, aMerged);
   }

   private TreeRequest(Kind aKind, AggregationLevel anAggregationLevel, ObjectScope anObjectScope,
      CallTreeNode root, List<List<ObjectLocation>> groups, long anObjectId, HotSpotMode aHotSpotMode,
               boolean aMerged)
   {
      this.kind = aKind;
      settings2 = anAggregationLevel;
      target = anObjectScope;
      this.root = root;
      groups2 = groups;
      objectId = anObjectId;
      attribution = aHotSpotMode;
      merged = aMerged;
   }

   public TreeRequest setViewKind(ViewKind aViewKind)
   {
      viewKind2 = aViewKind;
      return this;
   }

   public TreeRequest setFilters(List<ObjectLocation> someFilters)
   {
      this.filters2 = someFilters;
      return this;
   }

   public TreeRequest setProbes(ProbeSelection aSelection)
   {
      probes = aSelection;
      return this;
   }

   public TreeRequest setClassFilter(ClassSelection aClassFilter)
   {
      classFilter = aClassFilter;
      return this;
   }

   public TreeRequest setAllocationOptions(ProfileFilters aFilters)
   {
      allocationOptions2 = aFilters;
      return this;
   }

   public TreeRequest setNested(ClassFilter anExpandedPath)
   {
      nested2 = anExpandedPath;
      return this;
   }

   @Override
   public void read(AgentDataInput aDataInput, int aVersion) throws IOException
   {
      throw new UnsupportedOperationException();
   }

   @Override
   public void write(AgentDataOutput aDataOutput, int aVersion) throws IOException
   {
      // The order of these writes is the wire layout: view kind id, kind id, attribution flag,
      // aggregation code, scope id, merged flag. The scope is written with getId here, where
      // TreeRequestBase uses getCode.
      aDataOutput.writeInt(viewKind2.getId());
      aDataOutput.writeInt(kind.getId());
      // True only for ADD_TO_CALLING_CLASS; the factories other than forHotspots pass null, which
      // is written as false.
      aDataOutput.writeBoolean(attribution == HotSpotMode.ADD_TO_CALLING_CLASS);
      aDataOutput.writeInt(settings2.getCode());
      aDataOutput.writeInt(target.getId());
      aDataOutput.writeBoolean(merged);

      // A null probe selection is written as an empty one.
      ProbeSelection.writeSelection(probes, aDataOutput);
      ProfileFilters.writeTo(allocationOptions2, aDataOutput, aVersion);
      CallFilterRequest.writeEntries(filters2, aDataOutput, aVersion);

      // A presence flag, then the selection if there is one, the same layout as HotspotRequest.
      if (classFilter == null)
         aDataOutput.writeBoolean(false);
      else
      {
         aDataOutput.writeBoolean(true);
         ClassSelection.writeTo(classFilter, aDataOutput);
      }

      if (kind == Kind.METHOD_DESC)
         aDataOutput.writeLongValue(objectId);
      else
      {
         // A leading true marks the group form, as opposed to the root form, which starts with
         // false. Each group is introduced by true and the list ends with false; two groups give
         // true, true, entries, true, entries, false.
         if (groups2 != null)
         {
            aDataOutput.writeBoolean(true);
            for (List<ObjectLocation> roots : groups2)
            {
               aDataOutput.writeBoolean(true);
               CallFilterRequest.writeEntries(roots, aDataOutput, aVersion);
            }
            aDataOutput.writeBoolean(false);
         }
         else
         {
            aDataOutput.writeBoolean(false);
            root.writeChildren(aDataOutput, true);
         }
      }

      // Written last for every kind, METHOD_DESC included.
      ClassFilter.writeTo(nested2, aDataOutput, aVersion);
   }
}
