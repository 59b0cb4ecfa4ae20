/*
 * Histogram of instance counts over time for the current InstanceSnapshot. setSnapshot stores the
 * snapshot, sorts its entries and calls init(). computeBarWidth groups the entries into
 * fixed-length bins whose positions are relative to the main panel's elapsed seconds. toRange
 * converts a selected span back into the entries' raw time units. The panel registers itself as a
 * snapshot listener on the session frame and adds the heap-graph button to its controls.
 */
package com.zendeno.frontend.heap.bookmarks;

import com.zendeno.core.calltree.IntPair;
import com.zendeno.core.snapshot.InstanceSnapshot;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.SessionView;
import com.zendeno.frontend.widgets.SnapshotListener;
import com.zendeno.frontend.chart.selection.AbstractHistogramView;
import com.zendeno.frontend.chart.selection.SizeRange;
import com.zendeno.frontend.views4.ChronoView;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;

public class InstanceCountPanel
    extends AbstractHistogramView<SessionFrame>
{
    private ChronoView.ChronoWalker walker;
    private InstanceSnapshot snapshot;
    private Comparator<IntPair> comparator;
    private JButton button;

    public InstanceCountPanel(ChronoView.ChronoWalker walker)
    {
        super(walker);
        this.walker = walker;
        ((SessionFrame)walker.getFrame()).addSnapshotListener((SnapshotListener)this);

        comparator = new IntPair.IntPairComparator();
        initControls();
    }

    @Override
    protected int computeBarWidth(List<AbstractHistogramView.Bin> bins)
    {
        // Without a snapshot no bins are added and the default width of 20 is returned.
        if (snapshot == null) return 20;
        
        // The width is never below 20. For example, duration 6000 and getBarWidth() 2 give 6000 /
        // 10 / 2 = 300, so each bin spans 300 × 2 = 600 units.
        int barWidth = Math.max(20, (int)(snapshot.getDuration() / 10 / getBarWidth()));

        int barDuration = (int) (barWidth * getBarWidth()); 

        final int offset = getSessionFrame().getMainPanel().getSeconds();

        Bin first = null;
        Iterator<IntPair> iterator = snapshot.getEntries().iterator();
        // the first entry is skipped
        iterator.next();
        while (iterator.hasNext())
        {
            IntPair entry = iterator.next();
            final int timeStamp = entry.getFirst() / 10 - offset;
            final int count = entry.getSecond();

            // A new bin opens only when a timestamp passes the current bin's end, so this loop
            // relies on the entries being sorted. A timestamp equal to the end stays in the
            // current bin. Bins start at multiples of barDuration: with 600, timestamp 1250 opens
            // [1200, 1800].
            if (first == null || first.getEnd() < timeStamp)
            {
                int baseTimestamp = (timeStamp / barDuration) * barDuration;
                first = new Bin(baseTimestamp, baseTimestamp + barDuration);
                bins.add(first);
            }

            first.count += count;
        }

        return barWidth;
    }

    @Override
    protected String getLabel()
    {
        return null;
    }

    @Override
    protected String getValueLabel()
    {
        return "Instances";
    }


    public void setSnapshot(InstanceSnapshot snapshot, boolean keppRange)
    {
        this.snapshot = snapshot;
        if (!keppRange)
        {
            clearSelection();
        }

        if (snapshot == null)
        {
            showNoData();
        }
        else
        {
            // The entries are sorted in place before init(), so bin building sees them in
            // comparator order; with keepRange false the old selection was dropped above.
            snapshot.getEntries().sort(comparator);
        }
        init();
    }


    @Override
    public void addControls(Box box)
    {
        super.addControls(box);
        box.add(Box.createHorizontalStrut(5));
        box.add(button);
        box.add(getInfoLabel());
    }

    public IntPair toRange(SizeRange size)
    {
        return new IntPair(binCenter(size.getFrom()), binCenter(size.getTo()));
    }

    private int binCenter(int bin)
    {
        // Reverses the timestamp mapping in computeBarWidth: with offset 30, position 5 becomes (5
        // + 30) × 10 = 350.
        return (bin + getOffset()) * 10;
    }

    @Override
    protected int getMaxValue()
    {
        // walker is unset until the superclass constructor has returned; this guard returns 0 for
        // any call made before then.
        if (walker == null) return 0;

        SessionView mainPanel = getSessionFrame().getMainPanel();
        return walker.getOwner().getOwner().getHeapWalker().getProgress() -
               mainPanel.getSeconds();
    }

    @Override
    public int getOffset()
    {
        return getSessionFrame().getMainPanel().getSeconds();
    }


    @Override
    protected void createButton()
    {
        super.createButton();
        button = createActionButton(walker.getHeapGraph());
    }

    @Override
    protected void hideLabel()
    {
        super.hideLabel();
        getCountLabel().setVisible(false);
    }


    @Override
    protected int getPreferredHeight2()
    {
        return getBaseHeight() + 3;
    }
}
