/*
 * Adds a bookmark with a description, an optional custom color and a dashed style when fired.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.triggers.TriggerConfig.ConfigElement;
import com.zendeno.api.agent.Controller;

import java.awt.Color;

public class AddBookmarkAction extends Action {
    private String description;
    private Color color;
    private boolean dashed;

    public AddBookmarkAction(ConfigElement configElement) {
        this.description = configElement.getString("description");
        // Color stays null unless useCustomColor is set. customColor is a packed RGB int, so
        // 16711680 gives pure red, and any alpha bits are ignored.
        if (configElement.getBoolean("useCustomColor", false)) {
            int rgb = configElement.getInt("customColor", 0);
            this.color = new Color(rgb);
        }
        this.dashed = configElement.getBoolean("dashed", false);
    }

    public void execute() {
        Controller.addBookmark(description, color, dashed);
    }
}
