/*
 * Abstract action holding the set of enabled RecordingOption values. Each option is persisted in
 * its own child element, named by getXmlName, that carries an enabled flag. readXml and writeXml
 * call readOption and writeOption once per option, so subclasses add per-option attributes by
 * overriding those two methods.
 */
package com.zendeno.action;

import java.util.EnumSet;

import org.jdom.Element;

import com.zendeno.trigger.Action2;

public abstract class RecordingAction extends Action2 {
    private EnumSet<RecordingOption> options;

    protected RecordingAction(String type) {
        this(type, null);
    }

    protected RecordingAction(String type, EnumSet<RecordingOption> enabledOptions) {
        super(type);
        // A null set becomes an empty one. A given set is kept as is, so later changes write into
        // the caller's set.
        options = (enabledOptions != null ? enabledOptions : EnumSet.noneOf(RecordingOption.class));
    }

    public boolean isOptionEnabled(RecordingOption option) {
        return options.contains(option);
    }

    public void setOptionEnabled(RecordingOption option, boolean enabled) {
        boolean changed;
        if (enabled)
            changed = options.add(option);
        else
            changed = options.remove(option);
        // The event fires only when the set changed, and it carries nulls instead of old and new
        // values.
        if (changed)
            fireStringChange("enabled", null, null);
    }

    @Override
    public void readXml(Element element) {
        super.readXml(element);
        // each option is stored in its own child element
        for (RecordingOption option : RecordingOption.values()) {
            Element optionElement = element.getChild(option.getXmlName());
            // A missing child leaves that option as it was.
            if (optionElement != null)
                readOption(optionElement, option);
        }
    }

    protected void readOption(Element optionElement, RecordingOption option) {
        boolean enabled = readBoolean(optionElement, "enabled", false);
        // This only adds, so an option already in the set stays enabled even if its stored flag is
        // false.
        if (enabled)
            options.add(option);
    }

    @Override
    public void writeXml(Element element) {
        super.writeXml(element);
        // Every option gets a child whether it is enabled or not.
        for (RecordingOption option : RecordingOption.values()) {
            Element optionElement = new Element(option.getXmlName());
            writeOption(optionElement, option);
            element.addContent(optionElement);
        }
    }

    protected void writeOption(Element optionElement, RecordingOption option) {
        writeBoolean(optionElement, "enabled", options.contains(option));
    }
}
