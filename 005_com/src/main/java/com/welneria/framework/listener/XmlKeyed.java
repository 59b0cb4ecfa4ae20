package com.welneria.framework.listener;

/**
 * Constants that are stored in XML under a key of their own.
 */
public interface XmlKeyed {
    String getXmlKey();
}
