/*
 * Base for actions that act on a chosen set of recording kinds. The set is an EnumSet of
 * RecordingType2. Each enabled kind is saved as a child element named by that kind's key with an
 * "enabled" attribute. Subclasses can change what is stored per kind by overriding loadType and
 * saveType.
 */
package com.zendeno.probe.action;

import com.zendeno.trigger.Action2;

import java.util.EnumSet;

import org.jdom2.Element;

public abstract class RecordingTypeAction extends Action2
{
    /**
     * This set is never null after construction. It is the only state that isTypeEnabled,
     * setTypeEnabled and both persistence methods use.
     */
    private EnumSet<RecordingType2> recordingTypes;

    protected RecordingTypeAction(String actionTypeName)
    {
        this(actionTypeName, null);
    }

    protected RecordingTypeAction(String actionTypeName, EnumSet<RecordingType2> types)
    {
        super(actionTypeName);
        // A null argument gives an empty set. Any other set is kept as it is, so later changes
        // made through this action or by the caller affect the same set.
        recordingTypes = types == null? EnumSet.noneOf(RecordingType2.class) : types;
    }

    public boolean isTypeEnabled(RecordingType2 type)
    {
        return recordingTypes.contains(type);
    }

    /**
     * EnumSet.add and remove return true only when the set actually changes. Enabling a kind that
     * is already present therefore sends no notification.
     */
    public void setTypeEnabled(RecordingType2 type, boolean enabled)
    {
        boolean changed = false;
        if (enabled) {
            if (recordingTypes.add(type)) {
                changed = true;
            }
        } else {
            if (recordingTypes.remove(type)) {
                changed = true;
            }
        }
        if (changed) {
            // A single "enabled" change with null old and new values is sent, whichever kind
            // changed.
            notifyStringChange("enabled", null, null);
        }
    }

    @Override
    public void readSettings(Element element)
    {
        super.readSettings(element);
        // Reading only adds kinds. A kind that is already enabled stays enabled even if its
        // element is missing or says false.
        for (RecordingType2 type : RecordingType2.values()) {
            Element typeElem = element.getChild(type.getKey());
            if (typeElem != null) {
                loadType(typeElem, type);
            }
        }
    }

    /**
     * A child without an "enabled" attribute counts as false, so that kind is not added.
     */
    protected void loadType(Element element, RecordingType2 type)
    {
        boolean enabled = readBoolean(element, "enabled", false);
        if (enabled) {
            recordingTypes.add(type);
        }
    }

    @Override
    public void writeSettings(Element element)
    {
        super.writeSettings(element);
        // A child element is added only if saveType gave it at least one attribute. With the
        // default saveType, a set of {CPU} writes only the "cpu" element, and disabled kinds write
        // nothing.
        for (RecordingType2 type : RecordingType2.values()) {
            Element typeElem = new Element(type.getKey());
            saveType(typeElem, type);
            if (!typeElem.getAttributes().isEmpty()) {
                element.addContent(typeElem);
            }
        }
    }

    /**
     * The flag is written only when true, because false is the baseline. An element for a disabled
     * kind stays empty and is dropped.
     */
    protected void saveType(Element element, RecordingType2 type)
    {
        writeBooleanIfChanged(element, "enabled", recordingTypes.contains(type), false);
    }
}
