package com.zendeno.trigger.action;

import com.zendeno.agent.probe.structures.TrackingInfo;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

/**
 * Base of the probe actions that carry a {@link TrackingInfo}: object type, value type and the
 * tracked descriptions.
 */
public abstract class ProbeTrackingAction extends ProbeTargetAction {
    private TrackingInfo trackingInfo;

    protected ProbeTrackingAction(String name) {
        this(name, "", new TrackingInfo());
    }

    protected ProbeTrackingAction(String name, String targetName, TrackingInfo trackingInfo) {
        super(name, targetName);
        this.trackingInfo = trackingInfo;
    }

    public TrackingInfo getTrackingInfo() {
        return trackingInfo;
    }

    @Override
    public void readSettings(Element eAction) {
        super.readSettings(eAction);
        trackingInfo.setObjectType(TrackingInfo.getObjectTypeFromIntValue(readInt(eAction, "objectType", TrackingInfo.getObjectTypeIntValue(trackingInfo.getObjectType()))));
        trackingInfo.setValueType(TrackingInfo.getValueTypeFromIntValue(readInt(eAction, "valueType", TrackingInfo.getValueTypeIntValue(trackingInfo.getValueType()))));
        List<String> descriptions = new ArrayList<String>();
        for (Element eDescription : eAction.getChildren("description")) {
            descriptions.add(readString(eDescription, "value", ""));
        }
        trackingInfo.setDescriptions(descriptions.toArray(new String[descriptions.size()]));
    }

    @Override
    public void writeSettings(Element eAction) {
        super.writeSettings(eAction);
        eAction.setAttribute("objectType", String.valueOf(TrackingInfo.getObjectTypeIntValue(trackingInfo.getObjectType())));
        eAction.setAttribute("valueType", String.valueOf(TrackingInfo.getValueTypeIntValue(trackingInfo.getValueType())));
        if (trackingInfo.getDescriptions() != null) {
            for (String description : trackingInfo.getDescriptions()) {
                Element eDescription = new Element("description");
                eDescription.setAttribute("value", description);
                eAction.addContent(eDescription);
            }
        }
    }
}
