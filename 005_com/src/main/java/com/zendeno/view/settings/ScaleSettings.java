/*
 * Stores one scale option per EventKey and saves the options as XML under a "scales" element. Each
 * getter looks up the key and returns the option only if it is of the kind asked for, else that
 * kind's AUTOMATIC. A key therefore holds a single option, and setScale with another kind replaces
 * it. writeTo skips options equal to their kind's default, and readFrom restores the rest.
 */
package com.zendeno.view.settings;

import com.welneria.framework.listener.XmlSettings;

import com.zendeno.core.field.accessor.EventEntry;
import com.zendeno.views.options.FrequencyScale;
import com.zendeno.display.units.ScaleKind;
import com.zendeno.display.units.ScaleOption;
import com.zendeno.display.units.SizeScale;
import com.zendeno.display.units.TimeScale;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom2.Element;

public class ScaleSettings {

  public static final String scalesKey = "scales";
  private static final String scaleKey = "scale";
  private static final String eventCollectionsKey = "eventCollections";
  private static final String idKey = "id";
  private static final String typeKey = "type";
  private static final String valueKey = "value";

  /**
   * Insertion-ordered, so scale elements are written in the order their keys were first set.
   */
  private Map<EventKey, ScaleOption> scaleValues = new LinkedHashMap<>();

  public ScaleSettings() {
  }

  public TimeScale getTimeScale(List<EventEntry> collections, String identifier) {
    ScaleOption option = scaleValues.get(EventKey.of(collections, identifier));
    // Anything that is not a TimeScale, including null when nothing is stored, yields
    // TimeScale.AUTOMATIC.
    if (option instanceof TimeScale) {
      return (TimeScale)option;
    }

    return TimeScale.AUTOMATIC;
  }

  public FrequencyScale getColorScale(List<EventEntry> collections, String identifier) {
    ScaleOption option = scaleValues.get(EventKey.of(collections, identifier));
    if (option instanceof FrequencyScale) {
      return (FrequencyScale)option;
    }

    return FrequencyScale.AUTOMATIC;
  }

  public SizeScale getOutgoingScale(List<EventEntry> collections, String identifier) {
    ScaleOption option = scaleValues.get(EventKey.of(collections, identifier));
    if (option instanceof SizeScale) {
      return (SizeScale)option;
    }

    return SizeScale.AUTOMATIC;
  }

  public void setScale(List<EventEntry> collections, String identifier, ScaleOption option) {
    scaleValues.put(EventKey.of(collections, identifier), option);
  }

  public void writeTo(Element root) {
    Element scalesElement = new Element(scalesKey);
    for (Map.Entry<EventKey, ScaleOption> entry : scaleValues.entrySet()) {
      ScaleOption option = entry.getValue();
      ScaleKind scaleKind = option.getScaleKind();
      // The comparison is by reference; an option that is its kind's default is not written, so
      // after a read the key has no entry and the getter falls back.
      if (option != scaleKind.getDefaultOption()) {
        EventKey eventKey = entry.getKey();

        Element scaleElement = new Element(scaleKey);
        XmlSettings.writeAttribute(scaleElement, eventCollectionsKey, eventKey.collectionIds);
        XmlSettings.writeAttribute(scaleElement, idKey, eventKey.identifier);
        // The type attribute lets readFrom find the ScaleKind that parses the value.
        XmlSettings.writeAttribute(scaleElement, typeKey, scaleKind.getKey());
        scaleKind.writeScale(scaleElement, valueKey, option);

        scalesElement.addContent(scaleElement);
      }
    }
    XmlSettings.addElementIfPresent(scalesElement, root);
  }

  public void readFrom(Element root) {
    // Clearing first makes the read replace all stored options.
    scaleValues.clear();
    Element scalesElement = root.getChild(scalesKey);
    if (scalesElement != null) {
      List<Element> scaleElements = scalesElement.getChildren(scaleKey);
      for (Element scaleElement : scaleElements) {
        String typeId = scaleElement.getAttributeValue(eventCollectionsKey);
        String id = scaleElement.getAttributeValue(idKey);
        ScaleKind scaleKind = ScaleKind.findByKey(scaleElement.getAttributeValue(typeKey));
        // Entries with an unknown type key or a missing eventCollections or id attribute are
        // skipped rather than stored.
        if (scaleKind != null && typeId != null && id != null) {
          ScaleOption option = scaleKind.readScale(scaleElement, valueKey);
          scaleValues.put(new EventKey(typeId, id), option);
        }
      }
    }
  }

}
