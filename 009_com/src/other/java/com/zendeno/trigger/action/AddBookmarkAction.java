/*
 * Action that adds a bookmark with a description, an optional custom color and a dashed flag. Each
 * setter fires a change event with the old value before assigning, and load and save map the
 * fields to attributes of one XML element after the parent's. validate rejects a blank description
 * before deferring to the parent.
 */
package com.zendeno.trigger.action;

import com.welneria.framework.beans.ValidationResult;
import com.zendeno.backend.MessageBundle;
import com.zendeno.trigger.ActionBase;
import com.zendeno.trigger.ActionFactory;

import java.awt.Color;

import org.jdom2.Element;

public class AddBookmarkAction extends ActionBase {

    public static final ActionFactory TYPE = new ActionFactory() {

        @Override
        public String getKey() {
            return "addBookmark";
        }

        @Override
        public Class<? extends ActionBase> getActionClass() {
            return AddBookmarkAction.class;
        }
    };

    /**
     * new Color(0) is opaque black, so DEFAULT_COLOR.getRGB() includes a full alpha byte; save
     * passes that value as the default for "customColor".
     */
    public static final Color DEFAULT_COLOR = new Color(0);

    private String description = "";
    private boolean useCustomColor = false;
    private Color customColor = DEFAULT_COLOR;
    private boolean dashed = false;

    public AddBookmarkAction() {
        super("addBookmark");
    }

    @Override
    public ValidationResult validate() {
        // Whitespace-only text counts as blank, e.g. "  " trims to "" and yields a result naming
        // the "description" property.
        if (description.trim().isEmpty())
            return new ValidationResult(MessageBundle.getMessage("enter.description.alert"), "description");
        return super.validate();
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        firePropertyChange("description", this.description, description);
        this.description = description;
    }

    public boolean isUseCustomColor() {
        return useCustomColor;
    }

    public void setUseCustomColor(boolean useCustomColor) {
        firePropertyChange("useCustomColor", this.useCustomColor, useCustomColor);
        this.useCustomColor = useCustomColor;
    }

    public Color getCustomColor() {
        return customColor;
    }

    public void setCustomColor(Color customColor) {
        // Null is mapped to DEFAULT_COLOR before the event fires, so the field never holds null.
        customColor = (customColor != null) ? customColor : DEFAULT_COLOR;
        firePropertyChange("customColor", this.customColor, customColor);
        this.customColor = customColor;
    }

    public boolean isDashed() {
        return dashed;
    }

    public void setDashed(boolean dashed) {
        firePropertyChange("dashed", this.dashed, dashed);
        this.dashed = dashed;
    }

    @Override
    public void load(Element element) {
        super.load(element);
        // Missing attributes keep the current field values, unlike LabelledAction, which resets
        // its label to "".
        description = loadString(element, "description", description);
        useCustomColor = loadBoolean(element, "useCustomColor", useCustomColor);
        int color = loadInt(element, "customColor", customColor.getRGB());
        // new Color(int) ignores the alpha byte, so a loaded color is always opaque.
        customColor = new Color(color);
        dashed = loadBoolean(element, "dashed", dashed);
    }

    @Override
    public void save(Element element) {
        super.save(element);
        saveAttribute(element, "description", description, "");
        saveAttribute(element, "useCustomColor", useCustomColor, false);
        saveAttribute(element, "customColor", customColor.getRGB(), DEFAULT_COLOR.getRGB());
        saveAttribute(element, "dashed", dashed, false);
    }
}
