/*
 * Chooses whether the JDK version is detected automatically or set by hand. Each mode gives a
 * description returned by toString and an XML value.
 */
package com.zendeno.config.session;

import com.welneria.framework.util.XmlEnum;

public enum JdkVersionMode implements XmlEnum {
  AUTO("Automatic detection or fallback to default JDK version", "auto"),
  MANUAL("Use target version", "manual"),;

  private String description;
  private String xmlValue;

  JdkVersionMode(String description, String xmlValue) {
      this.description = description;
      this.xmlValue = xmlValue;
  }

    @Override
    public String getXMLValue() {
        return xmlValue;
    }

    public JdkVersionMode[] getModes()
    {
        return values();
    }

    public String toString() {
        return this.description;
    }

    @Override
    public Enum[] getXMLEnums() {
        // getModes returns every constant, so both modes can be read from XML.
        return getModes();
    }
}
