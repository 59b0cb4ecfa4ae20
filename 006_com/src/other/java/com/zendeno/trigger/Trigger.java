/*
 * Base for a configured trigger: an enable flag, an optional group id, how its description is
 * chosen, and an ordered list of TriggerAction objects. The property setters fire a change event
 * before assigning the new value; setActions fires none. loadXml and saveXml extend the inherited
 * XML handling with the flags and an "actions" element whose children are named after each action
 * and recreated through ActionType on load. execute runs the actions in order, each inside its own
 * output section, and getDisplayName returns either the manual text or a lazily computed subclass
 * description.
 */
package com.zendeno.trigger;

import com.welneria.scripting.ScriptException;
import com.welneria.framework.platform.Labeled;
import com.zendeno.session.SessionConfigBase;
import com.zendeno.session.output.OutputWriter;

import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom2.Element;

public abstract class Trigger extends SessionConfigBase implements Cloneable {
   private String name;

   private boolean enabled = true;

   private boolean useGroupId = false;

   private String groupId = "";

   private DescriptionType descriptionType = DescriptionType.AUTOMATIC;

   private String manualDescription = "";

   private List actions;

   /**
    * Null means not yet computed; getDisplayName fills it once and only resetDescription clears
    * it, so a change that affects computeDescription shows only after resetDescription is called.
    */
   private String cachedDescription = null;


   protected Trigger(String name) {
      this.name = name;
      actions = new ArrayList();
   }


   /**
    * Copies the elements into the trigger's own ArrayList, so later changes to the passed list do
    * not reach it; a null list throws NullPointerException.
    */
   public Trigger(String name, List list) {
      this(name);
      actions.addAll(list);
   }


   public void resetDescription() {
      cachedDescription = null;
   }


   public boolean isEnabled() {
      return enabled;
   }


   public void setEnabled(boolean enabled) {
      fireBooleanChange("enabled", this.enabled, enabled);
      this.enabled = enabled;
   }


   public boolean isUseGroupId() {
      return useGroupId;
   }


   public void setUseGroupId(boolean useGroupId) {
      fireBooleanChange("useGroupId", this.useGroupId, useGroupId);
      this.useGroupId = useGroupId;
   }


   public String getGroupId() {
      return groupId;
   }


   public void setGroupId(String groupId) {
      fireStringChange("groupId", this.groupId, groupId);
      this.groupId = groupId;
   }


   /**
    * Live list: execute and saveXml see any change made through it.
    */
   public List getActions() {
      return actions;
   }


   public void setActions(List actions) {
      this.actions = actions;
   }


   public DescriptionType getDescriptionType() {
      return descriptionType;
   }


   public void setDescriptionType(DescriptionType descriptionType) {
      firePropertyChange("descriptionType", this.descriptionType, descriptionType);
      this.descriptionType = descriptionType;
   }


   public String getManualDescription() {
      return manualDescription;
   }


   public void setManualDescription(String manualDescription) {
      fireStringChange("manualDescription", this.manualDescription, manualDescription);
      this.manualDescription = manualDescription;
   }


   public String getName() {
      return name;
   }


   @Override
   public void loadXml(Element element) {
      super.loadXml(element);
      readActions(element);
   }


   @Override
   public void saveXml(Element element) {
      super.saveXml(element);
      writeActions(element);
   }


   protected abstract String computeDescription();


   /**
    * Clears the actions first and then returns if there is no "actions" child; in that case the
    * flags and description fields keep their current values and the action list stays empty. The
    * flags are read from the trigger element itself, the actions from the child.
    */
   private void readActions(Element element) {
      actions.clear();
      Element child = element.getChild("actions");
      if (child == null) {
         return;
      }

      enabled = readBoolean(element, "enabled", enabled);
      groupId = readString(element, "groupId", groupId);
      useGroupId = readBoolean(element, "useGroupId", useGroupId);
      descriptionType =
              (DescriptionType) readEnum(element, "descriptionType", (Enum) descriptionType);
      manualDescription =
              readString(element, "manualDescription", manualDescription);

      for (Object o : child.getChildren()) {
         Element actionElement = (Element)o;
         // Element names are matched against factory names, and unknown ones are dropped silently.
         ActionType actionType = ActionType.fromName(actionElement.getName());
         if (actionType != null) {
            TriggerAction action = actionType.createAction();
            action.loadXml(actionElement);
            actions.add(action);
         }
      }
   }


   /**
    * The "actions" element is written even when the list is empty, which readActions needs before
    * it reads the flags back. Each child is named by TriggerAction.getName, so that name must
    * match an ActionType factory name or the action is lost on reload.
    */
   private void writeActions(Element element) {
      writeBoolean(element, "enabled", enabled);
      writeString(element, "groupId", groupId);
      writeBoolean(element, "useGroupId", useGroupId);
      writeLabeled(element, "descriptionType", (Labeled) descriptionType);
      writeString(element, "manualDescription", manualDescription);

      Element actionsElement = new Element("actions");
      for (int i = 0; i < actions.size(); ++i) {
         TriggerAction action = (TriggerAction)actions.get(i);
         Element actionElement = new Element(action.getName());
         action.saveXml(actionElement);
         actionsElement.addContent(actionElement);
      }
      element.addContent(actionsElement);
   }


   public void addPropertyChangeListener(PropertyChangeListener listener) {
      addChangeListener(listener);
   }


   public void removePropertyChangeListener(PropertyChangeListener listener) {
      removeChangeListener(listener);
   }


   /**
    * MANUAL bypasses the cache and returns the manual text as it is; AUTOMATIC computes the
    * description once and reuses the result.
    */
   public String getDisplayName() {
      if (descriptionType == DescriptionType.MANUAL) {
         return manualDescription;
      } else {
         if (cachedDescription == null) {
            cachedDescription = computeDescription();
         }
         return cachedDescription;
      }
   }


   public Trigger copy() {
      Trigger copy;
      try {
         copy = (Trigger) clone();

         // the shallow clone gets its own state by an XML round trip
         copy.loadFromXml(copy.toXmlString());
         return copy;
      } catch (CloneNotSupportedException e1) {
         return null; // won't reach here
      }
   }


   /**
    * Actions run in list order through executeAction, each section titled with the action's
    * ActionType display name found through fromAction.
    */
   public void execute(OutputWriter writer) throws IOException, ScriptException {
      for (Iterator it = actions.iterator(); it.hasNext();) {
         TriggerAction action = (TriggerAction) it.next();
         writer.startSection(ActionType.fromAction(action).toString());
         executeAction(action, writer);
         writer.endSection();
      }
   }


   /**
    * Hook for subclasses to wrap or replace how one action runs; the default simply delegates to
    * the action.
    */
   protected void executeAction(TriggerAction action, OutputWriter writer) throws IOException, ScriptException {
      action.execute(writer);
   }

}
