/*
 * Stores a logarithmic-scale flag per EventKey and moves the flags to and from an XML root.
 * Lookups go through EventKey.of, so readFrom must rebuild keys in the same comma-joined form that
 * writeTo stored. A key with no entry reads as true.
 */
package com.zendeno.view.settings;

import com.welneria.framework.listener.XmlSettings;

import com.zendeno.core.field.accessor.EventEntry;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom2.Element;

public class EventLogarithmicSettings {
  private static final String typeKey = "type";
  private static final String logarithmicValuesKey = "logarithmicValues";
  private static final String eventCollectionsKey = "eventCollections";
  private static final String idKey = "id";
  private static final String valueKey = "value";

  private static final boolean defaultLogarithmic = true;

  /**
   * Insertion-ordered, so type elements are written in the order their keys were first set.
   */
  private Map<EventKey, Boolean> logarithmicValues = new LinkedHashMap<>();

  public EventLogarithmicSettings() {
  }

  public boolean isLogarithmic(List<EventEntry> collections, String identifier) {
    return logarithmicValues.getOrDefault(EventKey.of(collections, identifier), defaultLogarithmic);
  }

  public void setLogarithmic(List<EventEntry> collections, String identifier, boolean logarithmic) {
    logarithmicValues.put(EventKey.of(collections, identifier), logarithmic);
  }

  public void writeTo(Element root) {
    Element logarithmicValuesElement = new Element(logarithmicValuesKey);
    for (Map.Entry<EventKey, Boolean> entry : logarithmicValues.entrySet()) {
      // Only false values are written, the opposite of the true default; true entries are dropped
      // and read back as the default.
      if (!entry.getValue()) {
        Element typeElement = new Element(typeKey);
        XmlSettings.writeAttribute(typeElement, eventCollectionsKey, entry.getKey().collectionIds);
        XmlSettings.writeAttribute(typeElement, idKey, entry.getKey().identifier);
        XmlSettings.writeBoolean(typeElement, valueKey, entry.getValue());
        logarithmicValuesElement.addContent(typeElement);
      }
    }
    XmlSettings.addElementIfPresent(logarithmicValuesElement, root);
  }

  public void readFrom(Element root) {
    // Clearing first makes each read replace all earlier values.
    logarithmicValues.clear();
    Element logarithmicValuesElement = root.getChild(logarithmicValuesKey);
    if (logarithmicValuesElement != null) {
      List<Element> typeElements = logarithmicValuesElement.getChildren(typeKey);
      for (Element typeElement : typeElements) {
        // A missing attribute gives null here; EventKey accepts null fields in equals and
        // hashCode.
        String typeIds = typeElement.getAttributeValue(eventCollectionsKey);
        String id = typeElement.getAttributeValue(idKey);
        // The true default is passed as the fallback for the value attribute.
        Boolean value = XmlSettings.readBoolean(typeElement, valueKey, defaultLogarithmic);
        logarithmicValues.put(new EventKey(typeIds, id), value);
      }
    }
  }

}
