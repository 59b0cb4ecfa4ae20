package com.example.editor.keymap;

import com.app.common.config.EditorConfig;

/**
 * Supplies the concrete keymap and the editor configuration it uses.
 */
public interface KeymapProvider {
    /** Creates the keymap */
    EditorKeymap createKeymap();

    /** Returns the editor configuration */
    EditorConfig getConfig();

    /** Applies the given editor configuration */
    void applyConfig(EditorConfig config);
}
