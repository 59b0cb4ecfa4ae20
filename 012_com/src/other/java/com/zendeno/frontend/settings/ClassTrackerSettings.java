/*
 * Stores the class tracker view's settings: an object scope, a liveness type and an ordered list
 * of class or package name selections, all inside the classTracker element the superclass writes.
 * saveChildSettings and loadChildSettings plug into that superclass's write and read steps, so
 * they run after the inherited fields. Each selection writes itself as a classSelection or
 * packageSelection element holding a name, and loading maps those element names back to the
 * matching subclass.
 */
package com.zendeno.frontend.settings;

import com.zendeno.core.comm.model.LivenessType;
import com.zendeno.model.ConfigNode;
import com.zendeno.frontend.chart.options.ObjectScope;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public class ClassTrackerSettings extends ViewSettings2 {
   private static final String CLASS_TRACKER_TAG = "classTracker";
   private static final String SELECTIONS_TAG = "selections";
   private static final String CLASS_SELECTION_TAG = "classSelection";
   private static final String PACKAGE_SELECTION_TAG = "packageSelection";
   private static final String NAME_TAG = "name";
   private static final String OBJECT_SCOPE_TAG = "objectScopeSelection";
   private static final String LIVENESS_TYPE_TAG = "livenessTypeSelection";
   /**
    * Live list handed out by getSelections; loading clears and refills whichever list is held,
    * including one supplied through setSelections.
    */
   private List<ClassTrackerSettings.Selection> selections = new ArrayList<ClassTrackerSettings.Selection>();
   private ObjectScope objectScope = ObjectScope.ALL_OBJECTS;
   private LivenessType livenessType;

   public ClassTrackerSettings() {
      super("classTracker");
      this.livenessType = LivenessType.DEFAULT;
   }

   public List<ClassTrackerSettings.Selection> getSelections() {
      return this.selections;
   }

   public void setSelections(List<ClassTrackerSettings.Selection> selections) {
      this.selections = selections;
   }

   public ObjectScope getObjectScope() {
      return this.objectScope;
   }

   public void setObjectScope(ObjectScope objectScope) {
      this.objectScope = objectScope;
   }

   public LivenessType getLivenessType() {
      return this.livenessType;
   }

   public void setLivenessType(LivenessType livenessType) {
      this.livenessType = livenessType;
   }

   @Override
   protected void loadChildSettings(Element settings) {
      super.loadChildSettings(settings);
      this.objectScope = this.readEnum(settings, "objectScopeSelection", this.objectScope);
      // The current key is the fallback passed to readString; if fromKey yields null for the
      // result, the next lines reset it to DEFAULT so this step never leaves the field null.
      this.livenessType = LivenessType.fromKey(this.readString(settings, "livenessTypeSelection", this.livenessType.getKey()));
      if (this.livenessType == null) {
         this.livenessType = LivenessType.DEFAULT;
      }

      // Cleared before reading so repeated loads replace rather than append; if no selections
      // element exists the list stays empty.
      this.selections.clear();
      Element selectionsElement = settings.getChild("selections");
      if (selectionsElement != null) {
         List<Element> selectionElements = selectionsElement.getChildren();

         for(Element selectionElement : selectionElements) {
            ClassTrackerSettings.Selection selection;
            // The element name picks the subclass, matching the tag each subclass's getTagName
            // writes, so a saved list reloads with the same types and order.
            if (selectionElement.getName().equals("classSelection")) {
               selection = new ClassTrackerSettings.ClassSelection();
            } else {
               // elements of any other kind are skipped
               if (!selectionElement.getName().equals("packageSelection")) {
                  continue;
               }

               selection = new ClassTrackerSettings.PackageSelection();
            }

            // readFrom passes the new selection's empty name as the fallback for a missing name
            // child.
            selection.readFrom(selectionElement);
            this.selections.add(selection);
         }
      }

   }

   @Override
   protected void saveChildSettings(Element settings) {
      super.saveChildSettings(settings);
      this.writeEnum(settings, "objectScopeSelection", this.objectScope);
      this.writeString(settings, "livenessTypeSelection", this.livenessType.getKey());
      Element selectionsElement = new Element("selections");

      for(ClassTrackerSettings.Selection selection : this.selections) {
         selection.writeTo(selectionsElement);
      }

      settings.addContent(selectionsElement);
   }

   /**
    * Base for a tracked name; subclasses supply the XML tag and the label used by describe.
    */
   public abstract static class Selection extends ConfigNode {
      private String name = "";

      protected Selection() {
      }

      public String getName() {
         return this.name;
      }

      public void setName(String name) {
         this.name = name;
      }

      protected abstract String getTagName();

      public void readFrom(Element settings) {
         this.name = this.readString(settings, "name", this.name);
      }

      public void writeTo(Element parent) {
         Element settings = new Element(this.getTagName());
         this.writeString(settings, "name", this.name);
         parent.addContent(settings);
      }

      /**
       * Two selections are equal only when they have the same concrete class and name, so a
       * ClassSelection and a PackageSelection both named "com.a" differ.
       */
      @Override
      public boolean equals(Object o) {
         if (this == o) {
            return true;
         } else if (o != null && this.getClass() == o.getClass()) {
            ClassTrackerSettings.Selection selection = (ClassTrackerSettings.Selection)o;
            return !this.name.equals(selection.name) ? false : true;
         } else {
            return false;
         }
      }

      @Override
      public int hashCode() {
         // Hashes the name only; objects of different classes with the same name collide but stay
         // unequal, which keeps equals and hashCode consistent.
         return this.name.hashCode();
      }

      /**
       * A ClassSelection named "com.a.Foo" describes itself as "Class com.a.Foo".
       */
      public String describe() {
         return new StringBuffer().append(this.getTypeLabel()).append(" ").append(this.name).toString();
      }

      protected abstract String getTypeLabel();
   }

   public static class PackageSelection extends ClassTrackerSettings.Selection {
      @Override
      protected String getTagName() {
         return "packageSelection";
      }

      @Override
      protected String getTypeLabel() {
         return "Package";
      }
   }

   public static class ClassSelection extends ClassTrackerSettings.Selection {
      @Override
      protected String getTagName() {
         return "classSelection";
      }

      @Override
      protected String getTypeLabel() {
         return "Class";
      }
   }
}
