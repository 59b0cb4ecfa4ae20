package com.zendeno.trigger.action;

import com.zendeno.action.RecordingOption;
import com.zendeno.trigger.TriggerAction;

import java.util.EnumSet;

import org.jdom2.Element;

/**
 * Base of the actions that apply to a set of recording options. Each option is stored in its own
 * child element with an "enabled" attribute.
 */
public abstract class RecordingAction extends TriggerAction {
    private EnumSet<RecordingOption> options;

    protected RecordingAction(String name) {
        this(name, null);
    }

    protected RecordingAction(String name, EnumSet<RecordingOption> options) {
        super(name);
        this.options = options != null ? options : EnumSet.noneOf(RecordingOption.class);
    }

    public boolean isChecked(RecordingOption option) {
        return options.contains(option);
    }

    public void setChecked(RecordingOption option, boolean checked) {
        boolean changed;
        if (checked) {
            changed = options.add(option);
        } else {
            changed = options.remove(option);
        }
        if (changed) {
            notifyStringChange("enabled", null, null);
        }
    }

    @Override
    public void readSettings(Element eAction) {
        super.readSettings(eAction);
        for (RecordingOption option : RecordingOption.values()) {
            Element eOption = eAction.getChild(option.getKey());
            if (eOption != null) {
                readFlag(eOption, option);
            }
        }
    }

    protected void readFlag(Element eOption, RecordingOption option) {
        if (readBoolean(eOption, "enabled", false)) {
            options.add(option);
        }
    }

    @Override
    public void writeSettings(Element eAction) {
        super.writeSettings(eAction);
        for (RecordingOption option : RecordingOption.values()) {
            Element eOption = new Element(option.getKey());
            writeFlag(eOption, option);
            eAction.addContent(eOption);
        }
    }

    protected void writeFlag(Element eOption, RecordingOption option) {
        writeBoolean(eOption, "enabled", options.contains(option));
    }
}
