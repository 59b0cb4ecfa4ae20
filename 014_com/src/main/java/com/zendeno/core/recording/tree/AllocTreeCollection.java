/*
 * Lists three allocation-tree recording modes. Each has a numeric id, a short label from toString
 * and an HTML description from getLabel that links to the allocation views. fromId turns an id
 * back into a constant.
 */
package com.zendeno.core.recording.tree;

import com.welneria.framework.util.Labeled;

public enum AllocTreeCollection implements Labeled
{
   /**
    * The constant initializers can call the static allocationViewsLink because it only returns a
    * literal and reads no static field, and static fields are not yet set while enum constants are
    * being built.
    */
   LIVE_ONLY(1, "Live objects", "Only live objects can be displayed by the " + allocationViewsLink() + ". The liveness selector in " +
      "those views will not work for modes that include garbage collected objects."),

   LIVE_AND_GCED_WO_CLASS_RES(2, "Live and GCed objects without class resolution",
      "Live and garbage collected objects can be displayed by the " + allocationViewsLink() + ". However, in " +
      "the allocation views you can only see the cumulated allocations of all classes and array types.<p>" +
      "This setting adds a considerable performance overhead, but consumes less memory than the " +
      "\"Live and GCed objects\" setting."), 

   LIVE_AND_GCED(3, "Live and GCed objects",
      "Live and garbage collected objects can be displayed by the " + allocationViewsLink() + ". All modes in " +
      "the liveness selector in those views are supported.<p>" +
      "This setting adds a considerable performance and memory overhead.</p>");

   private static String allocationViewsLink()
   {
      return "<a href=\"zendeno.memory\">allocation views</a>";
   }

   private int id;
   private String label;
   private String description;

   /**
    * Searches the ids 1, 2 and 3 in order; any other id, e.g. 0, throws AssertionError.
    */
   public static AllocTreeCollection fromId(int anId)
   {
      for (AllocTreeCollection c : values())
         if (c.getId() == anId)
            return c;
      throw new AssertionError("no alloc tree collection type with id " + anId + " found");
   }

   private AllocTreeCollection(int anId, String aLabel, String aDescription)
   {
      this.id = anId;
      this.label = aLabel;
      this.description = aDescription;
   }

   /**
    * Returns the long description rather than the label; the label comes from toString.
    */
   @Override
   public String getLabel()
   {
      return description;
   }

   public int getId()
   {
      return id;
   }

   @Override
   public String toString()
   {
      return label;
   }
}
