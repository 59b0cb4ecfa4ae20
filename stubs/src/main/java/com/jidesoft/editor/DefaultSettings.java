// Stand-in for the commercial JIDE class of this name (com.jidesoft.editor), written only with the members this project calls.
package com.jidesoft.editor;

import com.jidesoft.editor.action.DefaultInputHandler;
import com.jidesoft.editor.action.InputHandler;
import java.awt.Font;

/** Settings every new {@link CodeEditor} starts with: the input handler and the font. */
public class DefaultSettings {
    private static final DefaultSettings DEFAULTS = new DefaultSettings();
    private InputHandler inputHandler = new DefaultInputHandler();
    private Font font = new Font(Font.MONOSPACED, Font.PLAIN, 13);

    public static DefaultSettings getDefaults() {
        return DEFAULTS;
    }

    public InputHandler getInputHandler() {
        return inputHandler;
    }

    public void setInputHandler(InputHandler inputHandler) {
        this.inputHandler = inputHandler;
    }

    public Font getFont() {
        return font;
    }

    public void setFont(Font font) {
        this.font = font;
    }
}
