/*
 * A statistics card that centers a progress indicator carrying a fixed message. The constructor
 * creates the indicator before laying it out, then registers listeners. This listener runs
 * alongside the refresh-on-show listener added by StatisticsPanel.
 */
package com.zendeno.frontend.statistics.ui;

import com.zendeno.frontend.bookmarks.progress.ProgressIndicator;
import com.zendeno.frontend.menu.ActiveViewHolder;
import com.zendeno.frontend.d.display.ViewPanel;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import net.miginfocom.swing.MigLayout;

public class WaitPanel<F extends ActiveViewHolder> extends StatisticsPanel<F> {
    protected ProgressIndicator indicator;
    private String message;

    public WaitPanel(ViewPanel<F> view, String message) {
        super(view);

        this.message = message;
        createIndicator();
        layoutIndicator();
        registerListeners();
    }

    /**
     * A subclass can return false to leave the skip-visible flag off when the panel is shown; the
     * hide branch clears the flag and resets the value to 0 regardless.
     */
    public boolean shouldRefresh() {
        return true;
    }

    private void createIndicator() {
        indicator = new ProgressIndicator();
        indicator.getProgressBar().setMessage(message);
    }

    private void layoutIndicator() {
        // The constraint "align 50% 50%" centers the single cell both horizontally and vertically.
        setLayout(new MigLayout("align 50% 50%", "[]", "[]"));
        add(indicator);
    }

    private void registerListeners() {
        // the progress bar only runs while the panel is visible and is reset when hidden
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent e) {
                if (shouldRefresh()) {
                    indicator.getProgressBar().setSkipVisible(true);
                }
            }
            @Override
            public void componentHidden(ComponentEvent e) {
                indicator.getProgressBar().setSkipVisible(false);
                indicator.getProgressBar().setValue(0);
            }
        });
    }
}
