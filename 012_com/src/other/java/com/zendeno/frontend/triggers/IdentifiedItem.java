/*
 * Configuration item with a lazily assigned id and a display name, persisted as id and name
 * attributes on top of ConfigBase's save and load.
 */
package com.zendeno.frontend.triggers;

import com.A.A.B.chooser.Identified;
import com.A.A.B.chooser.Named;
import com.zendeno.config.ConfigManager;

import org.jdom.Element;

public class IdentifiedItem extends ConfigBase implements Named, Identified {
   private static final String ID_ATTRIBUTE = "id";
   private static final String NAME_ATTRIBUTE = "name";
   private String id = null;
   private String name = "";

   public IdentifiedItem() {
   }

   /**
    * Assigns an id from ConfigManager on first request, so an item that is never asked for its id
    * never takes one.
    */
   public String getId() {
      if(this.id == null) {
         this.id = ConfigManager.getInstance().nextId(false);
      }

      return this.id;
   }

   public String getName() {
      return this.name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public void save(Element e) {
      super.save(e);
      // Goes through getId rather than the field, so an item saved before anyone asked for its id
      // still gets one written.
      this.saveString(e, "id", this.getId());
      this.saveString(e, "name", this.name);
   }

   public void load(Element e) {
      super.load(e);
      // Passing the current values as defaults keeps them when the element lacks the attribute; a
      // missing id stays null until getId allocates one.
      this.id = this.loadString(e, "id", this.id);
      this.name = this.loadString(e, "name", this.name);
   }

   public String toString() {
      return this.name;
   }

   public void exportTo(SessionTriggerSettings target) {
      String key = this.getKey();
      IdentifiedItem item = new IdentifiedItem();
      item.setKey(key);
      target.addItem(item.getItem());
   }
}
