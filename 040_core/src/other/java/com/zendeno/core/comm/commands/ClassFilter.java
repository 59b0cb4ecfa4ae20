/*
 * Describes which classes a request covers: all of them, a package pattern string, or selection
 * rules plus metadata used to name them. matchesAll is true only when neither rules nor a pattern
 * are set. classPattern is a separate node assigned through its setter.
 */
package com.zendeno.core.comm.commands;

import com.zendeno.core.util.collections.lookup.ClassLookup;
import com.zendeno.core.comm.reply.tree.PackageNode;
import com.zendeno.core.heap.ArrayClassInfo;
import com.zendeno.core.heap.ClassInfo;

import java.util.Arrays;

public class ClassFilter {
   
   /**
    * Built with the private constructor, so it has no pattern or rules and matchesAll returns
    * true.
    */
   public static final ClassFilter ALL = new ClassFilter();
   public static final String ALL_CLASSES_LABEL = "All classes";
   
   private String pattern;
   private PackageNode classPattern;
   private ArrayClassInfo[] selectionRules;
   private ClassLookup<ClassInfo> metadata;
   
   private ClassFilter() {
   }
   
   public ClassFilter(String pattern) {
      this.pattern = pattern;
   }
   
   public ClassFilter(ArrayClassInfo[] selectionRules, ClassLookup<ClassInfo> metadata) {
      this.selectionRules = selectionRules;
      this.metadata = metadata;
   }
   
   public boolean hasSelectionRules() {
      return selectionRules != null;
   }
   
   public boolean hasPattern() {
      return pattern != null;
   }
   
   public boolean matchesAll() {
      return !hasSelectionRules() && !hasPattern();
   }
   
   public String getPattern() {
      return pattern;
   }
   
   public ArrayClassInfo[] getSelectionRules() {
      return selectionRules;
   }
   
   public PackageNode getClassPattern() {
      return classPattern;
   }
   
   public void setClassPattern(PackageNode classPattern) {
      this.classPattern = classPattern;
   }
   
   /**
    * Selection rules take precedence over a pattern. Only the first rule is named, resolved
    * through metadata, so the array must not be empty. A pattern gets ".*" appended, so
    * "java.util" becomes "java.util.*".
    */
   public String toString() {
      if (hasSelectionRules()) {
         return selectionRules[0].getName(metadata);
      } else if (hasPattern()) {
         return pattern + ".*";
      } else {
         return "All classes";
      }
   }
   
   /**
    * Rules are compared only when both filters have rules, and patterns only when both have
    * patterns. Two distinct filters with neither set are unequal, and classPattern and metadata
    * are ignored.
    */
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      } else if (obj != null && this.getClass() == obj.getClass()) {
         ClassFilter other = (ClassFilter)obj;
         if (hasSelectionRules() && other.hasSelectionRules()) {
            return Arrays.equals(selectionRules, other.selectionRules);
         } else if (hasPattern() && other.hasPattern()) {
            return pattern != null ? pattern.equals(other.pattern) : other.pattern == null;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }
}
