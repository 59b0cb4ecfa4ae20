package com.zendeno.frontend.settings.action;

import com.zendeno.frontend.triggers.Action2;

import java.util.EnumSet;

import org.jdom.Element;

/**
 * Base class for trigger actions that keep a set of flags which can be enabled
 * or disabled for each {@link DataType}.
 */
public abstract class FlaggedSettings extends Action2 {

    /**
     * The enabled flags.
     */
    private EnumSet<DataType> enabledFlags;

    protected FlaggedSettings(String name) {
        super(name);
        // Starts with every flag disabled, so a data type missing from a loaded element stays
        // disabled.
        enabledFlags = EnumSet.noneOf(DataType.class);
    }

    /**
     * Indicate if the flag for the given data type is enabled.
     *   
     * @param dataType the data type
     * @return <code>true</code> if the flag is enabled, otherwise <code>false</code>
     */
    public boolean isEnabled(DataType dataType) {
        return enabledFlags.contains(dataType);
    }

    /**
     * Enable or disable the flag for a specific data type.
     *   
     * @param dataType   the data type
     * @param b  <code>true</code> to enable the flag
     */
    public void setEnabled(DataType dataType,boolean b) {
        boolean changed;
        if (b) {
            changed=enabledFlags.add(dataType);
        }
        else {
            changed=enabledFlags.remove(dataType);
        }
        // Events fire only when the set actually changed; passing null for both values means
        // listeners must re-query isEnabled.
        if (changed) {
            fireBooleanChange("enabled",!b,b);
        }
    }

    // -------------------------------
    // Loading/saving
    // -------------------------------

    public void loadAttributes(Element element) {
        super.loadAttributes(element);
        // Load only ever adds flags, so flags already enabled stay enabled even when their child
        // element is missing or reads false.
        for (DataType flag : DataType.values()) {
            Element flagElement = element.getChild(flag.getKey());
            if (flagElement!=null) {
                loadFlag(flagElement,flag);
            }
        }
    }

    /**
     * Subclasses may override to read extra per-flag attributes; an absent "enabled" attribute
     * counts as false.
     */
    protected void loadFlag(Element element,DataType flag) {
        if (getBooleanAttribute(element,"enabled",false)) {
            enabledFlags.add(flag);
        }
    }

    public void saveAttributes(Element element) {
        super.saveAttributes(element);
        // Writes one child per data type, including disabled ones, so a saved element always lists
        // every flag.
        for (DataType flag : DataType.values()) {
            Element flagElement=new Element(flag.getKey());
            saveFlag(flagElement,flag);
            element.addContent(flagElement);
        }
    }

    protected void saveFlag(Element element,DataType flag) {
        setBooleanAttribute(element,"enabled",enabledFlags.contains(flag));
    }

}
