/*
 * Base class for panels whose details start with an aggregation level row, with the level name
 * taken from the settings passed in. AllocationSpots and AllocationHotSpots call super.addDetails
 * and super.writeDetailsHtml first, then add their own content below.
 */
package com.zendeno.frontend.panel;

import com.zendeno.core.comm.heap.AggregationSettings;
import com.zendeno.frontend.heapwalker.ComponentBase;

import java.awt.GridBagConstraints;
import java.io.File;
import java.io.PrintWriter;

import javax.swing.JLabel;
import javax.swing.JPanel;

public abstract class AggregationLevel extends ComponentBase {

    private AggregationSettings aggregationSettings;

    public AggregationLevel(AggregationSettings aggregationSettings) {
        this.aggregationSettings = aggregationSettings;
    }

    protected void addDetails(JPanel panel, GridBagConstraints gc) {
        gc.gridx = 0;
        // The insets grow by 3 at top and bottom for this row only and are restored afterwards, so
        // later rows keep the caller's spacing. gridy is advanced so that subclass rows start
        // below this one.
        gc.insets.top += 3;
        gc.insets.bottom += 3;
        panel.add(new JLabel("Aggregation level:"), gc);
        gc.gridx = 1;

        panel.add(new JLabel(getLevelName()), gc);
        gc.gridx = 0;
        gc.gridy++;
        gc.insets.top -= 3;
        gc.insets.bottom -= 3;
    }

    private String getLevelName() {
        return aggregationSettings.getLevelName();
    }

    protected void writeDetailsHtml(PrintWriter out, File indexFile) {
        out.print("Aggregation level: ");
        out.print(getLevelName());
        out.print("<br/>\n");
    }
}
