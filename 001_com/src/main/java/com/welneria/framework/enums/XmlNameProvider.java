package com.welneria.framework.enums;

/**
 * An enum constant with the name it is written under in the XML configuration.
 */
public interface XmlNameProvider {
    String getXmlName();
}
