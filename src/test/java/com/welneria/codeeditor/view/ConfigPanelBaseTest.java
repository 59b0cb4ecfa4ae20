package com.welneria.codeeditor.view;

import com.welneria.codeeditor.config.EditorSettingsSource;
import com.welneria.codeeditor.config.KeymapManager;
import com.welneria.framework.listener.IconSize;
import com.welneria.framework.settings.Settings;
import com.welneria.framework.util.IconSettings;

import org.junit.jupiter.api.Test;

import java.awt.GraphicsEnvironment;

import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

class ConfigPanelBaseTest
{
    @Test
    void editorDialogOpensWithItsTextTitleAndMenus() throws Exception
    {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (the build runs tests under xvfb-run)");
        EditorSettingsSource source = new EditorSettingsSource() {
            private Settings settings = new IconSettings(IconSize.values()[0]);
            public void setSettings(Settings s) { settings = s; }
            public Settings getSettings() { return settings; }
            public KeymapManager getSettingsPanel() { return KeymapManager.getInstance(); }
        };
        ConfigPanelBase[] dialog = new ConfigPanelBase[1];
        SwingUtilities.invokeAndWait(() -> {
            dialog[0] = new ConfigPanelBase(null, source, "Edit value") {};
            dialog[0].setEditorText("hello");
        });
        // The dialog is modal, so it is shown from a later event and checked from here.
        SwingUtilities.invokeLater(() -> dialog[0].setVisible(true));
        long end = System.currentTimeMillis() + 10000;
        while (!dialog[0].isShowing() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        try {
            assertTrue(dialog[0].isShowing());
            assertEquals("Edit value", dialog[0].getTitle());
            assertEquals("hello", dialog[0].getEditorText());
            assertEquals(2, dialog[0].getJMenuBar().getMenuCount());
        } finally {
            SwingUtilities.invokeAndWait(() -> dialog[0].setVisible(false));
        }
    }
}
