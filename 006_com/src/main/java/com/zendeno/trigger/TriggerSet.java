/*
 * A trigger container with a name and an id drawn from ConfigStore, both saved next to the
 * inherited trigger list. copyTriggersTo gives a PrintMessageSettings its own copies of the
 * triggers.
 */
package com.zendeno.trigger;

import com.zendeno.session.ConfigStore;
import com.zendeno.session.EntryListHolder;

import org.jdom2.Element;

public class TriggerSet extends TriggerContainer
        implements EntryListHolder {
   private static final String ID_ATTR = "id";

   private static final String NAME_ATTR = "name";

   private String id = null;

   private String name = "";


   /**
    * The id is allocated on first request and then kept; writeTo calls this, so saving a set that
    * never had an id assigns one.
    */
   @Override
   public String getId() {
      if (id == null) {
         id = ConfigStore.getInstance().nextId();
      }

      return id;
   }


   @Override
   public String getName() {
      return name;
   }


   @Override
   public void setName(String name) {
      this.name = name;
   }


   @Override
   public void writeTo(Element element) {
      super.writeTo(element);

      writeString(element, ID_ATTR, getId());
      writeString(element, NAME_ATTR, name);
   }


   @Override
   public void readFrom(Element element) {
      super.readFrom(element);

      id = readString(element, ID_ATTR, id);
      name = readString(element, NAME_ATTR, name);
   }


   @Override
   public String toString() {
      return name;
   }


   /**
    * Copies by writing this set to an XML string and loading it into a fresh set, so the receiving
    * settings get trigger objects rebuilt from XML rather than this set's own instances.
    */
   public void copyTriggersTo(PrintMessageSettings settings) {
      String xml = toXmlString();
      TriggerSet copy = new TriggerSet();
      copy.loadFromXml(xml);
      settings.setEntries(copy.getEntries());
   }

}
