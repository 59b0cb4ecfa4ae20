/*
 * Named action that carries a TrackingInfo and stores it in XML. The object type and value type
 * are saved as integer attributes, and each description becomes its own description child with a
 * value attribute. Reading updates the held TrackingInfo in place instead of replacing it.
 */
package com.zendeno.action;

import com.zendeno.agent.probe.structures.TrackingInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom2.Element;

public abstract class TrackedConfig extends NamedAction {

  private TrackingInfo trackingInfo;

  protected TrackedConfig(String name) {
    this(name, "", new TrackingInfo());
  }

  protected TrackedConfig(String name, String type, TrackingInfo trackingInfo) {
    super(name, type);
    this.trackingInfo = trackingInfo;
  }

  public TrackingInfo getTrackingInfo() {
    return trackingInfo;
  }

  public void setTrackingInfo(TrackingInfo trackingInfo) {
    this.trackingInfo = trackingInfo;
  }

  @Override
  public void readSettings(Element e) {
    super.readSettings(e);
    
    // Each type is read as an int and mapped back to its type. The current type's int is the
    // fallback, so a missing attribute leaves that type unchanged.
    trackingInfo.setObjectType(TrackingInfo.getObjectTypeFromIntValue(
      readInt(e, "objectType", TrackingInfo.getObjectTypeIntValue(trackingInfo.getObjectType()))));
    trackingInfo.setValueType(TrackingInfo.getValueTypeFromIntValue(
      readInt(e, "valueType", TrackingInfo.getValueTypeIntValue(trackingInfo.getValueType()))));

    List descs = new ArrayList();
    for (Iterator it = e.getChildren("description").iterator(); it.hasNext();) {
      Element descElement = (Element) it.next();
      descs.add(readString(descElement, "value", ""));
    }
    // The descriptions are always replaced. With no description children the array becomes empty,
    // and a child without a value attribute gives an empty string.
    trackingInfo.setDescriptions((String[]) descs.toArray(new String[descs.size()]));
  }

  @Override
  public void writeSettings(Element e) {
    super.writeSettings(e);
    e.setAttribute("objectType", String.valueOf(TrackingInfo.getObjectTypeIntValue(trackingInfo.getObjectType())));
    e.setAttribute("valueType", String.valueOf(TrackingInfo.getValueTypeIntValue(trackingInfo.getValueType())));
    // A null descriptions array writes no children, which reads back as an empty array.
    if (trackingInfo.getDescriptions() != null) {
      for (int i=0; i<trackingInfo.getDescriptions().length; i++) {
        Element descElement = new Element("description");
        descElement.setAttribute("value", trackingInfo.getDescriptions()[i]);
        e.addContent(descElement);
      }
    }
  }

}
