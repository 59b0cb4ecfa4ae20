/*
 * Histogram of a method's call durations. setData stores a ThreadSampleSeries, sets the axis
 * length from its largest entry time plus its sample count, and refreshes. computeBarWidth then
 * groups the entries into bins, counting each entry for the thread state chosen in the method
 * table. Without data, the graph uses fixed fallbacks.
 */
package com.zendeno.frontend.methodstats;

import com.jidesoft.swing.DefaultOverlayable;
import com.zendeno.core.comm.command.ThreadState;
import com.zendeno.core.model.SampleEntry;
import com.zendeno.core.model.ThreadSampleSeries;
import com.zendeno.frontend.d.b.charts.Bin;
import com.zendeno.frontend.d.b.charts.HistogramView;
import com.zendeno.session.options.LockView;

import java.util.List;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class DistributionGraph extends HistogramView {

    /**
     * Divisor applied to entry times; at 1, times are used unchanged.
     */
    private static final int BIN_STEP = 1;
    private DistributionFrame owner;
    private ThreadSampleSeries data;
    private long totalTime;

    public DistributionGraph(DistributionFrame owner) {
        super(owner);
        this.owner = owner;
        initGraph();
    }

    public int getMinExponent() {
        return 3;
    }

    /**
     * The exponent bounds derive from getMinExponent (3): the initial exponent is 1 and the
     * minimum length is 2.
     */
    protected int getInitialExponent() {
        return getMinExponent() - 2;
    }

    protected int getMinLength() {
        return getMinExponent() - 1;
    }

    public boolean isSelectable() {
        return false;
    }

    protected boolean isOptionEnabled() {
        LockView view = owner.getDurationSettings();
        return view != null && view.isEnabled();
    }

    protected JPanel wrapContent(JPanel p) {
        DefaultOverlayable result = new DefaultOverlayable(p);
        JLabel label = new JLabel("Call duration");
        result.addOverlayComponent(label, SwingConstants.CENTER);
        return result;
    }

    protected void addGlue(Box panel) {
        panel.add(Box.createHorizontalGlue());
    }

    public void setData(ThreadSampleSeries data) {
        this.data = data;
        long maxTime = 0;
        SampleEntry[] entries = data.getEntries();
        for (SampleEntry entry : entries) {
            maxTime = Math.max(maxTime, entry.getTime() / BIN_STEP);
        }
        // Example: entry times 5, 12 and 40 with 10 samples give maxTime 40 and totalTime 50.
        this.totalTime = maxTime + data.getSampleCount();
        refresh();
    }

    protected boolean canZoomOut() {
        // Zooming out stops at level 15.
        return getZoomLevel() < 15;
    }

    protected int computeBarWidth(List bins) {
        if (data == null) {
            return 20;
        }
        // A bin spans at least 20 units, and more when the sample count divided by pixels per unit
        // is larger: for example, 100 samples at 1 pixel per unit give 100.
        int binSize = Math.max(20, (int) (data.getSampleCount() / BIN_STEP / getPixelsPerUnit()));
        int binWidth = (int) (getPixelsPerUnit() * binSize);
        Bin bin = null;
        ThreadState threadState = owner.getMethodTable().getThreadStatus();
        for (SampleEntry entry : data.getEntries()) {
            long time = entry.getTime() / BIN_STEP;
            int count = entry.countFor(threadState);
            // Entries are taken in array order, and a new bin starts only when a time passes the
            // current bin's end, which counts as inside. Bin starts are rounded down to a multiple
            // of binWidth. With width 100, times 5, 99 and 100 fall in [0,100], and 250 opens
            // [200,300].
            if (bin == null || bin.getEnd() < time) {
                long binStart = (time / binWidth) * binWidth;
                bin = new Bin(binStart, binStart + binWidth);
                bins.add(bin);
            }
            bin.count += count;
        }
        return binSize;
    }

    protected int getMaxLength() {
        if (data == null) {
            return 0;
        }
        // The stored total is cast to int for the axis length.
        return (int) totalTime;
    }

    public int getInitialZoom() {
        return 0;
    }

    protected String getValueAxisLabel() {
        return "Invocation count";
    }
}
