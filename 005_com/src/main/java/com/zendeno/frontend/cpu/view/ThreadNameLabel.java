/*
 * Renders a thread scope's status into the panel's styled label by running it through a
 * ThreadStatusRenderer and copying the renderer's icon, text, style ranges and icon gap. Options
 * from setRenderOptions only show on the next setThreadInfo call, since only that call re-renders;
 * a null scope leaves the label unchanged.
 */
package com.zendeno.frontend.cpu.view;

import com.welneria.framework.gui.StyledLabelPanel;
import com.jidesoft.swing.StyledLabel;
import com.zendeno.core.calltree.request.CallTreeScope;
import com.zendeno.core.recording.ThresholdSettings;
import com.zendeno.frontend.d.b.thread.ThreadStatusRenderer;

/**
 * Styled label that shows the rendered status of a thread scope.
 */

public class ThreadNameLabel extends StyledLabelPanel {
    private ThreadStatusRenderer renderer = new ThreadStatusRenderer();

    public void setThreadInfo(CallTreeScope threadInfo) {
        if (threadInfo != null) {
            // The list argument is null; only the renderer's state is read afterwards.
            renderer.getListCellRendererComponent(null, threadInfo, 0, false, false);

            StyledLabel label = getStyledLabel();
            label.setIcon(renderer.getIcon());
            label.clearStyleRanges();
            label.setText(renderer.getText());
            label.setStyleRanges(renderer.getStyleRanges());
            label.setIconTextGap(renderer.getIconTextGap());
        }
    }

    public void setRenderOptions(ThresholdSettings thresholds, boolean unavailable) {
        renderer.setFilter(thresholds);
        renderer.setUnavailable(unavailable);
    }
}
