/*
 * Base for objects that own an ordered list of Trigger instances and persist them as child XML
 * elements, one per trigger. readFrom rebuilds the list from those children through TriggerType,
 * so a saved trigger comes back only if its element name is known there.
 */
package com.zendeno.trigger;

import com.zendeno.session.SessionConfigBase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom2.Element;

public abstract class TriggerContainer extends SessionConfigBase {
   private List triggers = new ArrayList();


   protected TriggerContainer() {

   }


   /**
    * Returns the live list, not a copy, so changes made through it alter this container.
    */
   public List getEntries() {
      return triggers;
   }


   public void setEntries(List triggers) {
      this.triggers = triggers;
   }


   @Override
   public void writeTo(Element element) {
      super.writeTo(element);

      // Each trigger element is named by trigger.getName(), and readFrom reads that name back
      // through TriggerType.findByName.
      for (Iterator it = triggers.iterator(); it.hasNext();) {
         Trigger trigger = (Trigger) it.next();
         Element triggerElement = new Element(trigger.getName());
         trigger.writeSettings(triggerElement);
         element.addContent(triggerElement);
      }
   }


   @Override
   public void readFrom(Element element) {
      super.readFrom(element);
      // The list is cleared in place, so a list handed in through setEntries is emptied as well.
      // Children whose name has no TriggerType are skipped without any report.
      triggers.clear();

      for (Object o : element.getChildren()) {
         Element triggerElement = (Element) o;
         TriggerType triggerType = TriggerType.findByName(triggerElement.getName());
         if (triggerType != null) {
            Trigger trigger = triggerType.createTrigger();
            trigger.readSettings(triggerElement);
            triggers.add(trigger);
         }
      }
   }

}
