/*
 * Icon-size menu support that saves the chosen EditorSettings in the profiler settings store,
 * starts an asynchronous save, and then asks every open CascadingFrame whose content key is a
 * ToolBarContainer to rebuild its toolbars. getCurrentSize reads the same setting back from the
 * store.
 */
package com.zendeno.frontend.views;

import com.welneria.framework.gui.CascadingFrame;
import com.welneria.framework.gui.IconSizeMenuSupport;
import com.welneria.framework.gui.action.ToolBarContainer;
import com.welneria.framework.util.EditorSettings;
import com.zendeno.settings.ProfilerConfig;

import java.awt.Frame;

public class SessionRefresher extends IconSizeMenuSupport {
    @Override
    protected void applySize(EditorSettings size) {
        ProfilerConfig config = ProfilerConfig.getInstance();
        config.getSettingsStore().setEditorSettings(size);
        config.saveAsync();
        refreshOpenViews();
    }

    // lets every open window whose content holds toolbars rebuild them
    private void refreshOpenViews() {
        // getFrames is the static Frame method listing all application frames, so frames that are
        // not CascadingFrames, or whose content holds no toolbars, are skipped.
        for (Frame frame : CascadingFrame.getFrames()) {
            if (frame instanceof CascadingFrame) {
                Object content = ((CascadingFrame) frame).getContentKey();
                if (content instanceof ToolBarContainer) {
                    ((ToolBarContainer) content).refreshToolBars();
                }
            }
        }
    }

    @Override
    protected EditorSettings getCurrentSize() {
        ProfilerConfig config = ProfilerConfig.getInstance();
        return config.getSettingsStore().getEditorSettings();
    }
}
