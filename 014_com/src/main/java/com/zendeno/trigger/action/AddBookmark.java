/*
 * Trigger action that adds a bookmark with a description, an optional custom colour and a
 * dashed-line flag. Each setter reports the change before assigning, and the settings are saved
 * and loaded as named values on the action element. validate refuses a blank description before
 * passing on to the base check.
 */
package com.zendeno.trigger.action;

import com.welneria.framework.config.ValidationError;
import com.zendeno.trigger.ActionFactory;
import com.zendeno.trigger.TriggerAction;

import java.awt.Color;

import org.jdom2.Element;

public class AddBookmark extends TriggerAction {

    /**
     * Registers the name "addBookmark" and this class, so stored action elements with that name
     * can be turned back into an AddBookmark.
     */
    public static final ActionFactory TYPE = new ActionFactory() {
        @Override
        public String getName() {
            return "addBookmark";
        }

        @Override
        public Class<? extends TriggerAction> getActionClass() {
            return AddBookmark.class;
        }
    };

    private String description = "";
    private boolean useCustomColor = false;
    private Color customColor = Color.BLACK;
    private boolean dashed = false;

    public AddBookmark() {
        super("addBookmark");
    }

    @Override
    public ValidationError validate() {
        // The text is trimmed first, so a description of only spaces is also refused; the error
        // names the "description" field.
        if (description.trim().length() == 0) {
            return new ValidationError("Please enter a description.", "description");
        }
        return super.validate();
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        notifyStringChange("description", this.description, description);
        this.description = description;
    }

    public boolean isUseCustomColor() {
        return useCustomColor;
    }

    public void setUseCustomColor(boolean useCustomColor) {
        notifyChange("useCustomColor", this.useCustomColor, useCustomColor);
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
        notifyChange("dashed", this.dashed, dashed);
        this.dashed = dashed;
    }

    @Override
    public void readSettings(Element eAction) {
        super.readSettings(eAction);

        description = readString(eAction, "description", description);
        useCustomColor = readBoolean(eAction, "useCustomColor", useCustomColor);
        // If no colour is stored, 0 is used, which new Color turns into opaque black, whatever
        // colour the action held before.
        int rgb = readInt(eAction, "customColor", 0);
        customColor = new Color(rgb);
        dashed = readBoolean(eAction, "dashed", dashed);
    }

    @Override
    public void writeSettings(Element eAction) {
        super.writeSettings(eAction);

        writeString(eAction, "description", description);
        writeBoolean(eAction, "useCustomColor", useCustomColor);
        // getRGB includes the alpha bits, but new Color(int) ignores them when reading, so a
        // colour comes back opaque; a null colour is written as -1, which reads back as opaque
        // white (0xFFFFFF).
        writeInt(eAction, "customColor", customColor == null ? -1 : customColor.getRGB());
        writeBoolean(eAction, "dashed", dashed);
    }
}
