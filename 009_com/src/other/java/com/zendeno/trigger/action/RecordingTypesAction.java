/*
 * Base for actions that act on a subset of the RecordingType2 kinds, held in an EnumSet. Each kind
 * maps to a child element named by its xmlName with an "enabled" attribute, and loadRecordingType
 * and saveRecordingType are per-kind hooks that subclasses can extend.
 */
package com.zendeno.trigger.action;

import com.zendeno.trigger.ActionBase;

import java.util.EnumSet;

import org.jdom2.Element;

public abstract class RecordingTypesAction extends ActionBase {

    private EnumSet<RecordingType2> recordingTypes;

    protected RecordingTypesAction(String key) {
        this(key, null);
    }

    protected RecordingTypesAction(String key, EnumSet<RecordingType2> recordingTypes) {
        super(key);
        // A null set becomes an empty one; a non-null set is kept, not copied, so setRecording and
        // load alter the caller's set.
        this.recordingTypes = recordingTypes != null ? recordingTypes : EnumSet.noneOf(RecordingType2.class);
    }

    public boolean isRecording(RecordingType2 recordingType) {
        return recordingTypes.contains(recordingType);
    }

    public void setRecording(RecordingType2 recordingType, boolean enabled) {
        boolean changed;
        if (enabled)
            changed = recordingTypes.add(recordingType);
        else
            changed = recordingTypes.remove(recordingType);
        // add and remove report whether the set changed, so an event fires only on a real change,
        // and it carries null old and new values.
        if (changed)
            firePropertyChange("enabled", null, null);
    }

    @Override
    public void load(Element e) {
        super.load(e);
        for (RecordingType2 recordingType : RecordingType2.values()) {
            Element child = e.getChild(recordingType.getXmlName());
            if (child != null)
                loadRecordingType(child, recordingType);
        }
    }

    protected void loadRecordingType(Element element, RecordingType2 recordingType) {
        // Loading only adds: a kind already in the set stays even if its element says enabled is
        // false.
        if (loadBoolean(element, "enabled", false))
            recordingTypes.add(recordingType);
    }

    @Override
    public void save(Element element) {
        super.save(element);
        for (RecordingType2 recordingType : RecordingType2.values()) {
            Element child = new Element(recordingType.getXmlName());
            saveRecordingType(child, recordingType);
            // A child is appended only when the hook left at least one attribute on it.
            if (!child.getAttributes().isEmpty())
                element.addContent(child);
        }
    }

    protected void saveRecordingType(Element element, RecordingType2 recordingType) {
        saveAttribute(element, "enabled", recordingTypes.contains(recordingType), false);
    }
}
