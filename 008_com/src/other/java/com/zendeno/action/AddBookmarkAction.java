/*
 * Settings for the action registered under the key addBookmark: a description, a custom color with
 * a switch to use it, and a dashed flag. Each setter fires a change event with the old and new
 * value before storing. validate rejects a blank description. readXml and writeXml persist all
 * four settings through the inherited attribute helpers.
 */
package com.zendeno.action;

import java.awt.Color;

import org.jdom.Element;

import com.zendeno.trigger.ActionFactory;
import com.zendeno.trigger.Action2;
import com.shared.forms.validation.ValidationError;

public class AddBookmarkAction extends Action2 {
    /**
     * Factory that maps the key addBookmark to this class; the key is the same as the type passed
     * to the super constructor.
     */
    public static final ActionFactory addBookmarkType = new ActionFactory() {
        public String getKey() {
            return "addBookmark";
        }

        public Class<? extends Action2> getActionClass() {
            return AddBookmarkAction.class;
        }
    };

    private String description;
    private boolean useCustomColor;
    private Color customColor;
    private boolean dashed;

    public AddBookmarkAction() {
        super("addBookmark");
        this.description = "";
        this.useCustomColor = false;
        // Black is the color held until a setter or a stored color replaces it.
        this.customColor = Color.BLACK;
        this.dashed = false;
    }

    public ValidationError validate() {
        // Whitespace-only text counts as blank, and the error names the description field. This
        // check runs before the inherited validation, so it is reported first.
        if (description.trim().length() == 0)
            return new ValidationError("Please enter a description.", "description");
        return super.validate();
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        // The event goes out before the field changes, so a listener calling the getter still sees
        // the old value.
        fireStringChange("description", description, value);
        description = value;
    }

    public boolean isUseCustomColor() {
        return useCustomColor;
    }

    public void setUseCustomColor(boolean useCustomColor) {
        fireBooleanChange("useCustomColor", this.useCustomColor, useCustomColor);
        this.useCustomColor = useCustomColor;
    }

    public Color getCustomColor() {
        return customColor;
    }

    public void setCustomColor(Color customColor) {
        fireObjectChange("customColor", this.customColor, customColor);
        this.customColor = customColor;
    }

    public boolean isDashed() {
        return dashed;
    }

    public void setDashed(boolean value) {
        fireBooleanChange("dashed", this.dashed, value);
        this.dashed = value;
    }

    @Override
    public void readXml(Element element) {
        super.readXml(element);
        description = readString(element, "description", description);
        useCustomColor = readBoolean(element, "useCustomColor", useCustomColor);
        // A missing attribute gives 0, and new Color(0) is opaque black; Color(int) ignores any
        // alpha bits in the stored value.
        int colorVal = readInt(element, "customColor", 0);
        customColor = new Color(colorVal);
        dashed = readBoolean(element, "dashed", dashed);
    }

    @Override
    public void writeXml(Element element) {
        super.writeXml(element);
        writeString(element, "description", description);
        writeBoolean(element, "useCustomColor", useCustomColor);
        // -1 is stored when no color is set
        writeInt(element, "customColor", customColor != null ? customColor.getRGB() : -1);
        writeBoolean(element, "dashed", dashed);
    }
}
