/*
 * Draws a histogram of call durations for one method's ThreadSampleData, counting invocations per
 * duration bin for the thread state chosen in the owning panel. setStats stores the data, computes
 * the data length and resets zoom. computeBarWidth then groups the sample entries into bins whose
 * width follows the current units per pixel, and the owner's settings switch the scale to
 * logarithmic.
 */
package com.zendeno.frontend.methodstatistics;

import com.jidesoft.swing.DefaultOverlayable;
import com.zendeno.core.calltree.ThreadSampleData;
import com.zendeno.core.comm.message.ThreadStatus2;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.chart.selection.AbstractHistogramView;
import com.zendeno.view.MethodDistributionSettings;

import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class DistributionChartPanel extends AbstractHistogramView<SessionFrame> {
    /**
     * With the value 1, the divisions by it leave durations and totals unchanged.
     */
    private static final int DEFAULT_BUCKETS = 1;

    private DistributionGraphView owner;
    private ThreadSampleData      stats;
    /**
     * Largest entry duration plus the stats total, used as the data length.
     */
    private long                  maxCount2;

    public DistributionChartPanel(DistributionGraphView owner) {
        super(owner);
        this.owner = owner;

        initLayout();
    }

    @Override
    public int getRowCount() {
        return 3;
    }

    /**
     * Of the three rows, the range used runs from row 1 (3 - 2) to row 2 (3 - 1).
     */
    @Override
    protected int getStartRow() {
        return getRowCount() - 2;
    }

    @Override
    protected int getEndRow() {
        return getRowCount() - 1;
    }

    @Override
    public boolean supportsHover() {
        return false;
    }

    @Override
    protected boolean isLogarithmicScale() {
        MethodDistributionSettings conf = owner.getConf();
        // Without settings the scale stays linear.
        return (conf != null) ? conf.isEnabled() : false;
    }

    @Override
    protected JPanel wrapPanel(JPanel panel) {
        DefaultOverlayable overlayable = new DefaultOverlayable(panel);
        overlayable.addOverlayComponent(new JLabel(getLabel()), 0);

        return overlayable;
    }

    public void setStats(ThreadSampleData stats) {
        this.stats = stats;
        long maxCount1 = 0;

        ThreadSampleData.SampleEntry[] entries = stats.getEntries();
        for (ThreadSampleData.SampleEntry entry : entries) {
            maxCount1 = Math.max(maxCount1, entry.getDuration() / DEFAULT_BUCKETS);
        }

        this.maxCount2 = maxCount1 + stats.getTotal();
        resetZoom();
    }

    @Override
    protected boolean canZoomOut() {
        // Zooming out stops at level 15.
        return getZoomLevel() < 15;
    }

    @Override
    protected int computeBarWidth(List<Bin> bins) {
        if (stats == null) {
            return 20;
        } else {
            // Bars are at least 20 pixels wide, and barSize converts that width back into duration
            // units; at 2 units per pixel a 20-pixel bar gives barSize 40.
            int barWidth = Math.max(20, (int) (stats.getTotal() / DEFAULT_BUCKETS / getUnitsPerPixel()));
            int barSize = (int) (barWidth * getUnitsPerPixel());
            Bin bin = null;

            ThreadStatus2 threadState = owner.getOwner().getThreadState();

            for (ThreadSampleData.SampleEntry entry : stats.getEntries()) {
                long duration = entry.getDuration() / DEFAULT_BUCKETS;
                int count = entry.countFor(threadState);

                // A new bin starts only when a duration passes the current bin's end, so entries
                // land in the right bins only when they arrive in ascending duration; with barSize
                // 40, duration 95 opens bin 80 to 120, and a following 120 still lands in it.
                if ((bin == null) || (bin.getEnd() < duration)) {
                    long lower = (duration / barSize) * barSize;
                    bin = new Bin(lower, lower + barSize);
                    bins.add(bin);
                }

                // Each entry adds only its count for the selected thread state.
                bin.count += count;
            }

            return barWidth;
        }
    }

    @Override
    protected String getLabel() {
        return "Call duration";
    }

    @Override
    protected String getValueLabel() {
        return getCountLabel();
    }

    @Override
    protected int computeDataLength() {
        if (stats == null) {
            return 0;
        } else {
            return (int) maxCount2;
        }
    }

    @Override
    public int getOriginValue() {
        return 0;
    }

    @Override
    protected String getCountLabel() {
        return "Invocation count";
    }
}
