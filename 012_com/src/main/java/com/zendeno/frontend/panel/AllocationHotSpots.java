/*
 * Describes an allocation hot-spot aggregation in three forms: a title, Swing detail rows and an
 * HTML fragment. Each form is built on top of the aggregation level row that AggregationLevel
 * writes first. All three read the spots array as it was passed in, and each tells one spot from
 * several by the array's length.
 */
package com.zendeno.frontend.panel;

import com.selmevel.ui.html.HtmlUtils;
import com.zendeno.core.comm.heap.AggregationSettings;
import com.zendeno.frontend.ui.memory.allocation.AllocationNode;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.io.File;
import java.io.PrintWriter;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class AllocationHotSpots extends AggregationLevel {

    private AllocationNode[] spots;
    private boolean includeFiltered;

    public AllocationHotSpots(AggregationSettings aggregationSettings,
                              AllocationNode[] spots, boolean includeFiltered) {
        super(aggregationSettings);
        this.spots = spots;
        this.includeFiltered = includeFiltered;
    }

    /**
     * One spot gives the singular title and two or more give the plural one. The filtered-classes
     * suffix is appended in either case.
     */
    protected String getValueText() {
        String title = spots.length == 1 ? "Allocation hot spot"
                                         : "Multiple allocation hot spots";
        if (includeFiltered)
            title += ", include calls to filtered classes";
        return title;
    }

    protected void addDetails(JPanel panel, GridBagConstraints gc) {
        super.addDetails(panel, gc);

        // The heading goes in column 0 on the row the superclass left free. The spot names then
        // fill column 1 from that same row downward, one row each, and gridy ends one past the
        // last spot.
        gc.gridx = 0;
        panel.add(new JLabel("Allocated at:"), gc);
        gc.gridx = 1;

        for (AllocationNode spot : spots) {
            JLabel spotLabel = new JLabel(spot.getName());
            spotLabel.setFont(spotLabel.getFont().deriveFont(Font.PLAIN));
            // Only a list of several spots puts the inherited icon on each label.
            if (spots.length > 1)
                spotLabel.setIcon(icon);
            panel.add(spotLabel, gc);
            gc.gridy++;
        }
        gc.gridx = 0;
    }

    protected void writeDetailsHtml(PrintWriter out, File indexFile) {
        super.writeDetailsHtml(out, indexFile);

        // Several spots become an HTML list, while a single spot is written as bare escaped text.
        // The array must therefore hold at least one element.
        if (spots.length > 1) {
            out.print("<ul>");
            for (AllocationNode spot : spots) {
                out.print("<li>");
                out.print(HtmlUtils.escapeHtml(spot.getName()));
                out.print("</li>");
            }
            out.print("</ul>");
        } else
            out.print(HtmlUtils.escapeHtml(spots[0].getName()));
    }
}
