/*
 * Base for named actions that refer to a tracked object described by a TrackingInfo. Object type
 * and value type are saved as int attributes, and each description string as a "description" child
 * element. Reading updates the existing TrackingInfo in place.
 */
package com.zendeno.probe.action;

import com.zendeno.agent.probe.structures.TrackingInfo;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

/**
 * An action that affects a tracked object.
 */
abstract public class TrackedObjectAction extends NamedAction
{
    private TrackingInfo trackingInfo;

    protected TrackedObjectAction(String actionTypeName)
    {
        // The default name is "", not null as in NamedAction's one-argument constructor. A new
        // TrackingInfo is created so that readSettings always has an instance to update.
        this(actionTypeName, "", new TrackingInfo());
    }

    protected TrackedObjectAction(String actionTypeName, String name, TrackingInfo trackingInfo)
    {
        super(actionTypeName, name);
        this.trackingInfo = trackingInfo;
    }

    public TrackingInfo getTrackingInfo()
    {
        return trackingInfo;
    }

    public void setTrackingInfo(TrackingInfo trackingInfo)
    {
        // The whole info object is reported under the property name "objectType".
        notifyChange("objectType", this.trackingInfo, trackingInfo);
        this.trackingInfo = trackingInfo;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void readSettings(Element element)
    {
        super.readSettings(element);

        // The existing info object is changed rather than replaced, so anyone holding it sees the
        // loaded values. When an attribute is absent, the current type's int value is used and
        // mapped back to the same type.
        trackingInfo.setObjectType(TrackingInfo.getObjectTypeFromIntValue(
                readInt(element, "objectType", TrackingInfo.getObjectTypeIntValue(trackingInfo.getObjectType()))));
        trackingInfo.setValueType(TrackingInfo.getValueTypeFromIntValue(
                readInt(element, "valueType", TrackingInfo.getValueTypeIntValue(trackingInfo.getValueType()))));
        List<String> descriptions = new ArrayList<String>();
        // All description children are read in document order, and a missing "value" attribute
        // becomes "". With no children, the result is an empty array that replaces any earlier
        // descriptions.
        for (Element el : (List<Element>)element.getChildren("description")) {
            descriptions.add(readString(el, "value", ""));
        }
        trackingInfo.setDescriptions(descriptions.toArray(new String[0]));
    }

    public void writeSettings(Element element)
    {
        super.writeSettings(element);

        // Both type attributes are always written, whether or not they differ from the defaults.
        element.setAttribute("objectType", String.valueOf(TrackingInfo.getObjectTypeIntValue(trackingInfo.getObjectType())));
        element.setAttribute("valueType", String.valueOf(TrackingInfo.getValueTypeIntValue(trackingInfo.getValueType())));
        // Null descriptions produce no child elements, and readSettings then gives an empty array.
        if (trackingInfo.getDescriptions() != null) {
            for (int i = 0; i < trackingInfo.getDescriptions().length; i++) {
                Element el = new Element("description");
                el.setAttribute("value", trackingInfo.getDescriptions()[i]);
                element.addContent(el);
            }
        }
    }
}
