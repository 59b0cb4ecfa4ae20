/*
 * Base for a configured event trigger: it holds an enabled flag, an ordered list of Action2
 * actions, and a description that is either hand-written or built by the subclass and cached.
 * Setters report changes through the base class's fire methods, and the add and remove listener
 * methods delegate to its change-listener support. loadAttributes and saveAttributes extend the
 * base XML handling with loadState and saveState. These read and write the enabled flag, the
 * description settings and a nested actions element that holds one child per action, named by the
 * action and mapped back through ActionType.
 */
package com.zendeno.frontend.triggers;

import com.app.core.XmlSettingsBean;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public abstract class Trigger extends XmlSettingsBean implements Cloneable {
   private String name;
   private boolean enabled = true;
   private DescriptionType descriptionType;
   private String manualDescription = "";
   private List<Action2> actions;
   /**
    * Holds the last buildDescription result; null means it is rebuilt on the next getDescription
    * call.
    */
   private String cachedDescription;

   protected Trigger(String name) {
      this.descriptionType = DescriptionType.AUTOMATIC;
      this.cachedDescription = null;
      this.name = name;
      this.actions = new ArrayList();
   }

   /**
    * Must be called after changing anything buildDescription reads, because no setter in this
    * class clears the cache.
    */
   public void clearCachedDescription() {
      this.cachedDescription = null;
   }

   public boolean isEnabled() {
      return this.enabled;
   }

   public void setEnabled(boolean enabled) {
      // The event carries the old and new values, so it is fired before the field is overwritten.
      this.fireBooleanChange("enabled", this.enabled, enabled);
      this.enabled = enabled;
   }

   public List<Action2> getActions() {
      return this.actions;
   }

   /**
    * Stores the given list itself, so later changes by the caller show up in this trigger, and
    * loadState will clear that same list.
    */
   public void setActions(List<Action2> actions) {
      this.actions = actions;
   }

   public DescriptionType getDescriptionType() {
      return this.descriptionType;
   }

   public void setDescriptionType(DescriptionType descriptionType) {
      this.fireObjectChange("descriptionType", this.descriptionType, descriptionType);
      this.descriptionType = descriptionType;
   }

   public String getManualDescription() {
      return this.manualDescription;
   }

   public void setManualDescription(String manualDescription) {
      this.fireStringChange("manualDescription", this.manualDescription, manualDescription);
      this.manualDescription = manualDescription;
   }

   public String getName() {
      return this.name;
   }

   public void loadAttributes(Element e) {
      super.loadAttributes(e);
      this.loadState(e);
   }

   public void saveAttributes(Element e) {
      super.saveAttributes(e);
      this.saveState(e);
   }

   protected abstract String buildDescription();

   private void loadState(Element element) {
      // Actions are dropped first, so a reload replaces them rather than appending. If the element
      // has no actions child, the method returns here and the enabled flag and description
      // settings keep their current values.
      this.actions.clear();
      Element actionsElement = element.getChild("actions");
      if(actionsElement == null) {
         return;
      } else {
         this.enabled = this.getBooleanAttribute(element, "enabled", this.enabled);
         this.descriptionType = this.getEnumAttribute(element, "descriptionType", this.descriptionType);
         this.manualDescription = this.getStringAttribute(element, "manualDescription", this.manualDescription);
         Iterator iterator = actionsElement.getChildren().iterator();

         while(iterator.hasNext()) {
            Object child = iterator.next();
            Element actionElement = (Element)child;
            // Child element names are looked up as ActionType keys; unknown names are skipped, so
            // loading does not fail on them.
            ActionType type = ActionType.findByKey(actionElement.getName());
            if(type != null) {
               Action2 action = type.newAction();
               action.loadAttributes(actionElement);
               this.actions.add(action);
            }
         }

      }
   }

   private void saveState(Element element) {
      setBooleanAttribute(element, "enabled", this.enabled);
      setKeyedAttribute(element, "descriptionType", this.descriptionType);
      setAttribute(element, "manualDescription", this.manualDescription);
      // An actions element is written even when the list is empty, which is what lets loadState
      // read the other attributes back.
      Element actionsElement = new Element("actions");
      Iterator<Action2> iterator = this.actions.iterator();

      while(iterator.hasNext()) {
         Action2 action = iterator.next();
         // The action's name becomes the element name, so it has to match an ActionType key for
         // loadState to recreate the action.
         Element actionElement = new Element(action.getName());
         action.saveAttributes(actionElement);
         actionsElement.addContent(actionElement);
      }

      element.addContent(actionsElement);
   }

   public void addPropertyChangeListener(PropertyChangeListener listener) {
      this.addChangeListener(listener);
   }

   public void removePropertyChangeListener(PropertyChangeListener listener) {
      this.removeChangeListener(listener);
   }

   public void initialize() {
   }

   public String getDescription() {
      // Manual text is returned directly and never cached. Switching the type does not clear the
      // cache, so an automatic description built earlier comes back unchanged.
      if(this.descriptionType == DescriptionType.MANUAL) {
         return this.manualDescription;
      } else {
         if(this.cachedDescription == null) {
            this.cachedDescription = this.buildDescription();
         }

         return this.cachedDescription;
      }
   }

   public Trigger copy() {
      try {
         // Object.clone makes a shallow copy, so the copy shares this trigger's actions list and
         // its Action2 objects.
         Trigger copy = (Trigger)this.clone();
         return copy;
      } catch (CloneNotSupportedException ex) {
         return null;
      }
   }
}
