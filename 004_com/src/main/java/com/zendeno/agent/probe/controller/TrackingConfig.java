/*
 * Holds the concurrency-tracking settings: a list of tracking kind ids and two boolean flags.
 * writeTo and readFrom move these settings to and from a generic tree through the inherited
 * ProbeConfig helpers, and readXml reads them from an XML element after the superclass has read
 * its own part. Each kind id is stored as an "id" child element whose "value" attribute holds the
 * number. ConcurrencyProbe.setConfiguration reads the getters and passes the ids and both flags on
 * to applyKindsWithFlags.
 */
package com.zendeno.agent.probe.controller;

import com.zendeno.agent.probe.ProbeConfig;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.agent.util.lib.common.base.Checks;
import com.zendeno.agent.util.lib.common.base.ObjectUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class TrackingConfig extends ProbeConfig {
   private static final String ID_KEY = "id";
   private static final String VALUE_KEY = "value";
   private static final String KOTLIN_FILTERED_KEY = "kotlinFiltered";
   private static final String EXECUTOR_FILTERED_KEY = "executorFiltered";

   public static final boolean DEFAULT_KOTLIN_FILTERED = false;
   private boolean kotlinFiltered = DEFAULT_KOTLIN_FILTERED;

   public static final boolean DEFAULT_EXECUTOR_FILTERED = false;
   private boolean executorFiltered = DEFAULT_EXECUTOR_FILTERED;

   /**
    * Never null: the setter rejects null, and both read methods replace the list with a new one.
    * The getter returns this live list, so changing the returned list changes the config.
    */
   private List<Integer> kindIds = new ArrayList<Integer>();

   public List<Integer> getKindIds() {
      return kindIds;
   }

   /**
    * Stores the caller's list itself rather than a copy.
    */
   public void setKindIds(List<Integer> kindIds) {
      Checks.checkNotNull(kindIds);
      this.kindIds = kindIds;
   }

   public boolean isKotlinFiltered() {
      return kotlinFiltered;
   }

   public void setKotlinFiltered(boolean kotlinFiltered) {
      this.kotlinFiltered = kotlinFiltered;
   }

   public boolean isExecutorFiltered() {
      return executorFiltered;
   }

   public void setExecutorFiltered(boolean executorFiltered) {
      this.executorFiltered = executorFiltered;
   }

   @Override
   public void writeTo(Object tree) {
      // Writes one "id" child per entry, in list order, so duplicates are written twice.
      for (Integer id: kindIds) {
         Object child = createElement(ID_KEY);
         setAttribute(child, VALUE_KEY, String.valueOf(id));
         addChild(tree, child);
      }
      // The default is handed to the helper together with the current value.
      setBooleanAttribute(tree, KOTLIN_FILTERED_KEY, kotlinFiltered, DEFAULT_KOTLIN_FILTERED);
      setBooleanAttribute(tree, EXECUTOR_FILTERED_KEY, executorFiltered, DEFAULT_EXECUTOR_FILTERED);
   }

   @Override
   public void readFrom(Object tree) {
      List children = getChildren(tree,ID_KEY);
      // A new list is built on each read, so reading the same tree twice does not duplicate ids.
      kindIds = new ArrayList<Integer>();
      for (Object child: children) {
         try {
            // A missing attribute falls back to "", which fails to parse just like "abc" does;
            // either way that entry is dropped and the rest are still read.
            kindIds.add(Integer.parseInt(getAttribute(child, VALUE_KEY, "")));
         }
         catch (NumberFormatException e) {
         }
      }
      // The current field values act as fallbacks, so a tree without these attributes leaves the
      // flags as they were.
      kotlinFiltered = getBooleanAttribute(tree, KOTLIN_FILTERED_KEY, kotlinFiltered);
      executorFiltered = getBooleanAttribute(tree, EXECUTOR_FILTERED_KEY, executorFiltered);
   }

   @Override
   public void readXml(XMLElement node) throws IOException {
      super.readXml(node);

      Vector children = node.getChildren();
      kindIds = new ArrayList<Integer>();
      for (int i = 0; i < children.size(); i++) {
         XMLElement child = (XMLElement) children.get(i);
         // The name match ignores case, so an element named "ID" also counts.
         if (child.getName().equalsIgnoreCase(ID_KEY)) {
            try {
               kindIds.add(Integer.parseInt(child.getStringAttribute(VALUE_KEY)));
            }
            catch (NumberFormatException e) {
            }
         }
      }
      kotlinFiltered = node.getBooleanAttribute(KOTLIN_FILTERED_KEY, kotlinFiltered);
      executorFiltered = node.getBooleanAttribute(EXECUTOR_FILTERED_KEY, executorFiltered);
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (o == null || getClass() != o.getClass()) {
         return false;
      }

      TrackingConfig that = (TrackingConfig) o;

      // The lists are compared element by element in order, so [2, 1] and [1, 2] are not equal.
      if (!ObjectUtil.equal(kindIds, that.kindIds)) {
         return false;
      }
      if (kotlinFiltered != that.kotlinFiltered) {
         return false;
      }
      if (executorFiltered != that.executorFiltered) {
         return false;
      }

      return true;
   }

   @Override
   public int hashCode() {
      // Only the two flags feed the hash, which stays consistent with equals. For example,
      // kotlinFiltered true and executorFiltered false gives 31 * 1 + 0 = 31, whatever the kind
      // ids are.
      int result = kotlinFiltered ? 1 : 0;
      result = 31 * result + (executorFiltered ? 1 : 0);
      return result;
   }
}
