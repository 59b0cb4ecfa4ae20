/*
 * Holds the settings of the addBookmark trigger action: a required description, an optional custom
 * color and a dashed flag. Each setter reports the old and new value through the TriggerAction
 * notify methods before it stores the value. readSettings and writeSettings move every field to
 * and from a JDOM element, after the base class has handled its own part.
 */
package com.zendeno.action;

import com.welneria.framework.config.ValidationError;
import com.zendeno.trigger.ActionFactory;
import com.zendeno.trigger.TriggerAction;

import java.awt.Color;

import org.jdom2.Element;

public class AddBookmarkAction extends TriggerAction {
    public static final ActionFactory DESCRIPTOR = new AddBookmarkDescriptor();
    
    private String description = "";
    private boolean useCustomColor = false;
    private Color customColor = Color.BLACK;
    private boolean dashed = false;
    
    public AddBookmarkAction() {
        super("addBookmark");
    }

    @Override
    public ValidationError validate() {
        // Trimming makes a description of only spaces, such as "   ", fail as well as an empty
        // one. The second argument names the field the error belongs to.
        if (description.trim().length() == 0)
            return new ValidationError("Please enter a description.", "description");
        
        return super.validate();
    }
    
    public String getDescription() {
        return description;
    }
    
    public void setDescription(String description) {
        // The field still holds the old value here, so the notification carries both values.
        // Assigning first would report the new value twice.
        notifyStringChange("description", this.description, description);
        this.description = description;
    }

    public boolean isUseCustomColor() {
        return useCustomColor;
    }

    public void setUseCustomColor(boolean useCustomColor) {
        notifyBooleanChange("useCustomColor", this.useCustomColor, useCustomColor);
        this.useCustomColor = useCustomColor;
    }

    public Color getCustomColor() {
        return customColor;
    }

    public void setCustomColor(Color customColor) {
        notifyChange("customColor", this.customColor, customColor);
        this.customColor = customColor;
    }

    public boolean isDashed() {
        return dashed;
    }

    public void setDashed(boolean dashed) {
        notifyBooleanChange("dashed", this.dashed, dashed);
        this.dashed = dashed;
    }

    @Override
    public void readSettings(Element element) {
        super.readSettings(element);
        description = readString(element, "description", description);
        useCustomColor = readBoolean(element, "useCustomColor", useCustomColor);
        // Unlike the other fields, a missing customColor falls back to 0 rather than to the
        // current value, which gives opaque black. new Color(int) keeps only the low 24 RGB bits
        // and sets alpha to 255.
        int color = readInt(element, "customColor", 0);
        customColor = new Color(color);
        dashed = readBoolean(element, "dashed", dashed);
    }

    @Override
    public void writeSettings(Element element) {
        super.writeSettings(element);
        writeString(element, "description", description);
        writeBoolean(element, "useCustomColor", useCustomColor);
        // getRGB packs alpha into the top byte; for example, Color.RED gives 0xFFFF0000 (-65536),
        // which readSettings turns back into red. A null color is written as -1, which reads back
        // as white.
        writeInt(element, "customColor", customColor == null ? -1 : customColor.getRGB());
        writeBoolean(element, "dashed", dashed);
    }
}
