/*
 * Reference directions with a numeric id, a singular label and an XML value. toString and
 * fromXmlValue both use the XML value, so converting a constant to a string and back returns the
 * same constant.
 */
package com.zendeno.core.comm.command;

public enum ReferenceType {
   INCOMING(1,"incoming reference","incoming"),
   OUTGOING(2,"outgoing reference","outgoing"),
   MIXED(3,"reference","mixed");

   private int id;
   private String label;
   private String xmlValue;

   private ReferenceType(int id,String label,String xmlValue) {
      this.id = id;
      this.label = label;
      this.xmlValue = xmlValue;
   }

   public String getXmlValue() {
      return xmlValue;
   }

   public String getLabel(boolean plural) {
      // The plural just appends "s", so INCOMING gives "incoming references".
      return plural ? label+"s" : label;
   }

   public int getId() {
      return id;
   }

   @Override
   public String toString() {
      return xmlValue;
   }

   public static ReferenceType fromXmlValue(String value) {
      for(ReferenceType type : values()) {
         if(type.getXmlValue().equals(value)) {
            return type;
         }
      }

      // No match, including a null value, throws IllegalArgumentException rather than returning
      // null.
      throw new IllegalArgumentException("unknown xmlValue "+value);
   }
}
