/*
 * Row renderer that adds the recording view's options controls, a liveness mode selector and the
 * record toggle to the menu. It keeps the selector and toggle in step with the liveness mode.
 * setLivenessMode uses modeButton and modeMenuItem, which stay null until layoutRows has run.
 */
package com.zendeno.frontend.aggregation;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.core.comm.command.LivenessMode;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.views.aggregation.controls.LivenessModeSelector;

import javax.swing.JMenuItem;

public class LivenessToolbar extends AllocationsPanelRenderer {

    private JMenuItem modeMenuItem;
    private LivenessModeSelector modeButton;
    private RecordingView view;

    public LivenessToolbar(RecordingView view) {
        super(view, false);
        this.view = view;
        
        initialize();
    }

    public void setLivenessMode(LivenessMode type) {
        modeButton.selectMode(type);
        // The record toggle item is hidden in LIVE mode and shown for every other mode.
        modeMenuItem.setVisible(type != LivenessMode.LIVE);
    }

    @Override
    protected void layoutRows(MenuBuilder menu) {
        super.layoutRows(menu);

        menu.add(view.getOptionsButton(), MenuBuilder.PRIORITY_NORMAL + 40);
        menu.add(view.getOptionsLabel(), MenuBuilder.PRIORITY_NORMAL + 40);

        // isPackageLevel returns the view's mode chooser action, which the selector gets along
        // with the view.
        modeButton = new LivenessModeSelector(view.isPackageLevel(), view);
        modeButton.setIcon(DialogUtil.LIVENESS_ICON);
        menu.add(modeButton, MenuBuilder.PRIORITY_NORMAL + 60);
        modeMenuItem = menu.add(view.createLayoutPanel(), MenuBuilder.PRIORITY_NORMAL + 60);
                    // Initial visibility follows the view's current mode, matching the rule in
                    // setLivenessMode.
                    modeMenuItem.setVisible(view.getRecorder() != LivenessMode.LIVE);
                    menu.addSeparator(MenuBuilder.PRIORITY_NORMAL + 60);
        
    }
}
